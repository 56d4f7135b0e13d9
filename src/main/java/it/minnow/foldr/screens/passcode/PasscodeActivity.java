/*
 * Shows a four-digit numeric keypad and returns the entered digits to the calling activity, using
 * the same "result" extra and OK/cancel protocol as the free-text passcode screen. onCreate reads
 * the "screen_mode" extra, sets the title and builds twelve buttons from KeypadValues into four
 * rows. Each press is forwarded to PasscodeEntryWidget. When the widget holds four digits, unlock
 * and disable modes compare them with the stored passcode and other modes finish at once.
 */
package it.minnow.foldr.screens.passcode;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseActivity;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.PasscodeState;

public class PasscodeActivity extends FoldrBaseActivity {

    private static final String RESULT_DATA_KEY = "result";

    /**
     * Three buttons go into each row, filled in KeypadValues order.
     */
    private static final int[] keypadLayoutRowId = new int[]{
        R.id.passcode_keypad_row1, R.id.passcode_keypad_row2, R.id.passcode_keypad_row3,
        R.id.passcode_keypad_row4
    };

    /**
     * Must match the four fields PasscodeEntryWidget creates, or the completion check below would
     * never fire.
     */
    private final int passcodeLength = 4;
    private int screenState;

    private PasscodeEntryWidget passcodeEntryWidget;

    /**
     * Set by finish() so that the onStop that follows does not replace the OK result with a
     * cancel.
     */
    private boolean sentResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);

        Intent intent = getIntent();
        // Without an intent or extras no title, keypad or widget reference is set up.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                screenState = bundle.getInt("screen_mode");

                setActivityTitle(screenState);

                passcodeEntryWidget = (PasscodeEntryWidget) findViewById(R.id.passcode_entry_widget);

                inflateKeypadRow();
            }
        }
    }

    @Override
    protected void setMainMenuItemIsVisible(boolean isVisible) {

    }

    private void setActivityTitle(int screenState) {
        int stringResId;

        // REMOVE_CP_ENTER_NEW and REMOVE_CP_CONFIRM share the numeric titles with setting and
        // changing a passcode.
        if (screenState == PasscodeState.SET_PASSCODE.getId() ||
            screenState == PasscodeState.CHANGE_PASSCODE_ENTER_NEW.getId() ||
            screenState == PasscodeState.REMOVE_CP_ENTER_NEW.getId()) {
            stringResId = R.string.SET_PASSCODE;
        } else if (screenState == PasscodeState.CONFIRM_SET_PASSCODE.getId() ||
            screenState == PasscodeState.CHANGE_PASSCODE_CONFIRM.getId() ||
            screenState == PasscodeState.REMOVE_CP_CONFIRM.getId()) {
            stringResId = R.string.CONFIRM_PASSCODE;
        } else {
            stringResId = R.string.ENTER_CURRENT_PASSCODE;
        }

        setTitle(stringResId);
    }


    private void inflateKeypadRow() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        // Row index is i / 3: keys 0 to 2 go to the first row, and i = 9, 10 and 11 (EMPTY, ZERO,
        // DELETE) go to the fourth row.
        for (int i = 0; i < KeypadValues.values().length; i++) {
            int index = i / 3;
            ViewGroup keypadRow = (ViewGroup) findViewById(keypadLayoutRowId[index]);
            // Inflated with the row as parent but not attached, so the row's layout params apply;
            // addView then attaches it.
            Button keypadButton = (Button) layoutInflater.inflate(R.layout.passcode_button, keypadRow, false);
            keypadRow.addView(keypadButton);
            KeypadValues keyValue = KeypadValues.values()[i];
            // The placeholder gets no text, tag or listener and only fills the bottom-left slot.
            if (keyValue == KeypadValues.EMPTY_KEY) {
                keypadButton.setEnabled(false);
                keypadButton.setClickable(false);
            } else {
                keypadButton.setText(keyValue.resourceId);
                // The tag carries the enum value, so one listener serves every key.
                keypadButton.setTag(keyValue);
                keypadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeypadValues keypadValues = (KeypadValues) v.getTag();
                        // Delete is recognised by its resource id, so its buttonValue is never
                        // added as a digit.
                        if (keypadValues.resourceId == R.string.passcode_keypad_btn_del) {
                            passcodeEntryWidget.deleteDigit();
                        } else {
                            passcodeEntryWidget.addDigit(keypadValues.buttonValue);
                        }
                        // Checked after every press, including delete; for example, three digits
                        // followed by delete leave two, and nothing happens.
                        if (passcodeEntryWidget.getPasscode().length() == passcodeLength) {
                            if (screenState == PasscodeState.UNLOCK_PASSCODE.getId() || screenState ==
                                PasscodeState.DISABLE_PASSCODE.getId()) {
                                if (passcodeEntryWidget.getPasscode().equals(Configuration.getPasscode
                                        (PasscodeActivity.this))) {
                                    finish();
                                } else {
                                    // A wrong code clears the widget, which also ignores presses
                                    // until its delayed reset runs.
                                    passcodeEntryWidget.clearFields();
                                }
                            } else {
                                // Setting, confirming and changing modes return the four digits
                                // unchecked for the caller to compare.
                                finish();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void finish() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RESULT_DATA_KEY, passcodeEntryWidget.getPasscode());
        setResult(RESULT_OK, resultIntent);
        sentResult = true;
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back always goes through resultCanceled, which does nothing once a result was sent.
        resultCanceled();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels on onStop, whereas the free-text screen cancels earlier, on onPause.
        resultCanceled();
    }

    private void resultCanceled() {
        if (!sentResult) {
            Logger.d("Foldr", "PasscodeActivity ... canceling");
            Intent resultIntent = new Intent();
            setResult(RESULT_CANCELED, resultIntent);
            super.finish(); // bypasses finish() here, which would overwrite the result with RESULT_OK
        }
    }

    /**
     * Declaration order is the on-screen grid order, read row by row.
     */
    public enum KeypadValues {
        ONE_KEY(R.string.passcode_keypad_btn1, 1),
        TWO_KEY(R.string.passcode_keypad_btn2, 2),
        THREE_KEY(R.string.passcode_keypad_btn3, 3),
        FOUR_KEY(R.string.passcode_keypad_btn4, 4),
        FIVE_KEY(R.string.passcode_keypad_btn5, 5),
        SIX_KEY(R.string.passcode_keypad_btn6, 6),
        SEVEN_KEY(R.string.passcode_keypad_btn7, 7),
        EIGHT_KEY(R.string.passcode_keypad_btn8, 8),
        NINE_KEY(R.string.passcode_keypad_btn9, 9),
        /**
         * Its values are never read, because the keypad gives this key no text or tag.
         */
        EMPTY_KEY(-1, -99),
        ZERO_KEY(R.string.passcode_keypad_btn0, 0),
        DELETE_KEY(R.string.passcode_keypad_btn_del, -1);

        private final int resourceId;
        private final int buttonValue;

        KeypadValues(int resourceId, int buttonValue) {
            this.resourceId = resourceId;
            this.buttonValue = buttonValue;
        }
    }
}
