/*
 * Drives the sign-in screen: the form is filled from the default account (in shared mode, from
 * only its server address), then a login runs as a chain of asynchronous steps, LoginManager.login
 * answering through this fragment's onSuccess or onError, then FastClient.getShares, ending in a
 * ListSharesFragment. The loginState field is shared by every step: the button moves READY to
 * IN_PROGRESS or IN_PROGRESS to CANCELING, and the callbacks check for CANCELING before going on.
 * onStart chooses whether to resume after another screen, start an automatic login or wait. Server
 * errors are sorted by exception type into dialogs or follow-up screens.
 */
package it.minnow.foldr.screens.login.home;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseActivity;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.base.FoldrLifecycleHandler;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.client.ReachabilityClient;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.exceptions.Foldr2FAChallengeException;
import it.minnow.foldr.exceptions.Foldr2FARequiredException;
import it.minnow.foldr.exceptions.FoldrBaseException;
import it.minnow.foldr.exceptions.FoldrInvalidCertificateException;
import it.minnow.foldr.exceptions.FoldrInvalidCredentialsException;
import it.minnow.foldr.exceptions.FoldrNotApprovedException;
import it.minnow.foldr.exceptions.FoldrPasswordChangeException;
import it.minnow.foldr.exceptions.FoldrRefreshTokenExpired;
import it.minnow.foldr.exceptions.FoldrRevokedException;
import it.minnow.foldr.interfaces.FoldrMenuDialogListener;
import it.minnow.foldr.interfaces.FoldrSharesInterface;
import it.minnow.foldr.interfaces.FoldrSignInMechanismsInterface;
import it.minnow.foldr.interfaces.LoginManagerInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.AccountManager;
import it.minnow.foldr.managers.CertificateManager;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.managers.LoginManager;
import it.minnow.foldr.managers.SharesManager;
import it.minnow.foldr.models.AppMode;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.models.FoldrSignInMechanisms;
import it.minnow.foldr.models.FoldrUserProfile;
import it.minnow.foldr.models.LocaliseOptions;
import it.minnow.foldr.provider.FoldrDocumentProvider;
import it.minnow.foldr.screens.accounts.AccountsActivity;
import it.minnow.foldr.screens.accounts.AccountsChangePasswordFragment;
import it.minnow.foldr.screens.accounts.AccountsListFragment;
import it.minnow.foldr.screens.login.serveraddress.ServerAddressFragment;
import it.minnow.foldr.screens.login.websignin.WebSignInClient;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.screens.menus.FoldrContextMenuDialog;
import it.minnow.foldr.screens.menus.FoldrMenuDialog;
import it.minnow.foldr.screens.settings.SettingsScreen;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.MarkdownUtils;
import it.minnow.foldr.utils.NetUtils;
import it.minnow.foldr.utils.ViewUtils;
import it.minnow.foldr.utils.mitUtils;

import java.util.ArrayList;

/**
 * Registered as the TextWatcher of all three fields so the button can be shown or hidden on each
 * edit, and passed as the LoginManagerInterface callback to LoginManager.login and getUserProfile.
 */
public class LoginFragment extends FoldrBaseFragment implements
        TextWatcher, LoginManagerInterface {

    /**
     * READY means the button signs in, IN_PROGRESS means it cancels, and CANCELING means taps are
     * ignored until the next callback returns the form to READY. Cancelling does not stop a
     * request in flight; it only makes the next callback end the chain.
     */
    private enum LoginState {
        LOGIN_STATE_READY,
        LOGIN_STATE_IN_PROGRESS,
        LOGIN_STATE_CANCELING
    }

    /**
     * Fragment height in dp below which the logo is hidden while the keyboard is up.
     */
    private static final int MinimumScreenHeightDP = 450;
    /**
     * Minimum gap in dp between the window's root view and this fragment's view for
     * keyboardWatcher to treat the keyboard as shown.
     */
    private static final int MinimumKeyboardHeightChangeDP = 300;

    /**
     * Account being signed in; null until updateLoginDetails finds an app mode and builds or loads
     * a login. attemptLogin copies the form into it, and every later step reads from here rather
     * than from the fields.
     */
    private FoldrLogin loginDetails;
    /**
     * Set true in onCreate and false in onResume, so automaticLogin in onStart runs on the first
     * start after creation, or on a later one only after an aborted attempt turned it back on.
     */
    private boolean canAutomaticallyLogin;
    /**
     * Written by the auto-login background thread when it gives up and read on the UI thread in
     * onStart and onResume, hence volatile; true re-enables automatic login on the next start or
     * resume.
     */
    private volatile boolean autoLoginAborted;
    /**
     * Set when updateLoginDetails finds personal mode without a login while the fragment is not
     * visible; onResume consumes it.
     */
    private boolean shouldShowAccountsScreen = false;

    private ProgressBar loginProgress;
	private EditText editAddressView;
	private EditText editUsernameView;
	private EditText editPasswordView;
    private TextView txtServerName;
    private TextView txtDisplayName;
    private ImageView logoImageView;

    /**
     * switchLoginScreen shows one of these two containers and hides the other, by app mode:
     * classic for shared mode, new otherwise.
     */
    private View layoutClassicLogin;
    private View layoutNewLogin;

    private Button buttonLogin;
	private LoginState loginState = LoginState.LOGIN_STATE_READY;
    /**
     * Whether the last layout pass judged the keyboard to be up, so keyboardWatcher acts on the
     * change rather than on every pass.
     */
    private boolean keyboardShown;

    /**
     * Only the CertificateManager state is reset here; the form and loginState are left as they
     * are.
     */
    public void onLoggedOut() {
        CertificateManager.Invalidate();
    }

    /**
     * Binds the views, wires the button and the password field's action to loginButtonTapped, and
     * resets FastClient. The fields are filled later, by onStart through updateLoginDetails, since
     * loginDetails is not set yet here.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_login_screen, container, false);

        logoImageView = (ImageView)rootView.findViewById(R.id.foldr_logo);
        editAddressView = (EditText) rootView.findViewById(R.id.address);
        editUsernameView = (EditText) rootView.findViewById(R.id.username);
        editPasswordView = (EditText) rootView.findViewById(R.id.password);
        txtDisplayName = (TextView)rootView.findViewById(R.id.login_display_name);
        txtServerName = (TextView)rootView.findViewById(R.id.login_server_name);
        buttonLogin = (Button)rootView.findViewById(R.id.login_submit);
        loginProgress = (ProgressBar)rootView.findViewById(R.id.login_progress);

        layoutNewLogin = rootView.findViewById(R.id.new_login_container);
        layoutClassicLogin = rootView.findViewById(R.id.classic_login_container);

        // In personal mode a long press on the current account summary cancels any login in
        // progress and opens the account chooser; returning false leaves the long press
        // unconsumed.
        if (AppMode.isAppModePersonal(getActivity())) {
            LinearLayout loginDetailsLayout = (LinearLayout)rootView.findViewById(R.id.current_login_details);
            if (loginDetailsLayout != null) {
                loginDetailsLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        cancelLogin();
                        showAccountsChooser();
                        return false;
                    }
                });
            }
        }

		// All three fields are watched so that afterTextChanged can re-check whether the button
		// should be shown.
		editAddressView.addTextChangedListener(this);
		editUsernameView.addTextChangedListener(this);
		editPasswordView.addTextChangedListener(this);
        editPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // While the button is hidden (a field empty and no known account) the action does
                // nothing and returns false so the editor handles it.
                if (shouldHideLoginButton())
                    return false;

                // A hardware Enter sends both a down and an up event; only the down is taken, so
                // one press starts one login.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    // IME actions come without a key event
                    if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        Logger.d("Foldr", "Login - triggered by password event");
                        loginButtonTapped();
                        return true;
                    }
                }
                return false;
            }
        });
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginButtonTapped();
            }
        });

        loginProgress.setVisibility(View.GONE);

        setHasOptionsMenu(true);

		// The second argument is false here and true in invalidCertificate, after the user has
		// accepted the server's certificate.
		FastClient.resetClient(getActivity(), false);

        // Sets the button's initial visibility; the returned flag is not needed here.
        shouldHideLoginButton();

        keyboardWatcher(rootView);

		return rootView;
	}

    /**
     * Infers the soft keyboard from layout: each global layout compares the window root height
     * with this fragment's view height, both converted to dp. Example: a gap of 400 dp exceeds
     * 300, so the keyboard counts as up; if the fragment is then 420 dp tall, under 450, the logo
     * is hidden. A later pass with the gap at 300 dp or less fades the logo back in only if it had
     * been hidden.
     */
    private void keyboardWatcher(final View rootView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                int heightDiffDP = ViewUtils.pixelsDp(getActivity(), heightDiff);

                if (heightDiffDP > MinimumKeyboardHeightChangeDP) {
                    // Keyboard is up
                    int height = ViewUtils.pixelsDp(getActivity(), rootView.getHeight());
                    // Checked only on the first pass after the keyboard appears; later passes
                    // while it stays up leave the logo alone.
                    if (!keyboardShown && height < MinimumScreenHeightDP) {
                        logoImageView.setVisibility(View.GONE);
                    }
                    keyboardShown = true;
                } else {
                    if (keyboardShown) {
                        // Keyboard used to be up
                        if (logoImageView.getVisibility() == View.GONE) {
                            ViewUtils.fadeViewIn(logoImageView);
                        }
                    }
                    keyboardShown = false;
                }
            }
        });
    }

    /**
     * Shared entry point for the button and the password field's action; the same tap signs in,
     * cancels or is ignored depending on loginState.
     */
    private void loginButtonTapped() {
        if (loginState == LoginState.LOGIN_STATE_READY) {
			attemptLogin();
            Logger.d("Foldr", "Login Button Tapped - State READY... logging in");
		}
		else if (loginState == LoginState.LOGIN_STATE_IN_PROGRESS) {
            cancelLogin();
            Logger.d("Foldr", "Login Button Tapped - State IN PROGRESS... cancelling.");
		}
        else if (loginState == LoginState.LOGIN_STATE_CANCELING) {
            Logger.d("Foldr", "Login Button Tapped - State CANCELING... ignoring.");
        }
    }

    /**
     * Only marks the attempt as cancelling and keeps the progress bar showing; the next callback
     * sees CANCELING and calls loginCanceled, which is what returns the form to READY. In READY or
     * CANCELING it does nothing.
     */
    private void cancelLogin() {
        if (loginState == LoginState.LOGIN_STATE_IN_PROGRESS) {
            loginState = LoginState.LOGIN_STATE_CANCELING;
            loginProgress.setVisibility(View.VISIBLE);
            buttonLogin.setText(R.string.CANCELLING);
        }
    }

    /**
     * Enables automatic login for the first onStart after creation; onResume clears it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        canAutomaticallyLogin = true;
        Logger.d("Foldr", "onCreate: canAutomaticallyLogin=true autoLoginAborted=" + autoLoginAborted);
    }

    /**
     * Since onResume follows onStart, clearing canAutomaticallyLogin here stops a later start,
     * after the fragment was stopped, from signing in by itself. An aborted auto-login keeps it
     * enabled and consumes the abort flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        canAutomaticallyLogin = false;
        if (autoLoginAborted) {
            autoLoginAborted = false;
            canAutomaticallyLogin = true;
        }
        Logger.d("Foldr", "onResume: canAutomaticallyLogin=false autoLoginAborted=false");

        if (shouldShowAccountsScreen) {
            shouldShowAccountsScreen = false;
            // Set by updateLoginDetails when personal mode had no login while the fragment was
            // hidden. This polls every 200 ms until the fragment is visible, then shows the
            // accounts screen. Each poll is posted again, so the UI thread never sleeps; a
            // fragment that has been removed stops polling.
            mitUtils.runAfterDelay(true, 100, new Runnable() {
                @Override
                public void run() {
                    if (!isVisible()) {
                        if (isAdded())
                            mitUtils.runAfterDelay(true, 200, this);
                        return;
                    }

                    Logger.d("Foldr", "onResume: Showing accounts screen");
                    showAccountsScreen();
                }
            });
        }
    }

    /**
     * Runs on each start and picks, in order: a just-added account, a satisfied legacy or web
     * two-factor challenge, a pending password change, then automatic login; if none applies the
     * form is left ready. Each resume path sets IN_PROGRESS and re-enters the chain at
     * getUserProfile, without calling LoginManager.login.
     */
    @Override
    public void onStart() {
        super.onStart();

        Logger.d("Foldr", "onStart: canAutomaticallyLogin=" + canAutomaticallyLogin +
                " autoLoginAborted=" + autoLoginAborted);
        updateActionBarShowHomeAsUp(false);
		setTitle(R.string.SIGN_IN);

		// Refreshed on every start rather than once in onCreateView, so the form matches the
		// current default account and app mode.
		updateLoginDetails();
        switchLoginScreen();
        setMainMenuItemIsVisible(false);

        // Check to see if we've been here from adding a new account
        if (LoginManager.isIsAddingAccount()) {
            // Cleared before resuming so the add-account path is taken once per flag set by
            // addAccount.
            LoginManager.setIsAddingAccount(false);

            resumingLogin();
            getUserProfile();
            return;
        }

        // Re-enable automatic login if it was aborted
        else if (autoLoginAborted) {
            canAutomaticallyLogin = true;
            autoLoginAborted = false;
        }

        // Legacy 2FA
        if (AccountsActivity.isAuth2FARequested() && AccountsActivity.isAuth2FASuccess()) {
            Logger.i("Foldr", "Login: Continuing after legacy auth challenge");

            resumingLogin();
            getUserProfile();
            return;
        }

        // Web Sign-in 2FA
        else if (WebSignInClient.getSuccessfullySatisfiedAuthChallenge()) {
            Logger.i("Foldr", "Login: Continuing after web sign-in auth challenge");
            resumingLogin();
            getUserProfile();
            return;
        }

        // Continue with process to try & change password (if this was requested)
        else if (AccountsActivity.isChangePasswordRequest()) {
            Logger.i("Foldr", "Login: Continuing after change password challenge");
            // Login details here come from FastClient rather than AccountManager and are copied
            // into the form before continuing.
            loginDetails = FastClient.getLoginDetails();

            editAddressView.setText(loginDetails.getServer());
            editUsernameView.setText(loginDetails.getUsername());
            editPasswordView.setText(loginDetails.getPassword());

            resumingLogin();
            getUserProfile();
            return;
        }

        else if (automaticLogin())
            return;

        // We fall back to the login screen
        loginReady();
    }

    /**
     * Adds the settings entry with a cog icon; the click starts SettingsScreen and returns true to
     * mark the item handled.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_login, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem menuItem = menu.findItem(R.id.action_settings);
        menuItem.setIcon(FoldrMenuDialog.getOptionsMenuIcon(getActivity(), FontAwesomeIcons.fa_cog));
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(getActivity(), SettingsScreen.class);
                startActivity(i);
                return true;
            }
        });
        menuItem.setVisible(true);
    }

    /**
     * Reloads the default login and swaps the layout after an app mode change; loginState is not
     * touched.
     */
    public void appModeUpdated() {
        updateLoginDetails();
        switchLoginScreen();
    }

    private void switchLoginScreen() {
        if (isAppModeShared()) {
            layoutNewLogin.setVisibility(View.GONE);
            layoutClassicLogin.setVisibility(View.VISIBLE);
        }
        else {
            layoutNewLogin.setVisibility(View.VISIBLE);
            layoutClassicLogin.setVisibility(View.GONE);
        }
    }

	/**
	 * Fills the form and the summary from the default account. With no app mode it does nothing.
	 * In personal mode with no account it opens the accounts screen now if visible, or defers that
	 * to onResume, and leaves loginDetails null. In shared mode a fresh FoldrLogin keeps only the
	 * server, so no stored username, password or tokens carry over, and focus goes to the first
	 * field the user must fill.
	 */
	private void updateLoginDetails() {
        AppMode appMode = getAppMode();
        if (appMode == null) {
            Logger.d("Foldr", "No app mode has been selected yet... doing nothing");
            return;
        }

        loginDetails = AccountManager.getDefaultLogin(getActivity());
        if (loginDetails == null && appMode == AppMode.PERSONAL) {
            // No account is defined but we're in personal mode... so the user
            // needs to set one up!
            Logger.d("Foldr", "Personal mode but no login - showing add login screen.");
            if (isVisible()) {
                showAccountsScreen();
            }
            else {
                shouldShowAccountsScreen = true;
            }
            return;
        }

        if (isAppModeShared()) {
            Logger.d("Foldr", "Shared mode - cleaning login details.");
            FoldrLogin auxDetails = new FoldrLogin();
            if (loginDetails == null) {
                // No login yet - use the configured server address
                auxDetails.setServer(Configuration.getServerAddress(getActivity()));
                editAddressView.requestFocus();
            }
            else {
                auxDetails.setServer(loginDetails.getServer());
                editUsernameView.requestFocus();
            }
            loginDetails = auxDetails;
        }

		editAddressView.setText(loginDetails.getServer());
		editUsernameView.setText(loginDetails.getUsername());
		editPasswordView.setText(loginDetails.getPassword());
        txtDisplayName.setText(loginDetails.getDisplayName());
        txtServerName.setText(loginDetails.getServer());
        txtServerName.setVisibility(View.VISIBLE);

        shouldHideLoginButton();

        // Set after the fields are filled, so a server the user accepted before is tried with
        // insecure certificates allowed; the flag travels inside loginDetails to LoginManager and
        // ReachabilityClient.
        boolean allowInsecureCertificate = CertificateManager.IsServerAddressAllowed(getActivity(), loginDetails.getServer());
        loginDetails.setAllowInsecureCertificate(allowInsecureCertificate);
	}

    // Attempt to login using the details that we know about
	private void attemptLogin() {
        // Stops a second login while one is running, for example the auto-login runnable firing
        // after a manual tap.
        if (loginState != LoginState.LOGIN_STATE_READY)
			return;

        dismissKeyboard();

		// The fields win here: whatever is typed overwrites the stored server, username and
		// password before validation.
		loginDetails.setServer(editAddressView.getText().toString());
		loginDetails.setUsername(editUsernameView.getText().toString());
		loginDetails.setPassword(editPasswordView.getText().toString());

        // An invalid hostname stops here with the state still READY, so the user can correct it
        // and tap again.
        if (!NetUtils.validateHostname(loginDetails.getServer())) {
            showError(
                getActivity().getString(R.string.ERROR_LOGIN_FAILED),
                getActivity().getString(R.string.ERROR_LOGIN_FAILED_NOT_FOUND)
            );
            return;
        }
        // From here on the address is held in the form NetUtils.userFriendlyServerAddress returns,
        // which CertificateManager also sees.
        loginDetails.setServer(NetUtils.userFriendlyServerAddress(loginDetails.getServer()));

        // The state changes before the request starts, so a tap during the request is read as a
        // cancel.
        loginState = LoginState.LOGIN_STATE_IN_PROGRESS;
        buttonLogin.setText(R.string.CANCEL);

        loginProgress.setVisibility(View.VISIBLE);

        LoginManager.login(getActivity(), loginDetails, this);
    }

    // Attempts to get the user profile information - this will return an
    // item in the LoginManagerInterface if error/success
    private void getUserProfile() {
        // A pending cancel ends the chain here before another request is sent.
        if (loginState == LoginState.LOGIN_STATE_CANCELING) {
            loginCanceled();
            return;
        }

        LoginManager.getUserProfile(getActivity(), loginDetails, true, this);
    }

    // Either a success trigger from the above or a programmatic trigger as
    // we know we're already logged in
    private void getShares() {
        if (loginState == LoginState.LOGIN_STATE_CANCELING) {
            loginCanceled();
            return;
        }

        FastClient.getShares(getActivity(), new FoldrSharesInterface() {
            @Override
            public void onError(int code, Exception e) {
                Logger.e("Foldr", "Failed to get /shares " + code);
                processServerError(e);
            }

            @Override
            public void onSuccess(ArrayList<FoldrShare> shares) {
                // Checked again on arrival, because the user may have cancelled while the shares
                // request was running.
                if (loginState == LoginState.LOGIN_STATE_CANCELING) {
                    loginCanceled();
                    return;
                }

                // Let's set us as being logged in now as we should be OK
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    FoldrDocumentProvider.SetLoggedIn(getActivity(), true);
                }

                // Shares are stored before the list screen is built. The fragment is added only
                // when FoldrTabActivity is the top activity; otherwise nothing is shown and the
                // state stays IN_PROGRESS.
                SharesManager.setShares(shares);
                ListSharesFragment sharesFragment = new ListSharesFragment();
                if (FoldrLifecycleHandler.isTopActivity(FoldrTabActivity.class.getName())) {
                    addFragment(sharesFragment);
                }
            }
        });
    }

    private void processServerError(Exception e) {
        // The form returns to ready first: button back to sign-in, progress hidden, password
        // cleared. Each branch below then opens its follow-up from an idle form, and
        // attemptLogin's READY guard passes if it is called again. A cancel is read before the
        // reset, which sets READY.
        boolean canceling = loginState == LoginState.LOGIN_STATE_CANCELING;
        loginCanceled();

        Logger.e("Foldr", "Failed to login...", e);

        if (canceling) {
            return;
        }
        else if (e instanceof FoldrNotApprovedException) {
            Logger.d("Foldr", "Login: Device not approved");
            deviceNotApproved((FoldrNotApprovedException)e);
            return;
        }
        else if (e instanceof FoldrInvalidCertificateException) {
            Logger.d("Foldr", "Login: Insecure server - checking with user");
            invalidCertificate();
            return;
        }
        else if (e instanceof FoldrPasswordChangeException) {
            Logger.d("Foldr", "Login: change password required");
            changePasswordRequired();
            return;
        }
        else if (e instanceof Foldr2FARequiredException) {
            Logger.d("Foldr", "Login: 2FA setup required");
            // setupTwoFactorAuthentication and resolveTwoFactorChallenge are inherited from the
            // base fragment; the callbacks given here cover only the unsupported case, resetting
            // the form and emptying the password.
            setupTwoFactorAuthentication(
                    loginDetails,
                    (Foldr2FARequiredException)e,
                    new TwoFactorSupportedInterface() {
                        @Override
                        public void twofactorChallengeIsNotSupported(FoldrBaseException e) {
                            loginCanceled();
                            editPasswordView.getText().clear();
                        }
                    }
            );
            return;
        }
        else if (e instanceof Foldr2FAChallengeException) {
            Logger.i("Foldr", "Login: Received a 2FA challenge");

            resolveTwoFactorChallenge(
                    loginDetails,
                    (Foldr2FAChallengeException) e,
                    new TwoFactorSupportedInterface() {
                        @Override
                        public void twofactorChallengeIsNotSupported(FoldrBaseException e) {
                            loginCanceled();
                            editPasswordView.getText().clear();
                        }
                    }
            );
            return;
        }
        else {
            // Something else has gone wrong
            if (!AppMode.isAppModeShared(getActivity())) {
                // In personal mode ask the user to login again
                if (e instanceof FoldrRefreshTokenExpired) {
                    // An expired refresh token and revoked access both show the revoked message,
                    // and invalid credentials the password-changed message; in each case
                    // verifyAccount follows once the dialog is dismissed.
                    userRequiredToLoginAgain(R.string.ERROR_DEVICE_ACCESS_REVOKED);
                    return;
                }
                else if (e instanceof FoldrRevokedException) {
                    userRequiredToLoginAgain(R.string.ERROR_DEVICE_ACCESS_REVOKED);
                    return;
                }
                else if (e instanceof FoldrInvalidCredentialsException) {
                    userRequiredToLoginAgain(R.string.MESSAGE_PASSWORD_CHANGED);
                    return;
                }
            }

            // Shared mode, and any exception type not matched above, ends in the generic login
            // error dialog.
            DialogUtils.showLoginError(getActivity(), e);
        }
    }

	/**
	 * In shared mode the exception is reported as unsupported. Otherwise the user is asked to
	 * retry, with the approval code substituted into the "code" key of a markdown string when the
	 * server sent one. Retry sets IN_PROGRESS and goes straight to getShares, not back through
	 * LoginManager.login; Cancel resets the form.
	 */
	private void deviceNotApproved(FoldrNotApprovedException e) {
        if (AppMode.isAppModeShared(getActivity())) {
            e.setReasonResourceId(R.string.MESSAGE_FEATURE_NOT_SUPPORTED_SHARED_MODE);
            DialogUtils.showLoginError(getActivity(), e);
            return;
        }

        Spanned message;
        String approvalCode = e.getApprovalCode();
        if (approvalCode != null) {
            message = MarkdownUtils.simpleMarkdownToHtml(
                            LocaliseManager.LocaliseUsingKeyValue(getActivity(), R.string.DEVICE_NOT_APPROVED_WITH_ID_MARKDOWN,
                                    "code", approvalCode)
                            );
        }
        else {
            message = Html.fromHtml(getString(R.string.DEVICE_NOT_APPROVED));
        }
		
		DialogInterface.OnClickListener deviceNotApprovedRetry = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
                Logger.w("Foldr", "Login: Device Approval Refused - user is trying again");
                resumingLogin();
                getShares();
            }
		};
		
		DialogInterface.OnClickListener deviceNotApprovedCancel = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
                Logger.w("Foldr", "Login: Device Approval Refused - user did not try again");
                loginCanceled();
			}
		};
		
		DialogUtils.confirm(
				getActivity(), 
				getString(R.string.FOLDR_APP_NAME), 
				message,
				getString(R.string.RETRY), 
				getString(R.string.CANCEL), 
				deviceNotApprovedRetry, 
				deviceNotApprovedCancel
                );
	}

	/**
	 * Asks the user whether to accept the server's certificate. On acceptance the client is
	 * rebuilt allowing insecure certificates, the server is remembered in CertificateManager and
	 * attemptLogin runs again; its READY guard passes because processServerError already reset the
	 * state. A refusal leaves the form idle.
	 */
	private void invalidCertificate() {
		CertificateManager.askUserIfServerAddressAllowed(getActivity(), loginDetails.getServer(), new CertificateManager.CertificateManagerInterface() {
			@Override
			public void serverAddressIsAllowed(String address) {
				Logger.d("Foldr", "Allowing invalid certificate tapped");
                FastClient.resetClient(getActivity(), true);
                loginDetails.setAllowInsecureCertificate(true);
                CertificateManager.AllowServer(loginDetails.getServer());

                // Let's go around again... with the password the failed attempt cleared from the form
                editPasswordView.setText(loginDetails.getPassword());
				attemptLogin();
			}

			@Override
			public void serverAddressIsDenied(String address) {
                Logger.w("Foldr", "User did not trust insecure server");
            }
		});
	}
	
	/**
	 * Shows a must-change-password error and, once it is dismissed, opens
	 * AccountsChangePasswordFragment with loginDetails under the "account" key. If showError
	 * returns null, no dialog appears and the change-password screen does not open.
	 */
	private void changePasswordRequired() {
		String title = LocaliseManager.LocaliseUsingKeyValue(getActivity(), R.string.CHANGE_ITEM, 
				"item", R.string.PASSWORD);
		String message = getString(R.string.MESSAGE_MUST_CHANGE_PASSWORD);
		Dialog dlg = DialogUtils.showError(getActivity(), title, message, null);
		if (dlg != null) {
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					// Launch the Change Password UI...
					Fragment passwordFragment = new AccountsChangePasswordFragment();
					Bundle bundle = new Bundle();
					bundle.putParcelable("account", loginDetails);
					passwordFragment.setArguments(bundle);
					addFragment(passwordFragment);
				}
			});
		}
	}

    /**
     * Shows why sign-in failed and, once the dialog is dismissed, starts verifyAccount; if
     * showError returns null, nothing follows.
     */
    private void userRequiredToLoginAgain(int resourceId) {
        if (loginState == LoginState.LOGIN_STATE_CANCELING) {
            loginCanceled();
            return;
        }

        Logger.e("Foldr", "User is required to login again.");

        String title = getString(R.string.ERROR_LOGIN_FAILED);
        String message = getString(resourceId);
        Dialog dlg = DialogUtils.showError(getActivity(), title, message, null);
        if (dlg != null) {
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    verifyAccount();
                }
            });
        }
    }

	/**
	 * Restarts sign-in for the current account: it flags LoginManager as verifying, discards both
	 * tokens, then asks the server which sign-in mechanisms it supports and opens web sign-in if
	 * available, otherwise the legacy form. The server address and certificate choice are read
	 * first and passed separately to ReachabilityClient.
	 */
	public void verifyAccount() {

        LoginManager.setIsVerifyingAccount(true);

        String serverAddress = loginDetails.getServer();
        boolean allowInsecureCertificate = loginDetails.isAllowInsecureCertificate();

        // Tidy up everything
        loginDetails.setRefreshToken(null);
        loginDetails.setAuthToken(null);

        ReachabilityClient.retrieveSignInMechanisms(getActivity(),
                serverAddress,
                allowInsecureCertificate,
                new FoldrSignInMechanismsInterface() {
                    @Override
                    public void onSuccess(FoldrSignInMechanisms mechanisms) {
                        if (mechanisms.isSupportsWebSignIn()) {
                            showWebSignIn(loginDetails, false, true, false);
                        }
                        else {
                            showLegacySignIn(loginDetails, false, false);
                        }
                    }
                }
        );
	}

	/**
	 * Lists every stored account with the default one checked and each item tagged with its
	 * FoldrLogin, plus an add entry told apart by its plus icon id. Picking an account makes it
	 * the default and reloads the form through updateLoginDetails; no login is started.
	 */
	private void showAccountsChooser() {
        ArrayList<FoldrMenuItem> items = new ArrayList<>();
        ArrayList<FoldrLogin> accounts = AccountManager.getAccounts(getActivity());

        for (FoldrLogin account : accounts) {
            FoldrMenuItem accountMenuItem = new FoldrMenuItem(R.string.fa_user, account.getSummary());
            accountMenuItem.setChecked(account.isDefault());
            accountMenuItem.setTag(account);
            items.add(accountMenuItem);
        }

        FoldrMenuItem addAccount = new FoldrMenuItem(R.string.fa_plus, getString(R.string.ADD_ACCOUNT));
        items.add(addAccount);

        FoldrContextMenuDialog dlg = new FoldrContextMenuDialog();
        dlg.setTitle(getString(R.string.CHOOSE_ACCOUNT));
        dlg.setItems(items, new FoldrMenuDialogListener() {
            @Override
            public void onFoldrMenuItemSelected(FoldrMenuItem item) {
                Logger.d("Foldr", "Chosen: " + item);
                if (item.getIconId() == R.string.fa_plus) {
                    addAccount();
                }
                else {
                    FoldrLogin account = (FoldrLogin)item.getTag();
                    if (account != null) {
                        AccountManager.switchDefaultLogin(getActivity(), account);
                        updateLoginDetails();
                    }
                }
            }

            @Override
            public void onFoldrMenuDismiss() {
                Logger.d("Foldr", "Dismissed Accounts Chooser");
            }
        });
        dlg.show(getFragmentManager(), "AccountsChooser");
    }

    /**
     * With no accounts at all it goes straight to adding one; otherwise to the accounts list.
     */
    private void showAccountsScreen() {
        int count = AccountManager.count(getActivity());
        if (count == 0) {
            // Nothing set up yet
            Logger.d("Foldr", "No account is set up - going to the add new account screen");
            addAccount();
        }
        else {
            Logger.d("Foldr", "Account(s) set up - going to the list accounts screen");
            addFragment(new AccountsListFragment());
        }
    }

    /**
     * The flag set here is what onStart checks when this fragment starts again, resuming the login
     * at the profile step.
     */
    private void addAccount() {
        LoginManager.setIsAddingAccount(true);

        Fragment serverAddressFragment = new ServerAddressFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("addingAccount", true);
        serverAddressFragment.setArguments(bundle);

        addFragment(serverAddressFragment);
    }

    @Override
	public void afterTextChanged(Editable editable) {
        shouldHideLoginButton();
    }

    /**
     * Returns true when the button is hidden; callers use this to refuse the password field's
     * action and to skip automatic login. Example: with loginDetails null and only the password
     * empty, empty becomes true and the button is GONE; with loginDetails set, the button shows
     * even if every field is empty. The single | evaluates all three checks.
     */
    private boolean shouldHideLoginButton() {
        boolean empty = false;

        // With known login details the button is always shown; otherwise
        // it is hidden while any of the fields is empty
        if (loginDetails == null &&
            (TextUtils.isEmpty(editAddressView.getText()) |
            TextUtils.isEmpty(editUsernameView.getText()) |
            TextUtils.isEmpty(editPasswordView.getText())))
        {
            empty = true;
        }

        buttonLogin.setVisibility(empty ? View.GONE : View.VISIBLE);

        return empty;
    }

	/**
	 * Returns the form to idle. The server line is restored because onAuthenticating and the other
	 * progress callbacks overwrite it with status text.
	 */
	private void loginReady() {
        if (loginDetails != null) {
            txtServerName.setText(loginDetails.getServer());
        }

		loginState = LoginState.LOGIN_STATE_READY;
        buttonLogin.setText(R.string.SIGN_IN);
		loginProgress.setVisibility(View.GONE);
        editPasswordView.setText("");
	}

    /**
     * Puts the form into IN_PROGRESS for paths that continue a login without attemptLogin, so the
     * button cancels and callbacks check state as usual.
     */
    private void resumingLogin() {
        loginState = LoginState.LOGIN_STATE_IN_PROGRESS;
        buttonLogin.setText(R.string.CANCEL);
        loginProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Every cancel ends in the same reset as loginReady, including the emptied password field.
     */
    private void loginCanceled() {
        loginReady();
    }

    @Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
	}

    ////////////////////////////////////////////////////////////////////////////
    // ~~~ AUTO LOGIN ~~~

    private boolean automaticLogin() {
        // Preconditions in order: enabled for this start, button showing, personal mode, and the
        // automatic-login setting. If any fails it returns false and onStart leaves the form
        // ready.
        if (!canAutomaticallyLogin)
            return false;

        if (shouldHideLoginButton())
            return false;

        if (!AppMode.isAppModePersonal(getActivity()))
            return false;

        if (!Configuration.isLoginAutomatically(getActivity()))
            return false;

        // Wait on a background thread until we're the topmost activity
        autoLoginAborted = false;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.d("Foldr", "AutoLogin: Waiting to become topmost activity");
                boolean isForegroundActivity = false;

                // The first pass skips the checks and sleeps, so checks happen about once a second
                // from one second in. Example: the user switches tabs at 2.5 s; the check at 3 s
                // finds the tab not current, sets autoLoginAborted and exits. There is no time
                // limit while the tab stays current and the app in the foreground but another
                // activity is on top.
                int waited = 0;
                while (true) {
                    if (waited > 0) {
                        // A fragment detached meanwhile has no activity; that ends the attempt too.
                        FoldrTabActivity tabActivity = getTabActivity();
                        if (tabActivity == null || !tabActivity.isTabCurrentTab(FoldrBaseActivity.TabType.TabTypeFoldr)) {
                            Logger.d("Foldr", "AutoLogin: quitting as user has switched tabs or left");
                            autoLoginAborted = true;
                            break;
                        }
                        else if (!FoldrLifecycleHandler.isApplicationInForeground()) {
                            Logger.d("Foldr", "AutoLogin: quitting as app has gone into the background");
                            autoLoginAborted = true;
                            break;
                        }
                        else if (FoldrLifecycleHandler.isTopActivity(FoldrTabActivity.class.getName())) {
                            Logger.d("Foldr", "AutoLogin: we're in the foreground... continuing");
                            isForegroundActivity = true;
                            break;
                        }
                    }
                    // An interrupted sleep leaves waited unchanged and the loop simply runs again.
                    try {
                        Thread.sleep(1000);
                        waited++;
                    }
                    catch (Exception ignored) {
                    }
                }

                // The login is posted with a further one-second delay and the tab is checked again
                // at that moment; attemptLogin's READY guard covers a manual tap in the meantime.
                if (isForegroundActivity) {
                    mitUtils.runAfterDelay(true, 1000, new Runnable() {
                        @Override
                        public void run() {
                            if (getTabActivity() != null && getTabActivity().isTabCurrentTab(FoldrBaseActivity.TabType.TabTypeFoldr)) {
                                Logger.d("Foldr", "AutoLogin: logging in...");
                                attemptLogin();
                            }
                            else {
                                Logger.d("Foldr", "AutoLogin: skipped - user has switched tabs");
                            }
                        }
                    });
                }
            }
        };

        // A separate thread carries the blocking Thread.sleep waits; returning true tells onStart
        // to leave the form as it is.
        Thread thread = new Thread(runnable);
        thread.start();

        return true;
    }

	////////////////////////////////////////////////////////////////////////////
    // ~~~ LOGIN MANAGER INTERFACE ~~~

    @Override
    public void onAuthenticating() {
        String message = LocaliseManager.ApplyOptions(getActivity(), R.string.AUTHENTICATING, LocaliseOptions.Options(LocaliseOptions.AppendEllipsis));
        txtServerName.setText(message);
    }

    @Override
    public void onFetchingUserDetails() {
        String message = LocaliseManager.ApplyOptions(getActivity(), R.string.CHECKING_USER_DETAILS, LocaliseOptions.Options(LocaliseOptions.AppendEllipsis));
        txtServerName.setText(message);
    }

    @Override
    public void onError(int code, Exception e) {
        if (loginState == LoginState.LOGIN_STATE_CANCELING) {
            loginCanceled();
            return;
        }

        processServerError(e);
    }

    @Override
    public void onSuccess(FoldrUserProfile userProfile) {
        if (loginState == LoginState.LOGIN_STATE_CANCELING) {
            loginCanceled();
            return;
        }

        String message = LocaliseManager.ApplyOptions(getActivity(), R.string.LOADING_MY_FILES, LocaliseOptions.Options(LocaliseOptions.AppendEllipsis));
        txtServerName.setText(message);

        getShares();
    }

    /**
     * The cast takes the hosting activity to be a FoldrTabActivity; once the fragment is detached
     * getActivity returns null, which the auto-login checks test for.
     */
    private FoldrTabActivity getTabActivity() {
        return (FoldrTabActivity)getActivity();
    }
}
