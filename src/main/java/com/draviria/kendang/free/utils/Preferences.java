/*
 * Caches one boolean setting in a static field, loaded from the given SharedPreferences by
 * initPreferences and saved back by setMaulana, so initPreferences must run before setMaulana.
 */
package com.draviria.kendang.free.utils;

import android.content.SharedPreferences;

/**
 * Preferences manager
 */
public class Preferences {

    private static final String MAULANA_PREF =
            "com.draviria.studio.kendangjaipong.maulana";

    private static SharedPreferences sharedPreferences;
    private static boolean maulana;

    public static void initPreferences(SharedPreferences preferences) {
        sharedPreferences = preferences;
        // Missing key yields true.
        maulana = sharedPreferences.getBoolean(MAULANA_PREF, true);
    }

    public static boolean maulanaAnimation() {
        return maulana;
    }

    public static void setMaulana(boolean maulana) {
        Preferences.maulana = maulana;
        // apply() writes asynchronously, while the cached field above already holds the new value.
        sharedPreferences.edit().putBoolean(MAULANA_PREF, maulana).apply();
    }

}
