/*
 * Puts a remote file and a pending upload behind one type so both can share a list; each accessor
 * reads whichever of the two is set. Equality and hashing use only the name with letter case
 * ignored, so an upload and an existing file with the same name count as the same entry.
 */
package it.minnow.foldr.models;

import java.util.Date;
import java.util.Locale;

/**
 * This is just a class to wrap the FoldrFile and FoldrUploadItem classes.
 */
public class ListFileItem {
    private FoldrFile foldrFile;
    private FoldrUploadItem foldrUploadItem;

    public ListFileItem(FoldrFile foldrFile) {
        this.foldrFile = foldrFile;
    }

    public ListFileItem(FoldrUploadItem foldrUploadItem) {
        this.foldrUploadItem = foldrUploadItem;
    }

    public FoldrFile getFoldrFile() {
        return foldrFile;
    }

    public FoldrUploadItem getFoldrUploadItem() {
        return foldrUploadItem;
    }

    /**
     * Upload items give a new timestamp on every call, so their date is never stable.
     */
    public Date getDate() {
        if (foldrFile != null) {
            return foldrFile.getModified();
        }
        if (foldrUploadItem != null) {
            // Upload items report the current time
            return new Date();
        }
        return null;
    }

    public String getName() {
        if (foldrFile != null) {
            return foldrFile.getName();
        }
        if (foldrUploadItem != null) {
            return foldrUploadItem.getFileName();
        }
        return null;
    }

    /**
     * Upload items are never treated as directories.
     */
    public boolean isDirectory() {
        return foldrFile != null && foldrFile.isDirectory();
    }

    @Override
    public int hashCode() {
        if (foldrFile != null) {
            // Lowercasing with Locale.ROOT gives names that differ only in case the same hash, in
            // line with equals.
            return foldrFile.getName().toLowerCase(Locale.ROOT).hashCode();
        }
        if (foldrUploadItem != null) {
            return foldrUploadItem.getFileName().toLowerCase(Locale.ROOT).hashCode();
        }

        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof ListFileItem)) return false;
        // Compares only the names, ignoring case, so a file and an upload with the same name are
        // equal.
        return ((ListFileItem) o).getName().equalsIgnoreCase(this.getName());
    }
}
