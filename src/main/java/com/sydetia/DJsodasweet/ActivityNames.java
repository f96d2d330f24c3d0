/*
 * Looks up a user-facing label for a screen by its position in the activity_000_classes string
 * array, using the label registered for that activity with the package manager.
 */
package com.sydetia.DJsodasweet;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names of the app's activities, by their index in R.array.activity_000_classes.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The label of the activity at that index; the app's label for an index out of range.
     */
    public static String nameFor(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                // Entries are class names relative to the application package, so an entry "Home"
                // resolves to the package name followed by ".Home".
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // An entry that is not registered as an activity yields the bare entry itself
                // instead of failing.
                return classes[index];
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
