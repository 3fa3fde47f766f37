/*
 * A form being filled in or stored, carrying the persisted columns added to FormListInstance
 * (upload failure count, reinspection flag, wizard progress, generated id) along with in-memory
 * state. The full FormDefinition is not persisted. After an ORM load, initialise reloads it by
 * formLabel, and most methods here need it set first. Field values come from the inherited fields
 * map. The regex helpers read list sizes and expand "(fieldName)" export patterns from those
 * values. Option lists from the application are merged with values the DAO returns into a
 * per-instance autocomplete cache, and addAutoCompleteValue extends the same lists.
 */
package com.beardedhen.formhatcher.db;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.common.util.CompareUtils;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.j256.ormlite.field.DatabaseField;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormInstance extends FormListInstance implements Serializable
{

	public static final String GENERATED_ID_COLUMN = "generatedId";
	public static final String UPLOAD_FAILURE_COUNT_COLUMN = "uploadFailureCount";
	public static final String FORM_IS_REINSPECTION_COLUMN = "reinspection";

	private static final long serialVersionUID = 6867137864814619839L;
	private static String UNKNOWN_FIELD_NAME = "unknown_field_";
	private static Pattern FIELD_NAME_PATTERN;

	static
	{
		try
		{
			// Group 1 captures a name of letters, digits and underscores inside parentheses. In
			// "Insp_(siteName)_x" it captures siteName.
			FIELD_NAME_PATTERN = Pattern.compile( "[^(]*[(]([a-zA-Z0-9_]+)[)][^(]*" );
		}
		catch ( final Exception exception )
		{
			Log.e( LogTags.logTag, "Error initialising patterns in FormInstance", exception );
		}
	}

	/**
	 * Not a database column, so it is null after an ORM load until initialise or setDefinition
	 * runs.
	 */
	private FormDefinition definition;
	private boolean        initialisingForm = false;

	private boolean savingForm = false;

	private boolean validatingForm = false;

	/**
	 * Keyed by option list name. Lists are built once per instance and then handed out and
	 * extended in place.
	 */
	private Map<String, List<String>> autoOptionsCache = new HashMap<String, List<String>>();

	@DatabaseField( columnName = UPLOAD_FAILURE_COUNT_COLUMN )
	private int uploadFailureCount = 0;

	@DatabaseField( columnName = FORM_IS_REINSPECTION_COLUMN )
	private boolean reinspection = false;

	@DatabaseField
	private Integer currentWizardLimitIndex;

	@DatabaseField( columnName = GENERATED_ID_COLUMN )
	private String generatedId;

	public FormInstance( )
	{
		//empty constructor for ORMLITE
	}

	/**
	 * The wizard starts at tab index 0. generatedId is produced only when a context is supplied.
	 */
	public FormInstance( final Context context, final FormDefinition definition )
	{
		super( definition.getFormSummaryDefinition() );
		this.definition = definition;
		currentWizardLimitIndex = 0;

		if ( context != null )
		{
			this.generatedId = definition.getFormSummaryDefinition().getParsedFormId( context );
		}
	}

	/**
	 * Only definition and generatedId are copied here. uploadFailureCount, reinspection,
	 * currentWizardLimitIndex and the cache are private to this class, so they start at 0, false,
	 * null and empty.
	 */
	public FormInstance( final FormInstance formInstance )
	{
		super( formInstance );

		this.definition = formInstance.definition;
		this.generatedId = formInstance.generatedId;
	}

	public void submitInspection( )
	{
		this.inspectionStatus = InspectionStatus.COMPLETED;
	}

	public FormDefinition getDefinition( )
	{
		return definition;
	}

	public void setDefinition( final FormDefinition definition )
	{
		super.setDefinition( definition.getFormSummaryDefinition() );
		this.definition = definition;
	}

	/**
	 * Loads the definition named by formLabel and passes its summary to the superclass. On either
	 * exception the failure is logged and both stay as they were.
	 */
	public void initialise( )
	{
		try
		{
			definition = InputHoundApplication.getInstance().loadAppFormDefinition( formLabel );
			super.setDefinition( definition.getFormSummaryDefinition() );
		}
		catch ( final FileNotFoundException exception )
		{
			Log.e( LogTags.logTag, "Unable to read definition", exception );
		}
		catch ( final FormDefinitionManager.DefinitionException exception )
		{
			Log.e( LogTags.logTag, "Unable to parse definition", exception );
		}
	}

	/**
	 * Returns one more than the highest list index found among field names. With a null tab,
	 * fields "items[0].a" and "items[3].b" give 3+1 = 4. With no match, or an empty name, it
	 * returns -1+1 = 0.
	 */
	public long getDataListSize( final FormTab tab, final String dataArrayName )
	{
		long maxListIndex = -1;

		if ( !TextUtils.isEmpty( dataArrayName ) && this.getFieldsListValues() != null )
		{
			final String tabPrefix = tab != null && !TextUtils.isEmpty( tab.getTabId() ) ? tab.getTabId() + FormComponent.TAB_SECTION_SEPARATOR : "";
			final String searchPrefix = tabPrefix + dataArrayName;

			try
			{
				final Pattern fullFieldNamePattern = Pattern.compile( searchPrefix + "[\\[]([0-9]+)[\\]]" );

				Matcher matcher;
				int itemIndex;

				for ( final FormField formField : this.getFieldsListValues() )
				{
					matcher = fullFieldNamePattern.matcher( formField.getFieldName() );

					if ( matcher.find() && matcher.groupCount() == 1 )
					{
						itemIndex = Integer.valueOf( matcher.group( 1 ) );

						if ( itemIndex > maxListIndex )
						{
							maxListIndex = itemIndex;
						}
					}
				}
			}
			catch ( final Exception exception )
			{
				Log.e( LogTags.logTag, "Error initialising style patterns", exception );
			}
		}

		return maxListIndex + 1;
	}

	public boolean hasUncommittedChanges( final Context context, final FormInstance dbRecord )
	{
		// Starts as true, so a null field collection on either side counts as changed.
		boolean hasChanges = true;

		if ( this.getFields() != null && dbRecord.getFields() != null )
		{
			// In lite builds, each stored field is compared with the edited value of the same
			// name. Fields present only in the edit instance also count. Every difference is
			// logged instead of stopping at the first.
			if ( AppSettings.isLiteBuild( context ) )
			{
				String editFieldValue, dbFieldValue;

				hasChanges = false;

				Collection<FormField> fieldList = this.getFieldsListValues();

				for ( final FormField formField : dbRecord.getFieldsListValues() )
				{
					editFieldValue = this.getFieldValue( formField.getFieldName() );
					dbFieldValue = formField.getFieldValue();

					if ( !CompareUtils.areEqual( editFieldValue, dbFieldValue ) )
					{
						Log.d( LogTags.logTag, "****** Field " + formField.getFieldName() + " changed: " + dbFieldValue + " -> " + editFieldValue );
						hasChanges = true;
					}
				}

				//new fields in the edit instance
				for ( final FormField editFormField : fieldList )
				{
					if ( !dbRecord.containsField(  editFormField.getFieldName() ) )
					{
						Log.i( LogTags.logTag, "****** Field " + editFormField.getFieldName() + " Added" );
						hasChanges = true;
					}
				}
			}
			else
			{
				// Otherwise the whole collections are compared. FormField equality uses name and
				// value only, so a change of report level alone is not seen as a change.
				hasChanges = !this.getFields().equals( dbRecord.getFields() );
			}
		}
		else
		{
			Log.e( LogTags.logTag, "Called hasUncommittedChanges() with null fields collection." );
		}

		return hasChanges;
	}

	public String parseExportPattern( final Context context, final String rawPattern )
	{
		String parsedPattern = rawPattern;
		String matchPattern;
		String replacePattern;

		Matcher matcher = FIELD_NAME_PATTERN.matcher( parsedPattern );

		// Each pass replaces the first "(name)" left and scans on after the inserted value, so a
		// value that holds "(word)" itself is not read as a field name. With siteName shown as "Depot 4",
		// "Insp_(siteName)" becomes "Insp_Depot 4". An unknown field becomes
		// "Insp_unknown_field_siteName", and an empty display value becomes "".
		while ( matcher.find() && matcher.groupCount() == 1 )
		{
			matchPattern = matcher.group( 1 );

			if ( this.isInFieldList( matchPattern ) )
			{
				final FormComponent component = this.definition.getFormComponentForField( null, null, matchPattern );

				if ( component != null )
				{
					final String displayValue = component.getDisplayableFieldValue( context, this, matchPattern );

					// Both null and empty display values produce "", so the "(name)" is removed
					// from the pattern.
					if ( !TextUtils.isEmpty( displayValue ) )
					{
						replacePattern = displayValue;
					}
					else
					{
						replacePattern = "";
					}
				}
				else
				{
					replacePattern = UNKNOWN_FIELD_NAME + matchPattern;

					Log.e( LogTags.logTag, "Component not found for " + matchPattern + " in ReportFilenamePattern" );
				}
			}
			else
			{
				replacePattern = UNKNOWN_FIELD_NAME + matchPattern;

				Log.e( LogTags.logTag, "Field name " + matchPattern + " in ReportFilenamePattern" );
			}

			// the "(name)" just matched, brackets included
			final int at = matcher.start( 1 ) - 1;
			parsedPattern = parsedPattern.substring( 0, at ) + replacePattern + parsedPattern.substring( matcher.end( 1 ) + 1 );

			//scan the rest of the updated pattern
			matcher = FIELD_NAME_PATTERN.matcher( parsedPattern );
			matcher.region( at + replacePattern.length(), parsedPattern.length() );
		}

		return parsedPattern;
	}

	public boolean isInitialisingForm( )
	{
		return initialisingForm;
	}

	public void setInitialisingForm( final boolean initialisingForm )
	{
		this.initialisingForm = initialisingForm;
	}

	public boolean isSavingForm( )
	{
		return savingForm;
	}

	public void setSavingForm( final boolean savingForm )
	{
		this.savingForm = savingForm;
	}

	public boolean isValidatingForm( )
	{
		return validatingForm;
	}

	public void setValidatingForm( final boolean validatingForm )
	{
		this.validatingForm = validatingForm;
	}

	/**
	 * Returns null when the component has no data field name. Otherwise it looks up the value
	 * under the full name for the list index, which may be null if no value is stored.
	 */
	public ComponentValueField getField( final FormComponent component, final Long listIndex )
	{
		ComponentValueField componentField = null;

		final String dataFieldName = component.getDataFieldName();

		if ( !TextUtils.isEmpty( dataFieldName ) )
		{
			final String compFieldValue = this.getFieldValue( component.getFullDataFieldName( dataFieldName, listIndex ) );
			componentField = new ComponentValueField( dataFieldName, compFieldValue );
		}

		return componentField;
	}

	/**
	 * On a cache miss, it starts from the values the DAO returns for this instance and list, then
	 * appends option labels not already present. The result is cached, so later calls and
	 * addAutoCompleteValue share the same list. Needs definition to be set.
	 */
	public List<String> getAutoCompleteArray( final Activity context, final String optionListName ) throws Exception
	{
		List<String> columnOptions;

		if ( this.autoOptionsCache.containsKey( optionListName ) )
		{
			columnOptions = this.autoOptionsCache.get( optionListName );
		}
		else
		{
			final OptionList optionList = InputHoundApplication.getInstance().getOptionList( context, definition.getFormLabel(), optionListName );

			final FormInstanceDao formInstanceDao = new FormInstanceDao( context );
			columnOptions = formInstanceDao.getCurrentOptionValues( context, this, optionListName );

			if ( columnOptions == null )
			{
				columnOptions = new ArrayList<String>();
			}

			if ( optionList != null )
			{
				for ( final OptionListItem item : optionList.getOptions() )
				{
					if ( !columnOptions.contains( item.getLabel() ) )
					{
						columnOptions.add( item.getLabel() );
					}
				}
			}

			if ( columnOptions != null )
				this.autoOptionsCache.put( optionListName, columnOptions );
		}

		return columnOptions;
	}

	public void addAutoCompleteValue( final String optionListName, final String fieldValue )
	{
		// fieldValue must be non-null. Values of two characters or fewer are ignored: "ab" is
		// dropped and "abc" is kept. Duplicates are skipped.
		if ( fieldValue.length() > 2 )
		{
			if ( this.autoOptionsCache.containsKey( optionListName ) )
			{
				final List<String> values = this.autoOptionsCache.get( optionListName );

				if ( !values.contains( fieldValue ) )
				{
					values.add( fieldValue );
				}
			}
			else
			{
				final List<String> values = new ArrayList<>( 1 );

				values.add( fieldValue );

				this.autoOptionsCache.put( optionListName, values );
			}
		}
	}

	@Override
	public void setInspectionStatus( final InspectionStatus inspectionStatus )
	{
		this.inspectionStatus = inspectionStatus;
	}

	public void incrementUploadFailureCount( )
	{
		uploadFailureCount++;
	}

	public int getUploadFailureCount( )
	{
		return uploadFailureCount;
	}

	public boolean isReinspection( )
	{
		return reinspection;
	}

	public void setReinspection( final boolean isReinspection )
	{
		this.reinspection = isReinspection;
	}

	public Integer getCurrentWizardLimitIndex( )
	{
		return this.currentWizardLimitIndex;
	}

	/**
	 * A null index means the wizard filter is off, and then nothing changes. With 4 tabs, index 2
	 * becomes 3, which is at least 4-1, so it is set to null.
	 */
	public void incrementCurrentWizardLimitIndex( )
	{
		if ( this.currentWizardLimitIndex != null )
		{
			this.currentWizardLimitIndex++;

			//If moved to the last tab (currentWizardLimitIndex=size-1) then set currentWizardLimitIndex to null
			//to disable the wizard filter.
			if ( definition.getFormTabs() != null && this.currentWizardLimitIndex >= definition.getFormTabs().size() - 1 )
			{
				this.currentWizardLimitIndex = null;
			}
		}
	}

	public String getGeneratedId( )
	{
		return this.generatedId;
	}

	/**
	 * Needs definition to be set.
	 */
	public boolean hasCreateSection( )
	{
		return this.definition.hasCreateSection();
	}

	// get the fields to be implicitly copied to child form
	//Fields with a component flagged as Cloned will be implicitly copied
	public List<FormField> getFieldToCopyToChildForm( )
	{
		// Fields whose name has no component are logged and left out rather than copied.
		final List<FormField> fields = new ArrayList<>();

		for ( final FormField field : this.getFields().values() )
		{
			final String fieldName = field.getFieldName();

			final FormComponent component = this.definition.getFormComponentForField( null, null, fieldName );

			if ( component != null )
			{
				if ( component.isCloned() )
				{
					fields.add( field );
				}
			}
			else
			{
				Log.e( LogTags.logTag, "No component for : " + fieldName );
			}
		}

		return fields;
	}
}
