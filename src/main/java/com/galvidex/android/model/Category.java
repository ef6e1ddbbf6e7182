/*
 * Plain entity with a nullable id and a title, stored by CategoryDao; a null id is left unbound on
 * insert so the database assigns one.
 */
package com.galvidex.android.model;

/**
 * Entity mapped to table CATEGORY (see CategoryDao).
 */
public class Category {

    private Long id;
    private String title;

    public Category(Long id, String title) {
        this.id = id;
        this.title = title;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
