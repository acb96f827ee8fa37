/*
 * Two parallel arrays of HTML rewrites applied in pairs; both arrays must keep the same length, or
 * the extra entry has no partner at its index.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.config;

/**
 * Rewrites of HTML content before it is shown, paired by index: htmlFrom[i] becomes htmlTo[i].
 * Line breaks of the text are kept, which HTML would otherwise fold into spaces.
 */
public class TextReplacements {
    public static final String[] htmlFrom = {"\n"};
    public static final String[] htmlTo = {"<br>"};
}
