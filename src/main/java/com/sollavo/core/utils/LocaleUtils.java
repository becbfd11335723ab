package com.sollavo.core.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * Localized text of the app. A text key (e.g. a layout's text) is the name of a string resource;
 * the resource of that name in the current locale is the shown text, else the key itself.
 */
public class LocaleUtils {
    private static LocaleUtils instance;

    private LocaleUtils() {
    }

    public static LocaleUtils getInstance() {
        if (instance == null)
            instance = new LocaleUtils();
        return instance;
    }

    public String getString(int resId) {
        return getString(SollavoApplication.getAppContext(), resId);
    }

    public String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * The string resource named by the key, or the key itself when there is none.
     */
    public String getString(CharSequence key) {
        if (key == null)
            return null;
        String name = key.toString();
        // Only a valid resource name can name a string resource.
        if (TextUtils.isEmpty(name) || !name.matches("[A-Za-z_][A-Za-z0-9_.]*"))
            return name;
        Context context = SollavoApplication.getAppContext();
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : name;
    }

    public Locale getLocale() {
        return ConfigurationCompat.getLocales(SollavoApplication.getAppContext().getResources().getConfiguration()).get(0);
    }

    public boolean isRtlLocale() {
        return TextUtils.getLayoutDirectionFromLocale(getLocale()) == View.LAYOUT_DIRECTION_RTL;
    }
}
