/*
 * The username is the primary key, so two records never share one. The password column has no
 * getter here and is set only through the constructor.
 */
package com.beardedhen.formhatcher.idtoken;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Remembered login credentials, one row per user name.
 */
@DatabaseTable(tableName = "FormRecord")
public class FormRecord {

    @DatabaseField(id = true)
    private String username;

    @DatabaseField
    private String password;

    public FormRecord() {
        // needed by ormlite
    }

    public FormRecord(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }
}
