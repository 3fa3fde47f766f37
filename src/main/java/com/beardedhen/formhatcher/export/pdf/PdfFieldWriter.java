/*
 * Turns a form component and its value into JSON output for the export. validateFieldValue passes
 * the value through unchanged for ten recognised component types, and for any other type it logs
 * and returns null. writeField puts a non-empty value into a JsonObject under the component's data
 * field name for the same ten types, and only logs for the others. Both use instanceof chains
 * where the first matching type wins, and since every matching branch does the same thing, branch
 * order does not change the result.
 */
package com.beardedhen.formhatcher.export.pdf;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.component.CheckBoxField;
import com.beardedhen.formhatcher.form.component.CheckBoxMultiField;
import com.beardedhen.formhatcher.form.component.DateTimeField;
import com.beardedhen.formhatcher.form.component.Dropdown;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.FreeText;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.RadioGroup;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.component.SketchPad;
import com.beardedhen.formhatcher.form.component.TextField;

@SuppressLint("SimpleDateFormat")
public class PdfFieldWriter
{
    /**
     * Return the field value if it is a recognised type, null otherwise.
     *
     * @param component    the component to validate
     * @param defaultValue the default value to return
     * @return the value, if valid, null otherwise
     */
    public static String validateFieldValue(FormComponent component, String defaultValue)
    {
        // A null component matches no branch and reaches the else branch, where getClass throws
        // NullPointerException.
        String result;

        if (component instanceof TextField)
        {
            result = defaultValue;
        }
        else if (component instanceof FreeText)
        {
            result = defaultValue;
        }
        else if (component instanceof DateTimeField)
        {
            result = defaultValue;
        }
        else if (component instanceof Dropdown)
        {
            result = defaultValue;
        }
        else if (component instanceof RadioGroup)
        {
            result = defaultValue;
        }
        else if (component instanceof CheckBoxField)
        {
            result = defaultValue;
        }
        else if (component instanceof PhotoCapture)
        {
            result = defaultValue;
        }
        else if (component instanceof SignaturePanel)
        {
            result = defaultValue;
        }
        else if (component instanceof SketchPad)
        {
            result = defaultValue;
        }
        else if (component instanceof CheckBoxMultiField)
        {
            result = defaultValue;
        }
        else
        {
            // A component of any type outside the ten listed is logged by its simple class name
            // and yields null, whatever defaultValue was.
            Log.e(LogTags.logTag, "Unsupported download field type: " + component.getClass().getSimpleName());
            result = null;
        }

        return result;
    }

    private static void putField(JsonObject dictionary, FormComponent component, String value)
    {
        // A null or empty value adds no key, so the field is left out of the JSON rather than
        // written as an empty string. Gson's JsonObject.add replaces an existing key, so a later
        // write of the same data field name into the same object wins.
        if (!TextUtils.isEmpty(value))
        {
            dictionary.add(component.getDataFieldName(), new JsonPrimitive(value));
        }
    }

    /**
     * Only the component's runtime type decides whether the value is written, and fieldValue is
     * never altered here.
     */
    public static void writeField(JsonObject dictionary, FormComponent component, String fieldValue)
    {
        if (component instanceof FreeText)
        {
            putField(dictionary, component, fieldValue);
        }
        else if (component instanceof TextField)
        {
            putField(dictionary, component, fieldValue);
        }
        else if (component instanceof DateTimeField)
        {
            putField(dictionary, component, fieldValue);
        }
        else if (component instanceof Dropdown)
        {
            putField(dictionary, component, fieldValue);
        }
        else if (component instanceof RadioGroup)
        {
            putField(dictionary, component, fieldValue);
        }
        else if (component instanceof CheckBoxField)
        {
            putField(dictionary, component, fieldValue);
        }
        else if (component instanceof PhotoCapture)
        {
            putField(dictionary, component, fieldValue);
        }
        else if (component instanceof SignaturePanel)
        {
            putField(dictionary, component, fieldValue);
        }
        else if (component instanceof SketchPad)
        {
            putField(dictionary, component, fieldValue);
        }
        else if (component instanceof CheckBoxMultiField)
        {
            putField(dictionary, component, fieldValue);
        }
        else
        {
            // An unrecognised type adds nothing to the dictionary, so its value is dropped from
            // the output. A null component throws NullPointerException here, as in
            // validateFieldValue.
            Log.e(LogTags.logTag, "Unsupported output field type: " + component.getClass().getSimpleName());
        }
    }
}
