package com.belrato.dangduttopreggaeskaoffline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours of the screens' controls, read from theme attributes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute refers to (e.g. the style of R.attr.toolbar_theme), 0 when none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the style themeResId applied on top. */
    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour; colorControlNormal when it has none, white when neither. */
    public static int getTextColor(Resources.Theme theme) {
        Integer color = getDefaultColor(theme, android.R.attr.textColorPrimary);
        if (color == null) {
            color = getDefaultColor(theme, R.attr.colorControlNormal);
        }
        return color != null ? color : Color.WHITE;
    }

    /** The theme's secondary text colour; the active colour at half opacity when it has none. */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        Integer color = getDefaultColor(theme, android.R.attr.textColorSecondary);
        return color != null ? color : (activeColor & 0x00FFFFFF) | 0x80000000;
    }

    /** The colour value of a theme attribute (e.g. R.attr.colorPrimary), 0 when none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0;
    }

    private static Integer getDefaultColor(Resources.Theme theme, int attr) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            ColorStateList colors = values.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : null;
        } finally {
            values.recycle();
        }
    }
}
