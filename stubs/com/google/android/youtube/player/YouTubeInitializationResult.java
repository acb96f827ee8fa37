/*
 * Holds only DEVELOPER_KEY_INVALID; the real enum lists many more reasons.
 */
package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's reasons why a player could not start.
 */
public enum YouTubeInitializationResult {
    DEVELOPER_KEY_INVALID
}
