/*
 * Reads and writes option lists and their items through ORMLite, keyed by list name, in the
 * FormDatabaseHelper database. get assembles a list from the item DAO's stored rows. addAll
 * refreshes server-supplied items while keeping generated ones. addItem adds one item and first
 * makes sure the parent list row exists.
 */
package com.beardedhen.formhatcher.db;

import android.content.Context;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class OptionListDao extends AbstractDao<OptionList, String> {

    public OptionListDao(Context context) {
        super(context);
    }

    @Override
    protected Dao<OptionList, String> getDAO(DatabaseHelper helper) throws SQLException {
        return helper.getDao(OptionList.class);
    }

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return FormDatabaseHelper.class;
    }

    /**
     * The named list with its stored items, ordered by value. A list with no stored items has
     * an empty option list.
     */
    public OptionList get(String name) throws SQLException {
        // The name is used both as the new list's name and as the item query's filter, so the
        // items come only from rows stored under that name.
        return new OptionList(name, new OptionListItemDao(context).getAll(name));
    }

    /**
     * Stores lists received from the server: each list row is created or updated and its
     * non-generated items are replaced by the received ones.
     */
    public void addAll(final List<OptionList> optionLists) throws SQLException {
        // A null batch is a no-op. An empty list still runs an empty transaction.
        if (optionLists == null) {
            return;
        }
        // Fetched once, outside the loop, and reused for every list's delete and inserts.
        final Dao<OptionListItem, Integer> items = OpenHelperManager.getHelper(context, FormDatabaseHelper.class).getDao(OptionListItem.class);
        runBatchTransaction(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (OptionList optionList : optionLists) {
                    getDAO().createOrUpdate(optionList);

                    // Only this list's rows whose generated flag is false are deleted, so
                    // generated items survive every refresh. Example: stored A (generated) and B,
                    // received C, leaves A and C.
                    DeleteBuilder<OptionListItem, Integer> deleteBuilder = items.deleteBuilder();
                    deleteBuilder.where().eq(OptionListItem.OPTION_LIST_NAME_COLOUMN, optionList.getName())
                            .and().eq(OptionListItem.GENERATED_ITEM_COLOUMN, false);
                    deleteBuilder.delete();

                    for (OptionListItem item : optionList.getOptions()) {
                        // Each received item is tied to its list by name before it is created.
                        item.setOptionListName(optionList.getName());
                        items.create(item);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Stores one item (typed in by the user) in the named list, creating the list row if needed.
     */
    public void addItem(String optionListName, OptionListItem item) throws SQLException {
        getDAO().createIfNotExists(new OptionList(optionListName, null));
        item.setOptionListName(optionListName);
        new OptionListItemDao(context).add(item);
    }
}
