/*
 * Shows four passcode dots in a row and holds the digits entered so far as a string. addDigit and
 * deleteDigit keep the dots in step with that string, so the nth character always has its dot lit
 * in the nth field. clearFields empties the string at once, blocks input and hides the dots after
 * a 300 ms delay. onLayout sizes the fields as equal squares spread across the width.
 */
package it.minnow.foldr.screens.passcode;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.minnow.foldr.R;

import java.util.ArrayList;
import java.util.List;

public class PasscodeEntryWidget extends ViewGroup {

    /**
     * Number of child fields created; PasscodeActivity relies on the same count of four.
     */
    private final int passcodeLength = 4;
    private final static int DELAY_MILLISECONDS = 300;

    private List<PasscodeFieldView> passcodeFields;
    private String enteredPasscode;

    private int minimumPasscodePadding;

    /**
     * False between clearFields and its delayed reset; addDigit and deleteDigit ignore input while
     * it is false.
     */
    private boolean enabled;

    public PasscodeEntryWidget(Context context) {
        super(context);
        initialise();
    }

    public PasscodeEntryWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public PasscodeEntryWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise();
    }

    private void initialise() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        passcodeFields = new ArrayList<>();
        for (int i = 0; i < passcodeLength; i++) {
            View layout = inflater.inflate(R.layout.passcode_field_view, this, false);
            passcodeFields.add((PasscodeFieldView) layout);
            addView(layout);
        }

        // getDimension returns pixels as a float, truncated here.
        minimumPasscodePadding = (int) getResources().getDimension(R.dimen.minimumPasscodePadding);
        enteredPasscode = "";
        enabled = true;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // 1. Calculate field size and spacing from the children and container
        int childCount = this.getChildCount();
        int currentPadding = minimumPasscodePadding;
        int contentWidth = right - left - getPaddingRight() - getPaddingLeft();
        int contentHeight = bottom - top - (getPaddingTop() + getPaddingBottom());

        // Example: content width 400, padding 20 and four children give (400 - 60) / 4 = 85; with
        // a content height of 60, 85 >= 60, so each square is 60 and the padding widens to (400 -
        // 240) / 3 = 53.
        int sizeAll = (contentWidth - (childCount - 1) * currentPadding) / childCount;
        int itemParentHeight = sizeAll;
        if (sizeAll >= contentHeight) { // Calculate padding
            itemParentHeight = contentHeight;
            sizeAll = contentHeight;
            currentPadding = (contentWidth - (childCount * sizeAll)) / (childCount - 1);
        }

        // 2. Do the layout
        int childLeft = getPaddingLeft();

        // Equals top padding plus half the spare height, in the widget's own coordinates, so the
        // squares are centred vertically.
        int offsetTop = (bottom - getPaddingBottom() - (top - getPaddingTop()) - itemParentHeight) / 2;
        int childRight = childLeft + sizeAll;
        int childBottom = sizeAll + offsetTop;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.layout(childLeft, offsetTop, childRight, childBottom);
            // Each field starts one square plus one gap to the right of the previous one.
            childLeft += sizeAll + currentPadding;
            childRight += sizeAll + currentPadding;
        }
    }

    public void deleteDigit() {
        if (TextUtils.isEmpty(enteredPasscode) || !isEnabled()) {
            return;
        }

        // The last character's index is also the index of the field showing its dot.
        int lastPasscodeField = enteredPasscode.length() - 1;
        PasscodeFieldView field = passcodeFields.get(lastPasscodeField);
        field.setDotVisible(false);
        try {
            enteredPasscode = enteredPasscode.substring(0, lastPasscodeField);
        } catch (StringIndexOutOfBoundsException e) {
            enteredPasscode = "";
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void addDigit(int keyValue) {
        // A fifth digit, or any digit while disabled, is dropped without change.
        if (!(enteredPasscode.length() < passcodeLength) || !isEnabled()) {
            return;
        }

        int nextPasscodeField = enteredPasscode.length();
        PasscodeFieldView field = passcodeFields.get(nextPasscodeField);
        field.setDotVisible(true);
        // Digits are appended as decimal text, so keys 1 then 0 give "10".
        enteredPasscode += Integer.toString(keyValue);
    }

    public String getPasscode() {
        return enteredPasscode;
    }

    public void clearFields() {
        enabled = false;
        enteredPasscode = "";
        // The dots stay visible for DELAY_MILLISECONDS while getPasscode already returns an empty
        // string.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (PasscodeFieldView field : passcodeFields) {
                    field.setDotVisible(false);
                    enabled = true;
                }
            }
        };

        // A Handler made with no Looper argument uses the calling thread's Looper, so clearFields
        // must run on a thread that has one, such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(runnable, DELAY_MILLISECONDS);
    }
}
