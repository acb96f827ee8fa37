/*
 * Start screen that prepares the post database on a background task while the language buttons
 * wait. The Arabic button stores "ar" in the shared StarterApplication.language field and in the
 * CategoryHelper preferences, switches the app locale through setLocale, then calls
 * Navigator.openCategory. A separate "vote" area opens the app's store page, or shows an error
 * toast when nothing installed can open it.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.database.PostDatabase;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.CategoryHelper;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.Navigator;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.StarterApplication;

import java.io.IOException;
import java.util.Locale;

/**
 * Start screen. Runs createDatabase in the background and enables the language buttons once it
 * succeeds (on failure its message is shown). Only the Arabic button is shown and has a click
 * handler.
 */
public class SplashActivity extends AppCompatActivity {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    private FirebaseAnalytics analytics;
    private Bundle bundle;
    private CategoryHelper preferences;
    private ImageButton helloButton;
    private ImageButton bonjourButton;
    private ImageButton marhabaButton;

    /**
     * Sets the JVM default locale and writes it into this activity's resource configuration
     * (setLocale from API 24, the locale field below that). It then pushes that configuration into
     * the application context's resources with null display metrics; the context argument is used
     * only to reach its application context.
     */
    public void setLocale(Context context, String localeName) {
        Locale locale = new Locale(localeName);
        Locale.setDefault(locale);
        Configuration config = getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= 24) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        context.getApplicationContext().getResources().updateConfiguration(config, null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_activity);
        preferences = new CategoryHelper(this);
        analytics = FirebaseAnalytics.getInstance(this);
        bundle = new Bundle();
        analytics.logEvent("splash_activity", bundle);

        helloButton = findViewById(R.id.ib_hello);
        bonjourButton = findViewById(R.id.ib_bonjour);
        marhabaButton = findViewById(R.id.ib_marhaba);
        // Buttons stay disabled until the database is ready
        helloButton.setEnabled(false);
        bonjourButton.setEnabled(false);
        marhabaButton.setEnabled(false);
        // Attached while the button is disabled, so it can only fire after onPostExecute enables
        // it.
        marhabaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared field is set first, then persisted, then applied, so the category
                // screen opens after the locale change.
                StarterApplication.language = "ar";
                preferences.setLanguage(StarterApplication.language);
                setLocale(SplashActivity.this, StarterApplication.language);
                Navigator.openCategory(SplashActivity.this, null);
            }
        });

        // Hidden, yet onPostExecute still enables them.
        bonjourButton.setVisibility(View.GONE);
        helloButton.setVisibility(View.GONE);

        // The "" argument is ignored by doInBackground; the task runs createDatabase off the main
        // thread.
        new DatabaseInitTask().execute("");

        LinearLayout vote = findViewById(R.id.vote);
        vote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browse = new Intent(Intent.ACTION_VIEW);
                browse.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cyrimex.tabarakassir.tafssir_juzae_tabaraka"));
                // Launching only when some activity resolves the intent avoids the exception
                // startActivity throws when none does.
                if(getPackageManager().queryIntentActivities(browse, 0).size() > 0) {
                    startActivity(browse);
                }
                else {
                    Toast.makeText(SplashActivity.this,getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Returns null on success or the exception message on failure. The database object is built
     * when the task is constructed in onCreate, on the main thread.
     */
    private class DatabaseInitTask extends AsyncTask<String, Integer, String> {
        final PostDatabase database = new PostDatabase(SplashActivity.this);

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... params) {
            try {
                database.createDatabase();
            } catch (IOException e) {
                // On IOException the trace is printed and its message goes to onPostExecute, which
                // shows it and leaves the buttons disabled.
                e.printStackTrace();
                return e.getMessage();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                Toast.makeText(SplashActivity.this, result, Toast.LENGTH_LONG).show();
                return;
            }
            helloButton.setEnabled(true);
            bonjourButton.setEnabled(true);
            marhabaButton.setEnabled(true);
        }
    }
}
