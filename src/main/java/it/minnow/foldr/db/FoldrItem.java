package it.minnow.foldr.db;

import com.j256.ormlite.field.DatabaseField;

/**
 * Entry for the SQLITE database which contains the meta data for a file and the url to that file.
 * This also helps us to keep track of all files we have downloaded "for viewing".
 */
public class FoldrItem {
    /**
     * When saved through FoldrItemDao, this is the absolute path of the local copy inside the
     * database directory.
     */
    @DatabaseField
    private String path;
    @DatabaseField
    private long size;
    // Name is used as a PK as there should not ever be two files of the same name in the database
    @DatabaseField(id = true)
    private String name;
    @DatabaseField
    private String modified;
    @DatabaseField
    private String mimeType;
    @DatabaseField
    private boolean isDirectory;
    @DatabaseField
    private boolean hidden;
    /**
     * serverUrl, serverShare and serverPath were added in database version 2 by ALTER TABLE. Rows
     * upgraded from version 1 hold null here. These field names must match the column names in
     * those statements.
     */
    @DatabaseField
    private String serverUrl;
    @DatabaseField
    private String serverShare;
    @DatabaseField
    private String serverPath;

    // Public no-arg constructor required by ORMLite
    public FoldrItem() {
    }

    /**
     * Use this constructor to create a database entry
     *
     * @param path       Path to original file. The format of this path is dependant on the version
     *                   of the database.
     * @param size       Size
     * @param name       Name
     * @param modified   Formatted date time. The format of this is dependant on the version of the
     *                   database.
     * @param mimeType   MIME Type
     * @param isDir      Whether the file is a directory or not
     * @param isHidden   Whether the file is hidden or not
     * @param serverUrl  URL of the server which contains the file
     * @param serverShare    Name of the server share on the server itself.
     * @param serverPath Path of the file on the server.
     */
    public FoldrItem(String path, long size, String name, String modified, String mimeType, boolean isDir,
                     boolean isHidden, String serverUrl, String serverShare, String serverPath) {
        // Values are stored exactly as given. Nothing is checked or defaulted here.
        this.path = path;
        this.size = size;
        this.name = name;
        this.modified = modified;
        this.mimeType = mimeType;
        this.isDirectory = isDir;
        this.hidden = isHidden;
        this.serverUrl = serverUrl;
        this.serverShare = serverShare;
        this.serverPath = serverPath;
    }

    /**
     * Gets the path to the original file. The format of this path is dependent on the version
     * of the database with which it was created.
     *
     * @return The original path of file
     */
    public String getPath() {
        return path;
    }

    /**
     * Name of file
     *
     * @return Filename
     */
    public String getName() {
        return name;
    }

    /**
     * Size of the file
     *
     * @return Size of file
     */
    public long getSize() {
        return size;
    }

    /**
     * Modified date. The format of this date time is dependent on the version of the database with
     * which it was created.
     *
     * @return Formatted date time
     */
    public String getModified() {
        return modified;
    }

    /**
     * MIME Type
     *
     * @return MIME type of file
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Whether this entry is folder or not
     *
     * @return True for folder, false for file
     */
    public boolean isDirectory() {
        return isDirectory;
    }

    /**
     * Whether this entry is hidden or not
     *
     * @return True if hidden, false otherwise
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Null for rows written before version 2 of the database.
     */
    public String getServerShare() {
        return serverShare;
    }

    /**
     * Empty rather than null when FoldrItemDao saved the row without a known server address.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    public String getServerPath() {
        return serverPath;
    }
}
