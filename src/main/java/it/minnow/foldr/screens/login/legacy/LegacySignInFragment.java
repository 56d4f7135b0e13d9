/*
 * Screen for adding or editing an account, with server, username and password fields. The Verify
 * button appears only while all three fields have text. Verifying copies the fields into
 * loginAccount, checks and normalises the host, shows a cancellable busy dialog and calls
 * LoginManager.login with this fragment as the callback. Success pops this screen, plus the one
 * beneath it when it was reached from the server address screen. Errors lead to a certificate
 * prompt, a forced password change, 2FA setup or challenge, or an error dialog; onResume picks up
 * the flows that return here through AccountsActivity flags and FastClient's login details.
 */
package it.minnow.foldr.screens.login.legacy;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.client.ClientUtils;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.exceptions.Foldr2FAChallengeException;
import it.minnow.foldr.exceptions.Foldr2FARequiredException;
import it.minnow.foldr.exceptions.FoldrBaseException;
import it.minnow.foldr.exceptions.FoldrInvalidCertificateException;
import it.minnow.foldr.exceptions.FoldrPasswordChangeException;
import it.minnow.foldr.interfaces.LoginManagerInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.AccountManager;
import it.minnow.foldr.managers.CertificateManager;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.managers.LoginManager;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.models.FoldrUserProfile;
import it.minnow.foldr.screens.accounts.AccountsActivity;
import it.minnow.foldr.screens.accounts.AccountsChangePasswordFragment;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.NetUtils;
import it.minnow.foldr.utils.ViewUtils;

public class LegacySignInFragment extends FoldrBaseFragment implements TextWatcher, LoginManagerInterface {

    /**
     * Read from the arguments and forced to true when no account is passed; it chooses the screen
     * title.
     */
    private boolean addingAccount;
    /**
     * True when no accounts are stored; it shows the introductory section and turns on the
     * keyboard watcher.
     */
    private boolean introductionVisible;

    /**
     * Taken only around the check and verify in the password field's Done action.
     */
    private final Object lockObject = new Object();

    private View introductorySection;
    private Button buttonVerify;
    private EditText editServerName;
    private EditText editUsername;
    private EditText editPassword;

    /**
     * loginAccount is a separate FoldrLogin built from loginOriginal, or a new one;
     * updateLoginAccount fills it from the fields and login sends it.
     */
    private FoldrLogin loginAccount;
    private FoldrLogin loginOriginal;

    /**
     * When set, dismissScreen pops two fragments instead of one.
     */
    private boolean fromServerAddressScreen;
    /**
     * Keyboard state seen on the last layout pass, so the section is hidden or faded in once per
     * change rather than on every pass.
     */
    private boolean keyboardShown;
    /**
     * Root view that already has the keyboard listener, so a resume does not add a second one.
     */
    private View watchedView;

    /**
     * In dp, a height loss over 300 counts as an open keyboard, and the section is hidden only if
     * the view is then under 450 high. For example, a 350 dp loss that leaves 650 dp keeps the
     * section, while one that leaves 400 dp hides it.
     */
    private final static int MinimumKeyboardHeightChangeDP = 300;
    private final static int MinimumScreenHeightDP = 450;

    @Override
    public void onResume() {
        super.onResume();

        Logger.v("Foldr", "Resuming account verify fragment");

        // The checks run in this order: the 2FA return, then the password change return, then a
        // normal resume. After a successful 2FA, loginAccount is replaced by FastClient's login
        // details and the profile is fetched directly, with the result going to onSuccess or
        // onError.
        if (AccountsActivity.isAuth2FARequested() && AccountsActivity.isAuth2FASuccess()) {
            loginAccount = FastClient.getLoginDetails();
            Logger.d("Foldr", "Resumed loginAccount after 2FA Challenge: " + loginAccount);
            LoginManager.getUserProfile(getActivity(), loginAccount, false, this);
            return;
        }

        if (AccountsActivity.isChangePasswordRequest()) {
            loginAccount = FastClient.getLoginDetails();
            // The new password must go into the field, because verifyAccount rebuilds loginAccount
            // from the field text through updateLoginAccount.
            editPassword.setText(loginAccount.getPassword());
            Logger.d("Foldr", "Resumed loginAccount after Password Change: " + loginAccount);
            verifyAccount();
            return;
        }

        // Rebuilds loginAccount from the arguments; the field text is left as it is, and verify
        // copies it in again before use.
        extractLoginFromBundle(this.getArguments());
        if (introductionVisible) {
            View rootView = getView();
            // Each view is watched once, however often the screen resumes.
            if (rootView != null && rootView != watchedView) {
                watchedView = rootView;
                keyboardWatcher(rootView);
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Extract globals from the bundle
        extractLoginFromBundle(this.getArguments());

        // Update the title of the current Activity
        if (this.addingAccount) {
            setTitle(R.string.ADD_ACCOUNT);
        } else {
            setTitle(LocaliseManager.LocaliseUsingKeyValue(this.getActivity(), R.string.EDIT_ITEM, "item", R.string.ACCOUNT));
        }

        View view = inflater.inflate(R.layout.login_accounts_add_screen, container, false);

        introductionVisible = (AccountManager.count(this.getActivity()) == 0);
        this.introductorySection = ViewUtils.setVisibility(view, R.id.login_accounts_add_introductory_section, introductionVisible);

        this.editServerName = (EditText) view.findViewById(R.id.login_server_name);
        this.editServerName.setText(this.loginAccount.getServer());
        this.editServerName.addTextChangedListener(this);
        // Spaces are stripped from the server address as it is typed.
        this.editServerName.setFilters(new InputFilter[]{ViewUtils.removeSpacesInputFilter()});

        this.editUsername = (EditText) view.findViewById(R.id.login_username);
        this.editUsername.setText(this.loginAccount.getUsername());
        this.editUsername.addTextChangedListener(this);

        this.editPassword = (EditText) view.findViewById(R.id.login_password);
        this.editPassword.setText(this.loginAccount.getPassword());
        this.editPassword.addTextChangedListener(this);
        this.editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard verifies only when the button is visible, that is when all
                // fields were filled. Returning false otherwise lets the default editor handling
                // run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    synchronized (lockObject) {
                        if (buttonVerify.getVisibility() == View.VISIBLE) {
                            updateVerifyButton();
                            Logger.d("Foldr", "verify - triggered by password event");
                            verifyButtonTapped();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        this.buttonVerify = (Button) view.findViewById(R.id.login_verify);
        this.buttonVerify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.d("Foldr", "verify - triggered by verify button");
                verifyButtonTapped();
            }
        });

        this.updateActionBarShowHomeAsUp(true);
        this.setHasOptionsMenu(false);

        // Each time the view is created we need to check the state of the verify button
        this.updateVerifyButton();

        // And obviously all views focus needs to be set correctly
        updateFocus();
        return view;
    }

    private void keyboardWatcher(final View rootView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Height of the window's root view minus this view's height; an open keyboard
                // shrinks this view, so the gap stands for the keyboard in pixels, converted to dp
                // below.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (ViewUtils.pixelsDp(getActivity(), heightDiff) > MinimumKeyboardHeightChangeDP) {
                    // Hides the section only on the change to a shown keyboard, and only when
                    // little height is left.
                    if (!keyboardShown && ViewUtils.pixelsDp(getActivity(), rootView.getHeight()) < MinimumScreenHeightDP) {
                        Logger.d("Foldr", "Keyboard is visible - hiding logo");
                        introductorySection.setVisibility(View.GONE);
                    }
                    keyboardShown = true;
                } else {
                    if (keyboardShown) {
                        // On a tall screen the section was never hidden, so the check avoids
                        // fading in a section that is already visible.
                        if (introductorySection.getVisibility() == View.GONE) {
                            ViewUtils.fadeViewIn(introductorySection);
                        }
                        keyboardShown = false;
                    }
                }
            }
        });
    }

    @Override
    public boolean allowPopOnBackKey() {
        // Without any configured account the back key must not pop this screen
        if (AccountManager.count(getActivity()) == 0) {
            return false;
        } else {
            // Once accounts exist, leaving clears the adding-account flag before the default back
            // handling.
            LoginManager.setIsAddingAccount(false);
            return super.allowPopOnBackKey();
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateVerifyButton();
    }

    private void updateVerifyButton() {
        // Uses non-short-circuit OR, so all three fields are read; any empty field hides the
        // button. For example, server "a", username "" and password "x" give GONE.
        boolean fieldsEmpty = TextUtils.isEmpty(editServerName.getText())
                | TextUtils.isEmpty(editUsername.getText())
                | TextUtils.isEmpty(editPassword.getText());
        buttonVerify.setVisibility(fieldsEmpty ? View.GONE : View.VISIBLE);
    }

    private void verifyButtonTapped() {
        verifyAccount();
    }

    private void verifyAccount() {

        // Verify details are a hostname.  While we could ignore this and catch an UnknownHostException
        // we will provide a more human-friendly message up front.
        updateLoginAccount();
        if (!NetUtils.validateHostname(loginAccount.getServer())) {
            showError(getActivity().getString(R.string.ERROR_LOGIN_FAILED),
                      getActivity().getString(R.string.ERROR_LOGIN_FAILED_NOT_FOUND));
            return;
        }
        // The login and any certificate prompt receive the normalised address. The field text is
        // unchanged, so each verify normalises it again.
        loginAccount.setServer(NetUtils.userFriendlyServerAddress(loginAccount.getServer()));

        // Before tokens are attempted, we need to prepare our views
        this.buttonVerify.setVisibility(View.GONE);
        Logger.d("Foldr", "Verify Account...");
        this.dismissKeyboard();
        this.showBusyProgressDialog(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog cancels every client request, not just this login.
                ClientUtils.cancelAllRequests();
                Logger.v("Foldr", "verify account cancelled");
                buttonVerify.setVisibility(View.VISIBLE);
            }
        });
        // The outcome arrives at onSuccess or onError below.
        LoginManager.login(this.getActivity(), this.loginAccount, this);
    }

    private void updateLoginAccount() {
        this.loginAccount.setServer(this.editServerName.getText().toString());
        this.loginAccount.setUsername(this.editUsername.getText().toString());
        this.loginAccount.setPassword(this.editPassword.getText().toString());
    }

    private void extractLoginFromBundle(Bundle args) {
        // With null arguments, loginOriginal keeps whatever value it already had.
        if (args != null) {
            this.loginOriginal = args.getParcelable("account");
            this.addingAccount = args.getBoolean("addingAccount");
            this.fromServerAddressScreen = args.getBoolean("fromServerAddressScreen");
        }
        if (this.loginOriginal == null) {
            Logger.d("Foldr", "No logins configured in system");
            // Without an original, the form starts from the configured server address and is
            // treated as adding an account.
            this.loginAccount = new FoldrLogin();
            this.loginAccount.setServer(Configuration.getServerAddress(this.getActivity()));
            this.addingAccount = true;
        } else {
            this.loginAccount = new FoldrLogin(this.loginOriginal);
        }
    }

    /**
     * Focus goes to the first empty field, in the order server, username, password; if all are
     * filled it goes to the password.
     */
    private void updateFocus() {
        String txt = editServerName.getText().toString();
        if (TextUtils.isEmpty(txt)) {
            editServerName.requestFocus();
            return;
        }

        txt = editUsername.getText().toString();
        if (TextUtils.isEmpty(txt)) {
            editUsername.requestFocus();
            return;
        }

        editPassword.requestFocus();
    }

    private void dismissScreen() {
        if (fromServerAddressScreen) {
            // Arriving from the server address screen means popping that screen as well.
            popFragments(2);
        } else {
            popFragment();
        }
    }

    private void invalidCertificate() {
        // If the user allows the server, the client is reset, insecure certificates are allowed,
        // and tokens are cleared so login starts afresh before verifying again. A denial is only
        // logged; onError has already shown the button again.
        CertificateManager.askUserIfServerAddressAllowed(this.getActivity(), this.loginAccount.getServer(), new CertificateManager.CertificateManagerInterface() {
            @Override
            public void serverAddressIsAllowed(String serverAddress) {
                FastClient.resetClient(getActivity(), true);
                loginAccount.setAllowInsecureCertificate(true);
                loginAccount.setAuthToken(null);
                loginAccount.setRefreshToken(null);
                verifyAccount();
            }

            @Override
            public void serverAddressIsDenied(String serverAddress) {
                Logger.w("Foldr", "User did not trust insecure server");
            }
        });
    }

    @Override
    public void onAuthenticating() {
        // Nothing to do
    }

    @Override
    public void onFetchingUserDetails() {
        // Nothing to do
    }

    @Override
    public void onSuccess(FoldrUserProfile userProfile) {
        Logger.d("Foldr", "Verified: updated default Login: " + this.loginAccount);
        Logger.i("Foldr", "Verify Account: complete");

        // The screen is popped only after the busy dialog is dismissed.
        dismissBusyProgressDialog();

        dismissScreen();
    }

    @Override
    public void onError(int httpErrorCode, Exception ex) {
        // The busy dialog is closed and the button restored before branching, so the form is
        // usable whatever follows.
        this.dismissBusyProgressDialog();

        this.buttonVerify.setVisibility(View.VISIBLE);

        // Part of the authentication process is ensuring that the server certificate is recognised.
        // However if we get an FoldrInvalidCertificateException, ask the user if it's ok to accept.
        if (ex instanceof FoldrInvalidCertificateException) {
            invalidCertificate();
        } else if (ex instanceof FoldrPasswordChangeException) {
            changePasswordRequired();
        } else if (ex instanceof Foldr2FARequiredException) {
            onTwoFactorRequired((Foldr2FARequiredException)ex);
        } else if (ex instanceof Foldr2FAChallengeException) {
            onTwoFactorChallenge((Foldr2FAChallengeException)ex);
        } else {
            // Any other error is displayed in a dialog
            Logger.d("Foldr", "Account verify failed: " + ex.getLocalizedMessage());
            DialogUtils.showLoginError(this.getActivity(), ex);
        }
    }

    private void onTwoFactorChallenge(Foldr2FAChallengeException ex) {
        Logger.i("Foldr", "LegacySignIn: We've received a two-factor challenge: " + ex);
        resolveTwoFactorChallenge(this.loginAccount, ex, new TwoFactorSupportedInterface() {
            @Override
            public void twofactorChallengeIsNotSupported(FoldrBaseException ex) {
                // Clearing the password triggers afterTextChanged, which hides Verify until a
                // password is typed again.
                editPassword.getText().clear();
                dismissBusyProgressDialog();
            }
        });
    }

    private void onTwoFactorRequired(Foldr2FARequiredException ex) {
        Logger.i("Foldr", "LegacySignIn: Received a 2FA setup required: " + ex);
        setupTwoFactorAuthentication(this.loginAccount, ex, new TwoFactorSupportedInterface() {
            @Override
            public void twofactorChallengeIsNotSupported(FoldrBaseException ex) {
                editPassword.getText().clear();
                dismissBusyProgressDialog();
            }
        });
    }

    private void changePasswordRequired() {
        String title = LocaliseManager.LocaliseUsingKeyValue(getActivity(), R.string.CHANGE_ITEM, "item", R.string.PASSWORD);
        String message = getString(R.string.MESSAGE_MUST_CHANGE_PASSWORD);
        Dialog dialog = DialogUtils.showError(this.getActivity(), title, message, null);
        // When no dialog is returned, no navigation follows. Dismissing the dialog opens the
        // change-password screen with the current loginAccount; onResume handles the return
        // through isChangePasswordRequest.
        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Fragment fragment = new AccountsChangePasswordFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("account", loginAccount);
                    fragment.setArguments(bundle);
                    addFragment(fragment);
                }
            });
        }
    }
}
