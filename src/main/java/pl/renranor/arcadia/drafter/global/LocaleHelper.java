/*
 * Chooses the app's UI language and applies it to a Context. setLocale stores the language code
 * under its own SharedPreferences key, then installs it as the JVM default Locale and in the
 * resource Configuration. On Android N and later it does this through a new configuration context;
 * before that it updates the existing Resources in place. The AppLanguage enum links three forms
 * of a language: the option index saved in the app-language preference, the locale code, and the
 * enum value.
 */
package pl.renranor.arcadia.drafter.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

import pl.renranor.arcadia.drafter.utility.StringUtil;

public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    /**
     * Resolves the language from the app-language preference, falling back to the current default
     * locale, then applies and persists it. Callers must use the returned Context, because on N
     * and later it is a different object.
     */
    public static Context onAttach(Context context) {
        AppLanguage defLanguage = getPrefsLanguage(context);
        Context retCtx = setLocale(context, getAppLanguageLocaleName(defLanguage));
        return retCtx;
    }

    /**
     * Uses the code last saved by setLocale, or defaultLanguage if none was saved.
     */
    public static Context onAttach(Context context, String defaultLanguage) {
        String lang = getPersistedData(context, defaultLanguage);
        return setLocale(context, lang);
    }

    public static String getLanguage(Context context) {
        return getPersistedData(context, Locale.getDefault().getLanguage());
    }

    /**
     * Persists the code before applying it, so getLanguage reports the new code even if the caller
     * ignores the returned Context.
     */
    public static Context setLocale(Context context, String language) {
        persist(context, language);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context, language);
        }

        return updateResourcesLegacy(context, language);
    }

    private static String getPersistedData(Context context, String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage);
    }

    private static void persist(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(SELECTED_LANGUAGE, language);
        editor.apply();
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Locale.setDefault changes the process-wide default, which getAppLanguage and
        // ElementTypeCache's choice of asset files then read.
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);

        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }

    /**
     * For supporting a new language:
     * 1. Add locale name in enum,
     * 2. Update getAppLanguageLocaleName,
     * 3. Update getAppLanguageEnum(String language),
     * 4. Update getAppLanguageEnum(int intLang)
     */
    public enum AppLanguage {
        pl, en, cs, br
    }

    // get app language name based on its enum
    public static String getAppLanguageLocaleName(AppLanguage language) {
        String name = null;
        switch (language) {
            case pl:
                name = AppLanguage.pl.name();
                break;
            case en:
                name = AppLanguage.en.name();
                break;
            case cs:
                name = AppLanguage.cs.name();
                break;
            case br:
                // Unlike the other three, br maps to the Brazil code constant rather than to its
                // enum name.
                name = Constants.brazilLocaleCode;
                break;
        }

        return name;
    }

    // get app language based on locale language name; unknown names fall back to English
    public static AppLanguage getAppLanguageEnum(String language) {
        AppLanguage retLang;
        // A null language throws NullPointerException from the String switch.
        switch (language) {
            case Constants.polishLocaleCode:
                retLang = AppLanguage.pl;
                break;
            case Constants.czechLocaleCode:
                retLang = AppLanguage.cs;
                break;
            case Constants.brazilLocaleCode:
                retLang = AppLanguage.br;
                break;
            case "en":
            default:
                retLang = AppLanguage.en;
                break;
        }

        return retLang;
    }

    // get app language based on int option index
    public static AppLanguage getAppLanguageEnum(int intLang) {
        AppLanguage retLang;
        // Any index other than 0 to 2, negatives included, yields br; for example, a stored
        // preference of 7 selects br.
        switch (intLang) {
            case 0:
                retLang = AppLanguage.pl;
                break;
            case 1:
                retLang = AppLanguage.en;
                break;
            case 2:
                retLang = AppLanguage.cs;
                break;
            case 3:
            default:
                retLang = AppLanguage.br;
                break;
        }

        return retLang;
    }

    public static AppLanguage getPrefsLanguage(Context context) {
        // user preferences language
        AppLanguage prefsLanguage;
        SharedPreferences sharedPreferences;
        sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        String langPref = sharedPreferences.getString(Constants.appLanguagePref, "");
        // The preference holds the option index as a decimal string; an empty or non-numeric value
        // falls back to the default locale's language.
        if (!langPref.isEmpty() && StringUtil.isDecimalInteger(langPref)) {
            prefsLanguage = LocaleHelper.getAppLanguageEnum(Integer.parseInt(langPref));
        }
        else {
            prefsLanguage = LocaleHelper.getAppLanguage();
        }

        return prefsLanguage;
    }

    public static AppLanguage getSystemLanguage(Context context) {
        // Reads the language from the context's configuration rather than from the JVM default, so
        // the result can differ from getAppLanguage.
        return getAppLanguageEnum(context.getResources().getConfiguration().locale.getLanguage());
    }

    public static AppLanguage getAppLanguage() {
        return getAppLanguageEnum(Locale.getDefault().getLanguage());
    }
}
