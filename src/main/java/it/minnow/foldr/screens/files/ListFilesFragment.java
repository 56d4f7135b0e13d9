/*
 * Shows one directory of a share as a list that mixes server files with pending uploads, and lets
 * the user open folders, download, stream, rename, delete and move items. Tapping a folder fetches
 * its listing, records the current location in the navigation history and adds a new instance of
 * this fragment whose arguments carry that listing; onDetach pops the history again. Two request
 * handles are kept: userRequestHandle for navigation and downloads, refreshCurrentHandle for
 * reloading the current folder, each cleared when its callback ends and cancelled through
 * cancelPendingRequests. Multi-select mode installs its own options menu, and batch deletes and
 * moves run one file at a time, each success starting the next. After a download the local copy is
 * watched so that edits made by another app are uploaded back.
 */
package it.minnow.foldr.screens.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.FileObserver;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.cache.FilesCache;
import it.minnow.foldr.client.ClientUtils;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.client.FastClientHandle;
import it.minnow.foldr.db.FoldrItemDao;
import it.minnow.foldr.exceptions.FoldrCanceledException;
import it.minnow.foldr.exceptions.FoldrUnknownErrorException;
import it.minnow.foldr.interfaces.FoldrChooseFolderListener;
import it.minnow.foldr.interfaces.FoldrClientProgressInterface;
import it.minnow.foldr.interfaces.FoldrContextMenuInterface;
import it.minnow.foldr.interfaces.FoldrFilesInterface;
import it.minnow.foldr.interfaces.FoldrMenuDialogListener;
import it.minnow.foldr.interfaces.FoldrOperationInterface;
import it.minnow.foldr.interfaces.FoldrRefreshDirectoryListener;
import it.minnow.foldr.interfaces.FoldrRenameInterface;
import it.minnow.foldr.interfaces.FoldrSelectFilesListener;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.BadgeManager;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.managers.NavigationHistoryManager;
import it.minnow.foldr.managers.UploadsManager;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.models.FoldrUploadItem;
import it.minnow.foldr.models.ListFileItem;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.screens.menus.FoldrContextMenuDialog;
import it.minnow.foldr.screens.menus.FoldrMenuDialog;
import it.minnow.foldr.screens.streaming.MediaStreamingActivity;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.FileUtils;
import it.minnow.foldr.utils.FoldrFileObserver;
import it.minnow.foldr.utils.NetUtils;
import it.minnow.foldr.utils.ViewUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * List files for a share, directory and uploads. Show details for each file.
 */
public class ListFilesFragment extends FoldrBaseFragment implements FoldrContextMenuInterface, FoldrSelectFilesListener, FoldrRefreshDirectoryListener {

	/**
	 * Host activity captured in onAttach. It is used for dialogs, intents and, through
	 * getTabActivity, as the FoldrTabActivity.
	 */
	private Activity activity;

	/**
	 * Read in onCreateView from saved state or, failing that, from the arguments.
	 */
	private FoldrShare share = null;
	/**
	 * Null or empty means the root of the share (see isRoot in onCreateView).
	 */
	private String directory = null;
	/**
	 * Current listing. It is replaced on refresh and trimmed as files are deleted or moved, and
	 * updateFileArguments mirrors every change into the arguments.
	 */
	private ArrayList<FoldrFile> files = null;

	/**
	 * Read from the "highlight" argument and consumed once by onResume. It is not written by
	 * onSaveInstanceState, so a fragment restored from saved state never highlights.
	 */
	private String filenameToHighlight = null;

	private ListView listView = null;
	private ListFilesAdapter adapter = null;

	/**
	 * Request started by the user (opening a folder or downloading). Its callbacks set it back to
	 * null, so a non-null value means a request is still running.
	 */
	private FastClientHandle userRequestHandle = null;
	/**
	 * Background reload of this same directory. It is only cancelled when cancelPendingRequests is
	 * called with true.
	 */
	private FastClientHandle refreshCurrentHandle = null;

	private String niceName = null;

	/**
	 * Watches the most recently downloaded scratch copy. It is replaced on the next download and
	 * stopped in onResume.
	 */
	private FoldrFileObserver fileObserver;
	/**
	 * Set false on attach so that the first onResume does not reload the listing that arrived in
	 * the arguments. Every later resume reloads it.
	 */
	private boolean shouldRefresh;
	
	/**
	 * True while multi-select mode is on. In that mode taps toggle selection and long taps are
	 * ignored.
	 */
	private boolean selectingFiles;

	/**
	 * Returns the live list that this fragment edits, not a copy.
	 */
	public ArrayList<FoldrFile> getFiles() {
		return files;
	}

	/**
	 * Leaving the tab cancels the background refresh as well as any user request.
	 */
	@Override
	public void onTabUnselected() {
		super.onTabUnselected();

		Logger.d("Foldr", "Canceling downloads because TAB has changed");
		cancelPendingRequests(true);
	}


	/**
	 * Cancels every request before the base class decides whether back may pop this fragment.
	 */
	@Override
	public boolean allowPopOnBackKey() {
		cancelPendingRequests(true);
		return super.allowPopOnBackKey();
	}

	/**
	 * The tabResume argument is ignored: false is always passed to the base class and to the
	 * adapter.
	 */
	@Override
	public void refreshAdapter(boolean tabResume) {
		super.refreshAdapter(false);

		if (adapter != null) {
			Logger.d("Foldr", "Refreshing Adapter...");
			adapter.refresh(false);
		}
	}

	/**
	 * Besides cancelling all requests, removes the latest history entry. loadDirectory pushes one
	 * each time it adds a child fragment.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		cancelPendingRequests(true);

		NavigationHistoryManager.pop();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
		this.shouldRefresh = false;
	}

	/**
	 * Runs each time the fragment becomes visible, including on return from a child folder or from
	 * an app that opened a download.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Passing a WeakReference means the activity's reference does not keep this fragment
		// reachable.
		getTabActivity().setRefreshDirectoryListener(new WeakReference < FoldrRefreshDirectoryListener > (this));

		// Returning here ends the edit-and-upload watch on the last download, so later writes to
		// that copy are no longer uploaded.
		if (fileObserver != null && fileObserver.isWatching) {
			Logger.v("Foldr", "Stopped watching: " + fileObserver.getPath());
			fileObserver.stopWatching();
			fileObserver.close();
			fileObserver = null;
		}

		// False only on the first resume after attach, when the listing has just come from the
		// arguments.
		if (shouldRefresh) {
			Logger.d("Foldr", "Refreshing directory: " + directory);
			refreshDirectory();
		}
		shouldRefresh = true;

		updateActionBarShowHomeAsUp(true);

		// Clears any progress bar left over from a request that was cancelled while the fragment
		// was away.
		adapter.stopAllProgressBars();

		getTabActivity().OnShareChanged(share, directory);

		getTabActivity().setSelectFilesListener(new WeakReference<FoldrSelectFilesListener>(this));

		updateNoFilesInFolderMessage();

		setupNavigationHistoryMenu();
		
		if (this.filenameToHighlight != null) {
			// A return of -1 means no row has that name, so the list is not scrolled; the name is
			// cleared either way.
			int position = adapter.highlightFileWithFilename(this.filenameToHighlight);
			
			if (position != -1 && listView != null) {
				listView.setSelection(position);
			}
			
			clearFilenameToHighlight();
		}
	}

	/**
	 * Saves everything onCreateView reads except "highlight".
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (state != null) {
			state.putParcelable("share", share);
			state.putString("directory", directory);
			state.putParcelableArrayList("files", files);
			state.putString("niceName", niceName);
		}
	}

	/**
	 * The path is ignored; the directory this fragment shows is always the one reloaded.
	 */
	@Override
	public void onRefreshDirectory(String path) {
		refreshDirectory();
	}

	@Override
	public void onSelectFiles() {
		Logger.d("Foldr", "Select files menu option chosen.");
		setSelectingFiles(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A tap on the empty area of the layout cancels only the user request, not the background
		// refresh.
		View v = inflater.inflate(R.layout.list_view_files, container, false);
	
		v.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        cancelPendingRequests(false);
		    }
		});
	
		updateActionBarShowHomeAsUp(true);

		// Falls back to the arguments on a fresh start. One of the two bundles must be non-null,
		// because it is read without a check.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}

		share = (FoldrShare) savedInstanceState.getParcelable("share");
		directory = savedInstanceState.getString("directory");
		files = savedInstanceState.getParcelableArrayList("files");
		filenameToHighlight = savedInstanceState.getString("highlight");
		
		niceName = savedInstanceState.getString("niceName");
		setTitle(niceName);

		// Pending uploads for this folder are shown alongside the server files.
		ArrayList<FoldrUploadItem> uploads = UploadsManager.uploadsInDirectory(share, directory);

		listView = (ListView) v.findViewById(R.id.list);
		adapter = new ListFilesAdapter(activity, this, share, R.string.fa_chevron_circle_down);
		boolean isRoot = directory == null || directory.length() == 0;
		adapter.setRootOfShare(isRoot);
		listView.setAdapter(adapter);
		adapter.setFiles(files, uploads, false);
	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            tappedOnItem(position);
	        }
	
	    });
	
	    // Returning true consumes the long press, so no click follows it.
	    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        @Override
	        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	            longTappedOnItem(position);
	            return true;
	        }
	    });
	
	    return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The base class may add its own items after this menu; the select-files menu appears only
		// while selecting.
		if (selectingFiles) {
			inflater.inflate(R.menu.menu_select_files, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_select_files_cancel:
				cancelSelectedFiles();
				return true;
			case R.id.menu_select_files_delete:
				deleteSelectedFiles();
				return true;
			case R.id.menu_select_files_move:
				moveSelectedFiles();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Attaches a long-press listener that opens the history menu. When the home icon's grandparent
	 * is a View, the listener goes on that larger ancestor instead of the icon itself.
	 */
	private void setupNavigationHistoryMenu() {
		View view = activity.findViewById(android.R.id.home);

		if (view != null) {
			ViewParent parent = view.getParent();
			if (parent != null) {
				ViewParent grandParent = parent.getParent();
				if (grandParent instanceof View) {
					view = (View) grandParent;
				}
			}

			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The listener stays on the shared action-bar view after this fragment is
					// hidden. This check makes sure only the visible fragment answers.
					if (ListFilesFragment.this.isVisible()) {
						showNavigationHistoryMenu();
						return true;
					}

					return false;
				}
			});
		}
	}

	/**
	 * Entry 0 is always "My files", followed by one entry per history item in the order getItems
	 * returns them.
	 */
	private void showNavigationHistoryMenu() {
		final ArrayList<FoldrMenuItem> items = new ArrayList<FoldrMenuItem>();

		FoldrMenuItem listFiles = new FoldrMenuItem(R.string.fa_list_alt, R.string.MY_FILES);
		items.add(listFiles);

		for (NavigationHistoryManager.NavigationHistoryItem navItem : NavigationHistoryManager.getItems()) {
			FoldrMenuItem menuItem = new FoldrMenuItem(R.string.fa_folder_open, navItem.getName());
			items.add(menuItem);

			menuItem.setAlternateImageId(navItem.getCustomIcon());
		}

		FoldrMenuDialog foldrMenuDialog = new FoldrMenuDialog();

		foldrMenuDialog.setItems(items, new FoldrMenuDialogListener() {
			@Override
			public void onFoldrMenuItemSelected(FoldrMenuItem menuItem) {
				int index = items.indexOf(menuItem);

				if (index != -1) {
					// Pops size minus index fragments. With three entries, picking index 0 pops
					// three and picking index 2 pops one.
					int numberToPop = items.size() - index;

					popFragments(numberToPop);
				}
			}
			@Override
			public void onFoldrMenuDismiss() {
				Logger.d("Foldr", "Dismissed menu");
			}
		});

		foldrMenuDialog.show(getFragmentManager(), "HistoryMenu", FoldrMenuDialog.MenuAlignment.AlignLeft);
	}
	
	private void cancelSelectedFiles() {
		Logger.d("Foldr", "Cancel selected files - chosen");
		setSelectingFiles(false);
	}

	/**
	 * Asks for confirmation and then deletes the selected files one by one. Select mode is turned
	 * off only when the whole chain finishes (or at once if nothing is selected). The title stays
	 * null, so the dialog shows only a message.
	 */
	private void deleteSelectedFiles() {
		final ArrayList<FoldrFile> items = adapter.getSelectedFoldrFiles();

		if (items.size() == 0) {
			Logger.d("Foldr", "No files chosen to be deleted - canceling...");
			setSelectingFiles(false);
			return;
		}
		
		String title = null;
		String message = null;
					
		if (items.size() == 1) {
			FoldrFile foldrFile = items.get(0);

			// A null entry returns without a dialog, and select mode stays on.
			if (foldrFile == null) {
				return;
			}

			message = LocaliseManager.LocaliseUsingKeyValue(activity, R.string.MESSAGE_DELETE_SINGLE_FILE, "name", foldrFile.getName());
		}
		else {
			message = LocaliseManager.LocaliseUsingKeyValue(activity, R.string.MESSAGE_DELETE_MULTIPLE_FILES, "i", String.valueOf(items.size()));
		}

		Logger.d("Foldr", "Delete selected files...");

		String yesButton = getString(R.string.YES_CONTINUE);
		String noButton = getString(R.string.NO_CANCEL);

		DialogUtils.confirm(activity, title, message, yesButton, noButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.d("Foldr", "User has confirmed we should delete files.");

				// deleteListOfFiles removes entries from the list it receives until it is empty.
				deleteListOfFiles(items, true);
			}
		}).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Logger.d("Foldr", "Delete dialog dismissed; no longer selecting files.");
			}
		});
	}

	private void moveSelectedFiles() {
		final ArrayList<FoldrFile> items = adapter.getSelectedFoldrFiles();

		if (items.size() == 0) {
			Logger.d("Foldr", "No files chosen to be moved - canceling...");
			setSelectingFiles(false);
			return;
		}

		// Copies the selection, because moveListOfFiles consumes the list by removing entries from
		// it.
		final ArrayList<FoldrFile> moveFiles = new ArrayList<>(items);

		Logger.d("Foldr", "Move selected files...");

		final ChooseFolderDialog fragment = new ChooseFolderDialog();
		fragment.setListener(new FoldrChooseFolderListener() {
			@Override
			public void onCancel() {
				Logger.d("Foldr", "The move files fragment has finished...");
			}

			@Override
			public boolean onSelectedFolder(FoldrShare shareDest, FoldrFile directory, ArrayList<FoldrFile> fileItems) {
				// Rejects the destination if any of its entries has the same name as a file being
				// moved, compared case-insensitively. It returns false without moving anything and
				// leaves select mode on.
				for (FoldrFile existingFile : fileItems) {
					for (FoldrFile moveFile : moveFiles) {
						// Case insensitive match
						if (existingFile.getName().equalsIgnoreCase(moveFile.getName())) {
							String error = LocaliseManager.LocaliseUsingKeyValue(getActivity(), R.string.MESSAGE_ITEM_EXISTS,
									"name", moveFile.getName());

							DialogUtils.showError(getActivity(), getString(R.string.WHOOPS), error, null);
							Logger.d("Foldr", "Not a suitable destination to move our files");

							return false;
						}
					}
				}

				Logger.d("Foldr", "Moving files to: " + directory);

				// Select mode is turned off and the chooser dismissed before the move chain
				// starts.
				setSelectingFiles(false);
				fragment.dismiss();

				moveListOfFiles(moveFiles, shareDest, directory, true);

				return true;
			}
		});

		// The chooser opens at the root of the current share, with the files being moved passed as
		// "unavailable".
		Bundle arguments = new Bundle();
		arguments.putParcelable("share", share);
		arguments.putString("directory", null);
		arguments.putParcelableArrayList("unavailable", moveFiles);

		fragment.setArguments(arguments);
		fragment.show(getFragmentManager(), "MoveFilesDialog");
	}

	/**
	 * cancelRefresh=false cancels only the user-started request (navigation or download). true
	 * also cancels the background refresh, as done when leaving the tab, pressing back or
	 * detaching.
	 */
	private void cancelPendingRequests(boolean cancelRefresh) {
		// Runs first, so progress bars are cleared even when no handle is set.
		adapter.stopAllProgressBars();

		if (userRequestHandle != null) {
			ClientUtils.cancelRequest(userRequestHandle);
			userRequestHandle = null;
		}

		// The refresh of the current directory is only canceled on request
		if (cancelRefresh && refreshCurrentHandle != null) {
			ClientUtils.cancelRequest(refreshCurrentHandle);
			refreshCurrentHandle = null;
		}
	}

	/**
	 * Shows a dialog with options (context-sensitive) for the selected item
	 * 
	 * @param position
	 *            The item in the list to display options for
	 */

	@Override
	public void showItemMenu(int position) {
		final ListFileItem listFileItem = adapter.getItem(position);

		if (listFileItem == null) {
			return;
		}

		final FoldrFile file = listFileItem.getFoldrFile();
		final FoldrUploadItem uploadItem = listFileItem.getFoldrUploadItem();

		if (file == null && uploadItem == null) {
			return;
		}

		String title = listFileItem.getName();

		if (title == null) {
			return;
		}

		// Marks the row while its menu is open; onFoldrMenuDismiss resets this to -1.
		adapter.setActivePosition(position);

		ArrayList<FoldrMenuItem> items = optionsForItem(position);

		// An empty option list (for example a folder on a read-only share, or a finished upload)
		// shows no menu at all.
		if (items.size() > 0) {
			// Any running user request is cancelled before the menu appears.
			cancelPendingRequests(false);

			FoldrContextMenuDialog foldrContextMenuDialog = new FoldrContextMenuDialog();
			foldrContextMenuDialog.setTitle(title);

			foldrContextMenuDialog.setItems(items, new FoldrMenuDialogListener() {
				@Override
				public void onFoldrMenuItemSelected(FoldrMenuItem menuItem) {
					// Unboxes the item's tag and matches it against string resource ids. Only the
					// cancel entry sets its tag explicitly in optionsForItem.
					switch ((Integer) menuItem.getTag()) {
						case R.string.CANCEL_ITEM:
							if (uploadItem != null) {
								// The row is removed only when UploadsManager reports that the
								// cancel succeeded.
								if (UploadsManager.cancelUploadItem(uploadItem) == true) {
									adapter.remove(uploadItem);
								}
							}
							break;

						case R.string.RENAME:
							if (file != null) {
								showRenameDialog(file);
							}
							break;

						case R.string.SAVE_TO_MY_DEVICE:
							if (file != null) {
								addFavourite(file);
							}
							break;

						case R.string.DOWNLOAD:
							if (file != null) {
								downloadItem(file, false);
							}
							break;

						case R.string.STREAM:
							if (file != null) {
								streamItem(file);
							}
							break;

						case R.string.DELETE:
							if (file != null) {
								showDeleteDialog(file);
							}
							break;
					}
				}

				@Override
				public void onFoldrMenuDismiss() {
					Logger.d("Foldr", "Context menu dismissed");
					adapter.setActivePosition(-1);
				}
			});

			foldrContextMenuDialog.show(getFragmentManager(), "FilesPopup");
		}
	}

	/**
	 * Determines the context sensitive options for the selected item. Options alter depending on
	 * the kind of item and whether the share is writable.
	 * 
	 * @param position
	 *            The item in the list to determine options for
	 * @return The options, or null if there is no item at the position
	 */

	@Override
	public ArrayList<FoldrMenuItem> optionsForItem(int position) {
		ArrayList<FoldrMenuItem> items = new ArrayList<FoldrMenuItem>();
		ListFileItem listFileItem = adapter.getItem(position);

		if (listFileItem == null) {
			return null;
		}

		FoldrUploadItem uploadItem = listFileItem.getFoldrUploadItem();

		// An upload row offers only "cancel", and only while the upload is still running. A
		// completed upload gets an empty list.
		if (uploadItem != null) {
			if (!uploadItem.isCompleted()) {
				String cancel = LocaliseManager.LocaliseUsingKeyValue(getActivity(), R.string.CANCEL_ITEM, "item", R.string.UPLOAD);
				FoldrMenuItem cancelItem = new FoldrMenuItem(R.string.fa_exclamation_triangle, cancel, R.color.red);
				cancelItem.setTag(R.string.CANCEL_ITEM);
				items.add(cancelItem);
			}
			return items;
		}

		FoldrFile file = listFileItem.getFoldrFile();

		// Files can be saved to the device and, when NetUtils accepts the media type, streamed.
		// Folders get neither option.
		if (!file.isDirectory()) {
			items.add(new FoldrMenuItem(R.string.fa_download, R.string.SAVE_TO_MY_DEVICE));

			if (NetUtils.canStreamMedia(file)) {
				items.add(new FoldrMenuItem(R.string.fa_play, R.string.STREAM));
			}
		}

		// Rename and delete depend only on the share being writable. A folder on a writable share
		// therefore gets exactly those two options.
		if (share.isWritable()) {
			items.add(new FoldrMenuItem(R.string.fa_edit, R.string.RENAME));
			items.add(new FoldrMenuItem(R.string.fa_trash_o, R.string.DELETE, R.color.red));
		}

		return items;
	}

	private void showDeleteDialog(final FoldrFile file) {
		String title = getString(R.string.DELETE);
		String message = LocaliseManager.LocaliseUsingKeyValue(getTabActivity(), R.string.MESSAGE_DELETE_SINGLE_FILE,
				"name", file.getName());

		String yesButton = getString(R.string.YES_CONTINUE);
		String noButton = getString(R.string.NO_CANCEL);

		DialogUtils.confirm(activity, title, message, yesButton, noButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reuses the batch delete path with a single file. Its completion also calls
				// setSelectingFiles(false).
				ArrayList<FoldrFile> files = new ArrayList<>();
				files.add(file);

				deleteListOfFiles(files, true);
			}
		});
	}

	private void updateNoFilesInFolderMessage() {
		View view = getView();

		if (view != null) {
			// The empty-folder message shows when there is no adapter or when it has no rows,
			// uploads included.
			ViewUtils.setVisibility(view, R.id.list_view_files_empty, adapter == null || adapter.getCount() == 0);
		}
	}

	private void showRenameDialog(final FoldrFile file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(R.string.RENAME);
		builder.setMessage(R.string.ENTER_NEW_NAME);

		final EditText input = new EditText(activity);
		input.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		input.setText(file.getName());
		input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		input.addTextChangedListener(FileUtils.filenameWatcher(input));

		// Preselects only the base name so typing keeps the extension. For "report.pdf" (length
		// 10, extension "pdf") the end is 10 - (3 + 1) = 6, which selects "report". Folders, and
		// names without an extension, are fully selected.
		String extension = FileUtils.getFileExtension(file.getName());

		if (extension != null && !file.isDirectory()) {
			int startFilename = 0;
			int endFilename = input.getText().length() - (extension.length() + 1);
			input.setSelection(startFilename, endFilename);
		}
		else {
			input.setSelection(0, input.getText().length());
		}

		builder.setView(input);

		builder.setPositiveButton(R.string.RENAME, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				DialogUtils.dismissKeyboard(activity, input);

				String filename = FileUtils.fileNameFromString(input.getText().toString());

				// An empty name shows an error. An unchanged name just closes the dialog, and only
				// a different name goes to renameFile.
				if (TextUtils.isEmpty(filename)) {
					DialogUtils.showError(activity, getString(R.string.ENTER_NAME));
				}
				else if (file.getName().equals(filename)) {
					dialog.dismiss();
				}
				else {
					dialog.dismiss();
					renameFile(file, filename);
				}
			}
		});

		builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				DialogUtils.dismissKeyboard(activity, input);
			}
		});

		AlertDialog alert = builder.create();

		if (alert != null) {
			Window window = alert.getWindow();

			if (window != null) {
				// Opens the keyboard together with the dialog.
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}

			alert.show();
		}
	}

	private void longTappedOnItem(int position) {
		if (selectingFiles) {
			return;
		}
	
		// While a row shows progress, a long press cancels the user request instead of opening the
		// menu.
		if (adapter.isItemInProgress()) {
			cancelPendingRequests(false);
		}
		else {
			showItemMenu(position);
		}
	}

	private void tappedOnItem(int position) {
		// In select mode a tap only toggles the row's selection.
		if (selectingFiles) {
			// Select file
			Logger.d("Foldr", "Selected file at position: " + position + ": " + adapter.getItem(position).getName());
			adapter.onMultiItemSelected(position);
			return;
		}

		// If a request is already running, the tap only cancels it and does nothing else.
		if (userRequestHandle != null) {
			cancelPendingRequests(false);
			return;
		}

		ListFileItem listFileItem = adapter.getItem(position);

		// Rows without a FoldrFile (pending uploads) do nothing on a tap.
		if (listFileItem != null && listFileItem.getFoldrFile() != null) {
			cancelPendingRequests(false);

			FoldrFile file = listFileItem.getFoldrFile();

			if (file != null) {
				if (file.isDirectory()) {
					// Load next directory
					adapter.setLoadDirectoryPosition(position);

					// A pointer folder opens its target share at the root (directory null). An
					// ordinary folder stays in this share at its own path.
					FoldrShare newShare = file.isPointer() ? file.getPointerShare() : share;
					String newDirectory = file.isPointer() ? null : file.getPath();
					String niceName = file.getName();

					loadDirectory(newShare, newDirectory, niceName, false);
				}
				else {
					downloadOrStreamItem(file);
				}
			}
		}
		else {
			Logger.d("Foldr", "No options for non foldr file");
		}
	}

	private void downloadOrStreamItem(final FoldrFile file) {
		if (file == null) {
			return;
		}

		// If we can stream the file and it isn't cached, show dialog asking what the user wants to do.
		// Otherwise download it.

		if (NetUtils.canStreamMedia(file) && !FilesCache.contains(file.getScratchFile(activity))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.FOLDR_APP_NAME);
			builder.setMessage(R.string.MESSAGE_STREAM_OR_DOWNLOAD);

			builder.setNegativeButton(R.string.CANCEL, null);

			builder.setNeutralButton(R.string.DOWNLOAD, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					downloadItem(file, false);
				}
			});
			builder.setPositiveButton(R.string.STREAM, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					streamItem(file);
				}
			});
			builder.create().show();
		}
		else {
			downloadItem(file, false);
		}
	}

	private void streamItem(FoldrFile file) {
		if (file != null) {
			Intent intent = new Intent(activity, MediaStreamingActivity.class);
			intent.putExtra("file", file);
			intent.putExtra("mime_type", file.getMimeType());
			startActivity(intent);
		}
	}

	/**
	 * Downloads to a scratch file and stores the handle as the user request. On success it either
	 * opens the file or, when addFavourite is true, saves it through FoldrItemDao.
	 */
	private void downloadItem(final FoldrFile file, final boolean addFavourite) {
		// Records which file this download belongs to. onSuccess compares against it to drop
		// results that are no longer current.
		adapter.setDownloadFile(file);

		String filePath = file.getFullPath();

		final File scratchFile = FileUtils.createScratchFile(activity, file.getScratchPath());

		if (scratchFile == null) {
			Logger.e("Foldr", "Failed to create scratch file for download.");
			showError(new FoldrUnknownErrorException(-1));
			return;
		}

		userRequestHandle = FilesCache.getFile(activity, filePath, scratchFile, new FoldrClientProgressInterface() {
			@Override
			public void onProgress(long currentBytes, long totalBytes) {
				// The percentage uses long arithmetic, so 100 * currentBytes cannot overflow int.
				// For example, 512 of 2048 bytes gives 25, and an unknown total of 0 gives 100.
				int progress = totalBytes > 0 ? (int)((100 * currentBytes) / totalBytes) : 100;
				adapter.downloadProgress(file, progress, currentBytes);
			}

			@Override
			public void onError(int statusCode, Exception exception) {
				adapter.stopAllProgressBars();
				showError(exception);
				// Clearing the handle lets the next tap start a new request instead of only
				// cancelling.
				userRequestHandle = null;
			}

			@Override
			public void onSuccess() {
				// Successfully downloaded the file
				if (!file.equals(adapter.getDownloadFile())) {
					Logger.d("Foldr", "Ignoring canceled download success: " + file);
					return;
				}

				// Watches the downloaded copy. When another app writes it and closes it, the copy
				// is uploaded back to the same folder in the share. onResume stops the watch when
				// the user returns here, and a later download replaces it.
				if (fileObserver != null) {
					// Only one scratch copy is watched at a time.
					fileObserver.stopWatching();
				}
				fileObserver = new FoldrFileObserver(scratchFile.getAbsolutePath()) {
					public void onEvent(int event, String path) {
						// The event is a bit mask, so CLOSE_WRITE is tested with an AND rather
						// than equality.
						if ((event & FileObserver.CLOSE_WRITE) != 0) {
							Logger.v("Foldr", "Downloaded File changed: " + scratchFile.getAbsolutePath());

							// FileObserver delivers events on its own thread, so the upload and
							// any error dialog are moved to the UI thread.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String name = scratchFile.getName();
									try {
										String parent = scratchFile.getPath();
										// Turns the scratch path back into the file's folder
										// inside the share. For an app path "/app", share path
										// "/docs" and copy "/app/scratch/docs/a/b.txt", removing
										// "/app/scratch/docs/" leaves "a/b.txt", and removing
										// "b.txt" at its end leaves "a/".
										String prefix = getAppAbsolutePath() + "/scratch" + share.getPath() + File.separator;
										parent = parent.replace(prefix, "");
										parent = parent.substring(0, parent.length() - name.length());

										getTabActivity().uploadFile(scratchFile, parent, true);
									}
									catch (Exception ex) {
										Logger.e("ERROR", "Failed to parse modified download file", ex);
										showError(getString(R.string.UPLOAD_FAILED) + ": " + name);
									}
								}
							});
						}
					}
				};

				Logger.d("ListFiles", "File Observer - watching " + fileObserver.getPath());

				fileObserver.startWatching();

				// A saved file is recorded and counted in the device badge without opening it. An
				// ordinary download opens it.
				if (addFavourite) {
					try {
						FoldrItemDao.saveFile(activity, file, scratchFile);
						BadgeManager.incrementNumberOfNewMyDeviceFiles(getTabActivity());
					}
					catch (Exception ex) {
						Logger.e("ERROR", "Failed to add file to favourite", ex);

						String message = LocaliseManager.LocaliseUsingKeyValue(getActivity(), R.string.ERROR_GENERIC,
								"name", file.getName());

						showError(message);
					}
				}
				else {
					displayFile(share, file, scratchFile, file.getMimeType());
				}

				adapter.stopAllProgressBars();
				userRequestHandle = null;
			}
		});
	}

	/**
	 * Favourites are looked up by file name only. If one exists, the user must confirm overwriting
	 * before the download runs.
	 */
	private void addFavourite(final FoldrFile file) {
		if (!FoldrItemDao.exists(getActivity(), file.getName())) {
			downloadItem(file, true);
		}
		else {
			String title = getString(R.string.WHOOPS);

			String message = LocaliseManager.LocaliseUsingKeyValue(activity, R.string.MESSAGE_ITEM_EXISTS,
					"name", file.getName());

			String yesButton = getString(R.string.OVERWRITE);
			String noButton = getString(R.string.CANCEL);

			DialogUtils.confirm(activity, title, message, yesButton, noButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Logger.d("Foldr", "User has confirmed we should overwrite the favourite");
					downloadItem(file, true);
				}
			}).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Logger.d("Foldr", "User has decided not to overwrite favourite.");
				}
			});
		}
	}

	/**
	 * Moves the files one at a time. Each success removes the file from this listing and calls the
	 * method again with the rest of the list. With three files that makes three move calls and
	 * then a final call that closes the busy dialog and reloads the folder. An error stops the
	 * chain and leaves the remaining files where they are.
	 */
	private void moveListOfFiles(final ArrayList<FoldrFile> files, final FoldrShare destShare, final FoldrFile destDirectory, final boolean showDialog) {
		if (files.size() <= 0) {
			Logger.d("Foldr", "Completed moving the list of files - refreshing directory");
			dismissBusyProgressDialog();
			refreshDirectory();
			return;
		}

		// Only the first call opens the busy dialog; the recursive calls pass false.
		if (showDialog) {
			showBusyProgressDialog(null);
		}

		final FoldrFile fileToMove = files.remove(0);
		FastClient.moveFile(activity, destShare, fileToMove, destDirectory, new FoldrRenameInterface() {
			@Override
			public void onError(int statusCode, Exception exception) {
				Logger.e("Foldr", "Failed to move file. Status code: " + statusCode);
				dismissBusyProgressDialog();
				showError(exception);
			}

			@Override
			public void onSuccess() {
				Logger.d("Foldr", "Moved successfully: " + fileToMove.getName());

				updateStateAfterFileRemoved(fileToMove);

				// Move the next one
				moveListOfFiles(files, destShare, destDirectory, false);
			}

			// The sibling list is ignored, because the folder is reloaded once the whole chain has
			// finished.
			@Override
			public void onSuccess(ArrayList<FoldrFile> siblings) {
				onSuccess();
			}
		});
	}

	/**
	 * Same one-at-a-time chain as moveListOfFiles. Completion does not reload the folder, because
	 * each success has already removed its file from the adapter and the listing. It updates the
	 * empty message and leaves select mode.
	 */
	private void deleteListOfFiles(final ArrayList<FoldrFile> files, final boolean showDialog) {
		if (files.size() <= 0) {
			Logger.d("Foldr", "Completed deleting the list of files");
			dismissBusyProgressDialog();
			updateNoFilesInFolderMessage();
			setSelectingFiles(false);
			return;
		}

		if (showDialog) {
			showBusyProgressDialog(null);
		}

		final FoldrFile fileToDelete = files.remove(0);
		Logger.d("Foldr", "Deleting: " + fileToDelete);

		FastClient.deleteFile(activity, share, fileToDelete, new FoldrOperationInterface() {

			@Override
			public void onError(int statusCode, Exception exception) {
				Logger.e("Foldr", "Failed to delete file. Status code: " + statusCode);
				dismissBusyProgressDialog();
				showError(exception);
			}

			@Override
			public void onSuccess() {
				Logger.d("Foldr", "Deleted successfully: " + fileToDelete);

				updateStateAfterFileRemoved(fileToDelete);

				// Delete the next one
				deleteListOfFiles(files, false);
			}
		});
	}

	/**
	 * Removes the file from the adapter, the listing and the local cache, and writes the trimmed
	 * listing back to the arguments so that a recreated fragment does not show it again.
	 */
	private void updateStateAfterFileRemoved(FoldrFile file) {
		adapter.remove(file);
		files.remove(file);
		FilesCache.deleteFile(getActivity(), file.getScratchFile(getActivity()));
		updateFileArguments(files);
	}

	private void updateFileArguments(ArrayList<FoldrFile> files) {
		// Requires arguments to be set, since they are written without a null check.
		getArguments().putParcelableArrayList("files", files);
	}
	
	private void clearFilenameToHighlight() {
		filenameToHighlight = null;
		
		// Also cleared in the arguments so that a fragment recreated from them does not highlight
		// again.
		Bundle args = getArguments();
		if (args != null) {
			args.putString("highlight", null);
		}
	}
	
	private void setSelectingFiles(boolean selectingFiles) {
		// The field is set before invalidateOptionsMenu, so onCreateOptionsMenu sees the new mode
		// when the menu is rebuilt.
		this.selectingFiles = selectingFiles;

		adapter.setMultiSelectMode(selectingFiles);
		
		setHasOptionsMenu(selectingFiles);

		setMainMenuItemIsVisible(!selectingFiles);

		activity.invalidateOptionsMenu();
	}

	private void renameFile(final FoldrFile file, final String newFilename) {
		// Warn if the item already exists on the server (case-insensitive)
		for (FoldrFile existingFile : files) {
			// Rejects "." and any name already present in the listing, compared
			// case-insensitively.
			if (newFilename.equals(".") || existingFile.getName().equalsIgnoreCase(newFilename)) {
				String message = LocaliseManager.LocaliseUsingKeyValue(activity, R.string.MESSAGE_ITEM_EXISTS,
						"name", newFilename);

				String title = getString(R.string.WHOOPS);

				DialogUtils.showError(activity, title, message, null);
				return;
			}
		}

		// Not cancelable, so the dialog stays until the move reports success or failure.
		final ProgressDialog pDialog = new ProgressDialog(activity);
		pDialog.setMessage(getString(R.string.PLEASE_WAIT));
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();

		String oldPath = file.getPath();

		// We are only renaming, so keep the same path
		int lastSlash = oldPath.lastIndexOf("/");
		String pathMinusFilename = "";
		if (lastSlash >= 0) {
			pathMinusFilename = oldPath.substring(0, lastSlash + 1);
		}

		String newPath = File.separator + pathMinusFilename + newFilename;

		FastClient.moveFile(activity, share, oldPath, newPath, new FoldrOperationInterface() {
			@Override
			public void onError(int statusCode, Exception exception) {
				Logger.v("Foldr", "Failed to move file. Status Code: " + statusCode, exception);
				pDialog.dismiss();
				showError(exception);
			}

			@Override
			public void onSuccess() {
				Logger.d("Foldr", "Successfully renamed file.");

				// Clear the item from the old scratch directory
				FilesCache.deleteFile(getActivity(), file.getScratchFile(getActivity()));

				// Reloads the whole folder instead of patching the adapter, so the renamed entry
				// comes from the server.
				refreshDirectory();
				pDialog.dismiss();
			}
		});
	}

	private void refreshDirectory() {
	    loadDirectory(share, directory, niceName, true);
    }

	/**
	 * With refreshCurrent true, replaces this fragment's listing in place. Otherwise it pushes the
	 * current share, directory and title to the history and adds a child fragment that receives
	 * the new listing through its arguments. The handle is stored only after the request has been
	 * started.
	 */
	private void loadDirectory(final FoldrShare newShare, final String newDirectory, final String newNiceName, final boolean refreshCurrent) {
		FastClientHandle handle = FastClient.getMetadataForDirectoryPath(activity, newShare, newDirectory, new FoldrFilesInterface() {
			@Override
			public void onError(int statusCode, Exception exception) {
				adapter.stopAllProgressBars();

				// Cancelled requests fail silently, apart from stopping progress and clearing the
				// handle.
				if (exception instanceof FoldrCanceledException) {
					Logger.d("Foldr", "Ignoring canceled error");
					updateHandle();
					return;
				}

				// A null directory means the share's root, so the share path is logged instead.
				String displayPath = newDirectory != null ? newDirectory : newShare.getPath();
				Logger.e("Foldr", "Failed to get metadata for " + displayPath);

				showError(exception);

				updateHandle();
			}

			@Override
			public void onSuccess(ArrayList<FoldrFile> foldrFileArrayList) {
				if (refreshCurrent) {
					files = foldrFileArrayList;
					ArrayList<FoldrUploadItem> uploads = UploadsManager.uploadsInDirectory(newShare, newDirectory);
					updateFileArguments(files);

					adapter.setFiles(files, uploads, false);
					updateNoFilesInFolderMessage();
				}
				else {
					// Pushes this fragment's own location, not the new one, so the history menu
					// can return here.
					NavigationHistoryManager.push(share, directory, niceName);

					final Bundle newArguments = new Bundle();
					newArguments.putParcelable("share", newShare);
					newArguments.putParcelableArrayList("files", foldrFileArrayList);
					newArguments.putString("directory", newDirectory);
					newArguments.putString("niceName", newNiceName);

					Fragment newFragment = new ListFilesFragment();
					newFragment.setArguments(newArguments);
					addFragment(newFragment);
				}

				updateHandle();
			}

			// Clears whichever handle matches the kind of request, so a refresh never wipes a
			// running user request.
			private void updateHandle() {
				if (refreshCurrent) {
					refreshCurrentHandle = null;
				} else {
					userRequestHandle = null;
				}
			}
		});

		if (refreshCurrent) {
			refreshCurrentHandle = handle;
		} else {
			userRequestHandle = handle;
		}
	}

	private FoldrTabActivity getTabActivity() {
		// The host activity must be a FoldrTabActivity, because this cast is not checked.
		return (FoldrTabActivity) activity;
	}
}
