/*
 * Tests FoldrItemDao against the app database under Robolectric: saveFile stores a file and
 * records a row, getAll and exists read those rows back, and deleteFile removes both the row and
 * the stored file. The migration tests plant a row directly through the ORMLite DAO, run
 * performMigration and check which path the row ends up with. Every test begins with an empty
 * table, since rows would otherwise carry over from earlier tests.
 */
package it.minnow.foldr.db;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The My Device database: files saved, listed and deleted through FoldrItemDao. */
@RunWith(RobolectricTestRunner.class)
public class FoldrItemDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** ORMLite's helper is shared for the whole JVM, so rows of an earlier test are cleared first. */
    @Before
    public void clear() {
        FoldrItemDao.deleteAll(context);
    }

    /**
     * Writes the text as UTF-8 bytes into the cache directory, overwriting any file of the same
     * name, so two calls with "notes.txt" reuse one path.
     */
    private File scratch(String name, String text) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void aSavedFileIsListedAndDeletedWithItsCopy() throws Exception {
        File saved = FoldrItemDao.saveFile(context, new File("/docs/report.txt"), scratch("report.txt", "hello"), "3", "text/plain");

        assertTrue(saved.isFile());
        assertTrue(FoldrItemDao.exists(context, "report.txt"));
        List<FoldrItem> all = FoldrItemDao.getAll(context);
        assertEquals(1, all.size());
        assertEquals("report.txt", all.get(0).getName());
        // 5 is the UTF-8 byte length of "hello", so the size comes from the scratch file's
        // content.
        assertEquals(5, all.get(0).getSize());
        assertEquals("3", all.get(0).getServerShare());

        // The call needs both the name and the stored path; it returns true here, and afterwards
        // neither the file nor any row is left.
        assertTrue(FoldrItemDao.deleteFile(context, "report.txt", saved.getAbsolutePath()));
        assertFalse(saved.exists());
        assertTrue(FoldrItemDao.getAll(context).isEmpty());
    }

    /** An entry as an earlier version stored it, before My Device kept its files in DBFiles. */
    private void oldEntry(File file, String serverPath) throws Exception {
        // File.delete removes a directory only when it is empty, so this has effect only while
        // nothing is stored in DBFiles.
        new File(context.getFilesDir(), "DBFiles").delete();
        // Creating the row through the raw DAO skips saveFile, so the stored path stays wherever
        // the file currently lies.
        DatabaseHelper.getHelper(context, FoldrDatabaseHelper.class).getDao(FoldrItem.class).create(new FoldrItem(
                file.getAbsolutePath(), file.length(), file.getName(), "", "text/plain", false, false, null, null, serverPath));
    }

    @Test
    public void migrationKeepsAnEntryWhoseFileLiesOnOtherStorage() throws Exception {
        // On a Linux host /dev/shm is a tmpfs, so this file is on a different filesystem from the
        // app's files directory; migration is expected to leave its path as it is.
        File elsewhere = new File("/dev/shm", "far.txt");
        try (FileOutputStream out = new FileOutputStream(elsewhere)) {
            out.write("far".getBytes("UTF-8"));
        }
        // The file is outside the app's directories, so it is removed when the JVM exits.
        elsewhere.deleteOnExit();
        oldEntry(elsewhere, "/docs/far.txt");

        FoldrItemDao.performMigration(context);
        List<FoldrItem> all = FoldrItemDao.getAll(context);
        assertEquals(1, all.size());
        assertEquals(elsewhere.getAbsolutePath(), all.get(0).getPath());
    }

    @Test
    public void migrationMovesAnEntrySavedBeforeTheServerColumns() throws Exception {
        // A null server path gives a row like one made before the server columns; migration is
        // expected to move it to DBFiles under its own name.
        oldEntry(scratch("early.txt", "early"), null);

        FoldrItemDao.performMigration(context);
        assertEquals(new File(context.getFilesDir(), "DBFiles/early.txt").getAbsolutePath(), FoldrItemDao.getAll(context).get(0).getPath());
    }

    @Test
    public void aSecondFileWithTheSameNameIsNotStoredAndAnUnknownNameIsNotDeleted() throws Exception {
        FoldrItemDao.saveFile(context, new File("/a/notes.txt"), scratch("notes.txt", "one"), "1", "text/plain");

        // Same name but another server path and content: saveFile returns null and the row count
        // stays 1, so names are unique in the store.
        assertNull(FoldrItemDao.saveFile(context, new File("/b/notes.txt"), scratch("notes.txt", "two"), "1", "text/plain"));
        assertEquals(1, FoldrItemDao.getAll(context).size());
        // An unknown name with a null path gives false rather than an exception.
        assertFalse(FoldrItemDao.deleteFile(context, "missing.txt", null));
    }
}
