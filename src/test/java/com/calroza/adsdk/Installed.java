package com.calroza.adsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Puts an app on the test device: an activity of the package that takes the given intent filter. */
public class Installed {

    public static void launcher(Context context, String packageName) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        activity(context, packageName, filter);
    }

    public static void activity(Context context, String packageName, IntentFilter filter) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
