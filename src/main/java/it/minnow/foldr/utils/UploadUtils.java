/*
 * Uploads a queue of local files to a share folder one at a time and asks the user what to do when
 * a name clashes. uploadFiles takes the head of the list; with no clash it saves the file and
 * recurses at once, and with a clash it shows a dialog and resumes the queue from the dialog's
 * dismiss listener, so only one dialog is open at a time. saveFileToFoldr hands each file to
 * UploadsManager.
 */
package it.minnow.foldr.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import it.minnow.foldr.R;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.managers.UploadsManager;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.screens.main.FoldrTabActivity;

import java.io.File;
import java.util.ArrayList;

public class UploadUtils {

	public static void uploadFiles(final FoldrTabActivity activity, final ArrayList<File> files, final FoldrShare share, final String subfolderName, final ArrayList<FoldrFile> models) {
		if (files == null || files.size() == 0) {
			Logger.d("Foldr", "No more upload data to be saved");
			return;
		}

		// The caller's list is consumed in place: each call removes one file, and the recursion
		// ends when the list is empty.
		File file = files.remove(0);

		boolean nameExists = false;

		if (models != null) {
			for (FoldrFile model : models) {
				// Names are compared case-insensitively with the folder's existing models, so
				// "Report.pdf" clashes with "report.pdf".
				if (model.getName().equalsIgnoreCase(file.getName())) {
					nameExists = true;
				}
			}
		}

		if (nameExists == false) {
			saveFileToFoldr(activity, share, subfolderName, file, null, false);

			uploadFiles(activity, files, share, subfolderName, models);
			return;
		}

		String title = activity.getString(R.string.WHOOPS);
		String message = LocaliseManager.LocaliseUsingKeyValue(activity, R.string.MESSAGE_SAVE_ITEM_EXISTS,
				"name", file.getName());

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(title);
		builder.setMessage(message);

		// Cancel skips only this file; dismissing the dialog still continues with the rest.
		builder.setNegativeButton(R.string.CANCEL, null);

		final File importFile = file;

		builder.setPositiveButton(R.string.OVERWRITE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveFileToFoldr(activity, share, subfolderName, importFile, null, true);
			}
		});

		builder.setNeutralButton(R.string.RENAME, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// FileUtils derives the new name from the original name and the existing models.
				String newFileName = FileUtils.getRenamedFilename(importFile.getName(), models);

				Logger.d("Foldr", "Assigning new name of: " + newFileName);

				saveFileToFoldr(activity, share, subfolderName, importFile, newFileName, false);
			}
		});


		AlertDialog dialog = builder.create();
		if (dialog != null) {
			// Continue with the remaining files once this conflict has been handled
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					uploadFiles(activity, files, share, subfolderName, models);
				}
			});

			dialog.show();
		}
	}

	/**
	 * newName is null unless the user chose Rename, and overwrite is true only for the Overwrite
	 * button.
	 */
	private static void saveFileToFoldr(FoldrTabActivity activity, FoldrShare share, String subfolderName, File file, String newName, boolean overwrite) {
		if (file == null) {
			DialogUtils.showError(activity, R.string.FAILED_TO_SAVE_FILE);
			return;
		}

		Logger.d("Foldr", "UploadUtils: File: " + file.getAbsolutePath());

		UploadsManager.uploadFile(activity, share, subfolderName, file, newName, overwrite);
	}
}
