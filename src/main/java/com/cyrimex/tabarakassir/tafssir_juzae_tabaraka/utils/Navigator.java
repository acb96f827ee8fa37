/*
 * Builds the intents for the app's screens and starts them from any context. Extra keys are
 * PACKAGE plus a suffix, so they must match the strings the receiving screens read. The category
 * and posts openers add FLAG_ACTIVITY_CLEAR_TOP: an open screen of that class comes forward and
 * the screens above it close, instead of a second copy being stacked.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.CategoriesActivity;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.ContentActivity;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.PostsActivity;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.R;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.SearchActivity;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Category;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post;

/**
 * The one place that opens the app's screens, with the extras that each screen reads.
 */
public class Navigator {
    private static final String PACKAGE = "com.cyrimex.tabarakassir.tafssir_juzae_tabaraka";

    /** The categories screen; back from a posts list shows the grid that holds the category. */
    public static void openCategory(Context context, Category category) {
        Intent intent = new Intent(context, CategoriesActivity.class);
        // Carries the parent id, not the category's own id. For a main category that is 0, so the
        // main grid shows; for a sub-category the grid of its siblings shows. A null category also
        // gives 0.
        intent.putExtra(PACKAGE + ".models.Category.ID", category == null ? 0 : category.getParentId());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The category id and both positions are passed as extras unchanged, and clear-top reuses a
     * posts screen already in the task.
     */
    public static void openPosts(Context context, Category category, int categoryPosition, int postPosition) {
        Intent intent = new Intent(context, PostsActivity.class);
        intent.putExtra(PACKAGE + ".models.Category.ID", category.getId());
        intent.putExtra(PACKAGE + ".models.Category.POSITION", categoryPosition);
        intent.putExtra(PACKAGE + ".POST_POSITION", postPosition);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void openPost(Context context, Post post, String from, int postPosition) {
        // No clear-top here, so each opened post stacks on the screen that opened it; from is
        // passed as given in the FROM extra.
        Intent intent = new Intent(context, ContentActivity.class);
        intent.putExtra(PACKAGE + ".models.Post.ID", post.getId());
        intent.putExtra(PACKAGE + ".FROM", from);
        intent.putExtra(PACKAGE + ".POST_POSITION", postPosition);
        context.startActivity(intent);
    }

    /** SearchActivity listing the favorite or the bookmarked posts. */
    public static void openPostList(Context context, String type) {
        // type is passed as given; the tests open favorites with a value ending in
        // models.Post.TYPE_FAVORITE.
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(PACKAGE + ".models.Post.TYPE", type);
        context.startActivity(intent);
    }

    public static void shareText(Context context, String text) {
        // Wrapped in a chooser, so the user picks a target every time, with the app's title string
        // above the list.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_chooser_title)));
    }

    public static void openAbout(Activity activity) {
        // The only button has a null listener, so tapping it just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The store's page of the maker's apps, or the error toast when nothing handles it. */
    public static void openOtherApps(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=cyrimex"));
        // Asking the package manager first avoids the exception startActivity throws when nothing
        // handles the address; in that case only the error toast appears.
        if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    }

    /** Closes every screen of the app. */
    public static void exitApp(Activity activity) {
        // finishAffinity closes this activity and every one below it in the same task that shares
        // its affinity.
        activity.finishAffinity();
    }

    public static void openCrypt(Activity activity) {
        // The app holds no screen for this item, which is hidden on the only screen that has it.
    }
}
