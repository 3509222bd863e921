// Stand-in for the Baidu Map SDK (not served by any registry): only records that it was initialised.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context appContext;

    public static void initialize(Context context) {
        // This only stores the context. Baidu's initialize sets up the map engine.
        appContext = context.getApplicationContext();
    }
}
