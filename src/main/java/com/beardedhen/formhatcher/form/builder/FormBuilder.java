/*
 * Builds the Android view tree for a form instance by filling in the template hooks of
 * BaseInstanceBuilder. A stack of ViewGroups decides placement: each hook adds its views to the
 * container on top and pushes or pops nested containers such as list layouts, row lists, rows and
 * columns. List containers become either card-style lists or tables with a header row. Lists that
 * are not fixed length get add and per-row options buttons, which can insert or delete entries
 * after the build. Every field view with a data name is recorded in build order, and that record
 * drives formula dependencies, moving focus to the next deferred field and filling fields from a
 * QR scan. Hide rules are applied only once the whole form has been built.
 */
package com.beardedhen.formhatcher.form.builder;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beardedhen.common.util.ActivityHelper;
import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.attributes.FieldFormula;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.Label;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.view.FieldViewFactory;
import com.beardedhen.formhatcher.view.FormComponentView;
import com.beardedhen.formhatcher.view.FormRowView;
import com.beardedhen.formhatcher.ui.dialog.RowOptionsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.regex.Pattern;

public class FormBuilder extends BaseInstanceBuilder {
	
	/**
	 * Insertion position passed to addView, meaning append after the last child.
	 */
	private static final int ADD_TO_END = -1;

    /**
     * Separators for splitting a scanned QR string and the form's QR field format; both are split
     * as literal text, and position i of one matches position i of the other.
     */
    public static final String QR_DATA_SEPARATOR = "|";
    public static final String QR_FORMAT_SEPARATOR = "|";

    /**
     * Containers in nesting order; the top is where the next hook adds its views, and the root
     * container stays at the bottom for the whole build.
     */
    private Stack<ViewGroup> rowContainerStack;
	private FragmentActivity activity;
    private ViewGroup container;

	private LayoutInflater inflater;
	private FieldViewFactory factory;
    /**
     * Definition of the list container being built, or null outside one; the table-format checks
     * in the row and component hooks read it.
     */
    private RowDefinition listContainerDefinition;
	/**
	 * Next unused list index per data array name, raised past each built or inserted entry;
	 * deleting never lowers it, so an inserted entry never reuses an index this builder has handed
	 * out.
	 */
	private Map<String, Long> listNextIndex = new HashMap<String, Long>();
    /**
     * Field views keyed by full data field name, in the order they were built, which is the order
     * moveToNextField walks.
     */
    private LinkedHashMap<String, FormComponentView<?>> fieldViewLookup = new LinkedHashMap<String, FormComponentView<?>>();

	private FormComponentView.GuidanceListener guidanceListener;
	private FormComponentView.FormListener fieldStatusChangedListener;

    /**
     * Rows with a hide rule, collected during the build so the rules can be applied once all
     * values are in place.
     */
    private List<FormRowView> rowsWithRules = new ArrayList<FormRowView>();

    /**
     * Actions offered for a list entry, each with a label string resource and an optional
     * confirmation string resource that is null when no confirmation is set.
     */
    public enum RowEditOption{
    	INSERT_ROW 	(R.string.form_table_insert, null), 
    	DELETE_ROW 	(R.string.form_table_delete_row, R.string.general_are_you_sure); 
    	
    	private int labelResId;
    	private Integer confirmRedId;
    	RowEditOption(int labelId, Integer confirmRedId){
    		this.labelResId = labelId;
    		this.confirmRedId = confirmRedId;
    	}

		public int getLabelResId() {
			return labelResId;
		}
		public Integer getConfirmRedId() {
			return confirmRedId;
		}
    }

    public FormBuilder(FragmentActivity activity, FormInstance formInstance, ViewGroup formContainer,
                       FormComponentView.GuidanceListener guidanceListener,
                       FormComponentView.FormListener fieldStatusChangedListener) {
        this.activity = activity;
        this.container = formContainer;
        this.guidanceListener = guidanceListener;
        this.fieldStatusChangedListener = fieldStatusChangedListener;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory = new FieldViewFactory(activity, inflater);
        rowContainerStack = new Stack<ViewGroup>();
    }
    
    @Override
    protected void preBuildForm() {
    	// The root form container is the bottom of the stack, and postBuildForm expects it to be
    	// the only entry left.
    	rowContainerStack.push(container);
        formInstance.setInitialisingForm(true);                     // don't update dependent fields while initialising values
    }

    @Override
    protected void postBuildForm() {
        // Any other size means a push or pop went unmatched; the form then stays in initialising
        // mode and no hide rules are applied.
        if (rowContainerStack.size()!=1) {
            Log.e(LogTags.logTag, "FormBuilder error - rowContainerStack size = " + String.valueOf(rowContainerStack.size()));
        } else {
            rowContainerStack.pop();
            formInstance.setInitialisingForm(false);
            for (FormRowView formRow : rowsWithRules) { // need to trigger rules only when all data has been initialised
                formRow.applyHideRule(formInstance);
            }
        }
    }

    @Override
    protected void preBuildTab(FormTab formTab, boolean firstTab) {}	// not used in this builder
    
    @Override
    protected void preBuildRowContainer() {
		// Adds the list layout to the current container and pushes it, so buildRowContainer can
		// find the layout's parts at the stack top.
		ViewGroup parentContainer = rowContainerStack.peek();
        ViewGroup listLayout = (ViewGroup) inflater.inflate(R.layout.form_list, parentContainer, false);
        parentContainer.addView(listLayout);
        rowContainerStack.push(listLayout);
    }

	@Override
	protected void buildRowContainer(FormTab formTab, RowDefinition listContainer){
		// Kept until postBuildRowContainer so that rows and components built inside this list know
		// whether it is a table.
		listContainerDefinition = listContainer;

        ViewGroup listLayout = rowContainerStack.peek();
        ViewGroup headerContainer = (ViewGroup) listLayout.findViewById(R.id.list_container);
		final ViewGroup rowListContainer = (ViewGroup) listLayout.findViewById(R.id.row_list_container);
        final FontAwesomeText addButton = (FontAwesomeText) listLayout.findViewById(R.id.form_list_add_button);
        // The tab and definition are stored on the row list view so later inserts, from the add
        // button or performRowAction, can rebuild entries of this list.
        rowListContainer.setTag(R.id.FormTab, formTab);
        rowListContainer.setTag(R.id.RowDefinition, listContainer);

        if  (rowListContainer==null || addButton==null) {
            Log.e(LogTags.logTag, "Invalid view passed for buildRowContainer()");
        }

        if (listContainer.getLayoutFormat()==RowDefinition.ListLayoutFormat.table) {
			// Headers come from the components of the first row definition, so a table list needs
			// at least one row.
			RowDefinition firstRow = listContainer.getRows().get(0);
			ViewGroup tableHeader = (ViewGroup) listLayout.findViewById(R.id.table_header);
			ViewGroup headerCellContainer = (ViewGroup) listLayout.findViewById(R.id.table_header_cell_container);
			tableHeader.setVisibility(View.VISIBLE);
			for (RowComponent component : firstRow.getComponents()) {
				View headerCell = inflater.inflate(R.layout.table_header_cell, headerCellContainer, false);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				Integer componentWeight = component.getLayoutWeight(); 						// include width in column header
				if (componentWeight==null) {
					componentWeight = activity.getResources().getInteger(R.integer.field_weighting);
				}
				// Zero width with a weight lets the header cells share the row by weight; for
				// example, weights 1 and 2 give columns of one third and two thirds.
				lp.width = 0;
				lp.weight = componentWeight;
				headerCell.setLayoutParams(lp);

				TextView label = (TextView) headerCell.findViewById(R.id.label);
				// Only Label components supply header text; any other component shows a question
				// mark.
				label.setText((component instanceof Label) ? ((Label)component).getLabel() : "?");
				headerCellContainer.addView(headerCell, lp);
			}
		} else {                                                            // not a table format
			headerContainer.setBackgroundColor(headerContainer.getResources().getColor(R.color.form_list_border));
			headerContainer.setPadding(0, 0, 0, 0);
		}

		// show add button if required for record lists with variable number of instances of each entry
		if (!listContainerDefinition.isFixedLength()) {
            listLayout.findViewById(R.id.button_space).setVisibility(View.VISIBLE);
            addButton.setTag(rowListContainer);
	    	addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performRowAction(null, RowEditOption.INSERT_ROW);
					FormTab tab = (FormTab) rowListContainer.getTag(R.id.FormTab);          // add row to end of this list
					RowDefinition listContainer = (RowDefinition) rowListContainer.getTag(R.id.RowDefinition);
					// Uses the next unused index for this array name, or 0 if no entry has been
					// built yet.
					long listIndexToInsert = (listNextIndex.containsKey(listContainer.getDataArrayName())) ? listNextIndex.get(listContainer.getDataArrayName()) : 0;
					insertNewRow(tab, listContainer, rowListContainer, listIndexToInsert, ADD_TO_END);
				}
			});
        } else {
            addButton.setVisibility(View.GONE);
        }
        // The row list container sits on top of the list layout, and postBuildRowContainer pops
        // both.
        rowContainerStack.push(rowListContainer);
    }
    
    @Override
    protected void postBuildRowContainer() {
    	// Pops the row list container, then the list layout pushed in preBuildRowContainer.
    	rowContainerStack.pop();
    	rowContainerStack.pop();
		listContainerDefinition = null;
    }
    
    @Override
    protected void addFormRow(FormTab formTab, RowDefinition rowContainer, long listIndex, boolean lastRow) {
		// Looks up the row list container from the stack top, which buildRowContainer left as that
		// container.
		ViewGroup rowListContainer = (ViewGroup) rowContainerStack.peek().findViewById(R.id.row_list_container);	// locate row container
		// Data name of this entry, built from the array name and index through DATA_LIST_FORMAT.
		String listName = String.format(FormComponent.DATA_LIST_FORMAT, rowContainer.getDataArrayName(), listIndex);

		if (!listContainerDefinition.isTableFormat()) {
			ViewGroup rowLayout = (ViewGroup) inflater.inflate(R.layout.form_list_row, rowListContainer, false);
			ViewGroup containerForFields = (ViewGroup) rowLayout.findViewById(R.id.list_entry_field_container);
			// Fields of this entry go into the entry's own field container while buildRows runs;
			// it is then popped so the stack top is the row list again.
			rowContainerStack.push(containerForFields);
			currentListName = listName;                                                    // currently rows inside ListContainer
			buildRows(formTab, rowContainer.getRows(), listIndex);
			// The next index for this array becomes one past this entry; for example, entries 0, 1
			// and 2 leave 3 for the next insert.
			listNextIndex.put(rowContainer.getDataArrayName(), listIndex + 1L);
			rowContainerStack.pop();                                // pop field container from stack

			// The row layout is stored on the button so the click handler can tag that row with a
			// fresh dialog id; performRowAction later finds the row by that tag with
			// findViewWithTag.
			FontAwesomeText optionsButton = (FontAwesomeText) rowLayout.findViewById(R.id.options_button);
			optionsButton.setTag(rowLayout);
			// include options button in this instance of the rowList if not fixed length
			if (!rowContainer.isFixedLength()) {
				optionsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewGroup rowLayout = (ViewGroup) v.getTag();
						if (rowLayout != null) {
							String dialogId = UUID.randomUUID().toString();
							rowLayout.setTag(dialogId);
							RowOptionsDialog.show(activity, dialogId);
						}
					}
				});
				optionsButton.setVisibility(View.VISIBLE);
			} else {
				optionsButton.setVisibility(View.GONE);
			}

			rowListContainer.addView(rowLayout);
			
        } else {                                                    // build table row

            // Table rows use the table row layout and cell container; the rest matches the list
            // branch.
            ViewGroup rowLayout = (ViewGroup) inflater.inflate(R.layout.form_table_row, rowListContainer, false);
            ViewGroup containerForFields = (ViewGroup) rowLayout.findViewById(R.id.table_row_cell_container);
            rowContainerStack.push(containerForFields);
            currentListName = listName;                                                    // currently rows inside ListContainer
            buildRows(formTab, rowContainer.getRows(), listIndex);
            listNextIndex.put(rowContainer.getDataArrayName(), listIndex+1L);
            rowContainerStack.pop();                                // pop field container from stack

            // Same tagging as in the list branch: the dialog id set on the row is what
            // performRowAction searches for.
            FontAwesomeText optionsButton = (FontAwesomeText) rowLayout.findViewById(R.id.options_button);
            optionsButton.setTag(rowLayout);
            // include options button in this instance of the rowList if not fixed length
			if (!rowContainer.isFixedLength()) {
				optionsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewGroup rowLayout = (ViewGroup) v.getTag();
						if (rowLayout != null) {
							String dialogId = UUID.randomUUID().toString();
							rowLayout.setTag(dialogId);
							RowOptionsDialog.show(activity, dialogId);
						}
					}
				});
				optionsButton.setVisibility(View.VISIBLE);
			} else {
				optionsButton.setVisibility(View.GONE);
			}
			rowListContainer.addView(rowLayout);
        }
    }

	/**
	 * Finds the row whose tag matches, then either deletes it from its list or inserts a new entry
	 * of the same list at the row's position, which moves the chosen row one place down. The
	 * list's tab and definition come from the tags set in buildRowContainer.
	 */
	public void performRowAction(String tag, RowEditOption action) {
		View row = container.findViewWithTag(tag);
		if (row!=null) {
			ViewParent parent =  row.getParent();
			if (parent!=null && parent instanceof ViewGroup) {
				ViewGroup rowList = (ViewGroup) parent;
				if (rowList!=null) {
					if (action==RowEditOption.DELETE_ROW) {
						rowList.removeView(row);
					} else {
						// Scans every child of the parent; the row reached through getParent is
						// one of them, so rowIndex ends at its position.
						int rowIndex = 0;                           // find index of active row to insert the new row at
						for (int i=0; i<rowList.getChildCount(); i++) {
							if (rowList.getChildAt(i)==row) {
								rowIndex = i;
							}
						}
						FormTab tab = (FormTab) rowList.getTag(R.id.FormTab);
						RowDefinition listContainer = (RowDefinition) rowList.getTag(R.id.RowDefinition);
						long listIndexToInsert = (listNextIndex.containsKey(listContainer.getDataArrayName())) ? listNextIndex.get(listContainer.getDataArrayName()) : 0;
						insertNewRow(tab, listContainer, rowList, listIndexToInsert, rowIndex);
					}
				}
			}
		}
	}

	/**
	 * Builds one new entry after the main build has ended. It pushes the entry's field container,
	 * runs buildRows with the given index, pops the container and adds the row at insertAt, where
	 * ADD_TO_END appends.
	 */
	private void insertNewRow(FormTab tab, RowDefinition listContainer, ViewGroup rowListContainer,
							  long listIndexToInsert, int insertAt) {

        String listName = String.format(FormComponent.DATA_LIST_FORMAT, listContainer.getDataArrayName(), listIndexToInsert);
        ViewGroup containerForFields, newRow;
		// Restored from the view tag because postBuildRowContainer cleared it, and the row and
		// component hooks need it to choose between table and list layout.
		listContainerDefinition = (RowDefinition) rowListContainer.getTag(R.id.RowDefinition);
		if (listContainerDefinition.isTableFormat()) {
			newRow = (ViewGroup) inflater.inflate(R.layout.form_table_row, rowListContainer, false);
			containerForFields = (ViewGroup) newRow.findViewById(R.id.table_row_cell_container);
		} else {
			newRow = (ViewGroup) inflater.inflate(R.layout.form_list_row, rowListContainer, false);
			containerForFields = (ViewGroup) newRow.findViewById(R.id.list_entry_field_container);
		}
		rowContainerStack.push(containerForFields);
		currentListName = listName;                                                    // currently rows inside ListContainer
		buildRows(tab, listContainer.getRows(), listIndexToInsert);
		listNextIndex.put(listContainer.getDataArrayName(), listIndexToInsert + 1L);
		rowContainerStack.pop();                                // pop field container from stack

		FontAwesomeText optionsButton = (FontAwesomeText) newRow.findViewById(R.id.options_button);
		optionsButton.setTag(newRow);
		optionsButton.setVisibility(View.VISIBLE);		// new rows always get the options button
		optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup newRow = (ViewGroup) v.getTag();
				if (newRow != null) {
					String dialogId = UUID.randomUUID().toString();
					newRow.setTag(dialogId);
					RowOptionsDialog.show(activity, dialogId);
				}
			}
		});

		rowListContainer.addView(newRow, insertAt);

	}

    @Override
    protected boolean preBuildComponents(RowDefinition row) {
        boolean addThisRow = true;

		// Rows marked hide-after-creation are left out for any instance that is not new.
		if (row.getHideAfterCreation() && !formInstance.isNew()) {	// hide row if required
			addThisRow = false;
		} else {
			// Inside a table the row's fields go straight into the table cell container, so no row
			// view is made or pushed; postBuildComponents uses the same test to decide whether to
			// pop.
			if (listContainerDefinition == null || !listContainerDefinition.isTableFormat()) {
				ViewGroup parentContainer = rowContainerStack.peek();
				FormRowView formRow = new FormRowView(activity, row);
				formRow.inflate(inflater, parentContainer);

				if (row.getHideRule() != null) {
					rowsWithRules.add(formRow);
					formRow.startListening();    // row needs to be hidden if rule is true
				}

				// A missing top or bottom padding counts as 0, and the converted value is added to
				// the row's existing padding rather than replacing it.
				if (row.getPaddingTop() != null || row.getPaddingBottom() != null) {
					int paddingTop = (row.getPaddingTop() != null) ? row.getPaddingTop() : 0;
					int paddingBottom = (row.getPaddingBottom() != null) ? row.getPaddingBottom() : 0;
					paddingTop = ActivityHelper.dpToPx(activity, paddingTop);
					paddingBottom = ActivityHelper.dpToPx(activity, paddingBottom);
					formRow.setPadding(formRow.getPaddingLeft(), paddingTop + formRow.getPaddingTop(),
							formRow.getPaddingRight(), paddingBottom + formRow.getPaddingBottom());
				}

				parentContainer.addView(formRow);
				rowContainerStack.push(formRow);
			}
		}

        return addThisRow;
    }
    
    @Override
    protected void buildComponent(RowComponent component, Long listIndex, int componentCounter, boolean lastComponent) {
        // The stack top is the row view, the table cell container or a column, depending on what
        // was pushed last.
        final ViewGroup parent = rowContainerStack.peek();
        FormComponent comp = (FormComponent) component;
		ComponentValueField data = formInstance.getField(comp, listIndex);
        FormComponentView<?> fieldView = factory.createView(comp, formInstance, parent, editable, data,
				guidanceListener, fieldStatusChangedListener);
        // The tags let later code read the component and list index back from the view.
        fieldView.setTag(R.id.FormComponent, component);
        fieldView.setTag(R.id.ListIndex, listIndex);
        parent.addView(fieldView);

        // Table cells get cell styling and no spacer; other fields get a spacer after every field
        // but the last.
        if (listContainerDefinition !=null && listContainerDefinition.isTableFormat()) {
        	fieldView.applyCellStyle();
		} else if (!lastComponent) {                                    // add additional space between fields
            View fieldSpacer = inflater.inflate(R.layout.field_spacer, parent, false);
    		parent.addView(fieldSpacer);
        }

        // Only components with a data field name are recorded for lookup and formulas.
        if (component!=null && !TextUtils.isEmpty(comp.getDataFieldName())) {
            String fullFieldName = comp.getFullDataFieldName(listIndex);
			fieldViewLookup.put(fullFieldName, fieldView);

			FieldFormula defaultFormula = comp.getDefaultFieldFormula();
			if (defaultFormula!=null) {
				// Each formula argument found among the fields already built gets this field as a
				// child; an argument built later is looked up as null and is still stored under
				// its name.
				for (String fieldName : defaultFormula.getArguments()) {
					FormComponentView<?> thisField = fieldViewLookup.get(fieldName);
					if (thisField!=null) {
						thisField.addChildField(fieldView);
					}
					fieldView.putChildField(fieldName, thisField);
				}
			}
        }
    }

	/**
	 * Walks fields in build order past the current one and focuses the first deferred field after
	 * it; for example, with fields a, b (deferred) and c and current field a, focus goes to b. If
	 * no deferred field follows, focus is released from the current field, and an unknown name
	 * does nothing.
	 */
	public void moveToNextField(String currentFieldName) {
		boolean foundCurrent = false;
		for (String thisFieldName : fieldViewLookup.keySet()) {		// linked hash map ensures correct iteration order
			if (foundCurrent) {
				FormComponentView<?> thisField = fieldViewLookup.get(thisFieldName);
				if (thisField.isDeferred()) {							// set focus to next deferred field and stop
					thisField.requestFocus();
					return;
				}
			}
			foundCurrent = foundCurrent || currentFieldName.equals(thisFieldName);
		}
		if (foundCurrent) {												// no later deferred field, so release the current one
			ActivityHelper.releaseFocus(fieldViewLookup.get(currentFieldName));
		}
	}

    /**
     * Splits the scan and the form's QR format on the separator and binds value i to field i when
     * the counts match; for example, format name|qty with scan Bob|3 sets name to Bob and qty to
     * 3. Forms whose definition is not an AppFormDefinition are ignored.
     */
    public void parseScanResult(String scanResult) {
        if (formInstance.getDefinition() instanceof AppFormDefinition) {
            AppFormDefinition afd = (AppFormDefinition) formInstance.getDefinition();
            if (afd.getQrCodeFormat() == null) {
                return;     // without a QR format a scan fills only the field that asked for it
            }
            // Pattern.quote makes the separator literal, since a bare | is a regex alternation;
            // String.split drops trailing empty parts, so a scan ending in an empty value has
            // fewer parts and is ignored.
            String fieldList[] = afd.getQrCodeFormat().split(Pattern.quote(QR_FORMAT_SEPARATOR));
            String valueList[] = scanResult.split(Pattern.quote(QR_DATA_SEPARATOR));
            if (fieldList.length==valueList.length) {       // check formats match
                for (int i=0; i<fieldList.length; i++) {
                    String qrFieldName = fieldList[i];
                    FormComponentView<?> field =  fieldViewLookup.get(qrFieldName);
                    if (field != null) {                    // a tab builds only its own fields
                        field.bindField(true, new ComponentValueField(qrFieldName,valueList[i]));
                    }
                }
            }
        }
    }

    @Override
    protected void postBuildComponents(RowDefinition row) {
		// pop off row view from stack if not using table format
		if (listContainerDefinition==null || !listContainerDefinition.isTableFormat()) {
			// Matches the row view pushed by preBuildComponents.
			rowContainerStack.pop();
		}
    }

    @Override
    protected void preBuildColumnContainer() {
		// Adds a column layout to the current container and pushes it so the column's components
		// land inside it; postBuildColumnContainer pops it.
		ViewGroup parentContainer = rowContainerStack.peek();
        ViewGroup column = (ViewGroup) inflater.inflate(R.layout.form_column, parentContainer, false);
        parentContainer.addView(column);
        rowContainerStack.push(column);
    }

    @Override
    protected void postBuildColumnContainer() {
    	rowContainerStack.pop();
    }
}
