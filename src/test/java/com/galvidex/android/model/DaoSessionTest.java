/*
 * Builds a DaoSession over an in-memory SQLite database with the Employer and Category DAOs and a
 * Session identity scope, then checks that loads return the cached instances. After clear() the
 * same rows still load, but as new objects.
 */
package com.galvidex.android.model;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/** A DaoSession stores and loads Employer and Category rows; clear() drops only the cache. */
@RunWith(RobolectricTestRunner.class)
public class DaoSessionTest {
	@Test
	public void storesAndLoadsThroughItsDaosAndClearKeepsTheRows() {
		// A null path gives an in-memory database that is gone once it is closed.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		// false is greenDAO's ifNotExists flag, so the plain CREATE TABLE form is used on the
		// empty database.
		EmployerDao.createTable(db, false);
		CategoryDao.createTable(db, false);
		Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> configs = new HashMap<Class<? extends AbstractDao<?, ?>>, DaoConfig>();
		configs.put(EmployerDao.class, new DaoConfig(db, EmployerDao.class));
		configs.put(CategoryDao.class, new DaoConfig(db, CategoryDao.class));
		// The Session scope gives each session its own cache of entity objects by key.
		DaoSession session = new DaoSession(db, IdentityScopeType.Session, configs);

		// A null id lets the database assign the key, which insert writes back into acme.
		Employer acme = new Employer(null, "Acme", "acme.png", "acme_s.png");
		session.getEmployerDao().insert(acme);
		Category it = new Category(7L, "IT");
		session.insert(it);
		// Both loads come from the cache, so they return the very objects that were inserted.
		assertSame(acme, session.getEmployerDao().load(acme.getId()));
		assertSame(it, session.load(Category.class, 7L));

		session.clear();
		Employer loaded = session.getEmployerDao().load(acme.getId());
		// With the cache dropped, the row is read again into a new object with the same field
		// values.
		assertNotSame(acme, loaded);
		assertEquals("Acme|acme.png|acme_s.png", loaded.getTitle() + "|" + loaded.getImage() + "|" + loaded.getImageSmall());
		Category again = session.getCategoryDao().load(7L);
		assertNotSame(it, again);
		assertEquals("IT", again.getTitle());
		// A second session over the same database has its own cache, so its load returns yet
		// another object.
		assertNotSame(loaded, new DaoSession(db, IdentityScopeType.Session, configs).getEmployerDao().load(acme.getId()));
		db.close();
	}
}
