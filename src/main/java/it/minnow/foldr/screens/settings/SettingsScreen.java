/*
 * Builds the settings screen and runs the multi-step passcode flows behind it. onCreate wires each
 * section to values read from Configuration, and each tap either changes a setting directly, opens
 * a chooser dialog, or starts a passcode entry screen. Each passcode step is started with
 * startActivityForResult, using the current PasscodeState's id as the request code.
 * onActivityResult dispatches on that code to check the stored passcode, keep a first entry,
 * confirm it, or toggle a lock option, and often launches the next step itself. updateScreenState
 * then re-reads Configuration so the buttons, switches and next toggle step match what was saved.
 */
package it.minnow.foldr.screens.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseActivity;
import it.minnow.foldr.cache.FilesCache;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.interfaces.FoldrMenuDialogListener;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.models.AppMode;
import it.minnow.foldr.models.AutoLogout;
import it.minnow.foldr.models.CacheSize;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.models.PasscodeState;
import it.minnow.foldr.screens.about.AboutFoldrActivity;
import it.minnow.foldr.screens.about.FoldrCreditsActivity;
import it.minnow.foldr.screens.accounts.AccountsActivity;
import it.minnow.foldr.screens.menus.FoldrContextMenuDialog;
import it.minnow.foldr.screens.passcode.ComplexPasscodeActivity;
import it.minnow.foldr.screens.passcode.PasscodeActivity;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.NetUtils;

import java.util.ArrayList;

public class SettingsScreen extends FoldrBaseActivity {
    /**
     * Extra name under which the passcode screens hand back the entered text; onActivityResult
     * reads it only for RESULT_OK results.
     */
    private static final String RESULT_DATA_KEY = "result";
    /**
     * Bundle key that carries firstPasscodeAttempt across recreation of the activity; it is
     * written in onSaveInstanceState and read back in onCreate.
     */
    private static final String FIRST_PASSCODE_ATTEMPT_KEY = "firstPasscodeAttempt";
    /**
     * The step the next passcode screen is launched for, sent both as the "screen_mode" extra and
     * as the request code. onActivityResult dispatches on the returned request code, not on this
     * field, so the field itself need not survive recreation.
     */
    private PasscodeState passcodeState;

    // set when the user changes the cache size, so the cache is only invalidated
    // if the cache size has been changed
    private boolean cacheSizeChanged = false;

    /**
     * Its label is switched between "turn on" and "turn off" by updateAppPasscodeButton, following
     * the saved passcode flag.
     */
    private Button toggleAppPasscodeButton;
    private String firstPasscodeAttempt; // used to store a passcode whilst user confirms it
    /**
     * Holds the change-passcode button and the complex and lock-on-wake switches; it is visible
     * only while an app passcode is enabled.
     */
    private LinearLayout appCodeSection;
    private CustomSwitch lockOnWakeSwitch;
    /**
     * Visible only while lock on wake is enabled; updateScreenState applies this rule after every
     * passcode step.
     */
    private CustomSwitch lockOnWakeDocumentProviderSwitch;
    private CustomSwitch complexPasscodeSwitch;

    @Override
    public void onBackPressed() {

        if (cacheSizeChanged) {
            // if user has changed the cache size, we need to apply
            FilesCache.invalidateCache(this);
        }
        // The invalidation runs before the superclass handles back, so it happens while the
        // activity is still open.
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting step for a new passcode; updateScreenState later replaces it with the step that
        // matches the saved configuration.
        passcodeState = PasscodeState.SET_PASSCODE;
        // A screen recreated while the passcode is being confirmed gets back the first entry.
        if (savedInstanceState != null) {
            firstPasscodeAttempt = savedInstanceState.getString(FIRST_PASSCODE_ATTEMPT_KEY);
        }

        setTitle(getString(R.string.SETTINGS));


        this.setContentView(R.layout.settings_screen);

        // Each section reads its own saved values. The passcode and accounts sections are hidden
        // in shared mode, while the auto logout section is hidden outside it.
        initialiseAppPasscodeSection();
        initialiseAccountsSection();
        initialiseCertificatesSection();
        initialiseAutoLogoutSection();
        initialiseCacheSection();
        initialiseFoldrSection();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves null when no entry is pending, which onCreate restores as null.
        outState.putString(FIRST_PASSCODE_ATTEMPT_KEY, firstPasscodeAttempt);
    }

    /**
     * Gets passcode state to determine what function we are performing
     */
    private PasscodeState getPasscodeState() {
        return passcodeState;
    }

    /**
     * Sets passcode state to determine what function we're performing
     *
     * @param value for state to be set
     */
    private void setPasscodeState(PasscodeState value) {
        passcodeState = value;
    }

    // <editor-fold desc="App Passcode Section">

    private void initialiseAppPasscodeSection() {
        appCodeSection = (LinearLayout) findViewById(R.id.settings_screen_use_app_code_section);
        toggleAppPasscodeButton = (Button) findViewById(R.id.settings_screen_toggle_app_passcode_button);

        // The early return skips assigning the switch fields below. updateScreenState and the
        // lock-on-wake updates use them, and they are reached only through passcode flows started
        // from controls set up in this section.
        if (AppMode.isAppModeShared(this)) {
            // in shared mode, do not show this section.
            toggleAppPasscodeButton.setVisibility(View.GONE);
            appCodeSection.setVisibility(View.GONE);

            return;
        }

        boolean usePasscode = Configuration.isPasscodeEnabled(this);

        // The toggle button stays visible so a passcode can be turned on; only the controls that
        // need an existing passcode are hidden.
        appCodeSection.setVisibility((usePasscode ? View.VISIBLE : View.GONE));

        updateAppPasscodeButton(usePasscode);

        toggleAppPasscodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleUsePasscode();
            }
        });

        Button changeAppPasscodeButton = (Button) findViewById(R.id.settings_screen_change_app_passcode_button);
        changeAppPasscodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A change always starts by asking for the current passcode on the screen that
                // matches its kind; validatePasscodeChange then moves on to the matching ENTER_NEW
                // step.
                if (Configuration.isComplexPasscodeEnabled(SettingsScreen.this)) {
                    setPasscodeState(PasscodeState.CHANGE_CP_ENTER_OLD);
                    launchComplexPasscodeActivity();
                } else {
                    setPasscodeState(PasscodeState.CHANGE_PASSCODE_ENTER_OLD);
                    launchPasscodeActivity();
                }
            }
        });

        // complex passcode switch

        complexPasscodeSwitch = (CustomSwitch) findViewById(R.id.settings_screen_complex_passcode_switch);
        complexPasscodeSwitch.setChecked(Configuration.isComplexPasscodeEnabled(SettingsScreen.this));
        complexPasscodeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap direction is decided by the saved flag, not by the switch's own checked
                // state. If the user cancels any step, updateScreenState sets the switch back from
                // Configuration.
                if (!Configuration.isComplexPasscodeEnabled(SettingsScreen.this)) {
                    // user has turned switch on for complex passcode, we need to prompt them for the old passcode
                    // then set it to a complex passcode.
                    setPasscodeState(PasscodeState.COMPLEX_PASSCODE_ENTER_OLD);
                    // Turning complex on asks for the old passcode on the simple screen. The new
                    // one and its confirmation are then taken on the complex screen and saved with
                    // the complex flag true.
                    launchPasscodeActivity();
                } else {
                    // user has turned switch off for complex passcode, we need to prompt them for the old passcode
                    // then revert to a simple passcode.
                    setPasscodeState(PasscodeState.REMOVE_CP_ENTER_OLD);
                    // Turning complex off asks for the old passcode on the complex screen. The new
                    // one and its confirmation are then taken on the simple screen and saved with
                    // the complex flag false.
                    launchComplexPasscodeActivity();
                }

            }
        });

        // lock on wake switch
        lockOnWakeSwitch = (CustomSwitch) findViewById(R.id.settings_screen_lock_on_wake_switch);
        lockOnWakeSwitch.setChecked(Configuration.isLockOnWakeEnabled(SettingsScreen.this));

        lockOnWakeSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // prompt the user for the current passcode before toggling lock on wake
                if (Configuration.isLockOnWakeEnabled(SettingsScreen.this)) {
                    // The saved setting and the switch change only after onActivityResult has
                    // checked the entered passcode in updateLockOnWake.
                    requestPassCodeConfirmation(PasscodeState.DISABLE_LOCK_ON_WAKE);
                } else {
                    requestPassCodeConfirmation(PasscodeState.ENABLE_LOCK_ON_WAKE);
                }
            }

        });

        lockOnWakeDocumentProviderSwitch = (CustomSwitch) findViewById(R.id.settings_screen_lock_on_wake_document_provider_switch);
        lockOnWakeDocumentProviderSwitch.setChecked(Configuration.isLockOnWakeDocumentProviderEnabled(SettingsScreen.this));

        lockOnWakeDocumentProviderSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // prompt the user for the current passcode before toggling lock on wake for the document provider
                if (Configuration.isLockOnWakeDocumentProviderEnabled(SettingsScreen.this)) {
                    // As with lock on wake, nothing changes until updateLockOnWakeDocumentProvider
                    // has checked the entry.
                    requestPassCodeConfirmation(PasscodeState.DISABLE_LOCK_ON_WAKE_DOCUMENT_PROVIDER);
                } else {
                    requestPassCodeConfirmation(PasscodeState.ENABLE_LOCK_ON_WAKE_DOCUMENT_PROVIDER);
                }
            }

        });

    }

    // </editor-fold>

    // <editor-fold desc="Accounts">

    private void initialiseAccountsSection() {
        Button accountsButton = (Button) findViewById(R.id.settings_screen_accounts_button);

        if (AppMode.isAppModeShared(this)) {
            // if we are in shared mode, we hide this button.

            accountsButton.setVisibility(View.GONE);
            return;
        }

        accountsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the private startActivity(Class) helper at the end of the class.
                startActivity(AccountsActivity.class);
            }
        });
    }

    // </editor-fold>

    // <editor-fold desc="Certificates">

    private void initialiseCertificatesSection() {
        final CustomSwitch disablePrompts = (CustomSwitch) findViewById(R.id.settings_screen_certificates_switch);

        // The label comes from DISABLE_FEATURE, with its "feature" key filled from
        // CERTIFICATE_PROMPTS.
        disablePrompts.setText(LocaliseManager.LocaliseUsingKeyValue(this, R.string.DISABLE_FEATURE, "feature", R.string.CERTIFICATE_PROMPTS));

        boolean certificatePromptDisabled = Configuration.isCertificatePromptDisabled(this);
        disablePrompts.setChecked(certificatePromptDisabled);
        // Red while prompts are disabled, blue while they are shown.
        disablePrompts.setBackgroundResource((certificatePromptDisabled ? R.drawable.button_red : R.drawable.button_blue));

        disablePrompts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the saved value again on every tap and writes its inverse. For example,
                // saved false becomes true, the switch is checked, and since the old value was
                // false the background turns red, the same colour setup uses for disabled prompts.
                boolean certificatePromptDisabled = Configuration.isCertificatePromptDisabled(SettingsScreen.this);
                Configuration.setCertificatePromptsDisabled(SettingsScreen.this, !certificatePromptDisabled);
                disablePrompts.setChecked(!certificatePromptDisabled);

                disablePrompts.setBackgroundResource((certificatePromptDisabled ? R.drawable.button_blue : R.drawable.button_red));
            }
        });
    }

    // </editor-fold>

    // <editor-fold desc="Auto Logout Section">

    private void initialiseAutoLogoutSection() {
        View autoLogoutSection = findViewById(R.id.settings_screen_auto_logout_section);

        if (!AppMode.isAppModeShared(this)) {
            // Hide the auto logout section because the user is in personal mode.

            autoLogoutSection.setVisibility(View.GONE);
            return;
        }

        long autoLogoutPeriodMS = Configuration.getAutoLogoutPeriod(this);
        // Maps the saved period to an AutoLogout value. If none matches, no listeners or text are
        // set and the button and value keep their layout defaults.
        AutoLogout autoLogout = AutoLogout.getEnumFromPeriod(autoLogoutPeriodMS);

        if (autoLogout != null) {
            Button autoLogoutButton = (Button) findViewById(R.id.settings_screen_auto_logout_button);
            autoLogoutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    autoLogoutButtonTapped();
                }
            });

            TextView autoLogoutTextView = (TextView) findViewById(R.id.settings_screen_auto_logout_value);
            autoLogoutTextView.setText(autoLogout.getStringValue(this));
            autoLogoutTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    autoLogoutButtonTapped();
                }
            });
        }
    }


    // </editor-fold>

    // <editor-fold desc="Cache Section">

    private void initialiseCacheSection() {
        long cacheSizeBytes = Configuration.getCacheSize(this);
        // As with auto logout, an unmatched saved size leaves the size button and text without
        // listeners; the clear button below is wired in either case.
        CacheSize cacheSize = CacheSize.getEnumFromCacheSize(cacheSizeBytes);

        if (cacheSize != null) {
            Button cacheSizeButton = (Button) findViewById(R.id.settings_screen_cache_size_button);
            cacheSizeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cacheSizeButtonTapped();
                }
            });

            TextView cacheTextView = (TextView) findViewById(R.id.settings_screen_cache_size_text);
            cacheTextView.setText(cacheSize.getStringValue(this));
            cacheTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cacheSizeButtonTapped();
                }
            });
        }

        // Clearing is wired whether or not the saved size matched a CacheSize value.
        Button clearCacheButton = (Button) findViewById(R.id.settings_screen_cache_clear_button);
        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearCacheButtonTapped();
            }
        });
    }

    // </editor-fold>

    // <editor-fold desc="Foldr Section">

    private void initialiseFoldrSection() {
        Button aboutHelpButton = (Button) findViewById(R.id.settings_screen_help_button);

        aboutHelpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Help opens through NetUtils rather than through an activity in this app.
                NetUtils.openFoldrHelpInBrowser(SettingsScreen.this);
            }
        });

        Button aboutButton = (Button) findViewById(R.id.settings_screen_about_button);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(AboutFoldrActivity.class);
            }
        });

        Button creditsButton = (Button) findViewById(R.id.settings_screen_credits_button);
        creditsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(FoldrCreditsActivity.class);
            }
        });
    }

    // </editor-fold>

    private void updateAppPasscodeButton(boolean isAppPasscodeSet) {
        // true means a passcode is set, so the button offers to turn it off.
        int stringId = (isAppPasscodeSet ? R.string.TURN_APP_PASSCODE_OFF : R.string.TURN_APP_PASSCODE_ON);

        // Guards against the button not being found in the layout.
        if (toggleAppPasscodeButton != null) {
            toggleAppPasscodeButton.setText(getString(stringId));
        }
    }

    /**
     * Turns the app passcode on or off, using the complex or simple passcode screen dependent on configuration
     */
    private void toggleUsePasscode() {
        // Four cases: enabled and complex gives DISABLE_COMPLEX_PASSCODE on the complex screen;
        // enabled and simple gives DISABLE_PASSCODE; not enabled but with the complex flag set
        // gives SET_COMPLEX_PASSCODE; otherwise SET_PASSCODE. updateScreenState picks the same
        // four states.
        if (Configuration.isPasscodeEnabled(this)) {
            if (Configuration.isComplexPasscodeEnabled(this)) {
                setPasscodeState(PasscodeState.DISABLE_COMPLEX_PASSCODE);
                launchComplexPasscodeActivity();
            } else {
                setPasscodeState(PasscodeState.DISABLE_PASSCODE);
                launchPasscodeActivity();
            }
        } else {
            if (Configuration.isComplexPasscodeEnabled(this)) {
                setPasscodeState(PasscodeState.SET_COMPLEX_PASSCODE);
                launchComplexPasscodeActivity();
            } else {
                setPasscodeState(PasscodeState.SET_PASSCODE);
                launchPasscodeActivity();
            }
        }
    }

    private void autoLogoutButtonTapped() {
        long autoLogoutPeriodMS = Configuration.getAutoLogoutPeriod(this);

        final ArrayList<FoldrMenuItem> menuItems = new ArrayList<FoldrMenuItem>();
        // One menu item per AutoLogout value, in enum order. The item whose period equals the
        // saved one is checked; if none matches, no item is checked.
        for (AutoLogout autoLogout : AutoLogout.values()) {
            FoldrMenuItem menuItem = new FoldrMenuItem(-1, autoLogout.getStringValue(this));

            if (autoLogoutPeriodMS == autoLogout.getPeriodMS()) {
                menuItem.setChecked(true);
            }

            menuItems.add(menuItem);
        }

        FoldrContextMenuDialog frag = new FoldrContextMenuDialog();
        frag.setTitle(getString(R.string.SIGN_OUT_AFTER_INACTIVITY));

        frag.setItems(menuItems, new FoldrMenuDialogListener() {
            public void onFoldrMenuItemSelected(FoldrMenuItem item) {
                String text = item.getText();

                // The choice is mapped back by its displayed text, so getEnumFromDescription has
                // to recognise the strings getStringValue produced above.
                AutoLogout autoLogout = AutoLogout.getEnumFromDescription(SettingsScreen.this, text);

                if (autoLogout != null) {
                    Configuration.setAutoLogoutPeriod(SettingsScreen.this, autoLogout.getPeriodMS());
                    Logger.i("Foldr", "Auto Logout set to: " + autoLogout.getPeriodMS());

                    // Re-running the setup refreshes the displayed value and attaches fresh click
                    // listeners in place of the old ones.
                    initialiseAutoLogoutSection();
                }
            }

            public void onFoldrMenuDismiss() {
                Logger.d("Foldr", "Context menu dismissed");
            }
        });

        frag.show(getFragmentManager(), "AutoLogoutPopup");
    }

    private void cacheSizeButtonTapped() {
        long cacheSizeBytes = Configuration.getCacheSize(this);

        final ArrayList<FoldrMenuItem> menuItems = new ArrayList<FoldrMenuItem>();
        // Built the same way as the auto logout list: one item per CacheSize value, with the saved
        // size checked.
        for (CacheSize cacheSize : CacheSize.values()) {
            FoldrMenuItem menuItem = new FoldrMenuItem(-1, cacheSize.getStringValue(this));

            if (cacheSizeBytes == cacheSize.getCacheSize()) {
                menuItem.setChecked(true);
            }

            menuItems.add(menuItem);
        }

        FoldrContextMenuDialog frag = new FoldrContextMenuDialog();
        frag.setTitle(getString(R.string.CACHE_SIZE));

        frag.setItems(menuItems, new FoldrMenuDialogListener() {
            public void onFoldrMenuItemSelected(FoldrMenuItem item) {
                String text = item.getText();

                CacheSize cacheSize = CacheSize.getEnumFromDescription(SettingsScreen.this, text);

                if (cacheSize != null) {
                    Configuration.setCacheSize(SettingsScreen.this, cacheSize.getCacheSize());
                    Logger.i("Foldr", "Cache size set to: " + cacheSize.getCacheSize());
                    // Only marks the change; the cache is invalidated later in onBackPressed.
                    cacheSizeChanged = true;

                    // Refreshes the shown size text and re-attaches the listeners, the clear
                    // button's included.
                    initialiseCacheSection();
                }
            }

            public void onFoldrMenuDismiss() {
                Logger.d("Foldr", "Context menu dismissed");
            }
        });

        frag.show(getFragmentManager(), "CacheSizePopup");
    }

    private void clearCacheButtonTapped() {
        // clearCache runs from the listener handed to DialogUtils.confirm, not directly on the
        // tap.
        DialogUtils.confirm(this,
                getString(R.string.CACHE_CLEAR_CACHE),
                getString(R.string.MESSAGE_ARE_YOU_SURE_CONTINUE),
                getString(R.string.YES_CONTINUE),
                getString(R.string.NO_CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FilesCache.clearCache(SettingsScreen.this);
                    }
                });
    }

    // <editor-fold desc="Passcode">

    private void requestPassCodeConfirmation(PasscodeState state) {
        // Must come before the launch, because both launch methods read passcodeState for the
        // extra and the request code.
        setPasscodeState(state);

        if (Configuration.isComplexPasscodeEnabled(this)) {
            launchComplexPasscodeActivity();
        } else {
            launchPasscodeActivity();
        }
    }

    private void launchPasscodeActivity() {
        Logger.d("Foldr", "Launching passcode activity: " + passcodeState);
        Intent passcodeIntent = new Intent(this, PasscodeActivity.class);
        // The same id goes in as the "screen_mode" extra and as the request code, so the result
        // comes back tagged with the step that started it.
        passcodeIntent.putExtra("screen_mode", getPasscodeState().getId());

        startActivityForResult(passcodeIntent, getPasscodeState().getId());
    }

    private void launchComplexPasscodeActivity() {
        Logger.d("Foldr", "Launching complex passcode activity: " + passcodeState);
        Intent passcodeIntent = new Intent(this, ComplexPasscodeActivity.class);
        // Same launch as launchPasscodeActivity, but it opens the complex entry screen.
        passcodeIntent.putExtra("screen_mode", getPasscodeState().getId());

        startActivityForResult(passcodeIntent, getPasscodeState().getId());
    }

    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.d("Foldr", "onActivityResult: " + requestCode);

        // If coming back as canceled, only refresh the screen state.
        if (resultCode != RESULT_OK) {
            // A cancelled step ends the whole flow: nothing is saved, and updateScreenState resets
            // passcodeState and the switches from Configuration.
            updateScreenState();
            return;
        }

        // Read only after RESULT_OK, so data is expected to be present here.
        String passcode = data.getStringExtra(RESULT_DATA_KEY);

        // First step of setting a simple passcode: the entry is kept and the same screen is
        // launched again as CONFIRM_SET_PASSCODE.
        if (requestCode == PasscodeState.SET_PASSCODE.getId()) { // First enter passcode
            setFirstPasscodeAttempt(passcode, PasscodeState.CONFIRM_SET_PASSCODE, false);
        }

        // Every flow has the same shape. ENTER_OLD results go to validatePasscodeChange, ENTER_NEW
        // and SET results go to setFirstPasscodeAttempt, and CONFIRM results go to
        // confirmPasscodeMatch, with the boolean choosing the next screen or the saved complex
        // flag. For example, CHANGE_CP_ENTER_OLD is checked, CHANGE_CP_ENTER_NEW is kept, then
        // CHANGE_CP_CONFIRM is saved with complex true if both entries match.
        if (requestCode == PasscodeState.CONFIRM_SET_PASSCODE.getId()) { // Confirm passcode
            confirmPasscodeMatch(passcode, false);
        } else if (requestCode == PasscodeState.DISABLE_PASSCODE.getId()) {
            disablePasscode(passcode);
        } else if (requestCode == PasscodeState.CHANGE_PASSCODE_ENTER_OLD.getId()) {
            validatePasscodeChange(passcode, PasscodeState.CHANGE_PASSCODE_ENTER_NEW, false);
        } else if (requestCode == PasscodeState.CHANGE_PASSCODE_ENTER_NEW.getId()) {
            setFirstPasscodeAttempt(passcode, PasscodeState.CHANGE_PASSCODE_CONFIRM, false);
        } else if (requestCode == PasscodeState.CHANGE_PASSCODE_CONFIRM.getId()) {
            confirmPasscodeMatch(passcode, false);
        } else if (requestCode == PasscodeState.COMPLEX_PASSCODE_ENTER_OLD.getId()) {
            validatePasscodeChange(passcode, PasscodeState.COMPLEX_PASSCODE_ENTER_NEW, true);
        } else if (requestCode == PasscodeState.COMPLEX_PASSCODE_ENTER_NEW.getId()) {
            setFirstPasscodeAttempt(passcode, PasscodeState.COMPLEX_PASSCODE_CONFIRM, true);
        } else if (requestCode == PasscodeState.COMPLEX_PASSCODE_CONFIRM.getId()) {
            confirmPasscodeMatch(passcode, true);
        } else if (requestCode == PasscodeState.REMOVE_CP_ENTER_OLD.getId()) {
            // Removing complex uses false from here on, so the new passcode is entered on the
            // simple screen and saved as simple.
            validatePasscodeChange(passcode, PasscodeState.REMOVE_CP_ENTER_NEW, false);
        } else if (requestCode == PasscodeState.REMOVE_CP_ENTER_NEW.getId()) {
            setFirstPasscodeAttempt(passcode, PasscodeState.REMOVE_CP_CONFIRM, false);
        } else if (requestCode == PasscodeState.REMOVE_CP_CONFIRM.getId()) {
            confirmPasscodeMatch(passcode, false);
        } else if (requestCode == PasscodeState.SET_COMPLEX_PASSCODE.getId()) {
            setFirstPasscodeAttempt(passcode, PasscodeState.CONFIRM_SET_COMPLEX_PASSCODE, true);
        } else if (requestCode == PasscodeState.CONFIRM_SET_COMPLEX_PASSCODE.getId()) {
            confirmPasscodeMatch(passcode, true);
        } else if (requestCode == PasscodeState.DISABLE_COMPLEX_PASSCODE.getId()) {
            // Shares disablePasscode with the simple case, which clears the complex flag too.
            disablePasscode(passcode);
        } else if (requestCode == PasscodeState.CHANGE_CP_ENTER_OLD.getId()) {
            validatePasscodeChange(passcode, PasscodeState.CHANGE_CP_ENTER_NEW, true);
        } else if (requestCode == PasscodeState.CHANGE_CP_ENTER_NEW.getId()) {
            setFirstPasscodeAttempt(passcode, PasscodeState.CHANGE_CP_CONFIRM, true);
        } else if (requestCode == PasscodeState.CHANGE_CP_CONFIRM.getId()) {
            confirmPasscodeMatch(passcode, true);
        }

        // Lock-on-wake confirmations are checked apart from the passcode chain above. The entry is
        // compared with the stored passcode before anything is changed.
        if (requestCode == PasscodeState.ENABLE_LOCK_ON_WAKE.getId()) {
            Logger.d("Foldr", "Confirmed: enabling lock on wake");
            updateLockOnWake(passcode, true);
        } else if (requestCode == PasscodeState.DISABLE_LOCK_ON_WAKE.getId()) {
            Logger.d("Foldr", "Confirmed: disabling lock on wake");
            updateLockOnWake(passcode, false);
        }

        // The document provider option has its own pair of request codes and its own update
        // method.
        if (requestCode == PasscodeState.ENABLE_LOCK_ON_WAKE_DOCUMENT_PROVIDER.getId()) {
            Logger.d("Foldr", "Confirmed: ENABLE_LOCK_ON_WAKE_DOCUMENT_PROVIDER");
            updateLockOnWakeDocumentProvider(passcode, true);
        } else if (requestCode == PasscodeState.DISABLE_LOCK_ON_WAKE_DOCUMENT_PROVIDER.getId()) {
            Logger.d("Foldr", "Confirmed: DISABLE_LOCK_ON_WAKE_DOCUMENT_PROVIDER");
            updateLockOnWakeDocumentProvider(passcode, false);
        }
    }

    private void updateScreenState() {
        boolean isAppPasscodeSet = Configuration.isPasscodeEnabled(this);
        boolean isComplexPasscodeSet = Configuration.isComplexPasscodeEnabled(this);

        // Sets the step the toggle button uses next, following the same four cases as
        // toggleUsePasscode.
        if (isAppPasscodeSet) {
            updateAppPasscodeButton(true);
            if (isComplexPasscodeSet) {
                setPasscodeState(PasscodeState.DISABLE_COMPLEX_PASSCODE);
            } else {
                setPasscodeState(PasscodeState.DISABLE_PASSCODE);
            }
        } else {
            updateAppPasscodeButton(false);
            if (isComplexPasscodeSet) {
                setPasscodeState(PasscodeState.SET_COMPLEX_PASSCODE);
            } else {
                setPasscodeState(PasscodeState.SET_PASSCODE);
            }
        }

        boolean isLockOnWakeSet = Configuration.isLockOnWakeEnabled(this);
        // Expects the switch fields set up in initialiseAppPasscodeSection outside shared mode.
        appCodeSection.setVisibility((isAppPasscodeSet ? View.VISIBLE : View.GONE));
        lockOnWakeSwitch.setChecked(isLockOnWakeSet);

        // The document provider switch is shown only while lock on wake is on, but its checked
        // state is refreshed either way.
        lockOnWakeDocumentProviderSwitch.setVisibility((isLockOnWakeSet ? View.VISIBLE : View.GONE));
        boolean isLockOnWakeDocumentProviderSet = Configuration.isLockOnWakeDocumentProviderEnabled(this);
        lockOnWakeDocumentProviderSwitch.setChecked(isLockOnWakeDocumentProviderSet);

        // Re-reads the flag so a cancelled or failed complex toggle puts the switch back.
        complexPasscodeSwitch.setChecked(Configuration.isComplexPasscodeEnabled(this));
    }

    /**
     * Used only when the two new entries differ; the refresh resets the next toggle step.
     */
    private void showPasscodeError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.WHOOPS));
        builder.setMessage(getString(R.string.PASSCODE_INCORRECT));
        builder.create().show();
        updateScreenState();
    }

    /**
     * Keeps the first entry for confirmPasscodeMatch and relaunches for confirmation; the boolean
     * chooses which screen takes the second entry.
     */
    private void setFirstPasscodeAttempt(String passcode, PasscodeState nextState, boolean complexPasscode) {
        firstPasscodeAttempt = passcode;
        setPasscodeState(nextState);

        if(complexPasscode) {
            launchComplexPasscodeActivity();
        } else {
            launchPasscodeActivity();
        }
    }

    private void updateLockOnWake(String passcode, boolean newValue) {
        // The stored passcode is compared with the entry from the confirmation screen; a mismatch
        // shows an error and saves nothing.
        if (Configuration.getPasscode(this).equals(passcode)) {
            Configuration.setLockOnWakeEnabled(this, newValue);
            lockOnWakeSwitch.setChecked(newValue);
            // Turning lock on wake off also puts the document provider option back to enabled, so
            // turning lock on wake on again starts with it enabled.
            if(!newValue)
            {
                // by default "lock on wake document provider" is always "enabled"
                Configuration.setLockOnWakeDocumentProviderEnabled(this, true);
            }
        } else {
            //show error dialog
            DialogUtils.showError(SettingsScreen.this, getString(R.string.WHOOPS), getString(R.string.PASSCODE_INCORRECT), null);
        }

        // Runs in both branches, so after a failed check the switch matches Configuration again.
        updateScreenState();
    }

    private void updateLockOnWakeDocumentProvider(String passcode, boolean newValue) {
        if (Configuration.getPasscode(this).equals(passcode)) {
            // Only this flag changes; lock on wake itself is left as it is.
            Configuration.setLockOnWakeDocumentProviderEnabled(this, newValue);
            lockOnWakeDocumentProviderSwitch.setChecked(newValue);
        } else {
            //show error dialog
            DialogUtils.showError(SettingsScreen.this, getString(R.string.WHOOPS), getString(R.string.PASSCODE_INCORRECT), null);
        }

        updateScreenState();
    }


    /**
     * A matching entry clears the passcode and complex flags, turns lock on wake off and puts the
     * document provider option back to enabled. A wrong entry changes nothing and only refreshes
     * the screen.
     */
    private void disablePasscode(String enteredPasscode) {
        if (Configuration.getPasscode(this).equals(enteredPasscode)) {
            Configuration.setPasscodeEnabled(this, false);
            Configuration.setComplexPasscodeEnabled(this, false);
            // disabling the app passcode also disables lock on wake and resets the document provider setting
            Configuration.setLockOnWakeEnabled(this, false);
            Configuration.setLockOnWakeDocumentProviderEnabled(this, true);
        }

        updateScreenState();
    }

    private void validatePasscodeChange(String enteredPasscode, PasscodeState state, boolean complexPasscode) {
        // Only a matching current passcode lets the flow go on to the new-passcode step; the
        // boolean chooses the screen for that step.
        if (Configuration.getPasscode(this).equals(enteredPasscode)) {
            setPasscodeState(state);
            if(complexPasscode) {
                launchComplexPasscodeActivity();
            } else {
                launchPasscodeActivity();
            }
        } else {
            //show error dialog
            DialogUtils.showError(SettingsScreen.this, getString(R.string.WHOOPS), getString(R.string.PASSCODE_INCORRECT), null);
            // The refresh ends the flow and resets passcodeState.
            updateScreenState();
        }
    }

    private void confirmPasscodeMatch(String enteredPasscode, boolean complexPasscode) {
        // firstPasscodeAttempt must already be set by setFirstPasscodeAttempt in this flow, or
        // restored from the saved bundle after recreation.
        if (firstPasscodeAttempt.equals(enteredPasscode)) {
            Configuration.setPasscode(this, firstPasscodeAttempt);
            Configuration.setPasscodeEnabled(this, true);
            // The flag records which kind of screen took the new passcode, so later flows open the
            // matching screen.
            Configuration.setComplexPasscodeEnabled(this, complexPasscode);
        } else {
            showPasscodeError();
        }

        updateScreenState();
    }
    // </editor-fold>

    private void startActivity(Class<?> activityClass) {
        // Plain launch with no extras and no result expected.
        Intent intent = new Intent(SettingsScreen.this, activityClass);
        startActivity(intent);
    }

    /**
     * Keeps the base class's main menu hook from doing anything on this screen.
     */
    @Override
    protected void setMainMenuItemIsVisible(boolean isVisible) {
        Logger.d("Foldr", "Nothing to do");
    }
}
