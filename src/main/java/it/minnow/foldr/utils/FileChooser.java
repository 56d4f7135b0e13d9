package it.minnow.foldr.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import it.minnow.foldr.log.Logger;

import java.io.File;

public class FileChooser {

    /**
     * For a file URI the result is the file itself. For a content URI it is a File made from the
     * provider's display name, so only its name is meaningful and it need not exist. Returns null
     * for any other scheme or when the provider gives no name.
     */
    public static File getImportFilename(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }

        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String name = cursor.getString(0);
                        if (name != null) {
                            return new File(name);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            Logger.w("Foldr", "FileChooser: No display name for content uri: " + uri);
        }

        return null;
    }
}
