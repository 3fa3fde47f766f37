/*
 * Gives error log rows database access through the shared DAO base, opening the form database
 * helper and a DAO for ErrorLog keyed by its integer id.
 */
package com.beardedhen.formhatcher.db;

import android.content.Context;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class ErrorLogDao extends AbstractDao<ErrorLog, Integer> {

    public ErrorLogDao(Context context) {
        super(context);
    }

    @Override
    protected Dao<ErrorLog, Integer> getDAO(DatabaseHelper helper) throws SQLException {
        // The helper builds a DAO for the ErrorLog table, which the base class then uses.
        return helper.getDao(ErrorLog.class);
    }

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        // Points the base class at the form database, so this data shares its helper with the
        // other form DAOs.
        return FormDatabaseHelper.class;
    }
}
