package it.minnow.foldr.screens.uploads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import it.minnow.foldr.R;
import it.minnow.foldr.screens.files.FolderScreen;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upload rows of the file lists and the Uploads screen as the user reads them, and the other
 * app: a document provider whose files the test offers through the picker or a share.
 */
public class UploadScreen {
    public static final String AUTHORITY = "it.minnow.foldr.test.otherapp";

    private final AppDriver app;

    public UploadScreen(AppDriver app) {
        this.app = app;
    }

    /** Starts the app and signs in as alice at this address, as AppDriver.signInAsAlice does. */
    public static AppDriver signInAsAlice(String address) throws Exception {
        FolderScreen.forgetEarlierTests();
        AppDriver app = AppDriver.launch();
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        app.addAccount(address, "alice", "alice-pass");
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);
        return app;
    }

    /** The rows of the list on screen (a folder or My Device) as "name: details". */
    public List<String> rows() {
        return rows((ListView) app.currentFragment().getView().findViewById(R.id.list), R.id.foldr_item_row_name, R.id.foldr_item_row_details_size);
    }

    /** The Uploads screen's rows as "name: description". */
    public List<String> uploads() {
        return rows((ListView) app.activity.findViewById(R.id.activity_list_upload_items), R.id.list_view_upload_item_name, R.id.list_view_upload_item_description);
    }

    private static List<String> rows(ListView list, int name, int details) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, name) + ": " + text(row, details));
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Idles the main looper until the rows are as wanted, for at most 20 seconds. */
    public void await(Supplier<List<String>> rows, Predicate<List<String>> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        app.idle();
        for (List<String> seen; !wanted.test(seen = rows.get()); app.idle()) {
            if (System.currentTimeMillis() > end) fail("rows: " + seen);
            Thread.sleep(20);
        }
    }

    /** Puts a file in the other app's folder and returns the content URI it gives for it. */
    public static Uri offer(File folder, String name, String text) throws IOException {
        Robolectric.buildContentProvider(OtherApp.class).create(AUTHORITY);
        OtherApp.folder = folder;
        FolderScreen.write(new File(folder, name), text);
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    /** Answers the picker that the main menu's "Upload from Other Apps" opened with these files. */
    public void pick(Uri... uris) {
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        Intent result = new Intent();
        if (uris.length == 1) {
            result.setData(uris[0]);
        } else {
            ClipData clip = ClipData.newRawUri(null, uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            result.setClipData(clip);
        }
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** The other app's document provider: the files of a folder, by name. */
    public static class OtherApp extends ContentProvider {
        static File folder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(folder, uri.getLastPathSegment());
            String[] columns = projection != null ? projection : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = OpenableColumns.SIZE.equals(columns[i]) ? (Object) file.length() : file.getName();
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
