/*
 * initialize answers at once, failing only for a null or empty key and otherwise passing its own
 * player with wasRestored false; the real fragment reaches the YouTube service first and reports
 * later. No video is shown, only the cued id as text, marked while playing.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the YouTube Android Player API's support fragment. It plays nothing and uses no
 * network: initialize hands the listener a player that keeps what it is given, and the fragment's
 * view shows the video id and whether it plays.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private final Player player = new Player();
    private TextView screen;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
        } else {
            listener.onInitializationSuccess(this, player, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(inflater.getContext());
        screen.setGravity(Gravity.CENTER);
        screen.setMinHeight(200);
        player.show();
        return screen;
    }

    private class Player implements YouTubePlayer {
        private PlayerStyle style;
        private boolean fullscreen;
        private String videoId;
        private boolean playing;

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            this.style = style;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
        }

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
            playing = false;
            show();
        }

        @Override
        public void play() {
            playing = videoId != null;
            show();
        }

        private void show() {
            if (screen != null && videoId != null) {
                screen.setText((playing ? "▶ " : "") + videoId);
            }
        }
    }
}
