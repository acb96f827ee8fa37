/*
 * Two parallel arrays of rewrites for image addresses; an entry added to one needs its partner at
 * the same index in the other.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.config;

/**
 * Rewrites of remote image addresses, paired by index: patterns[i] becomes replacements[i].
 */
public class ImageUrlMap {
    public static final String[] patterns = {"http://"};
    public static final String[] replacements = {"https://"};
}
