package com.drasaren.Media.aghani.zaman;

import android.content.Context;

/*
 * The app's own look and name. The screens fetch the default colour once (-1 marks "not yet") and
 * share the app's name ("Listening to ...") when no track text is available.
 */
public final class AppTheme {
    private AppTheme() {
    }

    public static int getDefaultColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    // The name is the application's label whatever the colour; the screens hand back the colour
    // they fetched with getDefaultColor.
    public static String getAppName(Context context, int defaultColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
