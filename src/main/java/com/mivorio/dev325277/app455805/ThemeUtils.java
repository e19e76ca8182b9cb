package com.mivorio.dev325277.app455805;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours worked out from themes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    // Resource id the current theme gives the attribute, or 0 when it gives none.
    static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    // Background of bars drawn with the theme: its colorPrimary, else its colorBackground.
    static int getBackgroundColor(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{R.attr.colorPrimary, android.R.attr.colorBackground});
        int color = a.getColor(0, a.getColor(1, Color.WHITE));
        a.recycle();
        return color;
    }

    // Black on light backgrounds, white on dark ones (0.179 is the luminance where both contrast equally).
    static int getForegroundColor(int background) {
        return ColorUtils.calculateLuminance(background) > 0.179 ? Color.BLACK : Color.WHITE;
    }

    // The icon colour a quarter of the way towards the base colour, for tinted backgrounds.
    static int getTintColor(int baseColor, int iconColor) {
        return ColorUtils.blendARGB(iconColor, baseColor, 0.25f);
    }
}
