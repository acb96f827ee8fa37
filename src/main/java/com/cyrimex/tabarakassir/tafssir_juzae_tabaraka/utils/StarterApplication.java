/*
 * Keeps the chosen language in a static field, so it lasts as long as the process and is null
 * until set.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils;

import android.app.Application;

/**
 * The app's Application, holding the language chosen on the splash screen.
 */
public class StarterApplication extends Application {
    public static String language;
}
