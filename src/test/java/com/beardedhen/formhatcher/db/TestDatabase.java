/*
 * Shuts down the ORMLite database for the current Robolectric application and clears ORMLite's
 * static state, so the next test starts over.
 */
package com.beardedhen.formhatcher.db;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;

import org.robolectric.RuntimeEnvironment;

/**
 * ORMLite keeps its open helper in a static field, which outlives one test's application and
 * database. Tests that touch the database call close() after each test.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    public static void close() {
        // Fetches the shared helper so that it can be closed.
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), FormDatabaseHelper.class);
        helper.close();
        // Clearing the static reference makes the next getHelper build a new helper for the next
        // test's application.
        OpenHelperManager.setHelper(null);
        // DAOs are cached against the old connection source; clearing the cache keeps them from
        // being reused.
        DaoManager.clearCache();
    }
}
