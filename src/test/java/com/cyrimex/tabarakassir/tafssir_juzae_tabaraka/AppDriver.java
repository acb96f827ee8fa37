/*
 * Test helpers that walk the app under Robolectric. startApp launches the splash, waits for its
 * database work, taps the start button and returns the categories screen. next and open turn each
 * intent an activity started into a live activity of the named class. row forces a layout so list
 * rows exist to read or click, and text reads a TextView by id.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

/**
 * Drives the app as its user does: from the launcher through the screens it opens.
 */
final class AppDriver {
    private AppDriver() {
    }

    /** Runs the main looper until the view is enabled (the splash's database task). */
    static void waitUntilEnabled(View view) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds. Each round lets background work run in
        // real time, then idles the main looper so anything it posted reaches the view.
        for (int i = 0; i < 400 && !view.isEnabled(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("not enabled in time", view.isEnabled());
    }

    /** The launcher opens SplashActivity; once the database is built, the Arabic button is tapped. */
    static CategoriesActivity startApp() throws Exception {
        // Glide is a static singleton that outlives each test's application: start it anew
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        // The static method is called by reflection with a null receiver. Without it, a later test
        // would reuse the instance tied to an earlier application.
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        View marhaba = splash.findViewById(R.id.ib_marhaba);
        waitUntilEnabled(marhaba);
        // The tap counts only once the button is enabled, which waitUntilEnabled has ensured. The
        // splash then starts CategoriesActivity, taken from its started intents.
        marhaba.performClick();
        return (CategoriesActivity) next(splash);
    }

    /** Opens the screen that the activity started last, with its intent. */
    static Activity next(Activity from) {
        // The started intent is consumed, so a second call sees the next one; null means nothing
        // was started since the last read, and the test fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        return open(intent);
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) {
        try {
            // The class comes from the intent's component, so the intent must name an explicit
            // class; an unknown name becomes a test failure.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup drives the screen through create, start, resume and visible. Idling the main
            // looper then runs work the screen posted while starting.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row at this adapter position, laid out. */
    static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // A width of exactly 1080 pixels and a height of up to 100000 let the list lay out every
        // row at once, so any adapter position has a holder. A freshly created list has none
        // before this pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row at " + position, holder);
        return holder.itemView;
    }
}
