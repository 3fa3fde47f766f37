/*
 * Stores one error report as a database row: a generated id, the time the report was made, and its
 * details flattened into one text block. Error reports are built from a map of details and read
 * back through the getters when sent.
 */
package com.beardedhen.formhatcher.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Map;

/**
 * A stored error report, mailed later by the error log mail service.
 */
@DatabaseTable(tableName = "ErrorLog")
public class ErrorLog {

    /**
     * Assigned by the database on insert and stays 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private Date timestamp;

    @DatabaseField
    private String payload;

    public ErrorLog() {
        // needed by ormlite
    }

    /**
     * @param params the report details, written as "key: value" lines; may be null
     */
    public ErrorLog(Map<String, String> params) {
        // Uses the time the report object was created, not when it is saved.
        this.timestamp = new Date();
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            // Lines follow the map's own iteration order. A null map gives an empty payload.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
            }
        }
        this.payload = builder.toString();
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getPayload() {
        return payload;
    }
}
