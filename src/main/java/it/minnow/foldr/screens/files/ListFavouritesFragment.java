/*
 * Lists the files saved in the local database and works in two modes, chosen by the tab activity's
 * uploading-favourites flag. In normal mode a tap opens the file, and a long tap or the item menu
 * asks before deleting it. In upload mode taps toggle multi-selection, and the upload menu item
 * passes the chosen files to the activity. The flag is read again in each callback: onCreateView,
 * onCreateOptionsMenu and onResume each set the adapter, menu and list choice mode from it, and
 * onPause clears it. The sort menu stores the chosen order and then refreshes the adapter.
 */
package it.minnow.foldr.screens.files;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.db.FoldrItemDao;
import it.minnow.foldr.interfaces.FoldrContextMenuInterface;
import it.minnow.foldr.interfaces.FoldrMenuDialogListener;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.models.FileSortType;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.models.ListFileItem;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.screens.menus.FoldrMenuDialog;
import it.minnow.foldr.utils.DatabaseUtils;
import it.minnow.foldr.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ListFavouritesFragment extends FoldrBaseFragment implements FoldrContextMenuInterface, FoldrMenuDialogListener {

    private ListView list;
    /**
     * Created in onCreateView. onResume and the option handlers use it without a null check, so
     * they rely on the view having been created first.
     */
    private ListFilesAdapter adapter;

    /**
     * Assigned only when the menu is inflated in upload mode. Otherwise they stay null, which is
     * why onResume checks them.
     */
    private MenuItem menuItemUpload;
    private MenuItem menuItemUploadCancel;

    /**
     * Assigned only in normal mode, and passed to the sort dialog so the dialog can swap the icon
     * between its opened and closed states.
     */
    private MenuItem menuItemDropDown;


    /**
     * The clear argument is ignored: both the base class and the adapter are always refreshed with
     * true.
     */
    @Override
    public void refreshAdapter(boolean clear) {
        super.refreshAdapter(true);
        if (adapter != null)
            adapter.refresh(true);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends upload mode, so the next resume and menu build use normal mode.
        getTabActivity().clearUploadingFavourites();
    }

    /**
     * Rereads the saved files from the database and replaces the adapter's list, then shows or
     * hides the empty section to match the new count.
     */
    public void refreshList() {
        ArrayList<FoldrFile> files = DatabaseUtils.retrieveFilesFromDatabase(getActivity());
        if (adapter != null)
            adapter.setFiles(files, null, true);
        updateNoSavedFilesMessage();
    }


    @Override
    public void onResume() {
        super.onResume();
        updateActionBarShowHomeAsUp(false);
        setTitle(R.string.MY_DEVICE);
        updateNoSavedFilesMessage();

        // The flag is read once so that the adapter, both upload menu items and the list choice
        // mode all agree.
        boolean uploadingFavourites = getTabActivity().isUploadingFavourites();

        adapter.setMultiSelectMode(uploadingFavourites);

        if (menuItemUpload != null)
            menuItemUpload.setVisible(uploadingFavourites);

        if (menuItemUploadCancel != null)
            menuItemUploadCancel.setVisible(uploadingFavourites);

        if (uploadingFavourites)
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        else
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the fields for the inflated menu are assigned here. The fields of the other mode
        // keep whatever they held before.
        if (getTabActivity().isUploadingFavourites()) {
            inflater.inflate(R.menu.menu_favourites, menu);
            super.onCreateOptionsMenu(menu, inflater);

            menuItemUpload = menu.findItem(R.id.action_upload_favourites);
            menuItemUpload.setVisible(true);

            menuItemUploadCancel = menu.findItem(R.id.action_cancel_upload_favourites);
            menuItemUploadCancel.setVisible(true);
        }
        else {
            inflater.inflate(R.menu.menu_drop_down, menu);
            super.onCreateOptionsMenu(menu, inflater);

            menuItemDropDown = menu.findItem(R.id.menu_drop_down_item);
            menuItemDropDown.setIcon(FoldrMenuDialog.getOptionsMenuClosedIcon(getActivity()));
            // A tap on the drop-down opens the sort dialog and returns true, so the menu system
            // does no further handling.
            menuItemDropDown.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showChooseSortOrderMenu();
                    return true;
                }
            });
            menuItemDropDown.setVisible(true);
        }
    }

    private void showChooseSortOrderMenu() {
        ArrayList<FoldrMenuItem> items = new ArrayList<FoldrMenuItem>();

        // The second argument is the same true passed to setConfiguredSortType, so reads and
        // writes use the same stored setting.
        FileSortType currentSortType = FileSortType.getConfiguredSortType(getActivity(), true);

        FoldrMenuItem sortByName = new FoldrMenuItem(FileSortType.SORT_BY_NAME.getIconId(), R.string.SORT_BY_NAME);
        // Only the entry that matches the stored type is checked. If the stored type is neither of
        // these two, no entry is checked.
        sortByName.setChecked(currentSortType == FileSortType.SORT_BY_NAME);
        items.add(sortByName);

        FoldrMenuItem sortByDate = new FoldrMenuItem(FileSortType.SORT_BY_DATE.getIconId(), R.string.SORT_BY_DATE);
        sortByDate.setChecked(currentSortType == FileSortType.SORT_BY_DATE);
        items.add(sortByDate);

        FoldrMenuDialog menu = new FoldrMenuDialog();
        menu.setOptionIcons(menuItemDropDown, FoldrMenuDialog.getOptionsMenuOpenedIcon(getActivity()), FoldrMenuDialog.getOptionsMenuClosedIcon(getActivity()));
        // This fragment is passed as the listener, so a choice comes back to
        // onFoldrMenuItemSelected.
        menu.setItems(items, this);
        menu.show(getFragmentManager(), "SortByMenu");
    }

    @Override
    public void onFoldrMenuItemSelected(FoldrMenuItem item) {
        // Entries are told apart by their text resource. Any other id is ignored and leaves the
        // sort order unchanged.
        switch (item.getTextId()) {
            case R.string.SORT_BY_DATE:
                FileSortType.setConfiguredSortType(getActivity(), true, FileSortType.SORT_BY_DATE);
                refreshAdapter(true);
                break;
            case R.string.SORT_BY_NAME:
                FileSortType.setConfiguredSortType(getActivity(), true, FileSortType.SORT_BY_NAME);
                refreshAdapter(true);
                break;
        }
    }

    @Override
    public void onFoldrMenuDismiss() {
        Logger.d("Foldr", "Context menu dismissed");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.my_device_screen, container, false);

        ViewUtils.iconifyResource(result, R.id.list_view_favourites_empty_icon);

        list = (ListView) result.findViewById(R.id.list);
        ArrayList<FoldrFile> files = DatabaseUtils.retrieveFilesFromDatabase(getActivity());

        // No delete icon while picking favourites to upload
        int deleteIconId = -1;
        if (getTabActivity().isUploadingFavourites() == false)
            deleteIconId = (R.string.fa_trash_o);
        adapter = new ListFilesAdapter(getActivity(), this, null, deleteIconId);
        list.setAdapter(adapter);
        adapter.setFiles(files, null, true);

        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                tappedOnItem(position);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                longTappedOnItem(position);
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });

        return result;
    }

    /**
     * A long tap does nothing while selecting files to upload, so selection cannot trigger a
     * delete.
     */
    private void longTappedOnItem(int position) {
        if (getTabActivity().isUploadingFavourites())
            return;
        deleteFile(position);
    }

    private void tappedOnItem(int position) {
        // In upload mode a tap only toggles the row's selection in the adapter. Otherwise the
        // row's file is opened by its path and MIME type.
        if (getTabActivity().isUploadingFavourites())
            adapter.onMultiItemSelected(position);
        else {
            ListFileItem item = adapter.getItem(position);
            if (item == null)
                return;
            FoldrFile file = item.getFoldrFile();
            if (file == null)
                return;
            displayFile(null, null, new File(file.getPath()), file.getMimeType());
        }
    }

    private void updateNoSavedFilesMessage() {
        View view = getView();
        // getView is null before the view exists or after it is destroyed. The empty section is
        // shown when there is no adapter or it has no rows.
        if (view != null)
            ViewUtils.setVisibility(view, R.id.list_view_favourites_empty_section, adapter == null || adapter.getCount() == 0);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_cancel_upload_favourites:
                getTabActivity().clearUploadingFavourites();
                // These items exist in this handler because the cancel action is only inflated in
                // upload mode.
                menuItemUpload.setVisible(false);
                menuItemUploadCancel.setVisible(false);

                adapter.setMultiSelectMode(false);
                break;

            case R.id.action_upload_favourites:
                uploadSelectedItems();
                break;
        }

        // True is returned for every item, including ids this switch does not handle.
        return true;
    }

    /**
     * Builds File objects from the adapter's selection and skips null entries. For example, two
     * selected entries with one null give one file to upload. If nothing is left, a toast asks the
     * user to select files instead.
     */
    private void uploadSelectedItems() {

        ArrayList<File> files = new ArrayList<File>();

        List<FoldrFile> foldrFiles = adapter.getSelectedFoldrFiles();
        if (foldrFiles != null) {
            for (FoldrFile file : foldrFiles) {
                if (file != null)
                    files.add(new File(file.getPath()));
            }
        }

        if (files.size() == 0)
            Toast.makeText(getActivity(), R.string.SELECT_ONE_OR_MORE_FILES, Toast.LENGTH_LONG).show();
        else
            getTabActivity().uploadFavourites(files);
    }


    @Override
    public void showItemMenu(final int position) {
        // The item menu skips optionsForItem and goes straight to the delete confirmation, and
        // only outside upload mode.
        if (!getTabActivity().isUploadingFavourites())
            deleteFile(position);
    }

    @Override
    public ArrayList<FoldrMenuItem> optionsForItem(int position) {
        ArrayList<FoldrMenuItem> items = new ArrayList<FoldrMenuItem>();
        // Offers a single Delete entry, using the same trash icon as the adapter rows.
        items.add(new FoldrMenuItem(R.string.fa_trash_o, R.string.DELETE));

        return items;
    }

    private void deleteFile(final int position) {
        ListFileItem item = adapter.getItem(position);
        if (item == null)
            return;
        FoldrFile file = item.getFoldrFile();
        if (file == null)
            return;

        // Name and path are captured when the dialog opens, and the confirm handler deletes using
        // those values.
        final String name = file.getName();
        final String path = file.getPath();
        String deleteMessage = LocaliseManager.LocaliseUsingKeyValue(getTabActivity(), R.string.MESSAGE_DELETE_SINGLE_FILE, "name", name);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.DELETE);
        alert.setMessage(deleteMessage);

        alert.setPositiveButton(R.string.YES_CONTINUE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // If the delete fails, an error naming the file is shown and the row stays. If it
                // succeeds, the row at the captured position is removed from the adapter.
                if (FoldrItemDao.deleteFile(getActivity(), name, path) == false) {
                    String message = LocaliseManager.LocaliseUsingKeyValue(getActivity(), R.string.ERROR_GENERIC, "name", name);
                    showError(getString(R.string.WHOOPS), message);
                }
                else {
                    adapter.remove(position);
                }

                dialog.dismiss();
                // Runs after either outcome, so deleting the last file reveals the empty message.
                updateNoSavedFilesMessage();
            }
        });

        // A null listener means Cancel only closes the dialog and nothing is deleted.
        alert.setNegativeButton(R.string.NO_CANCEL, null);
        alert.create().show();
    }


    private FoldrTabActivity getTabActivity() {
        // The cast assumes this fragment is hosted by FoldrTabActivity. Any other host throws
        // ClassCastException on the first call.
        return (FoldrTabActivity)getActivity();
    }
}
