/*
 * Gives FormRecord rows database access through the shared DAO base, keyed by a String id, using
 * the form database helper.
 */
package com.beardedhen.formhatcher.db;

import android.content.Context;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.beardedhen.formhatcher.idtoken.FormRecord;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class LoginCredentialsDAO extends AbstractDao<FormRecord, String> {

    public LoginCredentialsDAO(Context context) {
        super(context);
    }

    @Override
    protected Dao<FormRecord, String> getDAO(DatabaseHelper helper) throws SQLException {
        // The DAO is for FormRecord with String keys, matching the generic types of this class.
        return helper.getDao(FormRecord.class);
    }

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        // Uses the same database helper as the other form DAOs.
        return FormDatabaseHelper.class;
    }
}
