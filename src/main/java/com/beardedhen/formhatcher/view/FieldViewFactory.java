/*
 * Builds the on-screen view for a form component by matching the component's runtime type to a
 * view class. createView picks the view through an instanceof chain, then inflates it into the
 * parent and binds the stored value to it. The activity and inflater held by the factory are
 * shared by every view it creates.
 */
package com.beardedhen.formhatcher.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.CheckBoxField;
import com.beardedhen.formhatcher.form.component.CheckBoxMultiField;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.DateTimeField;
import com.beardedhen.formhatcher.form.component.Divider;
import com.beardedhen.formhatcher.form.component.Dropdown;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.FreeText;
import com.beardedhen.formhatcher.form.component.Heading;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.RadioGroup;
import com.beardedhen.formhatcher.form.component.RatingBar;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.component.SketchPad;
import com.beardedhen.formhatcher.form.component.TextField;

/**
 * Factory for creating View representations of form fields
 */

public class FieldViewFactory {

    ///////////////////////////////////////////////////////////////////////////
    // Private Instance Variables
    ///////////////////////////////////////////////////////////////////////////

    private LayoutInflater inflater;
    /**
     * Every view the factory creates is constructed with this activity.
     */
    private android.support.v4.app.FragmentActivity activity;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    public FieldViewFactory(android.support.v4.app.FragmentActivity activity, LayoutInflater inflater) {
        this.activity = activity;
        this.inflater = inflater;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Factory Method
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Create a visual form representation of a given field. Returns null if the view couldn't
     * be created.
     * @param component: the definition of the view to construct
     * @param parent: the parent view group used when inflating the view
     * @param isEditable: true if the view is editable, else false
     * @param guidanceListener: allows guidance notes to be shown
     * @return FormComponentView instance
     */

    public FormComponentView<?> createView(
            FormComponent component,
            FormInstance instance,
            ViewGroup parent,
            boolean isEditable,
            ComponentValueField valueField,
            FormComponentView.GuidanceListener guidanceListener,
            FormComponentView.FormListener formListener) {

        // Stays null for a component type that no branch matches; null is then returned without
        // inflating anything.
        FormComponentView view = null;

        // Instantiate the corresponding view
        if (component instanceof TextField) {

            TextField tf = (TextField) component;
            view = new TextInputField(activity, tf, instance, guidanceListener, formListener);

        }
        else if (component instanceof CheckBoxField) {

            CheckBoxField cbf = (CheckBoxField) component;
            // This view takes no form listener; only the text, radio group, date/time and rating
            // bar views receive one.
            view = new CheckBoxFieldView(activity, cbf, instance, guidanceListener);

        }
        else if (component instanceof RadioGroup) {

            RadioGroup radioGroup = (RadioGroup) component;
            view = new RadioGroupFieldView(activity, radioGroup, instance, guidanceListener, formListener);

        }
        else if (component instanceof Dropdown) {

            Dropdown dropdown = (Dropdown) component;
            view = new DropdownView(activity, dropdown, instance, guidanceListener);

        }
        else if (component instanceof Divider) {

            Divider divider = (Divider) component;
            view = new DividerView(activity, divider, instance, guidanceListener);

        }
        else if (component instanceof Heading) {

            Heading heading = (Heading) component;
            view = new HeadingView(activity, heading, instance, guidanceListener);

        }
        else if (component instanceof FreeText) {

            FreeText freeText = (FreeText) component;
            view = new FreeTextView(activity, freeText, instance, guidanceListener);

        }
        else if (component instanceof SketchPad) {

            SketchPad sketchPad = (SketchPad) component;
            view = new SketchField(activity, sketchPad, instance, guidanceListener);

        }
        else if (component instanceof PhotoCapture) {

            PhotoCapture photoCapture = (PhotoCapture) component;
            view = new PhotoFieldView(activity, photoCapture, instance, guidanceListener);


        }
        else if (component instanceof DateTimeField) {

            DateTimeField datePicker = (DateTimeField) component;
            view = new DateTimeFieldView(activity, datePicker, instance, guidanceListener, formListener);


        }
        else if (component instanceof SignaturePanel) {

            SignaturePanel signaturePanel = (SignaturePanel) component;
            view = new SignatureField(activity, signaturePanel, instance, guidanceListener);

        }
        else if (component instanceof RatingBar) {

            RatingBar ratingBar = (RatingBar) component;
            view = new RatingBarFieldView(activity, ratingBar, instance, guidanceListener, formListener);

        }
        else if (component instanceof CheckBoxMultiField) {

            CheckBoxMultiField checkBoxMulti = (CheckBoxMultiField) component;
            view = new MultiSelectFieldView(activity, checkBoxMulti, instance, guidanceListener);

        }

        // Inflate if we have a view
        if (view != null) {

            // Inflation must come first, because bindField looks up child views with findViewById
            // and those exist only once the layout is inflated.
            view.inflate(inflater, parent);
            view.bindField(isEditable, valueField);
        }

        return view;
    }
}
