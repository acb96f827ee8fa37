/*
 * Shows a grid of categories read from a local post database, either the top-level list or the
 * sub-categories of one category, inside a screen with a navigation drawer, a toolbar search box
 * and a row of image buttons that open other apps' store pages. onCreate builds the views and then
 * calls loadContent, which picks showAllCategories or openCategory from an int extra. Both replace
 * the categories field and call setupGrid, which builds a fresh adapter and layout manager over
 * that list. The inCategory flag records which level is on screen, so back either returns to the
 * top level or leaves through Navigator. The last opened position is saved through CategoryHelper,
 * so on the next start the top-level grid scrolls to that category and shakes its title.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.adapters.MyGridLayoutManager;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.config.ImageUrlMap;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.database.PostDatabase;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Category;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.OtherApp;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.AdCounter;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.AdManager;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.CategoryHelper;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.Navigator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CategoriesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    static {
        // Runs once when the class loads, before any instance inflates a layout, so AppCompat can
        // load vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Index in the top-level list of the category last opened. It is read from CategoryHelper in
     * onCreate, updated on click, and used both to scroll the grid and to pick the row whose title
     * shakes.
     */
    private int selectedPosition;

    /**
     * Resolves a drawable by name at runtime. getIdentifier returns 0 when no drawable of that
     * name exists in this package, e.g. "drawable/" + "icon_a" is looked up as the resource
     * icon_a.
     */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier("drawable/" + name, null, context.getPackageName());
    }

    private FirebaseAnalytics mFirebaseAnalytics;
    private Bundle dataBundle;

    private RecyclerView recyclerView;
    private CategoryAdapter adapter;
    private MyGridLayoutManager layoutManager;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * True while a sub-category grid is shown; onBackPressed uses it to choose between returning
     * to the top level and leaving the app.
     */
    private boolean inCategory = false;

    private RelativeLayout adsBannerLayout;

    private CategoryHelper categoryHelper;

    /**
     * The list on screen. openCategory and showAllCategories replace it rather than change it, and
     * an adapter keeps the list it was built with, so setupGrid must build a new adapter each
     * time.
     */
    private List<Category> categories = new ArrayList<Category>();

    private PostDatabase database;

    private AdManager adManager;
    /**
     * Each button gets its own listener that captures its package id. startActivity throws
     * ActivityNotFoundException when nothing can handle the intent, so the code asks the package
     * manager first and shows the error toast when no activity matches.
     */
    private View.OnClickListener createOtherAppClickListener(final String packageId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package id is appended to the store details address.
                String url = "https://play.google.com/store/apps/details?id=" + packageId;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    startActivity(intent);
                } else {
                    Toast.makeText(
                            CategoriesActivity.this,
                            getResources().getString(R.string.error),
                            Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    // Each entry of apps_list is "icon|packageId"
    private ArrayList<OtherApp> loadOtherApps() {
        // Entries that do not split into exactly two parts are skipped: "a|b|c" gives three and
        // "a" gives one. split also drops trailing empty strings, so "icon|" gives one part and is
        // skipped. A side written "null" in any case is left unset on the OtherApp.
        ArrayList<OtherApp> otherApps = new ArrayList<OtherApp>();
        String[] apps_list = getResources().getStringArray(R.array.apps_list);
        for (int i = 0; i < apps_list.length; i++) {
            OtherApp app = null;
            String app_raw = apps_list[i];
            // The pipe is escaped because split takes a regular expression, where a bare | means
            // alternation.
            String[] parts = app_raw.split("\\|");
            if (parts.length == 2) {
                app = new OtherApp();
                if(!parts[0].trim().equalsIgnoreCase("null"))
                    app.setIcon(parts[0].trim());
                if(!parts[1].trim().equalsIgnoreCase("null"))
                    app.setPackageId(parts[1].trim());
            }
            if (app != null) {
                otherApps.add(app);
            }
        }
        return otherApps;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //ads
        adManager = new AdManager(this);
        // The database is created before any content is loaded, since loadContent and every row
        // binding read from it.
        database = new PostDatabase(this);

        setContentView(R.layout.categories_activity);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Each event gets a fresh empty Bundle, so the logged events carry only their names.
        dataBundle = new Bundle();
        mFirebaseAnalytics.logEvent("categories_activity", dataBundle);

        LinearLayout otherAppsContainer = findViewById(R.id.contenair_otherapps);
        // Button height is 48dp turned into pixels with the screen density; on a density of 2.0
        // that gives 96 pixels. Width wraps content.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 48,
                        getResources().getDisplayMetrics()));
        buttonParams.gravity = Gravity.CENTER;
        // getDimension already returns pixels as a float; the cast drops the fraction.
        buttonParams.rightMargin = (int) getResources().getDimension(R.dimen.doubl_half_dimen);

        // One image button per other app
        ArrayList<OtherApp> otherApps = loadOtherApps();
        // All buttons share the one LayoutParams object built above, so they all get the same
        // height, gravity and right margin.
        ImageButton[] buttons = new ImageButton[otherApps.size()];
        String iconName = null;
        for (int i = 0; i < otherApps.size(); i++) {
            buttons[i] = new ImageButton(this);
            iconName = otherApps.get(i).getIcon();
            buttons[i].setImageResource(getDrawableId(this, iconName));
            buttons[i].setAdjustViewBounds(true);
            buttons[i].setScaleType(ImageView.ScaleType.FIT_XY);
            buttons[i].setBackgroundColor(Color.TRANSPARENT);
            buttons[i].setPadding(0, 0, 0, 0);
            String packageId = otherApps.get(i).getPackageId();
            buttons[i].setOnClickListener(createOtherAppClickListener(packageId));
            otherAppsContainer.addView(buttons[i], buttonParams);
        }

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        categoryHelper = new CategoryHelper(this);
        // Read before loadContent, because showAllCategories scrolls to this position as soon as
        // it runs.
        selectedPosition = categoryHelper.getSelectedPosition();

        adsBannerLayout = findViewById(R.id.adsBanner);

        // Set layout
        recyclerView = findViewById(R.id.recyclerView);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        navigationView = findViewById(R.id.nav_view);

        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        // Must come after the toolbar, recyclerView and database are set, because both branches
        // set the toolbar title and attach an adapter.
        loadContent();

        recyclerView.setHasFixedSize(false);

        adManager.showBanner(adsBannerLayout, "YOUR_BANNER_PLACEMENT_ID");
    }

    // Populate categories into the recyclerview
    private void setupGrid(int columnsNumber) {
        // Called again for every level change. The top level uses one column and sub-categories
        // use two. Both scroll setters receive false, and the layout manager is also given the
        // category list.
        adapter = new CategoryAdapter(categories);
        recyclerView.setAdapter(adapter);
        layoutManager = new MyGridLayoutManager(this, columnsNumber, categories);
        layoutManager.setVerticalScrollEnabled(false);
        layoutManager.setHorizontalScrollEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void openCategory(Category category) {
        // Appending "" turns a null title into the text "null" rather than passing null to
        // setTitle. inCategory is set only after the new grid is attached.
        categories = database.getSubCategories(category.getId());
        toolbar.setTitle(category.getTitle() + "");
        setupGrid(2);
        inCategory = true;
    }

    private void loadContent() {
        // If started from launcher or showall categories
        if(getIntent().getIntExtra("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Category.ID", 0) == 0) {
            showAllCategories();
        } else { // Open a specific category
            int openCategoryId = getIntent().getIntExtra("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Category.ID", 0);
            openCategory(database.getCategory(openCategoryId));
        }
    }

    private void showAllCategories() {
        // scrollToPosition acts on the layout manager that setupGrid has just created, so the
        // order of these calls matters.
        categories = database.getMainCategories();
        toolbar.setTitle(getString(R.string.app_name));
        setupGrid(1);
        inCategory = false;
        layoutManager.scrollToPosition(selectedPosition);
    }

    @Override
    public void onBackPressed() {
        // The back event is logged on every press, before deciding what to do. An open drawer is
        // closed first; only when it is shut does back change level or leave.
        dataBundle = new Bundle();
        mFirebaseAnalytics.logEvent("button_back", dataBundle);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if(inCategory) {
                showAllCategories();
            } else {
                Navigator.exitApp(this);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returns true and closes the drawer for every item, including ids that none of the
        // branches match.
        int id = item.getItemId();

        if (id == R.id.nav_favorite) {
            Navigator.openPostList(this, "com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_FAVORITE");
        } else if (id == R.id.nav_bookmark) {
            Navigator.openPostList(this, "com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_BOOKMARK");
        } else if (id == R.id.nav_about) {
            dataBundle = new Bundle();
            mFirebaseAnalytics.logEvent("about", dataBundle);
            Navigator.openAbout(this);
        } else if (id == R.id.nav_send) {
            dataBundle = new Bundle();
            mFirebaseAnalytics.logEvent("share_app", dataBundle);
            String appName = getString(R.string.app_name);
            // String.format puts the app name into the format specifier of the share string; the
            // store link is then added after a space.
            String shareText = String.format(getString(R.string.shar_this_app), appName);
            String appLink = "https://play.google.com/store/apps/details?id=com.cyrimex.tabarakassir.tafssir_juzae_tabaraka";
            Navigator.shareText(this, shareText + " " + appLink);
        } else if (id == R.id.nav_other_apps) {
            dataBundle = new Bundle();
            mFirebaseAnalytics.logEvent("other_apps", dataBundle);
            Navigator.openOtherApps(this);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //Create menu items from menu xml and assign search option to searchbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The SearchView is tied to the searchable configuration declared for this activity's
        // component, so a submitted query goes where that configuration says.
        getMenuInflater().inflate(R.menu.menu_categories, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView;
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.search_hint));

        MenuItem item = menu.findItem(R.id.action_crypt);
        // The crypt item is inflated with the menu but hidden here each time the menu is created.
        item.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // After any matched case the superclass handler still runs, and its result is what gets
        // returned.
        switch (id) {
            case R.id.action_bookmark:
                Navigator.openPostList(this, "com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_BOOKMARK");
                break;
            case R.id.action_favorites:
                Navigator.openPostList(this, "com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_FAVORITE");
                break;
            case R.id.action_crypt:
                Navigator.openCrypt(this);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Declared with the raw Adapter type, so onBindViewHolder casts to CategoryViewHolder; the
     * cast holds because onCreateViewHolder only returns that type. As an inner class it reads the
     * activity's database, adManager, categoryHelper and selectedPosition directly.
     */
    public class CategoryAdapter extends RecyclerView.Adapter {

        private final List<Category> items;
        /**
         * Shared by every bind and every click and overwritten each time, so it holds whichever
         * row was handled last; the click handler reads items again by position instead of relying
         * on it.
         */
        private Category currentItem;
        /**
         * A single Animation instance is loaded once and shared by every row that shakes.
         */
        private Animation shakeAnimation;
        private int secondaryColor;
        private int secondaryDarkColor;

        public CategoryAdapter(List<Category> items) {
            this.items = items;
            // The animation and both card colours are resolved once per adapter rather than on
            // each bind.
            shakeAnimation = AnimationUtils.loadAnimation(CategoriesActivity.this, R.anim.shake_horizontal);
            secondaryColor = ContextCompat.getColor(CategoriesActivity.this, R.color.colorSecondary);
            secondaryDarkColor = ContextCompat.getColor(CategoriesActivity.this, R.color.colorSecondaryDark);
        }

        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            private View rowView;
            private ImageView bookmarkIcon;
            private ImageView imageView;
            private TextView titleView;
            private TextView numberView;
            private TextView noteView;
            private ProgressBar progressBar;
            private CardView cardView;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                rowView = itemView;
                progressBar = itemView.findViewById(R.id.pb_read);
                bookmarkIcon = itemView.findViewById(R.id.iv_bookmark);

                imageView = itemView.findViewById(R.id.iv_image);
                titleView = itemView.findViewById(R.id.tv_title);
                numberView = itemView.findViewById(R.id.tv_number);
                noteView = itemView.findViewById(R.id.tv_note);
                cardView = itemView.findViewById(R.id.cvCategory);
            }
        }

        public CategoryViewHolder buildViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because RecyclerView attaches the row view itself.
            View view = inflater.inflate(R.layout.categories_row, parent, false);
            return new CategoryViewHolder(view);
        }

        public void bindItem(CategoryViewHolder holder, final int position) {

            if (items.size() > 0) {
                // SRC_IN keeps the drawable's shape and alpha and replaces its colour with the
                // primary colour.
                holder.progressBar.getProgressDrawable().setColorFilter(
                        ContextCompat.getColor(CategoriesActivity.this, R.color.colorPrimary),
                        PorterDuff.Mode.SRC_IN
                );

                // Images come from three places: null or empty shows the placeholder as the
                // background; a value containing an http or https scheme is loaded by Glide;
                // anything else is taken as a file name under category_images/thumbnail/ in the
                // assets.
                currentItem = items.get(position);

                // Load image
                if(currentItem.getImage() == null || currentItem.getImage().equals("")) {
                    holder.imageView.setBackgroundResource(R.drawable.no_image_available);
                }else if(currentItem.getImage().contains("http://")||currentItem.getImage().contains("https://")){
                    // The scheme test uses contains, not startsWith, so a scheme anywhere in the
                    // string sends it down this branch.
                    String imageUrl=currentItem.getImage();
                    // Rewrite parts of the image url before loading it
                    for(int i=0;i<ImageUrlMap.patterns.length;i++){
                        // patterns and replacements are paired by index, so replacements must
                        // be at least as long as patterns. The pairs run in order, so each one
                        // sees the output of the earlier ones.
                        imageUrl=imageUrl.replace(ImageUrlMap.patterns[i],ImageUrlMap.replacements[i]);
                    }
                    // thumbnail(0.2f) shows a copy at a fifth of the size while the full image
                    // loads, and DiskCacheStrategy.ALL keeps both the source and the resized
                    // result on disk.
                    Glide.with(CategoriesActivity.this).load(imageUrl)
                            .placeholder(R.drawable.no_image_available_thumbnail)
                            .thumbnail(0.2f)
                            .centerCrop()
                            .crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.imageView);
                }else {
                    InputStream ims;
                    try {
                        ims = CategoriesActivity.this.getAssets().open("category_images/thumbnail/" + currentItem.getImage());
                    } catch (IOException ex) {
                        // On a missing asset the placeholder becomes the background and ims is set
                        // to null, so the code below still runs.
                        holder.imageView.setBackgroundResource(R.drawable.no_image_available);
                        ex.printStackTrace();
                        ims = null;
                    }
                    // BitmapFactory.decodeStream returns null for a null stream, and
                    // setImageBitmap(null) then clears the image so the placeholder background
                    // shows.
                    Bitmap bitmap = BitmapFactory.decodeStream(ims);
                    if (ims != null) {
                        try {
                            // The stream is closed only after decoding; a failure to close is
                            // ignored because the bitmap is already built.
                            ims.close();
                        } catch (IOException ignore) {
                        }
                    }
                    holder.imageView.setImageBitmap(bitmap);
                }
                holder.titleView.setText(currentItem.getTitle());

                // A hasChildren of 0 marks a leaf: no bookmark icon and the lighter card colour.
                // Any other value shows the icon and the darker colour.
                if (currentItem.getHasChildren() == 0) {
                    holder.bookmarkIcon.setVisibility(View.GONE);
                    holder.cardView.setCardBackgroundColor(secondaryColor);
                } else {
                    holder.bookmarkIcon.setVisibility(View.VISIBLE);
                    holder.cardView.setCardBackgroundColor(secondaryDarkColor);
                }

                int readPosts = database.getReadPostCount(currentItem);
                // Negative counts are clamped to 0 before being used as progress; the bar's
                // maximum is the category's post count.
                if (readPosts < 0) readPosts = 0;
                holder.progressBar.setMax(currentItem.getPostCount());
                holder.progressBar.setProgress(readPosts);

                // The note shows only when the difference is exactly zero. With 12 posts and 12
                // read it is visible; with 12 read of 10 the difference is -2 and it stays hidden.
                if (currentItem.getPostCount() - readPosts == 0) {
                    holder.noteView.setVisibility(View.VISIBLE);
                } else {
                    holder.noteView.setVisibility(View.GONE);
                }

                // Only a top-level row, one with parentId 0, at the saved index shakes; in a
                // sub-category grid the same index has a non-zero parent and does not. Other rows
                // clear any animation left on a recycled holder.
                if (CategoriesActivity.this.selectedPosition == position && currentItem.getParentId() == 0) {
                    holder.titleView.startAnimation(shakeAnimation);
                } else {
                    holder.titleView.setAnimation(null);
                }

                // The listener captures the position passed to this bind call.
                holder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Show an interstitial ad every sixth click
                        if ((AdCounter.clickCount % 6 == 0)) {
                            adManager.showInterstitial("YOUR_INTERSTITIAL_AD_UNIT_ID");
                        }
                        AdCounter.clickCount++;

                        currentItem = items.get(position);
                        // Only a hasChildren of exactly 1 opens sub-categories in place. The
                        // position is saved to CategoryHelper and to the activity field so the top
                        // level can scroll back to it. Any other value opens the post list,
                        // passing the position and -1.
                        if(currentItem.getHasChildren() == 1) {
                            openCategory(currentItem);
                            categoryHelper.setSelectedPosition(position);
                            CategoriesActivity.this.selectedPosition = position;
                        } else {
                            Navigator.openPosts(CategoriesActivity.this, currentItem, position, -1);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Always tracks the list this adapter was built with, not the activity's current
            // categories field.
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((CategoryViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only CategoryViewHolder instances are made here, and that is what keeps the cast in
            // onBindViewHolder valid.
            return buildViewHolder(parent, viewType);
        }

    }

}
