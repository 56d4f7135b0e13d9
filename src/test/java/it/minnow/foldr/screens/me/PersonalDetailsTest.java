/*
 * Walks the Me tab's personal-details flows against the test server. First comes a wrong password
 * for the email, then a changed email confirmed with the emailed code, then the mobile number
 * removed and added again with its texted code. Each flow starts with tapRow, which opens the row,
 * picks an entry from the popup where there is one, and answers the password prompt. Later prompts
 * are found by dialog, filled by answer and closed by success. Verification codes are read from
 * the test server, and serverProfile fetches the server's copy with alice's credentials to confirm
 * that each change reached it.
 */
package it.minnow.foldr.screens.me;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.minnow.foldr.R;
import it.minnow.foldr.testing.AppDriver;
import okhttp3.Credentials;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Me tab (J46): change the email address, remove and add the mobile number, each behind the password. */
@RunWith(RobolectricTestRunner.class)
public class PersonalDetailsTest extends MeTabTest {

    /** Waits for a dialog whose title or message is this text. */
    private AlertDialog dialog(int textId) {
        String text = app.activity.getString(textId);
        // The latest dialog is matched by whether it is showing and by its title or its message;
        // String.valueOf turns a missing title into text instead of throwing, so the check can
        // fall through to the message.
        app.waitUntil("the dialog \"" + text + "\"", () -> {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && (text.equals(String.valueOf(shadowOf(d).getTitle())) || text.equals(String.valueOf(shadowOf(d).getMessage())));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Searches the view tree depth-first for the first EditText, so the helper works whatever
     * layout wraps the dialog's field.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        // Returns null when the tree holds no text field.
        return null;
    }

    /** Types into the dialog's text field and taps Confirm. */
    private void answer(AlertDialog dialog, String value) {
        field(dialog.getWindow().getDecorView()).setText(value);
        // Idling after Confirm lets the request run and the next dialog appear.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    /** Taps the email or phone row, picks Edit or Remove (0: the row is empty) and gives the password. */
    private void tapRow(int id, int menuTextId, String password) {
        app.click(id);
        // The popup is tagged MeScreenPersonalItemPopup, which is the tag choose looks up.
        if (menuTextId != 0) choose("MeScreenPersonalItemPopup", app.activity.getString(menuTextId));
        AlertDialog prompt = dialog(R.string.ENTER_PASSWORD);
        // A password field of the text class: the keyboard neither suggests nor learns what is typed.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field(prompt.getWindow().getDecorView()).getInputType());
        answer(prompt, password);
    }

    private void success() {
        dialog(R.string.SUCCESS).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    /** The profile the server holds for alice. */
    private String serverProfile() throws Exception {
        // Fetched outside the app with alice's basic-auth credentials, so it shows what the server
        // stored rather than what the screen shows.
        return AppDriver.browse(new Request.Builder().url("https://" + server.address() + "/user/profile")
                .header("Authorization", Credentials.basic("alice", "alice-pass")).build());
    }

    @Test
    public void theEmailIsChangedAndTheMobileRemovedAndAddedAgain() throws Exception {
        openMeTab();

        tapRow(R.id.me_screen_email_item, R.string.EDIT, "not-alices");
        // A wrong password ends the flow: the server issues no code and the shown email stays as
        // it was.
        dialog(R.string.PASSWORD_INCORRECT).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(server.server.lastEmailCode());
        assertEquals("alice@example.org", text(R.id.me_screen_email));

        tapRow(R.id.me_screen_email_item, R.string.EDIT, "alice-pass");
        AlertDialog address = dialog(R.string.MESSAGE_ENTER_EMAIL_ADDRESS);
        // The address dialog opens already filled with the current email.
        assertEquals("alice@example.org", field(address.getWindow().getDecorView()).getText().toString());
        answer(address, "alice@new.example");
        // The code is read only after the address has been submitted, when the server has issued
        // it.
        answer(dialog(R.string.MESSAGE_ENTER_VERIFICATION_CODE_EMAIL), server.server.lastEmailCode());
        success();
        assertEquals("alice@new.example", text(R.id.me_screen_email));

        tapRow(R.id.me_screen_phone_item, R.string.REMOVE, "alice-pass");
        success();
        // With no number stored, the row falls back to the PHONE_NUMBER placeholder text.
        assertEquals(app.activity.getString(R.string.PHONE_NUMBER), text(R.id.me_screen_phone));
        assertFalse(serverProfile().contains("+441234567890"));

        tapRow(R.id.me_screen_phone_item, 0, "alice-pass");
        answer(dialog(R.string.MESSAGE_ENTER_PHONE_NUMBER), "+447700900123");
        answer(dialog(R.string.MESSAGE_ENTER_VERIFICATION_CODE_PHONE_NUMBER), server.server.lastMobileCode());
        success();
        assertEquals("+447700900123", text(R.id.me_screen_phone));

        String profile = serverProfile();
        // The profile text is passed as the failure message, so a failed check shows what the
        // server held.
        assertTrue(profile, profile.contains("alice@new.example") && profile.contains("+447700900123"));
    }
}
