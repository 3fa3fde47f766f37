/*
 * Connects a screen's header icons to actions. initialise keeps the activity, listener and
 * options, seeds the visibility defaults from the options, then finds each icon by its view id,
 * hooks up its click and applies the stored flags. setItemVisible and setItemEnabled update the
 * flag maps and re-apply them at any time. A tap on SETUP opens a dialog menu built from the
 * options and the BaseActivity state, SYNC goes straight to the activity, and the other icons are
 * dispatched to the listener. The GUIDANCE icon's selected state follows FormViewState.
 */
package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.state.FormViewState;

import java.util.EnumMap;
import java.util.Map;

/**
 * Binds the header icons of a screen (layout activity_header) to a {@link MenuActionListener}.
 * Visible and enabled flags may be set before the header is bound; they are kept and applied once
 * {@link #initialise} has found the icons.
 */
public class ActionBarController {

    /**
     * One value per header icon.
     */
    public enum MenuItem {
        SETUP(R.id.header_icon_setup),
        IN_APP_PURCHASE(R.id.header_icon_in_app_purchase),
        PDF_PREVIEW(R.id.header_icon_pdf_preview),
        QR_SCAN(R.id.header_icon_qr_scan),
        GUIDANCE(R.id.header_icon_guidance),
        SEND(R.id.header_icon_send),
        SYNC(R.id.header_icon_sync),
        PRINT(R.id.header_icon_print),
        CLONE_FORM(R.id.header_icon_clone_form),
        DELETE(R.id.header_icon_delete);

        /**
         * The header view id that initialise looks up. An id missing from the layout leaves that
         * item unbound.
         */
        private final int viewId;

        MenuItem(int viewId) {
            this.viewId = viewId;
        }
    }

    /**
     * What a screen offers in its header. The home screen fills the first group (its overflow menu
     * behind the SETUP icon), the edit screens the second.
     */
    public static class MenuOptions {
        public boolean showHomeButton;
        public boolean showBackButton;
        public boolean showOverflowMenu;
        /**
         * Allows the settings row of the SETUP menu. A customer definition whose showSetupPage is
         * false still hides it.
         */
        public boolean showSettingsItem;
        /**
         * Either this or showHelp adds the help row to the SETUP menu.
         */
        public boolean showHelpItem;
        /**
         * Allows the sign-in or sign-out row. That row also needs a BaseActivity whose customer
         * definition has a server connection.
         */
        public boolean showLogoutItem;
        /**
         * Allows the sync row, which also needs the SYNC item to have been enabled explicitly
         * through setItemEnabled.
         */
        public boolean showSyncItem;
        public boolean showAboutItem;

        /**
         * Default visibility of the DELETE icon.
         */
        public boolean showDelete;
        /**
         * Sets the default visibility of the PRINT icon, whose tap calls onSendClicked.
         */
        public boolean showSend;
        public boolean showGuidance;
        /**
         * Sets the default visibility of the SETUP icon, and also adds the help row to its menu.
         */
        public boolean showHelp;
        /**
         * Sets the default visibility of the SEND icon, whose tap calls sendRecords.
         */
        public boolean showExport;
        public boolean showQrScan;
        public boolean showPdfPreview;
    }

    /**
     * The header actions. Each screen implements them all; one it never shows has an empty body.
     */
    public interface MenuActionListener {
        /** SEND: export the records and hand them to e-mail. */
        void sendRecords();

        void exportRecords();

        /** PDF_PREVIEW */
        void exportPdfRecords();

        /** GUIDANCE */
        void toggleViewMode();

        /** CLONE_FORM */
        void cloneSelectedForm();

        /** Sign in, from the menu. */
        void startLogin();

        /** QR_SCAN */
        void scanQrCode();

        /** DELETE */
        void showDeleteConfirmation();

        /** IN_APP_PURCHASE */
        void showPurchaseDialog();

        /** PRINT */
        void onSendClicked();

        /** Help, from the menu. */
        void onHelpClicked();

        /**
         * Like onSendClicked and onHelpClicked, this method is also declared public on
         * BaseActivity. A BaseActivity subclass that implements this interface therefore inherits
         * a body for all three.
         */
        void onPreviewClicked();
    }

    /**
     * Set by initialise. Taps use it to reach the BaseActivity hooks, and showMenu uses it for the
     * dialog and its strings.
     */
    private Activity activity;
    /**
     * The header container found in initialise. setVisible does nothing while it is null, that is,
     * before binding or when the layout has no header view.
     */
    private View header;
    /**
     * Null when the screen does not implement MenuActionListener. Taps routed to the listener are
     * then dropped.
     */
    private MenuActionListener listener;
    private MenuOptions options;
    /**
     * Only icons found in the layout are stored here, so apply and applyFormViewState skip items
     * without a view.
     */
    private final Map<MenuItem, View> icons = new EnumMap<MenuItem, View>(MenuItem.class);
    /**
     * A missing entry means hidden: apply shows an icon only when its entry is true.
     */
    private final Map<MenuItem, Boolean> visible = new EnumMap<MenuItem, Boolean>(MenuItem.class);
    /**
     * For the icons a missing entry means enabled, but showMenu adds the sync row only when SYNC
     * is explicitly true.
     */
    private final Map<MenuItem, Boolean> enabled = new EnumMap<MenuItem, Boolean>(MenuItem.class);
    /**
     * Null until setFormViewState is called. After that, the GUIDANCE icon's selected state is
     * taken from it.
     */
    private FormViewState formViewState;

    public ActionBarController() {
    }

    /**
     * This must run after the content view is set, because every lookup goes through contentView.
     * BaseActivity calls it from onPostCreate.
     */
    public void initialise(Activity activity, View contentView, MenuActionListener listener, MenuOptions options) {
        this.activity = activity;
        this.listener = listener;
        this.options = options;
        // Null when the layout has no view with id header. Only setVisible depends on it.
        header = contentView.findViewById(R.id.header);

        // flags set before binding win over the defaults taken from the options
        setDefaultVisibility(MenuItem.DELETE, options.showDelete);
        setDefaultVisibility(MenuItem.SEND, options.showExport);
        setDefaultVisibility(MenuItem.PRINT, options.showSend);
        setDefaultVisibility(MenuItem.GUIDANCE, options.showGuidance);
        setDefaultVisibility(MenuItem.QR_SCAN, options.showQrScan);
        setDefaultVisibility(MenuItem.PDF_PREVIEW, options.showPdfPreview);
        // SETUP takes its default from showHelp. IN_APP_PURCHASE, SYNC and CLONE_FORM get no
        // default here, so they stay hidden unless setItemVisible shows them.
        setDefaultVisibility(MenuItem.SETUP, options.showHelp);

        // Each icon present in the layout is stored, wired and brought in line with the flags at
        // once. Items whose id is absent are skipped, and later flag changes for them only update
        // the maps.
        for (final MenuItem item : MenuItem.values()) {
            View icon = contentView.findViewById(item.viewId);
            if (icon != null) {
                icons.put(item, icon);
                // The loop variable is final so that the anonymous listener can capture the item
                // it belongs to.
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClicked(item);
                    }
                });
                apply(item);
            }
        }
        // The GUIDANCE icon exists only from this point, so a FormViewState that was set earlier
        // is applied here.
        applyFormViewState();
    }

    /**
     * Keeps any existing entry. For example, setItemVisible(DELETE, false) called before
     * initialise keeps DELETE hidden even when showDelete is true.
     */
    private void setDefaultVisibility(MenuItem item, boolean show) {
        if (!visible.containsKey(item)) {
            visible.put(item, show);
        }
    }

    /**
     * Shows or hides the whole header, and GONE also frees its layout space. Calls made before
     * initialise have no effect.
     */
    public void setVisible(boolean isVisible) {
        if (header != null) {
            header.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Usable before or after initialise: the flag is always stored, and apply changes the icon
     * only once the icon is bound.
     */
    public void setItemVisible(MenuItem item, boolean isVisible) {
        visible.put(item, isVisible);
        apply(item);
    }

    /**
     * A disabled icon is also dimmed by apply, as well as being disabled.
     */
    public void setItemEnabled(MenuItem item, boolean isEnabled) {
        enabled.put(item, isEnabled);
        apply(item);
    }

    /**
     * The GUIDANCE icon shows as selected while guidance is on.
     */
    public void setFormViewState(FormViewState formViewState) {
        this.formViewState = formViewState;
        applyFormViewState();
    }

    /**
     * Runs only from initialise and setFormViewState, so after the guidance setting changes, one
     * of these must run again for the icon to follow.
     */
    private void applyFormViewState() {
        View icon = icons.get(MenuItem.GUIDANCE);
        if (icon != null && formViewState != null) {
            icon.setSelected(formViewState.isGuidanceEnabled());
        }
    }

    private void apply(MenuItem item) {
        View icon = icons.get(item);
        if (icon != null) {
            Boolean isVisible = visible.get(item);
            Boolean isEnabled = enabled.get(item);
            // A missing visibility entry counts as hidden, and a hidden icon is set to GONE so it
            // takes no space.
            icon.setVisibility(isVisible != null && isVisible ? View.VISIBLE : View.GONE);
            // A missing enabled entry counts as enabled. For example, visible true and enabled
            // false give a shown icon at 0.4 alpha that does not respond to taps.
            boolean on = isEnabled == null || isEnabled;
            icon.setEnabled(on);
            icon.setAlpha(on ? 1f : 0.4f);
        }
    }

    /**
     * SETUP and SYNC need the hosting activity, so they are handled here rather than by the
     * listener. On a screen that is not a BaseActivity, SYNC does nothing and SETUP opens a menu
     * with at most the help row.
     */
    private void onItemClicked(MenuItem item) {
        BaseActivity base = activity instanceof BaseActivity ? (BaseActivity) activity : null;
        switch (item) {
            case SETUP:
                showMenu(base);
                break;
            case SYNC:
                if (base != null) {
                    base.onSyncSelected();
                }
                break;
            default:
                if (listener != null) {
                    callListener(item);
                }
                break;
        }
    }

    /**
     * PRINT calls onSendClicked and SEND calls sendRecords. SETUP and SYNC never reach this
     * method, and the default branch calls nothing.
     */
    private void callListener(MenuItem item) {
        switch (item) {
            case IN_APP_PURCHASE:
                listener.showPurchaseDialog();
                break;
            case PDF_PREVIEW:
                listener.exportPdfRecords();
                break;
            case QR_SCAN:
                listener.scanQrCode();
                break;
            case GUIDANCE:
                listener.toggleViewMode();
                break;
            case SEND:
                listener.sendRecords();
                break;
            case PRINT:
                listener.onSendClicked();
                break;
            case CLONE_FORM:
                listener.cloneSelectedForm();
                break;
            case DELETE:
                listener.showDeleteConfirmation();
                break;
            default:
                break;
        }
    }

    /**
     * The SETUP icon opens the menu (layout menu): the settings page, help, sign in or out and
     * sync, as far as the options and the customer definition allow them.
     */
    private void showMenu(final BaseActivity base) {
        // A new dialog is built on each tap, so its rows reflect the current session, options and
        // flags.
        final Dialog dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(R.layout.menu);
        ViewGroup items = (ViewGroup) dialog.findViewById(R.id.sliding_menu);
        // A missing customer definition or a missing BaseActivity means no server connection, so
        // the sign-in row is never offered in that case.
        boolean hasServer = base != null && base.customerSettings != null && base.customerSettings.hasServerConnection();

        // A missing customer definition does not hide the settings row. Only a definition whose
        // showSetupPage is false does.
        if (base != null && options.showSettingsItem && (base.customerSettings == null || base.customerSettings.showSetupPage())) {
            addMenuItem(dialog, items, activity.getString(R.string.support_menu_item_options), new Runnable() {
                @Override
                public void run() {
                    base.onSettingsSelected();
                }
            });
        }
        if (options.showHelpItem || options.showHelp) {
            // The screen's listener takes precedence over BaseActivity.onHelpSelected. For a
            // BaseActivity subclass, the inherited onHelpClicked calls onHelpSelected by default
            // anyway.
            addMenuItem(dialog, items, activity.getString(R.string.support_menu_item_help), new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onHelpClicked();
                    } else if (base != null) {
                        base.onHelpSelected();
                    }
                }
            });
        }
        if (base != null && options.showLogoutItem && hasServer) {
            // The signed-in state is sampled when the menu opens, so the row label and its action
            // agree even if the token changes before the tap.
            final boolean signedIn = base.session.isSignedIn();
            addMenuItem(dialog, items, activity.getString(signedIn ? R.string.menu_sign_out : R.string.general_login), new Runnable() {
                @Override
                public void run() {
                    if (signedIn) {
                        // When the user is not signed in and there is no listener, the row does
                        // nothing.
                        base.session.signOut();
                    } else if (listener != null) {
                        listener.startLogin();
                    }
                }
            });
        }
        // Unlike in apply, a missing SYNC entry here means off, so the row appears only after
        // setItemEnabled(SYNC, true).
        Boolean syncEnabled = enabled.get(MenuItem.SYNC);
        if (base != null && options.showSyncItem && syncEnabled != null && syncEnabled) {
            addMenuItem(dialog, items, activity.getString(R.string.sync_title), new Runnable() {
                @Override
                public void run() {
                    base.onSyncSelected();
                }
            });
        }
        dialog.show();
    }

    private void addMenuItem(final Dialog dialog, ViewGroup items, String label, final Runnable action) {
        // Inflated with the list as parent for layout parameters, but attached only by the addView
        // call at the end.
        View row = LayoutInflater.from(dialog.getContext()).inflate(R.layout.menu_item, items, false);
        ((TextView) row.findViewById(R.id.menu_option_label)).setText(label);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the action runs, so the menu closes even if the
                // action throws.
                dialog.dismiss();
                action.run();
            }
        });
        items.addView(row);
    }
}
