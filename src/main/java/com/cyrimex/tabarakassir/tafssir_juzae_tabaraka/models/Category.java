/*
 * Holds one row of the categories table, filled once through the eight-argument constructor in the
 * column order of the database query. Only getters follow, so seeing a changed category means
 * querying it again. The 0/1 flags stay as int, as they are stored.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models;

/**
 * A category of posts. A parent id of 0 marks a main category; hasChildren 1 marks one that holds
 * sub-categories. postCount is the number of posts whose category or parent category it is.
 */
public class Category {
    private int id;
    private int parentId;
    private String title;
    private String description;
    private String image;
    private int type;
    private int hasChildren;
    private int postCount;

    /**
     * Leaves every number 0 and every string null, which reads as a main category with no children
     * and no posts.
     */
    public Category() {
    }

    public Category(int id, int parentId, String title, String description, String image,
                    int type, int hasChildren, int postCount) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.description = description;
        this.image = image;
        this.type = type;
        this.hasChildren = hasChildren;
        this.postCount = postCount;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public int getType() {
        return type;
    }

    public int getHasChildren() {
        return hasChildren;
    }

    public int getPostCount() {
        return postCount;
    }
}
