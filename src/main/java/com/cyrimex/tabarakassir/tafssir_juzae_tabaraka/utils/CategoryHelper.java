/*
 * Reads and writes a few values in the private preferences file named settings. Every setter uses
 * apply, so a change is seen by later reads at once and written to disk in the background. Getters
 * fall back to row 0 and normal text size when nothing is stored yet.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences: language, the main-list row last opened and the text size.
 */
public class CategoryHelper {
    private static final String LANGUAGE = "language";
    private static final String SELECTED_POSITION = "selected_position";
    private static final String LARGE_TEXT = "large_text";
    private final SharedPreferences preferences;

    public CategoryHelper(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Only the write is here; the tests read the stored value back from the same file under the
     * key language.
     */
    public void setLanguage(String language) {
        preferences.edit().putString(LANGUAGE, language).apply();
    }

    public int getSelectedPosition() {
        return preferences.getInt(SELECTED_POSITION, 0);
    }

    public void setSelectedPosition(int position) {
        preferences.edit().putInt(SELECTED_POSITION, position).apply();
    }

    public boolean isLargeText() {
        return preferences.getBoolean(LARGE_TEXT, false);
    }

    public void setLargeText(boolean largeText) {
        preferences.edit().putBoolean(LARGE_TEXT, largeText).apply();
    }
}
