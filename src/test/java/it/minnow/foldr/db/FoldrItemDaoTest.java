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
        assertEquals(5, all.get(0).getSize());
        assertEquals("3", all.get(0).getServerShare());

        assertTrue(FoldrItemDao.deleteFile(context, "report.txt", saved.getAbsolutePath()));
        assertFalse(saved.exists());
        assertTrue(FoldrItemDao.getAll(context).isEmpty());
    }

    @Test
    public void aSecondFileWithTheSameNameIsNotStoredAndAnUnknownNameIsNotDeleted() throws Exception {
        FoldrItemDao.saveFile(context, new File("/a/notes.txt"), scratch("notes.txt", "one"), "1", "text/plain");

        assertNull(FoldrItemDao.saveFile(context, new File("/b/notes.txt"), scratch("notes.txt", "two"), "1", "text/plain"));
        assertEquals(1, FoldrItemDao.getAll(context).size());
        assertFalse(FoldrItemDao.deleteFile(context, "missing.txt", null));
    }
}
