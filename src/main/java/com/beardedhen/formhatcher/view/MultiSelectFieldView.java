/*
 * Form field for choosing several options. It is shown as a read-only text box listing the chosen
 * labels one per line, and stored as the chosen option codes joined by
 * CheckBoxMultiField.VALUE_DELIMETER. bindField turns the stored codes into OptionListItem entries
 * in selectedItems. Tapping the box opens OptionSelectionDialog, whose adapter works on its own
 * copy of that list, so Cancel leaves it unchanged and OK replaces it. getDisplayedValue then
 * joins the codes again for commitValue.
 */
package com.beardedhen.formhatcher.view;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.form.component.CheckBoxMultiField;
import com.beardedhen.formhatcher.form.component.ComponentValueField;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MultiSelectFieldView extends FormComponentView<CheckBoxMultiField> {

	/**
	 * Shared by bindField, the dialog, refreshDisplay and getDisplayedValue; its order becomes the
	 * order of codes in the saved value.
	 */
	private List<OptionListItem> selectedItems = new ArrayList<OptionListItem>();
	private List<OptionListItem> options;
	private EditText editField;

	public MultiSelectFieldView(FragmentActivity activity, CheckBoxMultiField component, FormInstance instance, GuidanceListener guidanceListener) {
		super(activity, component, instance, guidanceListener, null);
	}

	@Override
	public int getLayoutId() {
		return R.layout.checkbox_multi_field;
	}

	@Override
	public void bindField(boolean isEditMode, ComponentValueField valueField) {
		super.bindField(isEditMode, valueField);
		editField = (EditText) findViewById(R.id.edit_field);
		String value = (valueField != null) ? valueField.getFieldValue() : null;
		options = component.getOptions(activity);

		// set regardless of textView's editable state
		if (!TextUtils.isEmpty(value)) {
			// The delimiter is quoted because split takes a regex. Codes that match no option are
			// dropped, and so vanish on the next commit. A repeated code adds its item twice.
			String[] codes = value.split(Pattern.quote(CheckBoxMultiField.VALUE_DELIMETER));
			if (codes != null) {
				for (String code : codes) {
					if (code == null) {
						continue;
					}
					// The outer loop walks stored codes, so the selection keeps stored order
					// rather than option order: stored "C" then "A" gives [C, A].
					for (OptionListItem item : options) {
						if (code.equals(item.getValue())) {
							selectedItems.add(item);
							break;
						}
					}
				}
			}
		}

		editField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marked selected while the dialog is open; OK clears the mark again.
				editField.setSelected(true);
				new OptionSelectionDialog(getContext()).show();
			}
		});

		// disables input
		editField.setKeyListener(null);

		// Filled before applyStyles so the markup pass sees the label text.
		refreshDisplay();
        applyStyles(this, editField, null, component);
	}

	public void refreshDisplay() {
		editField.setText("");
		// With no options loaded the box stays empty, even if codes are stored.
		if (options == null || options.isEmpty() || selectedItems == null) {
			return;
		}

		StringBuilder displayBuilder = new StringBuilder();

		for (OptionListItem item : selectedItems) {
			// Labels, not codes, are shown; selections labelled "Red" and "Blue" display as
			// "Red\nBlue".
			displayBuilder.append(displayBuilder.length() == 0 ? "" : "\n").append(item.getLabel());
		}

		editField.setText(displayBuilder.toString());
	}

	@Override
	public void setEditable(boolean isEditMode) {
		// not used
	}

	@Override
	public void cleanup() {
		// nothing to clean up
	}

	@Override
	public String getDisplayedValue() {
		// Joins codes, not labels. No selection gives "", and two items give their values with one
		// delimiter between them.
		StringBuilder displayBuilder = new StringBuilder();
		if (selectedItems != null) {
			for (OptionListItem item : selectedItems) {
				if (displayBuilder.length() > 0) {
					displayBuilder.append(CheckBoxMultiField.VALUE_DELIMETER);
				}
				displayBuilder.append(item.getValue());
			}
		}
		return displayBuilder.toString();
	}

	/**
	 * Dialog to help select values for the option choices
	 */
	public class OptionSelectionDialog extends Dialog {

		public OptionSelectionDialog(final Context context) {
			super(context, R.style.dialog);
			setContentView(R.layout.checkbox_multi_input_dialog);

			Button okButton = (Button) findViewById(R.id.ok_button);
			Button cancelButton = (Button) findViewById(R.id.cancel_button);
			ListView checklist = (ListView) findViewById(R.id.checklist);

			// The adapter copies selectedItems, so ticking boxes changes only its copy until OK.
			final OptionListAdapter adapter = new OptionListAdapter(getContext(), options, selectedItems);
			checklist.setAdapter(adapter);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing selectedItems does not touch the adapter's list, which is a
					// separate copy. The new order is the previous selection followed by newly
					// ticked items in tick order.
					selectedItems.clear();
					selectedItems.addAll(adapter.getCheckedItems());
					refreshDisplay();
					editField.setSelected(false);
					dismiss();
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	private class OptionListAdapter extends BaseAdapter {

		private List<OptionListItem> items;
		private List<OptionListItem> checkedItems = new ArrayList<OptionListItem>();

		public OptionListAdapter(Context context, List<OptionListItem> items, List<OptionListItem> selectionList) {
			this.items = items;
			if (selectionList != null) {
				checkedItems.addAll(selectionList);
			}
		}

		@Override
		public View getView(int position, final View convertView, final ViewGroup parent) {
			// A new row is inflated on every call, so setChecked below runs before any listener is
			// attached and cannot fire a listener left from another row.
			LayoutInflater inflater = (LayoutInflater) MultiSelectFieldView.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View itemView = inflater.inflate(R.layout.checkbox_multi_select_list_item, null);

			TextView itemName = (TextView) itemView.findViewById(R.id.item_label);
			final CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.item_check);

			final OptionListItem item = items.get(position);
			itemName.setText(item.getLabel());
			// contains and remove rely on OptionListItem equality to match rows to selected items.
			checkBox.setChecked(checkedItems.contains(item));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// The contains check stops an item from being added twice.
						if (!checkedItems.contains(item)) {
							checkedItems.add(item);
						}
					} else {
						checkedItems.remove(item);
					}
				}
			});

			return itemView;
		}

		@Override
		public int getCount() {
			// A null option list shows an empty dialog.
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public List<OptionListItem> getCheckedItems() {
			return checkedItems;
		}
	}
}
