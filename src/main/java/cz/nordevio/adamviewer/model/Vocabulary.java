package cz.nordevio.adamviewer.model;

import android.content.Context;

import cz.nordevio.adamviewer.util.AppPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The UI texts of one language (key → text), downloaded from the dictionary export and kept in
 * the preferences (Pref.VOCABULARY, as Gson JSON).
 */
public class Vocabulary {

    private Map<String, String> texts;

    public Vocabulary() {
        texts = new HashMap<String, String>();
    }

    public Vocabulary(Map<String, String> texts) {
        this.texts = texts;
    }

    /**
     * @return the text of the key; a missing key returns the key itself, so screens stay
     * readable before the dictionary is downloaded
     */
    public String get(String key) {
        String text = texts.get(key);
        return text == null ? key : text;
    }

    /**
     * @return the stored vocabulary, or an empty one (every get returns its key) when none is
     * stored; never null
     */
    public static Vocabulary getFromPreferences(Context context) {
        Vocabulary vocabulary = null;
        if (context != null) {
            vocabulary = (Vocabulary) AppPreferences.getObjectPreferences(context,
                    AppPreferences.Pref.VOCABULARY, Vocabulary.class);
        }
        return vocabulary == null ? new Vocabulary() : vocabulary;
    }

    public static void saveToPreferences(Context context, Vocabulary vocabulary) {
        AppPreferences.setObjectPreferences(context, AppPreferences.Pref.VOCABULARY, vocabulary);
    }
}
