package it.minnow.foldr.screens.accounts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.exceptions.FoldrPasswordIncorrectException;
import it.minnow.foldr.exceptions.FoldrPasswordPolicyException;
import it.minnow.foldr.exceptions.FoldrPasswordPwndException;
import it.minnow.foldr.interfaces.FoldrOperationInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.utils.DialogUtils;

/**
 * Class which implements logic for changing the users password.
 *
 * The process is as follows:
 *
 * <ol>
 * <li>Check the new and confirm password fields match</li>
 * <li>Ask the server to update the password</li>
 * <li>Display "success" or "failure" dialog to the user</li>
 * <li>Upon success - exit from the screen</li>
 * </ol>
 */

public class AccountsChangePasswordFragment extends FoldrBaseFragment implements TextWatcher {

    private FoldrLogin loginAccount;
    private EditText editOldPassword;
    private EditText editNewPassword;
    private EditText editConfirmPassword;
    private Button changePasswordButton;

    /**
     * Called when the fragment's tab is unselected.
     */
    @Override
    public void onTabUnselected() {
        super.onTabUnselected();

        // Need to pop off the password change screen.
        Logger.d("Foldr", "ChangePassword::onTabUnselected(): dismissing change password screen");
        // Leaving the tab discards this screen, so the typed passwords are gone when the tab is
        // shown again.
        popFragment();
    }

    /**
     * Called when the fragment is created.
     *
     * @param inflater           the inflater creating this fragment
     * @param parent             the parent view group
     * @param savedInstanceState used to keep the fragment in a consistent state if the Android UI
     *                           system destroyed the fragment
     *
     * @return The view to insert into the fragment
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        // Arguments are read on every view creation. A missing bundle or "account" entry leaves
        // loginAccount null, and no view is created.
        extractLoginFromBundle(getArguments());

        // If the login account is null we can't do anything - we shouldn't ever get into here
        // So we'll just bomb out now.
        if (null == loginAccount) return null;

        // Set the new title.
        setTitle(LocaliseManager.LocaliseUsingKeyValue(getActivity(),R.string.CHANGE_ITEM, "item", R.string.PASSWORD));

        // Inflate the relevant screen and return said screen.
        final View view = inflater.inflate(R.layout.accounts_change_password, parent, false);

        // Grab the password screen text and watch for when it changes - this is how we detect
        // when the password is being typed in.
        editOldPassword = (EditText)view.findViewById(R.id.change_password_old_password);
        // One watcher serves all three fields, so an edit in any of them re-evaluates the button.
        editOldPassword.addTextChangedListener(this);
        editNewPassword = (EditText)view.findViewById(R.id.change_password_new_password);
        editNewPassword.addTextChangedListener(this);
        editConfirmPassword = (EditText)view.findViewById(R.id.change_password_confirm_password);
        editConfirmPassword.addTextChangedListener(this);

        // Grab the submit button & set up to hide / show based on details in password.
        changePasswordButton = (Button)view.findViewById(R.id.change_password_button);
        // The button starts hidden and appears only once all three fields hold text.
        changePasswordButton.setVisibility(View.GONE);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {changePassword();}
        });

        // Submit from the keyboard when all fields are filled in.
        editConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The editor action submits only for the button's id or IME_NULL, and only when no
                // field is empty. The check also refreshes the button's visibility. Returning
                // false leaves the action to default handling.
                if (((actionId == R.id.change_password_button) || (actionId == EditorInfo.IME_NULL))
                && (!updateChangePasswordButton())) {
                    Logger.d("Foldr", "submit - triggered by password confirm");
                    changePassword();
                    return true;
                }
                return false;
            }
        });

        // AccountsActivity handles the up arrow shown here the same way as the back key.
        updateActionBarShowHomeAsUp(true);

        // We don't have an options menu for this.
        setHasOptionsMenu(false);

        // Return the created view.
        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Called after the text in a password field is changed - this is used to detect when
     * the status of the ChangePassword button needs to be updated and updates it.
     *
     * @param editable the changed text
     */
    @Override
    public void afterTextChanged(Editable editable) {
        updateChangePasswordButton();
    }

    /**
     * Update the submit button to display or hide the Change Password button, depending on if
     * all passwords are entered.
     *
     * @return if true, the user has not entered a password in at least one of the fields
     */
    private boolean updateChangePasswordButton() {
        // The non-short-circuit | evaluates all three checks. isEmpty is true when any one field
        // is empty.
        final boolean isEmpty = TextUtils.isEmpty(editOldPassword.getText())
                              | TextUtils.isEmpty(editNewPassword.getText())
                              | TextUtils.isEmpty(editConfirmPassword.getText());

        changePasswordButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        return isEmpty;
    }

    /**
     * Call the server in asynchronous mode, and wait for a result with a UI blocking dialog box.
     */
    private void changePassword() {
        Logger.d("Foldr", "Change Password");
        // The keyboard is hidden before any error or busy dialog appears.
        dismissKeyboard();

        // Confirm passwords match.
        final String newPassword = editNewPassword.getText().toString();
        final String confirmPassword = editConfirmPassword.getText().toString();
        // The comparison is exact and case-sensitive. On a mismatch no request is sent and the
        // fields are left as typed.
        if (!TextUtils.equals(newPassword, confirmPassword)) {
            showError(getString(R.string.WHOOPS), getString(R.string.PASSWORD_MISMATCH));
            return;
        }

        // Send change password request.
        showBusyProgressDialog(null);
        // The old password is not checked locally. The server rejects a wrong one, which arrives
        // as FoldrPasswordIncorrectException.
        final String oldPassword = editOldPassword.getText().toString();
        FastClient.changePassword(getActivity(), oldPassword, newPassword, new FoldrOperationInterface() {

            @Override
            public void onSuccess() {
                dismissBusyProgressDialog();
                changePasswordSuccess();
            }

            @Override
            public void onError(final int responseCode, Exception ex) {
                dismissBusyProgressDialog();
                processServerError(responseCode, ex);
            }
        });
    }

    /**
     * The password has been successfully changed - do internal updates and call successful
     * change screen.
     */
    private void changePasswordSuccess() {
        // Update password so the user doesn't have to log in again.
        final FoldrLogin login = FastClient.getLoginDetails();
        login.setPassword(editNewPassword.getText().toString());

        // Show password changed dialog, after which we pop this screen.
        final String title = LocaliseManager.LocaliseUsingKeyValue(getActivity(),R.string.CHANGE_ITEM, "item", R.string.PASSWORD);
        final String message = getString(R.string.PASSWORD_CHANGED);
        final Dialog dialog = DialogUtils.showError(getActivity(), title, message, null);
        // If no dialog is returned, no dismiss listener is set. The flag is then not raised and
        // the screen stays open.
        if (null != dialog) {
            // Setting the flag and popping both wait for dismissal, so the user sees the
            // confirmation before the screen closes. AccountsActivity.isChangePasswordRequest
            // reads and clears the flag.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Password has been changed, so we need to pass this state back
                    // to the AccountsActivity.
                    AccountsActivity.setChangePasswordRequest(true);
                    // Pop off this screen.
                    popFragment();
                }
            });
        }
    }

    /**
     * Server has given some response to an error, process it in preparation to show dialog.
     *
     * Exceptions that we're currently processing:
     * <ul>
     * <li>FoldrPasswordIncorrectException - back to the old password</li>
     * <li>FoldrPasswordPolicyException - new password didn't meet password policy</li>
     * <li>FoldrPasswordPwndException - new password was on a password pwn list</li>
     * <li>Default - generic server error</li>
     * </ul>
     */
    private void processServerError(int responseCode, Exception ex) {
        // The response code is logged for every failure, even when the exception type picks a
        // specific message.
        Logger.e("Foldr", "Server Error: " + responseCode, ex);

        final String title = getString(R.string.WHOOPS);
        String message;

        // Each known exception moves focus to the field the user has to correct. The generic case
        // leaves focus where it is.
        if (ex instanceof FoldrPasswordIncorrectException) {
            message = getString(R.string.PASSWORD_INCORRECT);
            editOldPassword.requestFocus();
        } else if (ex instanceof FoldrPasswordPolicyException) {
            message = getString(R.string.ERROR_PASSWORD_COMPLEXITY);
            editNewPassword.requestFocus();
        } else if (ex instanceof FoldrPasswordPwndException) {
            message = getString(R.string.ERROR_PASSWORD_PWNED);
            editNewPassword.requestFocus();
        } else {
            message = getString(R.string.ERROR_GENERIC);
        }

        showError(title, message);
    }

    /**
     * Extract the parameters for this fragment (we're expecting a login account) into local details.
     * If there are no arguments, the login account is cleared.
     *
     * @param arguments The arguments passed to the fragment
     */
    private void extractLoginFromBundle(Bundle arguments) {
        // The cast expects the "account" entry to be a FoldrLogin. A null bundle or a missing
        // entry gives null.
        loginAccount = (null == arguments) ? null : (FoldrLogin)arguments.getParcelable("account");
    }
}
