/*
 * Opens the app's SQLite file, fills it once from a bundled SQL script, and turns category and
 * post rows into model objects. createDatabase forces the first open, which makes SQLiteOpenHelper
 * call onCreate to run the script. Every later query goes through queryCategories or queryPosts,
 * which put a WHERE clause after a fixed column list and bind integer arguments as text. The flag
 * writers store the opposite of the value held by the Post passed in, so callers must keep that
 * object current.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Category;
import com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models.Post;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's database of categories and posts. It is built on first start from the SQL script in
 * assets/database.sql (schema and content) and left alone after.
 */
public class PostDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "posts.db";
    private static final String SCRIPT_ASSET = "database.sql";
    /**
     * Column order is the order of Category's constructor arguments, index 0 to 7. The eighth
     * column counts posts filed under the category directly or through their parent category. For
     * example, a main category with two direct posts and one post in its sub-category gets 3.
     */
    private static final String CATEGORY_COLUMNS = "c.id, c.parent_id, c.title, c.description, c.image, c.type, c.has_children,"
            + " (SELECT COUNT(*) FROM posts p WHERE p.category_id = c.id OR p.parent_category_id = c.id)";
    /**
     * Fourteen columns, read by position in queryPosts from index 0 (id) to 13 (read); adding or
     * moving one means changing the Post constructor call in step.
     */
    private static final String POST_COLUMNS = "id, category_id, parent_category_id, title, content, content_type, image,"
            + " audio, youtube_id, note, highlight, bookmark, favorite, read";

    /**
     * Kept as the application context, so the helper can outlive the screen that created it
     * without holding that screen.
     */
    private final Context context;

    public PostDatabase(Context context) {
        // Version 1 with no upgrade steps, so onCreate runs only when the file does not exist yet.
        super(context, DATABASE_NAME, null, 1);
        this.context = context.getApplicationContext();
    }

    /**
     * Builds the database from the asset on first start; later calls find it built.
     */
    public void createDatabase() throws IOException {
        // Opening for writing creates the file and runs onCreate on first start. Closing right
        // after frees the connection, and the next query opens it again. A failing script surfaces
        // as SQLException and is rethrown as IOException with the cause kept.
        try {
            getWritableDatabase();
            close();
        } catch (SQLException e) {
            throw new IOException("Cannot build the database from " + SCRIPT_ASSET, e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String script;
        // The whole asset is read into memory in 8 KB chunks and decoded as UTF-8, so non-Latin
        // text in the script keeps its characters. A read failure becomes SQLException, which
        // createDatabase turns into IOException.
        try (InputStream in = context.getAssets().open(SCRIPT_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            script = out.toString("UTF-8");
        } catch (IOException e) {
            throw new SQLException("Cannot read " + SCRIPT_ASSET, e);
        }
        // Statements end with a semicolon at the end of a line
        for (String statement : script.split(";\\s*\\n")) {
            // Splitting on a semicolon, optional whitespace and a newline can leave blank pieces,
            // for example after the last statement. Those are skipped, and each remaining piece is
            // run on its own because execSQL runs one statement. A semicolon ending a line inside
            // a quoted value would split there too.
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Main categories are exactly those stored with parent id 0, listed in id order.
     */
    public List<Category> getMainCategories() {
        return getSubCategories(0);
    }

    public List<Category> getSubCategories(int parentId) {
        // An unknown parent id yields an empty list, never null.
        return queryCategories("c.parent_id = ? ORDER BY c.id", parentId);
    }

    /** The category with this id, or null when there is none. */
    public Category getCategory(int id) {
        // Matching on the id gives at most one row, so the first element is the only one.
        List<Category> categories = queryCategories("c.id = ?", id);
        return categories.isEmpty() ? null : categories.get(0);
    }

    public int getReadPostCount(Category category) {
        // Uses the same category-or-parent match as the count column in CATEGORY_COLUMNS, narrowed
        // to read = 1, so the two numbers together give reading progress. COUNT always returns one
        // row; the 0 only covers an empty cursor.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM posts WHERE (category_id = ? OR parent_category_id = ?) AND read = 1",
                new String[]{String.valueOf(category.getId()), String.valueOf(category.getId())});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** The category's posts: order 1 in reading order, 0 newest first. */
    public List<Post> getPosts(int categoryId, int order) {
        // Any order other than 1 sorts descending, so 0 and 2 both list the highest id first. The
        // id is bound twice, once for each side of the OR.
        return queryPosts("(category_id = ? OR parent_category_id = ?) ORDER BY id " + (order == 1 ? "ASC" : "DESC"),
                categoryId, categoryId);
    }

    public List<Post> getAllPosts() {
        // The constant condition 1 matches every row, which lets the shared WHERE-based query list
        // the whole table.
        return queryPosts("1 ORDER BY id");
    }

    /**
     * The argument is compared with the stored flag, so 1 lists flagged posts and 0 lists the
     * others.
     */
    public List<Post> getFavoritePosts(int favorite) {
        return queryPosts("favorite = ? ORDER BY id", favorite);
    }

    public List<Post> getBookmarkedPosts(int bookmark) {
        return queryPosts("bookmark = ? ORDER BY id", bookmark);
    }

    /** The post with this id, or null when there is none. */
    public Post getPost(int id) {
        List<Post> posts = queryPosts("id = ?", id);
        return posts.isEmpty() ? null : posts.get(0);
    }

    /**
     * The three flag writers differ only in the column name they pass. Each stores the opposite of
     * the value currently held by the Post object.
     */
    public void toggleBookmark(Post post) {
        flip(post, "bookmark", post.getBookmark());
    }

    public void updateFavorite(Post post) {
        flip(post, "favorite", post.getFavorite());
    }

    public void updateRead(Post post) {
        flip(post, "read", post.getRead());
    }

    /** Stores the opposite of the post's current value of the flag. */
    private void flip(Post post, String column, int current) {
        // A current value of 0 stores 1; any other value, including 2, stores 0. The column name
        // is spliced into the SQL and comes only from the three callers above. The Post object is
        // not changed here, so two calls without updating it write the same value twice.
        getWritableDatabase().execSQL("UPDATE posts SET " + column + " = ? WHERE id = ?",
                new Object[]{current == 0 ? 1 : 0, post.getId()});
    }

    /**
     * where must be a complete clause after WHERE, with one ? per argument in order; an ORDER BY
     * may follow in the same string. The cursor is closed in finally even when a constructor
     * throws.
     */
    private List<Category> queryCategories(String where, int... args) {
        List<Category> categories = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT " + CATEGORY_COLUMNS + " FROM categories c WHERE " + where, toStrings(args));
        try {
            while (cursor.moveToNext()) {
                // Index 7 is the post-count sub-query of CATEGORY_COLUMNS.
                categories.add(new Category(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getInt(6),
                        cursor.getInt(7)));
            }
        } finally {
            cursor.close();
        }
        return categories;
    }

    /**
     * Same contract as queryCategories, for the posts table; rows become Posts in cursor order.
     */
    private List<Post> queryPosts(String where, int... args) {
        List<Post> posts = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT " + POST_COLUMNS + " FROM posts WHERE " + where, toStrings(args));
        try {
            while (cursor.moveToNext()) {
                posts.add(new Post(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3),
                        cursor.getString(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7),
                        cursor.getString(8), cursor.getString(9), cursor.getInt(10), cursor.getInt(11),
                        cursor.getInt(12), cursor.getInt(13)));
            }
        } finally {
            cursor.close();
        }
        return posts;
    }

    /**
     * rawQuery takes its arguments as strings, so each integer becomes its decimal text; no
     * arguments give an empty array.
     */
    private static String[] toStrings(int... values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = String.valueOf(values[i]);
        }
        return strings;
    }
}
