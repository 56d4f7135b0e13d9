/*
 * Resolves short string keys to Android drawable resource IDs through three fixed lookup tables:
 * one for file extensions, one for named folder and device icons, and one for a handful of
 * well-known folder names. The static block fills all three tables when the class is first
 * initialised, and each getter then does a single exact, case-sensitive HashMap lookup. Each
 * getter returns a boxed Integer that is null when the key has no entry, so callers choose their
 * own fallback icon. The tables are written only inside the static block, which the JVM completes
 * before any getter can run.
 */
package it.minnow.foldr.utils;

import it.minnow.foldr.R;

import java.util.HashMap;
import java.util.Map;

public class IconMap {

    /**
     * Keys are bare extensions in lower case without a leading dot, for example "png", not ".png"
     * or "PNG". Several keys map to the same drawable, such as jpg and jpeg, or doc and docx.
     */
    private static final Map<String, Integer> FILE_ICON_MAP = new HashMap<>();
    /**
     * Keys are icon names rather than folder names. Most use hyphens, but the google_ entries use
     * underscores, so a lookup must spell the key exactly as it is stored here.
     */
    private static final Map<String, Integer> DIR_ICON_MAP = new HashMap<>();
    /**
     * Keys are folder display names with a capital first letter. Because the match is
     * case-sensitive, "Music" finds an icon but "music" or "MUSIC" returns null.
     */
    private static final Map<String, Integer> SPECIAL_DIR_ICON_MAP = new HashMap<>();

    static {
        // Files
        FILE_ICON_MAP.put("jpg", R.drawable.image_jpeg);
        // Both JPEG spellings point at one drawable, so either extension gets the same icon.
        FILE_ICON_MAP.put("jpeg", R.drawable.image_jpeg);
        FILE_ICON_MAP.put("png", R.drawable.image_png);
        FILE_ICON_MAP.put("gif", R.drawable.image_gif);
        FILE_ICON_MAP.put("bmp", R.drawable.image_bmp);
        FILE_ICON_MAP.put("eps", R.drawable.image_eps);
        FILE_ICON_MAP.put("svg", R.drawable.image_svg);
        FILE_ICON_MAP.put("psd", R.drawable.photoshop);
        FILE_ICON_MAP.put("ai", R.drawable.illustrator);
        FILE_ICON_MAP.put("doc", R.drawable.word);
        FILE_ICON_MAP.put("docx", R.drawable.word);
        FILE_ICON_MAP.put("pages", R.drawable.pages);
        FILE_ICON_MAP.put("keynote", R.drawable.keynote);
        FILE_ICON_MAP.put("xls", R.drawable.excel);
        FILE_ICON_MAP.put("xlsx", R.drawable.excel);
        FILE_ICON_MAP.put("pdf", R.drawable.pdf);
        FILE_ICON_MAP.put("ppt", R.drawable.powerpoint);
        FILE_ICON_MAP.put("pptx", R.drawable.powerpoint);
        FILE_ICON_MAP.put("txt", R.drawable.text);
        FILE_ICON_MAP.put("html", R.drawable.html);
        FILE_ICON_MAP.put("htm", R.drawable.html);
        FILE_ICON_MAP.put("gdoc", R.drawable.google_document);
        FILE_ICON_MAP.put("gsheet", R.drawable.google_sheet);
        FILE_ICON_MAP.put("gslide", R.drawable.google_slide);
        FILE_ICON_MAP.put("aiff", R.drawable.audio_aiff);
        FILE_ICON_MAP.put("wav", R.drawable.audio_wav);
        FILE_ICON_MAP.put("mp3", R.drawable.audio_mp3);
        FILE_ICON_MAP.put("m4a", R.drawable.audio_m4a);
        FILE_ICON_MAP.put("wma", R.drawable.audio_wma);
        FILE_ICON_MAP.put("avi", R.drawable.video_avi);
        FILE_ICON_MAP.put("mov", R.drawable.video_mov);
        FILE_ICON_MAP.put("mp4", R.drawable.video_mp4);
        FILE_ICON_MAP.put("mpeg", R.drawable.video_mpeg);
        FILE_ICON_MAP.put("wmv", R.drawable.video_wmv);
        FILE_ICON_MAP.put("m4v", R.drawable.movie);
        FILE_ICON_MAP.put("dwt", R.drawable.dreamweaver);
        FILE_ICON_MAP.put("fla", R.drawable.flash);
        FILE_ICON_MAP.put("band", R.drawable.garageband);
        FILE_ICON_MAP.put("indd", R.drawable.indesign);
        // This key contains a dot, so a caller that keeps only the text after the last dot gets
        // "pdf" and the plain PDF icon. Only the full compound suffix "foldr.pdf" reaches this
        // entry.
        FILE_ICON_MAP.put("foldr.pdf", R.drawable.pdf_whiteboard);
        FILE_ICON_MAP.put("swf", R.drawable.swf);
        // Three different shortcut extensions share a single web-shortcut drawable.
        FILE_ICON_MAP.put("url", R.drawable.web_shortcut);
        FILE_ICON_MAP.put("website", R.drawable.web_shortcut);
        FILE_ICON_MAP.put("webloc", R.drawable.web_shortcut);
        // This is the only archive extension in the table, so other archive types return null.
        FILE_ICON_MAP.put("zip", R.drawable.compressed);

        // Directories
        DIR_ICON_MAP.put("folder", R.drawable.folder);
        DIR_ICON_MAP.put("folder-boxcom", R.drawable.folder_boxcom);
        DIR_ICON_MAP.put("folder-compressed", R.drawable.folder_compressed);
        DIR_ICON_MAP.put("folder-desktop", R.drawable.folder_desktop);
        DIR_ICON_MAP.put("folder-development", R.drawable.folder_development);
        DIR_ICON_MAP.put("folder-documents", R.drawable.folder_documents);
        DIR_ICON_MAP.put("folder-downloads", R.drawable.folder_downloads);
        DIR_ICON_MAP.put("foldr-dropbox", R.drawable.folder_dropbox);
        DIR_ICON_MAP.put("folder-games", R.drawable.folder_games);
        DIR_ICON_MAP.put("folder-google-drive", R.drawable.folder_google_drive);
        DIR_ICON_MAP.put("folder-home", R.drawable.folder_home);
        DIR_ICON_MAP.put("folder-html", R.drawable.folder_html);
        DIR_ICON_MAP.put("folder-images", R.drawable.folder_images);
        DIR_ICON_MAP.put("folder-important", R.drawable.folder_important);
        DIR_ICON_MAP.put("folder-locked", R.drawable.folder_locked);
        DIR_ICON_MAP.put("folder-music", R.drawable.folder_music);
        DIR_ICON_MAP.put("folder-onedrive", R.drawable.folder_onedrive);
        DIR_ICON_MAP.put("folder-open", R.drawable.folder_open);
        DIR_ICON_MAP.put("folder-print", R.drawable.folder_print);
        DIR_ICON_MAP.put("folder-remote", R.drawable.folder_remote);
        DIR_ICON_MAP.put("folder-remote-smb", R.drawable.folder_remote_smb);
        DIR_ICON_MAP.put("folder-search", R.drawable.folder_search);
        DIR_ICON_MAP.put("folder-txt", R.drawable.folder_txt);
        DIR_ICON_MAP.put("folder-user", R.drawable.folder_user);
        DIR_ICON_MAP.put("folder-user-alt", R.drawable.folder_user_alt);
        DIR_ICON_MAP.put("folder-video", R.drawable.folder_video);
        // These entries reuse the same drawables as the gdoc, gsheet and gslide file entries,
        // under differently spelled keys.
        DIR_ICON_MAP.put("google_document", R.drawable.google_document);
        DIR_ICON_MAP.put("google_sheet", R.drawable.google_sheet);
        DIR_ICON_MAP.put("google_slide", R.drawable.google_slide);
        DIR_ICON_MAP.put("device-camera", R.drawable.device_camera);
        DIR_ICON_MAP.put("device-computer", R.drawable.device_computer);
        DIR_ICON_MAP.put("device-microphone", R.drawable.device_microphone);
        DIR_ICON_MAP.put("device-mobile", R.drawable.device_mobile);
        DIR_ICON_MAP.put("device-printer", R.drawable.device_printer);
        DIR_ICON_MAP.put("device-server", R.drawable.device_server);
        // The misc- keys sit beside the folder- keys as a separate set of icon names, and some
        // reuse the same theme, for example misc-dropbox and folder-dropbox art.
        DIR_ICON_MAP.put("misc-accessories", R.drawable.misc_accessories);
        DIR_ICON_MAP.put("misc-addressbook", R.drawable.misc_addressbook);
        DIR_ICON_MAP.put("misc-art", R.drawable.misc_art);
        DIR_ICON_MAP.put("misc-box", R.drawable.misc_box);
        DIR_ICON_MAP.put("misc-boxcom", R.drawable.misc_boxcom);
        DIR_ICON_MAP.put("misc-calculator", R.drawable.misc_calculator);
        DIR_ICON_MAP.put("misc-calendar", R.drawable.misc_calendar);
        DIR_ICON_MAP.put("misc-certificate", R.drawable.misc_certificate);
        DIR_ICON_MAP.put("misc-desktop", R.drawable.misc_desktop);
        DIR_ICON_MAP.put("misc-development", R.drawable.misc_development);
        DIR_ICON_MAP.put("misc-documents", R.drawable.misc_documents);
        DIR_ICON_MAP.put("misc-downloads", R.drawable.misc_downloads);
        DIR_ICON_MAP.put("misc-dropbox", R.drawable.misc_dropbox);
        DIR_ICON_MAP.put("misc-favourite", R.drawable.misc_favourite);
        DIR_ICON_MAP.put("misc-finance", R.drawable.misc_finance);
        DIR_ICON_MAP.put("misc-games", R.drawable.misc_games);
        DIR_ICON_MAP.put("misc-google-drive", R.drawable.misc_google_drive);
        DIR_ICON_MAP.put("misc-group", R.drawable.misc_group);
        DIR_ICON_MAP.put("misc-home", R.drawable.misc_home);
        DIR_ICON_MAP.put("misc-important", R.drawable.misc_important);
        DIR_ICON_MAP.put("misc-internet", R.drawable.misc_internet);
        DIR_ICON_MAP.put("misc-locked", R.drawable.misc_locked);
        DIR_ICON_MAP.put("misc-monkey", R.drawable.misc_monkey);
        DIR_ICON_MAP.put("misc-notice", R.drawable.misc_notice);
        DIR_ICON_MAP.put("misc-office", R.drawable.misc_office);
        DIR_ICON_MAP.put("misc-office2", R.drawable.misc_office_2);
        DIR_ICON_MAP.put("misc-onedrive", R.drawable.misc_onedrive);
        DIR_ICON_MAP.put("misc-question", R.drawable.misc_question);
        DIR_ICON_MAP.put("misc-science", R.drawable.misc_science);
        DIR_ICON_MAP.put("misc-search", R.drawable.misc_search);
        DIR_ICON_MAP.put("misc-settings", R.drawable.misc_settings);
        DIR_ICON_MAP.put("misc-staff", R.drawable.misc_staff);
        DIR_ICON_MAP.put("misc-telegram", R.drawable.misc_telegram);
        DIR_ICON_MAP.put("misc-trash", R.drawable.misc_trash);
        DIR_ICON_MAP.put("misc-user", R.drawable.misc_user);
        DIR_ICON_MAP.put("misc-utilities", R.drawable.misc_utilities);
        DIR_ICON_MAP.put("misc-video", R.drawable.misc_video);

        // Special Directories
        SPECIAL_DIR_ICON_MAP.put("Desktop", R.drawable.folder_desktop);
        SPECIAL_DIR_ICON_MAP.put("Documents", R.drawable.folder_documents);
        SPECIAL_DIR_ICON_MAP.put("Pictures", R.drawable.folder_images);
        SPECIAL_DIR_ICON_MAP.put("Music", R.drawable.folder_music);
        SPECIAL_DIR_ICON_MAP.put("Movies", R.drawable.folder_video);
        SPECIAL_DIR_ICON_MAP.put("Downloads", R.drawable.folder_downloads);
    }

    /**
     * Performs one lookup in the extension table. Example: getFileIcon("mp3") returns
     * R.drawable.audio_mp3, while getFileIcon("MP3") and getFileIcon(null) both return null. Check
     * the result for null before unboxing it into an int, or the unboxing throws a
     * NullPointerException.
     */
    public static Integer getFileIcon(String name) {
        return FILE_ICON_MAP.get(name);
    }

    /**
     * Performs one lookup in the icon-name table. getFolderIcon("folder-music") returns
     * R.drawable.folder_music, but "Music" returns null here, because display names live only in
     * the special table.
     */
    public static Integer getFolderIcon(String name) {
        return DIR_ICON_MAP.get(name);
    }

    /**
     * Performs one lookup in the six-entry display-name table. getSpecialFolderIcon("Movies")
     * returns R.drawable.folder_video, and any other name, including a lower-case spelling,
     * returns null.
     */
    public static Integer getSpecialFolderIcon(String name) {
        return SPECIAL_DIR_ICON_MAP.get(name);
    }
}
