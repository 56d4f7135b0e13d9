/*
 * Binds upload items to list rows and shows each one as waiting, failed or cancelled, completed,
 * or in progress. getView inflates a row layout only when none is handed back for reuse, and keeps
 * that row's child views in an UploadItemRowView stored as the view's tag. Every call, whether the
 * row is new or reused, goes through update to redraw it. Each state method sets the visibility of
 * the status icon, the spinner and the circular bar, so a reused row never keeps widgets from its
 * previous item. setUploadItems replaces the list and triggers a redraw, and a null list counts as
 * having no rows.
 */
package it.minnow.foldr.screens.uploads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseAdapter;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.models.FoldrUploadItem;
import it.minnow.foldr.utils.FileUtils;
import it.minnow.foldr.utils.Humaniser;
import it.minnow.foldr.utils.IconMap;

import java.util.ArrayList;
import java.util.HashMap;

import me.wellelia.circleprogressbarlib.CircleProgressBar;

class ListUploadsAdapter extends FoldrBaseAdapter implements ListAdapter {

    /**
     * Holds one row's child views and three colours, looked up once when the row is first
     * inflated, so rebinding a reused row needs no further findViewById or resource lookups.
     */
    private class UploadItemRowView {
        private final ImageView itemTypeImageView;
        private final TextView itemNameTextView;
        private final TextView itemDescriptionTextView;
        private final TextView itemStatusTextView;
        private final CircleProgressBar itemProgressBar;
        private final ProgressBar itemWaitingProgressBar;

        private final int blueColour;
        private final int redColour;
        private final int amberColour;

        UploadItemRowView(View view) {
            itemTypeImageView = (ImageView) view.findViewById(R.id.list_view_upload_item_type);
            itemNameTextView = (TextView) view.findViewById(R.id.list_view_upload_item_name);
            itemDescriptionTextView = (TextView) view.findViewById(R.id.list_view_upload_item_description);
            itemStatusTextView = (TextView) view.findViewById(R.id.list_view_upload_item_status);
            itemProgressBar = (CircleProgressBar) view.findViewById(R.id.list_view_upload_item_progress);
            itemWaitingProgressBar = (ProgressBar) view.findViewById(R.id.list_view_upload_item_progress_waiting);

            // Reads the enclosing adapter's activity, so a holder can only be built after the
            // adapter's constructor has set it.
            blueColour = activity.getResources().getColor(R.color.button_blue);
            redColour = activity.getResources().getColor(R.color.red);
            amberColour = activity.getResources().getColor(R.color.amber);
        }

        /**
         * The checks run in a fixed order: an item flagged as waiting shows as pending even if
         * other flags are set, and only an item that matches none of the first three checks
         * reaches the progress branch. A cancelled item shows as cancelled only when isFailed is
         * also true, because isCanceled is checked inside the failure branch.
         */
        public void update(FoldrUploadItem item) {
            itemNameTextView.setText(item.getFileName());
            updateItemTypeImageView(item);

            if (item.isWaitingForUpload()) {
                showWaitingForUpload();
            } else if (item.isFailed()) {
                showErrorStatus(item);
            } else if (item.isCompleted()) {
                showCompletedStatus(item);
            } else {
                showProgressStatus(item);
            }
        }

        /**
         * A null extension falls back to "bin". An empty or unmapped extension shows the generic
         * file icon, so a recycled row keeps no icon of an earlier item.
         */
        private void updateItemTypeImageView(FoldrUploadItem item) {
            String fileExtension = FileUtils.getFileExtension(item.getFileName());
            if (fileExtension == null) {
                fileExtension = "bin";
            }

            if (!TextUtils.isEmpty(fileExtension)) {
                Integer fileIcon = IconMap.getFileIcon(fileExtension);

                if (fileIcon != null) {
                    itemTypeImageView.setImageResource(fileIcon);
                    return;
                }
            }
            itemTypeImageView.setImageResource(R.drawable.file);
        }

        /**
         * Shows only the spinner and hides both the status icon and the circular bar.
         */
        private void showWaitingForUpload() {
            itemWaitingProgressBar.setVisibility(View.VISIBLE);
            itemStatusTextView.setVisibility(View.GONE);
            itemProgressBar.setVisibility(View.GONE);

            itemDescriptionTextView.setText(activity.getString(R.string.PENDING));
            itemDescriptionTextView.setTextColor(blueColour);
        }

        /**
         * Failure and cancellation use the same exclamation icon and differ only in their text and
         * colour, red for failure and amber for cancellation.
         */
        private void showErrorStatus(FoldrUploadItem item) {
            itemStatusTextView.setVisibility(View.VISIBLE);
            itemWaitingProgressBar.setVisibility(View.GONE);
            itemProgressBar.setVisibility(View.GONE);

            if (item.isCanceled()) {
                itemDescriptionTextView.setText(activity.getString(R.string.CANCELLED));
                itemDescriptionTextView.setTextColor(amberColour);

                itemStatusTextView.setText(activity.getString(R.string.fa_exclamation_circle));
                itemStatusTextView.setTextColor(amberColour);
            } else {
                itemDescriptionTextView.setText(activity.getString(R.string.UPLOAD_FAILED));
                itemDescriptionTextView.setTextColor(redColour);

                itemStatusTextView.setText(activity.getString(R.string.fa_exclamation_circle));
                itemStatusTextView.setTextColor(redColour);
            }

            // This runs after setText so that the icon placeholder in the new text becomes the
            // glyph. Every later setText on this view needs the call again.
            Iconify.addIcons(itemStatusTextView);
        }

        private void showCompletedStatus(FoldrUploadItem item) {
            itemStatusTextView.setVisibility(View.VISIBLE);
            itemWaitingProgressBar.setVisibility(View.GONE);
            itemProgressBar.setVisibility(View.GONE);

            // The keys "file" and "folder" name the values passed to LocaliseManager together with
            // R.string.UPLOADED_FILE_TO_FOLDER to build the message.
            HashMap<String, String> description = new HashMap<>();
            description.put("file", item.getFileName());
            description.put("folder", item.getShareName());
            String completedMessage = LocaliseManager.LocaliseUsingDictionary(
                    activity,
                    R.string.UPLOADED_FILE_TO_FOLDER,
                    description);
            itemDescriptionTextView.setText(completedMessage);
            itemDescriptionTextView.setTextColor(blueColour);

            itemStatusTextView.setText(activity.getString(R.string.fa_check_circle));
            itemStatusTextView.setTextColor(blueColour);

            Iconify.addIcons(itemStatusTextView);
        }

        private void showProgressStatus(FoldrUploadItem item) {
            itemStatusTextView.setVisibility(View.GONE);
            itemWaitingProgressBar.setVisibility(View.GONE);
            itemProgressBar.setVisibility(View.VISIBLE);

            HashMap<String, String> description = new HashMap<>();
            // Both byte counts are formatted by Humaniser before they are handed over as
            // "progress" and "total".
            description.put("progress", Humaniser.stringForBytes(activity, item.getCurrentFileSize()));
            description.put("total", Humaniser.stringForBytes(activity, item.getFinishedFileSize()));
            String progressMessage = LocaliseManager.LocaliseUsingDictionary(
                    activity,
                    R.string.UPLOADED_PROGRESS_OF_TOTAL,
                    description);
            itemDescriptionTextView.setText(progressMessage);
            itemDescriptionTextView.setTextColor(blueColour);

            // The circular bar takes the item's own percentage and does not derive it from the two
            // sizes shown above.
            itemProgressBar.setProgress(item.getProgressPercent());
        }
    }

    private final Activity activity;
    private final LayoutInflater inflater;
    /**
     * This is not final because setUploadItems swaps the whole list. It may be null, and getCount
     * then reports zero rows, so the list asks for no items.
     */
    private ArrayList<FoldrUploadItem> uploadItems;

    ListUploadsAdapter(Activity activity, ArrayList<FoldrUploadItem> uploadItems) {
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
        this.uploadItems = uploadItems;
    }

    /**
     * Stores the given list itself rather than a copy. notifyDataSetChanged then makes the
     * ListView call getView again for its rows.
     */
    void setUploadItems(ArrayList<FoldrUploadItem> uploadItems) {
        this.uploadItems = uploadItems;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return uploadItems == null ? 0 : uploadItems.size();
    }

    @Override
    public FoldrUploadItem getItem(int position) {
        return uploadItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FoldrUploadItem item = getItem(position);

        UploadItemRowView rowView;

        // When first entering the view, the view item is null.
        // After that, since we are creating a listview, the old views are passed into here for optimisation
        if (view == null) {
            view = inflater.inflate(R.layout.list_view_upload_item, parent, false);
            rowView = new UploadItemRowView(view);
            // Storing the holder as the tag is what lets the else branch recover it when the
            // ListView hands this row back for reuse.
            view.setTag(rowView);
        } else {
            rowView = (UploadItemRowView) view.getTag();
        }

        // This runs for both new and reused rows, which is why each state method resets every
        // widget it touches.
        rowView.update(item);

        return view;
    }
}
