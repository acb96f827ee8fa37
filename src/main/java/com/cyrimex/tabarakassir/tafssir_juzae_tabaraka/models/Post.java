/*
 * Holds one row of the posts table, filled through the fourteen-argument constructor in the column
 * order of the database query. Content and the bookmark, favorite and read flags have setters. A
 * screen can use them to rewrite the text for display, and to keep the object in step after the
 * database stores a flipped flag; every other field stays as read.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models;

/**
 * A post of a category: its text (content type 1 is HTML), an optional image, audio file, video id
 * and note, and the flags highlight, bookmark, favorite and read (0 or 1).
 */
public class Post {
    private int id;
    private int categoryId;
    /**
     * Lets a post of a sub-category also be listed and counted under the main category, since the
     * queries match either this column or categoryId.
     */
    private int parentCategoryId;
    private String title;
    private String content;
    private int contentType;
    private String image;
    private String audio;
    private String youtubeId;
    private String note;
    private int highlight;
    private int bookmark;
    private int favorite;
    private int read;

    public Post(int id, int categoryId, int parentCategoryId, String title, String content,
                int contentType, String image, String audio, String youtubeId, String note,
                int highlight, int bookmark, int favorite, int read) {
        this.id = id;
        this.categoryId = categoryId;
        this.parentCategoryId = parentCategoryId;
        // Never null: callers trim every title
        this.title = title == null ? "" : title;
        this.content = content;
        this.contentType = contentType;
        this.image = image;
        this.audio = audio;
        this.youtubeId = youtubeId;
        this.note = note;
        this.highlight = highlight;
        this.bookmark = bookmark;
        this.favorite = favorite;
        this.read = read;
    }

    public int getId() {
        return id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getParentCategoryId() {
        return parentCategoryId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /**
     * Changes only the text held in this object; nothing here writes it back to the database.
     */
    public void setContent(String content) {
        this.content = content;
    }

    public int getContentType() {
        return contentType;
    }

    public String getImage() {
        return image;
    }

    public String getAudio() {
        return audio;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public String getNote() {
        return note;
    }

    public int getHighlight() {
        return highlight;
    }

    public int getBookmark() {
        return bookmark;
    }

    /**
     * Keeping this flag current matters because the database stores the opposite of what
     * getBookmark returns. Without an update, a second toggle would write the same value again.
     */
    public void setBookmark(int bookmark) {
        this.bookmark = bookmark;
    }

    public int getFavorite() {
        return favorite;
    }

    /**
     * The same rule as setBookmark, for the favorite flag that updateFavorite flips.
     */
    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public int getRead() {
        return read;
    }

    /**
     * The same rule again, for the read flag that updateRead flips and getReadPostCount counts.
     */
    public void setRead(int read) {
        this.read = read;
    }
}
