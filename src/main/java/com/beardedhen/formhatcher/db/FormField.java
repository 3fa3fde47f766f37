/*
 * One stored field of a form instance: a name, a string value, a report level kept as an enum
 * ordinal, and the id of the owning FormInstance in column formInstance_id. The column-name
 * constants are what the DAO queries use. Rows are built from a form component and its value, or
 * from a name and value directly. setFormInstance fills in the owner before the row is saved.
 * Equality and hashing use only name and value.
 */
package com.beardedhen.formhatcher.db;

import com.beardedhen.common.util.CompareUtils;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable( tableName = "FormField" )
public class FormField implements Serializable
{
	/**
	 * The prefix that marks a value as a file reference rather than plain text.
	 */
	private static final String FILE_PREFIX = "file://";

	public static final String FORM_FIELD_NAME_COLOUMN = "fieldName";
	public static final String FORM_FIELD_VALUE_COLOUMN = "fieldValue";
	public static final String FORM_FIELD_REPORT_LEVEL_COLOUMN = "reportLevel";
	public static final String FORM_INSTANCE_ID_COLOUMN = "formInstance_id";

	private static final long serialVersionUID = 1L;

	@DatabaseField( generatedId = true )
	private int     id;

	@DatabaseField
	private String fieldName;

	@DatabaseField
	private String fieldValue;

	@DatabaseField
	private int reportLevel = ReportLevel.NO_PROBLEM.ordinal();

	/**
	 * Stays null until setFormInstance is called with a non-null instance.
	 */
	@DatabaseField( columnName = FORM_INSTANCE_ID_COLOUMN )
	private Integer formId;

	public FormField( )
	{

	}

	/**
	 * The stored name is the component's full data field name for the given list index, so list
	 * items get distinct names.
	 */
	public FormField( final FormComponent formComponent, final ComponentValueField componentField, final Long listIndex )
	{
		this.fieldName = formComponent.getFullDataFieldName( listIndex );
		this.fieldValue = componentField.getFieldValue();
		this.reportLevel = componentField.getReportLevel().ordinal();
	}

	public FormField( final String fieldName, final String fieldValue )
	{
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}

	public FormField( final String fieldName, final String fieldValue, final int reportLevel )
	{
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
		this.reportLevel = reportLevel;
	}

	public int getId( )
	{
		return id;
	}

	public void setId( final int id )
	{
		this.id = id;
	}

	public String getFieldName( )
	{
		return fieldName;
	}

	public void setFieldName( final String fieldName )
	{
		this.fieldName = fieldName;
	}

	public String getFieldValue( )
	{
		return fieldValue;
	}

	public void setFieldValue( final String fieldValue )
	{
		this.fieldValue = fieldValue;
	}

	/**
	 * Turns the stored ordinal back into a constant by linear search. An ordinal that no constant
	 * has, such as 99, yields INVALID_VALUE.
	 */
	public ReportLevel getReportLevel( )
	{
		ReportLevel targetLevel = ReportLevel.INVALID_VALUE;

		for ( final ReportLevel level : ReportLevel.values() )
		{
			if ( level.ordinal() == this.reportLevel )
			{
				targetLevel = level;
				break;
			}
		}

		return targetLevel;
	}

	public void setReportLevel( final ReportLevel reportLevel )
	{
		this.reportLevel = reportLevel.ordinal();
	}

	/**
	 * A null instance leaves any earlier formId as it was.
	 */
	public void setFormInstance( final FormInstance formInstance )
	{
		if ( formInstance != null )
			this.formId = formInstance.getId();
	}

	public boolean isValueFile( )
	{
		return fieldValue != null && fieldValue.startsWith( FILE_PREFIX );
	}

	@Override
	public boolean equals( final Object obj )
	{
		boolean equal;

		if ( this == obj )
		{
			equal = true;
		}
		else if ( obj == null )
		{
			equal = false;
		}
		else if ( this.getClass() != obj.getClass() )
		{
			equal = false;
		}
		else
		{
			// id, reportLevel and formId are ignored. Two fields named "a" with value "1" are
			// equal even when they belong to different forms or carry different report levels.
			final FormField formField = ( FormField ) obj;
			equal = CompareUtils.areEqual( formField.fieldName, this.fieldName )
				&& CompareUtils.areEqual( formField.fieldValue, this.fieldValue );
		}

		return equal;
	}

	@Override
	public int hashCode( )
	{
		// by name and value, as equals
		return 31 * ( fieldName == null ? 0 : fieldName.hashCode() ) + ( fieldValue == null ? 0 : fieldValue.hashCode() );
	}

}
