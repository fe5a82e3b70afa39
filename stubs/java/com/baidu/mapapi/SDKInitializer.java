// Stand-in for the Baidu map SDK (com.baidu.mapapi), which Maven Central does not serve.
// It keeps the application context for the map views; it draws no real map.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    public static void initialize(Context applicationContext) {
        context = applicationContext;
    }
}
