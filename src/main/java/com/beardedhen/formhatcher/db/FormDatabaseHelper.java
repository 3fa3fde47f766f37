/*
 * Maps the form app's SQLite file name and schema version to its ORMLite entity classes, and
 * migrates older schemas. getEntities hands the base helper the seven table classes. When an
 * existing database has a lower version, onUpgrade runs every step whose threshold lies above the
 * old version, in ascending order. A database at version 1 therefore gets all the steps. Each step
 * has its own try block, so a step that throws is logged and the steps after it still run.
 */
package com.beardedhen.formhatcher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.beardedhen.common.db.DatabaseHelper;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.idtoken.FormRecord;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FormDatabaseHelper extends DatabaseHelper
{

	private static final String DATABASE_NAME = "formHatcher.db";
	/**
	 * Raising this number makes onUpgrade run on installs holding an older file. A new schema
	 * change needs a matching "oldVersion < N" block at the end of onUpgrade.
	 */
	private static final int    DATABASE_VERSION = 9;

	public FormDatabaseHelper( final Context context )
	{
		super( context, DATABASE_NAME, DATABASE_VERSION );
	}

	/**
	 * The base helper receives these classes as the full set of mapped tables. A new entity must
	 * be added here and also given a createTable step in onUpgrade.
	 */
	@Override
	protected List<Class<?>> getEntities()
	{
		final List<Class<?>> entities = new ArrayList<Class<?>>( );

		entities.add( FormInstance.class );
		entities.add( FormField.class );
		entities.add( OptionList.class );
		entities.add( OptionListItem.class );
		entities.add( ImageSynchItem.class );
		entities.add( FormRecord.class );
		entities.add( ErrorLog.class );

		return entities;
	}

	@Override
	public void onUpgrade( final SQLiteDatabase db, final ConnectionSource connection, final int oldVersion, final int newVersion )
	{
		super.onUpgrade( db, connection, oldVersion, newVersion );

		// Every step below tests only oldVersion, never newVersion. Going from 3 to 9 runs the
		// steps for 4, 6, 7, 8 and 9.
		if ( oldVersion < 2 )
		{
			try
			{
				TableUtils.createTable( connectionSource, FormRecord.class );
			}
			catch ( final SQLException exception )
			{
				Log.e( LogTags.logTag, "Failed to update database to version 2", exception );
			}

		}

		if ( oldVersion < 3 )
		{
			try
			{
				final Dao<ImageSynchItem, ?> imageSynchItemDao = this.getDao( ImageSynchItem.class );

				// ALTER TABLE leaves existing rows with NULL in the new columns.
				imageSynchItemDao.executeRaw( "ALTER TABLE 'ImageSynchItem' ADD COLUMN url STRING;" );
				imageSynchItemDao.executeRaw( "ALTER TABLE 'ImageSynchItem' ADD COLUMN dataFieldName STRING;" );
			}
			catch ( final SQLException exception )
			{
				Log.e( LogTags.logTag, "Failed to update database to version 3", exception );
			}
		}

		if ( oldVersion < 4 )
		{
			try
			{
				final Dao<FormInstance, ?> formInstanceDao = this.getDao( FormInstance.class );

				//add a column for the reinspection flag
				formInstanceDao.executeRaw( "ALTER TABLE 'FormInstance' ADD COLUMN reinspection INTEGER;" );

			}
			catch ( final SQLException exception )
			{
				Log.e( LogTags.logTag, "Failed to update database to version 4", exception );
			}
		}

		// No step exists for version 5 alone, so this block covers both 4→5 and 5→6.
		if ( oldVersion < 6 )
		{
			try
			{
				// The true flag ignores errors when a table is absent. Dropping and recreating
				// both option tables discards any rows stored in them.
				TableUtils.dropTable( connectionSource, OptionList.class, true );
				TableUtils.createTable( connectionSource, OptionList.class );

				TableUtils.dropTable( connectionSource, OptionListItem.class, true );
				TableUtils.createTable( connectionSource, OptionListItem.class );

				final Dao<FormInstance, ?> formInstanceDao = this.getDao( FormInstance.class );

				//add a column for the sequence number field
				formInstanceDao.executeRaw( "ALTER TABLE 'FormInstance' ADD COLUMN sequenceNumber INTEGER;" );

			}
			catch ( final SQLException exception )
			{
				Log.e( LogTags.logTag, "Failed to update database to version 5", exception );
			}
		}

		if ( oldVersion < 7 )
		{
			try
			{
				TableUtils.createTable( connectionSource, ErrorLog.class );
			}
			catch ( final SQLException exception )
			{
				Log.e( LogTags.logTag, "Failed to update database to version 7", exception );
			}
		}

		if ( oldVersion < 8 )
		{
			try
			{
				//add a column for the wizard of forms
				final Dao<FormInstance, ?> formInstanceDao = this.getDao( FormInstance.class );
				formInstanceDao.executeRaw( "ALTER TABLE 'FormInstance' ADD COLUMN currentWizardLimitIndex INTEGER;" );

			}
			catch ( final SQLException exception )
			{
				Log.e( LogTags.logTag, "Failed to update database to version 8", exception );
			}
		}

		// Both columns are added inside one try. If the first ALTER fails, the second is not
		// attempted.
		if ( oldVersion < 9 )
		{
			try
			{
				//add a column for the generated Item in option List item
				final Dao<OptionListItem, ?> optionListItemDao = this.getDao( OptionListItem.class );
				optionListItemDao.executeRaw( "ALTER TABLE 'OptionListItem' ADD COLUMN generatedItem BOOLEAN;" );

				//add a column for the generated id in FormInstance
				final Dao<FormInstance, ?> formInstanceDao = this.getDao( FormInstance.class );
				formInstanceDao.executeRaw( "ALTER TABLE 'FormInstance' ADD COLUMN generatedId STRING;" );
			}
			catch ( final SQLException exception )
			{
				Log.e( LogTags.logTag, "Failed to update database to version 9", exception );
			}
		}
	}

}
