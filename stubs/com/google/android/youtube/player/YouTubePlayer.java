/*
 * Declares only four player methods, and PlayerStyle here lacks the real API's CHROMELESS and
 * MINIMAL styles.
 */
package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's player, with only the members the app calls.
 */
public interface YouTubePlayer {
    void setPlayerStyle(PlayerStyle style);

    void setFullscreen(boolean fullscreen);

    void cueVideo(String videoId);

    void play();

    enum PlayerStyle {
        DEFAULT
    }

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
