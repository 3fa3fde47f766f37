/*
 * Shows, in a grid, the form definitions a new form can be created from, and tells the host
 * activity what was picked and how many there are. A background task loads the definitions and
 * replaces the shared definitions list, which the adapter reads on every call. A broadcast that
 * the definitions were updated starts a reload that also asks for remote data. The broadcast
 * receiver lives from onCreateView to onDestroyView. Tapping a cell shows a purchase dialog for a
 * locked definition and otherwise passes the definition to the host.
 */
package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.purchase.Product;
import com.beardedhen.formhatcher.purchase.PurchaseState;
import com.beardedhen.formhatcher.ui.dialog.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of form definitions from which a new form can be created
 */
public class FormSelectorFragment extends Fragment {

	/**
	 * Null until the first load finishes, then replaced as a whole list by onPostExecute rather
	 * than changed in place.
	 */
	private List<FormSummaryDefinition> definitions;
	private GridView gridView;
	private DefinitionAdapter adapter;
	/**
	 * Both listeners are set only when the attached activity implements their interface, and stay
	 * null otherwise.
	 */
	private SelectionListener selectionListener;
	private CountListener countListener;
	private DefinitionsUpdatedReceiver receiver;

	/**
	 * Get a new instance of the Fragment
	 *
	 * @return new instance of {@link FormSelectorFragment}
	 */
	public static FormSelectorFragment newInstance() {
		return new FormSelectorFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if(activity instanceof SelectionListener) {
			this.selectionListener = (SelectionListener) activity;
		}

		if(activity instanceof CountListener) {
			this.countListener = (CountListener) activity;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.new_form_selector_fragment, container, false);
		gridView = (GridView) root.findViewById(R.id.compose_grid);
		// The adapter is built while definitions is still null on first creation, so it reads the
		// field directly instead of keeping its own list.
		adapter = new DefinitionAdapter(getActivity());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes the same definitions list whose size getCount reports, so
				// clicks and cells line up.
				FormSummaryDefinition definition = definitions.get(position);
				if(isLocked(definition)) {
					DialogHelper.showDialog(getActivity(), R.string.in_app_no_custom_forms_product, R.string.general_ok);
				} else {
					selectionListener.onFormSelected(null, definition);
				}
			}
		});

		// Registered when the view is created and unregistered in onDestroyView().
		this.receiver = new DefinitionsUpdatedReceiver();
		IntentFilter filter = new IntentFilter(IntentKeys.ACTION_FORM_DEFINITIONS_UPDATED);
		getActivity().registerReceiver(receiver, filter);

		// The first load uses only locally known definitions; a remote reload happens only in
		// response to the update broadcast.
		loadDefinitions(false);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	private void loadDefinitions(boolean reloadRemote) {
		new LoadDefinitionsTask(reloadRemote).execute((Void) null);
	}

	/**
	 * All three conditions must hold. A full build is never locked. In a lite build, a definition
	 * that needs a subscription is locked for any purchase state other than PURCHASED.
	 */
	private boolean isLocked(FormSummaryDefinition definition) {
		// if lite version has premium form and isn't purchased
		return AppSettings.isLiteBuild(getActivity()) && definition.getRequiresSubscription() &&
				PurchaseState.PURCHASED != AppSettings.getPurchaseStatus(getActivity(), Product.LITE_MULTI_FORM);
	}

	/**
	 * Call to refresh the grid view with any newly loaded data
	 */
	public void refreshGrid() {
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	//
	// Custom classes
	//

	private class DefinitionAdapter extends ArrayAdapter<FormSummaryDefinition> {

		private LayoutInflater inflater;

		public DefinitionAdapter(Context context) {
			super(context, R.layout.compose_grid_cell, definitions);

			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Overridden because the list passed to the ArrayAdapter constructor may be null. This
			// reports 0 until a load has finished.
			return definitions == null ? 0 : definitions.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			FormSummaryDefinition summaryDefinition = definitions.get(position);
			ViewGroup cellLayout = (ViewGroup) convertView;

			// A recycled cell is reused as it is, and only inflated when the grid has none to
			// give.
			if (convertView == null) {
				cellLayout = (ViewGroup) inflater.inflate(R.layout.compose_grid_cell, parent, false);
			}

			Integer rgbColour = summaryDefinition.getFormColourRGB();

			if(rgbColour != null) {
				cellLayout.setBackgroundColor(rgbColour);
			}

			TextView definitionName = (TextView) cellLayout.findViewById(R.id.definition_name);
			TextView definitionVersion = (TextView) cellLayout.findViewById(R.id.definition_version);

			definitionName.setText(summaryDefinition.getFormTitle());
			definitionVersion.setText(getString(R.string.definition_version, summaryDefinition.getVersionName()));

			FontAwesomeText plusIcon = (FontAwesomeText) cellLayout.findViewById(R.id.definition_plus_icon);

			// Uses the same check as the click handler, so a cell showing the lock icon opens the
			// purchase dialog instead of selecting.
			if(isLocked(summaryDefinition)) {
				plusIcon.setIcon("fa-lock");
			} else {
				plusIcon.setIcon("fa-plus-circle");
			}

			return cellLayout;
		}
	}

	private class LoadDefinitionsTask  extends AsyncTask<Void, Void, Void> {

		private boolean reloadRemote;
		private List<FormSummaryDefinition> loaded;

		public LoadDefinitionsTask(boolean reloadRemote) {
			this.reloadRemote = reloadRemote;
		}

		@Override
		protected Void doInBackground(Void... params) {

			FormDefinitionManager app = InputHoundApplication.getInstance();
			// Runs off the UI thread, so a remote reload here does not block the grid.
			List<FormSummaryDefinition> origDefinitions = app.listFormSummaries(reloadRemote);

			// A new list is built each time, and handed to the grid on the UI thread once full.
			// Entries that do not allow creation, or that are read-only, are left out.
			loaded = new ArrayList<FormSummaryDefinition>();

			// only show editable definitions (none when the definitions folder cannot be listed,
			// for which listFormSummaries returns null)
			if(origDefinitions != null) for(FormSummaryDefinition definition : origDefinitions) {
				if(definition.isJobCreationAllowed() && !definition.isReadOnly()) {
					loaded.add(definition);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			// Set on the UI thread, where the adapter reads it. notifyDataSetInvalidated follows
			// notifyDataSetChanged so the grid rebuilds its cells for the new list.
			definitions = loaded;
			if(adapter != null) {
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
			}

			if(definitions != null) {

				// Applies the same filter as doInBackground, so the count equals the list size.
				// For example, 5 summaries of which 2 are read-only give a list of 3 and a count
				// of 3.
				int count = 0;

				for(FormSummaryDefinition definition : definitions) {
					if(definition.isJobCreationAllowed() && !definition.isReadOnly()) {
						count++;
					}
				}

				countListener.onRecordCountChanged(count);
			}
		}
	}

	private class DefinitionsUpdatedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the definitions-updated action reaches here through the filter. The action is
			// checked again, and the reload asks for remote data.
			if(intent != null && intent.getAction() != null) {
				if(IntentKeys.ACTION_FORM_DEFINITIONS_UPDATED.equals(intent.getAction())) {
					loadDefinitions(true);
				}
			}
		}
	}
}
