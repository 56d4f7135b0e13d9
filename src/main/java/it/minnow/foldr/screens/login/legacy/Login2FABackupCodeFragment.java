/*
 * Screen for entering an emergency backup code during two-factor sign-in. The submit button
 * appears only when the input, with whitespace removed, is exactly the code length. Submitting
 * swaps the button for a progress bar and sends the code through FastClient. Success sets the 2FA
 * success flag and pops two screens; an error shows a dialog and restores the button. The pending
 * request is cancelled when the fragment detaches.
 */
package it.minnow.foldr.screens.login.legacy;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.client.ClientUtils;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.client.FastClientHandle;
import it.minnow.foldr.interfaces.Foldr2FAChallengeAnswerInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.Foldr2FAChallengeAnswer;
import it.minnow.foldr.screens.accounts.AccountsActivity;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.ViewUtils;

public class Login2FABackupCodeFragment extends FoldrBaseFragment {

    private EditText etBackupCode;
    private Button submitButton;
    /**
     * Input with all whitespace removed, updated on each edit; this is what is sent.
     */
    private String backupCode;
    /**
     * Set on submit and cancelled in onDetach.
     */
    private FastClientHandle requestHandle;

    /**
     * Whitespace does not count toward the length, so "abcd efgh ijkl mnop" gives 16 characters
     * and enables submit.
     */
    private static final int BackupCodeLength = 16;

    @Override
    public boolean allowPopOnBackKey() {
        if (etBackupCode != null) {
            // The keyboard is dismissed before the screen is left.
            DialogUtils.dismissKeyboard(getActivity(), etBackupCode);
        }
        return super.allowPopOnBackKey();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops a code still being checked: its callbacks need an attached fragment.
        ClientUtils.cancelRequest(requestHandle);
        requestHandle = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        this.updateActionBarShowHomeAsUp(true);
        this.setTitle(R.string.EMERGENCY_BACKUP_CODE);
        this.setMainMenuItemIsVisible(false);

        if (etBackupCode != null) {
            etBackupCode.requestFocus();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.login_2fa_backup, container, false);

        // The progress bar starts hidden; it is final so the click listener can show it.
        final ProgressBar progressBar = (ProgressBar)ViewUtils.setVisibility(view, R.id.login_2fa_backup_progress, false);

        // Submit starts hidden until the text watcher sees a code of the right length.
        submitButton = (Button)ViewUtils.setVisibility(view, R.id.login_2fa_backup_submit, false);
        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Progress replaces the button, so the same code cannot be sent twice while
                    // the request is in flight.
                    progressBar.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.GONE);
                    submitButtonTapped();
                }
            });
        }

        etBackupCode = (EditText) view.findViewById(R.id.login_2fa_backup_enter_code);
        etBackupCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed from the whole text after every change, so pasted codes with spaces
                // or line breaks are handled.
                backupCode = etBackupCode.getText().toString().replaceAll("\\s", "");
                if (backupCode.length() == BackupCodeLength) {
                    submitButton.setVisibility(View.VISIBLE);
                } else {
                    submitButton.setVisibility(View.GONE);
                }
            }
        });

        return view;
    }

    private void submitButtonTapped() {
        // The keyboard is closed first so it does not cover the progress or the result.
        dismissKeyboard();
        Logger.d("Foldr", "Sending backup code to server");
        Foldr2FAChallengeAnswer answer = new Foldr2FAChallengeAnswer(backupCode);
        requestHandle = FastClient.twoFactorAuthenticate(getActivity(), answer, new Foldr2FAChallengeAnswerInterface() {
            @Override
            public void onSuccess() {
                Logger.d("Foldr", "Successfully sent backup code to server");
                // Sets the 2FA success flag, so the sign-in screen takes its post-2FA branch, as
                // after a code from the authenticator. Then this screen and the one beneath it are
                // popped.
                AccountsActivity.setAuth2FASuccess(true);
                popFragments(2);
            }
            @Override
            public void onError(int httpErrorCode, Exception ex) {
                Logger.e("Foldr", "Failed to send backup code to server.", ex);
                // The error dialog shows a fixed message, and the exception is only logged.
                showError(getString(R.string.WHOOPS), getString(R.string.ERROR_CODE_NOT_ACCEPTED));
                // Submit is shown again, in place of the progress, so the user can retry with a
                // corrected code.
                ViewUtils.setVisibility(getView(), R.id.login_2fa_backup_progress, false);
                submitButton.setVisibility(View.VISIBLE);
                etBackupCode.requestFocus();
            }
        });

    }
}
