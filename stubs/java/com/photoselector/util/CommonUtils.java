// Stand-in for the PhotoSelector library's CommonUtils: starts screens for a result, and keeps
// small values (save/query) in the app's shared preferences.
package com.photoselector.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class CommonUtils {
    private static final String PREFERENCES = "photoselector";

    public static void launchActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public static void save(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String query(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
    }
}
