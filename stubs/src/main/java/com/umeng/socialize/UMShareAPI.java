// Stand-in for the UMeng share SDK (not served by any registry): the one share API object of the app.
package com.umeng.socialize;

import android.content.Context;

public class UMShareAPI {
    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            // Ignores context, unlike UMeng's get.
            instance = new UMShareAPI();
        }
        return instance;
    }
}
