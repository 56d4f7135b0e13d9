/*
 * Folder-picker listener that receives the chosen share, the folder and a breadcrumb list and
 * returns a boolean, with cancellation reported through its own method.
 */
package it.minnow.foldr.interfaces;

import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;

import java.util.ArrayList;

public interface FoldrChooseFolderListener {
    boolean onSelectedFolder(FoldrShare parentShare, FoldrFile parentFolder, ArrayList<FoldrFile> folderBreadcrumbs);
    void onCancel();
}
