/*
 * Maps Employer objects to rows of the EMPLOYER table for greenDAO. createTable builds the table,
 * and bindValues fills statements from an entity. readKey and both readEntity forms rebuild
 * objects from a cursor row, and updateKeyAfterInsert stores the generated row id back into the
 * entity. The four columns keep one order everywhere (0 id, 1 title, 2 image, 3 imageSmall), so a
 * new field must be added to Properties, the CREATE statement, bindValues and both readEntity
 * forms in that same order.
 */
package com.galvidex.android.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table EMPLOYER.
 */
public class EmployerDao extends AbstractDao<Employer, Long> {

    public static final String TABLENAME = "EMPLOYER";

    /**
     * Properties of entity Employer.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Image = new Property(2, String.class, "image", false, "IMAGE");
        public final static Property ImageSmall = new Property(3, String.class, "imageSmall", false, "IMAGE_SMALL");
    };

    public EmployerDao(DaoConfig config) {
        super(config);
    }

    public EmployerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column positions here must match the Properties ordinals, since reads go by position and
        // not by name.
        db.execSQL("CREATE TABLE " + constraint + "'EMPLOYER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TITLE' TEXT," + // 1: title
                "'IMAGE' TEXT," + // 2: image
                "'IMAGE_SMALL' TEXT);"); // 3: imageSmall
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Employer entity) {
        // Clearing first stops values bound by an earlier use of the statement from carrying over;
        // a null field is left unbound and stored as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }

        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(3, image);
        }

        String imageSmall = entity.getImageSmall();
        if (imageSmall != null) {
            // The bind index is the property ordinal plus one: imageSmall, ordinal 3, binds at 4.
            stmt.bindString(4, imageSmall);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Employer readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal: with offset 5, title comes from column 6
        // and imageSmall from column 8. A NULL column gives null rather than a default value.
        Employer entity = new Employer( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // image
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // imageSmall
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Employer entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setImage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImageSmall(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Employer entity, long rowId) {
        // Runs after an insert, so the entity carries the id SQLite generated when none was set.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Employer entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
