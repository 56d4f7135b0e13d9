package it.minnow.foldr.utils;

import it.minnow.foldr.models.FoldrWeblink;

import java.io.File;
import java.util.Arrays;

/**
 * Each check passes when either the local file's extension or the MIME type matches. The MIME
 * type may be null, and then only the extension counts. The checks overlap (text/html is also
 * text/*), so callers test them in a fixed order.
 */
public class FileTypeUtils {

    private static final String GOOGLE_APPS_MIME_TYPE_PREFIX = "application/vnd.google-apps.";

    /**
     * Only the formats BitmapFactory can decode, so other image types such as svg or psd go to an
     * external viewer instead.
     */
    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp"};
    private static final String[] IMAGE_MIME_TYPES = {"image/jpeg", "image/png", "image/gif", "image/bmp"};

    /**
     * Google Docs, Sheets and Slides live only on the server, so only the MIME type is checked.
     */
    public static boolean isGoogleSuiteMimeType(String mimeType) {
        return mimeType != null && mimeType.startsWith(GOOGLE_APPS_MIME_TYPE_PREFIX);
    }

    public static boolean isWebShortcut(File localFile, String mimeType) {
        return FoldrWeblink.isWebShortcut(localFile, mimeType);
    }

    public static boolean isWebContent(File localFile, String mimeType) {
        return isOneOf(mimeType, "text/html") || hasExtension(localFile, "html", "htm");
    }

    /**
     * Any text/* type counts, so call isWebContent first to keep HTML out of the text viewer.
     */
    public static boolean isPlainText(File localFile, String mimeType) {
        return (mimeType != null && mimeType.startsWith("text/")) || hasExtension(localFile, "txt");
    }

    public static boolean isPdfContent(File localFile, String mimeType) {
        return isOneOf(mimeType, "application/pdf") || hasExtension(localFile, "pdf");
    }

    public static boolean isImageFile(File localFile, String mimeType) {
        return isOneOf(mimeType, IMAGE_MIME_TYPES) || hasExtension(localFile, IMAGE_EXTENSIONS);
    }

    /**
     * FileUtils.getFileExtension lower-cases the extension, so "PHOTO.JPG" matches "jpg".
     */
    private static boolean hasExtension(File file, String... extensions) {
        String extension = FileUtils.getFileExtension(file.getName());
        return extension != null && Arrays.asList(extensions).contains(extension);
    }

    private static boolean isOneOf(String mimeType, String... mimeTypes) {
        if (mimeType != null) {
            for (String type : mimeTypes) {
                if (mimeType.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
