/*
 * Keeps one cached JSON response and one hash string in the private "json" shared-preferences
 * file, so both outlast the process. The response is saved as text and parsed back on each read.
 * The hash methods open the same file through AdamApp.getInstance() rather than a passed Context.
 */
package cz.nordevio.adamviewer.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import cz.nordevio.adamviewer.application.AdamApp;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPreferences {

    public static final String TAG = JsonPreferences.class.getSimpleName();

    public static void setJsonResponse(Context c, JSONObject json){
        SharedPreferences pref = c.getSharedPreferences("json", Context.MODE_PRIVATE);
        // commit() writes to disk synchronously before returning, so a following getJsonResponse
        // sees the new value.
        boolean res = pref.edit().putString("response", json.toString()).commit();
    }

    /**
     * Returns null when nothing was saved and also when the saved text fails to parse; the parse
     * error is only printed.
     */
    public static JSONObject getJsonResponse(Context c){
        SharedPreferences sharedPreferences = c.getSharedPreferences("json", Context.MODE_PRIVATE);
        String response = sharedPreferences.getString("response", null);
        JSONObject json = null;
        if(response != null){
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public static void setHash(String hash){
        SharedPreferences pref = AdamApp.getInstance().getSharedPreferences("json", Context.MODE_PRIVATE);
        boolean res = pref.edit().putString("hash", hash).commit();
    }

    public static String getHash(){
        SharedPreferences sharedPreferences = AdamApp.getInstance().getSharedPreferences("json", Context.MODE_PRIVATE);
        // Null when no hash has been saved yet.
        String hash = sharedPreferences.getString("hash", null);
        return hash;
    }
}
