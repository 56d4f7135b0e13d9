/*
 * Collects a free-text passcode and returns it to the calling activity: RESULT_OK with the typed
 * text under the "result" extra, or RESULT_CANCELED with no extra. The int "screen_mode" extra
 * picks the title, the menu label and whether the text is checked against the stored passcode
 * before finishing. Both the text watcher and the menu button end in finish(). The sentResult flag
 * keeps the cancel path in onBackPressed and onPause from replacing a result that finish() already
 * set.
 */
package it.minnow.foldr.screens.passcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseActivity;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.PasscodeState;

public class ComplexPasscodeActivity extends FoldrBaseActivity {
    /**
     * Typed text must reach this length before the menu button is enabled and finishActivity
     * becomes true.
     */
    private final int minimumPasscodeLength = 5;
    private static final String RESULT_DATA_KEY = "result";

    private EditText passcodeField;
    private MenuItem menuButton;

    /**
     * True while the field holds at least minimumPasscodeLength characters; onOptionsItemSelected
     * acts only when this is set.
     */
    private boolean finishActivity;
    /**
     * Set by finish(); finishing still runs onPause, and resultCanceled checks this flag so the OK
     * result is kept rather than replaced by a cancel.
     */
    private boolean sentResult;
    /**
     * Length of the stored passcode, read once; typing this many characters triggers the automatic
     * check in onTextChanged.
     */
    private int oldPasscodeLength;
    private int screenState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complex_passcode);

        Bundle bundle = getIntent().getExtras();
        screenState = bundle.getInt("screen_mode");

        setActivityTitle(screenState);
        finishActivity = false;
        // For example, a stored passcode of "abcdef" gives 6, so in unlock mode the sixth typed
        // character causes the comparison without pressing the menu button.
        oldPasscodeLength = Configuration.getPasscode(this).length();

        passcodeField = (EditText) findViewById(R.id.complex_passcode_edit_text);
        passcodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int passcodeFieldLength = passcodeField.getText().toString().length();
                // For example, four characters give false and a disabled button, and five give
                // true; menuButton is only assigned in onCreateOptionsMenu.
                finishActivity = passcodeFieldLength >= minimumPasscodeLength;
                menuButton.setEnabled(finishActivity);
                // In the old-passcode modes of change and remove, reaching the stored length
                // finishes with the unchecked text; in unlock and disable modes the text is
                // compared first.
                if (passcodeFieldLength >= oldPasscodeLength) {
                    if (screenState == PasscodeState.CHANGE_CP_ENTER_OLD.getId()) {
                        finish();
                    } else if (screenState == PasscodeState.REMOVE_CP_ENTER_OLD.getId()) {
                        finish();
                    } else if (screenState == PasscodeState.UNLOCK_COMPLEX_PASSCODE.getId() ||
                        screenState == PasscodeState.DISABLE_COMPLEX_PASSCODE.getId()) {
                        if (passcodeField.getText().toString().equals(Configuration.getPasscode
                                (ComplexPasscodeActivity.this))) {
                            finish();
                        } else {
                            // Clearing the field fires this watcher again with length zero before
                            // the user types again.
                            passcodeField.setText("");
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void setMainMenuItemIsVisible(boolean isVisible) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_passcode, menu);

        // The first item of menu_passcode is the action button; it starts disabled until the text
        // watcher enables it.
        menuButton = menu.getItem(0);
        menuButton.setEnabled(false);

        // Confirm screens relabel the button; every other mode keeps the title from the menu
        // resource.
        if (screenState == PasscodeState.COMPLEX_PASSCODE_CONFIRM.getId() ||
            screenState == PasscodeState.CONFIRM_SET_COMPLEX_PASSCODE.getId()) {
            menuButton.setTitle(R.string.CONFIRM);
        } else if (screenState == PasscodeState.CHANGE_CP_CONFIRM.getId()) {
            menuButton.setTitle(R.string.CONFIRM);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action_enter_passcode item acts, and only once the minimum length is reached;
        // false is returned in every case.
        if (item.getItemId() == R.id.action_enter_passcode && finishActivity) {
            // Unlock and disable modes reject a wrong passcode by clearing the field and staying
            // open; all other modes return the typed text for the caller to handle.
            if ((screenState == PasscodeState.UNLOCK_COMPLEX_PASSCODE.getId() ||
                screenState == PasscodeState.DISABLE_COMPLEX_PASSCODE.getId()) &&
                !passcodeField.getText().toString().equals(Configuration.getPasscode(this))) {
                passcodeField.setText("");
            } else {
                finish();
            }
        }
        return false;
    }

    private void setActivityTitle(int screenState) {
        int stringResId;
        // Modes that set a new passcode get SET_PASSCODE, confirm modes get CONFIRM_PASSCODE, and
        // any other mode falls through to ENTER_CURRENT_PASSCODE.
        if (screenState == PasscodeState.SET_COMPLEX_PASSCODE.getId() ||
            screenState == PasscodeState.CHANGE_CP_ENTER_NEW.getId()) {
            stringResId = R.string.SET_PASSCODE;
        } else if (screenState == PasscodeState.SET_COMPLEX_PASSCODE.getId() ||
            screenState == PasscodeState.COMPLEX_PASSCODE_ENTER_NEW.getId ()) {
            stringResId = R.string.SET_PASSCODE;
        } else if (screenState == PasscodeState.CONFIRM_SET_COMPLEX_PASSCODE.getId() ||
            screenState == PasscodeState.COMPLEX_PASSCODE_CONFIRM.getId() ||
            screenState == PasscodeState.CHANGE_CP_CONFIRM.getId()) {
            stringResId = R.string.CONFIRM_PASSCODE;
        } else {
            stringResId = R.string.ENTER_CURRENT_PASSCODE;
        }

        setTitle(stringResId);
    }

    /**
     * Uses the view's window token, so the keyboard opened for that field is the one hidden.
     */
    private void hideSoftKeyboard(View view) {
        InputMethodManager imm =
            (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void finish() {
        // The keyboard is hidden only after an unlock; other modes leave it as it is.
        if (screenState == PasscodeState.UNLOCK_COMPLEX_PASSCODE.getId()) {
            hideSoftKeyboard(passcodeField);
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RESULT_DATA_KEY, passcodeField.getText().toString());
        setResult(RESULT_OK, resultIntent);
        sentResult = true;
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while unlocking
        if (screenState != PasscodeState.UNLOCK_COMPLEX_PASSCODE.getId()) {
            // super.onBackPressed is never called, so back only leaves through resultCanceled; in
            // unlock mode it does nothing.
            resultCanceled();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Losing the foreground in any way cancels the screen unless finish() has already sent a
        // result.
        resultCanceled();
    }

    private void resultCanceled() {
        if (!sentResult) {
            Logger.d("Foldr", "ComplexPasscodeActivity ... canceling");
            Intent resultIntent = new Intent();
            setResult(RESULT_CANCELED, resultIntent);
            // Calls the superclass directly so the RESULT_CANCELED set above stays in place.
            super.finish(); // bypasses finish() here, which would overwrite the result with RESULT_OK
        }
    }
}
