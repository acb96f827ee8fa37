/*
 * Lists posts from PostDatabase in one of three modes picked by a string extra: a case-insensitive
 * text search over post content, the favorite posts, or the bookmarked posts. onCreate chooses the
 * mode and fills searchResults. The inner SearchAdapter reads that list and postType straight from
 * the activity, so both must be set before it binds. The adapter puts a count header at position
 * 0, so list row p shows searchResults.get(p - 1). The back key, the toolbar navigation icon and
 * the home menu action all call Navigator.openCategory with a null argument, and ads follow the
 * shared counter AdCounter.count, raised once per creation.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.adapters.MyGridLayoutManager;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.config.ImageUrlMap;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.database.PostDatabase;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Category;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.AdCounter;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.AdManager;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.Navigator;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity {

    static {
        // Runs once when the class loads, before any instance exists, so vector drawables
        // referenced from resources can be used by this screen's layouts.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    private PostDatabase postDatabase;
    private FirebaseAnalytics analytics;
    private Bundle bundle;
    private Toolbar toolbar;
    private RelativeLayout adsBanner;
    private RecyclerView recyclerView;
    private SearchAdapter adapter;
    /**
     * Backing list for the adapter. search() clears and refills this same object, while the
     * favorite and bookmark modes replace it with a database list before the adapter and layout
     * manager are built.
     */
    private List<Post> searchResults;
    /**
     * Fresh snapshot of every post, reloaded by each search() call.
     */
    private List<Post> allPosts;
    private AdManager adManager;
    /**
     * Full-string mode key, compared with equals in onCreate and in the adapter header; a missing
     * extra falls back to the search mode.
     */
    private String postType;

    /**
     * Only ACTION_SEARCH intents run a query; any other action leaves the title and the current
     * list unchanged.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            toolbar.setTitle(query + "");
            search(query);
        }
    }

    /**
     * Scans every post in the order the database returns them and keeps those whose non-null,
     * non-empty content contains the query, ignoring case. Once 128 are held it stops adding,
     * though the loop still runs to the end. For example, query "Rahma" matches content
     * "...rahma..." because both sides are lowercased; an empty query matches every post that has
     * content, up to 128.
     */
    private void search(String query) {
        // Cleared in place rather than replaced, so the adapter and the layout manager keep
        // referring to the list they were given.
        searchResults.clear();
        allPosts = postDatabase.getAllPosts();
        // At most 128 results are collected
        for (int i = 0; i < allPosts.size(); i++) {
            if (searchResults.size() < 128) {
                if (allPosts.get(i).getContent() != null) {
                    if (!allPosts.get(i).getContent().equals("")) {
                        if (allPosts.get(i).getContent().toLowerCase().contains(query.toLowerCase())) {
                            searchResults.add(allPosts.get(i));
                        }
                    }
                }
            }
        }
        // Full refresh, so the header count at position 0 is rebound along with the rows.
        adapter.notifyDataSetChanged();
    }

    /**
     * Does not call super, so the default back handling does not run; the event is logged and
     * control passes to Navigator.openCategory.
     */
    @Override
    public void onBackPressed() {
        bundle = new Bundle();
        analytics.logEvent("button_back", bundle);
        Navigator.openCategory(this, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        adManager = new AdManager(this);
        analytics = FirebaseAnalytics.getInstance(this);
        bundle = new Bundle();
        analytics.logEvent("search_activity", bundle);

        // The value must equal one of the three full strings tested below; any other non-null
        // value gets an empty list and no query, so the header shows the empty-list message.
        postType = getIntent().getStringExtra("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE");

        if (postType == null) {
            postType = "com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_SEARCH";
        }

        toolbar = findViewById(R.id.toolbar);
        adsBanner = findViewById(R.id.adsBanner);
        // Starts empty. Search mode fills it later in handleIntent, and the other two modes swap
        // it out just below.
        searchResults = new ArrayList<>();
        postDatabase = new PostDatabase(this);

        // Both database calls pass 1 and replace the empty list. This has to happen before the
        // adapter and layout manager are created below, since the layout manager is handed the
        // list object that exists at that moment.
        if (postType.equals("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_FAVORITE")) {
            toolbar.setTitle(getString(R.string.favorites));
            searchResults = postDatabase.getFavoritePosts(1);
        } else if (postType.equals("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_BOOKMARK")) {
            toolbar.setTitle(getString(R.string.action_posts_bookmark));
            searchResults = postDatabase.getBookmarkedPosts(1);
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        adapter = new SearchAdapter();
        recyclerView.setAdapter(adapter);
        // Receives the current searchResults object; search() keeps that same object by clearing
        // and refilling it.
        MyGridLayoutManager myGridLayoutManager = new MyGridLayoutManager(this, 1, searchResults);
        myGridLayoutManager.setScrollEnabled(true);
        recyclerView.setLayoutManager(myGridLayoutManager);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bundle = new Bundle();
                analytics.logEvent("button_back", bundle);
                Navigator.openCategory(SearchActivity.this, null);
            }
        });

        // Runs only after the adapter exists, because search() ends with
        // adapter.notifyDataSetChanged.
        if (postType.equals("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_SEARCH")) {
            handleIntent(getIntent());
        }
        // Interstitial only on every sixth opening
        if ((AdCounter.count % 6) == 0) {
            adManager.showInterstitial("YOUR_FACEBOOK_PLACEMENT_ID");
        }
        // The banner is requested on every creation, unlike the interstitial.
        adManager.showBanner(adsBanner, "ca-app-pub-0000000000000000/0000000000");
        // Incremented after the check, so with a starting value of 0 the interstitial shows on the
        // 1st, 7th and 13th creation.
        AdCounter.count++;
    }

    /**
     * Binds the action-bar SearchView to the searchable info registered for this activity's
     * component, so a submitted query is sent as an ACTION_SEARCH intent that handleIntent
     * processes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.search_hint));

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls return this query rather than the
        // one the activity was created with.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Only the home action is handled here; every item, handled or not, still goes to super, whose
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_home:
                Navigator.openCategory(this, null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds position 0 to a header showing the result count and each later position to one post.
     * title and currentPost are scratch fields that each bind and each click overwrite.
     */
    public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.PostViewHolder> {
        private String title;
        private Post currentPost;

        /**
         * Resolved once when the adapter is created: favorites use the dark shade and all other
         * posts the normal one.
         */
        private int secondaryColor = ContextCompat.getColor(SearchActivity.this, R.color.colorSecondary);
        private int secondaryDarkColor= ContextCompat.getColor(SearchActivity.this, R.color.colorSecondaryDark);

        public class PostViewHolder extends RecyclerView.ViewHolder {
            private ImageView bookmarkIcon;
            private TextView titleView;
            private TextView messageView;
            private ImageView postImage;
            private CardView cardView;
            private View rowView;

            /**
             * Serves both layouts. For the header only messageView is used; for rows every view
             * except messageView.
             */
            public PostViewHolder(View view) {
                super(view);
                rowView = view;
                bookmarkIcon = view.findViewById(R.id.iv_bookmark);
                titleView = view.findViewById(R.id.tv_title);
                messageView = view.findViewById(R.id.tv_message);
                postImage = view.findViewById(R.id.iv_post);
                cardView = view.findViewById(R.id.cv_post);
            }
        }

        /**
         * View type 0 inflates the header layout; any other value, including the 2 that
         * getItemViewType returns for posts, inflates the post row.
         */
        public PostViewHolder createPostViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView;
            if (viewType == 0) {
                rowView = inflater.inflate(R.layout.search_header, parent, false);
            } else {
                rowView = inflater.inflate(R.layout.search_posts_row, parent, false);
            }
            return new PostViewHolder(rowView);
        }

        public void bindPostViewHolder(final PostViewHolder postViewHolder, final int position) {
            // Header: an empty list gives the empty-list message; otherwise the count is formatted
            // into the size message, e.g. 40 favorites give that message with 40.
            if (postViewHolder.getItemViewType() == 0) {
                if (searchResults.size() == 0) {
                    postViewHolder.messageView.setText(R.string.list_null_message);
                } else {
                    if (postType.equals("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_SEARCH")) {
                        // Exactly 128 is the cap search() stops at, so more posts may have
                        // matched; the max-result notice is appended to the format string before
                        // the count is inserted.
                        if (searchResults.size() == 128) {
                            postViewHolder.messageView.setText(String.format(getString(R.string.list_search_size_message) + "\n" + getString(R.string.search_max_result), searchResults.size()));
                        } else {
                            postViewHolder.messageView.setText(String.format(getString(R.string.list_search_size_message), searchResults.size()));
                        }
                    } else if (postType.equals("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_FAVORITE")) {
                        postViewHolder.messageView.setText(String.format(getString(R.string.list_search_size_message), searchResults.size()));
                    } else if (postType.equals("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_BOOKMARK")) {
                        postViewHolder.messageView.setText(String.format(getString(R.string.list_search_size_message), searchResults.size()));
                    }
                }
            } else {
                if (searchResults.size() > 0) {
                    // Row positions start at 1, so position - 1 maps row 1 to the first post.
                    currentPost = searchResults.get(position - 1);
                    // The listeners capture this bind's position; notifyDataSetChanged rebinds
                    // every row, which refreshes that captured index.
                    postViewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentPost = searchResults.get(position - 1);
                            Navigator.openPost(SearchActivity.this, currentPost, postType, -1);
                        }
                    });
                    // Persists the toggle through the database, then flips the in-memory flag (0
                    // becomes 1, any other value becomes 0) and rebinds everything so the bookmark
                    // icon follows. In bookmark mode the post stays listed until the screen is
                    // rebuilt.
                    postViewHolder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            bundle = new Bundle();
                            analytics.logEvent("button_bookmark", bundle);
                            currentPost = searchResults.get(position - 1);
                            postDatabase.toggleBookmark(currentPost);
                            if (currentPost.getBookmark() == 0) {
                                currentPost.setBookmark(1);
                            } else {
                                currentPost.setBookmark(0);
                            }
                            searchResults.set(position - 1, currentPost);
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    });
                    // The category is only used as an image fallback when the post has no image of
                    // its own.
                    Category category = new Category();
                    if (currentPost.getCategoryId() == currentPost.getParentCategoryId()) {
                        category = postDatabase.getCategory(currentPost.getParentCategoryId());
                    } else {
                        category = postDatabase.getCategory(currentPost.getCategoryId());
                    }
                    if (currentPost.getImage() != null && !currentPost.getImage().equals("")) {
                        if (currentPost.getImage().contains("http://") || currentPost.getImage().contains("https://")) {
                            // Rewrite remote image URLs through the replacement table
                            String url = currentPost.getImage();
                            // Applies every pattern/replacement pair in array order, each pair
                            // working on the output of the previous one; replacements needs at
                            // least as many entries as patterns.
                            for (int i = 0; i < ImageUrlMap.patterns.length; i++) {
                                url = url.replace(ImageUrlMap.patterns[i], ImageUrlMap.replacements[i]);
                            }
                            Glide.with(SearchActivity.this)
                                    .load(url)
                                    .placeholder(R.drawable.no_image_available_thumbnail)
                                    .thumbnail(0.1f)
                                    .centerCrop()
                                    .crossFade()
                                    .into(postViewHolder.postImage);
                        } else {
                            String url = "file:///android_asset/post_images/" + currentPost.getImage();
                            Glide.with(SearchActivity.this)
                                    .load(url)
                                    .placeholder(R.drawable.no_image_available_thumbnail)
                                    .thumbnail(0.1f)
                                    .centerCrop()
                                    .crossFade()
                                    .into(postViewHolder.postImage);
                        }
                    } else if (category.getImage() != null && !category.getImage().equals("")) {
                        if (category.getImage().contains("http://") || category.getImage().contains("https://")) {
                            String url = category.getImage();
                            for (int i = 0; i < ImageUrlMap.patterns.length; i++) {
                                url = url.replace(ImageUrlMap.patterns[i], ImageUrlMap.replacements[i]);
                            }
                            Glide.with(SearchActivity.this)
                                    .load(url)
                                    .placeholder(R.drawable.no_image_available_thumbnail)
                                    .thumbnail(0.1f)
                                    .centerCrop()
                                    .crossFade()
                                    .into(postViewHolder.postImage);
                        } else {
                            String url = "file:///android_asset/category_images/" + category.getImage();
                            Glide.with(SearchActivity.this)
                                    .load(url)
                                    .placeholder(R.drawable.no_image_available_thumbnail)
                                    .thumbnail(0.1f)
                                    .centerCrop()
                                    .crossFade()
                                    .into(postViewHolder.postImage);
                        }
                    }
                    // Null or empty titles show the no_title string instead.
                    title = currentPost.getTitle();
                    if (title == null || title.equals("")) {
                        title = getString(R.string.no_title);
                    }
                    postViewHolder.titleView.setText(title);

                    // Only the value 1 counts as favorite or bookmarked; any other value gets the
                    // normal color and a hidden icon.
                    if (currentPost.getFavorite() == 1) {
                        postViewHolder.cardView.setCardBackgroundColor(secondaryDarkColor);
                    } else {
                        postViewHolder.cardView.setCardBackgroundColor(secondaryColor);
                    }
                    if (currentPost.getBookmark() == 1) {
                        postViewHolder.bookmarkIcon.setVisibility(View.VISIBLE);
                    } else {
                        postViewHolder.bookmarkIcon.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public SearchAdapter.PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPostViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(SearchAdapter.PostViewHolder postViewHolder, int position) {
            bindPostViewHolder(postViewHolder, position);
        }

        @Override
        public int getItemCount() {
            // One extra item for the header, so an empty list still shows the empty-list message.
            return searchResults.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // createPostViewHolder only tells 0 from non-zero; 2 marks a post row.
            int VIEW_TYPE_ROW = 2;
            int VIEW_TYPE_HEADER = 0;
            if (position == 0) {
                return VIEW_TYPE_HEADER;
            }
            return VIEW_TYPE_ROW;
        }
    }
}
