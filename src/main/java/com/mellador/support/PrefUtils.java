/*
 * Static helpers that read and write typed values in one SharedPreferences file, which holds the
 * cached login token and user info used by the request and login code.
 */
package com.mellador.support;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils{
    public static final String TOKEN_CACHE_KEY = "TOKEN_CACHE_KEY";
    public static final String USERINFO_CACHE_KEY = "USERINFO_CACHE_KEY";
    public static final String PROFESSION_KEY = "professionKey";

    /**
     * Opens the file named after the app package in private mode on every call, through
     * WeChatSupport.getActivity(), so an activity must be available first.
     */
    private static SharedPreferences prefs() {
        return WeChatSupport.getActivity().getSharedPreferences(WeChatSupport.getActivity().getPackageName() , Context.MODE_PRIVATE);
    }

    public static void saveLong(String key, long value) {
        // commit() writes synchronously on the calling thread before returning.
        prefs().edit().putLong(key, value).commit();
    }

    public static void saveString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static String getString(String key, String value) {
        // The second argument is the default returned when the key is absent.
        return prefs().getString(key, value);
    }

    public static boolean getBoolean(String key, boolean value) {
        return prefs().getBoolean(key, value);
    }

    public static void saveBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static long getLong(String key, long value) {
        return prefs().getLong(key, value);
    }

    public static float getFloat(String key, float value) {
        return prefs().getFloat(key, value);
    }

    public static void saveFloat(String key, float value) {
        prefs().edit().putFloat(key, value).commit();
    }
    public static void saveInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }
    public static int getInt(String key, int value) {
        return prefs().getInt(key, value);
    }
}
