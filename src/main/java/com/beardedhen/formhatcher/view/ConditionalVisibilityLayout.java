/*
 * Shows or hides a group of form fields according to the hide rule in its definition. The rule is
 * checked from two sides: applyHideRule reads the field's saved value from a FormInstance to set
 * the initial state, and after startListening the inner receiver checks it again whenever a
 * field-changed broadcast arrives. The receiver stays registered until the view is detached from
 * its window, where it is unregistered. Subclasses supply the actual content through inflate.
 */
package com.beardedhen.formhatcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.attributes.VisibilityRule;
import com.beardedhen.formhatcher.form.component.FieldCollectionDefinition;
import com.beardedhen.formhatcher.intent.IntentKeys;

/**
 * Wraps conditional visibility behaviour
 */

public abstract class ConditionalVisibilityLayout extends LinearLayout {

    ///////////////////////////////////////////////////////////////////////////
    // Instance Variables
    ///////////////////////////////////////////////////////////////////////////

    protected FieldChangeReceiver receiver;
    /**
     * Source of the hide rule, which is read afresh on every check rather than cached, so each
     * check uses the rule as it stands at that moment.
     */
    protected FieldCollectionDefinition definition;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    public ConditionalVisibilityLayout(Context context, FieldCollectionDefinition definition) {
        super(context);
        this.definition = definition;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Subscribe to field changed intents
     */

    public void startListening() {

        // Calling this twice replaces the field with a new receiver, and only that newest receiver
        // is unregistered on detach.
        receiver = new FieldChangeReceiver();
        getContext().registerReceiver(
                receiver, new IntentFilter(IntentKeys.ACTION_FIELD_CHANGED));
    }

    @Override
    public void onDetachedFromWindow() {
        // The guard allows a detach without a prior startListening, and clearing the field
        // afterwards stops a later detach from unregistering the same receiver twice.
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDetachedFromWindow();
    }

    public void applyHideRule(FormInstance formInstance) {
        VisibilityRule hideRule = definition.getHideRule();

        if (hideRule != null) {
            String sourceField = hideRule.getFieldName();
            String fieldValue = formInstance.getFieldValue(sourceField);
            // An empty or missing saved value leaves the layout at its current visibility and does
            // not check the rule.
            if (!TextUtils.isEmpty(fieldValue)) {
                applyVisibility(sourceField, fieldValue);
            }
        }
    }

    private void applyVisibility(String fieldName, String fieldValue) {
        VisibilityRule hideRule = definition.getHideRule();

        if (hideRule != null) {
            Boolean isHidden = hideRule.isRuleMatched(fieldName, fieldValue);
            // A null result leaves visibility untouched. True maps to GONE, which also removes the
            // layout from measurement, and false maps to VISIBLE.
            if (isHidden != null) {
                boolean hide = isHidden;
                setVisibility(hide ? View.GONE : View.VISIBLE);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inflation
    ///////////////////////////////////////////////////////////////////////////

    public abstract void inflate(LayoutInflater li, ViewGroup parent);

    ///////////////////////////////////////////////////////////////////////////
    // Inner Class : BroadCast Receiver
    ///////////////////////////////////////////////////////////////////////////

    private class FieldChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String fieldName = intent.getStringExtra(IntentKeys.EXTRA_FIELD_NAME);
            String fieldOptionCode = intent.getStringExtra(IntentKeys.EXTRA_FIELD_OPTION_CODE);

            // Every field-changed broadcast is passed on. The rule's isRuleMatched, given the
            // sender's field name and option code, decides whether it concerns this layout.
            applyVisibility(fieldName, fieldOptionCode);
        }
    }
}
