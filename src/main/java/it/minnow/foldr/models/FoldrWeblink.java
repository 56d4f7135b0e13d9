/*
 * Represents a web shortcut as a name plus a URI, built either from user input or by parsing a
 * .webloc, .url or .website file. It can write itself back out as an [InternetShortcut] text file
 * in scratch storage. isWebShortcut decides from a file's extension or MIME type whether it should
 * be treated this way. Each constructor records in isValid whether it got both a non-empty name
 * and a URI.
 */
package it.minnow.foldr.models;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import it.minnow.foldr.log.Logger;
import it.minnow.foldr.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class FoldrWeblink {
    private String name;
    private Uri uri;

    private boolean isValid;

    /**
     * True when either test matches: the file name has a shortcut extension, or the MIME type is
     * application/internet-shortcut in any letter case; two nulls give false.
     */
    public static boolean isWebShortcut(File scratchFile, String mimeType) {
        boolean isWebShortcut = false;
        isWebShortcut |= scratchFile != null && hasWebShortcutExtension(scratchFile.getName());
        isWebShortcut |= mimeType != null && mimeType.equalsIgnoreCase("application/internet-shortcut");
        return isWebShortcut;
    }

    private static boolean hasWebShortcutExtension(String fileName) {
        boolean isWebShortcut = false;
        if (fileName != null) {
            String extension = FileUtils.getFileExtension(fileName);
            if (extension != null) {
                // Extensions are compared ignoring letter case here, unlike the exact match used
                // in the File constructor.
                isWebShortcut |= extension.equalsIgnoreCase("webloc") || extension.equalsIgnoreCase("url") || extension.equalsIgnoreCase("website");
            }
        }
        return isWebShortcut;
    }

    /**
     * An empty name or URL leaves the link invalid with null fields.
     */
    public FoldrWeblink(String name, String url) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url)) {
            isValid = false;
            return;
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        this.name = name;
        this.uri = Uri.parse(url);
        isValid = this.uri != null;
    }

    /**
     * An extension other than an exact "webloc" or "website" is read with the .url format; no
     * extension leaves name and uri null, so the link is invalid.
     */
    public FoldrWeblink(File file) {
        String ext = FileUtils.getFileExtension(file.getName());
        if (ext == null) {
            name = null;
            uri = null;
        } else if (ext.equals("webloc")) {
            // Strips the trailing extension from the file name, so "News.webloc" gives the name
            // "News".
            name = file.getName().replaceFirst(".webloc$", "");
            uri = readWebloc(file);
        } else if (ext.equals("website")) {
            name = file.getName().replaceFirst(".website$", "");
            uri = readWebShortcut(file);
        } else {
            name = file.getName().replaceFirst(".url$", "");
            uri = readWebShortcut(file);
        }

        // Valid only if the name is non-empty, a URI was read and its text form is non-empty.
        isValid = true;
        isValid &= !TextUtils.isEmpty(name);
        isValid &= uri != null;
        isValid &= !TextUtils.isEmpty(getUrl());
    }

    /**
     * Takes the text between <string> and </string> on the first line that holds both, with its
     * XML escapes undone. Read errors are logged and give null.
     */
    private Uri readWebloc(File file) {
        Uri output = null;
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String pattern = "<string>";
                int start = line.indexOf(pattern);
                if (start == -1) continue;
                int end = line.indexOf("</string>");
                if (end == -1) continue;

                String url = line.substring(start + pattern.length(), end);
                // &amp; is undone last so that "&amp;lt;" becomes the literal "&lt;" rather than
                // "<".
                url = url.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
                output = Uri.parse(url);

                break;
            }
            bufferedReader.close();
        } catch(Exception ex) {
            Logger.e("Foldr", "Failed to read weblink from filesystem (" + ex.getLocalizedMessage() + ")", ex);
        }

        return output;
    }

    private Uri readWebShortcut(File file) {
        Uri output = null;
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (!line.matches("^\\s*URL\\s*=.*$"))
                    continue;

                int start = line.indexOf("=");
                if (start == -1)
                    continue;

                String url = line.substring(start + 1);
                url = url.trim();
                output = Uri.parse(url);

                break;
            }
            bufferedReader.close();
        } catch(Exception ex) {
            Logger.e("Foldr", "Failed to read weblink from filesystem (" + ex.getLocalizedMessage() + ")", ex);
        }

        return output;
    }

    /**
     * Keeps the name as the file name when it already ends in a shortcut extension and otherwise
     * appends ".url", so "News" becomes "News.url"; the content is always the CRLF
     * [InternetShortcut] format. It returns null if writing fails.
     */
    public File createScratchFile(Context context) {
        File scratchFile;
        if (!hasWebShortcutExtension(getName())) {
            scratchFile = FileUtils.createScratchFile(context, name + ".url");
        } else {
            scratchFile = FileUtils.createScratchFile(context, name);
        }

        try {
            FileWriter fileWriter = new FileWriter(scratchFile);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write("[InternetShortcut]\r\n");
            bufferedWriter.write("URL=" + getUrl() + "\r\n");
            bufferedWriter.close();
        } catch(Exception ex) {
            Logger.e("Foldr", "Failed to write weblink to filesystem (" + ex.getLocalizedMessage() + ")", ex);
            scratchFile = null;
        }

        return scratchFile;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return this.uri == null ? null : this.uri.toString();
    }

    public Uri getUri() {
        return this.uri;
    }

    public boolean isValid() {
        return isValid;
    }

    @Override
    public String toString() {
        return "FoldrWeblink{" +
                "name='" + name + '\'' +
                ", url='" + getUrl() + '\'' +
                ", isValid=" + isValid +
                '}';
    }
}
