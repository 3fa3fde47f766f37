/*
 * Base view for every form field: subclasses supply the layout, the value text and their own
 * binding, while this class holds the shared state and styling. A view is built with its component
 * and instance, then inflate adds the subclass layout inside it. Next, bindField stores the value
 * field and finds the label, and subclasses finish by calling applyStyles; commitValue writes
 * getDisplayedValue back into the stored value field. Changes travel between views as package-only
 * broadcasts: broadcastChange sends one. A view that called registerChangeReceiver hears those
 * whose field name is among its namedChildren and passes the option code to onOptionChanged.
 */
package com.beardedhen.formhatcher.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beardedhen.common.util.ActivityHelper;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.Label;
import com.beardedhen.formhatcher.form.component.OptionGroup;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.style.StyleParser;
import com.beardedhen.formhatcher.ui.DialogCallbacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UI representation of a form component.
 */
public abstract class FormComponentView<T extends FormComponent> extends LinearLayout implements View.OnFocusChangeListener {
	protected T component;
	/**
	 * Set by bindField and may be swapped by subclasses; applyStyles only touches the label when
	 * this is non-null.
	 */
	protected TextView labelView = null;
	protected FormInstance instance;
	protected FragmentActivity activity;
	/**
	 * Null until bindField runs; until then commitValue returns null.
	 */
	protected ComponentValueField valueField;
	protected List<FormComponentView<?>> childFields;
	/**
	 * Keys are full data field names, compared against the name carried in each change broadcast.
	 */
	protected Map<String, FormComponentView<?>> namedChildren;
	protected GuidanceListener guidanceListener;
	protected FormListener formListener;
	/**
	 * Non-null only between registerChangeReceiver and detach, so it is unregistered at most once.
	 */
	private FormFieldReceiver changeReceiver;

	/**
	 * Framework-only constructor; component, instance and activity stay null.
	 */
	@SuppressWarnings("unused")
	public FormComponentView(Context context) {
		super(context);
	}

	public FormComponentView(FragmentActivity activity, T component, FormInstance instance, GuidanceListener guidanceListener, FormListener formListener) {
		super(activity);
		this.activity = activity;
		this.component = component;
		this.instance = instance;
		this.guidanceListener = guidanceListener;
		this.formListener = formListener;
	}

	/**
	 * Applies table cell styling: hides the label and styles the value field.
	 */
	public void applyCellStyle() {
		// Looks up R.id.label directly, so a label a subclass placed in labelView under another id
		// stays visible.
		TextView label = (TextView) findViewById(R.id.label);
		TextView value = (TextView) findViewById(R.id.edit_field);

		if (label != null) {
			label.setVisibility(GONE);
		}

		if (component instanceof Label && value != null) {
			Label l = (Label) component;
			if (l.isReadOnly()) {
				// An explicit value colour wins; the read-only table colour is only a fallback.
				if (l.getTextColor(false) == null) {
					value.setTextColor(activity.getResources().getColor(R.color.table_read_only_colour));
				}
			}
			value.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.table_cell_bg));
		}
	}

	/**
	 * Default does nothing; views that register a change receiver override it to react to a
	 * watched child's new option code.
	 */
	protected void onOptionChanged(String value) {
	}

	/**
	 * Performs any initial binding required after the view has been inflated
	 *
	 * @param valueField the field value
	 */
	@SuppressLint("DefaultLocale")
	public void bindField(boolean isEditMode, ComponentValueField valueField) {
		this.valueField = valueField;
		this.labelView = (TextView) findViewById(R.id.label);

		// hide an empty label in vertical orientation
		if (component instanceof Label) {
			Label l = (Label) component;
			String labelText = l.getLabel();
			if (component.isVerticalOrientation() && TextUtils.isEmpty(labelText)) {
				labelView.setVisibility(GONE);
			}
		}
	}

	/**
	 * Copies the on-screen value into the bound field and returns it; with no bound field nothing
	 * is written and null is returned.
	 */
	public ComponentValueField commitValue(boolean isValidated) {
		if (valueField != null) {
			valueField.setFieldValue(getDisplayedValue());
		}
		return valueField;
	}

	/**
	 * We need to do housekeeping such as remove listeners etc
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Subclass cleanup runs before the receiver goes. The field is cleared because
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		cleanup();
		if (changeReceiver != null) {
			getContext().unregisterReceiver(changeReceiver);
			changeReceiver = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Inflate the view
	 */
	public void inflate(LayoutInflater inflater, ViewGroup container) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Passing this as parent with attach false makes the inflater build LinearLayout params
		// from the root's XML attributes. Those are copied onto this view, while the child itself
		// is added with match-parent width and wrap-content height.
		View v = inflater.inflate(getLayoutId(), this, false);
		setLayoutParams(v.getLayoutParams());
		addView(v, params);
	}

	/**
	 * Perform clean up
	 */
	public abstract void cleanup();

	/**
	 * Enable or disable the view
	 *
	 * @param enabled Whether to enable
	 */
	public abstract void setEditable(boolean enabled);

	/**
	 * Get the layout ID
	 *
	 * @return int layout ID
	 */
	protected abstract int getLayoutId();

	/**
	 * Gets the value for this field.
	 *
	 * @return the value for this field
	 */
	public abstract String getDisplayedValue();

	/**
	 * Sets the appropriate styling on the component's view elements
	 *
	 * @param container the containing view group
	 * @param editView  editable value field.
	 * @param valueView non-editable value field
	 * @param component the component
	 */
	@SuppressWarnings("deprecation")
	protected void applyStyles(ViewGroup container, View editView, View valueView, FormComponent component) {
		// The boolean given to the component getters selects label settings (true) or value
		// settings (false); here the editable text gets the value settings.
		if (editView != null &&  editView instanceof TextView) {
			TextView editable = (TextView) editView;
			Integer textSize = component.getTextSize(false);
			if (textSize != null) {
				editable.setTextSize(textSize);
			}
			Integer colour = component.getTextColor(false);
			if (colour != null) {
				editable.setTextColor(colour);
			}
			int style = Typeface.NORMAL;
			Boolean bold = component.getBold(false);
			Boolean italic = component.getItalic(false);

			// Bold and italic combine by bitwise OR, so both set gives BOLD|ITALIC; the typeface
			// is only replaced when at least one is true.
			if ((bold != null && bold) || (italic != null && italic)) {
				if (bold != null && bold) {
					style |= Typeface.BOLD;
				}
				if (italic != null && italic) {
					style |= Typeface.ITALIC;
				}
				if (style != Typeface.NORMAL) {
					editable.setTypeface(null, style);
				}
			}
			applyMarkup(editable, component);
		}

		if (labelView != null) {
			// handle label to include required * and maybe markup

			if (component instanceof Label) {
				Label label = (Label) component;
				String labelText = label.getLabel();
				// The required indicator is appended before upper-casing, so with capitalisation
				// on it is upper-cased along with the text.
				if (label.isRequired(instance.isNew())) {
					labelText += getResources().getString(R.string.required_field_indicator);
				}
				String s = (label.getCapitaliseLabel() ? labelText.toUpperCase() : labelText);
				labelView.setText(s);
			}
			Integer textSize = component.getTextSize(true);
			if (textSize != null) {
				labelView.setTextSize(textSize);
			}
			Integer textColor = component.getTextColor(true);
			if (textColor != null) {
				labelView.setTextColor(textColor);
			}

			int style = Typeface.NORMAL;
			Boolean bold = component.getBold(true);
			Boolean italic = component.getItalic(true);
			// Unlike the value text, label italics do not go through the typeface. The text is
			// wrapped in [i] tags that applyMarkup reads at the end, while bold still uses
			// setTypeface.
			if ((bold != null && bold) || (italic != null && italic)) {
				if (bold != null && bold) {
					style |= Typeface.BOLD;
				}
				if (style != Typeface.NORMAL) {
					labelView.setTypeface(null, style);
				}
				if (italic != null && italic) {
					String s = labelView.getText().toString();
					labelView.setText("[i]" + s + "[/i]");
				}
			}
			applyPadding(labelView, true);

			Integer labelWeight = null;
			// Weights apply only in a horizontal layout. Width 0 lets the weight alone share the
			// row, and the label weight falls back to the field_weighting_label resource.
			if (component.isHorizontalLayout()) {
				labelWeight = component.getLayoutWeight(true);
				if (labelWeight == null) {
					labelWeight = activity.getResources().getInteger(R.integer.field_weighting_label);
				}
			}
			if (labelWeight != null || !component.isSingleHeight()) {
				if (labelView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) labelView.getLayoutParams();
					if (labelWeight != null) {
						params.width = 0;
						params.weight = labelWeight;
					}
					// Labels of multi-line fields are anchored top left beside the taller field.
					if (!component.isSingleHeight()) {
						params.gravity = Gravity.TOP | Gravity.LEFT;
					}
				}
			}

			// Runs last so the required indicator and any italic tags added above are parsed too.
			applyMarkup(labelView, component);
		}

		if (valueView != null) {
			applyPadding(valueView, false);
			Integer fieldWeight = null;
			if (component.isHorizontalLayout()) {
				fieldWeight = component.getLayoutWeight(false);
				if (fieldWeight == null) {
					fieldWeight = activity.getResources().getInteger(R.integer.field_weighting_value);
				}
			}
			if (fieldWeight != null) {
				if (valueView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) valueView.getLayoutParams();
					params.width = 0;
					params.weight = fieldWeight;
				}
			}
		}

		// Column components take the full width with no weight; others get a width weight only
		// when the component sets one.
		if (component.isColumnComponent()) {
			if (container.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.weight = 0;
			}
		} else if (container != null) {
			Integer width = component.getLayoutWeight();
			if (width != null && container.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
				params.width = 0;
				params.weight = width;
			}
		}
	}

	/**
	 * Custom padding is added on top of the view's existing padding after dp conversion. A custom
	 * left of 4 on a view with 8px left padding gives 8px plus the pixel size of 4dp.
	 */
	private void applyPadding(View v, boolean isLabel) {
		int defaultLeft = v.getPaddingLeft();
		int defaultRight = v.getPaddingRight();
		int defaultTop = v.getPaddingTop();
		int defaultBottom = v.getPaddingBottom();

		int left = defaultLeft;
		int right = defaultRight;
		int top = defaultTop;
		int bottom = defaultBottom;

		Integer customLeft = component.getPaddingLeft(isLabel);
		if (customLeft != null) {
			left += ActivityHelper.dpToPx(v.getContext(), customLeft);
		}

		Integer customRight = component.getPaddingRight(isLabel);
		// Labels without a right padding still get the padding_default_label_value amount.
		if (customRight == null && isLabel) {
			customRight = getResources().getInteger(R.integer.padding_default_label_value);
		}
		if (customRight != null) {
			right += ActivityHelper.dpToPx(v.getContext(), customRight);
		}

		if (isLabel && !component.isSingleHeight()) {
			Resources res = v.getContext().getResources();
			// This extra top padding is added as raw pixels, without dp conversion.
			top += res.getInteger(R.integer.multi_line_label_top_padding);
		}

		v.setPadding(left, top, right, bottom);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// TAB is always consumed, moving focus to the nearest view on the left when one exists.
		if (keyCode == KeyEvent.KEYCODE_TAB) {
			View next = focusSearch(View.FOCUS_LEFT);
			if (next != null) {
				next.requestFocus();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Handles the change of focus
	 *
	 * @param v        the view
	 * @param hasFocus true if has focus
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only DialogCallbacks listeners hear focus changes; text fields report focus but never
		// ask for guidance.
		if (guidanceListener instanceof DialogCallbacks) {
			boolean showGuidance = hasFocus && !(component instanceof TextField);
			((DialogCallbacks) guidanceListener).onComponentFocusChanged(v, component, hasFocus, showGuidance);
		}
	}

	/**
	 * Schedules revalidation after a short delay
	 */
	protected void scheduleValidation() {
		// Runs only while the form is validating and a form listener exists. The Handler binds to
		// the calling thread's Looper, so this must run on a thread that has one, such as the UI
		// thread. Each call posts its own revalidate 100 ms later.
		if (instance.isValidatingForm() && formListener != null) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					formListener.revalidate();
				}
			}, 100);
		}
	}

	protected boolean canSubmit() {
		return true;
	}

	/**
	 * Parses markup tags in the text and applies them as spans.
	 *
	 * @param view      the TextView
	 * @param component the component
	 */
	private void applyMarkup(TextView view, FormComponent component) {
		// Rebuilds the view's text from the parsed segments, so the tags are not shown. If
		// parseSegments returns null, the view is left with empty text.
		if (view.getText() != null) {
			String markupText = view.getText().toString();
			StyleParser parser = new StyleParser(markupText);
			List<StyleParser.StyledSegment> segments = parser.parseSegments();
			SpannableStringBuilder builder = new SpannableStringBuilder();
			if (segments != null) {
				int pos = 0;
				for (StyleParser.StyledSegment segment : segments) {
					if (segment == null || segment.getText() == null) {
						continue;
					}
					// getSpacing gives the number of line breaks before the segment. For example,
					// with 3 characters already built, spacing 2 and bold "Hi", the text grows to
					// 5, then "Hi" fills 5 to 7 and the bold span covers 5 to 7.
					for (int i = 0; i < segment.getSpacing(); i++) {
						builder.append("\n");
					}
					// the styles start at the segment's text, after its newlines
					pos = builder.length();
					builder.append(segment.getText());
					if (segment.isBold()) {
						// Exclusive-exclusive spans do not spread to text later inserted at either
						// edge.
						builder.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + segment.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					if (segment.isItalic()) {
						builder.setSpan(new StyleSpan(Typeface.ITALIC), pos, pos + segment.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					if (segment.isUnderline()) {
						builder.setSpan(new UnderlineSpan(), pos, pos + segment.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					pos = builder.length();
				}
			}
			view.setText(builder);
		}
	}

	/**
	 * Gets the form component
	 *
	 * @return the component
	 */
	public T getComponent() {
		return component;
	}

	// ******************************** COMPONENT-SPECIFIC METHODS *****************************

	/**
	 * Show an error on the form component
	 *
	 * @param error error string to show on the component
	 */
	public void setError(String error) {
		// for components that don't support error displaying
		Log.e(LogTags.logTag, "Attempting to display an error for a control that does not support setError: " + error);
	}

	/**
	 * Checks if the value of the field is valid
	 *
	 * @return boolean value of whether the field is valid
	 */
	public boolean isValid(boolean fromUser) {
		return true;
	}

	/**
	 * Adds a child field.
	 *
	 * @param fieldView child field view
	 */
	public void addChildField(FormComponentView<?> fieldView) {
		// Created on first use, so views without children keep a null list.
		if (childFields == null) {
			childFields = new ArrayList<FormComponentView<?>>();
		}
		childFields.add(fieldView);
	}

	protected void registerChangeReceiver() {
		changeReceiver = new FormFieldReceiver();
		// Registered on the view's context; onDetachedFromWindow undoes this.
		getContext().registerReceiver(changeReceiver, new IntentFilter(IntentKeys.ACTION_FIELD_CHANGED));
	}

	protected void broadcastChange(String optionCode) {
		// Nothing is sent while the form is initialising, so values set during binding do not
		// trigger other views; a null code is never sent.
		if (instance.isInitialisingForm() || optionCode == null) {
			return;
		}
		Intent i = new Intent(IntentKeys.ACTION_FIELD_CHANGED);
		i.putExtra(IntentKeys.EXTRA_FIELD_NAME, getFullDataFieldName());
		i.putExtra(IntentKeys.EXTRA_FIELD_OPTION_CODE, optionCode);
		Context c = getContext();
		// Restricting the package keeps the broadcast inside this app.
		i.setPackage(c.getPackageName());
		c.sendBroadcast(i);
	}

	protected String getFullDataFieldName() {
		// The ListIndex tag may be unset and so null; either way it is passed to the component to
		// build the full name.
		Long index = (Long) getTag(R.id.ListIndex);
		return component.getFullDataFieldName(index);
	}

	public void putChildField(String dataFieldName, FormComponentView<?> childView) {
		if (namedChildren == null) {
			namedChildren = new HashMap<String, FormComponentView<?>>();
		}
		// A second view put under the same name replaces the first.
		namedChildren.put(dataFieldName, childView);
	}

	protected boolean isParentSpecifierReady() {
		boolean isChild = isParentSpecifierComponent();
		// True only for a parent-specifier option group whose instance exists and is not new.
		return isChild && instance != null && !instance.isNew();
	}

	protected boolean isParentSpecifierComponent() {
		return (component instanceof OptionGroup) && ((OptionGroup) component).isParentSpecifier();
	}

	public boolean isDeferred() {
		return false;
	}

	// ******************************** INNER CLASSES *****************************************

	private class FormFieldReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String fieldName = intent.getStringExtra(IntentKeys.EXTRA_FIELD_NAME);
			// Broadcasts for names not registered through putChildField are ignored.
			if (namedChildren != null && fieldName != null && namedChildren.containsKey(fieldName)) {
				String optionCode = intent.getStringExtra(IntentKeys.EXTRA_FIELD_OPTION_CODE);
				onOptionChanged(optionCode);
			}
		}
	}

	// ******************************** INTERFACES ********************************************

	/**
	 * Interface for handling model operations
	 */
	public interface FormListener {
		/**
		 * This is what scheduleValidation calls after its delay.
		 */
		void revalidate();

		void refresh();

		void onChildFocus(View view);
	}

	public interface GuidanceListener {
		/**
		 * Receives the guidance notes to show for a field, for example when a checkbox is ticked.
		 */
		void showGuidance(String notes);
	}
}
