/*
 * Hosts a form editor split into tabs, one EditFragment per tab, all inside a single container.
 * Only the current tab's fragment is shown. TabManager owns the state for each tab (its fragment,
 * tab button and error flag). It switches fragments when a tab changes, and it validates and
 * resets every tab. In wizard mode, back and draft become previous and next. Tabs past the stored
 * wizard limit start disabled and are unlocked one at a time as goToNextTab validates the current
 * tab. The base class drives saving through collectFormValues, validateForm and onViewModeChanged,
 * which here delegate to TabManager. TabManager is created only in buildFormFields, during
 * onFormReady.
 */
package com.beardedhen.formhatcher.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.ui.dialog.DialogHelper;
import com.beardedhen.formhatcher.ui.widgets.ButtonWithIcons;
import com.beardedhen.formhatcher.ui.widgets.TabButton;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class EditTabbedActivity extends EditBaseActivity implements EditFragment.EditHost {

  private static final String saveRequiredDialogId = "DIALOG_ID_SAVE_REQUIRED_FIELDS";
  private static final String formErrorDialogId = "DIALOG_ID_FORM_ERROR";

  private ViewGroup headerView;
  private ButtonWithIcons draftButton;
  private ButtonWithIcons completeButton;
  private ButtonWithIcons backButton;
  private TabHost tabHost;
  private TabManager tabManager;

  private boolean editable;
  private List<FormTab> formTabs;


  /**
   * True when the definition has a tab wizard and the form is either new or already has a stored
   * wizard limit index.
   */
  private boolean wizardMode;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.edit_tabs_form);
  }

  @Override
  public void onFormSaved() {

  }

  /**
   * Refreshes button labels for the current tab position. On the first tab the back button reads
   * back, on later tabs it reads previous. When the form is editable, the last tab shows
   * save-draft plus the complete button, and earlier tabs show next with complete hidden.
   */
  public void loadFormInstance() {

    if (tabManager.isFirstTab()) {
      backButton.setText(R.string.general_back);
    } else {
      backButton.setText(R.string.wizard_previous);
      backButton.setTextWithLeftIcon(R.string.wizard_previous, R.string.wizard_previous_icon);
    }

    if (editable) {
      if (tabManager.isLastTab()) {
        draftButton.setText(R.string.form_save_draft);
        completeButton.setVisibility(View.VISIBLE);
      } else {
        draftButton.setTextWithRightIcon(R.string.wizard_next, R.string.wizard_next_icon);
        completeButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    tabHost = null;
  }

  @Override
  public int getGuidanceOffset() {
    return headerView.getHeight();
  }

  @Override
  public FormInstance getFormInstance() {
    return formInstance;
  }

  @Override
  public void updateRowCount(final String pTabId, final int pRowCount) {
    // The row count is passed to the tab button as its report level.
    tabManager.setTabReportLevel(pTabId, pRowCount);
  }

  @Override
  public void showEmptyTab(String pTabId) {
    // Validation runs with inline errors, so no dialog is shown here. Report levels are refreshed
    // only when every checked tab is valid.
    if (tabManager.validateTabs(true)) {
      tabManager.refreshReportLevels();
    }
  }

  // EditBaseActivity overrides
  @Override
  protected void collectFormValues() {
    formInstance.clearFields();
    // Every tab's fragment writes into originalForm, including tabs that have never been shown.
    tabManager.resetTabs();
  }

  @Override
  protected boolean validateForm(final boolean pShowErrors) {
    return tabManager.validateTabs(pShowErrors);
  }

  @Override
  protected void onViewModeChanged(final boolean pViewMode) {
    tabManager.applyTabSave(pViewMode);
  }

  @Override
  public void onSaveCancelled() {
  }

  @Override
  public void onDialogPositive(final String pTag) {
    // tabManager may still be null if a dialog result arrives before onFormReady has built the
    // tabs.
    super.onDialogPositive(pTag);
    // the tab manager shows the tab that failed validation
    if (tabManager != null) {
      tabManager.onDialogPositive(pTag);
    }
    // A form-error dialog ends the activity once it is dismissed.
    if (formErrorDialogId.equals(pTag)) {
      finish();
    }
  }

  @Override
  public void onDialogNegative(String pTag) {
    super.onDialogNegative(pTag);
  }

  @Override
  public void onFormPopulated() {
  }

  private void buildFormFields() {
    formTabs = formInstance.getDefinition().getFormTabs();

    // Set the form heading colour
    final View titleView = findViewById(R.id.form_heading);
    final View headingSeparator = findViewById(R.id.form_heading_separator);
    final Integer titleColour = appFormDefinition.getFormSummaryDefinition().getFormColourRGB();
    if (titleColour != null) {
      titleView.setBackgroundColor(titleColour);
      headingSeparator.setBackgroundColor(titleColour);
    }

    // Example: a wizard definition reopened with a stored limit of 1 enables tabs 0 and 1 only. A
    // reopened form with no stored limit is not a wizard at all.
    wizardMode = ((AppFormDefinition) formInstance.getDefinition()).hasTabWizard()
        && (formInstance.isNew() || formInstance.getCurrentWizardLimitIndex() != null);


    tabHost = (TabHost) findViewById(android.R.id.tabhost);
    tabHost.setup();
    tabManager = new TabManager(this, tabHost, R.id.realtabcontent);

    Integer indexLimit = null;
    if (wizardMode) {
      indexLimit = formInstance.getCurrentWizardLimitIndex();
    }

    for (int i = 0; i < formTabs.size(); i++) {
      FormTab tab = formTabs.get(i);
      final String tagId = tab.getTabId();
      final TabHost.TabSpec tabSpec = tabHost.newTabSpec(tagId);
      final Bundle tabArgs = new Bundle();
      tabArgs.putString(EditFragment.EXTRA_TAG_ID, tagId);
      // Only the first tab's fragment is asked to populate immediately. Other tabs are built when
      // onTabChanged first selects them.
      tabArgs.putBoolean(EditFragment.EXTRA_POPULATE_NOW, i == 0);    // First tab is populated as soon as it is created
      // A tab is beyond the limit when its index exceeds indexLimit. With no limit, every tab
      // counts as within it.
      tabManager.addTab(tabSpec, tab.getTabLabel(), i == formTabs.size() - 1, tabArgs, indexLimit == null ? false : indexLimit < i);
    }

    if (wizardMode) {
      if (editable) {
        // In a wizard with a single tab there is no next step, so the draft and complete buttons
        // behave as on a last tab.
        if (formTabs.size() > 1) {
          draftButton.setTextWithRightIcon(R.string.wizard_next, R.string.wizard_next_icon);
        } else {
          draftButton.setText(R.string.form_save_draft);
          completeButton.setVisibility(View.VISIBLE);
        }
      } else {
        draftButton.setTextWithRightIcon(R.string.wizard_next, R.string.wizard_next_icon);
      }
    } else {
      completeButton.setVisibility(View.VISIBLE);
    }

  }

  @Override
  protected void onFormReady() {

    headerView = (ViewGroup) findViewById(R.id.header);

    // Buttons

    draftButton = (ButtonWithIcons) findViewById(R.id.save_draft_button);
    completeButton = (ButtonWithIcons) findViewById(R.id.save_complete_button);
    backButton = (ButtonWithIcons) findViewById(R.id.back_button);

    // Look up custom button names
    if (customerDefinition != null) {
      if (!TextUtils.isEmpty(customerDefinition.getDraftButtonName())) {
        draftButton.setText(customerDefinition.getDraftButtonName());
      }
      if (!TextUtils.isEmpty(customerDefinition.getOutboxButtonName())) {
        completeButton.setText(customerDefinition.getOutboxButtonName());
      }
    }

    editable = formInstance.isEditable();

    buildFormFields();

    if (!editable) {
      // Runs after buildFormFields, which may have made the complete button visible.
      completeButton.setVisibility(View.GONE);
    }

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View pView) {

        if (wizardMode && !tabManager.isFirstTab()) {
          tabManager.goToPreviousTab();
          loadFormInstance();
        } else {
          onBackPressed();
        }
      }
    });

    draftButton = (ButtonWithIcons) findViewById(R.id.save_draft_button);
    draftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View pView) {
        saveAsDraft = true;

        // In a wizard, draft acts as next until the last tab. Only there does it save.
        if (wizardMode && !tabManager.isLastTab()) {
          tabManager.goToNextTab();
          loadFormInstance();
        } else {
          saveForm(true, true);
        }
      }
    });


    completeButton = (ButtonWithIcons) findViewById(R.id.save_complete_button);
    completeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View pView) {
        saveAsDraft = false;
        saveForm(true, false);
      }
    });

    completeFormSetup();
  }

  public static class TabManager implements TabHost.OnTabChangeListener, DialogHelper.DialogListener {

    private final EditTabbedActivity activity;
    private final TabHost tabHost;
    private final int containerId;
    /**
     * Insertion order follows the order in which tabs were added, which matches tab indexes. The
     * loops over all tabs rely on this order.
     */
    private final LinkedHashMap<String, TabState> tabStates = new LinkedHashMap<>();
    /**
     * Tag of the tab whose fragment is currently shown. It is set by the first addTab and updated
     * in onTabChanged.
     */
    private String currentTabTag;
    private boolean hasValidationError = false;
    /**
     * Tag of the tab that failed validation and last opened the required-fields dialog. Confirming
     * the dialog jumps to it.
     */
    private String pendingTabTag;
    private LayoutInflater inflater;

    static final class TabState {

      private final String tag;
      private final Bundle bundle;
      private EditFragment fragment;
      private TabButton tabButton;
      private boolean hasError;

      TabState(String pTag,
               Bundle pBundle,
               TabButton pTabButton) {
        tag = pTag;
        bundle = pBundle;
        tabButton = pTabButton;
        fragment = null;
        hasError = false;
      }

    }

    /**
     * TabHost needs content for each tab, but the real content is the fragments in the container.
     * Each tab therefore gets an empty zero-sized view.
     */
    static class EmptyTabContentFactory implements TabHost.TabContentFactory {
      private final Context context;

      public EmptyTabContentFactory(final Context pContext) {
        context = pContext;
      }

      @Override
      public View createTabContent(String pTag) {
        final View v = new View(context);
        v.setMinimumWidth(0);
        v.setMinimumHeight(0);
        return v;
      }
    }


    public TabManager(final EditTabbedActivity pActivity,
                      final TabHost pTabHost,
                      final int pContainerId) {
      activity = pActivity;
      tabHost = pTabHost;
      containerId = pContainerId;
      tabHost.setOnTabChangedListener(this);
      inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addTab(TabHost.TabSpec pTabSpec,
                       String pTabTitle,
                       boolean isLastTab,
                       Bundle pArgs,
                       boolean pIsBeyondWizardLimit) {
      pTabSpec.setContent(new EmptyTabContentFactory(activity));

      // Buttons
      final String tag = pTabSpec.getTag();
      TabButton tb = (TabButton) inflater.inflate(R.layout.tab_layout, tabHost.getTabWidget(), false);
      tb.setText(pTabTitle);
      tb.setEnabled(true);
      if (isLastTab) {
        tb.setLastTab();
      }
      pTabSpec.setIndicator(tb);

      final TabState tabState = new TabState(tag, pArgs, tb);

      final FragmentManager fm = activity.getSupportFragmentManager();

      // Remove any fragment already registered under this tag
      tabState.fragment = (EditFragment) fm.findFragmentByTag(tag);
      if (tabState.fragment != null && !tabState.fragment.isDetached()) {
        final FragmentTransaction ft = fm.beginTransaction();
        ft.detach(tabState.fragment);
        ft.commit();
      }

      final FragmentTransaction transaction = fm.beginTransaction();
      tabState.fragment = (EditFragment) Fragment.instantiate(activity, EditFragment.class.getName(), tabState.bundle);
      transaction.add(containerId, tabState.fragment, tag);

      // The size is checked before this tab is stored. The first tab therefore stays visible and
      // becomes current, while each later one is hidden and, in wizard mode past the limit,
      // disabled.
      if (tabStates.size() != 0) {
        // Only the first tab is shown initially
        transaction.hide(tabState.fragment);


        if (activity.wizardMode && pIsBeyondWizardLimit) {
          tb.setEnabled(false);
        }

      }
      transaction.commit();

      if (tabStates.size() == 0) {
        currentTabTag = tag;
      }
      // Stored before tabHost.addTab, so any tab-change callback that the TabHost fires on adding
      // finds this state.
      tabStates.put(tag, tabState);
      tabHost.addTab(pTabSpec);
    }

    public boolean isFirstTab() {
      return tabHost.getCurrentTab() == 0;
    }


    public boolean isLastTab() {
      return tabHost.getCurrentTab() == tabStates.size() - 1;
    }

    public TabState currentTabState() {
      return tabStates.get(currentTabTag);
    }

    @Override
    public void onTabChanged(final String pTabTag) {
      // We are switching tabs.  We need to show/hide our EditFragments accordingly, notify the new EditFragment that it
      // should populate itself, ensure that the TabButton is displayed correctly for click events, and ensure that the
      // tab label is visible.
      final TabState clickedTabState = tabStates.get(pTabTag);
      // Reselecting the current tab does nothing. Otherwise the new fragment is built, and the old
      // one is hidden and the new one shown. Pending transactions run straight away, so the button
      // positions used for scrolling reflect the new layout.
      if (!currentTabTag.equals(pTabTag)) {
        // Ask to populate
        clickedTabState.fragment.buildForm(false);

        // Remove selection
        currentTabState().tabButton.setSelected(false);
        // Change fragment

        final FragmentManager fm = activity.getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        ft.hide(currentTabState().fragment);
        ft.show(clickedTabState.fragment);
        ft.commit();
        fm.executePendingTransactions();

        currentTabTag = clickedTabState.tag;

        // Ensure tabButton is visible
        final TabState currentTabState = tabStates.get(clickedTabState.tag);
        currentTabState.tabButton.setSelected(true);
        final HorizontalScrollView sv = (HorizontalScrollView) activity.findViewById(R.id.scroll_tabs);
        final int right = currentTabState.tabButton.getRight();
        final int left = currentTabState.tabButton.getLeft();
        final int x = sv.getScrollX();
        final int width = sv.getWidth();
        // Example: a button with right edge 500 in a 300-wide strip scrolls to 200. If the
        // button's right edge is within the width but the strip has already scrolled past the
        // button's left edge, it scrolls back to that left edge.
        if (right - sv.getWidth() > 0) {
          sv.scrollTo(right - width, 0);
        } else if (x > left) {
          sv.scrollTo(left, 0);
        }
      }
    }

    public void setTabReportLevel(final String pTabTag, final int pReportLevel) {
      final TabState tabState = tabStates.get(pTabTag);
      applyReportLevel(tabState, pReportLevel);
    }

    public void applyReportLevel(final TabState pTabState, final int pReportLevel) {
      pTabState.tabButton.setReportLevels(pReportLevel);
    }

    public void refreshReportLevels() {
      final Collection<TabState> collection = tabStates.values();
      for (final TabState tabState : collection) {
        // Disabled tabs (wizard tabs not yet reached) keep their current report level.
        if (tabState.tabButton.isEnabled()) {
          int rowCount = tabState.fragment.countRows(false);
          applyReportLevel(tabState, rowCount);
        }
      }
    }

    public void resetTabs() {
      // Reset values of all tabs, including those we haven't explicitly populated and those we have not shown
      final Collection<TabState> collection = this.tabStates.values();
      for (final TabState state : collection) {
        state.fragment.populateForm(this.activity.originalForm);
      }
    }

    /**
     * Only enabled, built tabs are checked. isAbleToSave is passed as the dialog flag, so only the
     * first invalid tab can open the dialog. Example: tabs A valid, B invalid, C invalid, with
     * pShowErrors false. B shows the dialog, C does not, and false is returned.
     */
    public boolean validateTabs(final boolean pShowErrors) {
      // Return true if all tabs are valid and form is ready to be saved (also sets hasValidationError as required)
      hasValidationError = false;
      boolean isAbleToSave = true;

      final Collection<TabState> collection = this.tabStates.values();
      for (final TabState tabState : collection) {
        if (tabState.tabButton.isEnabled() && tabState.fragment.isBuilt()) {
          if (!validateTab(tabState, pShowErrors, isAbleToSave)) {
            isAbleToSave = false;
          }
        }
      }

      if (hasValidationError) {
        return false;
      } else {
        return true;
      }

    }

    /**
     * The dialog appears only when errors are not shown inline and pShowDialog is true. The tab button's
     * error state is always updated.
     */
    private boolean validateTab(final TabState pState,
                                final boolean pShowErrors,
                                boolean pShowDialog) {
      boolean isValid = true;
      // Always called with false here, whatever pShowErrors is. A non-null result marks the tab
      // invalid.
      final View v = pState.fragment.createRowView(false);
      pState.hasError = v != null;
      if (pState.hasError) {
        if (!pShowErrors && pShowDialog) {
          showRequiredFieldsDialog(pState, v);
        }
        hasValidationError = true;
        isValid = false;
      }
      pState.tabButton.setError(pState.hasError);
      return isValid;
    }

    public boolean hasValidationErrors() {
      return hasValidationError;
    }

    public void showRequiredFieldsDialog(final TabState pTabState,
                                         final View pInvalidView) {
      DialogHelper.showDialog(activity, saveRequiredDialogId, R.string.record_save_required_fields, R.string.general_close);
      pendingTabTag = pTabState.tag;
    }

    public void goToPreviousTab() {
      // No bounds check; callers only reach this when the current tab is not the first.
      int idx = tabHost.getCurrentTab();
      idx--;

      tabHost.setCurrentTab(idx);
    }

    public boolean goToNextTab() {


      // Validate the current form
      TabState tabState = currentTabState();
      activity.formInstance.setValidatingForm(true);
      // Called with pShowErrors true, so validateTab opens no dialog itself. The dialog is shown
      // below only when the tab has an error.
      this.validateTab(tabState, true, true);

      // If we have errors show error dialog
      if (tabState.hasError) {

        View invalid = tabState.fragment.createRowView(true);
        showRequiredFieldsDialog(tabState, invalid);
        activity.formInstance.setSavingForm(true);
        return false; // don't proceed if there are errors
      }

      // No errors: move on to the next tab
      int idx = tabHost.getCurrentTab();

      // close guidance
      currentTabState().fragment.setGuidanceVisible(false);
      activity.formInstance.setValidatingForm(false);
      // move to the next tab
      tabHost.setCurrentTab(idx + 1);

      // enable the new tab's button
      currentTabState().tabButton.setEnabled(true);

      currentTabState().fragment.setGuidanceVisible(false);
      // The limit is raised, only past the furthest tab reached, so that the unlocked tab stays
      // enabled when the form is reopened.
      Integer limit = activity.formInstance.getCurrentWizardLimitIndex();
      // Example: limit 1 and moving from tab 1 to tab 2 gives 2 > 1, so the limit is raised.
      // Revisiting an earlier tab leaves it unchanged, and a null limit is never raised.
      if (limit != null && idx + 1 > limit) {
        activity.formInstance.incrementCurrentWizardLimitIndex();
      }

      return true;
    }

    public void applyTabSave(boolean pViewMode) {
      // Guidance is shown or hidden only for the current tab's fragment.
      currentTabState().fragment.setGuidanceVisible(pViewMode);
    }


    @Override
    public void onDialogPositive(String pTag) {

      if (saveRequiredDialogId.equals(pTag)) {
        // Jumps to the tab that failed validation. In wizard mode the button labels are then
        // refreshed for that tab's position.
        tabHost.setCurrentTabByTag(pendingTabTag);

        if (activity.wizardMode) {
          activity.loadFormInstance();
        }
      }

    }

    @Override
    public void onDialogNegative(String pTag) {

    }
  }

}
