/*
 * Reads and writes FormField rows through the FormDatabaseHelper database, almost always scoped to
 * one form instance by formInstance_id. List items are stored under names of the form
 * "name[index]…", and getDataListSize and getDataList find them with a LIKE prefix match.
 * updateFields replaces an instance's fields by deleting them all and then adding the new ones.
 * One overload of getFieldsForForm builds raw SQL with bound placeholders for a chosen set of
 * field names.
 */
package com.beardedhen.formhatcher.db;

import android.content.Context;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.beardedhen.formhatcher.form.listing.ListingField;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FormFieldDao extends AbstractDao<FormField, Integer>
{

	public FormFieldDao( final Context context )
	{
		super( context );
	}

	@Override
	protected Dao<FormField, Integer> getDAO( final DatabaseHelper helper ) throws SQLException
	{
		return helper.getDao( FormField.class );
	}

	@Override
	protected Class<? extends DatabaseHelper> getHelperClass( )
	{
		return FormDatabaseHelper.class;
	}

	/**
	 * Returns every field row of one instance, in whatever order the query yields.
	 */
	public List<FormField> getFieldsForForm( final int formInstanceId ) throws SQLException
	{
		final QueryBuilder<FormField, Integer> queryBuilder = this.getDAO().queryBuilder();
		queryBuilder.where().eq( FormField.FORM_INSTANCE_ID_COLOUMN, formInstanceId );
		return this.getDAO().query( queryBuilder.prepare() );
	}

	/**
	 * Builds the comma-separated "?" list for an SQL IN clause. For len 3 it gives "?,?,?" in a
	 * buffer sized 3*2-1 = 5.
	 */
	private String makePlaceholders( final int len )
	{
		if ( len < 1 )
		{
			// It will lead to an invalid query anyway ..
			throw new RuntimeException( "No placeholders" );
		}
		else
		{
			final StringBuilder sb = new StringBuilder( len * 2 - 1 );
			sb.append( "?" );
			for ( int i = 1; i < len; i++ )
			{
				sb.append( ",?" );
			}
			return sb.toString();
		}
	}

	/**
	 * Returns name/value pairs only; id, reportLevel and formId stay at their defaults. Throws on
	 * an empty listingFields, and returns null if the raw results or their list are null.
	 */
	public List<FormField> getFieldsForForm( final FormListInstance formInstance, final List<ListingField> listingFields ) throws SQLException
	{
		// The names are bound to the placeholders in list order. The array length must equal the
		// placeholder count.
		final String[] dataFields = new String[listingFields.size()];
		int i = 0;

		for ( final ListingField field : listingFields )
		{
			dataFields[i] = field.getDataFieldName();
			i++;
		}

		List<FormField> formFields = null;

		final String queryStr = "SELECT " + FormField.FORM_FIELD_NAME_COLOUMN
			+ ", " + FormField.FORM_FIELD_VALUE_COLOUMN
			+ " FROM " + "FormField"
			+ "  WHERE " + FormField.FORM_INSTANCE_ID_COLOUMN + " = " + formInstance.getId()
			+ " AND " + FormField.FORM_FIELD_NAME_COLOUMN + " IN ("
			+ makePlaceholders( listingFields.size() )
			+ ") ";

		final GenericRawResults<String[]> results = this.getDAO().queryRaw( queryStr, dataFields );

		if ( results != null )
		{
			final List<String[]> listValues = results.getResults();

			if ( listValues != null )
			{
				formFields = new ArrayList<FormField>( listValues.size() );

				for ( final String[] strings : listValues )
				{
					// Only rows with exactly the two selected columns become FormFields. Any other
					// row is skipped.
					if ( strings.length == 2 )
					{
						formFields.add( new FormField( strings[0], strings[1] ) );
					}
				}
			}

			// Closing releases the underlying cursor. It happens only when results is non-null.
			results.close();
		}

		return formFields;
	}

	public void updateFields( final FormInstance formInstance, final Collection<FormField> fields ) throws SQLException
	{
		// The delete must come first: addFields inserts new rows rather than updating old ones, so
		// reversing the order would remove the fields just added.
		this.deleteFields( formInstance.getId() );
		this.addFields( formInstance, fields );
	}

	public void addFields( final FormInstance formInstance, final Collection<FormField> fields ) throws SQLException
	{
		for ( final FormField field : fields )
		{
			// Each passed field is changed in place to point at formInstance before it is added.
			field.setFormInstance( formInstance );
			this.add( field );
		}
	}

	public void deleteFields( final int formInstanceId ) throws SQLException
	{
		final Dao<FormField, Integer> formFieldDao = this.getDAO();
		final DeleteBuilder<FormField, Integer> deleteBuilder = formFieldDao.deleteBuilder();
		deleteBuilder.where().eq( FormField.FORM_INSTANCE_ID_COLOUMN, formInstanceId );
		formFieldDao.delete( deleteBuilder.prepare() );
	}

	public long getDataListSize( final String dataArrayName, final Integer formInstanceId ) throws SQLException
	{
		long listLength;

		if ( formInstanceId != null )
		{
			final QueryBuilder<FormField, Integer> queryBuilder = this.getDAO().queryBuilder();
			// The LIKE pattern "items[%" matches "items[0]" and "items[12].x" but not "itemsX".
			// Each matching row is counted, so one list item stored in two rows counts twice.
			queryBuilder.setCountOf( true ).where().eq( FormField.FORM_INSTANCE_ID_COLOUMN, formInstanceId ).
				and().like( FormField.FORM_FIELD_NAME_COLOUMN, dataArrayName + "[%" );

			listLength = this.getDAO().countOf( queryBuilder.prepare() );
		}
		else
		{
			// With no instance id there can be no stored rows, so the size is 0.
			listLength = 0;
		}

		return listLength;
	}

	public List<FormField> getDataList( final String dataArrayName, final Integer formInstanceId ) throws SQLException
	{
		List<FormField> dataList = null;

		// A null id gives a null result, not an empty list.
		if ( formInstanceId != null )
		{
			final QueryBuilder<FormField, Integer> queryBuilder = this.getDAO().queryBuilder();
			queryBuilder.where().eq( FormField.FORM_INSTANCE_ID_COLOUMN, formInstanceId ).
				and().like( FormField.FORM_FIELD_NAME_COLOUMN, dataArrayName + "[%" );

			dataList = this.getDAO().query( queryBuilder.prepare() );
		}

		return dataList;
	}

	public List<FormField> getDataFieldNameList( final List<FormInstance> formInstances ) throws SQLException
	{
		List<FormField> dataList = null;

		if ( formInstances != null )
		{
			final List<Integer> formInstanceIds = new ArrayList<Integer>( formInstances.size() );

			for ( final FormInstance formInstance : formInstances )
			{
				formInstanceIds.add( formInstance.getId() );
			}

			// Only fieldName is selected, with DISTINCT. The returned FormFields carry names only,
			// one per distinct name across all the given instances. A null list returns null.
			final QueryBuilder<FormField, Integer> builder = this.getDAO().queryBuilder();
			builder.where().in( FormField.FORM_INSTANCE_ID_COLOUMN, formInstanceIds );

			dataList = builder.selectColumns( FormField.FORM_FIELD_NAME_COLOUMN ).distinct().query();
		}

		return dataList;
	}

}
