/*
 * Builds one database session holding the employer and category data-access objects, each with its
 * own copy of the shared configuration and an identity scope of the requested type. Each copy gets
 * its scope initialised, so the scope belongs to this session, and clear empties both scopes at
 * once.
 */
package com.galvidex.android.model;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig employerDaoConfig;
    private final DaoConfig categoryDaoConfig;

    private final EmployerDao employerDao;
    private final CategoryDao categoryDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for both DAO classes; a missing entry makes get return null
        // and the clone call throw NullPointerException.
        employerDaoConfig = daoConfigMap.get(EmployerDao.class).clone();
        employerDaoConfig.initIdentityScope(type);

        categoryDaoConfig = daoConfigMap.get(CategoryDao.class).clone();
        categoryDaoConfig.initIdentityScope(type);

        employerDao = new EmployerDao(employerDaoConfig, this);
        categoryDao = new CategoryDao(categoryDaoConfig, this);

        // Registering maps each entity class to its DAO, so the generic methods of the base
        // session can find it.
        registerDao(Employer.class, employerDao);
        registerDao(Category.class, categoryDao);
    }
    
    public void clear() {
        employerDaoConfig.getIdentityScope().clear();
        categoryDaoConfig.getIdentityScope().clear();
    }

    public EmployerDao getEmployerDao() {
        return employerDao;
    }

    public CategoryDao getCategoryDao() {
        return categoryDao;
    }

}
