/*
 * Covers the app's user jobs end to end under Robolectric. Each test starts from the launcher
 * through AppDriver and checks what the screens show, what they start, and what the database and
 * preferences hold afterwards. Posts lists put a header message at adapter position 0 and an ad
 * slot at 1, so posts begin at position 2.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka;

import static com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.AppDriver.next;
import static com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.AppDriver.row;
import static com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.AppDriver.startApp;
import static com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.database.PostDatabase;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.CategoryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

/** One test a job of ../shared/JOBS.md, run from the app's start as its user runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Prefix of every extra key the screens use: Navigator's PACKAGE followed by a dot.
     */
    private static final String EXTRA = "com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starting the app builds the database, sets Arabic both as the default locale and as the
     * stored language under the key language, and lands on the main grid. That grid's three rows
     * are the categories stored with parent id 0.
     */
    @Test
    public void startBuildsTheDatabaseAndOpensTheMainCategoriesInArabic() throws Exception {
        CategoriesActivity categories = startApp();
        assertEquals("ar", Locale.getDefault().getLanguage());
        assertEquals("ar", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", null));
        assertEquals(app.getString(R.string.app_name), ((android.support.v7.widget.Toolbar) categories.findViewById(R.id.toolbar)).getTitle());
        assertEquals(3, ((RecyclerView) categories.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    /**
     * With no handler for the store page, the rate button shows only the error toast and starts
     * nothing. Once a resolve entry is registered for the details address of the app's own
     * package, the same tap starts exactly that address.
     */
    @Test
    public void rateOpensTheStorePageOrShowsTheError() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.vote).performClick();
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        splash.findViewById(R.id.vote).performClick();
        assertEquals(store.getData(), shadowOf(splash).getNextStartedActivity().getData());
    }

    /**
     * The main grid has one column. Row 0 has an image loaded as a bitmap and a progress bar with
     * a maximum of 2, with no note and no marker. Row 1 holds sub-categories, so it shows the
     * marker and the darker card. Row 2 shows its note.
     */
    @Test
    public void browseCategoriesShowsTitlesImagesProgressAndMarkers() throws Exception {
        CategoriesActivity categories = startApp();
        RecyclerView list = categories.findViewById(R.id.recyclerView);
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Bound again so that the shake, which ends after 600 ms, is seen running
        list.getAdapter().notifyDataSetChanged();
        View intro = row(categories, R.id.recyclerView, 0);
        View withChildren = row(categories, R.id.recyclerView, 1);
        View empty = row(categories, R.id.recyclerView, 2);
        assertEquals("مقدمة", text(intro, R.id.tv_title));
        assertTrue(((ImageView) intro.findViewById(R.id.iv_image)).getDrawable() instanceof BitmapDrawable);
        assertNotNull(withChildren.findViewById(R.id.iv_image).getBackground());
        assertEquals(2, ((android.widget.ProgressBar) intro.findViewById(R.id.pb_read)).getMax());
        assertEquals(View.GONE, intro.findViewById(R.id.tv_note).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_note).getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.iv_bookmark).getVisibility());
        assertEquals(View.VISIBLE, withChildren.findViewById(R.id.iv_bookmark).getVisibility());
        assertEquals(categories.getResources().getColor(R.color.colorSecondaryDark),
                ((android.support.v7.widget.CardView) withChildren).getCardBackgroundColor().getDefaultColor());
        // The row last opened (0 on first start) shakes
        assertNotNull(intro.findViewById(R.id.tv_title).getAnimation());
        assertNull(withChildren.findViewById(R.id.tv_title).getAnimation());
    }

    /**
     * Tapping a category with children swaps the same screen's list to its sub-categories, in two
     * columns, under the category's title. The first Back only closes the open drawer and keeps
     * the two sub-categories. The second returns to the three main categories, and only the third
     * finishes the screen.
     */
    @Test
    public void openCategoryShowsSubCategoriesAndBackReturnsThenLeaves() throws Exception {
        CategoriesActivity categories = startApp();
        row(categories, R.id.recyclerView, 1).performClick();
        RecyclerView list = categories.findViewById(R.id.recyclerView);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals("تفسير السور", ((android.support.v7.widget.Toolbar) categories.findViewById(R.id.toolbar)).getTitle());
        assertEquals("سورة الملك", text(row(categories, R.id.recyclerView, 0), R.id.tv_title));

        DrawerLayout drawer = categories.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        categories.onBackPressed();
        // The drawer slides shut as frames are drawn
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // Up to 100 frames of 16 ms, about 1.6 seconds, are drawn onto a 1080 by 1920 bitmap to
        // drive the drawer's closing animation.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            drawer.getRootView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(2, list.getAdapter().getItemCount());

        categories.onBackPressed();
        assertEquals(3, list.getAdapter().getItemCount());
        assertFalse(categories.isFinishing());
        categories.onBackPressed();
        assertTrue(categories.isFinishing());
    }

    /**
     * The first main category's posts list shows the header text at 0, the ad slot at 1, a plain
     * post at 2 with note, image, no audio and the darker card, and an HTML post with an empty
     * title at 3. The favorites menu starts the list screen with the favorite type. Back starts
     * the categories screen.
     */
    @Test
    public void postsListShowsHeaderRowsAndGoesBackToItsGrid() throws Exception {
        CategoriesActivity categories = startApp();
        row(categories, R.id.recyclerView, 0).performClick();
        PostsActivity posts = (PostsActivity) next(categories);
        assertEquals("نص تجريبي: تعريف بجزء تبارك.", text(row(posts, R.id.rv_posts, 0), R.id.tv_message));
        assertNotNull(row(posts, R.id.rv_posts, 1).findViewById(R.id.adsNatif));
        View first = row(posts, R.id.rv_posts, 2);
        View htmlPost = row(posts, R.id.rv_posts, 3);
        assertEquals("عن هذا الجزء", text(first, R.id.tv_title));
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_note).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_image).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.iv_audio).getVisibility());
        assertEquals(posts.getResources().getColor(R.color.colorSecondaryDark),
                ((android.support.v7.widget.CardView) first).getCardBackgroundColor().getDefaultColor());
        // An empty title falls back to the content, HTML stripped
        assertEquals("نص تجريبي بصيغة HTML سطر ثان", text(htmlPost, R.id.tv_title));
        assertEquals(View.GONE, htmlPost.findViewById(R.id.tv_note).getVisibility());
        // A row recycled from a post without an image shows the image of the post bound to it next
        RecyclerView list = posts.findViewById(R.id.rv_posts);
        RecyclerView.ViewHolder recycled = list.findViewHolderForAdapterPosition(3);
        list.getAdapter().bindViewHolder(recycled, 2);
        assertEquals(View.VISIBLE, recycled.itemView.findViewById(R.id.iv_post).getVisibility());

        shadowOf(posts).clickMenuItem(R.id.action_favorites);
        assertEquals(EXTRA + "models.Post.TYPE_FAVORITE", shadowOf(posts).getNextStartedActivity().getStringExtra(EXTRA + "models.Post.TYPE"));
        posts.onBackPressed();
        Intent back = shadowOf(posts).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), back.getComponent().getClassName());
        // 0 because Navigator.openCategory sends the parent id of the category, and a main
        // category's parent is 0.
        assertEquals(0, back.getIntExtra(EXTRA + "models.Category.ID", -1));
    }

    /**
     * Each long press on row 2, post id 1, flips its bookmark; a fresh PostDatabase reads the
     * stored value each time. The second press storing 0 requires the screen to update its Post
     * after the first, since the database writes the opposite of the object's flag.
     */
    @Test
    public void longPressTogglesTheBookmark() throws Exception {
        CategoriesActivity categories = startApp();
        row(categories, R.id.recyclerView, 0).performClick();
        PostsActivity posts = (PostsActivity) next(categories);
        assertEquals(View.GONE, row(posts, R.id.rv_posts, 2).findViewById(R.id.iv_bookmark).getVisibility());
        row(posts, R.id.rv_posts, 2).performLongClick();
        assertEquals(View.VISIBLE, row(posts, R.id.rv_posts, 2).findViewById(R.id.iv_bookmark).getVisibility());
        assertEquals(1, new PostDatabase(app).getPost(1).getBookmark());
        row(posts, R.id.rv_posts, 2).performLongClick();
        assertEquals(0, new PostDatabase(app).getPost(1).getBookmark());
    }

    /**
     * Opens the first post of the first main category, post id 1 in category 1. The format item
     * stores large text. The favorite and read items each show a toast and store their flag, so
     * the category's read count becomes 1. The strip of other titles has six entries, and entry 2
     * opens post id 3. Back returns to the posts list with category 1 and position 0.
     */
    @Test
    public void readPostShowsItAndKeepsTextSizeFavoriteAndRead() throws Exception {
        ContentActivity content = openPost(0, 2);
        assertEquals("عن هذا الجزء", text(content.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("نص تجريبي عادي عن جزء تبارك.", text(content.getWindow().getDecorView(), R.id.tv_content));
        assertEquals("ملاحظة تجريبية", text(content.getWindow().getDecorView(), R.id.tv_note));
        assertEquals(View.VISIBLE, content.findViewById(R.id.iv_image).getVisibility());

        shadowOf(content).clickMenuItem(R.id.action_format);
        assertTrue(new CategoryHelper(app).isLargeText());
        shadowOf(content).clickMenuItem(R.id.action_favorite);
        assertEquals(app.getString(R.string.post_is_favorite), ShadowToast.getTextOfLatestToast());
        shadowOf(content).clickMenuItem(R.id.action_read);
        assertEquals(app.getString(R.string.post_is_read), ShadowToast.getTextOfLatestToast());
        PostDatabase database = new PostDatabase(app);
        assertEquals(1, database.getPost(1).getFavorite());
        assertEquals(1, database.getReadPostCount(database.getCategory(1)));

        // The row of other titles opens that post
        LinearLayout others = content.findViewById(R.id.contenair_otherpost);
        assertEquals(6, others.getChildCount());
        others.getChildAt(2).performClick();
        assertEquals(3, shadowOf(content).getNextStartedActivity().getIntExtra(EXTRA + "models.Post.ID", 0));

        content.onBackPressed();
        Intent back = shadowOf(content).getNextStartedActivity();
        assertEquals(PostsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra(EXTRA + "models.Category.ID", 0));
        assertEquals(0, back.getIntExtra(EXTRA + "POST_POSITION", -1));
    }

    @Test
    public void listenPlaysTheAudioAndNotifiesWhenLeftPlaying() throws Exception {
        // Every media source reports a length of 65000 ms, which the player shows as 01:05; after
        // 61050 ms of play the elapsed label reads 01:01, whole seconds only.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        ContentActivity content = openSubCategoryPost(0);
        assertEquals(View.VISIBLE, content.findViewById(R.id.ll_player).getVisibility());
        assertEquals("01:05", text(content.getWindow().getDecorView(), R.id.tv_end_timer_player));
        content.findViewById(R.id.ib_play_pause_player).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61050));
        assertEquals("01:01", text(content.getWindow().getDecorView(), R.id.tv_start_timer_player));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing while the audio plays posts one notification. Opening its saved intent starts
        // the post screen again, which removes it.
        content.onPause();
        assertEquals(1, shadowOf(notifications).size());
        Intent reopen = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        AppDriver.open(reopen);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void watchStartsThePlayerWithTheVideoId() throws Exception {
        // The second post of the sub-category has a video and no image; the frame's first child
        // shows text containing the video id.
        ContentActivity content = openSubCategoryPost(1);
        assertEquals(View.GONE, content.findViewById(R.id.iv_image).getVisibility());
        ViewGroup frame = content.findViewById(R.id.youtube_frame);
        assertTrue(((TextView) frame.getChildAt(0)).getText().toString().contains("M7lc1UVf-VE"));
    }

    @Test
    public void shareAsksForStorageThenOffersWhatThePostHas() throws Exception {
        ContentActivity content = openPost(0, 3);
        // The first tap asks for storage with request code 1. Once it is granted, the screen
        // finishes and starts itself again, which next picks up.
        content.findViewById(R.id.fab).performClick();
        assertEquals(1, shadowOf(content).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        content.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertTrue(content.isFinishing());
        content = (ContentActivity) next(content);

        content.findViewById(R.id.fab).performClick();
        // The dialog's root is reached through a view known to be inside it.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.ibShareText).getRootView();
        // This HTML post has only text to offer, so the image, video and audio buttons are
        // disabled, and the shared text is its content with the HTML stripped.
        assertFalse(dialog.findViewById(R.id.ibShareImage).isEnabled());
        assertFalse(dialog.findViewById(R.id.ibShareYoutube).isEnabled());
        assertFalse(dialog.findViewById(R.id.ibShareAudio).isEnabled());
        dialog.findViewById(R.id.ibShareText).performClick();
        Intent chooser = shadowOf(content).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("نص تجريبي بصيغة HTML سطر ثان", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchFindsPostsByContentInAnyCase() throws Exception {
        startApp();
        // The lower-case query html finds the one post whose content holds it in upper case.
        Intent query = new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class)
                .putExtra(SearchManager.QUERY, "html");
        SearchActivity search = (SearchActivity) AppDriver.open(query);
        // Row 0 is the count message for one result, and row 1 is the result, titled with no_title
        // because its stored title is empty; tapping it opens post id 2.
        assertEquals(String.format(app.getString(R.string.list_search_size_message), 1),
                text(row(search, R.id.recyclerView, 0), R.id.tv_message));
        View result = row(search, R.id.recyclerView, 1);
        assertEquals(app.getString(R.string.no_title), text(result, R.id.tv_title));
        result.performClick();
        Intent post = shadowOf(search).getNextStartedActivity();
        assertEquals(2, post.getIntExtra(EXTRA + "models.Post.ID", 0));
    }

    @Test
    public void drawerOpensFavoritesAndBookmarksWithTheirCount() throws Exception {
        CategoriesActivity categories = startApp();
        PostDatabase database = new PostDatabase(app);
        // Post 4 is read fresh and starts unflagged, so updateFavorite stores 1. The favorites
        // list then shows a count of 1 and that post's title, and the bookmarks list, with none
        // stored, shows only the empty-list message.
        database.updateFavorite(database.getPost(4));
        NavigationView navigation = categories.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_favorite, 0);
        SearchActivity favorites = (SearchActivity) next(categories);
        assertEquals(app.getString(R.string.favorites), ((android.support.v7.widget.Toolbar) favorites.findViewById(R.id.toolbar)).getTitle());
        assertEquals(String.format(app.getString(R.string.list_search_size_message), 1),
                text(row(favorites, R.id.recyclerView, 0), R.id.tv_message));
        assertEquals("الآية الثانية", text(row(favorites, R.id.recyclerView, 1), R.id.tv_title));

        navigation.getMenu().performIdentifierAction(R.id.nav_bookmark, 0);
        SearchActivity bookmarks = (SearchActivity) next(categories);
        assertEquals(app.getString(R.string.list_null_message), text(row(bookmarks, R.id.recyclerView, 0), R.id.tv_message));
    }

    @Test
    public void drawerAboutShareAndOtherApps() throws Exception {
        CategoriesActivity categories = startApp();
        NavigationView navigation = categories.findViewById(R.id.nav_view);
        // The about item shows a dialog, and the share item sends text ending with the details
        // address of the app's own package. With no store handler, the other-apps item shows the
        // error toast and starts nothing. The other-apps strip holds one entry, and once a handler
        // exists, tapping it starts the details page for this package.
        navigation.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        navigation.getMenu().performIdentifierAction(R.id.nav_send, 0);
        Intent send = shadowOf(categories).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));

        navigation.getMenu().performIdentifierAction(R.id.nav_other_apps, 0);
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(categories).getNextStartedActivity());

        LinearLayout otherApps = categories.findViewById(R.id.contenair_otherapps);
        assertEquals(1, otherApps.getChildCount());
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        otherApps.getChildAt(0).performClick();
        assertEquals(store.getData(), shadowOf(categories).getNextStartedActivity().getData());
    }

    /** From the start: the main category at this row, then its post at this adapter position. */
    private ContentActivity openPost(int categoryRow, int postRow) throws Exception {
        // postRow counts the header and ad rows, so 2 is the category's first post.
        CategoriesActivity categories = startApp();
        row(categories, R.id.recyclerView, categoryRow).performClick();
        Activity posts = next(categories);
        row(posts, R.id.rv_posts, postRow).performClick();
        return (ContentActivity) next(posts);
    }

    /** From the start: the sub-category "سورة الملك", then its post at this index. */
    private ContentActivity openSubCategoryPost(int index) throws Exception {
        // Row 1 of the main grid is the category with children, and tapping it swaps the grid in
        // place, so row 0 is then its first sub-category. That sub-category's posts start at
        // adapter position 2.
        CategoriesActivity categories = startApp();
        row(categories, R.id.recyclerView, 1).performClick();
        row(categories, R.id.recyclerView, 0).performClick();
        Activity posts = next(categories);
        row(posts, R.id.rv_posts, 2 + index).performClick();
        return (ContentActivity) next(posts);
    }
}
