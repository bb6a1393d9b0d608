package com.mivorio.dev459376.app683979;

import android.content.Context;

final class ActivityNames {

    private ActivityNames() {
    }

    /** The name of a screen by its index in R.array.activity_000_classes, "" for none */
    static String getName(Context context, int classIndex) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return classIndex >= 0 && classIndex < names.length ? names[classIndex] : "";
    }
}
