package com.dranelix.LaguGigiMp3Offline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names the app's screens listed in activity_000_classes.
 */
final class ActivityNames {

    private ActivityNames() {}

    /**
     * The label of the listed activity at index, or the app's label for an index that is not
     * listed.
     */
    static String getActivityName(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            ComponentName component =
                    new ComponentName(context, context.getPackageName() + "." + classNames[index]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            }
            catch (PackageManager.NameNotFoundException e) {
                return classNames[index];
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
