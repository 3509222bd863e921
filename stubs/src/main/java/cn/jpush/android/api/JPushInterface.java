// Stand-in for the JPush SDK (not served by any registry): keeps the push settings locally;
// no push server is reached.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {
    private static boolean debugMode;
    private static Context appContext;
    private static String alias;
    private static Set<String> tags;

    /**
     * This only stores the flag. JPush's setDebugMode turns on its debug logging, which never
     * happens here.
     */
    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Remembers alias and tags (null tags keep the old ones) and reports code 0 on the main thread. */
    public static void setAliasAndTags(Context context, final String newAlias, Set<String> newTags,
                                       final TagAliasCallback callback) {
        alias = newAlias;
        if (newTags != null) {
            tags = newTags;
        }
        final Set<String> reported = tags;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(0, newAlias, reported);
                }
            });
        }
    }
}
