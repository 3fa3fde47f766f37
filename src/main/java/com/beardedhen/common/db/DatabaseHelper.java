/*
 * Base open helper that creates one ORMLite table for each entity class the subclass returns from
 * getEntities, when the database is first created. The name and version go straight to the
 * superclass with no cursor factory. A changed version calls onUpgrade, which does nothing here.
 */
package com.beardedhen.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Base ORMLite open helper: creates one table per entity named by the subclass. Schema upgrades
 * are left to the subclass, which runs its own "oldVersion < N" steps.
 */
public abstract class DatabaseHelper extends OrmLiteSqliteOpenHelper
{

	public DatabaseHelper( final Context context, final String databaseName, final int version )
	{
		super( context, databaseName, null, version );
	}

	/**
	 * @return the entity classes whose tables make up the database
	 */
	protected abstract List<Class<?>> getEntities();

	@Override
	public void onCreate( final SQLiteDatabase db, final ConnectionSource connection )
	{
		for ( final Class<?> entity : getEntities() )
		{
			try
			{
				// A failure stops creation at that entity and is rethrown unchecked after logging,
				// because onCreate cannot throw SQLException. Tables already created for earlier
				// entities are not removed here.
				TableUtils.createTable( connection, entity );
			}
			catch ( final SQLException exception )
			{
				Log.e( "FormHatcher", "Failed to create table for " + entity.getSimpleName(), exception );
				throw new RuntimeException( exception );
			}
		}
	}

	@Override
	public void onUpgrade( final SQLiteDatabase db, final ConnectionSource connection, final int oldVersion, final int newVersion )
	{
		// nothing in common: subclasses upgrade their own schema step by step
	}
}
