/*
 * Robolectric tests of the Settings screen's passcode and cache controls. Robolectric does not
 * open the passcode screens by itself, so keypad and complex take the next started activity and
 * build it from that intent. They type the code, then hand its result code and intent back to the
 * caller with receiveResult before idling the main looper. The cache tests write files under the
 * cache folder's scratch/1 with a ._cache_ suffix. They then wait, by polling or by joining new
 * threads, for removals done off the main thread. The helpers act on the settings field, which
 * openSettings or a controller sets first.
 */
package it.minnow.foldr.screens.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.models.CacheSize;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.screens.passcode.ComplexPasscodeActivity;
import it.minnow.foldr.screens.passcode.PasscodeActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings screen in personal mode: the app passcode (J6) and the cache (J48). */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The activity every helper acts on; replaced on recreation so results reach the live screen.
     */
    private SettingsScreen settings;

    private SettingsScreen openSettings() {
        settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        return settings;
    }

    private void tap(int id) {
        settings.findViewById(id).performClick();
        // Idling runs the work the click posted, such as starting a passcode screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String keypad(String code) {
        return keypad(settings, code);
    }

    /** Types the code on the passcode screen the caller opened, and hands its result back. */
    static String keypad(Activity caller, String code) {
        Intent request = shadowOf(caller).getNextStartedActivity();
        // The caller must have just started PasscodeActivity; any other next activity fails here.
        assertEquals(PasscodeActivity.class.getName(), request.getComponent().getClassName());
        // Building it from the caller's own intent gives the passcode screen the caller's extras.
        PasscodeActivity screen = Robolectric.buildActivity(PasscodeActivity.class, request).setup().get();
        String title = screen.getTitle().toString();
        for (char digit : code.toCharArray()) {
            for (int row : new int[] { R.id.passcode_keypad_row1, R.id.passcode_keypad_row2, R.id.passcode_keypad_row3, R.id.passcode_keypad_row4 }) {
                ViewGroup keys = (ViewGroup) screen.findViewById(row);
                for (int i = 0; i < keys.getChildCount(); i++) {
                    Button key = (Button) keys.getChildAt(i);
                    // For each digit every key across the four rows whose label equals it is
                    // clicked, so "1234" presses 1, 2, 3 and 4 in order.
                    if (key.getText().toString().equals(String.valueOf(digit))) key.performClick();
                }
            }
        }
        // After the digits alone the screen must be finishing.
        assertTrue(screen.isFinishing());
        // receiveResult delivers the result to the caller's onActivityResult under the request
        // that started it.
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The title tells callers which step they answered, such as SET_PASSCODE and then
        // CONFIRM_PASSCODE.
        return title;
    }

    /** Types the text on the complex passcode screen and taps its Done action when it does not finish by itself. */
    private String complex(String text) {
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals(ComplexPasscodeActivity.class.getName(), request.getComponent().getClassName());
        // Built from the captured intent, made visible, and idled before its title is read.
        ComplexPasscodeActivity screen = Robolectric.buildActivity(ComplexPasscodeActivity.class, request).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        String title = screen.getTitle().toString();
        ((EditText) screen.findViewById(R.id.complex_passcode_edit_text)).setText(text);
        // Setting the text may already finish the screen; otherwise the Done action submits, and
        // either way it must be finishing.
        if (!screen.isFinishing()) shadowOf(screen).clickMenuItem(R.id.action_enter_passcode);
        assertTrue(screen.isFinishing());
        shadowOf(settings).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }

    private String toggleText() {
        return ((Button) settings.findViewById(R.id.settings_screen_toggle_app_passcode_button)).getText().toString();
    }

    private boolean shown(int id) {
        return settings.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void thePasscodeIsSetChangedMadeComplexAndTurnedOff() {
        Context context = RuntimeEnvironment.getApplication();
        openSettings();
        assertEquals(settings.getString(R.string.TURN_APP_PASSCODE_ON), toggleText());
        assertFalse(shown(R.id.settings_screen_use_app_code_section));

        tap(R.id.settings_screen_toggle_app_passcode_button);
        // Turning the passcode on asks for a new code, then its confirmation.
        assertEquals(settings.getString(R.string.SET_PASSCODE), keypad("1234"));
        assertEquals(settings.getString(R.string.CONFIRM_PASSCODE), keypad("1234"));
        assertEquals("1234", Configuration.getPasscode(context));
        assertTrue(Configuration.isPasscodeEnabled(context));
        assertEquals(settings.getString(R.string.TURN_APP_PASSCODE_OFF), toggleText());
        assertTrue(shown(R.id.settings_screen_use_app_code_section));

        tap(R.id.settings_screen_change_app_passcode_button);
        // Changing asks for the current code first, then the new code twice.
        assertEquals(settings.getString(R.string.ENTER_CURRENT_PASSCODE), keypad("1234"));
        keypad("5678");
        keypad("5678");
        assertEquals("5678", Configuration.getPasscode(context));

        tap(R.id.settings_screen_complex_passcode_switch);
        // Switching to a complex passcode first asks for the current numeric code on the keypad,
        // then sets and confirms the complex one.
        keypad("5678");
        assertEquals(settings.getString(R.string.SET_PASSCODE), complex("open sesame"));
        assertEquals(settings.getString(R.string.CONFIRM_PASSCODE), complex("open sesame"));
        assertEquals("open sesame", Configuration.getPasscode(context));
        assertTrue(Configuration.isComplexPasscodeEnabled(context));
        assertTrue(((CustomSwitch) settings.findViewById(R.id.settings_screen_complex_passcode_switch)).isChecked());

        tap(R.id.settings_screen_toggle_app_passcode_button);
        // Turning the passcode off asks for the current code, which is now the complex one.
        complex("open sesame");
        assertFalse(Configuration.isPasscodeEnabled(context));
        assertFalse(Configuration.isComplexPasscodeEnabled(context));
        assertEquals(settings.getString(R.string.TURN_APP_PASSCODE_ON), toggleText());
        assertFalse(shown(R.id.settings_screen_use_app_code_section));
    }

    @Test
    public void theConfirmationIsTakenByAScreenRecreatedMeanwhile() {
        // The controller is kept so the activity can be recreated mid-flow.
        ActivityController<SettingsScreen> controller = Robolectric.buildActivity(SettingsScreen.class).setup();
        settings = controller.get();
        tap(R.id.settings_screen_toggle_app_passcode_button);
        keypad("1234");
        // The device turns while the confirmation is shown; the result goes to the new screen.
        ShadowActivity.IntentForResult confirm = shadowOf(settings).getNextStartedActivityForResult();
        settings = controller.recreate().get();
        // Starting it again from the new instance makes keypad find it there and deliver the
        // result to the new screen.
        settings.startActivityForResult(confirm.intent, confirm.requestCode);
        keypad("1234");
        assertEquals("1234", Configuration.getPasscode(settings));
        assertTrue(Configuration.isPasscodeEnabled(settings));
    }

    @Test
    public void aConfirmationThatDiffersSavesNothing() {
        Context context = RuntimeEnvironment.getApplication();
        openSettings();
        tap(R.id.settings_screen_toggle_app_passcode_button);
        keypad("1234");
        // 4321 differs from 1234, so the confirmation fails.
        keypad("4321");

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(settings.getString(R.string.PASSCODE_INCORRECT), shadowOf(error).getMessage().toString());
        assertFalse(Configuration.isPasscodeEnabled(context));
        // Nothing was saved, not even the first code.
        assertNull(Configuration.getPasscode(context));
        assertEquals(settings.getString(R.string.TURN_APP_PASSCODE_ON), toggleText());
    }

    /** Taps the menu entries with these texts, one after the other, in the context menu the screen shows under this tag. */
    private void choose(String tag, String... texts) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment menu = (DialogFragment) settings.getFragmentManager().findFragmentByTag(tag);
        ListView items = (ListView) menu.getView().findViewById(R.id.foldr_menu_items);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            FoldrMenuItem item = (FoldrMenuItem) items.getAdapter().getItem(i);
            // Entries are clicked in list order, not in the order of texts.
            if (item != null && Arrays.asList(texts).contains(item.getText(settings))) {
                items.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntilGone(File file) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, as the removal runs off the main
        // thread.
        for (int i = 0; i < 100 && file.exists(); i++) Thread.sleep(50);
        assertFalse(file + " is still there", file.exists());
    }

    private static File cachedFile(Context context, String name) throws IOException {
        // Places the file at scratch/1/<name>._cache_ under the cache folder.
        File file = new File(context.getCacheDir(), "scratch/1/" + name + "._cache_");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "cached".getBytes());
        return file;
    }

    @Test
    public void theCacheIsClearedAndItsSizeApplied() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File first = cachedFile(context, "first.txt");
        openSettings();
        TextView size = (TextView) settings.findViewById(R.id.settings_screen_cache_size_text);
        // With nothing chosen yet the size shows 500 MB.
        assertEquals(CacheSize.CACHE_SIZE_500MB.getStringValue(context), size.getText().toString());

        tap(R.id.settings_screen_cache_clear_button);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.MESSAGE_ARE_YOU_SURE_CONTINUE), shadowOf(sure).getMessage().toString());
        // Confirming the dialog clears the cache, which the wait below then checks.
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntilGone(first);

        File second = cachedFile(context, "second.txt");
        tap(R.id.settings_screen_cache_size_button);
        // Choosing Disabled stores a size of 0 and shows it, but second stays until the screen is
        // left.
        choose("CacheSizePopup", settings.getString(R.string.CACHE_DISABLED));
        assertEquals(0, Configuration.getCacheSize(context));
        assertEquals(settings.getString(R.string.CACHE_DISABLED), size.getText().toString());
        assertTrue(second.exists());

        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Leaving the screen with the cache disabled removes second.
        waitUntilGone(second);

        // A copy that fits is kept however often the size changes.
        File big = cachedFile(context, "big.iso");
        try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
            // setLength extends the file to 400 MB without writing any data.
            sparse.setLength(400L * 1024 * 1024);
        }
        // Each pass opens Settings, picks a size, first 1 GB then 500 MB, and leaves; 400 MB fits
        // both, so the file must survive.
        for (CacheSize next : new CacheSize[] { CacheSize.CACHE_SIZE_1GB, CacheSize.CACHE_SIZE_500MB }) {
            openSettings();
            tap(R.id.settings_screen_cache_size_button);
            choose("CacheSizePopup", next.getStringValue(context));
            backAndWaitForTheCache();
        }
        assertTrue(big.exists());
    }

    @Test
    public void aSecondEntryTappedWhileTheMenuClosesIsIgnored() {
        Context context = RuntimeEnvironment.getApplication();
        openSettings();
        tap(R.id.settings_screen_cache_size_button);
        // Both entries are clicked in one pass; only the first, 1 GB, may take effect.
        choose("CacheSizePopup", CacheSize.CACHE_SIZE_1GB.getStringValue(context), settings.getString(R.string.CACHE_DISABLED));
        assertEquals(CacheSize.CACHE_SIZE_1GB.getCacheSize(), Configuration.getCacheSize(context));
    }

    /** Leaves the screen and waits for the cache rebuild that leaving starts on a thread of its own. */
    private void backAndWaitForTheCache() throws InterruptedException {
        // Threads alive before leaving are recorded, so that only threads started afterwards are
        // joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        settings.onBackPressed();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each new thread with a default "Thread-" name is joined for up to 10 seconds; one
            // that ended before this scan needs no wait.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(10000);
        }
    }
}
