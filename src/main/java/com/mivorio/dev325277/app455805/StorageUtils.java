package com.mivorio.dev325277.app455805;

import android.os.Environment;

/**
 * State of the external storage that holds downloads and sounds.
 */
final class StorageUtils {
    private StorageUtils() {
    }

    // True when external storage is mounted (read-write), so files there can be made and deleted.
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isExternalStorageWritable() {
        return isAvailable();
    }
}
