/*
 * Lets the user type an authenticator code and sends it either to finish enabling two-factor
 * authentication or to answer a login challenge. Which of the two happens depends on the
 * parcelable exception found in the arguments. onCreateView reads those arguments first, and every
 * should* helper and the submit path branch on them, with the "required" (setup) case winning
 * whenever it is present. The submit button appears only once the code field holds six characters;
 * tapping it hides the button, shows progress and starts a FastClient request whose handle is kept
 * so onDetach can pass it to ClientUtils.cancelRequest. AccountsActivity's 2FA flags are set to
 * requested and not succeeded on attach, and are set to succeeded in either success callback.
 */
package it.minnow.foldr.screens.login.legacy;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.client.ClientUtils;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.client.FastClientHandle;
import it.minnow.foldr.exceptions.Foldr2FAChallengeException;
import it.minnow.foldr.exceptions.Foldr2FARequiredException;
import it.minnow.foldr.exceptions.FoldrUnknownErrorException;
import it.minnow.foldr.interfaces.Foldr2FAChallengeAnswerInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.Foldr2FAChallengeAnswer;
import it.minnow.foldr.models.Foldr2FARequiredAnswer;
import it.minnow.foldr.screens.accounts.AccountsActivity;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.ViewUtils;

public class Login2FAChallengeFragment extends FoldrBaseFragment {

    /**
     * Set when the user is enabling 2FA; its payload is sent with the answer, and whenever it is
     * non-null it takes priority over twoFactorChallenge.
     */
    private Foldr2FARequiredException twoFactorRequired;
    /**
     * Set when an existing 2FA login must be answered; it is read only when twoFactorRequired is
     * null.
     */
    private Foldr2FAChallengeException twoFactorChallenge;
    private EditText sixDigitCode;
    private Button submitButton;
    private Switch trustDevice;
    /**
     * Handle returned by the request started on the last submit; it is null before any submit and
     * after onDetach.
     */
    private FastClientHandle requestHandle;
    private ProgressBar progressIndicator;


    @Override
    public boolean allowPopOnBackKey() {
        // The code field exists only after onCreateView has run, so a back press before that skips
        // dismissing the keyboard.
        if (sixDigitCode != null) {
            DialogUtils.dismissKeyboard(getActivity(), sixDigitCode);
        }
        return super.allowPopOnBackKey();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBarShowHomeAsUp(true);
        setTitle(R.string.TWO_FACTOR_AUTHENTICATION);
        setMainMenuItemIsVisible(false);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Record that 2FA was requested and has not succeeded yet.
        AccountsActivity.setAuth2FARequested(true);
        AccountsActivity.setAuth2FASuccess(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hands the handle of the most recent submit to ClientUtils.cancelRequest, which receives
        // null if nothing was ever submitted, then drops the reference.
        ClientUtils.cancelRequest(requestHandle);
        requestHandle = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without either argument no flow can be chosen and the should* helpers would have no
        // object to read, so an unknown error is shown and no view is created.
        if (!extractArguments())
        {
            Logger.e("Foldr", "The Login2FAChallengeFragment requires 'challenge' or 'required' args");
            showError(new FoldrUnknownErrorException(-1));
            return null;
        }

        View rootView = inflater.inflate(R.layout.login_2fa_authenticate, container, false);

        // Remember Me... switch.

        trustDevice = (Switch)ViewUtils.setVisibility(rootView, R.id.login_2fa_authenticate_trust, shouldShowAllowTrustedDevices());
        // The switch starts checked or unchecked according to the trust-by-default flag of
        // whichever exception is active.
        boolean doTrustDevice = shouldCheckAllowTrustedDevices();
        trustDevice.setChecked(doTrustDevice);

        // Emergency button
        initialiseLostAuthenticatorButton(rootView);

        // Continue button
        initialiseSubmitButton(rootView);

        // The user enters the 6 digit code from their auth app.
        initialiseEnterCodeEditText(rootView);

        // Progress indicator
        progressIndicator = (ProgressBar)ViewUtils.setVisibility(rootView, R.id.login_2fa_progress, false);
        setShowProgressIndicator(false);

        return rootView;

    }

    private boolean extractArguments() {
        Bundle args = getArguments();
        twoFactorChallenge = (Foldr2FAChallengeException)args.getParcelable("challenge");
        twoFactorRequired = (Foldr2FARequiredException)args.getParcelable("required");
        // Either key may be absent; the result is true as long as at least one of the two objects
        // was supplied.
        return (twoFactorChallenge != null || twoFactorRequired != null);
    }

    private void setShowProgressIndicator(boolean isVisible) {
        if (progressIndicator != null) {
            progressIndicator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void setShowSubmitButton(boolean isVisible) {
        if (submitButton != null) {
            submitButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void initialiseEnterCodeEditText(final View rootView) {

        sixDigitCode = (EditText)ViewUtils.setVisibility(rootView, R.id.login_2fa_authenticate_code, true);

        if (sixDigitCode != null) {
            // This watcher touches submitButton without a null check; that works because
            // onCreateView calls initialiseSubmitButton before this method, so the button is
            // already assigned.
            sixDigitCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // getTrimmedLength ignores leading and trailing whitespace, so " 123456 " shows
                // the button while "12345" or "1234567" hides it; the characters are not checked
                // to be digits.
                @Override
                public void afterTextChanged(Editable editable) {
                    // Show the submit button only once 6 digits have been entered
                    if (TextUtils.getTrimmedLength(sixDigitCode.getText()) == 6) {
                        submitButton.setVisibility(View.VISIBLE);
                    } else {
                        submitButton.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void initialiseSubmitButton(View rootView) {

        submitButton = (Button)ViewUtils.setVisibility(rootView, R.id.login_2fa_submit, false);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissKeyboard();
                submitResponseToServer();
            }
        });
    }

    private void initialiseLostAuthenticatorButton(View rootView) {

        // The button is visible only for a login challenge whose server allows backup codes,
        // because shouldShowBackupCodeButton returns false in the setup flow.
        Button emergencyButton = (Button)ViewUtils.setVisibility(rootView, R.id.login_2fa_no_access_to_device, shouldShowBackupCodeButton());

        if (emergencyButton != null) {
            emergencyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEmergencyBackupScreen();
                }
            });
        }
    }

    private void showEmergencyBackupScreen() {
        Logger.d("Foldr", "Tapped: lost authenticator button");
        Login2FABackupCodeFragment backupCodeFragment = new Login2FABackupCodeFragment();
        addFragment(backupCodeFragment);
    }

    /**
     * A GONE button can't be tapped, so hiding it while the request runs stops a second tap from
     * starting another request and replacing requestHandle; both error callbacks show it again.
     */
    private void submitResponseToServer() {

        // Show progress while the request is in flight
        setShowProgressIndicator(true);
        setShowSubmitButton(false);

        // Fire off the request
        if (twoFactorRequired != null) {
            // If both arguments were supplied, the setup endpoint is used.
            submit2FASetupRequiredResponse();
        } else {
            submit2FAChallengeResponse();
        }
    }

    private void submit2FASetupRequiredResponse() {

        // Unlike the challenge answer, this one carries the payload from the required exception
        // alongside the typed code and the switch state.
        Foldr2FARequiredAnswer answer = new Foldr2FARequiredAnswer(sixDigitCode.getText().toString(), trustDevice.isChecked(), twoFactorRequired.getPayload());

        requestHandle = FastClient.twoFactorSetup(
                getActivity(),
                answer,
                new Foldr2FAChallengeAnswerInterface() {
                    @Override
                    public void onSuccess() {
                        Logger.d("Foldr", "Successfully setup 2FA");
                        // Update the login configuration to include the latest changes
                        // (i.e. 2FA is now enabled), and pop the Account screens (2x)
                        // to reveal the full account screen. 2FA has been configured.
                        FastClient.updateLoginConfiguration(getActivity(), FastClient.getLoginDetails());
                        AccountsActivity.setAuth2FASuccess(true);
                        // Pops two fragments: this one and, when the flow started from
                        // Login2FARequiredFragment's Continue button, the setup screen beneath it.
                        popFragments(2);
                    }

                    @Override
                    public void onError(int retryCount, Exception exception) {
                        Logger.d("Foldr", "Failed to setup 2FA: ", exception);
                        // Every setup failure gets the same generic message; the submit button
                        // returns in place of the progress indicator so the user can retry with
                        // the code still in the field.
                        showError(getString(R.string.WHOOPS), getString(R.string.ERROR_GENERIC));
                        setShowProgressIndicator(false);
                        setShowSubmitButton(true);
                        sixDigitCode.requestFocus();
                    }
                }
        );
    }

    private void submit2FAChallengeResponse() {

        // The third argument is null here, whereas the setup answer passes the server payload.
        Foldr2FAChallengeAnswer answer = new Foldr2FAChallengeAnswer(sixDigitCode.getText().toString(),  trustDevice.isChecked(), null);

        requestHandle = FastClient.twoFactorAuthenticate(
                getActivity(),
                answer,
                new Foldr2FAChallengeAnswerInterface() {
                    @Override
                    public void onSuccess() {
                        Logger.d("Foldr", "Successfully authenticated with 2FA");
                        // Update the login configuration to include the latest changes
                        // and pop this fragment to reveal the full account screen.
                        // (2FA has been authenticated).
                        FastClient.updateLoginConfiguration(getActivity(), FastClient.getLoginDetails());
                        AccountsActivity.setAuth2FASuccess(true);
                        // A single pop, in contrast to the two pops after a successful setup.
                        popFragment();
                    }

                    @Override
                    public void onError(int retryCount, Exception exception) {
                        Logger.d("Foldr", "Failed to authenticated with 2FA: ", exception);
                        String errorMessage;
                        // A Foldr2FAChallengeException is reported as the code not being accepted;
                        // any other exception gets the generic message.
                        if (exception instanceof Foldr2FAChallengeException) {
                            errorMessage = getString(R.string.ERROR_CODE_NOT_ACCEPTED);
                        } else {
                            errorMessage = getString(R.string.ERROR_GENERIC);
                        }
                        showError(getString(R.string.WHOOPS), errorMessage);
                        setShowProgressIndicator(false);
                        setShowSubmitButton(true);
                        sixDigitCode.requestFocus();
                    }
                }
        );
    }

    /**
     * onCreateView returns early unless one of the two objects is non-null, so the challenge
     * branch is reached only when twoFactorChallenge is set.
     */
    private boolean shouldShowAllowTrustedDevices() {
        if (twoFactorRequired != null) {
            return twoFactorRequired.isAllowTrustedDevices();
        } else {
            return twoFactorChallenge.isAllowTrustedDevices();
        }
    }

    private boolean shouldCheckAllowTrustedDevices() {
        if (twoFactorRequired != null) {
            return twoFactorRequired.isTrustByDefault();
        } else {
            return twoFactorChallenge.isTrustByDefault();
        }
    }

    /**
     * Returns false during setup whatever the server flags say; for a challenge, the server's
     * allow-backup-code flag decides.
     */
    private boolean shouldShowBackupCodeButton() {
        if (twoFactorRequired != null) {
            Logger.d("Foldr", "Not showing 'lost authenticator' when setting up 2FA.");
            return false;
        } else {
            return twoFactorChallenge.isAllowBackupCode();
        }
    }

}
