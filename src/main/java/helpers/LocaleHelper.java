package helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.evmenix.cvm2app1.R;

import java.util.Locale;

/**
 * Applies the language the app stores in the default preferences under key_applied_language_code
 * (a language code such as "en" or "ar"). With nothing stored the device language stays in use.
 */
public class LocaleHelper {

    private final Context context;

    public LocaleHelper(Context context) {
        this.context = context;
    }

    /**
     * Puts the stored language into the given context's resources and returns a context wrapped
     * in a configuration with that language; the given context itself when none is stored.
     */
    public Context applyLocale(Context base) {
        String language = getStoredLanguage(base);
        if (language.isEmpty()) {
            return base;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        base.getResources().updateConfiguration(config, base.getResources().getDisplayMetrics());
        return base.createConfigurationContext(config);
    }

    /**
     * True when the given language differs from the one stored, so screens already built show
     * the old one until they are recreated.
     */
    public boolean requiresRestart(String language) {
        return !getStoredLanguage(context).equals(language);
    }

    /**
     * Stores the language and applies it to the given context.
     */
    public void setLocale(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(context.getString(R.string.key_applied_language_code), language).commit();
        applyLocale(context);
    }

    private static String getStoredLanguage(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String language = preferences.getString(context.getString(R.string.key_applied_language_code), "");
        return language == null ? "" : language;
    }
}
