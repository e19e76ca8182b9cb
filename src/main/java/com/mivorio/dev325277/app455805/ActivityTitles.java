package com.mivorio.dev325277.app455805;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities listed in the activity_000_classes array.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity named at index of activity_000_classes, or the app's
     * label when the activity has none; "" for an index outside the array or an activity the
     * manifest lacks.
     */
    static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        ComponentName name = new ComponentName(context.getPackageName(), context.getPackageName() + "." + classes[index]);
        try {
            return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
