package hk.obvotix.propertyhk;

import java.util.Locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/**
 * The language the app's strings follow. The choice is kept in the default preferences under
 * "lang" as a code ("tc", "sc" or "en"); Traditional Chinese until another is chosen.
 */
public class Language {
	private static final String PREF_LANG = "lang";

	// The language code of the chosen locale, e.g. for lang=... in URLs.
	public static String getLang(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// With nothing saved, the code is "tc".
		return settings.getString(PREF_LANG, "tc");
	}

	public static Locale getLocale(Context context) {
		String lang = getLang(context);
		// Any code other than "sc" or "en" is treated as Traditional Chinese.
		if (lang.equals("sc"))
			return Locale.SIMPLIFIED_CHINESE;
		else if (lang.equals("en"))
			return Locale.ENGLISH;
		return Locale.TRADITIONAL_CHINESE;
	}

	// Saves the choice and applies it to the app's resources.
	public static void setLocale(Context context, Locale locale) {
		String lang = "tc";
		// Only an exact Simplified Chinese locale is saved as "sc". Any English locale becomes
		// "en", and everything else becomes "tc".
		if (locale.equals(Locale.SIMPLIFIED_CHINESE))
			lang = "sc";
		else if (locale.getLanguage().equals("en"))
			lang = "en";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is written only when the code changes.
		if (!lang.equals(settings.getString(PREF_LANG, "tc")))
			settings.edit().putString(PREF_LANG, lang).commit();

		// The default locale changes as well, so Locale-based formatting follows the choice.
		Locale.setDefault(locale);
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		// This updates the app's shared Resources in place. Views already inflated keep their old
		// text.
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	// The string in the chosen language, whatever the resources were last set to.
	public static String MyLocalizedString(Context context, int resId) {
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(getLocale(context));
		return context.createConfigurationContext(config).getResources().getString(resId);
	}
}
