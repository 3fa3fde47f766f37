/*
 * Collects a username and password, sends a login request, and on success stores the returned
 * authentication token and username in app settings before telling the host activity. Credentials
 * saved from earlier logins are read from the database when the dialog is built and offered as
 * case-insensitive prefix suggestions in the username field. attemptLogin checks the input, locks
 * the buttons and shows a spinner while the request runs, and the response listener undoes that on
 * either outcome. Failure details are turned into one of three error messages. Credentials are
 * written to the database only after a successful login.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.LoginCredentialsDAO;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.idtoken.FormRecord;
import com.beardedhen.formhatcher.server.requests.login.BaseLoginResponse;
import com.beardedhen.formhatcher.server.requests.login.LoginRequest;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LoginDialog extends DialogFragment
{
    private static final String LOGON_TAG = "DIALOG_LOGON";
    /**
     * Response header name. A 400 response that carries this header is reported as bad
     * credentials, not as a server error.
     */
    private static final String AUTH_HEADER = "Www-Authenticate";
    /**
     * Set only when the host activity implements LoginListener. Success is reported and the dialog
     * closed only when this is set.
     */
    private LoginListener listener;
    private EditText passwordField;
    private TextView errorText;
    private ImageView progressIndicator;
    private Button cancelButton;
    private Button loginButton;
    private AutoCompleteTextView usernameField;

    public static void start(final FragmentActivity activity)
    {
        final LoginDialog newLoginDialog = LoginDialog.newInstance();
        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(newLoginDialog, LOGON_TAG);
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, at the cost that the transaction may be lost if the activity is later recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Creates a new LoginDialog Dialog
     *
     * @return a new LoginDialog
     */
    public static LoginDialog newInstance()
    {
        return new LoginDialog();
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof LoginListener)
        {
            this.listener = (LoginListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.login_dialog);
        setCancelable(true);

        usernameField = (AutoCompleteTextView) dialog.findViewById(R.id.login_username);
        passwordField = (EditText) dialog.findViewById(R.id.login_password);

        // Suggestions are loaded once, when the dialog is built. Credentials saved during this
        // dialog show up only in a dialog created later.
        final LoginCredentialsDAO credentialsDAO = new LoginCredentialsDAO(getActivity());
        try
        {
            List<FormRecord> formRecords = credentialsDAO.getAll();
            CredentialsAdapter adapter = new CredentialsAdapter(
                getActivity(),
                R.layout.dropdown_cell,
                formRecords
            );

            usernameField.setAdapter(adapter);
        }
        catch (SQLException e)
        {
            // If the database read fails, the username field still works, just without
            // suggestions.
            Log.e(LogTags.logTag, "Failed to get saved login credentials", e);
        }

        errorText = (TextView) dialog.findViewById(R.id.login_error);
        progressIndicator = (ImageView) dialog.findViewById(R.id.login_progress_indicator);

        cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        loginButton = (Button) dialog.findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptLogin();
            }
        });

        return dialog;
    }

    private void attemptLogin()
    {
        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();

        // Both fields must be non-empty. Otherwise an error is shown and no request is sent.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
        {
            errorText.setText(R.string.login_error_enter_credentials);
            errorText.setVisibility(View.VISIBLE);
        }
        else
        {
            errorText.setVisibility(View.GONE);
            // Both buttons stay disabled until a response or failure comes back, so a second
            // request cannot start from the button while one is pending.
            loginButton.setEnabled(false);
            cancelButton.setEnabled(false);

            final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_animation);
            progressIndicator.startAnimation(animation);
            progressIndicator.setVisibility(View.VISIBLE);

            // Any stored token is cleared before the request. A failed attempt therefore leaves no
            // token from an earlier session in place.
            AppSettings.setAuthenticationToken(getActivity(), null);
            final LoginRequest request = new LoginRequest(getActivity(), username, password);

            final RemoteResponseListener<BaseLoginResponse> remoteResponseListener =
                new RemoteResponseListener<BaseLoginResponse>()
                {
                    @Override
                    public void responseSuccess(final BaseLoginResponse baseLoginResponse)
                    {
                        handleLoginResponse(baseLoginResponse);
                    }

                    public void handleLoginResponse(final BaseLoginResponse baseLoginResponse)
                    {
                        progressIndicator.clearAnimation();
                        progressIndicator.setVisibility(View.GONE);
                        loginButton.setEnabled(true);
                        cancelButton.setEnabled(true);

                        // A response that arrives without a token, or with an empty one, is
                        // treated the same as a server error. No settings are changed and the
                        // dialog stays open.
                        if (baseLoginResponse == null
                            || TextUtils.isEmpty(baseLoginResponse.getAuthenticationToken()))
                        {
                            showError(R.string.login_error_server_error);
                            return;
                        }
                        else
                        {
                            AppSettings.setAuthenticationToken(
                                getActivity(),
                                baseLoginResponse.getAuthenticationToken()
                            );

                            // Stores the username captured when the request started, not whatever
                            // the field holds now.
                            AppSettings.setCurrentUsername(getActivity(), username);

                            // The dialog closes only when a listener is present. Without one, it
                            // stays open with its buttons enabled again, even though the token has
                            // been stored.
                            if (listener != null)
                            {
                                listener.onLoginSucceeded();
                                dismiss();
                            }

                            // remember the entered credentials
                            saveCredentials();
                        }
                    }

                    @Override
                    public void responseFailure(final RemoteRequestFailureParams failureParams)
                    {
                        progressIndicator.clearAnimation();
                        progressIndicator.setVisibility(View.GONE);
                        loginButton.setEnabled(true);
                        cancelButton.setEnabled(true);
                        // The generic message is shown first and then replaced by a more specific
                        // one if the failure details match. If failureParams is null or nothing
                        // matches, the generic message stays.
                        showError(R.string.login_error_server_error);

                        if (failureParams != null)
                        {
                            if (failureParams.isConnectionError())
                            {
                                showError(R.string.login_error_server_timeout);
                            }
                            else if (failureParams.isAuthenticationError())
                            {
                                showError(R.string.login_error_bad_credentials);
                            }
                            else if (failureParams.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST // login failure
                                && failureParams.getResponseHeaders() != null
                                && failureParams.getResponseHeaders().containsKey(AUTH_HEADER))
                            {
                                showError(R.string.login_error_bad_credentials);
                            }
                        }
                    }
                };

            // Sends the request through the shared handler with a JSON serialiser. The result
            // arrives through the listener above.
            new RemoteRequestHandler<BaseLoginResponse>().processRequest(
                getActivity(),
                request,
                remoteResponseListener,
                new JSONSerialiser(),
                true,
                true
            );
        }
    }

    /**
     * The error view is reused for every message, so each call replaces the previous text.
     */
    private void showError(int errorResId)
    {
        this.errorText.setText(errorResId);
        this.errorText.setVisibility(View.VISIBLE);
    }

    private void saveCredentials()
    {
        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();

        // Nothing is stored unless both fields are non-empty. The record is built from the
        // username and password together.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
        {
            final FormRecord formRecord = new FormRecord(username, password);
            final LoginCredentialsDAO credentialsDAO = new LoginCredentialsDAO(getActivity());

            try
            {
                credentialsDAO.add(formRecord);
            }
            catch (SQLException e)
            {
                Log.e(LogTags.logTag, "Failed to save loging credentials", e);
            }
        }
    }

    /**
     * Works like saveCredentials but deletes the record for the current field values. Database
     * errors are logged and otherwise ignored.
     */
    private void forgetCredentials()
    {
        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
        {
            final FormRecord formRecord = new FormRecord(username, password);
            final LoginCredentialsDAO credentialsDAO = new LoginCredentialsDAO(getActivity());

            try
            {
                credentialsDAO.delete(formRecord);
            }
            catch (SQLException e)
            {
                Log.e(LogTags.logTag, "Failed to forget loging credentials", e);
            }
        }
    }

    /**
     * Backs the username suggestions. It keeps every saved record, the subset matching the current
     * text, and the adapter's own item list, which only the filter fills.
     */
    private static class CredentialsAdapter extends ArrayAdapter<FormRecord>
    {
        /**
         * The full set loaded from the database. It is never changed after construction and every
         * filter pass starts from it.
         */
        private List<FormRecord> allCredentials;
        /**
         * The latest filter result. getView reads rows from here, not from the adapter's internal
         * list.
         */
        private List<FormRecord> matchingCredentials;
        private int itemLayoutId;

        /**
         * Instantiates the adapter
         *
         * @param context  the adapter context
         * @param itemLayoutId the layout ID for the TextView
         * @param allCreds initial dataset to display
         */
        public CredentialsAdapter(Context context, int itemLayoutId, List<FormRecord> allCreds)
        {
            // No items are passed to the superclass, so the adapter starts empty and gets its
            // items only from publishResults.
            super(context, itemLayoutId);
            allCredentials = allCreds;
            this.itemLayoutId = itemLayoutId;
            matchingCredentials = new ArrayList<>();
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so item ids cannot be used to tell suggestions apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView view = (TextView) convertView;

            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (TextView) inflater.inflate(itemLayoutId, null);
            }

            // The position is used to index matchingCredentials. It matches the adapter's items
            // because publishResults copies this same list into the adapter.
            final FormRecord formValue = matchingCredentials.get(position);
            view.setText(formValue.getUsername());

            return view;
        }

        @Override
        public Filter getFilter()
        {
            return filter;
        }

        Filter filter = new Filter()
        {
            @Override
            public CharSequence convertResultToString(Object resultValue)
            {
                // When a suggestion is chosen, the username of the record, not the record itself,
                // is written into the text field.
                return toDisplayString(resultValue);
            }

            public String toDisplayString(Object resultValue)
            {
                return resultValue != null ? ((FormRecord) resultValue).getUsername() : null;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                final FilterResults filterResults;
                if (constraint != null)
                {
                    final ArrayList<FormRecord> returnList = new ArrayList<>();
                    for (FormRecord formValue : allCredentials)
                    {
                        // Case-insensitive prefix match. For example, "jo" matches "John" and
                        // "JOANNA" but not "Ajo".
                        if (formValue.getUsername()
                            .toLowerCase()
                            .startsWith(constraint.toString().toLowerCase()))
                        {
                            returnList.add(formValue);
                        }
                    }

                    filterResults = new FilterResults();
                    filterResults.values = returnList;
                    filterResults.count = returnList.size();
                }
                else
                {
                    // With a null constraint the result is empty: values is null and count is 0.
                    filterResults = new FilterResults();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // matchingCredentials is replaced before the count is checked, so it can become
                // null or empty even when the adapter's items are left as they were.
                matchingCredentials = (ArrayList<FormRecord>) results.values;

                // With no matches, the adapter keeps its previous items. Otherwise they are
                // replaced by the matches in stored order and the view is refreshed.
                if (results != null && results.count > 0)
                {
                    CredentialsAdapter.this.clear();
                    for (FormRecord formValue : matchingCredentials)
                    {
                        CredentialsAdapter.this.add(formValue);
                    }

                    CredentialsAdapter.this.notifyDataSetChanged();
                }
            }
        };
    }


    /**
     * Interface to be implemented by classes that wish to be told of login results
     */
    public interface LoginListener
    {
        void onLoginSucceeded();

        void onLoginDismissed();
    }
}
