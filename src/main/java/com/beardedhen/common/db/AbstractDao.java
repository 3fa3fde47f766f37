/*
 * Base class for entity DAOs. Each public call fetches the open helper from OpenHelperManager
 * using the subclass's helper class, asks the subclass for the matching ORMLite Dao, and forwards
 * one operation to it. No Dao is kept in a field, so every call goes through getDAO(), and the
 * context must stay usable for as long as the object is used. runBatchTransaction wraps any
 * failure of the task that is not an SQLException in an SQLException, so callers handle one
 * exception type.
 */
package com.beardedhen.common.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base data access object over one ORMLite DAO. Subclasses name the helper class and fetch
 * their DAO from it; the helper is shared through OpenHelperManager.
 *
 * @param <T>  the entity type
 * @param <ID> the type of the entity's id
 */
public abstract class AbstractDao<T, ID>
{

	protected Context context;

	public AbstractDao( final Context context )
	{
		this.context = context;
	}

	protected abstract Dao<T, ID> getDAO( DatabaseHelper helper ) throws SQLException;

	protected abstract Class<? extends DatabaseHelper> getHelperClass();

	protected Dao<T, ID> getDAO() throws SQLException
	{
		return getDAO( OpenHelperManager.getHelper( context, getHelperClass() ) );
	}

	/**
	 * Inserts the entity.
	 * @return the same entity, now carrying its generated id
	 */
	public T add( final T entity ) throws SQLException
	{
		getDAO().create( entity );
		return entity;
	}

	public void update( final T entity ) throws SQLException
	{
		getDAO().update( entity );
	}

	public void delete( final T entity ) throws SQLException
	{
		getDAO().delete( entity );
	}

	public T get( final ID id ) throws SQLException
	{
		return getDAO().queryForId( id );
	}

	public List<T> getAll() throws SQLException
	{
		return getDAO().queryForAll();
	}

	public T getFirstEntry() throws SQLException
	{
		// Returns null when the table is empty. No ordering is set, so which row comes first is
		// left to the database.
		return getDAO().queryBuilder().queryForFirst();
	}

	/**
	 * Runs the task as one batch (a single transaction on Android).
	 */
	public <V> V runBatchTransaction( final Callable<V> task ) throws SQLException
	{
		try
		{
			return getDAO().callBatchTasks( task );
		}
		catch ( final SQLException exception )
		{
			throw exception;
		}
		catch ( final Exception exception )
		{
			// The cause is kept so the original stack trace survives. The message is copied as it
			// is, and it may be null.
			final SQLException sqlException = new SQLException( exception.getMessage() );
			sqlException.initCause( exception );
			throw sqlException;
		}
	}
}
