/*
 * Two static counters shared by every screen for the life of the process; both start at 0 and
 * nothing here resets them.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils;

/**
 * Counts shared by every screen: openings of the post screens (count) and category clicks
 * (clickCount); an interstitial shows when one is a multiple of six.
 */
public class AdCounter {
    public static int count;
    public static int clickCount;
}
