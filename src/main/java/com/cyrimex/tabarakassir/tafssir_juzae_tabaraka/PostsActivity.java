/*
 * Shows the posts of one category as a list, with a header card and an ad slot above them, and
 * lets the user open a post or long-press it to toggle its bookmark. onCreate reads a category ID,
 * a category position and a post position from the launching intent, loads the category and its
 * posts from PostDatabase, and hands that same posts list to PostAdapter. Adapter positions are
 * offset by two: 0 is the header, 1 the native ad, and position n shows posts.get(n - 2). The
 * intent's post position sets both the first scroll target and which row's title shakes. Back, the
 * toolbar arrow and the home menu item all lead to the category screen through Navigator.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.adapters.MyGridLayoutManager;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.config.ImageUrlMap;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.database.PostDatabase;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Category;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.AdCounter;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.AdManager;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.CategoryHelper;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.utils.Navigator;

import java.util.List;

public class PostsActivity extends AppCompatActivity {

    static {
        // Runs once when the class loads, before any instance exists, so vector drawables
        // referenced from resources can be used by AppCompat widgets in every screen created
        // afterwards.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * The same list object is shared with the adapter, so the bookmark toggle's writes into it are
     * what the adapter shows on its next bind.
     */
    private List<Post> posts;
    private Category category;
    private CategoryHelper categoryHelper;
    private FirebaseAnalytics analytics;
    private PostAdapter adapter;
    /**
     * Category loading and post loading both go through this instance; the adapter opens its own
     * separate PostDatabase.
     */
    private PostDatabase databaseHelper;
    private Bundle analyticsParams;
    private AdManager adManager;
    private Toolbar toolbar;
    /**
     * Index into posts, not an adapter position; it defaults to 0 when the intent carries no
     * extra. It is also read by the adapter to choose which row shakes.
     */
    private int postPosition;



    /**
     * The default back handling is never invoked here; back is logged and then handed to
     * Navigator.openCategory with the category shown.
     */
    @Override
    public void onBackPressed() {
        analyticsParams = new Bundle();
        analytics.logEvent("button_back", analyticsParams);
        Navigator.openCategory(PostsActivity.this, category);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.posts_activity);

        adManager = new AdManager(this);

        analytics = FirebaseAnalytics.getInstance(this);
        analyticsParams = new Bundle();
        analytics.logEvent("posts_activity", analyticsParams);

        // A missing extra gives 0, which scrolls to the first post and shakes its title.
        postPosition = getIntent().getIntExtra("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.POST_POSITION", 0);

        categoryHelper = new CategoryHelper(this);

        toolbar = findViewById(R.id.toolbar);

        databaseHelper = new PostDatabase(this);

        // With no category ID extra the lookup uses ID 0, and every later step reads category
        // without a null check, so the database must return a category for the ID passed.
        category = databaseHelper.getCategory(getIntent().getIntExtra("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Category.ID", 0));

        // The selected position is only recorded for categories of type 0 and only when the
        // position extra is not negative; a missing extra counts as 0 and therefore passes.
        if (
                getIntent().getIntExtra("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Category.POSITION", 0) >= 0
                        &&
                        category.getType() == 0){
            categoryHelper.setSelectedPosition(getIntent().getIntExtra("com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Category.POSITION", 0));
        }

        // Type 0 categories query with flag 1 and every other type with flag 0; the result list
        // becomes the adapter's data.
        if (category.getType() == 0){
            posts = databaseHelper.getPosts(category.getId(), 1);
        } else {
            posts = databaseHelper.getPosts(category.getId(), 0);
        }

        RecyclerView recyclerView = findViewById(R.id.rv_posts);
        recyclerView.setHasFixedSize(false);
        adapter = new PostAdapter(posts, category);
        recyclerView.setAdapter(adapter);


        // Span count 1 gives a single column; the posts list is passed in as well.
        MyGridLayoutManager gridLayoutManager = new MyGridLayoutManager(this, 1, posts);
        gridLayoutManager.setScrollEnabled(true);
        recyclerView.setLayoutManager(gridLayoutManager);

        // Concatenating an empty string makes the argument a String whatever getTitle returns.
        toolbar.setTitle(category.getTitle() + "");
        // getSupportActionBar below returns the toolbar only because it was installed here first;
        // called earlier it would have no action bar to configure.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Registered after setSupportActionBar, which installs its own navigation handling, so
        // this listener is the one that stays; the arrow then behaves exactly like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Show an interstitial ad on every sixth opening
        if (AdCounter.count % 6 == 0) {
            // AdCounter.count is static, so the count is shared by every opening of this screen in
            // the process; for example, at count 6 the ad shows and the count becomes 7, and
            // counts 7 to 11 show nothing.
            adManager.showInterstitial("YOUR_INTERSTITIAL_PLACEMENT_ID");
        }
        AdCounter.count++;

        // Posts start at adapter position 2; -1 (opened from the grid) scrolls nowhere.
        gridLayoutManager.scrollToPosition(postPosition < 0 ? postPosition : postPosition + 2);
    }

    /**
     * Maps adapter positions onto three view types and binds post rows from the shared list. The
     * item count is always two more than the post count, so with 3 posts there are 5 items and
     * position 4 binds posts.get(2).
     */
    public class PostAdapter extends RecyclerView.Adapter{
        private List<Post> posts;
        /**
         * Reassigned on every bind and inside the click handlers, so by the time a handler runs it
         * may hold another row's post; the handlers re-read the post from the list by position for
         * that reason.
         */
        private Post currentPost;
        private PostDatabase databaseHelper;
        private Category category;
        private Animation shakeAnimation;
        private String title;
        private int secondaryColor;
        private int secondaryDarkColor;

        public PostAdapter(List<Post> posts, Category category){
            this.posts = posts;
            this.databaseHelper = new PostDatabase(PostsActivity.this);
            this.category = category;
            // Loaded once and reused; the bind step starts it only on the row matching
            // postPosition.
            this.shakeAnimation = AnimationUtils.loadAnimation(PostsActivity.this, R.anim.shake_horizontal);
            secondaryColor = ContextCompat.getColor(PostsActivity.this, R.color.colorSecondary);
            secondaryDarkColor = ContextCompat.getColor(PostsActivity.this, R.color.colorSecondaryDark);
        }

        /**
         * View type 0 inflates the header layout, 1 the ad layout, and any other value the post
         * row layout.
         */
        public PostViewHolder inflateViewHolder( ViewGroup parent, int viewType) {
            View view;
            LayoutInflater inflater = (LayoutInflater) PostsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (viewType == 0){
                view = inflater.inflate(R.layout.posts_header, parent, false);
            } else if (viewType == 1){
                view = inflater.inflate(R.layout.posts_ads, parent, false);
            } else {
                view = inflater.inflate(R.layout.posts_row, parent, false);
            }
            return new PostViewHolder(view);
        }

        public void bindItem(final PostViewHolder holder, final int position) {
            // Branches on the holder's view type, so only the views that exist in that layout are
            // touched; header, ad and row holders carry different subsets of the fields.
            if (holder.getItemViewType() == 1){  // Ads

                adManager.showNativeAd(holder.adsContainer, "YOUR_NATIVE_PLACEMENT_ID");

            } else if (holder.getItemViewType() == 0) { // Category

                // An empty list shows the empty-list message in the header, because no rows appear
                // after the ad slot when the count is 2.
                if (posts.size() == 0){
                    holder.messageText.setText(R.string.list_null_message);
                } else {
                    holder.messageText.setText(category.getDescription());
                }

                if (category.getImage() != null && !category.getImage().equals("")) {
                    // Any string containing an http or https scheme anywhere is loaded as a URL;
                    // everything else is treated as a file name under the category_images asset
                    // folder.
                    if (category.getImage().contains("http://") || category.getImage().contains("https://")){
                        Glide.with(PostsActivity.this)
                                .load(category.getImage())
                                .placeholder(R.drawable.no_image_available)
                                .centerCrop()
                                .animate(R.anim.popin)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(holder.categoryImage);
                    } else {
                        Glide.with(PostsActivity.this)
                                .load("file:///android_asset/category_images/" + category.getImage())
                                .placeholder(R.drawable.no_image_available)
                                .centerCrop()
                                .animate(R.anim.popin)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(holder.categoryImage);
                    }
                } else {
                    // Null or empty image names get the placeholder as a background instead of a
                    // Glide load.
                    holder.categoryImage.setBackgroundResource(R.drawable.no_image_available);
                }

            } else if (posts.size() > 0) {  // Posts

                currentPost = posts.get(position - 2);

                // position is captured as final at bind time; notifyDataSetChanged rebinds every
                // row, which refreshes the captured value after any change to the list.
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentPost = posts.get(position-2);
                        // The post index passed on is position - 2, the same index this screen
                        // later receives back as postPosition.
                        Navigator.openPost(PostsActivity.this, currentPost, "", position-2);
                    }
                });

                holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        analyticsParams = new Bundle();
                        analytics.logEvent("button_bookmark", analyticsParams);
                        currentPost = posts.get(position-2);
                        // The database toggle and the in-memory flip below must agree: the local
                        // flag is flipped to mirror the stored value, so the list does not have to
                        // be reloaded.
                        databaseHelper.toggleBookmark(currentPost);
                        if (currentPost.getBookmark() == 0){
                            currentPost.setBookmark(1);
                        } else {
                            currentPost.setBookmark(0);
                        }
                        posts.set((position-2), currentPost);
                        // Rebinding every row is what makes the bookmark icon appear or disappear
                        // on the long-pressed row.
                        adapter.notifyDataSetChanged();
                        // Returning true consumes the long press, so the click listener does not
                        // also fire and open the post.
                        return true;
                    }
                });

                // Every visibility below is set in both branches because holders are recycled, and
                // a view left visible by a previous post would otherwise stay visible.
                if (currentPost.getContent() != null && !currentPost.getContent().equals("")){
                    holder.textIcon.setVisibility(View.VISIBLE);
                    // HTML is decoded for display only; the post keeps its HTML for the next bind.
                    if (currentPost.getContentType() == 1){
                        holder.contentText.setText(Html.fromHtml(currentPost.getContent()).toString());
                    } else {
                        holder.contentText.setText(currentPost.getContent());
                    }
                } else {
                    // A post without content shows the category description in its place and hides
                    // the text icon.
                    holder.contentText.setText(category.getDescription());
                    holder.textIcon.setVisibility(View.GONE);
                }

                if (currentPost.getImage() != null && !currentPost.getImage().equals("")){
                    holder.imageIcon.setVisibility(View.VISIBLE);
                    holder.postImage.setVisibility(View.VISIBLE);
                    if (currentPost.getImage().contains("http://") || currentPost.getImage().contains("https://")) {
                        String imageURL = currentPost.getImage();
                        // Each pair is applied to the result of the previous replacement, so the
                        // pairs' order matters, and replacements needs at least as many entries as
                        // patterns or the loop throws ArrayIndexOutOfBoundsException.
                        for (int i = 0; i < ImageUrlMap.patterns.length; i++){
                            imageURL = imageURL.replace(ImageUrlMap.patterns[i], ImageUrlMap.replacements[i]);
                        }
                        Glide.with(PostsActivity.this)
                                .load(imageURL)
                                .placeholder(R.drawable.no_image_available_thumbnail)
                                .thumbnail(0.2f)
                                .centerCrop()
                                .crossFade()
                                .into(holder.postImage);
                    } else {
                        Glide.with(PostsActivity.this)
                                .load("file:///android_asset/post_images/" + currentPost.getImage())
                                .placeholder(R.drawable.no_image_available_thumbnail)
                                .thumbnail(0.2f)
                                .centerCrop()
                                .crossFade()
                                .into(holder.postImage);
                    }
                } else {
                    holder.imageIcon.setVisibility(View.GONE);
                    holder.postImage.setVisibility(View.GONE);
                }

                title = currentPost.getTitle();
                // Title falls back to the content, decoded from HTML when content type is 1, then
                // to the no_title string when content is also null or empty.
                if (title == null || title.equals("")){
                    if (currentPost.getContent() != null && !currentPost.getContent().equals("")){
                        if (currentPost.getContentType() == 1){
                            title = Html.fromHtml(currentPost.getContent()).toString();
                        } else {
                            title = currentPost.getContent();
                        }
                    } else {
                        title = getString(R.string.no_title);
                    }
                }
                holder.titleText.setText(title);
                // Compares the list index from the intent with this row's list index; for example,
                // postPosition 3 matches adapter position 5.
                if (postPosition == position - 2){  // Shake animation
                    holder.titleText.startAnimation(shakeAnimation);
                } else {
                    // Clearing the animation on every other row keeps a recycled holder from
                    // carrying the shake over to a different post.
                    holder.titleText.setAnimation(null);
                }

                if (currentPost.getNote() != null && !currentPost.getNote().equals("")){
                    holder.noteText.setVisibility(View.VISIBLE);
                } else {
                    holder.noteText.setVisibility(View.GONE);
                }

                // Only a highlight value of 1 selects the darker card color; any other value uses
                // the normal secondary color.
                if (currentPost.getHighlight() == 1){
                    holder.postCard.setCardBackgroundColor(secondaryDarkColor);
                } else {
                    holder.postCard.setCardBackgroundColor(secondaryColor);
                }

                if (currentPost.getBookmark() == 1){
                    holder.bookmarkIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.bookmarkIcon.setVisibility(View.GONE);
                }

                if (currentPost.getAudio() != null && !currentPost.getAudio().equals("")){
                    holder.audioIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.audioIcon.setVisibility(View.GONE);
                }

                if (currentPost.getYoutubeId() != null && !currentPost.getYoutubeId().equals("")){
                    holder.youtubeIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.youtubeIcon.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The two extra items are the header at position 0 and the ad at position 1.
            return this.posts.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0){     // Header
                return 0;
            }
            else if (position == 1){    // Ad
                return 1;
            } else {                    // Row item
                return 2;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every holder is created by inflateViewHolder, so the cast to PostViewHolder always
            // holds.
            bindItem((PostViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }


        /**
         * Looks up every known view ID in each inflated layout; IDs absent from a given layout
         * leave their field null, and bindItem only reads the fields that belong to the holder's
         * view type.
         */
        public class PostViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout adsContainer;
            private TextView titleText, contentText, noteText, messageText;
            private ImageView categoryImage, youtubeIcon, textIcon, imageIcon, audioIcon, postImage, bookmarkIcon;
            private CardView postCard;
            private View rootView;

            public PostViewHolder(View itemView) {
                super(itemView);

                this.rootView = itemView;

                this.adsContainer = itemView.findViewById(R.id.adsNatif);
                this.categoryImage = itemView.findViewById(R.id.iv_category);
                this.bookmarkIcon = itemView.findViewById(R.id.iv_bookmark);
                this.youtubeIcon = itemView.findViewById(R.id.iv_youtube);
                this.imageIcon = itemView.findViewById(R.id.iv_image);
                this.textIcon = itemView.findViewById(R.id.iv_text);
                this.audioIcon = itemView.findViewById(R.id.iv_audio);
                this.noteText = itemView.findViewById(R.id.tv_note);
                this.titleText = itemView.findViewById(R.id.tv_title);
                this.contentText = itemView.findViewById(R.id.tv_content);
                this.messageText = itemView.findViewById(R.id.tv_message);
                this.postImage = itemView.findViewById(R.id.iv_post);
                this.postCard = itemView.findViewById(R.id.cv_post);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_posts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The bookmark and favorites items open a post list of the given type, and home opens the
        // category screen; the selection then still goes to the superclass, whose result is
        // returned.
        switch (item.getItemId()){
            case R.id.action_bookmark:
                Navigator.openPostList(PostsActivity.this, "com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_BOOKMARK");
                break;
            case R.id.action_home:
                Navigator.openCategory(PostsActivity.this, category);
                break;
            case R.id.action_favorites:
                Navigator.openPostList(PostsActivity.this, "com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post.TYPE_FAVORITE");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        // Only the superclass behavior runs here; this screen keeps no state that needs saving or
        // releasing on pause.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
