/*
 * Settings screen for three default email addresses and for whether a new record should open on
 * the compose tab. onCreate fills the fields from AppSettings and wires each field so that any
 * edit marks the screen as changed. Save checks each address, stores the ones that pass, and
 * closes only when all three pass. The back key and the discard button both go through
 * confirmDiscard, which asks before leaving only when hasChanges is set; a positive answer reaches
 * onDialogPositive, which then closes the screen.
 */
package com.beardedhen.formhatcher.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.beardedhen.common.util.ActivityHelper;
import com.beardedhen.common.util.CharUtils;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.ui.Navigation.ActivityOptions;
import com.beardedhen.formhatcher.ui.Navigation.SetupStep;
import com.beardedhen.formhatcher.ui.dialog.DialogHelper;
import com.beardedhen.formhatcher.ui.dialog.DialogHelper.DialogListener;

public class SetupActivity extends BaseActivity implements DialogListener {

    private static final String DISCARD_DIALOG_ID = "DIALOG_ID_DISCARD_CHANGES";

    private Button discardButton, saveButton;
    private EditText defaultEmailTo, defaultEmailCc, defaultEmailBcc;
    private CheckBox navigationCheckBox;
    private boolean hasChanges;
    private Context context;

    /**
     * Toolbar options handed to BaseActivity: every action is off except back.
     */
    private static ActivityOptions defaults = new ActivityOptions();

    static {
        defaults.newRecordEnabled = false;
        defaults.searchEnabled = false;
        defaults.syncEnabled = false;
        defaults.printEnabled = false;
        defaults.emailEnabled = false;
        defaults.backEnabled = true;
    }

    public SetupActivity() {
        super(defaults);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        ActivityHelper.configureWindow(this);
        // Kept so the click listeners can pass the activity to AppSettings.
        context = this;

        final View header = findViewById(R.id.form_heading);
        // The heading takes the customer colour only when the settings and a colour are both
        // present; otherwise it keeps the layout's background.
        if (customerSettings != null && customerSettings.getCustomerColour() != null) {
            header.setBackgroundColor(customerSettings.getCustomerColour());
        }

        defaultEmailTo = (EditText) findViewById(R.id.setup_default_email_to);
        defaultEmailCc = (EditText) findViewById(R.id.setup_default_email_cc);
        defaultEmailBcc = (EditText) findViewById(R.id.setup_default_email_bcc);

        bindEmailField(defaultEmailTo, AppSettings.getDefaultEmailTo(this));
        bindEmailField(defaultEmailCc, AppSettings.getDefaultEmailCc(this));
        bindEmailField(defaultEmailBcc, AppSettings.getDefaultEmailBcc(this));

        navigationCheckBox = (CheckBox) findViewById(R.id.setup_new_record_navigation_option);
        navigationCheckBox.setChecked(AppSettings.shouldNavigateToComposeTab(this));

        bindButtons();

        // Filling the fields with setText fires their watchers and sets hasChanges, so the flag is
        // cleared after loading and only later user edits count.
        hasChanges = false;
    }

    private void bindEmailField(EditText field, String storedValue) {
        // Any text change, deletions included, marks the screen as changed; toggling the checkbox
        // does not.
        field.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hasChanges = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A null stored value leaves the field as inflated.
        if (storedValue != null) {
            field.setText(storedValue);
        }
    }

    private void bindButtons() {
        discardButton = (Button) findViewById(R.id.setup_btn_discard);
        saveButton = (Button) findViewById(R.id.setup_btn_save);

        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDiscard();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean error = false;

                String emailTo = defaultEmailTo.getText().toString();
                String emailCc = defaultEmailCc.getText().toString();
                String emailBcc = defaultEmailBcc.getText().toString();

                boolean validTo = CharUtils.isValidEmail(emailTo);
                boolean validCc = CharUtils.isValidEmail(emailCc);
                boolean validBcc = CharUtils.isValidEmail(emailBcc);

                // An empty field counts as valid and is stored, which clears that default. An
                // invalid address gets an error on its field and is not stored, but the other
                // valid fields are still saved in the same pass.
                if (!validTo && !TextUtils.isEmpty(emailTo)) {
                    defaultEmailTo.setError(getString(R.string.setup_dialog_invalid_email));
                    error = true;
                } else {
                    AppSettings.setDefaultEmailTo(SetupActivity.this.context, emailTo);
                }

                if (!validCc && !TextUtils.isEmpty(emailCc)) {
                    defaultEmailCc.setError(getString(R.string.setup_dialog_invalid_email));
                    error = true;
                } else {
                    AppSettings.setDefaultEmailCc(SetupActivity.this.context, emailCc);
                }

                if (!validBcc && !TextUtils.isEmpty(emailBcc)) {
                    defaultEmailBcc.setError(getString(R.string.setup_dialog_invalid_email));
                    error = true;
                } else {
                    AppSettings.setDefaultEmailBcc(SetupActivity.this.context, emailBcc);
                }

                // The checkbox value is stored and the screen closed only when all three addresses
                // passed.
                if (!error) {
                    // an invalid field keeps the screen's changes, so leaving asks first
                    hasChanges = false;
                    boolean isChecked = navigationCheckBox.isChecked();
                    AppSettings.setNavigateToComposeTab(SetupActivity.this, isChecked);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Marks the setup entry as the current, enabled item in the navigation panel.
        navigation.setItemSelected(SetupStep.SETUP, true);
        navigation.setItemEnabled(SetupStep.SETUP, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same discard check as the discard button.
        confirmDiscard();
    }

    private void confirmDiscard() {
        if (hasChanges) {
            // The fixed id lets onDialogPositive recognise the answer to this dialog.
            DialogHelper.showDialog(this, DISCARD_DIALOG_ID,
                    R.string.setup_dialog_confirm_discard_title,
                    R.string.setup_dialog_confirm_discard_discard,
                    R.string.setup_dialog_confirm_discard_cancel);
        } else {
            finish();
        }
    }

    @Override
    public void onDialogPositive(String dialogId) {
        super.onDialogPositive(dialogId);

        // Only a positive answer to the discard dialog closes the screen; the base class still
        // handles every dialog id.
        if (DISCARD_DIALOG_ID.equals(dialogId)) {
            finish();
        }
    }

    /**
     * These navigation callbacks from the base class have no effect on this screen.
     */
    @Override
    public void onHelpSelected() {

    }

    @Override
    public void onPrintSelected() {

    }

    @Override
    public void onRefreshSelected() {

    }

    @Override
    public void onSyncSelected() {

    }

    @Override
    public void onHomeSelected() {

    }

    @Override
    public void onEmailSelected() {

    }

    @Override
    public void onNewRecordSelected() {

    }

    @Override
    public void onSettingsSelected() {

    }

    @Override
    public void onSearchSelected() {

    }
}
