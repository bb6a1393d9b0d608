package com.mivorio.dev459376.app683979;

import android.os.Environment;

final class StorageUtils {

    private StorageUtils() {
    }

    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued downloads may run: external storage is there to write to */
    static boolean canDownload() {
        return isExternalStorageAvailable();
    }
}
