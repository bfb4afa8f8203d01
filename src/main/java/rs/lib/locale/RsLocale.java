package rs.lib.locale;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;

/**
 * The program's texts by language. A language file is a JSON object of key to text in the assets (for example
 * "lang/ru.js"); the keys are the English phrases the code passes in, so a key with no text reads as itself.
 * A file has to be loaded with syncLoadLocale before setLocale switches to its language.
 */
public class RsLocale {
    public static boolean rtl = false;
    public static boolean arabic = false;
    public static final Signal onChange = new Signal();

    private static final String[] RTL_LANGS = {"ar", "fa", "he", "iw", "ur"};
    private static final HashMap<String, Map<String, String>> ourTextsByLang = new HashMap<>();
    private static String ourLocale;
    private static volatile Map<String, String> ourTexts;

    public static String get(String key) {
        String text = getRaw(key);
        return text != null ? text : key;
    }

    /**
     * The text of the key in the current language, or null when the language has none.
     */
    public static String getRaw(String key) {
        Map<String, String> texts = ourTexts;
        return texts == null ? null : texts.get(key);
    }

    /**
     * Looks the pattern up, then puts args[i] in place of each "{i}".
     */
    public static String format(String pattern, Object... args) {
        String text = get(pattern);
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    /**
     * The current locale, "ru" or "en-US"; before setLocale it is the system's.
     */
    public static String getLocale() {
        if (ourLocale == null) {
            Locale locale = Locale.getDefault();
            String country = locale.getCountry();
            ourLocale = locale.getLanguage() + (country.isEmpty() ? "" : "-" + country);
        }
        return ourLocale;
    }

    /**
     * The language part of a locale in lower case: "en-US" and "en_us" give "en". Chinese is "chs", the name of its
     * language file.
     */
    public static String getLocaleLang(String locale) {
        if (locale == null) return null;
        String lang = locale.toLowerCase(Locale.US);
        int i = lang.indexOf('-');
        if (i == -1) i = lang.indexOf('_');
        if (i != -1) lang = lang.substring(0, i);
        if (lang.equals("zh")) lang = "chs";
        return lang;
    }

    public static void setLocale(String locale) {
        ourLocale = locale;
        String lang = getLocaleLang(locale);
        synchronized (ourTextsByLang) {
            ourTexts = ourTextsByLang.get(lang);
        }
        boolean isRtl = false;
        for (String rtlLang : RTL_LANGS) {
            if (rtlLang.equals(lang)) isRtl = true;
        }
        rtl = isRtl;
        arabic = "ar".equals(lang);
        onChange.dispatch(new Event("change"));
    }

    /**
     * Reads the language file at the asset path now. A missing or broken file is logged and leaves the language
     * without texts.
     */
    public static void syncLoadLocale(String path, String lang) {
        HashMap<String, String> texts = new HashMap<>();
        try {
            JSONObject json = JsonUtil.loadFromAssets(path);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                texts.put(key, json.getString(key));
            }
        } catch (IOException | JSONException e) {
            D.severe("Locale file not loaded, path=" + path + ", " + e);
        }
        synchronized (ourTextsByLang) {
            ourTextsByLang.put(lang, texts);
            if (lang.equals(getLocaleLang(getLocale()))) {
                ourTexts = texts;
            }
        }
    }
}
