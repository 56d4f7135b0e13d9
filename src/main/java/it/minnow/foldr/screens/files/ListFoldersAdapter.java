/*
 * Lists a share's entries as rows in which only directories not in the unavailable list are
 * enabled, and other rows are dimmed. setFiles drops hidden entries unless the share shows hidden
 * items, sorts the rest and refreshes the list. Until setFiles is first called the adapter reports
 * no rows. getView reuses row views through a DisplayRow holder kept in each view's tag.
 * DisplayRow shows folders with a folder icon only, and files with a type image, a humanised size
 * and a relative modified time.
 */
package it.minnow.foldr.screens.files;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.joanzapata.iconify.Iconify;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseAdapter;
import it.minnow.foldr.models.FileSortType;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.utils.Humaniser;
import it.minnow.foldr.utils.ViewUtils;

import java.util.ArrayList;

class ListFoldersAdapter extends FoldrBaseAdapter implements ListAdapter {
    private FoldrShare share;
    /**
     * Null until setFiles is first called, which is why getCount and getItem check for null.
     */
    private ArrayList<FoldrFile> files;
    /**
     * Directories in this list are shown disabled; the constructor swaps a null argument for an
     * empty list, so getView can call contains on it without a check.
     */
    private ArrayList<FoldrFile> unavailableFolders;
    private Activity activity;
    private LayoutInflater inflater;

    ListFoldersAdapter(Activity activity, FoldrShare share, ArrayList<FoldrFile> unavailableFolders) {
        super();
        this.unavailableFolders = unavailableFolders == null
                                            ? new ArrayList<FoldrFile>()
                                            : unavailableFolders;
        this.share = share;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Builds a new list rather than keeping the caller's, so filtering and sorting only touch the
     * adapter's own copy; a null argument leaves an empty list and zero rows.
     */
    public void setFiles(ArrayList<FoldrFile> files) {
        this.files = new ArrayList<>();
        if (files != null) {
            // A null share counts as not showing hidden items, so hidden entries are dropped.
            boolean showHiddenFiles = !(this.share == null) && this.share.isShowHiddenItems();
            for (FoldrFile file : files) {
                if (showHiddenFiles || !file.isHidden()) {
                    this.files.add(file);
                }
            }
            FileSortType.sortFiles(this.activity, false, this.files);
        }
        // Runs even for null input, so the list is redrawn empty rather than left showing old
        // rows.
        this.notifyDataSetChanged();
    }

    public ArrayList<FoldrFile> getFiles() {
        return this.files;
    }

    @Override
    public int getCount() {
        return this.files == null ? 0 : this.files.size();
    }

    @Override
    public FoldrFile getItem(int position) {
        return this.files == null ? null : this.files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the path's hash, so an entry keeps the same id across setFiles calls; two
        // paths with equal hashes share an id.
        return this.getItem(position).getPath().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FoldrFile file = this.getItem(position);
        if (file == null) {
            return null;
        }

        DisplayRow row;
        // First use of a row view: inflate it and store its holder in the tag; recycled views
        // reuse the stored holder and skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.foldr_item_row, parent, false);
            row = new DisplayRow(convertView);
            convertView.setTag(row);
        } else {
            row = (DisplayRow) convertView.getTag();
        }
        // Only directories are enabled, and only if they are not included in unavailableFolders.
        row.update(file, file.isDirectory() && !this.unavailableFolders.contains(file));

        return convertView;
    }

    /**
     * Caches one row's child views, looked up once in the constructor.
     */
    private class DisplayRow {
        private final View view;
        private final TextView fileName;
        private final TextView fileSize;
        private final TextView fileSharedIcon;
        private final ImageView fileTypeImage;
        private final RelativeTimeTextView fileDate;

        DisplayRow(View view) {
            this.view = view;
            this.fileSharedIcon = (TextView) view.findViewById(R.id.foldr_item_row_shared);
            this.fileTypeImage = (ImageView) view.findViewById(R.id.foldr_item_row_icon);
            this.fileName = (TextView) view.findViewById(R.id.foldr_item_row_name);
            this.fileSize = (TextView) view.findViewById(R.id.foldr_item_row_details_size);
            this.fileDate = (RelativeTimeTextView) view.findViewById(R.id.foldr_item_row_details_date);

            // Hide the progress, the ellipsis menu and the header.
            ViewUtils.setVisibility(view, R.id.foldr_item_row_progress_waiting, false);
            ViewUtils.setVisibility(view, R.id.foldr_item_row_progress, false);
            ViewUtils.setVisibility(view, R.id.foldr_item_row_icon_menu, false);
            ViewUtils.setVisibility(view, R.id.foldr_item_row_header, false);
        }

        public void update(FoldrFile file, boolean enabled) {
            // Enabled rows are drawn at full opacity and disabled ones at half.
            view.setEnabled(enabled);
            view.setAlpha((enabled) ? 1.0f : 0.5f);
            view.setClickable(!enabled);
            this.fileName.setText(file.getName());

            if (file.hasSharedLink()) {
                this.fileSharedIcon.setVisibility(View.VISIBLE);
                // Iconify renders the icon markup in the label's text as a glyph.
                Iconify.addIcons(this.fileSharedIcon);
            } else {
                this.fileSharedIcon.setVisibility(View.GONE);
            }

            if (file.isDirectory()) {
                this.updateFolderView();
            } else {
                this.updateFileView(file);
            }
        }

        /**
         * Hides size and date explicitly, because a recycled row may still show them from a file
         * it displayed before.
         */
        private void updateFolderView() {
            this.fileSize.setVisibility(View.GONE);
            this.fileDate.setVisibility(View.GONE);
            this.fileTypeImage.setImageResource(R.drawable.folder);
        }

        private void updateFileView(FoldrFile file) {
            // The type image comes from the base adapter's updateImageForFile, given this
            // adapter's activity and share.
            ListFoldersAdapter.this.updateImageForFile(activity, share, file, fileTypeImage);

            this.fileSize.setVisibility(View.VISIBLE);
            this.fileSize.setText(Humaniser.stringForBytes(activity, file.getSize()));
            this.fileDate.setVisibility(View.VISIBLE);
            // The view shows the time relative to this reference, in milliseconds taken from the
            // modified date.
            this.fileDate.setReferenceTime(file.getModified().getTime());

            // Pads the localised label with a space on each side, so it reads apart from the
            // relative time that follows it.
            String modified = String.format(" %s ", activity.getString(R.string.MODIFIED));
            this.fileDate.setPrefix(modified);
        }
    }
}
