/*
 * Shows one post, loaded from the local database by the ID in the launching intent: its title,
 * note, plain or HTML text, and either a YouTube video or an image, plus an audio player when the
 * post names a bundled audio asset. onCreate fills the views and attaches the listeners. The play
 * button drives togglePlayback and updateProgress, which share the MediaPlayer, the Handler and
 * the pending progress Runnable; stopPlayer in onDestroy releases them. The share button first
 * checks for write access to external storage, then opens a dialog whose options write the image
 * or audio to external storage or share text and links. The options menu toggles text size and the
 * favorite and read flags, onPause posts a notification while audio plays, and onBackPressed
 * routes back according to the origin string in the intent.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.config.ImageUrlMap;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.config.TextReplacements;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.database.PostDatabase;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Category;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.AdCounter;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.AdManager;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.CategoryHelper;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.Navigator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public class ContentActivity extends AppCompatActivity {

    /**
     * Preferences helper. Its large-text flag is read once in onCreate into textLarge and written
     * back when the format menu item is toggled.
     */
    private CategoryHelper settings;
    /**
     * Audio length in milliseconds, taken from the prepared player and used only for the end-time
     * label.
     */
    private int duration;
    private MediaPlayer mediaPlayer;
    private RelativeLayout playerLayout;
    private TextView startTimeText, endTimeText, titleText, contentText, noteText;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    private PostDatabase database;
    private FloatingActionButton shareFab;
    /**
     * Mirrors the stored large-text setting so the format toggle can flip it without reading the
     * setting again; true means 20 sp content text, false means 14 sp.
     */
    private boolean textLarge;
    private Toolbar toolbar;
    /**
     * Category that onBackPressed passes to Navigator.openPosts when the post was not opened from
     * favorites or bookmarks.
     */
    private Category section;
    private Post post;
    /**
     * Created with the activity on the main thread, so the progress Runnable runs on the UI thread
     * and can update views directly.
     */
    private Handler handler = new Handler();
    /**
     * Bitmap delivered by Glide for the post image. It stays null until a load succeeds and is
     * read by the image share option.
     */
    private Bitmap image;
    private ImageView imageView;
    /**
     * Latest progress tick scheduled by updateProgress. Each tick replaces it, so removeCallbacks
     * on this field cancels the tick that is still waiting.
     */
    private Runnable progressUpdater;
    /**
     * Title after the fallback in onCreate, reused for the toolbar, the title view and the
     * playback notification text.
     */
    private String displayTitle;
    private FirebaseAnalytics analytics;
    /**
     * Replaced by a new empty Bundle before each logged event, so the events carry no parameters.
     */
    private Bundle analyticsParams;
    private RelativeLayout adsContainer;
    private AdManager adManager;

    /**
     * Returns a listener bound to the given post, so each link in the list of other titles opens
     * its own post through Navigator, with the search type string and -1 as the remaining
     * arguments.
     */
    private View.OnClickListener createPostClickListener(final Post post) {
        return new View.OnClickListener() {
            public void onClick(View view) {
                Navigator.openPost(ContentActivity.this, post,
                        "com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_SEARCH", -1);
            }
        };
    }

    /**
     * Does nothing unless audio is playing. Otherwise it moves the seek bar to the current
     * position in milliseconds, the same unit as the max set in togglePlayback, and schedules a
     * tick 100 ms later. The tick calls this method again before updating the elapsed-time label,
     * so ticks keep chaining about ten times a second until playback stops, and the last tick
     * still writes the label once.
     */
    private void updateProgress() {
        if (mediaPlayer.isPlaying()) {
            progressUpdater = new Runnable() {
                public void run() {
                    updateProgress();
                    int positionMillis = mediaPlayer.getCurrentPosition();
                    // Same format as the end time, two digits each: 95000 ms shows "01:35" and
                    // 65000 ms "01:05".
                    int positionMinutes = positionMillis / 1000 / 60 % 60;
                    int positionSeconds = positionMillis / 1000 % 60;
                    String startTime = String.format(Locale.US, "%02d:%02d", positionMinutes, positionSeconds);
                    startTimeText.setText(startTime);
                }
            };
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            handler.postDelayed(progressUpdater, 100);
        }
    }

    /**
     * Skips the player steps when no player exists, as for posts without audio, but still removes
     * the pending tick. Setting the field to null after release keeps later calls from touching
     * the released player.
     */
    private void stopPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            // Leaves the elapsed time blinking and the play icon showing, the same look as the
            // paused state.
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1000);
            anim.setStartOffset(20);
            anim.setRepeatCount(Animation.INFINITE);
            startTimeText.startAnimation(anim);
            playPauseButton.setImageResource(R.drawable.ic_play_circle_outline_72dp);
        }
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Needs the player created in onCreate. It sets the seek bar max to the duration in
     * milliseconds on every call, so seek bar progress and seekTo use the same unit. Starting
     * clears the blinking of the elapsed time and pausing starts it. Both paths end in
     * updateProgress, which schedules ticks only after a start.
     */
    private void togglePlayback() {
        seekBar.setMax(mediaPlayer.getDuration());
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            playPauseButton.setImageResource(R.drawable.ic_pause_circle_outline_72dp);
            startTimeText.clearAnimation();
        } else {
            mediaPlayer.pause();
            // Blink the elapsed time while paused
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1000);
            anim.setStartOffset(20);
            anim.setRepeatCount(Animation.INFINITE);
            startTimeText.startAnimation(anim);
            playPauseButton.setImageResource(R.drawable.ic_play_circle_outline_72dp);
        }
        updateProgress();
    }

    /**
     * Builds the share dialog with five buttons. The app-link button always works. Each of the
     * other four gets a listener only when the post has the matching data; otherwise it is
     * disabled and tinted with the secondary text color. Each enabled option logs its own
     * analytics event and dismisses the dialog after acting.
     */
    private void showShareDialog() {
        analyticsParams = new Bundle();
        analytics.logEvent("share_content", analyticsParams);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.content_dialog_share, null);
        dialogBuilder.setView(dialogView);

        ImageButton shareImage = dialogView.findViewById(R.id.ibShareImage);
        ImageButton shareText = dialogView.findViewById(R.id.ibShareText);
        ImageButton shareYoutube = dialogView.findViewById(R.id.ibShareYoutube);
        ImageButton shareAudio = dialogView.findViewById(R.id.ibShareAudio);
        ImageButton shareApp = dialogView.findViewById(R.id.ibShareApp);

        TextView dialogTitleTextView = dialogView.findViewById(R.id.tvDialogYesNoTitle);
        dialogTitleTextView.setText(R.string.type_share_message);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(true);

        shareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsParams = new Bundle();
                analytics.logEvent("share_app", analyticsParams);
                // Shares the share-app message formatted with the app name, followed by the store
                // link for this package.
                Navigator.shareText(ContentActivity.this, String.format(getString(R.string.shar_this_app), getString(R.string.app_name)) + " https://play.google.com/store/apps/details?id=com.cyrimex.tabarakassir.tafssir_juzae_tabaraka");
                dialog.dismiss();
            }
        });

        // Image sharing is only offered for posts with an image and no video
        if (post.getImage() != null && !post.getImage().equals("") && (post.getYoutubeId() == null || post.getYoutubeId().equals(""))) {
            // In onCreate, a post with a YouTube id hides the image view and never loads the
            // image, so the bitmap would stay null; this condition keeps that case disabled.
            shareImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    analyticsParams = new Bundle();
                    analytics.logEvent("share_content_image", analyticsParams);
                    // The bitmap is null while Glide is still loading or after a failed load; in
                    // that case only a toast is shown.
                    if (image != null) {
                        File path = Environment.getExternalStorageDirectory();
                        // The file name is the post id, so sharing the same post again overwrites
                        // the same file; for example, post 12 writes image/12.jpg.
                        File dir = new File(path.getAbsolutePath() + "/com.cyrimex.tabarakassir.tafssir_juzae_tabaraka/image/");
                        dir.mkdirs();
                        File file = new File(dir, post.getId() + ".jpg");
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/*");
                            // The bitmap is written as JPEG at quality 90, and the stream is
                            // closed before the Uri is attached, so the chooser gets a complete
                            // file. Exceptions only print a stack trace; the dialog is still
                            // dismissed below.
                            OutputStream fOut = new FileOutputStream(file);
                            if ("jpg".equalsIgnoreCase("jpg")) {
                                image.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                            } else {
                                image.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                            }
                            fOut.flush();
                            fOut.close();
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(ContentActivity.this, getString(R.string.not_image_share), Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            });
        } else {
            shareImage.setEnabled(false);
            shareImage.setColorFilter(ContextCompat.getColor(ContentActivity.this, R.color.textColorSecondary));
        }

        if (post.getContent() != null && !post.getContent().equals("")) {
            shareText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    analyticsParams = new Bundle();
                    analytics.logEvent("share_content_text", analyticsParams);
                    // Content type 1 marks HTML, which is converted to plain text. The
                    // TextReplacements applied for display in onCreate are not applied here, so
                    // the shared text comes from the raw content.
                    String sharedText = post.getContentType() == 1 ? Html.fromHtml(post.getContent()).toString() : post.getContent();
                    Navigator.shareText(ContentActivity.this, sharedText);
                    dialog.dismiss();
                }
            });
        } else {
            shareText.setEnabled(false);
            shareText.setColorFilter(ContextCompat.getColor(ContentActivity.this, R.color.textColorSecondary));
        }

        if (post.getYoutubeId() != null && !post.getYoutubeId().equals("")) {
            shareYoutube.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    analyticsParams = new Bundle();
                    analytics.logEvent("share_content_youtube", analyticsParams);
                    Navigator.shareText(ContentActivity.this, "https://www.youtube.com/watch?v=" + post.getYoutubeId());
                    dialog.dismiss();
                }
            });
        } else {
            shareYoutube.setEnabled(false);
            shareYoutube.setColorFilter(ContextCompat.getColor(ContentActivity.this, R.color.textColorSecondary));
        }

        // Uses the same post_audio asset that the player opens in onCreate.
        if (post.getAudio() != null && !post.getAudio().equals("")) {
            shareAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputStream in = null;
                    OutputStream out = null;

                    analyticsParams = new Bundle();
                    analytics.logEvent("share_content_audio", analyticsParams);
                    try {
                        // Copy the bundled audio asset to external storage so it can be shared
                        in = getResources().getAssets().open("post_audio/" + post.getAudio());
                        File path = Environment.getExternalStorageDirectory();
                        File dir = new File(path.getAbsolutePath() + "/com.cyrimex.tabarakassir.tafssir_juzae_tabaraka/audio/");
                        dir.mkdirs();
                        File file = new File(dir, post.getAudio());
                        out = new FileOutputStream(file);
                        // Copies in 1024-byte chunks until read returns -1; a 2500-byte asset
                        // takes writes of 1024, 1024 and 452 bytes. The file keeps the asset's
                        // name, so repeated shares of the same audio overwrite it.
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        Uri audioUri = Uri.fromFile(file);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("audio/*");
                        intent.putExtra(Intent.EXTRA_STREAM, audioUri);
                        startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Each stream is closed separately and close failures are ignored, so a
                        // failed close of the input does not stop the output from being closed.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ignore) {
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                    // Reached after success or after an IOException, so the dialog closes in both
                    // cases.
                    dialog.dismiss();
                }
            });
        } else {
            shareAudio.setEnabled(false);
            shareAudio.setColorFilter(ContextCompat.getColor(ContentActivity.this, R.color.textColorSecondary));
        }
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        analyticsParams = new Bundle();
        analytics.logEvent("button_back", analyticsParams);
        // Expects the launching intent to carry the FROM extra, because equals is called on its
        // value directly.
        if (getIntent().getStringExtra("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.FROM")
                .equals("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_FAVORITE")) {
            Navigator.openPostList(this, "com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_FAVORITE");
        } else if (getIntent().getStringExtra("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.FROM")
                .equals("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_BOOKMARK")) {
            Navigator.openPostList(this, "com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_BOOKMARK");
        } else {
            Navigator.openPosts(this, section, -1,
                    getIntent().getIntExtra("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.POST_POSITION", 0));
        }
    }

    /**
     * Loads the post named by the ID extra (0 when absent), then fills the views from it; sets up
     * audio, sharing, seeking and the toolbar; chooses between YouTube and image display; and
     * lists all posts as links at the bottom.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_activity);

        adManager = new AdManager(this);

        analytics = FirebaseAnalytics.getInstance(this);
        analyticsParams = new Bundle();
        analytics.logEvent("content_activity", analyticsParams);

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(233984785);
        settings = new CategoryHelper(this);
        textLarge = settings.isLargeText();
        database = new PostDatabase(this);
        post = database.getPost(getIntent().getIntExtra("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.ID", 0));
        // When the two ids are equal, both branches look up the same id, so section is always the
        // category whose id is the post's own category id.
        if (post.getCategoryId() == post.getParentCategoryId()) {
            section = database.getCategory(post.getParentCategoryId());
        } else {
            section = database.getCategory(post.getCategoryId());
        }

        adsContainer = findViewById(R.id.adsNatif);

        toolbar = findViewById(R.id.toolbar);
        playerLayout = findViewById(R.id.ll_player);
        startTimeText = findViewById(R.id.tv_start_timer_player);
        endTimeText = findViewById(R.id.tv_end_timer_player);
        seekBar = findViewById(R.id.sb_player);
        playPauseButton = findViewById(R.id.ib_play_pause_player);
        titleText = findViewById(R.id.tv_title);
        contentText = findViewById(R.id.tv_content);
        noteText = findViewById(R.id.tv_note);
        imageView = findViewById(R.id.iv_image);

        // The note view is hidden when the note is null or empty.
        if (post.getNote() != null && !post.getNote().equalsIgnoreCase("")) {
            noteText.setText(post.getNote());
        } else {
            noteText.setVisibility(View.GONE);
        }

        // Fall back to the content, then to a placeholder, when the post has no title
        displayTitle = post.getTitle();
        if (displayTitle == null || displayTitle.equals("")) {
            if (post.getContent() != null && !post.getContent().equals("")) {
                displayTitle = (post.getContentType() == 1) ? Html.fromHtml(post.getContent()).toString() : post.getContent();
            } else {
                displayTitle = getString(R.string.no_title);
            }
        }
        toolbar.setTitle(displayTitle);

        titleText.setText(displayTitle);
        if (post.getContent() != null && !post.getContent().equals("")) {
            if (post.getContentType() == 1) {
                String htmlBody = this.post.getContent();
                // Pairs are applied in array order, htmlFrom[i] to htmlTo[i], and each replaces
                // every literal occurrence, so a later pair also sees the output of earlier ones.
                // htmlTo needs at least as many entries as htmlFrom.
                for (int i = 0; i < TextReplacements.htmlFrom.length; i++) {
                    htmlBody = htmlBody.replace(TextReplacements.htmlFrom[i], TextReplacements.htmlTo[i]);
                }
                this.contentText.setText(Html.fromHtml(htmlBody));
            } else {
                contentText.setText(post.getContent());
            }
        } else {
            contentText.setVisibility(View.GONE);
        }

        // setTextSize with a bare number uses sp units, so the content is 20 sp when large and 14
        // sp otherwise; the format toggle uses the same values.
        if (textLarge) {
            contentText.setTextSize(20);
        } else {
            contentText.setTextSize(14);
        }

        shareFab = findViewById(R.id.fab);

        if (post.getAudio() != null && !post.getAudio().equals("")) {
            playerLayout.setVisibility(View.VISIBLE);
            // The player is created only for posts with audio, so otherwise mediaPlayer stays
            // null. onPause checks the same audio condition before calling isPlaying.
            mediaPlayer = new MediaPlayer();
            try {
                // openFd gives a descriptor plus an offset and length inside the APK, which works
                // only for assets stored uncompressed. Otherwise it throws, and the generic catch
                // shows the message in a toast.
                AssetFileDescriptor fileDescriptor = getAssets().openFd("post_audio/" + post.getAudio());
                try {
                    mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
                            fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                } finally {
                    // MediaPlayer keeps its own reference to the descriptor, so closing it right
                    // after setDataSource is allowed; it is closed when that throws too.
                    fileDescriptor.close();
                }
                // prepare runs synchronously, so the duration is known right after it. If any step
                // throws, the play button never gets a listener, but the player object and the
                // listeners below are still set.
                mediaPlayer.prepare();
                duration = mediaPlayer.getDuration();
                // Minutes wrap at 60, so hours are dropped. For example, 95000 ms gives 1 min 35 s
                // and shows "01:35"; minutes and seconds take two digits each.
                int durationMinutes = duration / 1000 / 60 % 60;
                int durationSeconds = duration / 1000 % 60;
                String endTime = String.format(Locale.US, "%02d:%02d", durationMinutes, durationSeconds);
                endTimeText.setText(endTime);

                playPauseButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        analyticsParams = new Bundle();
                        analytics.logEvent("play_play", analyticsParams);
                        togglePlayback();
                    }
                });
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Toast.makeText(ContentActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // The reported percent, 0 to 100, is shown as the seek bar's secondary progress.
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    seekBar.setSecondaryProgress(percent);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    playPauseButton.setImageResource(R.drawable.ic_play_circle_outline_72dp);
                    // Playback has ended, so isPlaying is false; the pending tick is removed so
                    // that it does not write the end position over the reset below.
                    handler.removeCallbacks(progressUpdater);
                    seekBar.setProgress(0);
                    startTimeText.setText("0:00");
                }
            });
        }

        shareFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the storage permission, the request is made with code 1 and the dialog
                // is not shown. onRequestPermissionsResult restarts the activity on grant, after
                // which the user taps share again.
                int hasWriteExternalStoragePermission = ActivityCompat.checkSelfPermission(ContentActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ContentActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                } else {
                    showShareDialog();
                }
            }
        });

        seekBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Seeks only while playing, to the bar's current progress in milliseconds.
                // Returning false leaves the touch to the SeekBar itself, so its thumb still
                // moves.
                if (mediaPlayer.isPlaying()) {
                    SeekBar sb = (SeekBar) view;
                    int playPositionInMilliseconds = sb.getProgress();
                    mediaPlayer.seekTo(playPositionInMilliseconds);
                }
                return false;
            }
        });

        // The toolbar becomes the action bar before the up arrow is enabled, because
        // getSupportActionBar returns it only after setSupportActionBar. The arrow calls
        // onBackPressed, so both back paths route the same way.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A YouTube id takes priority over the image: the image view is hidden and no image is
        // loaded. The ad code in the other branch does not run for these posts.
        if (post.getYoutubeId() != null && !post.getYoutubeId().equals("")) {
            imageView.setVisibility(View.GONE);
            YouTubePlayerSupportFragment youtubeFragment = YouTubePlayerSupportFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.youtube_frame, youtubeFragment)
                    .commit();

            youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY",
                    new YouTubePlayer.OnInitializedListener() {
                        @Override
                        public void onInitializationFailure(YouTubePlayer.Provider provider,
                                      YouTubeInitializationResult youTubeInitializationResult) {
                            String errorMessage = youTubeInitializationResult.toString();
                            Toast.makeText(ContentActivity.this, errorMessage, Toast.LENGTH_LONG)
                                    .show();
                            Log.d("errorMessage:", errorMessage);
                        }

                        @Override
                        public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                      YouTubePlayer youTubePlayer, boolean wasRestored) {
                            // Cues and plays the video only for a fresh player; a restored player
                            // keeps its own state.
                            if (!wasRestored) {
                                youTubePlayer.setPlayerStyle(
                                        YouTubePlayer.PlayerStyle.DEFAULT);
                                youTubePlayer.setFullscreen(false);
                                youTubePlayer.cueVideo(post.getYoutubeId());
                                youTubePlayer.play();
                            }
                        }
                    });
        } else {
            if (post.getImage() != null && !post.getImage().equals("")) {
                imageView.setVisibility(View.VISIBLE);
                if (!post.getImage().contains("http://") && !post.getImage().contains("https://")) {
                    Glide.with(this)
                            .load("file:///android_asset/post_images/" + post.getImage())
                            .asBitmap()
                            .placeholder(R.drawable.no_image_available)
                            .listener(new RequestListener<String, Bitmap>() {
                                @Override
                                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    image = resource;
                                    return false;
                                }

                                @Override
                                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(imageView);
                } else {
                    String imageUrl = post.getImage();
                    // Each pattern is replaced wherever it appears, pair by pair in array order.
                    // replacements needs at least as many entries as patterns.
                    for (int i = 0; i < ImageUrlMap.patterns.length; i++) {
                        imageUrl = imageUrl.replace(ImageUrlMap.patterns[i], ImageUrlMap.replacements[i]);
                    }
                    Glide.with(this)
                            .load(imageUrl)
                            .asBitmap()
                            .placeholder(R.drawable.no_image_available)
                            .listener(new RequestListener<String, Bitmap>() {
                                @Override
                                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    image = resource;
                                    return false;
                                }

                                @Override
                                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(imageView);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }

            adManager.showNativeAd(adsContainer, "YOUR_NATIVE_AD_UNIT_ID");

            // Show an interstitial on every sixth content view
            if (AdCounter.count % 6 == 0) {
                adManager.showInterstitial("YOUR_INTERSTITIAL_AD_UNIT_ID");
            }

            // The static counter is checked before it is incremented: at a count of 6 an
            // interstitial shows, and the next one comes when the count reaches 12. YouTube posts
            // neither show an ad nor advance the counter.
            AdCounter.count++;
        }

        // Every post is listed, including the one being shown. A post with no title gets an empty
        // link, as one with an empty title does.
        final List<Post> posts = database.getAllPosts();
        LinearLayout otherTitlesContainer = findViewById(R.id.contenair_otherpost);
        // Each link is 48 dp tall, converted to pixels for the screen density (96 px at density
        // 2.0). All links share this one params object, with centered gravity and a half_dimen
        // right margin.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));
        titleParams.gravity = Gravity.CENTER;
        titleParams.rightMargin = (int) getResources().getDimension(R.dimen.half_dimen);
        TextView[] othertitleTextViews = new TextView[posts.size()];
        for (int i = 0; i < posts.size(); i++) {
            othertitleTextViews[i] = new TextView(this);
            othertitleTextViews[i].setBackgroundColor(Color.TRANSPARENT);
            othertitleTextViews[i].setPadding(0, 0, 0, 0);
            othertitleTextViews[i].setText(posts.get(i).getTitle() == null ? "" : posts.get(i).getTitle().trim());
            othertitleTextViews[i].setGravity(Gravity.CENTER);
            othertitleTextViews[i].setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            othertitleTextViews[i].setOnClickListener(createPostClickListener(posts.get(i)));
            otherTitlesContainer.addView(othertitleTextViews[i], titleParams);
        }
    }

    /**
     * Sets the icons from the flags loaded with the post: 0 shows the outline icon and any other
     * value the filled one.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_content, menu);
        MenuItem isFavoriteIcon = menu.findItem(R.id.action_favorite);
        MenuItem isReadIcon = menu.findItem(R.id.action_read);
        if (post.getFavorite() == 0) {
            isFavoriteIcon.setIcon(R.drawable.ic_favorite_outline_24dp);
        } else {
            isFavoriteIcon.setIcon(R.drawable.ic_favorite_24dp);
        }

        if (post.getRead() == 0) {
            isReadIcon.setIcon(R.drawable.ic_check_box_outline_blank_black_24dp);
        } else {
            isReadIcon.setIcon(R.drawable.ic_check_box_black_24dp);
        }
        return true;
    }

    /**
     * Releases the player and cancels the pending progress tick. The notification from onPause is
     * not cancelled here.
     */
    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    /**
     * Each branch updates the stored state, the post field and the icon together, so the menu
     * stays in step until it is rebuilt. The method returns whatever super returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_format:
                // Flips the persisted setting and the field together, then resizes the content
                // text immediately.
                if (textLarge) {
                    settings.setLargeText(false);
                    textLarge = false;
                    contentText.setTextSize(14);
                } else {
                    settings.setLargeText(true);
                    textLarge = true;
                    contentText.setTextSize(20);
                }
                analyticsParams = new Bundle();
                analytics.logEvent("button_text_size", analyticsParams);
                break;
            case R.id.action_favorite:
                // The database update is called while the post still holds its old flag. The local
                // flag and icon are flipped afterwards, so the toast reports the new state.
                database.updateFavorite(post);
                analyticsParams = new Bundle();
                analytics.logEvent("button_favorite", analyticsParams);
                if (post.getFavorite() == 0) {
                    post.setFavorite(1);
                    item.setIcon(R.drawable.ic_favorite_24dp);
                    Toast.makeText(ContentActivity.this, getString(R.string.post_is_favorite), Toast.LENGTH_SHORT).show();
                } else {
                    post.setFavorite(0);
                    item.setIcon(R.drawable.ic_favorite_outline_24dp);
                    Toast.makeText(ContentActivity.this, getString(R.string.post_is_not_favorite), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_read:
                analyticsParams = new Bundle();
                analytics.logEvent("button_read_content", analyticsParams);
                if (post.getRead() == 0) {
                    // updateRead is called in both branches before the local flag changes, so it
                    // always receives the post with the old value.
                    database.updateRead(post);
                    post.setRead(1);
                    item.setIcon(R.drawable.ic_check_box_black_24dp);
                    Toast.makeText(ContentActivity.this, getString(R.string.post_is_read), Toast.LENGTH_SHORT).show();
                } else {
                    database.updateRead(post);
                    post.setRead(0);
                    item.setIcon(R.drawable.ic_check_box_outline_blank_black_24dp);
                    Toast.makeText(ContentActivity.this, getString(R.string.post_is_not_read), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keep a notification while audio is playing in the background
        if (post.getAudio() != null && !post.getAudio().equals("") && mediaPlayer.isPlaying()) {
            // CLEAR_TOP with SINGLE_TOP brings back an existing instance of this activity instead
            // of stacking a new one, and FLAG_CANCEL_CURRENT replaces any earlier pending intent.
            // The flags are set on the activity's own intent object.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_CANCEL_CURRENT
            );
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // Posted under the same id that onCreate cancels, so a later notification replaces
            // this one and reopening a post clears it. Auto-cancel also removes it when tapped.
            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(getString(R.string.app_name))
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(inboxStyle)
                    .setContentIntent(pendingIntent)
                    .setContentText(String.format(getString(R.string.lesting_music), displayTitle))
                    .build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(233984785, notification);
        }
    }

    /**
     * Handles only request code 1 from the share button. On grant, it finishes and restarts the
     * activity with the same intent, so onCreate runs again from scratch. A denial or an empty
     * result changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    startActivity(getIntent());
                }
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    static {
        // Runs once when the class loads, before any instance inflates its layout, so vector
        // drawable resources can be used through AppCompat on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

}
