package com.mivorio.dev459376.app683979;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute names (such as a theme overlay), 0 when none */
    static int getThemeAttrId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of a theme overlay */
    static int resolveAttrValue(Context context, int themeId) {
        TypedArray array = context.obtainStyledAttributes(themeId, new int[]{android.R.attr.textColorPrimary});
        int color = array.getColor(0, 0xFFFFFFFF);
        array.recycle();
        return color;
    }

    /** A text colour as a tint: its colour at the alpha of primary text (0xDF) */
    static int valueToColor(int value) {
        return (value & 0x00FFFFFF) | 0xDF000000;
    }
}
