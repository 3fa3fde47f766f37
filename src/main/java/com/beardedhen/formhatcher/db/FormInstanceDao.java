/*
 * Persists FormInstance rows through ORMLite and keeps each instance's FormField rows, image synch
 * items and files in step with the row. add and update write the instance and its fields inside
 * one callBatchTasks call. delete removes fields, upload and download synch items, and files
 * before it removes the row itself. Reads through get, getAll(List) and getAllForUpload attach
 * each instance's fields from FormFieldDao and call initialise. Report summaries build raw SQL by
 * splicing a quoted status list for an InspectionBox into a shared count sub-select, and small
 * UpdateBuilder methods change one row's status or upload failure count by id.
 */
package com.beardedhen.formhatcher.db;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.builder.FieldsForOptionListBuilder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FormInstanceDao extends AbstractDao<FormInstance,Integer> {

    /**
     * The parenthesis is left open after reportLevel, and each user appends a comparison and ') '
     * such as ' = 0)'. One prefix therefore yields the counts of FormField rows at levels 0, 1 and
     * 2, which become critical_count, error_count and warning_count, for the instance aliased fi.
     */
    private static final String FORM_INSTANCE_SUB_SELECT = "(select count(*) from FormField ff where fi.id = ff.formInstance_id and ff.reportLevel";
    /**
     * A marker that String.replace swaps for the output of convertBoxToStatusList before a query
     * runs, so this text must not appear anywhere else in the SQL.
     */
    private static final String SQL_IN_PARAMS = "###IN PARAMS####";
    /**
     * Returns one row per FormInstance whose status is in the spliced list: the id followed by the
     * three counts. This matches the four-column check in getFormInstanceReportSummaries.
     */
    static final String REPORT_COUNTS_PER_INSTANCE_SQL = "select fi.id, " + FORM_INSTANCE_SUB_SELECT +" = 0) as critical_count, " + FORM_INSTANCE_SUB_SELECT + " = 1) as error_count, "
            + FORM_INSTANCE_SUB_SELECT + " = 2) as warning_count from FormInstance fi where fi.inspectionStatus in( " + SQL_IN_PARAMS + " )";
    /**
     * Grouped by inspectionStatus, so this gives one row per status in the box, with columns
     * record_count and the critical, error and warning counts summed over its instances.
     */
    static final String REPORT_COUNTS_AGGREGATE_SUMMARY_SQL = "select count(fi.id) as record_count, sum(" + FORM_INSTANCE_SUB_SELECT + " = 0)) as critical_count, sum(" + FORM_INSTANCE_SUB_SELECT + " = 1)) as error_count, sum("
            + FORM_INSTANCE_SUB_SELECT + " = 2)) as warning_count from FormInstance fi where fi.inspectionStatus in( " + SQL_IN_PARAMS + " ) group by inspectionStatus";
    static final String REPORT_COUNTS_AND_WHERE_SQL = "" + FORM_INSTANCE_SUB_SELECT + " = 0) as critical_count, " + FORM_INSTANCE_SUB_SELECT + " = 1) as error_count, "
            + FORM_INSTANCE_SUB_SELECT + " = 2) as warning_count from FormInstance fi where fi.inspectionStatus in( " + SQL_IN_PARAMS + " )";


    /**
     * Construct a FormInstanceDao
     *
     * @param context the context from which this DAO is being queried
     */
    public FormInstanceDao(Context context) {
        super(context);
    }




    @SuppressWarnings("unchecked")
    @Override
    protected Dao<FormInstance, Integer> getDAO(DatabaseHelper helper) throws SQLException {
        return helper.getDao(FormInstance.class);
    }

    /**
     * Names FormDatabaseHelper as the helper class this DAO works through.
     */
    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return FormDatabaseHelper.class;
    }


    @Override
    public FormInstance add(final FormInstance formInstance) throws SQLException {

        final Dao<FormInstance,Integer> dao = getDAO();

        try {

            // callBatchTasks runs the instance insert and the field inserts as one batch. Any
            // failure inside it reaches the catch below and is rethrown as an SQLException
            // carrying only the message.
            return dao.callBatchTasks(new Callable<FormInstance>() {

                @Override
                public FormInstance call() throws Exception {

                    FormFieldDao formFieldDao = new FormFieldDao(context);
                    FormInstance newFormInstance = dao.createIfNotExists(formInstance);
                    // The stored id is copied back onto the caller's object so addFields can link
                    // each field to the row. If createIfNotExists found an existing row, that
                    // row's id is the one used.
                    formInstance.setId(newFormInstance.getId());
                    formFieldDao.addFields( formInstance, formInstance.getFields().values() );

                    return newFormInstance;
                }
            });
        } catch (Exception e) {
            // Checked and unchecked failures alike become an SQLException with the same message
            // text.
            throw new SQLException(e.getMessage());
        }
    }

    @Override
    public void update( final FormInstance formInstance ) throws SQLException {

        final Dao<FormInstance,Integer> dao = getDAO();

        try {
            // The instance row and its fields are updated in one batch, as in add.
            dao.callBatchTasks(new Callable<Void>() {

                @Override
                public Void call() throws Exception {

                    FormFieldDao formFieldDao = new FormFieldDao(context);
                    dao.update(formInstance);
                    formFieldDao.updateFields( formInstance, formInstance.getFields().values() );

                    return null;
                }
            });
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

	/**
	 * An id with no matching row is ignored rather than raising. A found instance goes through the
	 * cascading delete below.
	 */
	public void delete(int formInstanceId) throws SQLException{
		FormInstance formInstance = get(Integer.valueOf(formInstanceId));
		
		if (formInstance != null){
			delete(formInstance);
		}
	}

    /**
     * Runs in this order: fields, upload and download synch items, files, then the row. A failure
     * deleting files is only logged, but an SQLException from an earlier step aborts before the
     * row is removed.
     */
    @Override
    public void delete( FormInstance formInstance ) throws SQLException {
        // delete the fields first
        new FormFieldDao(context).deleteFields(formInstance.getId());


        // then delete the synch items
        ImageSynchItemDao imageSynchItemDao = new ImageSynchItemDao(context);

        imageSynchItemDao.deleteAll(ImageSynchItem.SynchDirection.UPLOAD, formInstance.getId());
        imageSynchItemDao.deleteAll(ImageSynchItem.SynchDirection.DOWNLOAD, formInstance.getId());

        // then delete the files
        try{
            FormFiles.deleteFormFiles( context, formInstance.getId() );
        } catch( IOException ioe ){
            // leftover files are only logged, the record is still deleted
            Log.e(LogTags.logTag,"Error while deleting form instance files",ioe);
        }

        super.delete(formInstance);


    }


    /**
     * Each instance goes through the cascading delete(FormInstance) inside one batch, and a null
     * list deletes nothing. The explicit outer reference calls this class's delete(FormInstance)
     * override.
     */
    public void delete(final List<FormInstance> instances) throws SQLException {

        Dao<FormInstance,Integer> dao = getDAO();

        try{

            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (instances != null){
                        for (FormInstance instance : instances) {
                            FormInstanceDao.this.delete(instance);
                        }
                    }
                    return null;
                }
            });

        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    @Override
    /**
     * We should never be called
     * use getAll(List<FormListInstance>) which is scoped from the list view
     */
    public List<FormInstance> getAll(){
        throw new RuntimeException("FormInstanceDAO getAll() should never be called");
    }

    /**
     * Call this in place of the getAll(), which is used when populating the
     * form list view. We get the instances via the ids
     */
    public List<FormInstance> getAll(List<FormListInstance> formListInstances)
            throws SQLException {
        List<FormInstance> forms = new ArrayList<FormInstance>();
        List<Integer> ids = new ArrayList<Integer>();
        if (formListInstances != null) {
            for (FormListInstance flistInst : formListInstances) {
                ids.add(flistInst.getId());
            }
        }

        QueryBuilder<FormInstance, Integer> qb = getDAO().queryBuilder();
        // FormListInstance maps the same FormInstance table, so the ids of the list-view rows
        // select the same records, loaded here as full FormInstance objects.
        qb.where().in(FormListInstance.RECORD_ID_COLUMN, ids);
        forms = getDAO().query(qb.prepare());
        setFormInstanceFields( forms );
        return forms;
    }
    
    /**
     * FormInstances that are ready to be uploaded
     */
    public List<FormInstance> getAllForUpload()  throws SQLException {
        List<FormInstance> forms = new ArrayList<FormInstance>();
        QueryBuilder<FormInstance, Integer> qb = getDAO().queryBuilder();
        // Matches COMPLETED or UPLOADING rows. With ORMLite's default storage of enums as their
        // names, descending order lists UPLOADING rows before COMPLETED ones.
        qb.where().eq(FormListInstance.INSPECTION_STATUS_COLUMN,
                FormListInstance.InspectionStatus.COMPLETED)
                .or()
                .eq(FormListInstance.INSPECTION_STATUS_COLUMN,
                        FormListInstance.InspectionStatus.UPLOADING);
        qb.orderBy(FormListInstance.INSPECTION_STATUS_COLUMN, false);
        forms = getDAO().query(qb.prepare());
        // populate the fields
        setFormInstanceFields( forms );
        return forms;
    }

    public long getCount(FormListInstance.InspectionStatus... includeStatuses)
            throws SQLException {
        QueryBuilder<FormInstance, Integer> qb = getDAO().queryBuilder();
        // The cast makes the status array the varargs list of IN values.
        qb.setCountOf(true).where().in(FormListInstance.INSPECTION_STATUS_COLUMN, (Object[])includeStatuses);
        return getDAO().countOf(qb.prepare());
    }

    @Override
    public FormInstance get( Integer id ) throws SQLException {
        FormInstance formInstance = getDAO().queryForId(id);
        if (formInstance == null) {
            return null;  // no such row
        }
        // Fields are attached before initialise here, while setFormInstanceFields initialises
        // before it attaches fields, so the two read paths differ in that order.
        formInstance.addFields( new FormFieldDao(context).getFieldsForForm(formInstance.getId()) );
        formInstance.initialise();
        return formInstance;
    }

    private void setFormInstanceFields(List<FormInstance> formInstances) throws SQLException
    {
        if (formInstances != null){
            FormFieldDao formFieldDao = new FormFieldDao(context);
            for( FormInstance formInstance : formInstances ){
                formInstance.initialise();
                formInstance.addFields( formFieldDao.getFieldsForForm( formInstance.getId() ));
            }
        }
    }
    
    /**
     * Form report summaries for the form instances in the given box:
     * the number of fields with CRITICAL, ERROR and WARNING report levels
     */
    public List<FormReportSummary> getFormReportSummaries(FormListInstance.InspectionBox box) throws SQLException
    {
        // Stays null when no row matches, so callers receive null rather than an empty list.
        List<FormReportSummary> results = null;

        // For OUTBOX the list becomes 'COMPLETED','UPLOADING','ERROR','UPLOADED'. Grouping by
        // status then yields up to four rows, one for each of those statuses present in the table.
        String sql = REPORT_COUNTS_AGGREGATE_SUMMARY_SQL.replace(SQL_IN_PARAMS, convertBoxToStatusList(box));

        GenericRawResults<String[]> rawResults = getDAO().queryRaw(sql);

        // run a query to get the form report summaries
        if (rawResults != null){
            List<String[]> recordCountWarnings = rawResults.getResults();
            if (recordCountWarnings != null){
                for( String[] recordCountWarning : recordCountWarnings ){
                    // Rows without exactly four columns are skipped. The counts arrive as strings
                    // and are parsed with Integer.valueOf.
                    if (recordCountWarning.length == 4){
                        int recordCount = Integer.valueOf(recordCountWarning[0]);
                        int criticalCount = Integer.valueOf(recordCountWarning[1]);
                        int errorCount = Integer.valueOf(recordCountWarning[2]);
                        int warningCount = Integer.valueOf(recordCountWarning[3]);

                        if( results == null ){
                            results = new ArrayList<FormReportSummary>();
                        }

                        results.add( new FormReportSummary(recordCount, criticalCount, errorCount, warningCount));
                    }
                }
            }
            rawResults.close();
        }

        return results;
    }

   /**
    * Returns the distinct non-blank values stored in any FormField whose name is one of the fields
    * mapped to optionListName. No instance filter is applied, so values come from every instance
    * in the table. The option list's predefined values that are not already present are appended
    * after them.
    */
   public List<String> getCurrentOptionValues(Activity activity, FormInstance pFormInstance, String optionListName)
           throws Exception
    {
        List<String> results = null;
        // make a query to get the option value from the form field table
        // use the optionList -> dataSourceFields mapping to convert the option list name
        // to the set of fields to lookup
        FieldsForOptionListBuilder fieldsBuilder = new FieldsForOptionListBuilder(optionListName);
        // build fills in the field names for this instance. makePlaceholders throws if there are
        // none, so the option list must map to at least one field.
        fieldsBuilder.build(pFormInstance, false);
        String[] fieldNames = fieldsBuilder.getOptionListFieldNames();
        // convert the fieldName set to the string List
        String sql = "SELECT DISTINCT fieldValue " +
                " FROM FormField " +
                " WHERE fieldName IN (" + makePlaceholders(fieldNames.length) + ") " +
                " AND length(trim(fieldValue)) > 2 " ;

        // run a query to get the current option mappings
        GenericRawResults<String[]> rawResults = getDAO().queryRaw(sql, fieldNames);
        // Field names are bound as parameters, one per placeholder. Only values longer than two
        // characters after trimming come back: ' ab ' is excluded and 'abc' is included.
        if (rawResults != null){
            List<String[]> foundValues = rawResults.getResults();
            if (foundValues != null){
                // results stays null when rawResults or its row list is null, and in that case no
                // predefined values are added either.
                results = new ArrayList<String> (foundValues.size());
                for( String[] foundValue : foundValues ) {
                    if (foundValue.length == 1){
                        String restrictedValue = foundValue[0];
                        results.add(restrictedValue);
                    }
                }
                // add the predefined values of the option list
                OptionList predefinedList = InputHoundApplication.getInstance().getOptionList( context, pFormInstance.getFormLabel(),
                        optionListName);
				if (predefinedList != null){
					List<OptionListItem> predefinedOptions = predefinedList.getOptions();
                    for( OptionListItem predefinedOption : predefinedOptions ) {
                        String predefinedValue = predefinedOption.getValue();
                        // The contains check keeps database values first and appends the
                        // predefined ones without duplicates.
                        if (!results.contains(predefinedValue)){
                            results.add(predefinedValue);
                        }
                    }
                }
            }
            rawResults.close();
        }

        return results;
    }


    /**
     * Make a comma separated list of ? params for the sql
     * @param length the number of placeholders
     * @return "?,?,..."
     */
    private String makePlaceholders(int length) {
        if (length < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            // The capacity is exact: n placeholders plus n-1 commas. For example, length 3 gives
            // capacity 5 and "?,?,?".
            StringBuilder sb = new StringBuilder(length * 2 - 1);
            sb.append("?");
            for (int i = 1; i < length; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
	 * Form report summaries per form instance in the given box:
	 * the number of fields with CRITICAL, ERROR and WARNING report levels
	 */
	public List<FormInstanceReportSummary> getFormInstanceReportSummaries(FormListInstance.InspectionBox box) throws SQLException
	{
		List<FormInstanceReportSummary> results = null;

        // Uses the same splice as the aggregate query but without grouping, so each matching
        // instance gives its own row.
        String sql = REPORT_COUNTS_PER_INSTANCE_SQL.replace(SQL_IN_PARAMS, convertBoxToStatusList(box));

		// run a query to get the form report summaries
        GenericRawResults<String[]> rawResults = getDAO().queryRaw(sql);
		if (rawResults != null){
			List<String[]> recordCountWarnings = rawResults.getResults();
            if (recordCountWarnings != null) {
                for (String[] recordCountWarning : recordCountWarnings) {
                    if (recordCountWarning.length == 4) {
                        int formInstanceId = Integer.valueOf(recordCountWarning[0]);
                        int criticalCount = Integer.valueOf(recordCountWarning[1]);
                        int errorCount = Integer.valueOf(recordCountWarning[2]);
                        int warningCount = Integer.valueOf(recordCountWarning[3]);

                        if (results == null) {
                            results = new ArrayList<FormInstanceReportSummary>();
                        }

                        results.add(new FormInstanceReportSummary(formInstanceId, criticalCount, errorCount, warningCount));
                    }
                }
            }
			rawResults.close();
		}

        return results;
	}

    /**
     * Update the status of the inspection
     * @param id the id of the inspectionStatus update
     * @param newStatus the new status
     * @throws SQLException if the database cannot update the status
     */
    public void setStatus(Integer id, FormListInstance.InspectionStatus newStatus) throws SQLException {

        // Updates the status column directly, without loading the instance or touching its fields.
        UpdateBuilder<FormInstance,Integer> updateBuilder = getDAO().updateBuilder();
        updateBuilder.updateColumnValue(FormListInstance.INSPECTION_STATUS_COLUMN, newStatus).where().eq(FormListInstance.RECORD_ID_COLUMN, id);
        updateBuilder.update();
    }

    public void setStatusToUploaded(Integer id) throws SQLException {
        setStatus(id, FormListInstance.InspectionStatus.UPLOADED);
    }


    public void updateUploadFailureCount(Integer id, int uploadFailureCount) throws SQLException {
        UpdateBuilder<FormInstance,Integer> updateBuilder = getDAO().updateBuilder();
        updateBuilder.updateColumnValue(FormInstance.UPLOAD_FAILURE_COUNT_COLUMN, uploadFailureCount).where().eq(FormListInstance.RECORD_ID_COLUMN, id);
        updateBuilder.update();
    }

    public void resetUploadFailureCount(Integer id) throws SQLException {
        UpdateBuilder<FormInstance,Integer> updateBuilder = getDAO().updateBuilder();
        updateBuilder.updateColumnValue(FormInstance.UPLOAD_FAILURE_COUNT_COLUMN, 0).where().eq(FormListInstance.RECORD_ID_COLUMN, id);

        // setStatus runs its own UPDATE to COMPLETED first. The failure-count update built above
        // executes afterwards as a separate statement.
        setStatus(id, FormListInstance.InspectionStatus.COMPLETED);

        updateBuilder.update();
    }

    /**
     *
     * @param formLabel the metadata form
     * @return the number of instances using the given form
     * @throws SQLException
     */
    public long getInstanceCount( String formLabel ) throws SQLException {
        Dao<FormInstance, Integer> dao = getDAO();
        QueryBuilder<FormInstance, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq( FormListInstance.FORM_LABEL_COLUMN, formLabel );
        queryBuilder.setCountOf( true );
        return dao.countOf(queryBuilder.prepare());
    }
    
	/**
	 * Convert the box to a series of values for the Sql query
	 * @return "'item1','item2', ... "
	 */
    private String convertBoxToStatusList(FormListInstance.InspectionBox box)
	{
		// values() follows declaration order, so the list keeps the enum's order. INBOX gives
		// 'DOWNLOADED' and DRAFT gives 'DRAFT'.
		FormListInstance.InspectionStatus[] allStatuses = FormListInstance.InspectionStatus.values();
		String statusList = "";
		for( FormListInstance.InspectionStatus inspectionStatus : allStatuses){
			if(inspectionStatus.getBox() == box){
				if (statusList.length() > 0){
					statusList += ",";
				}
				statusList += "'" + inspectionStatus.toString() + "'";
			}
		}
		return statusList;
	}

    /**
     * Returns the largest existing id among rows with this form label, or -1 when the label has no
     * rows.
     */
    public int getNextId(String formLabel) throws SQLException {
        Dao<FormInstance, Integer> dao = getDAO();
        QueryBuilder<FormInstance, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq( FormListInstance.FORM_LABEL_COLUMN, formLabel );
        queryBuilder.orderBy(FormListInstance.RECORD_ID_COLUMN, false);
        queryBuilder.limit(1L);

        FormInstance result = dao.queryForFirst(queryBuilder.prepare());
        if(result != null){
            return result.getId();
        }
        return -1;  // no instance of this form yet
    }

    /**
     * A non-static inner class, so each instance needs an enclosing FormInstanceDao, as
     * getFormReportSummaries provides.
     */
    public class FormReportSummary extends ReportSummaryCounts
    {
        /**
         * The number of instances in one status group of the aggregate query.
         */
        private int recordCount;

        public FormReportSummary(int recordCount, int criticalCount, int errorCount, int warningCount)
        {
            super(criticalCount, errorCount, warningCount);
            this.recordCount = recordCount;
        }

        public int getRecordCount() {
            return recordCount;
        }
        
    }

    public class FormInstanceReportSummary extends ReportSummaryCounts
    {

        private int formInstanceId;


        public FormInstanceReportSummary(int formInstanceId, int criticalCount, int errorCount, int warningCount)
        {
        	super(criticalCount, errorCount, warningCount);
        	this.formInstanceId = formInstanceId;
        }
        
        public int getFormInstanceId() {
        	return formInstanceId;
        }

        public void setFormInstanceId(int formInstanceId) {
        	this.formInstanceId = formInstanceId;
        }


    }

    /**
     * Static, and holds only the three counts shared by both summary types.
     */
    public static class ReportSummaryCounts
    {

        private int criticalCount;

        private int errorCount;

        private int warningCount;

        public ReportSummaryCounts(int criticalCount, int errorCount, int warningCount)
        {
            this.criticalCount = criticalCount;
            this.errorCount = errorCount;
            this.warningCount = warningCount;
        }

        public int getCriticalCount() {
            return criticalCount;
        }

        public void setCriticalCount(int criticalCount) {
            this.criticalCount = criticalCount;
        }

        public int getErrorCount() {
			return errorCount;
		}

		public void setErrorCount(int errorCount) {
			this.errorCount = errorCount;
		}

		public int getWarningCount() {
            return warningCount;
        }

        public void setWarningCount(int warningCount) {
            this.warningCount = warningCount;
        }
    }

}
