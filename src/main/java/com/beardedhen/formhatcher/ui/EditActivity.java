/*
 * Hosts a single-page form editor, with one EditFragment holding every row, a header, and draft,
 * complete and back buttons. The fragment is created on first launch and looked up again by tag
 * after recreation. When the base activity reports the form ready, it colours the heading, sets
 * the buttons and builds the rows. Saving goes through the base class: values are collected from
 * the fragment, then validated. The first invalid row is kept so that closing the error dialog can
 * focus it. When a new form with a create section is completed, child forms are inserted, one
 * batch for each dropdown that names a child definition.
 */
package com.beardedhen.formhatcher.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.form.component.Dropdown;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.ui.dialog.DialogHelper;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;

public class EditActivity extends EditBaseActivity implements DialogHelper.DialogListener, EditFragment.EditHost {

  private final static String editFragmentTag = "TAG_EDIT_FRAGMENT";
  private static final String saveDialogId = "DIALOG_ID_SAVE";

  private EditFragment rowsFragment;
  private ViewGroup header;
  private Button draftButton;
  private Button completeButton;
  private Button backButton;
  private boolean editable;
  private View invalidFieldView;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.edit_form);
    if (savedInstanceState == null) {
      Log.i(LogTags.logTag, "EditActivity adding fragment");
      final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      // Only runs on a fresh start; after recreation the fragment manager restores the fragment,
      // and adding another would stack a second copy under the same tag.
      rowsFragment = (EditFragment) Fragment.instantiate(this, EditFragment.class.getName(), null);
      rowsFragment.setRetainInstance(false);
      transaction.add(R.id.rows_fragment, rowsFragment, editFragmentTag);
      transaction.commit();
    } else {
      Log.i(LogTags.logTag, "EditActivity fragment already exists");
      rowsFragment = (EditFragment) getSupportFragmentManager().findFragmentByTag(editFragmentTag);
    }
    header = (ViewGroup) findViewById(R.id.header);

    // Buttons
    draftButton = (Button) findViewById(R.id.save_draft_button);
    draftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View pView) {
        saveAsDraft = true;
        saveForm(true, true);
      }
    });
    completeButton = (Button) findViewById(R.id.save_complete_button);
    completeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View pView) {
        // The base class's save reads saveAsDraft, so it must be set before saveForm is called.
        saveAsDraft = false;

        // If form definition has create section & we're creating the form
        if (formInstance.getDefinition().hasCreateSection()
            && formInstance.isNew()) {

          // Create step: the form is saved first, then rebuilt. Next, child forms are created from
          // its dropdown values and the buttons switch to their normal labels. This skips the
          // ordinary save below.
          saveForm(false, true);
          rowsFragment.buildForm(true);
          loadFormInstance();
          draftButton.setVisibility(View.VISIBLE);
          completeButton.setText(R.string.form_save_complete);
          return;
        }

        saveForm(true, false);
      }
    });
    backButton = (Button) findViewById(R.id.back_button);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View pView) {
        onBackPressed();
      }
    });
  }

  // Creates the child forms requested by dropdowns of the form
  private void loadFormInstance() {

    // Only dropdowns whose definition names a child form are acted on. The field value gives how
    // many copies to insert: for example "3" inserts three child forms, while an empty value, "0"
    // or a negative number inserts none.
    LinkedHashMap<String, FormField> fields = formInstance.getFields();

    final FormDefinition def = formInstance.getDefinition();
    TextField parentLabelField = def.getParentLabelField();
    String parentLabelValue = null;
    if (parentLabelField != null) {
      final FormField f = fields.get(parentLabelField.getDataFieldName());
      if (f != null) {
        parentLabelValue = f.getFieldValue();
      }
    }

    for (FormField f : fields.values()) {

      // determine if it's a dropdown with a child form
      final FormComponent comp = def.getFormComponentForField(null, null, f.getFieldName());


      // Check for a dropdown
      if (comp instanceof Dropdown) {
        Dropdown dropdown = (Dropdown) comp;
        String name = dropdown.getChildFormDefinitionLabel();

        if (name != null) {

          // A child form needs creating

          // If there's a form value
          if (!TextUtils.isEmpty(f.getFieldValue())) {

            // Check how many forms we need to create

            int number = Integer.valueOf(f.getFieldValue());

            if (number > 0) {
              // create that many forms
              createChildForm(name, parentLabelValue, number);
            }
          }
        }
      }
    }
  }

  // Build childform using dropdown

  private boolean createChildForm(String childFormLabel,
                                  String parentLabelValue,
                                  int number) {
    // Stays null if the definition cannot be loaded, in which case nothing is inserted and false
    // is returned.
    FormDefinition childDef = null;

    try {
      FormDefinitionManager app = InputHoundApplication.getInstance();
      childDef = app.loadAppFormDefinition(childFormLabel);
    } catch (FormDefinitionManager.DefinitionException | FileNotFoundException e) {
      // Ignored; no child forms are created
    }

    if (childDef != null) {

      // Only fields that the child definition has a component for are copied. Other copyable
      // fields are skipped for that child.
      List<FormField> toCopy = formInstance.getFieldToCopyToChildForm();

      // Create the child form
      int k = 0;
      // Each child starts as a DRAFT and gets every copyable field that the child definition has
      // a component for. For example, number 3 inserts three such forms.
      while (k < number) {
        FormInstance inst = new FormInstance(this, childDef);
        inst.setInspectionStatus(FormListInstance.InspectionStatus.DRAFT);

        // Copy fields over
        for (FormField fi : toCopy) {
          final FormComponent comp = childDef.getFormComponentForField(null, null, fi.getFieldName());
          if (comp == null) {
            continue;
          }
          inst.addField(fi);
        }

        try {
          formManager.createForm(inst);
        } catch (SQLException e) {
          Log.e(LogTags.logTag, "Unable to create child form for " + childDef.getFormLabel());
          // Stops at the first failed insert. Children already inserted in this loop remain
          // stored.
          return false;
        }

        k++;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Later steps override earlier ones. Defaults come first, then custom labels, then hiding when
   * not editable. Last, for a new form with a create section, the draft button is hidden and the
   * complete button is relabelled as create.
   */
  private void buildFormFields() {

    draftButton.setVisibility(View.VISIBLE);
    completeButton.setVisibility(View.VISIBLE);
    completeButton.setText(R.string.form_save_complete);

    if (customerDefinition != null) {
      if (!TextUtils.isEmpty(customerDefinition.getDraftButtonName())) {
        draftButton.setText(customerDefinition.getDraftButtonName());
      }
      if (!TextUtils.isEmpty(customerDefinition.getOutboxButtonName())) {
        completeButton.setText(customerDefinition.getOutboxButtonName());
      }
    }

    if (!editable) {
      draftButton.setVisibility(View.INVISIBLE);
      completeButton.setVisibility(View.INVISIBLE);
    }

    if (formInstance.hasCreateSection()) {
      if (formInstance.isNew()) {
        draftButton.setVisibility(View.INVISIBLE);
        completeButton.setText(R.string.form_create);
      }
    }
  }

  @Override
  public int getGuidanceOffset() {
    return header.getHeight();
  }

  @Override
  public FormInstance getFormInstance() {
    return formInstance;
  }

  // EditBaseActivity overrides

  @Override
  protected void collectFormValues() {
    // Fields are cleared first, so only values the fragment writes back end up in the instance.
    formInstance.clearFields();
    rowsFragment.populateForm(originalForm);
  }

  @Override
  protected boolean validateForm(final boolean pShowErrors) {
    // A non-null view marks an invalid row. It is kept so that onDialogPositive can move focus to
    // it once the dialog is closed.
    invalidFieldView = rowsFragment.createRowView(pShowErrors);
    if (invalidFieldView != null) {
      DialogHelper.showDialog(this, saveDialogId, R.string.record_save_required_fields, R.string.general_close);
    }
    return invalidFieldView == null;
  }

  @Override
  protected void onViewModeChanged(final boolean pViewMode) {
    rowsFragment.setGuidanceVisible(pViewMode);
  }

  @Override
  public void onSaveCancelled() {

  }

  @Override
  public void onDialogPositive(final String pTag) {
    super.onDialogPositive(pTag);
    if (saveDialogId.equals(pTag)) {
      // Only the required-fields dialog sets this focus. By then validateForm has stored a
      // non-null view.
      invalidFieldView.requestFocus();
    }
  }

  @Override
  public void onDialogNegative(String pTag) {
    super.onDialogNegative(pTag);
  }

  @Override
  public void onFormPopulated() {
    // Copies the fragment's current values into originalForm once the rows are populated.
    rowsFragment.collectFieldValues(originalForm);
  }

  @Override
  protected void onFormReady() {

    final FormSummaryDefinition formSummaryDefinition = formInstance.getDefinition().getFormSummaryDefinition();
    final View titleView = findViewById(R.id.form_heading);
    if (formSummaryDefinition.getFormColourRGB() != null) {
      titleView.setBackgroundColor(formSummaryDefinition.getFormColourRGB());
    }

    // editable must be set before buildFormFields, which hides the save buttons when it is false.
    editable = formInstance.isEditable();

    buildFormFields();

    completeFormSetup();
    // Rows are built after the buttons and the base class setup are in place.
    rowsFragment.buildForm(false);
  }

  @Override
  public void onFormSaved() {
    // Nothing to do
  }

  @Override
  public void updateRowCount(final String pTabId, final int pRowCount) {
    // Nothing to do
  }

  @Override
  public void showEmptyTab(final String pTabId) {
    // Nothing to do
  }

}
