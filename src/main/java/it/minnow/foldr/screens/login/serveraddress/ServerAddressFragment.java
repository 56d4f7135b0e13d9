/*
 * Screen where the user types a server address before signing in. Each edit re-checks the text,
 * and the submit button shows only for non-empty text that passes hostname validation. Submitting
 * normalises the address and starts a sign-in mechanism lookup through LoginManager. While
 * connectingToServer is set, the same button acts as a cancel control. The lookup's callbacks
 * either reset the screen on error, or build a FoldrLogin and open web or legacy sign-in based on
 * the server's reply. A global layout listener infers keyboard visibility from view heights and
 * hides the logo on short screens while the keyboard is up.
 */
package it.minnow.foldr.screens.login.serveraddress;

import android.os.Bundle;
import android.text.Editable;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.client.ClientUtils;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.client.FastClientHandle;
import it.minnow.foldr.interfaces.SignInMechanismsListener;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.AccountManager;
import it.minnow.foldr.managers.LoginManager;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.models.FoldrSignInMechanisms;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.NetUtils;
import it.minnow.foldr.utils.ViewUtils;

public class ServerAddressFragment extends FoldrBaseFragment implements TextWatcher {

    /**
     * Thresholds in dp. A root-to-view height difference above 300 counts as the keyboard being
     * open, and a view shorter than 450 at that moment gets its logo hidden.
     */
    private static final int MinimumKeyboardHeightChangeDP = 300;
    private static final int MinimumScreenHeightDP = 450;

    private ProgressBar progressBar;

    private EditText editServerAddress;

    private Button submitButton;

    private ImageView logoImageView;

    /**
     * Handle of the running lookup. It is replaced through updatedRequestHandle and cleared on
     * cancel, so callbacks that find it null or cancelled drop their result.
     */
    private FastClientHandle requestHandle;
    /**
     * True from submit until cancel or reset; it decides whether the button cancels or continues.
     */
    private boolean connectingToServer;
    private boolean keyboardShown;
    /**
     * Stops sign-in from being opened twice if the completion callback arrives more than once;
     * onResume clears it when this screen shows again.
     */
    private boolean startingChildFragment;
    private boolean addingAccount;

    @Override
    public boolean allowPopOnBackKey() {
        // Back is refused while no account exists, so login cannot be left with no account to
        // return to. Otherwise the adding-account flag is cleared before the base class decides.
        if (AccountManager.count(getActivity()) == 0) {
            return false;
        }
        LoginManager.setIsAddingAccount(false);
        return super.allowPopOnBackKey();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back from a child sign-in screen re-arms continueWithSignInMechanisms and removes
        // any spinner or cancel label left from the last lookup.
        startingChildFragment = false;
        resetScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Stays false when no arguments are given; it is passed on to whichever sign-in screen
            // opens.
            addingAccount = bundle.getBoolean("addingAccount");
        }
        setTitle(R.string.FOLDR_ADDRESS);

        View view = inflater.inflate(R.layout.foldr_signin_address_screen, container, false);

        logoImageView = (ImageView) view.findViewById(R.id.foldr_logo);
        editServerAddress = (EditText) view.findViewById(R.id.foldr_signin_address_edit_text);
        submitButton = (Button) view.findViewById(R.id.foldr_signin_address_submit_button);
        progressBar = (ProgressBar) view.findViewById(R.id.foldr_signin_address_progress_bar);

        editServerAddress.addTextChangedListener(this);
        editServerAddress.requestFocus();
        editServerAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // While a lookup runs, Done starts no second one; the button cancels it.
                if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) && submitButton.getVisibility() == View.VISIBLE && !connectingToServer) {
                    continueButtonTapped();
                    return true;
                }
                return false;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled while the handler runs so a repeated tap in that window
                // is ignored, then re-enabled once the handler returns.
                submitButton.setEnabled(false);
                if (connectingToServer) {
                    cancelButtonTapped();
                } else {
                    continueButtonTapped();
                }
                submitButton.setEnabled(true);
            }
        });

        progressBar.setVisibility(View.GONE);

        setHasOptionsMenu(true);
        FastClient.resetClient(getActivity(), false);
        // Sets the initial button state before any text event; an empty field, for example, starts
        // with the button hidden.
        updateSubmitButton();
        keyboardWatcher(view);

        return view;
    }

    private void continueButtonTapped() {
        connectingToServer = true;
        submitButton.setText(R.string.CANCEL);

        dismissKeyboard();
        progressBar.setVisibility(View.VISIBLE);

        // The normalised address, not the raw text, is both looked up and later stored in the
        // FoldrLogin, so the two always match.
        final String serverAddress = NetUtils.userFriendlyServerAddress(editServerAddress.getText().toString());
        requestHandle = LoginManager.retrieveSignInMechanisms(getActivity(), serverAddress, new SignInMechanismsListener() {

            @Override
            public void updatedRequestHandle(FastClientHandle handle) {
                // The lookup may report a new handle; keeping the latest one lets cancel reach the
                // request that is actually running.
                requestHandle = handle;
            }

            @Override
            public void retrieveSignInMechanismsCancelled() {
                resetScreen();
            }

            @Override
            public void retrieveSignInMechanismsError(int errorCode, Exception e) {
                // A null or cancelled handle means the user pressed cancel, which has already
                // restored the screen, so no error dialog is shown.
                if (requestHandle == null || requestHandle.isCanceled()) {
                    // The request was cancelled.
                } else {
                    Logger.e("Foldr", "Failed to login...", e);
                    DialogUtils.showLoginError(getActivity(), e);
                    resetScreen();
                }
            }

            @Override
            public void retrieveSignInMechanismsCompleted(FoldrSignInMechanisms signInMechanisms, boolean allowInsecureCertificate) {
                if (requestHandle == null || requestHandle.isCanceled()) {
                    // The request was cancelled.
                } else {
                    continueWithSignInMechanisms(signInMechanisms, serverAddress, allowInsecureCertificate);
                }
            }
        });
    }

    /**
     * Restores the same state as resetScreen and also cancels the request. Nulling requestHandle
     * is what makes late callbacks discard their results.
     */
    private void cancelButtonTapped() {
        connectingToServer = false;
        submitButton.setText(R.string.CONTINUE);

        dismissKeyboard();
        progressBar.setVisibility(View.GONE);

        ClientUtils.cancelRequest(requestHandle);
        requestHandle = null;
    }

    // TextWatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateSubmitButton();
    }

    // Private

    private void updateSubmitButton() {
        // Empty text hides the button without calling the validator. Text the validator rejects
        // also hides it, and then Done does nothing either, because the editor action requires a
        // visible button.
        if (TextUtils.isEmpty(editServerAddress.getText())) {
            submitButton.setVisibility(View.GONE);
        } else {
            boolean validHostname = NetUtils.validateHostname(editServerAddress.getText().toString());
            submitButton.setVisibility(validHostname ? View.VISIBLE : View.GONE);
        }
    }

    private void resetScreen() {
        progressBar.setVisibility(View.GONE);
        submitButton.setText(R.string.CONTINUE);
        connectingToServer = false;
    }

    private void continueWithSignInMechanisms(FoldrSignInMechanisms signInMechanisms, String serverAddress, boolean allowInsecureCertificate) {
        // The check-and-set runs under the fragment's lock so only the first completion goes on;
        // later ones return until onResume clears the flag.
        synchronized (this) {
            if (startingChildFragment) {
                return;
            }
            startingChildFragment = true;
        }

        FoldrLogin login = new FoldrLogin();
        login.setServer(serverAddress);
        login.setAllowInsecureCertificate(allowInsecureCertificate);
        // Named locals label the boolean arguments: this path always starts at the address screen
        // and never from an auth challenge.
        boolean fromServerAddressScreen = true;
        boolean triggeredByAuthChallenge = false;
        // Web sign-in is chosen whenever the server reports support for it; otherwise legacy
        // sign-in is used.
        if (signInMechanisms.isSupportsWebSignIn()) {
            showWebSignIn(login, fromServerAddressScreen, triggeredByAuthChallenge, addingAccount);
        } else {
            showLegacySignIn(login, fromServerAddressScreen, addingAccount);
        }
    }

    private void keyboardWatcher(final View view) {

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The extra height the root has beyond this view is treated as the keyboard. The
                // value is converted to dp and compared against 300.
                int resultHeight = view.getRootView().getHeight() - view.getHeight();
                int dpResult = ViewUtils.pixelsDp(getActivity(), resultHeight);

                if (dpResult > MinimumKeyboardHeightChangeDP) {
                    // Acting only on the hidden-to-shown change stops repeated layout passes from
                    // hiding the logo again. The logo is hidden only if the remaining view is
                    // under 450 dp.
                    if (!keyboardShown) {
                        if (ViewUtils.pixelsDp(getActivity(), view.getHeight()) < MinimumScreenHeightDP) {
                            logoImageView.setVisibility(View.GONE);
                        }
                    }
                    keyboardShown = true;
                } else {
                    // On the shown-to-hidden change, a hidden logo fades back in.
                    if (keyboardShown) {
                        if (logoImageView.getVisibility() == View.GONE) {
                            ViewUtils.fadeViewIn(logoImageView);
                        }
                    }
                    keyboardShown = false;
                }
            }
        });
    }
}
