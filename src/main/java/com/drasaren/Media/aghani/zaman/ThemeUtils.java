package com.drasaren.Media.aghani.zaman;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/*
 * Theme lookups for the player bar: the screens take the toolbar theme (R.attr.toolbar_theme),
 * make a context themed with it, and tint the controls with its foreground colour (active) and a
 * faded version of that (inactive).
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    // The resource an attribute of the context's theme points at, or 0 when the theme has none.
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, Color.BLACK);
        } finally {
            values.recycle();
        }
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getForegroundColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.colorForeground);
    }

    // The active colour at the theme's disabled alpha.
    public static int getInactiveColor(Context themedContext, int activeColor) {
        TypedValue value = new TypedValue();
        float alpha = themedContext.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        return (activeColor & 0x00ffffff) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
    }
}
