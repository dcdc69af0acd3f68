/*
 * Builds a context whose resources use the language stored in the lang preference, which defaults
 * to ru. That code is compared with the configuration's first locale. When they differ, both the
 * process default locale and the configuration are switched. A configuration context is then
 * created and wrapped.
 */
package app.taxi;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {

    public static ContextWrapper wrapWithLocale(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sys_locale = prefs.getString("lang", "ru");

        Configuration config = context.getResources().getConfiguration();
        Locale currentLocale = Build.VERSION.SDK_INT >= 24 ?
                config.getLocales().get(0) :
                config.locale;
        // Example: the preference en on a ru_RU device switches to en. An empty preference leaves
        // the locale alone.
        if (!sys_locale.equals("") && !currentLocale.getLanguage().equals(sys_locale)) {
            Locale locale = new Locale(sys_locale);

            Locale.setDefault(locale);

            if (Build.VERSION.SDK_INT >= 24) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }
        }

            // This runs whether or not the locale changed, so the wrapper always holds a freshly
            // created configuration context.
            context = context.createConfigurationContext(config);

        return new LocaleContextWrapper(context);
    }

    public LocaleContextWrapper(Context base) {
        super(base);
    }
}
