package cz.nordevio.adamviewer.parser;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Vocabulary;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns the backend's JSON into models. The export keys are snake_case, mapped onto the camelCase
 * model fields (bg_primary → bgPrimary).
 */
public class JsonParser {

    private static JsonParser instance;

    private final Gson mGson;

    public static synchronized JsonParser getInstance() {
        if (instance == null) {
            instance = new JsonParser();
        }
        return instance;
    }

    private JsonParser() {
        mGson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
    }

    /**
     * @param data the "data" object of the export answer
     * @throws JSONException when data does not fit the model or has no config
     */
    public MobileApps getMobileApps(JSONObject data) throws JSONException {
        MobileApps mobileApps;
        try {
            mobileApps = mGson.fromJson(data.toString(), MobileApps.class);
        } catch (JsonParseException e) {
            throw new JSONException("export does not fit the model: " + e.getMessage());
        }
        if (!data.has("config")) {
            throw new JSONException("export has no config");
        }
        return mobileApps;
    }

    /**
     * @param dictionary the "dictionary" object of the dictionary answer (key → text)
     */
    public Vocabulary getMobileAppsDictionary(JSONObject dictionary) {
        Map<String, String> texts = new HashMap<String, String>();
        Iterator<String> keys = dictionary.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            texts.put(key, dictionary.optString(key));
        }
        return new Vocabulary(texts);
    }
}
