/*
 * Serializable entity for an employer: a nullable id plus a title and two image strings, a full
 * one and a small one. The one-argument constructor leaves everything but the id null. EmployerDao
 * stores it in the database, and a Vacancy holds one.
 */
package com.galvidex.android.model;

import java.io.Serializable;

/**
 * Entity mapped to table EMPLOYER (see EmployerDao).
 */
public class Employer implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized employers readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 3308219637316459106L;

    private Long id;
    private String title;
    private String image;
    private String imageSmall;

    public Employer(Long id) {
        this.id = id;
    }

    public Employer(Long id, String title, String image, String imageSmall) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.imageSmall = imageSmall;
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public void setImageSmall(String imageSmall) {
        this.imageSmall = imageSmall;
    }

}
