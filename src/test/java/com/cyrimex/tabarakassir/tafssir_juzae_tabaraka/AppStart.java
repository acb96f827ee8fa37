/*
 * Runs one test that opens the splash screen from a launcher intent, waits until the start button
 * is enabled, prints the visible view tree and writes a PNG of the screen. main lets the class run
 * outside a test runner through JUnit. It prints each failure's trace and exits with 0 on success
 * and 1 otherwise.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone would (the launcher intent opens SplashActivity), waits for its
 * database task, prints the visible views and saves the screen to target/splash.png.
 * Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka",
                        SplashActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The button is enabled only after the splash's database work ends, so the tree and
        // picture show the finished screen.
        AppDriver.waitUntilEnabled(splash.findViewById(R.id.ib_marhaba));
        View root = splash.getWindow().getDecorView();
        System.out.println("Screen: " + splash.getClass().getSimpleName());
        print(root, "  ");
        // The bitmap takes the decor view's laid-out size. The configured 360 by 640 dp hdpi
        // screen, at 1.5 pixels per dp, gives 540 by 960 pixels. NATIVE graphics mode on the class
        // makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory is resolved against the working directory and must already exist;
        // quality 100 has no effect on PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream("target/splash.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/splash.png");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without an id prints only when it is a TextView, so unnamed layout wrappers stay
        // out of the listing while every visible text appears.
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (!name.isEmpty() || view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                    + (view.isEnabled() ? " enabled" : " disabled")
                    + (view.isClickable() ? " clickable" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of children is indented two more spaces.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
