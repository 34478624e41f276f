/*
 * Static helpers around one private preferences file named "UserDefaults", kept apart from
 * AppManager's own file. Each read returns the caller's default when the key is absent, and each
 * write is queued with apply.
 */
package com.obsazo.binnm.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept between launches in the app's SharedPreferences.
 */
public class UserDefaults
{

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
    }

    /**
     * As with any SharedPreferences, reading a key that was stored as a different type throws
     * ClassCastException.
     */
    public static float getFloat(Context context, String key, float defaultValue)
    {
        return prefs(context).getFloat(key, defaultValue);
    }

    public static void putFloat(Context context, String key, float value)
    {
        // apply writes in the background, and a read right after it already sees the new value.
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue)
    {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value)
    {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue)
    {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value)
    {
        prefs(context).edit().putInt(key, value).apply();
    }
}
