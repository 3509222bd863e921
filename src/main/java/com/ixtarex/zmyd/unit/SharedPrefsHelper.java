/*
 * Wraps one private SharedPreferences file, "zmyd_cache", behind static getters and setters that
 * every caller shares.
 */
package com.ixtarex.zmyd.unit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small cache (login token, splash picture, flags), kept apart from MyApplication's
 * "yifeng" preferences. init must run first, in MyApplication.onCreate.
 */
public class SharedPrefsHelper {
    /**
     * Null until init runs, so any other call made before init throws NullPointerException.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("zmyd_cache", Context.MODE_PRIVATE);
    }

    /**
     * An absent key gives "".
     */
    public static String getString(String key) {
        return preferences.getString(key, "");
    }

    public static void putString(String key, String value) {
        // commit writes synchronously on the calling thread, and its success result is ignored
        // here and in the other setters.
        preferences.edit().putString(key, value).commit();
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    /**
     * Empties the whole cache, on logout.
     */
    public static void clear() {
        preferences.edit().clear().commit();
    }
}
