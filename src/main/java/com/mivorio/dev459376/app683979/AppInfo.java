package com.mivorio.dev459376.app683979;

import android.content.Context;
import android.util.TypedValue;

final class AppInfo {

    private AppInfo() {
    }

    /**
     * The app's name.
     * @param swatchColor The app's colour, as resolve gives it; the name is the same in every colour
     */
    static String getName(Context context, int swatchColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The app's colour: its theme's primary colour */
    static int resolve(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }
}
