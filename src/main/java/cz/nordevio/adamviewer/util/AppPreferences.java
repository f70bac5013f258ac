/*
 * Wraps the private "adam.preferences" shared-preferences file in static helpers keyed by a Pref
 * constant's name, optionally suffixed with a tab id. Every value is stored as a string: plain
 * text, booleans as text compared with "true", string lists as Base64 Java serialization, other
 * objects as Gson JSON. Getters open the file lazily by constructing an instance, which fills the
 * static fields; setters reopen the file and commit synchronously. Also provides
 * Java-serialization helpers and URL-encoded conversion between a string map and a single string.
 */
package cz.nordevio.adamviewer.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppPreferences {

    /**
     * Shared preferences file name.
     */
    private static final String APP_SHARED_PREFS = "adam.preferences";
    /**
     * Static and shared by every caller; the constructor and each setter overwrite them, so
     * whichever runs first initializes the getters.
     */
    private static SharedPreferences appSharedPrefs;
    private static SharedPreferences.Editor prefsEditor;

    /**
     * Constructed only for its side effect of filling the static fields; getters discard the
     * object.
     */
    public AppPreferences(Context c){
        this.appSharedPrefs = c.getSharedPreferences(APP_SHARED_PREFS,
                Activity.MODE_PRIVATE);
        this.prefsEditor = appSharedPrefs.edit();
    }

    /**
     * Keys are the constant names via toString, so renaming a constant changes its key and leaves
     * old stored values unreachable.
     */
    public enum Pref{
        APP_ID,
        LOGIN,
        PASSWORD,
        AUTOLOGIN,
        VOUCHER,
        VOUCHER_USED,
        VOCABULARY,
        LANGUAGES,
        BACKGROUND_IMG,
        CLIENT_DATA,
        CHAT_NICK,
        MOBILE_APP
    };

    public static String getPreferences(Context c, Pref pref){
        if(appSharedPrefs == null)
            new AppPreferences(c);

        // Empty string when the key is missing.
        return appSharedPrefs.getString(pref.toString(), "");
    }

    public static boolean getBooleanPreferences(Context c, Pref pref){
        if(appSharedPrefs == null)
            new AppPreferences(c);

        String bool = appSharedPrefs.getString(pref.toString(), "");
        // Case-insensitive: "TRUE" gives true; a missing key gives "" and therefore false.
        return bool.toLowerCase().equals("true");
    }

    public static String getPreferences(Context c, Pref pref, int tabId){
        if(appSharedPrefs == null)
            new AppPreferences(c);

        // The tab id is appended to the name, e.g. LOGIN with tabId 3 reads key "LOGIN3".
        return appSharedPrefs.getString(pref.toString()+tabId, "");
    }

    public static void setPreferences(Context c, Pref pref, String text){
        appSharedPrefs = c.getSharedPreferences(APP_SHARED_PREFS,
                Activity.MODE_PRIVATE);
        prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(pref.toString(), text);
        // commit writes synchronously on the calling thread.
        prefsEditor.commit();
    }

    public static void setPreferences(Context c, Pref pref, int tabId, String text){
        appSharedPrefs = c.getSharedPreferences(APP_SHARED_PREFS,
                Activity.MODE_PRIVATE);
        prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(pref.toString() + tabId, text);
        prefsEditor.commit();
    }

    @SuppressLint({"ParserError", "ParserError", "ParserError", "ParserError", "ParserError"})
    public static Object deserializeObject(String in){
        Object o;
        // Serialized bytes are not valid text, so serializeObject's String maps each byte to one
        // ISO-8859-1 character and this reads them back unchanged.
        byte [] b = in.getBytes(Charset.forName("ISO-8859-1"));
        o = deserialize(b);
        return o;
    }

    @SuppressLint({"ParserError", "ParserError", "ParserError", "ParserError", "ParserError"})
    public static Object deserializeBase64(String in){
        Object o;
        // Throws IllegalArgumentException on malformed Base64, which getArrayPreferences catches;
        // an empty string decodes to no bytes and deserialize then returns null.
        byte [] b = Base64.decode(in, Base64.DEFAULT);
        o = deserialize(b);
        return o;
    }

    @SuppressLint({"ParserError", "ParserError", "ParserError", "ParserError", "ParserError"})
    public static Object deserialize(byte [] b){
        Object o ;

        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
            o = in.readObject();
            in.close();
        } catch (ClassNotFoundException | IOException e) {
            o = null;
        }
        return o;
    }

    /**
     * Returns null if writing fails, e.g. when the object graph isn't Serializable, which
     * ObjectOutputStream reports as an IOException.
     */
    public static byte[] serialize(Object object) {
        byte [] buf = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(object);
            out.close();

            buf = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf;
    }

    public static String serializeBase64(Object o){
        byte [] buf = serialize(o);

        Log.e("test", "object:" + o.toString());
        // DEFAULT output wraps lines; decoding with DEFAULT in deserializeBase64 accepts the line
        // breaks.
        String base64 = Base64.encodeToString(buf, Base64.DEFAULT);
        return base64;
    }

    public static String serializeObject(Object o){
        byte [] buf = serialize(o);
        // ISO-8859-1 maps each byte to exactly one character, so deserializeObject can recover the
        // bytes.
        return new String(buf, Charset.forName("ISO-8859-1"));
    }

    // --- map to string

    public static String mapToString(Map<String, String> map) {
        // Pairs are joined with "&" in the map's iteration order; keys and values are URL-encoded,
        // nulls become empty, e.g. {"a b":"x&y"} becomes "a+b=x%26y".
        StringBuilder stringBuilder = new StringBuilder();

        for (String key : map.keySet()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append("&");
            }
            String value = map.get(key);
            try {
                stringBuilder.append((key != null ? URLEncoder.encode(key, "UTF-8") : ""));
                stringBuilder.append("=");
                stringBuilder.append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this is not expected to
                // run.
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }

        return stringBuilder.toString();
    }

    public static Map<String, String> stringToMap(String input) {
        Map<String, String> map = new HashMap<String, String>();

        // Empty input yields an empty map instead of one entry with an empty key.
        if(input.length() == 0)
            return map;

        String[] nameValuePairs = input.split("&");
        for (String nameValuePair : nameValuePairs) {
            // Encoded parts contain no literal "=", so a pair splits into at most two parts; "k"
            // alone gives "k" mapped to "".
            String[] nameValue = nameValuePair.split("=");
            try {
                // Decoding reverses mapToString, e.g. "a+b=x%26y" gives {"a b":"x&y"}; a repeated
                // key keeps its last value.
                map.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(
                        nameValue[1], "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }

        return map;
    }
    // -- map to string

    public static ArrayList<String> getArrayPreferences(Context c, Pref pref){
        if(appSharedPrefs == null)
            new AppPreferences(c);

        ArrayList<String> list;
        // lists are stored Base64-encoded by setPreferences(Context, Pref, ArrayList)
        try {
            // A missing key reads as "", which deserializes to null, so callers get null for both
            // absent and unreadable lists.
            list = (ArrayList<String>) deserializeBase64(appSharedPrefs.getString(pref.toString(), ""));
        } catch (IllegalArgumentException e) {
            list = null;
        }
        return list;
    }

    public static void setPreferences(Context c, Pref pref, ArrayList<String> arrayList){
        appSharedPrefs = c.getSharedPreferences(APP_SHARED_PREFS,
                Activity.MODE_PRIVATE);
        prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(pref.toString(), serializeBase64(arrayList));
        prefsEditor.commit();
    }

    public static void setObjectPreferences(Context c, Pref pref, Object o){
        appSharedPrefs = c.getSharedPreferences(APP_SHARED_PREFS,
                Activity.MODE_PRIVATE);
        prefsEditor = appSharedPrefs.edit();
        // Stored as JSON text, so getObjectPreferences needs the class to rebuild it.
        prefsEditor.putString(pref.toString(), new Gson().toJson(o));
        prefsEditor.commit();
    }

    public static Object getObjectPreferences(Context c, Pref pref, Class cl){
        if(appSharedPrefs == null)
            new AppPreferences(c);

        Object o = null;
        String gson = appSharedPrefs.getString(pref.toString(), "");
        // A missing or empty value returns null without invoking Gson.
        if(gson.length() > 0) {
            try {
                // Malformed JSON, including a value written by another setter under the same key,
                // leaves the result null.
                o = new Gson().fromJson(gson, cl);
            } catch (JsonSyntaxException e) {
            }
        }
        return o;
    }
}
