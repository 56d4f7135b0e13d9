package it.minnow.foldr.screens.files;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.androidnetworking.AndroidNetworking;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import it.minnow.foldr.R;
import it.minnow.foldr.managers.AccountManager;
import it.minnow.foldr.managers.BadgeManager;
import it.minnow.foldr.managers.CertificateManager;
import it.minnow.foldr.managers.LoginManager;
import it.minnow.foldr.managers.NavigationHistoryManager;
import it.minnow.foldr.managers.UploadsManager;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the shares and file lists (rows by their shown name, the pop-up menus and
 * the action bar menu), for the tests of the browsing and file jobs.
 */
public class FolderScreen {
    private final AppDriver app;

    public FolderScreen(AppDriver app) {
        this.app = app;
    }

    /** Lets animations and delayed posts run: the menus slide in and out. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    public ListView list() {
        return (ListView) app.currentFragment().getView().findViewById(R.id.list);
    }

    /** The names the rows of a list show, top to bottom. */
    public static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) names.add(nameOf(adapter.getView(i, null, list)));
        return names;
    }

    public List<String> names() {
        return names(list());
    }

    private static String nameOf(View row) {
        TextView name = (TextView) row.findViewById(R.id.foldr_item_row_name);
        return name == null ? null : name.getText().toString();
    }

    /** The row showing this name, as the list draws it. */
    public View row(String name) {
        return row(list(), name);
    }

    private static int position(ListView list, String name) {
        int position = names(list).indexOf(name);
        assertTrue("a row named " + name + " in " + names(list), position >= 0);
        return position;
    }

    private static View row(ListView list, String name) {
        int position = position(list, name);
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the row showing this name. Replies to what the tap asks for wait until the next idle. */
    public void tap(String name) {
        tap(list(), name);
    }

    public void tap(ListView list, String name) {
        int position = position(list, name);
        View row = list.getAdapter().getView(position, null, list);
        if (row.hasOnClickListeners()) row.performClick();
        else list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /** Long-presses the row showing this name. */
    public void longPress(String name) {
        ListView list = list();
        int position = position(list, name);
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, name), position, list.getAdapter().getItemId(position));
        settle();
    }

    /** The texts of the pop-up menu on screen, without its title. */
    public List<String> menuTexts() {
        List<String> texts = new ArrayList<>(rowTexts(menuItems()));
        texts.remove("");
        return texts;
    }

    private static List<String> rowTexts(ListView items) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            texts.add(((TextView) items.getAdapter().getView(i, null, items).findViewById(R.id.foldr_menu_item_text)).getText().toString());
        }
        return texts;
    }

    /** Taps the item of the pop-up menu on screen that shows this text. */
    public void tapMenu(String text) {
        ListView items = menuItems();
        int position = rowTexts(items).indexOf(text);
        assertTrue("a menu item " + text + " in " + rowTexts(items), position >= 0);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        settle();
    }

    private ListView menuItems() {
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a menu is shown", dialog != null && dialog.isShowing());
        return (ListView) dialog.findViewById(R.id.foldr_menu_items);
    }

    /** Taps an item of the action bar: the main menu's drop-down, or a screen's own items. */
    public void tapActionBar(int id) {
        app.idle();
        Menu menu = shadowOf(app.activity).getOptionsMenu();
        assertNotNull("an options menu", menu);
        MenuItem item = menu.findItem(id);
        assertTrue("action bar item shown", item != null && item.isVisible() && item.isEnabled());
        menu.performIdentifierAction(id, 0);
        settle();
    }

    /** Long-presses the home icon of the action bar, as for the folder history. */
    public void longPressHome() {
        View view = app.activity.findViewById(android.R.id.home);
        assertNotNull("the home icon", view);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
    }

    /** The text field of the dialog on screen. */
    public static EditText dialogField() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", dialog != null && dialog.isShowing());
        return firstEditText(dialog.getWindow().getDecorView());
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens a share from the shares list and waits for its files. */
    public void openShare(String name) {
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);
        tap(name);
        waitForFolder(name);
    }

    /** Waits until the list on screen shows these names. */
    public void waitForNames(String... names) {
        List<String> expected = java.util.Arrays.asList(names);
        try {
            app.waitUntil("the names " + expected, () -> expected.equals(names()));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; names: " + names());
        }
    }

    /** Waits until a file list titled with this name is on screen. */
    public void waitForFolder(String title) {
        app.waitUntil("the folder " + title, () -> app.currentFragment() instanceof ListFilesFragment
                && app.currentFragment().isResumed() && title.equals(String.valueOf(app.activity.getTitle())));
    }

    /**
     * Robolectric runs the tests of a class in one process, and the app keeps its accounts, the
     * trusted servers, the folder history, the upload queue and the count of new files on My Device
     * in memory, while each test has new app folders, which FileProvider would still look for under
     * the first test's. Each test starts as after a fresh start: with none of them.
     */
    public static void forgetEarlierTests() throws Exception {
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Context context = RuntimeEnvironment.getApplication();
        for (FoldrLogin login : new ArrayList<>(AccountManager.getAccounts(context))) AccountManager.deleteAccount(context, login);
        LoginManager.setIsAddingAccount(false);
        CertificateManager.Invalidate();
        NavigationHistoryManager.clear();
        UploadsManager.getUploadItems().clear();
        Field newOnMyDevice = BadgeManager.class.getDeclaredField("countNewMyDeviceFiles");
        newOnMyDevice.setAccessible(true);
        newOnMyDevice.setInt(null, 0);
    }

    /**
     * The user leaves the app: its screens go away, once its uploads and requests have ended. A
     * reply that came later would reach the next test, whose server numbers its shares the same.
     */
    public void leave() {
        if (app.activity.isDestroyed()) return;
        app.waitUntil("the uploads and requests to end", () -> !UploadsManager.isUploading() && !requestsInFlight());
        app.controller.pause().stop().destroy();
        app.idle();
    }

    /** Whether the networking stand-in has a call that has not finished. */
    private static boolean requestsInFlight() throws ReflectiveOperationException {
        Field field = AndroidNetworking.class.getDeclaredField("calls");
        field.setAccessible(true);
        Map<?, ?> calls = (Map<?, ?>) field.get(null);
        synchronized (calls) {
            return !calls.isEmpty();
        }
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
