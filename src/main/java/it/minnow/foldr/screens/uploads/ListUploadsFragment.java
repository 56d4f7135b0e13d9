/*
 * Shows the uploads kept by UploadsManager and offers a drop-down menu to clear completed uploads,
 * cancel all uploads or retry. onCreateView builds the adapter over UploadsManager's list.
 * onResume then registers this fragment as a listener on each current upload item, and each
 * progress, upload or error callback simply asks the adapter to redraw. Menu choices come back
 * through onFoldrMenuItemSelected, which acts through UploadsManager and then invalidates the
 * options menu.
 */
package it.minnow.foldr.screens.uploads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.interfaces.FoldrMenuDialogListener;
import it.minnow.foldr.interfaces.FoldrUploadItemListener;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.UploadsManager;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.models.FoldrUploadItem;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.screens.menus.FoldrMenuDialog;
import it.minnow.foldr.utils.ViewUtils;

import java.util.ArrayList;

public class ListUploadsFragment extends FoldrBaseFragment implements FoldrMenuDialogListener, FoldrUploadItemListener {

    /**
     * This is set in onCreateView. The listener callbacks, count and getItem use it without a null
     * check, so they depend on onCreateView having run first.
     */
    private ListUploadsAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();

        updateActionBarShowHomeAsUp(false);

        setTitle(R.string.UPLOADS);

        getTabActivity().setMainMenuItemIsVisible(false);

        // By onResume the view and the adapter already exist, so the empty message can be computed
        // here.
        updateNoUploadsInProgressMessage();

        // Add to all uploads
        for (FoldrUploadItem uploadItem : UploadsManager.getUploadItems()) {
            // Only the items present at resume are registered, and this runs again on every
            // resume.
            uploadItem.addListener(this);
        }
    }

    @Override
    public void onProgress(FoldrUploadItem item, long currentFileSize, long finishedFileSize) {
        // The reported sizes are not used here; the redraw reads each item's state again through
        // the adapter's update.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onUploaded(FoldrUploadItem item) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(FoldrUploadItem item, Exception e) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_list_uploads, container, false);

        ArrayList<FoldrUploadItem> uploadItems = UploadsManager.getUploadItems();

        ListView listView = (ListView) view.findViewById(R.id.activity_list_upload_items);

        adapter = new ListUploadsAdapter(getActivity(), uploadItems);
        listView.setAdapter(adapter);

        // Without this call onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_drop_down, menu);

        final MenuItem menuItemDropDown = menu.findItem(R.id.menu_drop_down_item);
        menuItemDropDown.setIcon(FoldrMenuDialog.getOptionsMenuClosedIcon(getActivity()));

        // The list is rebuilt on every tap. "Clear completed" is always offered, "Cancel all" only
        // while UploadsManager reports uploading, and "Retry" only while it reports outstanding
        // uploads pending.
        menuItemDropDown.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Fill up list of menu items
                ArrayList<FoldrMenuItem> menuItems = new ArrayList<>();
                menuItems.add(new FoldrMenuItem(R.string.fa_check_circle_o, R.string.CLEAR_COMPLETED));
                if (UploadsManager.isUploading()) {
                    menuItems.add(new FoldrMenuItem(R.string.fa_exclamation_triangle, R.string.CANCEL_ALL_UPLOADS));
                }
                if (UploadsManager.isOutstandingUploadsPending()) {
                    menuItems.add(new FoldrMenuItem(R.string.fa_cloud_upload, R.string.RETRY));
                }

                // Show context menu
                FoldrMenuDialog dropDown = new FoldrMenuDialog();
                dropDown.setOptionIcons(
                        menuItemDropDown,
                        FoldrMenuDialog.getOptionsMenuOpenedIcon(getActivity()),
                        FoldrMenuDialog.getOptionsMenuClosedIcon(getActivity()));
                // Passing this fragment as the listener routes a selection to
                // onFoldrMenuItemSelected and a dismissal to onFoldrMenuDismiss.
                dropDown.setItems(menuItems, ListUploadsFragment.this);
                dropDown.show(getFragmentManager(), "UploadsMenu");

                return true;
            }
        });

        menuItemDropDown.setVisible(true);
    }

    @Override
    public void onFoldrMenuItemSelected(FoldrMenuItem item) {
        // Dispatches on the item's text resource id, which matches the ids used when the list was
        // built. An unmatched id does nothing, but the menu is still invalidated.
        switch (item.getTextId()) {
            case R.string.CLEAR_COMPLETED:
                clearCompletedUploads();
                break;
            case R.string.CANCEL_ALL_UPLOADS:
                cancelAllUploads();
                break;
            case R.string.RETRY:
                UploadsManager.retryUploads(getTabActivity());
                break;
        }

        // Update options menu
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onFoldrMenuDismiss() {
        Logger.d("Foldr", "Context menu dismissed");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation pops this fragment. Any other item returns false so that another handler
        // may take it.
        if (item.getItemId() == android.R.id.home) {
            popFragment();
            return true;
        } else {
            return false;
        }
    }

    private void updateNoUploadsInProgressMessage() {
        View view = getView();
        if (view != null) {
            // The message is shown when there is no adapter yet or the adapter has no rows.
            ViewUtils.setVisibility(view, R.id.list_uploads_empty, adapter == null || adapter.getCount() == 0);
        }
    }

    private void clearCompletedUploads() {
        Logger.d("Foldr", "Clear Uploads completed");

        // Update ListView
        ArrayList<FoldrUploadItem> uploadItems = UploadsManager.clearCompletedUploads();
        adapter.setUploadItems(uploadItems);

        updateNoUploadsInProgressMessage();
    }

    private void cancelAllUploads() {
        Logger.d("Foldr", "Canceling All Uploads");
        UploadsManager.cancelAllUploads();
    }

    /**
     * Gives subclasses read access to the rows. Like count, this needs the adapter that
     * onCreateView creates.
     */
    protected FoldrUploadItem getItem(int index) {
        return adapter.getItem(index);
    }

    protected int count() {
        return adapter.getCount();
    }

    /**
     * The cast is unchecked, so this fragment must be hosted by a FoldrTabActivity.
     */
    private FoldrTabActivity getTabActivity() {
        return ((FoldrTabActivity) getActivity());
    }
}
