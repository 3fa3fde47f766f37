/*
 * Shows a rating field as a star bar whose star count, step size and read-only state come from the
 * component, and restores a stored numeric value. When an option list is named and the step is 1,
 * the label of the option whose value equals the whole-number rating is shown beneath the stars
 * and updated on each user change. The value is read back from the bar as a float string, and
 * validation treats a rating near zero as no answer.
 */
package com.beardedhen.formhatcher.view;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.RatingBar;

import java.util.List;

public class RatingBarFieldView
        extends FormComponentView<RatingBar> {

    /**
     * Tolerance for float comparisons: the step size counts as 1, and a rating counts as zero,
     * within this distance.
     */
    private static final float EPSILON = 0.00001f;
    private android.widget.RatingBar ratingBar;
    private TextView starText;
    private List<OptionListItem> options;

    public RatingBarFieldView(android.support.v4.app.FragmentActivity activity, RatingBar component, FormInstance instance, GuidanceListener guidanceListener, FormListener formListener) {
        super(activity, component, instance, guidanceListener, formListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rating_bar;
    }

    @Override
    public void bindField(boolean editable, ComponentValueField field) {
        super.bindField(editable, field);
        ratingBar = (android.widget.RatingBar) findViewById(R.id.rating_bar);
        starText = (TextView) findViewById(R.id.star_text);

        Float rating = 0.0f;
        String fieldValue = field.getFieldValue();

        if (!TextUtils.isEmpty(fieldValue)) {
            // A non-numeric stored value makes Float.valueOf throw NumberFormatException.
            rating = Float.valueOf(fieldValue);
        }

        if (null == rating) {
            rating = 0.0f;
        }

        // A null label hides the label view and skips applyStyles.
        if (null == component.getLabel()) {
            labelView.setVisibility(View.GONE);
        } else {
            labelView.setText(component.getLabel());
            ViewGroup container = (ViewGroup) findViewById(R.id.field_container);
            applyStyles(this, null, container, component);

        }

        if (null != component.getNumStars()) {
            ratingBar.setNumStars(component.getNumStars());
            ratingBar.setMax(component.getNumStars());
        }
        if (null != component.getStepSize()) {
            ratingBar.setStepSize(component.getStepSize());
        }
        if (null != component.getReadOnly()) {
            ratingBar.setIsIndicator(component.getReadOnly());
        }
        // Set once the stars and max are known: setMax clamps a rating set against the default max.
        ratingBar.setRating(rating);
        // Labels are looked up only for whole steps, because ratings are matched as integer
        // strings such as "3".
        if (null != component.getOptionListName() && Math.abs(ratingBar.getStepSize() - 1.0f) < EPSILON) {
            options = component.getOptions(activity);
        }

        if (options != null) {
            // Truncates to an int string, so 3.0 becomes "3", to match option values.
            String rate = String.valueOf((int) rating.floatValue());
            showLabelFor(rate);

            ratingBar.setOnRatingBarChangeListener(
                    new android.widget.RatingBar.OnRatingBarChangeListener() {

                        @Override
                        public void onRatingChanged(android.widget.RatingBar ratingBar, float rating, boolean fromUser) {
                            if (fromUser) {
                                // Only user changes update the label; the setRating call in
                                // bindField does not trigger it.
                                String rate = String.valueOf((int) rating);
                                showLabelFor(rate);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Shows the label of the first option whose value equals rate, formatted with rating_text.
     * With no match, such as a rating of 0 when no option has value "0", the text is hidden but
     * keeps its space.
     */
    private void showLabelFor(String rate) {
        /*
		 * Show the label for this rating below the field
		 */
        for (OptionListItem optionListItem : options) {
            if (optionListItem.getValue().equals(rate)) {
                String label = getResources().getString(R.string.rating_text, optionListItem.getLabel());
                starText.setVisibility(View.VISIBLE);
                starText.setText(label);
                return;
            }
        }

        starText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setEditable(boolean editable) {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public boolean isValid(boolean isNew) {
        float currRating = ratingBar.getRating();
        // Required fields fail at a rating below EPSILON, meaning no star is selected.
        return (!component.isRequired(isNew) || !(currRating < EPSILON));
    }

    @Override
    public void setError(String msg) {
        // The message is shown both as the view's error and as its text.
        starText.setError(msg);
        starText.setText(msg);
        starText.setVisibility(View.VISIBLE);
    }

    @Override
    public String getDisplayedValue() {
        // Returns the float form, e.g. "3.0", not the integer string used for option lookup;
        // bindField parses it back with Float.valueOf.
        return String.valueOf(ratingBar.getRating());
    }
}
