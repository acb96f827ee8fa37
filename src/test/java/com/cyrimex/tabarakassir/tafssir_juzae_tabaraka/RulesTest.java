/*
 * Robolectric tests that drive the app's screens through the AppDriver helpers and query
 * PostDatabase directly. They check category counts and ordering, ad pacing, the search cap, back
 * navigation, sharing and audio playback. Each test calls startApp first, and tests that use
 * PostDatabase create it only after that call. Screens are opened with Intents whose extra keys
 * are EXTRA plus a class-qualified name. The Intent a screen starts next is read back through
 * Robolectric's shadows and asserted on. The tests share static state: AdCounter's counters,
 * Robolectric's log buffer and the ShadowMediaPlayer info provider, and each test that depends on
 * one of these sets it first.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka;

import static com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.AppDriver.next;
import static com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.AppDriver.open;
import static com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.AppDriver.row;
import static com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.AppDriver.startApp;
import static com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.database.PostDatabase;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.AdCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Extra keys and post-type values are this prefix plus a name, for example EXTRA +
     * "models.Post.ID", so a key built here must match the full string exactly.
     */
    private static final String EXTRA = "com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.";
    /**
     * The Robolectric application, used as the Context for PostDatabase and the Intents and for
     * granting permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void databaseCountsFlipsOrderAndAbsentCategory() throws Exception {
        startApp();
        PostDatabase database = new PostDatabase(app);
        // A category counts the posts whose category or parent category it is
        assertEquals(4, database.getCategory(2).getPostCount());
        assertEquals(0, database.getCategory(3).getPostCount());
        // The list for category 2 holds the same 4 posts that its count reports, so the list and
        // the count follow one rule.
        assertEquals(4, database.getPosts(2, 1).size());
        // Order 1 is reading order, 0 newest first
        assertEquals(5, database.getPosts(5, 1).get(0).getId());
        assertEquals(6, database.getPosts(5, 0).get(0).getId());
        // Each flip stores the opposite of the value the post holds
        Post post = database.getPost(3);
        // Post 3 is fetched once and the same object is flipped twice. Its read field starts at 0,
        // each call stores 1 - 0 = 1, and so the stored value ends at 1 rather than toggling back
        // to 0.
        database.updateRead(post);
        database.updateRead(post);
        assertEquals(1, database.getPost(3).getRead());
        // Post 3 sits in sub-category 4 under category 2, so the read count credits both, by the
        // same own-or-parent rule that the post count uses.
        assertEquals(1, database.getReadPostCount(database.getCategory(2)));
        assertEquals(1, database.getReadPostCount(database.getCategory(4)));
        database.updateFavorite(database.getPost(5));
        List<Post> favorites = database.getFavoritePosts(1);
        assertEquals(1, favorites.size());
        favorites.clear();
        // An id with no category gives null rather than an exception.
        assertNull(database.getCategory(99));
        // A second start leaves the built database alone
        database.createDatabase();
        // Post 3's read flag survives the second createDatabase call, so that call kept the
        // existing rows.
        assertEquals(1, database.getPost(3).getRead());
    }

    @Test
    public void allReadNoteFollowsTheReadPosts() throws Exception {
        startApp();
        PostDatabase database = new PostDatabase(app);
        database.updateRead(database.getPost(1));
        // startApp runs again after each update so that row 0 is read from a newly started grid;
        // the note stays hidden at progress 1 and appears only at 2.
        CategoriesActivity categories = startApp();
        assertEquals(1, ((ProgressBar) row(categories, R.id.recyclerView, 0).findViewById(R.id.pb_read)).getProgress());
        assertEquals(View.GONE, row(categories, R.id.recyclerView, 0).findViewById(R.id.tv_note).getVisibility());
        database.updateRead(database.getPost(2));
        categories = startApp();
        assertEquals(2, ((ProgressBar) row(categories, R.id.recyclerView, 0).findViewById(R.id.pb_read)).getProgress());
        assertEquals(View.VISIBLE, row(categories, R.id.recyclerView, 0).findViewById(R.id.tv_note).getVisibility());
    }

    @Test
    public void interstitialShowsOnEverySixthOpeningAndClick() throws Exception {
        CategoriesActivity categories = startApp();
        // The counters are static and may carry values from startApp or earlier tests, so they are
        // zeroed before counting.
        AdCounter.count = 0;
        AdCounter.clickCount = 0;
        // Clearing the log buffer makes interstitials() count only the ads this test causes.
        ShadowLog.clear();
        for (int i = 0; i < 7; i++) {
            row(categories, R.id.recyclerView, 0).performClick();
        }
        // Seven clicks from a zero clickCount log two interstitials, which fits showing on the
        // first click and the seventh, six apart.
        assertEquals(2, interstitials());
        // Robolectric hands back the oldest started Intent, the posts list from the first click,
        // and it is reused for every opening below.
        Intent posts = shadowOf(categories).getNextStartedActivity();
        for (int i = 0; i < 7; i++) {
            open(posts);
        }
        // Seven openings take AdCounter.count from 0 to 7 and add two more ads, again on the first
        // and the seventh.
        assertEquals(4, interstitials());
        // A video post shows no ad and leaves the count alone
        open(new Intent(app, ContentActivity.class).putExtra(EXTRA + "models.Post.ID", 4));
        // The count stays at 7 after the video post. Post 1 is then the eighth opening, not six
        // after the last ad, so it raises the count to 8 and the ad total stays at 4.
        assertEquals(7, AdCounter.count);
        open(new Intent(app, ContentActivity.class).putExtra(EXTRA + "models.Post.ID", 1));
        assertEquals(8, AdCounter.count);
        assertEquals(4, interstitials());
    }

    /**
     * Counts the log lines under the "AdManager" tag that begin with "interstitial"; it relies on
     * the clear at the start of the test.
     */
    private static long interstitials() {
        return ShadowLog.getLogsForTag("AdManager").stream().filter(log -> log.msg.startsWith("interstitial")).count();
    }

    @Test
    public void searchCapsAt128AndSaysWhenNothingMatches() throws Exception {
        startApp();
        // The 130 rows are inserted straight into the posts table, bypassing the app, to push the
        // matches past the cap.
        android.database.sqlite.SQLiteDatabase db = new PostDatabase(app).getWritableDatabase();
        for (int i = 0; i < 130; i++) {
            ContentValues values = new ContentValues();
            values.put("category_id", 1);
            values.put("parent_category_id", 1);
            values.put("content", "Word " + i);
            db.insert("posts", null, values);
        }
        // The query is upper-case while the rows say "Word", so the match has to ignore case.
        SearchActivity search = (SearchActivity) open(new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class)
                .putExtra(SearchManager.QUERY, "WORD"));
        // 129 items are the results capped at 128 plus one message row at position 0.
        assertEquals(129, ((RecyclerView) search.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // The message fills in the size 128 and adds the max-result note on a second line.
        assertEquals(String.format(app.getString(R.string.list_search_size_message) + "\n" + app.getString(R.string.search_max_result), 128),
                text(row(search, R.id.recyclerView, 0), R.id.tv_message));
        // A new search on the open screen replaces the results
        search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "لا شيء"));
        // When nothing matches, the list holds only the null message row.
        assertEquals(app.getString(R.string.list_null_message), text(row(search, R.id.recyclerView, 0), R.id.tv_message));
    }

    @Test
    public void backReturnsToTheListThePostWasOpenedFrom() throws Exception {
        startApp();
        for (String from : new String[]{"TYPE_FAVORITE", "TYPE_BOOKMARK"}) {
            // A post opened from favorites or bookmarks goes back to SearchActivity, with the same
            // type value passed on as models.Post.TYPE.
            ContentActivity content = (ContentActivity) open(new Intent(app, ContentActivity.class)
                    .putExtra(EXTRA + "models.Post.ID", 3).putExtra(EXTRA + "FROM", EXTRA + "models.Post." + from));
            content.onBackPressed();
            Intent back = shadowOf(content).getNextStartedActivity();
            assertEquals(SearchActivity.class.getName(), back.getComponent().getClassName());
            assertEquals(EXTRA + "models.Post." + from, back.getStringExtra(EXTRA + "models.Post.TYPE"));
        }
        // A post of a sub-category returns to that sub-category's list, and that list to its grid
        ContentActivity content = (ContentActivity) open(new Intent(app, ContentActivity.class)
                .putExtra(EXTRA + "models.Post.ID", 3).putExtra(EXTRA + "FROM", "").putExtra(EXTRA + "POST_POSITION", 0));
        // FROM is empty here, so back takes the category route rather than the search one.
        content.onBackPressed();
        PostsActivity posts = (PostsActivity) next(content);
        assertEquals(4, posts.getIntent().getIntExtra(EXTRA + "models.Category.ID", 0));
        posts.onBackPressed();
        CategoriesActivity grid = (CategoriesActivity) next(posts);
        assertEquals("تفسير السور", ((android.support.v7.widget.Toolbar) grid.findViewById(R.id.toolbar)).getTitle());
        SearchActivity search = (SearchActivity) open(new Intent(app, SearchActivity.class));
        search.onBackPressed();
        // The default of -1 tells a missing extra apart from the 0 that SearchActivity sends when
        // it was opened with no type.
        assertEquals(0, shadowOf(search).getNextStartedActivity().getIntExtra(EXTRA + "models.Category.ID", -1));
    }

    @Test
    public void postsListOfAnEmptyOrNewestFirstCategory() throws Exception {
        CategoriesActivity categories = startApp();
        // The grid's row 2 opens a category with no posts, whose list shows the null message as
        // its only row.
        row(categories, R.id.recyclerView, 2).performClick();
        PostsActivity empty = (PostsActivity) next(categories);
        assertEquals(app.getString(R.string.list_null_message), text(row(empty, R.id.rv_posts, 0), R.id.tv_message));
        PostsActivity newestFirst = (PostsActivity) open(new Intent(app, PostsActivity.class)
                .putExtra(EXTRA + "models.Category.ID", 5).putExtra(EXTRA + "POST_POSITION", 1));
        assertEquals("الآية الثانية من القلم", text(row(newestFirst, R.id.rv_posts, 2), R.id.tv_title));
    }

    @Test
    public void shareDialogOffersOnlyThePartsThePostHas() throws Exception {
        startApp();
        // The permission is granted before any share, because sharing writes files to storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContentActivity audio = openPost(3);
        View dialog = shareDialog(audio);
        // Post 3 has audio only, so the image and YouTube buttons are disabled.
        assertFalse(dialog.findViewById(R.id.ibShareImage).isEnabled());
        assertFalse(dialog.findViewById(R.id.ibShareYoutube).isEnabled());
        dialog.findViewById(R.id.ibShareAudio).performClick();
        // The started Intent is a chooser, and the actual send Intent sits inside it under
        // EXTRA_INTENT.
        Intent send = shadowOf(audio).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(12044, new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length());

        ContentActivity video = openPost(4);
        dialog = shareDialog(video);
        assertFalse(dialog.findViewById(R.id.ibShareAudio).isEnabled());
        dialog.findViewById(R.id.ibShareYoutube).performClick();
        send = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // For the video post, the shared text is the watch link built from the post's video id.
        assertEquals("https://www.youtube.com/watch?v=M7lc1UVf-VE", send.getStringExtra(Intent.EXTRA_TEXT));

        ContentActivity image = openPost(1);
        // Glide replaces the placeholder (160 px wide) with the post's image
        for (int i = 0; i < 400 && ((android.widget.ImageView) image.findViewById(R.id.iv_image)).getDrawable().getIntrinsicWidth() == 160; i++) {
            // The wait polls at most 400 times 25 ms, about 10 s. It idles the main looper each
            // round so Glide's callbacks run, and stops once the drawable is no longer the 160 px
            // placeholder.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shareDialog(image).findViewById(R.id.ibShareImage).performClick();
        send = shadowOf(image).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File jpeg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shared JPEG must be non-empty, which shows that the loaded image was written out.
        assertEquals("1.jpg", jpeg.getName());
        assertTrue(jpeg.length() > 0);
    }

    @Test
    public void playerResetsAtCompletion() throws Exception {
        // Every media source reports a duration of 2000 ms and no preparation delay, so playback
        // can finish within the idle below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        startApp();
        ContentActivity content = openPost(3);
        content.findViewById(R.id.ib_play_pause_player).performClick();
        // Idling 3 s runs past the 2 s end, so the completion handler fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, ((SeekBar) content.findViewById(R.id.sb_player)).getProgress());
        assertEquals("0:00", text(content.getWindow().getDecorView(), R.id.tv_start_timer_player));
        // A post without audio has no player
        assertEquals(View.GONE, openPost(2).findViewById(R.id.ll_player).getVisibility());
    }

    /**
     * An empty FROM opens the post as though it came from a category list.
     */
    private ContentActivity openPost(int id) {
        return (ContentActivity) open(new Intent(app, ContentActivity.class)
                .putExtra(EXTRA + "models.Post.ID", id).putExtra(EXTRA + "FROM", ""));
    }

    /**
     * The fab opens the share dialog; taking the root view from one button lets the caller find
     * the dialog's other buttons.
     */
    private static View shareDialog(ContentActivity content) {
        content.findViewById(R.id.fab).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.ibShareText).getRootView();
    }
}
