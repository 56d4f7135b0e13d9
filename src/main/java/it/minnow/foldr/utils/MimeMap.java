package it.minnow.foldr.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Two-way lookup between file extensions and MIME types, covering the extensions IconMap has
 * icons for. Extensions are lower-case and without the dot, as FileUtils.getFileExtension returns
 * them. Both lookups return null on a miss.
 */
public class MimeMap {

    private static final Map<String, String> EXTENSION_TO_MIME_TYPE = new HashMap<>();
    private static final Map<String, String> MIME_TYPE_TO_EXTENSION = new HashMap<>();

    static {
        // When several extensions share a MIME type, the first one added is the one
        // getFileExtension returns, e.g. "jpg" rather than "jpeg".
        add("jpg", "image/jpeg");
        add("jpeg", "image/jpeg");
        add("png", "image/png");
        add("gif", "image/gif");
        add("bmp", "image/bmp");
        add("eps", "application/postscript");
        add("svg", "image/svg+xml");
        add("psd", "image/vnd.adobe.photoshop");
        add("ai", "application/illustrator");
        add("doc", "application/msword");
        add("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        add("pages", "application/vnd.apple.pages");
        add("keynote", "application/vnd.apple.keynote");
        add("xls", "application/vnd.ms-excel");
        add("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        add("pdf", "application/pdf");
        add("ppt", "application/vnd.ms-powerpoint");
        add("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        add("txt", "text/plain");
        add("html", "text/html");
        add("htm", "text/html");
        add("gdoc", "application/vnd.google-apps.document");
        add("gsheet", "application/vnd.google-apps.spreadsheet");
        add("gslide", "application/vnd.google-apps.presentation");
        add("aiff", "audio/x-aiff");
        add("wav", "audio/x-wav");
        add("mp3", "audio/mpeg");
        add("m4a", "audio/mp4");
        add("wma", "audio/x-ms-wma");
        add("avi", "video/x-msvideo");
        add("mov", "video/quicktime");
        add("mp4", "video/mp4");
        add("mpeg", "video/mpeg");
        add("wmv", "video/x-ms-wmv");
        add("m4v", "video/x-m4v");
        // A Dreamweaver template is an HTML page, so it maps to text/html like html and htm.
        add("dwt", "text/html");
        add("fla", "application/vnd.adobe.fla");
        add("band", "application/x-garageband");
        add("indd", "application/x-indesign");
        add("swf", "application/x-shockwave-flash");
        add("zip", "application/zip");
        // The three web shortcut formats share the type FoldrWeblink.isWebShortcut checks for.
        add("url", "application/internet-shortcut");
        add("webloc", "application/internet-shortcut");
        add("website", "application/internet-shortcut");
    }

    private static void add(String extension, String mimeType) {
        EXTENSION_TO_MIME_TYPE.put(extension, mimeType);
        if (!MIME_TYPE_TO_EXTENSION.containsKey(mimeType)) {
            MIME_TYPE_TO_EXTENSION.put(mimeType, extension);
        }
    }

    /**
     * Returns null for an unknown, empty or null extension.
     */
    public static String getMimeType(String extension) {
        return EXTENSION_TO_MIME_TYPE.get(extension);
    }

    /**
     * Returns null for an unknown or null MIME type. The match is exact, including case.
     */
    public static String getFileExtension(String mimeType) {
        return MIME_TYPE_TO_EXTENSION.get(mimeType);
    }
}
