package it.minnow.foldr.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.robolectric.Shadows.shadowOf;

/**
 * Another app using the server's files through the document provider as the manifest registers
 * it: it queries and opens documents through the ContentResolver on a thread of its own, while the
 * main looper runs (the provider's synchronous calls wait for work posted there).
 */
class OtherApp {
    static final String AUTHORITY = "it.minnow.foldr.provider";

    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    Uri document(String id) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    /** The rows of a query, each holding the columns asked for. */
    List<String[]> rows(Uri uri, String... columns) throws Exception {
        return run(() -> {
            List<String[]> rows = new ArrayList<>();
            try (Cursor cursor = resolver.query(uri, columns, (Bundle) null, null)) {
                while (cursor.moveToNext()) {
                    String[] row = new String[columns.length];
                    for (int i = 0; i < columns.length; i++) row[i] = cursor.getString(i);
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    /** The roots: id, title and summary of each. */
    List<String[]> roots() throws Exception {
        return rows(DocumentsContract.buildRootsUri(AUTHORITY), DocumentsContract.Root.COLUMN_ROOT_ID,
                DocumentsContract.Root.COLUMN_TITLE, DocumentsContract.Root.COLUMN_SUMMARY);
    }

    /** A folder's documents: id, name, size, MIME type and flags of each. */
    List<String[]> children(String parentId) throws Exception {
        return rows(DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentId), Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS);
    }

    /** The row of the document with that name in a folder. */
    String[] child(String parentId, String name) throws Exception {
        for (String[] row : children(parentId)) if (row[1].equals(name)) return row;
        throw new AssertionError("no " + name + " in " + parentId);
    }

    /** Runs a call on the other app's thread while the main looper runs, and returns its result. */
    <T> T run(Callable<T> call) throws Exception {
        Future<T> result = thread.submit(call);
        waitUntil("the provider's answer", result::isDone);
        return result.get();
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
