/*
 * Destination chooser for imported data: save to the device, save into a share folder along with
 * its breadcrumb list, or cancel.
 */
package it.minnow.foldr.interfaces;

import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;

import java.util.ArrayList;

public interface FoldrImportDestinationHandler {
    void onSaveToMyDevice();
    void onSaveToFoldr(FoldrShare share, FoldrFile folder, ArrayList<FoldrFile> breadcrumbs);
    void onCancel();
}
