/*
 * Base for the preview screens. It holds the previewed item: a FoldrFile, a local File, a URL and
 * a MIME type. It drives the options menu that saves the item to My Device or opens it in an
 * external viewer. extractArguments fills these fields from a Bundle, decides whether Download is
 * enabled, then invalidates the options menu so onCreateOptionsMenu rebuilds the items from that
 * state. A successful save rewrites the fragment arguments to the saved path and runs
 * extractArguments again, so afterwards the fields refer to the local copy. Subclasses call
 * extractArguments before any code reads the preview fields.
 */
package it.minnow.foldr.screens.preview;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.db.FoldrItemDao;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.BadgeManager;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.screens.menus.FoldrMenuDialog;

import java.io.File;

abstract class PreviewFragment extends FoldrBaseFragment {
	private FoldrTabActivity tabActivity;
	private FoldrShare previewShare;
	protected FoldrFile previewFoldrFile;
	protected File previewFile;
	protected String previewMimeType;
	protected String previewUrl;
	private boolean menuOptionDownloadEnabled = true;
	protected MenuItem menuOptionDownload;
	protected MenuItem menuOptionOpen;

	@Override
	public void onResume() {
		super.onResume();
		// The options menu is requested again on every resume, not only once at creation.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_preview_screen, menu);
		boolean hasFile = previewFile!=null;
		menuOptionDownload = menu.findItem(R.id.action_preview_download);

		menuOptionDownload.setIcon(FoldrMenuDialog.getOptionsMenuIcon(getActivity(), FontAwesomeIcons.fa_download));
		menuOptionDownload.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onMenuOptionDownload();
				return true;
			}
		});
		menuOptionDownload.setVisible(true);
		// Download needs both the flag and a host tab activity; subclasses pass a null tabActivity
		// when the host is not a FoldrTabActivity, so the item then stays visible but disabled.
		menuOptionDownload.setEnabled(menuOptionDownloadEnabled && tabActivity!=null);

		menuOptionOpen = menu.findItem(R.id.action_preview_open_with_viewer);
		menuOptionOpen.setIcon(FoldrMenuDialog.getOptionsMenuIcon(getActivity(), FontAwesomeIcons.fa_share_alt));
		menuOptionOpen.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onMenuOptionOpen();
				return true;
			}
		});
		// Open is hidden when there is neither a local file nor a URL, since onMenuOptionOpen
		// would have no URI to build.
		menuOptionOpen.setVisible(hasFile || previewUrl!=null);

	}

	private void onMenuOptionDownload() {
		boolean result;
		// A FoldrFile takes priority over a local file when both are set.
		if (previewFoldrFile!=null) {
			result = saveToMyDevice(previewFoldrFile);
		} else {
			result = saveToMyDevice(previewFile);
		}
		if (!result) {
			showError(getString(R.string.WHOOPS), getString(R.string.FAILED_TO_SAVE_FILE));
			return;
		} else if (tabActivity!=null){
			BadgeManager.incrementNumberOfNewMyDeviceFiles(tabActivity);
		}
		// saveToMyDevice has already re-run extractArguments, which resets the flag; this forces
		// Download off after a success and rebuilds the menu. A failure returns early and leaves
		// the menu unchanged.
		menuOptionDownloadEnabled = false;
		getActivity().invalidateOptionsMenu();
	}

	private boolean saveToMyDevice(FoldrFile foldrFile) {
		Logger.d("Foldr", "Saving to My Device: " + foldrFile);
		if (foldrFile==null) {
			return false;
		}
		// The item is saved from its scratch file; a null result from the DAO counts as failure.
		File file = FoldrItemDao.saveFile(getActivity(), foldrFile, foldrFile.getScratchFile(getActivity()));
		if (file==null) {
			Logger.d("Foldr", "Failed to save to My Device");
			return false;
		}
		Logger.d("Foldr", "Saved to My Device. Updating state: " + file.getPath());
		Bundle arguments = getArguments();
		// Clearing "file" makes the re-extraction treat the item as the saved local file at "path"
		// rather than as the FoldrFile.
		arguments.putParcelable("file", null);
		arguments.putString("path", file.getPath());
		// Relies on the fragment having an arguments Bundle, since it is written to without a null
		// check.
		extractArguments(tabActivity, arguments);
		return true;
	}

	private boolean saveToMyDevice(File file) {
		Logger.d("Foldr", "Saving to My Device: " + file);
		if (file==null) {
			return false;
		}
		// The file is passed as both arguments, with the current MIME type; the returned File
		// replaces the local variable.
		file = FoldrItemDao.saveFile(getActivity(), file, file, "-1", previewMimeType);
		if (file==null) {
			Logger.d("Foldr", "Failed to save to My Device");
			return false;
		}
		Logger.d("Foldr", "Saved to My Device. Updating file: " + file.getPath());
		Bundle arguments = getArguments();
		arguments.putString("path", file.getAbsolutePath());
		extractArguments(tabActivity, arguments);
		return true;
	}

	/**
	 * Package-private so subclass context menus can call it. A URL wins over a local file; because
	 * extractArguments clears the MIME type when a URL is present, a URL is always opened with a
	 * null type.
	 */
	void onMenuOptionOpen() {
		Uri uri = null;
		if (previewUrl!=null) {
			Logger.d("Foldr", "Sharing previewUrl: "+previewUrl);
			uri = Uri.parse(previewUrl);
		} else if (previewFile!=null) {
			Logger.d("Foldr", "Sharing previewFile: "+previewFile.getPath());
			// The authority must match a FileProvider declared for the app; getUriForFile throws
			// IllegalArgumentException when the file lies outside that provider's configured
			// paths.
			uri = FileProvider.getUriForFile(getActivity(), "it.minnow.foldr.fileprovider", previewFile);
		}
		if (uri==null) {
			showError(getString(R.string.WHOOPS), getString(R.string.ERROR_GENERIC));
			return;
		}
		Logger.d("Foldr", "Opening: "+uri.toString());
		openWithExternalViewer(uri, previewMimeType);
	}

	void extractArguments(FoldrTabActivity tabActivity, Bundle arguments) {
		// Reset on every call so an earlier disable does not persist; the checks below decide it
		// afresh.
		menuOptionDownloadEnabled = true;
		this.tabActivity = tabActivity;
		if (arguments!=null) {
			previewShare = arguments.getParcelable("share");
			previewFoldrFile = arguments.getParcelable("file");
			previewMimeType = arguments.getString("mime_type");
			previewUrl = arguments.getString("url");
			// A URL preview carries no MIME type, even if one was passed.
			if (previewUrl!=null) {
				previewMimeType = null;
			}
			String path = arguments.getString("path");
			// previewFile is replaced only when "path" is present; otherwise the previous value
			// survives this call.
			if (path!=null) {
				previewFile = new File(path);
			}
		}

		// Outcomes: a FoldrFile whose name already exists disables Download; a local file whose
		// name does not exist keeps it enabled (the empty branch); no item at all, or a local file
		// already present, disables it.
		if (previewFoldrFile !=null) {
			if (FoldrItemDao.exists(getActivity(), previewFoldrFile.getName())) {
				menuOptionDownloadEnabled = false;
			}
		} else if (previewFile!=null && !FoldrItemDao.exists(getActivity(), previewFile.getName())) {
		} else {
			menuOptionDownloadEnabled = false;
		}
		// Needs an attached activity; forces onCreateOptionsMenu to run with the new flag.
		getActivity().invalidateOptionsMenu();
	}

}
