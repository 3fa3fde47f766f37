/*
 * Reads and removes OptionListItem rows through the AbstractDao base, which is bound here to
 * FormDatabaseHelper and to the ORMLite Dao for the entity. Items can be listed by option list
 * name or checked for any generated entries. clearUnusedOptionItem prunes them: inside one batch
 * transaction it runs a raw query for generated items whose value appears neither as a FormField
 * value nor as a FormInstance generated id, then drops each one from the application cache and
 * from the table.
 */
package com.beardedhen.formhatcher.db;

import android.content.Context;
import android.util.Log;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class OptionListItemDao extends AbstractDao<OptionListItem, Integer> {

    /**
     * Each result row comes back as [id, value] in strings; generatedItem is compared with 1, the
     * integer SQLite holds for true.
     */
    private static final String SELECT_UNUSED_GENERATED_OPTIONS = "select DISTINCT id, value " +
            "from OptionListItem " +
            "where " + OptionListItem.GENERATED_ITEM_COLOUMN + " = 1 " +
            "and " + OptionListItem.VALUE_COLOUMN + " not in (select fieldValue from FormField) " +
            "and " + OptionListItem.VALUE_COLOUMN + " not in (select generatedId from FormInstance)";

    public OptionListItemDao(Context context) {
        super(context);
    }

    @Override
    protected Dao<OptionListItem, Integer> getDAO(DatabaseHelper helper) throws SQLException {
        return helper.getDao(OptionListItem.class);
    }

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return FormDatabaseHelper.class;
    }

    public List<OptionListItem> getAll(String optionListName) throws SQLException {
        QueryBuilder<OptionListItem, Integer> query = getDAO().queryBuilder();
        query.where().eq(OptionListItem.OPTION_LIST_NAME_COLOUMN, optionListName);
        // Ordering is by the value column as text, so the values "10" and "9" come back as "10",
        // then "9".
        query.orderBy(OptionListItem.VALUE_COLOUMN, true);
        return query.query();
    }

    public boolean hasGeneratedOptions() throws SQLException {
        QueryBuilder<OptionListItem, Integer> query = getDAO().queryBuilder();
        query.where().eq(OptionListItem.GENERATED_ITEM_COLOUMN, true);
        // Returns true as soon as one generated row exists, because queryForFirst returns null
        // when nothing matches.
        return getDAO().queryForFirst(query.prepare()) != null;
    }

    public void clearUnusedOptionItem() throws SQLException {

        runBatchTransaction(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                GenericRawResults<String[]> rawResults = getDAO().queryRaw(SELECT_UNUSED_GENERATED_OPTIONS);

                if(rawResults != null) {

                    List<String[]> results = rawResults.getResults();
                    if (results != null) {

                        for (String[] result : results) {
                            // Rows that do not hold exactly the two selected columns are skipped.
                            if (result.length == 2) {
                                int id = Integer.valueOf(result[0]);
                                String value = result[1];
                                Log.e(LogTags.logTag, "Cache - Deleting: " + value);
                                // The cached value is cleared before the row is deleted; the
                                // entity is then reloaded by id because delete is given the item
                                // rather than its id.
                                InputHoundApplication.getInstance().clearOptionValue(value);
                                OptionListItem item = get(id);
                                delete(item);
                            }
                        }

                    }

                    rawResults.close();
                }

                return null;
            }
        });
    }
}
