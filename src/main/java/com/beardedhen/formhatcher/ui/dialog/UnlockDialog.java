/*
 * Lets the user tick products to unlock and records the ticked ones as requested purchases in app
 * settings when committed. onAttach takes a snapshot of each product's stored purchase state into
 * an array indexed by the product's ordinal. The checkbox rows change that array, and the commit
 * button writes back only the entries marked REQUESTED before calling the host. A view switcher
 * moves between the option list and a web view that shows styled help text for a product or for
 * the upsell button.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.common.util.html.TextSize;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.purchase.Product;
import com.beardedhen.formhatcher.purchase.PurchaseState;
import com.beardedhen.formhatcher.ui.widgets.HelpHtmlHelper;

public class UnlockDialog extends DialogFragment
{
    private static final String MESSAGE_TAG = "DIALOG_MESSAGE";

    private ViewGroup optionContainer;
    private LayoutInflater layoutInflater;
    private Button commitButton;
    private ViewSwitcher viewSwitcher;
    private Button okButton;
    private WebView infoWebView;
    private FontAwesomeText upsellButton;
    private UnlockListener listener;
    /**
     * One slot per Product, indexed by ordinal. It holds the state as seen by this dialog, which
     * starts as the stored status and becomes REQUESTED while a box is ticked.
     */
    private PurchaseState[] purchaseStates = new PurchaseState[Product.values().length];

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof UnlockListener)
        {
            this.listener = (UnlockListener) activity;
        }

        for (Product limitation : Product.values())
        {
            // Fills every slot, including products that get no row later, so the commit loop
            // always sees a non-empty snapshot.
            purchaseStates[limitation.ordinal()] = AppSettings.getPurchaseStatus(activity, limitation);
        }
    }

    /**
     * Creates a new UnlockDialog instance, and presents it to the user
     *
     * @param fragmentManager the activity whose fragment manager shows the dialog
     */
    public static void start(final FragmentActivity fragmentManager)
    {
        final UnlockDialog unlockDialog = new UnlockDialog();
        unlockDialog.show(fragmentManager.getSupportFragmentManager(), MESSAGE_TAG);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.fom_lite_unlock_dialog);

        final Context context = dialog.getContext();

        viewSwitcher = (ViewSwitcher) dialog.findViewById(R.id.lite_unloc_switcher);
        infoWebView = (WebView) dialog.findViewById(R.id.info_text);
        infoWebView.setWebViewClient(HelpHtmlHelper.createWebViewClient(getActivity()));

        okButton = (Button) dialog.findViewById(R.id.ok_button);

        optionContainer = (ViewGroup) dialog.findViewById(R.id.unlock_list_container);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (Product product : Product.values())
        {
            // One row is attempted per Product, in declaration order. addUnlockRow may skip some.
            addUnlockRow(product.getLabelRes(), product.getInfoRes(), product);
        }

        final Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        commitButton = (Button) dialog.findViewById(R.id.commit_button);
        commitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    // count follows the position in purchaseStates, which equals the ordinal, so
                    // values()[count] gives the product for that slot. For example, if only the
                    // second slot is REQUESTED, only the second product's stored status is
                    // changed.
                    int count = 0;
                    for (PurchaseState purchaseState : purchaseStates)
                    {
                        if (purchaseState == PurchaseState.REQUESTED)
                        {
                            final Product product = Product.values()[count];
                            AppSettings.setPurchaseStatus(context, product, purchaseState);
                        }

                        count++;
                    }

                    // The host is told after the requested states are written. Without a listener
                    // nothing is written, but the dialog still closes.
                    listener.onCommitRequested();
                }

                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Child 0 is the option list and child 1 is the web view, so OK returns from a
                // help page to the list.
                viewSwitcher.setDisplayedChild(0);
            }
        });

        upsellButton = (FontAwesomeText) dialog.findViewById(R.id.upsell_info_button);
        upsellButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewSwitcher.setDisplayedChild(1);

                // The upsell text is HTML-formatted, styled through the helper with white and
                // black, then encoded at the standard text size before being loaded.
                String htmlFormattedText = context.getString(R.string.subscription_upsell_to_enterprise_text);
                final Spanned formattedWithCss = HelpHtmlHelper.applyTextStyle(
                    getActivity(),
                    htmlFormattedText,
                    Color.WHITE,
                    Color.BLACK
                );

                String htmlEncoded = HelpHtmlHelper.toHtml(formattedWithCss, TextSize.STANDARD);

                // The base URL points into the bundled help assets, so relative references inside
                // the generated HTML resolve there.
                infoWebView.loadDataWithBaseURL(
                    "file:///android_asset/help/",
                    htmlEncoded,
                    "text/html",
                    "utf-8",
                    null
                );
            }
        });

        return dialog;
    }

    private void addUnlockRow(int labelId, final int infoId, final Product product)
    {
        final Context context = getActivity();
        final PurchaseState purchaseState = AppSettings.getPurchaseStatus(context, product);

        // Products in the NOT_NO_GOOGLE_PLAY state get no row. Their slot keeps its snapshot,
        // which is never REQUESTED, so commit ignores them.
        if (purchaseState == PurchaseState.NOT_NO_GOOGLE_PLAY)
        {
            // no IAP
            return;
        }

        // inflate the cell
        final ViewGroup layout = (ViewGroup) layoutInflater.inflate(
            R.layout.fom_lite_unlock_info_row,
            optionContainer,
            false
        );

        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
        checkBox.setTag(product);
        // Purchased products are shown ticked and locked. The checked state is set before the
        // listener is attached, so this initial tick does not change purchaseStates or the commit
        // button.
        checkBox.setChecked(purchaseState == PurchaseState.PURCHASED);
        checkBox.setEnabled(purchaseState != PurchaseState.PURCHASED);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {

                final Product limitation = (Product) buttonView.getTag();
                // Ticking marks the slot REQUESTED. Unticking restores the stored status, so an
                // untick never leaves a stale request behind.
                purchaseStates[limitation.ordinal()] = isChecked ? PurchaseState.REQUESTED : AppSettings.getPurchaseStatus(getActivity(), limitation);

                // Commit is enabled only while at least one unpurchased product is ticked. For
                // example, ticking one product enables it, and unticking that product disables it
                // again.
                commitButton.setEnabled(false);

                for (Product product : Product.values())
                {
                    PurchaseState status = AppSettings.getPurchaseStatus(getActivity(), product);

                    if (status != PurchaseState.PURCHASED
                        && purchaseStates[product.ordinal()] == PurchaseState.REQUESTED)
                    {
                        commitButton.setEnabled(true);
                        break;
                    }
                }
            }
        });

        final Resources resources = context.getResources();
        final String label = resources.getString(labelId);

        final TextView labelView = (TextView) layout.findViewById(R.id.option_label);
        labelView.setText(label);

        final FontAwesomeText infoButton = (FontAwesomeText) layout.findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewSwitcher.setDisplayedChild(1);
                String htmlFormattedText = context.getResources().getString(infoId);
                final Spanned formattedWithCss = HelpHtmlHelper.applyTextStyle(
                    getActivity(),
                    htmlFormattedText,
                    Color.WHITE,
                    Color.BLACK
                );

                // Unlike the upsell text, this passes white as an extra argument when encoding the
                // product info.
                String encoded = HelpHtmlHelper.toHtml(formattedWithCss, TextSize.STANDARD, Color.WHITE);

                infoWebView.loadDataWithBaseURL(
                    "file:///android_asset/help/",
                    encoded,
                    "text/html",
                    "utf-8",
                    null);
            }
        });

        // Rows are appended in Product order, after the layout parameters from the inflated
        // container have been applied.
        optionContainer.addView(layout);
    }

    /**
     * Interface to be implemented by classes that wish to be told of committed unlock requests
     */
    public interface UnlockListener
    {
        /**
         * Invoked when the user commits the requested unlocks.
         */
        void onCommitRequested();
    }
}
