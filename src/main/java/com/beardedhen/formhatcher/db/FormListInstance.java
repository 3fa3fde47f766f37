/*
 * Maps the FormInstance table for list views. ORMLite persists the id, form label, status, a UUID
 * instance id, the timestamps and the sequence number, while the summary definition and the
 * name-keyed field map live only in memory. InspectionStatus assigns each status to an
 * InspectionBox, and the DAO turns a box into SQL status lists. Instances sort by sequence number
 * with nulls last and are equal by database id. The copy constructor first builds a fresh draft
 * from the definition, then overwrites the id, label, UUID and timestamps from its source and
 * rebuilds the field map with new FormField objects.
 */
package com.beardedhen.formhatcher.db;

import android.util.Log;

import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Representation of a serialisable form instance in the
 * SQLite database.
 * This form should be loaded when a list view is required (i.e. list preview)
 */
@DatabaseTable(tableName = "FormInstance")
public class FormListInstance implements Serializable, Comparable<FormListInstance> {

	protected static final long serialVersionUID = 6867137864814619839L;

    // database column names for the fields being referenced directly in the DAO.
    // these should only be used in the queries
    public static final String INSPECTION_STATUS_COLUMN = "inspectionStatus";
    /**
     * The raw SQL in FormInstanceDao spells id and inspectionStatus out literally, so a rename
     * here must be repeated there.
     */
    public static final String RECORD_ID_COLUMN = "id";
    /**
     * The form label is stored in a column named definition.
     */
    public static final String FORM_LABEL_COLUMN = "definition";
    public final static String INSTANCE_SEQUENCE_NUMBER_COLUMN = "sequenceNumber";

	/**
	 * The box used to group inspection statuses
	 */
	public enum InspectionBox {

		/**
		 * The InBox will hold downloaded inspections
		 */
		INBOX,
		/**
		 * The DRAFT box will hold instances that are being filled in locally
		 */
		DRAFT,
		/**
		 * The OUTBOX will hold locally completed inspections awaiting upload to the back-end
		 */
		OUTBOX
	}

	/**
	 * Override compareTo() so we can sort the lists
	 */
	@Override
	public int compareTo(FormListInstance instance2) {
		// Nulls sort after any number: two nulls are equal, a null on this side gives 1, and a
		// null on the other side gives -1. For example, 3 against 7 gives -1 and null against 2
		// gives 1.
		int comparison = -1;
		if (this.sequenceNumber == null && instance2.sequenceNumber == null ){
			comparison = 0;
		} else
		if (this.sequenceNumber == null ){
			comparison = 1;
		} else
		// use a compareTo style comparison
		if (instance2.sequenceNumber == null || this.sequenceNumber < instance2.sequenceNumber){
			comparison = -1;
		} else if( this.sequenceNumber > instance2.sequenceNumber ){
			comparison = 1;
		} else {
			comparison = 0;
		}
		return comparison;
	};



        /**
         * Status of an inspection
         * These are used to determine locally in which queue the inspection is marked
         */
        public enum InspectionStatus {

            /**
             * This mapping drives convertBoxToStatusList: INBOX holds DOWNLOADED, DRAFT holds
             * DRAFT, and OUTBOX holds the other four statuses in the order declared here.
             */
            DOWNLOADED(InspectionBox.INBOX),
            DRAFT(InspectionBox.DRAFT),
            COMPLETED(InspectionBox.OUTBOX),
            UPLOADING(InspectionBox.OUTBOX),
            ERROR(InspectionBox.OUTBOX),
            UPLOADED(InspectionBox.OUTBOX);

            private InspectionBox box;

            InspectionStatus( InspectionBox box ){
                this.box = box;
            }

            public InspectionBox getBox(){
                return box;
            }

        }

	/**
	 * generatedId lets the database assign the id on insert. The id is null until then, which
	 * isNew reports.
	 */
	@DatabaseField(columnName = RECORD_ID_COLUMN, generatedId = true)
	protected Integer id;

    @DatabaseField(columnName = FORM_LABEL_COLUMN)
    protected String formLabel;

    // these are the fields which are necessary to load a form
    protected FormSummaryDefinition formSummaryDefinition;


	/**
	 * The status of the form instance
	 */
	@DatabaseField(columnName = INSPECTION_STATUS_COLUMN)
	protected InspectionStatus inspectionStatus = InspectionStatus.DRAFT;
	/**
	 * Serialised list which contains form inspection fields before they are persisted
	 */
	private LinkedHashMap<String, FormField> fieldsListMap;
	/**
	 * Set to a random UUID by the definition constructor and left null by the no-arg constructor.
	 */
	@DatabaseField
	private String formInstanceId = null;
	@DatabaseField
	private Date creationTimestamp = null;
	@DatabaseField
	private Date updateTimestamp = null;

	/**
	 * A nullable ordering key read by compareTo.
	 */
	@DatabaseField(columnName = INSTANCE_SEQUENCE_NUMBER_COLUMN)
	private Integer sequenceNumber = null;



	/**
	 * Editable only while the definition is not read-only and the status is DRAFT, COMPLETED or
	 * DOWNLOADED. UPLOADING, ERROR, UPLOADED and a null status all give false.
	 * formSummaryDefinition must be set, because it is dereferenced first.
	 */
	public boolean isEditable() {
        return !formSummaryDefinition.isReadOnly() && inspectionStatus != null &&
		     (inspectionStatus.equals(InspectionStatus.DRAFT) || inspectionStatus.equals(InspectionStatus.COMPLETED) || inspectionStatus.equals(InspectionStatus.DOWNLOADED));
	}

    /**
     * Used by ORMLite when it loads rows. It leaves the definition, field map and UUID null.
     */
    public FormListInstance(){}

    public FormListInstance( FormSummaryDefinition definition ){

        setDefinition(definition);
        inspectionStatus = InspectionStatus.DRAFT;

        // make a copy of just the form label
        formLabel = definition.getFormLabel();

        this.formSummaryDefinition = definition;
        formInstanceId = UUID.randomUUID().toString();
        creationTimestamp = new Date();
        updateTimestamp = creationTimestamp;

        this.fieldsListMap = new LinkedHashMap<String, FormField>();
    }

    public FormListInstance(FormListInstance fi) {
        // The delegated constructor runs first and sets a new UUID, new timestamps and an empty
        // map, and the assignments below then overwrite them from fi. inspectionStatus and
        // sequenceNumber are not copied, so they stay DRAFT and null.
        this(fi.formSummaryDefinition);
        this.id = fi.id;
        this.formLabel = fi.formLabel;
        this.formSummaryDefinition = fi.formSummaryDefinition;

        this.formInstanceId = fi.formInstanceId;
        this.creationTimestamp = fi.creationTimestamp;
        this.updateTimestamp = fi.updateTimestamp;

        // Relies on the map created by the delegated constructor being non-null.
        deepCopyFormFields(fi);
    }

    /**
     * Copies only names and values into new FormField objects, keyed by field name. Any other
     * state of the source fields is not carried over.
     */
    protected void deepCopyFormFields(final FormListInstance fi) {
        if (fi != null) {
            LinkedHashMap<String, FormField> sourceMap = fi.fieldsListMap;
            if (sourceMap != null) {
                String name;
                String value;

                Collection<FormField> fieldsListValues = sourceMap.values();
                for (FormField field : fieldsListValues) {
                    name = null;
                    if(field.getFieldName() != null){
                        name = new String(field.getFieldName());
                    }
                    value = null;
                    if(field.getFieldValue() != null){
                        value = new String(field.getFieldValue());
                    }
                    this.fieldsListMap.put(name, new FormField(name, value));
                }
            }
        } else {
            Log.e(LogTags.logTag, "Deep copy called with no instance");
        }
    }
    
    public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
    
    public boolean isNew() {
        return id == null;
    }

    public void setFormInstanceId(String formInstanceId) {
		this.formInstanceId = formInstanceId;
	}

    public FormSummaryDefinition getFormSummaryDefinition() {
        return formSummaryDefinition;
    }

    public void clearFields() {
        this.fieldsListMap = new LinkedHashMap<String, FormField>();
    }

    public LinkedHashMap<String, FormField> getFields() {
        return fieldsListMap;
    }

    /**
     * Creates the map lazily, so instances from the no-arg constructor can still take fields. A
     * field with the same name replaces the earlier one, and a null field is logged and dropped.
     */
    public void addField( final FormField field ){
        if(fieldsListMap == null){
            fieldsListMap = new LinkedHashMap<String, FormField>(1);
        }
        if(field == null){
            Log.e(LogTags.logTag,"Null field!");
        } else {
            fieldsListMap.put(field.getFieldName(),field);
        }
    }

    /**
     * fields must not be null, and each element goes through addField.
     */
    public void addFields( Collection<FormField> fields ){
        for( FormField field : fields ){
            addField( field );
        }
    }

    /**
     * Behaves exactly like addField: an existing field with the same name is replaced.
     */
    public void updateField( final FormField field ){
        addField(field);
    }

    // adds an incomplete form field - this will be populated on initialise
    public void addField( ComponentValueField valueField, FormComponent component, Long listIndex ){
        addField( new FormField(component, valueField, listIndex));
    }

    public void setDefinition( FormSummaryDefinition formSummaryDefinition ){
        this.formSummaryDefinition = formSummaryDefinition;
        if (formSummaryDefinition == null){
            Log.e(LogTags.logTag, "This exception happens when the formLabel has changed - clear the definitions");
        }

        // update this here since we have a field to take it from
        formLabel = this.formSummaryDefinition.getFormLabel();
    }

    public String getFieldValue(String dataFieldName) {
        String fieldValue = null;

        if (fieldsListMap != null){
            FormField field = fieldsListMap.get(dataFieldName);

            if( field != null ){
                fieldValue = field.getFieldValue();
            }
        }

        return fieldValue;
    }

    /**
     * Requires a non-null field map. A name mapped to a null value counts as absent.
     */
    public boolean containsField(String fieldName) {
        return fieldsListMap.get(fieldName) != null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FormListInstance other = (FormListInstance) obj;
        // Identity is the database id only, so two unsaved instances with null ids are equal.
        if (id == null ? other.id != null : !id.equals(other.id))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // by id, as equals
        return id == null ? 0 : id.hashCode();
    }

    public String getFormInstanceId() {
        return formInstanceId;
    }

    public Date getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Date creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public Date getUpdateTimestamp() {
		return updateTimestamp;
	}

	public void setUpdateTimestamp(Date updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

    public String getFormLabel() {
        return formLabel;
    }

    /**
     * Returns null rather than an empty collection when no map exists.
     */
    protected Collection<FormField> getFieldsListValues() {
        return fieldsListMap == null ? null : fieldsListMap.values();
    }

    protected boolean isInFieldList( String fieldName ){
        return fieldsListMap == null ? false : fieldsListMap.containsKey( fieldName );
    }
    
	public InspectionStatus getInspectionStatus() {
		return inspectionStatus;
	}

	public void setInspectionStatus(InspectionStatus inspectionStatus) {
		this.inspectionStatus = inspectionStatus;
	}

    public Integer getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(Integer sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

}
