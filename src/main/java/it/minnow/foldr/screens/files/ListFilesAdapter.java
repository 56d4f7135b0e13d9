/*
 * Backs a folder list by merging upload items, pointer folders (at the root of a share) and files
 * into one sorted list of ListFileItem, and draws each one into a recycled row through the inner
 * FileRow. The adapter keeps shared display state (multi-select and its selection, the active row,
 * a spinner for a loading folder, one download's progress, a timed highlight). FileRow reads that
 * state while binding. The setters that change it call notifyDataSetChanged or
 * notifyDataSetInvalidated so the rows bind again. Uploads report through FoldrUploadItemListener
 * callbacks, while download progress arrives through throttled downloadProgress calls.
 * setRootOfShare must be called before setFiles for pointer folders to be listed.
 */
package it.minnow.foldr.screens.files;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.joanzapata.iconify.Iconify;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseAdapter;
import it.minnow.foldr.interfaces.FoldrContextMenuInterface;
import it.minnow.foldr.interfaces.FoldrUploadItemListener;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.managers.SharesManager;
import it.minnow.foldr.models.FileSortType;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.models.FoldrUploadItem;
import it.minnow.foldr.models.ListFileItem;
import it.minnow.foldr.utils.FileUtils;
import it.minnow.foldr.utils.Humaniser;
import it.minnow.foldr.utils.IconMap;
import it.minnow.foldr.utils.ViewUtils;
import it.minnow.foldr.utils.mitUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import me.wellelia.circleprogressbarlib.CircleProgressBar;

class ListFilesAdapter extends FoldrBaseAdapter implements ListAdapter, FoldrUploadItemListener {

    private Activity activity;
    private LayoutInflater inflater;
    private FoldrContextMenuInterface listener;
    private ArrayList<ListFileItem> items;
    /**
     * Set by highlightFileWithFilename and cleared by a delayed task; getView matches it by equals
     * and paints that row's background.
     */
    private ListFileItem itemToHighlight;

    private FoldrShare share;
    private ArrayList<FoldrFile> selectedFoldrFiles;
    private boolean multiSelectMode;
    /**
     * Row whose chevron is drawn in the active colour; -1 means none.
     */
    private int activePosition = -1;
    /**
     * Index of the folder row that shows a waiting spinner in place of its menu icon; -1 means
     * none.
     */
    private int loadDirectoryPosition = -1;
    /**
     * -1 hides the menu icon, R.string.fa_trash_o selects a red trash icon, and any other value
     * shows a chevron.
     */
    private int faIconResourceID;
    private boolean isRootOfShare;

    /**
     * Icon text is resolved once here; Iconify.addIcons turns it into a glyph when it is set on a
     * view.
     */
    private String checkmarkIconText;
    private String chevronIconText;
    private String trashIconText;
    private String exclamationIconText;
    private int activeColour;
    private int inactiveColour;
    private int redColour;
    private int amberColour;

    /**
     * Only one download is shown at a time; rows are matched to it by FoldrFile.equals.
     */
    private FoldrFile downloadFile;
    /**
     * Percent of the current download; 0 shows the "preparing" spinner instead of the circle.
     */
    private int downloadProgress;
    private long downloadedBytes;
    /**
     * Time of the last intermediate download update that was let through.
     */
    private Date lastUpdate = new Date();
    /**
     * An intermediate update is dropped if it comes 350 ms or less after the last accepted one.
     * For example, after one accepted at t=1000, an update at 1300 (300 ms) is dropped and one at
     * 1400 (400 ms) is accepted, so lastUpdate becomes 1400.
     */
    private static final int DownloadRefreshMinimumPeriodMS = 350;

    private static final int MillisecondsToHighlightFile = 750;

    /**
     * Colours and icon strings are read from resources once, here, and not again per bind.
     */
    ListFilesAdapter(Activity activity, FoldrContextMenuInterface listener, FoldrShare share, int iconResourceID) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.listener = listener;
        this.share = share;
        this.faIconResourceID = iconResourceID;
        this.selectedFoldrFiles = new ArrayList<>();
        this.checkmarkIconText = activity.getString(R.string.fa_check_circle_o);
        this.chevronIconText = activity.getString(R.string.fa_chevron_circle_down);
        this.trashIconText = activity.getString(R.string.fa_trash_o);
        this.exclamationIconText = activity.getString(R.string.fa_exclamation_circle);
        this.amberColour = activity.getResources().getColor(R.color.amber);
        this.redColour = activity.getResources().getColor(R.color.red);
        this.inactiveColour = activity.getResources().getColor(R.color.light_grey);
        this.activeColour = activity.getResources().getColor(R.color.button_blue);
    }

    /**
     * Read only by setFiles, so it takes effect on the next call to it.
     */
    void setRootOfShare(boolean isRoot) {
        this.isRootOfShare = isRoot;
    }

    void setActivePosition(int activePosition) {
        this.activePosition = activePosition;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list and not a copy. setMultiSelectMode replaces it, so a reference taken
     * earlier keeps the old selection.
     */
    ArrayList<FoldrFile> getSelectedFoldrFiles() {
        return selectedFoldrFiles;
    }

    /**
     * Builds the list with uploads first, then pointer folders, then files, and refresh then sorts
     * it. The directory spinner is reset because the old indices no longer match the new rows. The
     * adapter registers as a listener on each upload item, so their progress rebinds the list.
     */
    void setFiles(ArrayList<FoldrFile> foldrFiles, ArrayList<FoldrUploadItem> foldrUploadItems, boolean sortDescending) {
        loadDirectoryPosition = -1;
        items = new ArrayList<>();
        // A null upload list simply means no upload rows.
        boolean hasUploadItems = foldrUploadItems != null;
        if (hasUploadItems)
            for (FoldrUploadItem foldrUploadItem : foldrUploadItems) {
                items.add(new ListFileItem(foldrUploadItem));
                foldrUploadItem.addListener(this);
        }
        if (isRootOfShare) {
            // Add pointer folders, if any
            for (FoldrShare fs : share.getPointers()) {
                for (FoldrShare foundFs : SharesManager.getShares()) {
                    if (fs.getId() == foundFs.getId()) {
                        FoldrFile foldrFile = new FoldrFile(fs);
                        items.add(new ListFileItem(foldrFile));
                        break;
                    }
                }
            }
        }

        // Hidden files are skipped unless a share exists and allows them, so a null share hides
        // them.
        boolean showHidden = share != null && share.isShowHiddenItems();
        if (foldrFiles != null) {
            for (FoldrFile foldrFile : foldrFiles) {
                if (!showHidden && foldrFile.isHidden())
                    continue;
                ListFileItem item = new ListFileItem(foldrFile);
                // Uses ListFileItem.equals, so a file equal to an item already added is not listed
                // twice.
                if (!items.contains(item))
                    items.add(item);
            }
        }
        refresh(sortDescending);
    }

    // Upload listeners
    @Override
    public void onProgress(final FoldrUploadItem foldrUploadItem, long transferredBytes, long totalBytes) {
        notifyDataSetChanged();
    }

    @Override
    public void onUploaded(FoldrUploadItem foldrUploadItem) {
        notifyDataSetChanged();
    }

    @Override
    public void onError(FoldrUploadItem foldrUploadItem, Exception exception) {
        notifyDataSetChanged();
    }

    @Override
    public void refresh(boolean sortDescending) {
        super.refresh(sortDescending);
        FileSortType.sortFileItems(activity, sortDescending, items);
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        ListFileItem item = getItem(position);
        if (item == null) return false;
        if (multiSelectMode) {
            return (item.getFoldrFile() != null);
        }
        return true;
    }

    /**
     * Any change of mode empties the selection.
     */
    void setMultiSelectMode(boolean isSelected) {
        multiSelectMode = isSelected;
        selectedFoldrFiles = new ArrayList<>();
        notifyDataSetInvalidated();
    }

    /**
     * Passing null clears the download. Progress starts at 0 so the row shows "preparing" until a
     * nonzero update arrives.
     */
    void setDownloadFile(FoldrFile foldrFile) {
        downloadFile = foldrFile;
        downloadProgress = 0;
        downloadedBytes = 0;
        notifyDataSetChanged();
    }

    FoldrFile getDownloadFile() {
        return downloadFile;
    }

    /**
     * A progress of 100 skips the throttle so the final state is never dropped. Once the stored
     * progress reaches 100, later calls are ignored until setDownloadFile resets it. Calls for a
     * file other than downloadFile change nothing shown, though an accepted one still moves
     * lastUpdate. foldrFile must not be null, as equals is called on it.
     */
    void downloadProgress(FoldrFile foldrFile, int progress, long downloadedBytes) {
        if (progress < 100) {
            // Throttle intermediate updates; the final one always goes through
            Date now = new Date();
            long msSinceLastUpdate = now.getTime() - lastUpdate.getTime();
            if (msSinceLastUpdate <= DownloadRefreshMinimumPeriodMS) return;
            lastUpdate = now;
        }
        if (this.downloadProgress < 100 && foldrFile.equals(this.downloadFile)) {
            this.downloadProgress = progress;
            this.downloadedBytes = downloadedBytes;
            notifyDataSetChanged();
        }
    }

    /**
     * Clears both the folder spinner and the download; setDownloadFile does the notify.
     */
    void stopAllProgressBars() {
        loadDirectoryPosition = -1;
        setDownloadFile(null);
    }

    /**
     * True while a download or a folder load is being shown.
     */
    boolean isItemInProgress() {
        return downloadFile != null || loadDirectoryPosition != -1;
    }

    /**
     * Pass -1 to clear the spinner.
     */
    void setLoadDirectoryPosition(int position) {
        loadDirectoryPosition = position;
        notifyDataSetChanged();
    }

    // Adaptor
    @Override
    public int getCount() {
        // Zero until setFiles has built the list.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public ListFileItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from hashCode, so two items can share one; it is 0 for a null item.
        ListFileItem listFileItem = getItem(position);
        return listFileItem == null ? 0 : listFileItem.hashCode();
    }

    /**
     * Later rows shift up by one, while activePosition and loadDirectoryPosition keep their old
     * indices.
     */
    public void remove(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Removal builds a new wrapper, so it relies on ListFileItem.equals matching the stored item.
     */
    public void remove(FoldrFile foldrFile) {
        remove(new ListFileItem(foldrFile));
    }

    public void remove(FoldrUploadItem foldrUploadItem) {
        remove(new ListFileItem(foldrUploadItem));
    }

    private void remove(ListFileItem listFileItem) {
        items.remove(listFileItem);
        notifyDataSetChanged();
    }

    void onMultiItemSelected(int position) {
        toggleSelectedItem(position);
    }

    /**
     * Upload rows have no FoldrFile and are ignored; files are added or removed by equals.
     */
    private void toggleSelectedItem(int position) {
        final ListFileItem listFileItem = getItem(position);
        if (listFileItem == null)
            return;

        final FoldrFile foldrFile = listFileItem.getFoldrFile();
        if (foldrFile == null)
            return;

        if (selectedFoldrFiles.contains(foldrFile)) {
            selectedFoldrFiles.remove(foldrFile);
        } else {
            selectedFoldrFiles.add(foldrFile);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ListFileItem item = getItem(position);
        if (item == null) return null;
        FileRow row;
        if (view == null) {
            view = inflater.inflate(R.layout.foldr_item_row, parent, false);
            row = new FileRow(view);
            view.setTag(row);
        } else {
            row = (FileRow) view.getTag();
        }

        row.update(item, position);

        // The click listener captures this position, so it is set again on every bind, also during
        // a download, as a recycled view may now show another row.
        TextView menuIcon = (TextView) view.findViewById(R.id.foldr_item_row_icon_menu);
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (multiSelectMode) {
                    toggleSelectedItem(position);
                } else if (listener != null) {
                    Logger.d("Foldr", "Tapped item: " + position);
                    listener.showItemMenu(position);
                }
            }
        });

        // Both branches set a background, so a recycled view never keeps an old highlight.
        if (item.equals(itemToHighlight)) {
            view.setBackgroundResource(R.color.button_light_blue);
        } else {
            view.setBackgroundResource(R.color.white);
        }

        return view;
    }

    /**
     * Holds one row's child views, looked up once when the view is inflated, and reads the
     * adapter's fields each time it binds.
     */
    private class FileRow {
        private final ImageView fileTypeImage;
        private final TextView fileSharedIcon;
        private final TextView fileName;
        private final TextView fileSize;
        /**
         * The default size colours are saved before any amber or red is applied, so update can
         * restore them.
         */
        private final ColorStateList fileSizeColours;
        private final RelativeTimeTextView fileDate;
        private final ProgressBar fileProgressWaiting;
        private final CircleProgressBar fileProgress;
        private final TextView fileMenuIcon;

        FileRow(View view) {
            fileTypeImage = (ImageView) view.findViewById(R.id.foldr_item_row_icon);
            fileSharedIcon = (TextView) view.findViewById(R.id.foldr_item_row_shared);
            fileName = (TextView) view.findViewById(R.id.foldr_item_row_name);
            fileSize = (TextView) view.findViewById(R.id.foldr_item_row_details_size);
            fileSizeColours = fileSize.getTextColors();
            fileDate = (RelativeTimeTextView) view.findViewById(R.id.foldr_item_row_details_date);
            fileProgressWaiting = (ProgressBar) view.findViewById(R.id.foldr_item_row_progress_waiting);
            fileProgress = (CircleProgressBar) view.findViewById(R.id.foldr_item_row_progress);
            fileMenuIcon = (TextView) view.findViewById(R.id.foldr_item_row_icon_menu);
            // The header section of the row layout is hidden once, at inflation.
            ViewUtils.setVisibility(view, R.id.foldr_item_row_header, false);
        }

        public void update(ListFileItem item, int position) {
            // A recycled row may still have the colour of a cancelled or failed upload.
            fileSize.setTextColor(fileSizeColours);
            if (item.getFoldrFile() != null) {
                update(item.getFoldrFile(), position);

            } else if (item.getFoldrUploadItem() != null) {
                update(item.getFoldrUploadItem(), position);
            }
        }

        public void update(FoldrFile foldrFile, int position) {
            // Iconify is applied each time so the icon text shows as a glyph.
            if (foldrFile.hasSharedLink()) {
                fileSharedIcon.setVisibility(View.VISIBLE);
                Iconify.addIcons(fileSharedIcon);
            } else {
                fileSharedIcon.setVisibility(View.GONE);
            }

            if (foldrFile.isDirectory()) {
                updateFolderView(foldrFile, position);

            } else {
                updateFileView(foldrFile, position);
            }
        }

        /**
         * Folders show neither size nor date. While the folder is loading, the spinner replaces
         * the menu icon.
         */
        private void updateFolderView(FoldrFile foldrFile, int position) {
            fileName.setText(foldrFile.getName());
            if (foldrFile.isPointer()) {
                String pointerIcon = foldrFile.getPointerIcon();
                // Falls back to the plain folder drawable when IconMap has no icon for the
                // pointer's icon name.
                Integer resourceId = IconMap.getFolderIcon(pointerIcon);
                fileTypeImage.setImageResource(resourceId != null ? resourceId : R.drawable.folder);
            } else {
                fileTypeImage.setImageResource(R.drawable.folder);
            }
            fileSize.setVisibility(View.GONE);
            fileDate.setVisibility(View.GONE);
            fileProgress.setVisibility(View.GONE);
            if (position == loadDirectoryPosition) {
                fileProgressWaiting.setVisibility(View.VISIBLE);
                fileMenuIcon.setVisibility(View.GONE);
            } else {
                fileProgressWaiting.setVisibility(View.GONE);
                updateMenuIcon(foldrFile, position);
            }
        }

        /**
         * Three states: the downloading file at progress 0 shows a spinner and "preparing", above
         * 0 it shows the circle and the bytes so far, and any other file shows its details and
         * menu icon.
         */
        private void updateFileView(FoldrFile foldrFile, int position) {
            fileName.setText(foldrFile.getName());
            updateImageForFile(activity, share, foldrFile, fileTypeImage);
            if (foldrFile.equals(downloadFile)) {
                fileSize.setVisibility(View.VISIBLE);
                fileDate.setVisibility(View.GONE);
                fileMenuIcon.setVisibility(View.GONE);
                if (downloadProgress == 0) {
                    fileProgressWaiting.setVisibility(View.VISIBLE);
                    fileProgress.setVisibility(View.GONE);
                    fileSize.setText(activity.getString(R.string.PREPARING));
                } else {
                    fileProgressWaiting.setVisibility(View.GONE);
                    fileProgress.setVisibility(View.VISIBLE);
                    fileProgress.setProgress(downloadProgress);
                    // The "item" key in DOWNLOADED_ITEM is replaced by the downloaded byte count
                    // in readable form.
                    String format = LocaliseManager.LocaliseUsingKeyValue(activity,
                            R.string.DOWNLOADED_ITEM, "item", Humaniser.stringForBytes(activity, downloadedBytes));
                    fileSize.setText(format);
                }
            } else {

                // With a size, the date's prefix has a leading space to sit after the size text.
                // For a zero-size file only the date is shown, and the prefix has no leading
                // space.
                if (foldrFile.getSize() > 0) {
                    fileSize.setVisibility(View.VISIBLE);
                    fileSize.setText(Humaniser.stringForBytes(activity, foldrFile.getSize()));
                    fileDate.setVisibility(View.VISIBLE);
                    fileDate.setReferenceTime(foldrFile.getModified().getTime());
                    String modifiedPrefix = String.format(" %s ", activity.getString(R.string.MODIFIED));
                    fileDate.setPrefix(modifiedPrefix);
                } else {
                    fileSize.setVisibility(View.GONE);
                    fileDate.setVisibility(View.VISIBLE);
                    fileDate.setReferenceTime(foldrFile.getModified().getTime());
                    String modifiedPrefix = String.format("%s ", activity.getString(R.string.MODIFIED));
                    fileDate.setPrefix(modifiedPrefix);
                }
                fileProgressWaiting.setVisibility(View.GONE);
                fileProgress.setVisibility(View.GONE);
                updateMenuIcon(foldrFile, position);
            }
        }

        /**
         * In multi-select, a selected file shows the checkmark and any other row hides the icon.
         * Otherwise the icon is hidden if faIconResourceID is -1, there is no listener, or the
         * listener returns no options for this position. The listener is asked on every bind.
         */
        private void updateMenuIcon(FoldrFile foldrFile, int position) {
            boolean hide;
            if (multiSelectMode) {
                if (foldrFile != null && selectedFoldrFiles.contains(foldrFile)) {
                    updateMenuIcon(checkmarkIconText, activeColour);
                } else {
                    fileMenuIcon.setVisibility(View.GONE);
                    fileMenuIcon.setTextColor(inactiveColour);
                }
            } else {
                hide = faIconResourceID == -1 || listener == null;
                if (!hide) {
                    ArrayList<FoldrMenuItem> options = listener.optionsForItem(position);
                    hide = options == null || options.size() == 0;
                }
                if (hide)
                    fileMenuIcon.setVisibility(View.GONE);
                else if (faIconResourceID == R.string.fa_trash_o) {
                    updateMenuIcon(trashIconText, redColour);
                } else {
                    updateMenuIcon(chevronIconText, position == activePosition ? activeColour : inactiveColour);
                }
            }
        }

        /**
         * The text is set before addIcons so the new icon is the one converted.
         */
        private void updateMenuIcon(String icon, int colour) {
            fileMenuIcon.setText(icon);
            fileMenuIcon.setTextColor(colour);
            Iconify.addIcons(fileMenuIcon);
            fileMenuIcon.setVisibility(View.VISIBLE);
        }

        /**
         * States are checked in a fixed order: cancelled, failed, completed, waiting, otherwise in
         * progress. An item that is both cancelled and failed shows as cancelled.
         */
        public void update(FoldrUploadItem foldrUploadItem, int position) {
            fileName.setText(foldrUploadItem.getFileName());
            fileSharedIcon.setVisibility(View.GONE);
            updateUploadImage(foldrUploadItem, fileTypeImage);

            if (foldrUploadItem.isCanceled()) {
                fileSize.setVisibility(View.VISIBLE);
                fileSize.setText(activity.getString(R.string.CANCELLED));
                fileSize.setTextColor(amberColour);
                fileDate.setVisibility(View.GONE);
                fileProgressWaiting.setVisibility(View.GONE);
                fileProgress.setVisibility(View.GONE);
                // Cancelled rows use amber for both the text and the exclamation icon; failed rows
                // use red.
                updateMenuIcon(exclamationIconText, amberColour);

            } else if (foldrUploadItem.isFailed()) {
                fileSize.setVisibility(View.VISIBLE);
                fileSize.setText(activity.getString(R.string.UPLOAD_FAILED));
                fileSize.setTextColor(redColour);
                fileDate.setVisibility(View.GONE);
                fileProgressWaiting.setVisibility(View.GONE);
                fileProgress.setVisibility(View.GONE);
                updateMenuIcon(exclamationIconText, redColour);

            } else if (foldrUploadItem.isCompleted()) {
                fileSize.setVisibility(View.VISIBLE);
                fileSize.setText(Humaniser.stringForBytes(activity, foldrUploadItem.getFinishedFileSize()));
                fileDate.setVisibility(View.VISIBLE);
                // The date counts from the time of binding, so each rebind resets it to now.
                fileDate.setReferenceTime(new Date().getTime());
                String modifiedPrefix = String.format(" %s ", activity.getString(R.string.MODIFIED));
                fileDate.setPrefix(modifiedPrefix);
                fileProgressWaiting.setVisibility(View.GONE);
                fileProgress.setVisibility(View.GONE);

            } else if (foldrUploadItem.isWaitingForUpload()) {
                fileSize.setVisibility(View.VISIBLE);
                fileDate.setVisibility(View.GONE);
                fileMenuIcon.setVisibility(View.GONE);
                fileProgressWaiting.setVisibility(View.VISIBLE);
                fileProgress.setVisibility(View.GONE);
                fileSize.setText(activity.getString(R.string.PENDING));

            } else {
                fileSize.setVisibility(View.VISIBLE);
                fileDate.setVisibility(View.GONE);
                fileMenuIcon.setVisibility(View.GONE);
                fileProgressWaiting.setVisibility(View.GONE);
                fileProgress.setVisibility(View.VISIBLE);
                // The circle takes the upload's own percent, while the text shows bytes sent of
                // total.
                fileProgress.setProgress(foldrUploadItem.getProgressPercent());
                // The "progress" and "total" keys are filled into UPLOADED_PROGRESS_OF_TOTAL.
                HashMap<String, String> substitutions = new HashMap<>();
                substitutions.put("progress", Humaniser.stringForBytes(activity, foldrUploadItem.getCurrentFileSize()));
                substitutions.put("total", Humaniser.stringForBytes(activity, foldrUploadItem.getFinishedFileSize()));
                String progress = LocaliseManager.LocaliseUsingDictionary(activity,
                        R.string.UPLOADED_PROGRESS_OF_TOTAL, substitutions);
                fileSize.setText(progress);
            }

            // This runs after every branch above but the cancelled and failed ones, which keep
            // their exclamation icon. It is passed a null file, so an upload row never shows the
            // selection checkmark.
            if (!foldrUploadItem.isFailed())
                updateMenuIcon((FoldrFile) null, position);
        }
        /**
         * Picks an icon by file extension and falls back to the generic file drawable when there
         * is no extension or no mapped icon.
         */
        private void updateUploadImage(FoldrUploadItem foldrUploadItem, ImageView imageView) {
            String fileExtension = FileUtils.getFileExtension(foldrUploadItem.getFileName());
            if (!TextUtils.isEmpty(fileExtension)) {
                Integer resourceId = IconMap.getFileIcon(fileExtension);
                if (resourceId != null) {
                    imageView.setImageResource(resourceId);
                    return;
                }
            }
            imageView.setImageResource(R.drawable.file);
        }
    }

    /**
     * A null name clears any highlight and returns -1. Otherwise the first file with that exact
     * name is highlighted and its position returned, or -1 if none matches. The delayed task
     * clears whatever highlight is present when it runs, including one set by a later call.
     */
    int highlightFileWithFilename(String filename) {
        if (filename == null) {
            if (itemToHighlight != null) {
                itemToHighlight = null;
                notifyDataSetChanged();
            }
            return -1;
        }

        // Cleared first, so a lookup that fails leaves no old item recorded.
        itemToHighlight = null;
        int position = positionOfFileWithFilename(filename);
        if (position == -1) {
            Logger.d("ListFiles", "Could not find position of item to be highlighted");
            return -1;
        }
        itemToHighlight = getItem(position);
        notifyDataSetChanged();

        mitUtils.runAfterDelay(true, MillisecondsToHighlightFile, new Runnable() {
            @Override
            public void run() {
                itemToHighlight = null;
                notifyDataSetChanged();
            }
        });
        return position;
    }

    /**
     * Linear search with case-sensitive equals. Upload rows are skipped and the first match wins.
     */
    private int positionOfFileWithFilename(String filename) {
        for (int i = 0; i < getCount(); i++) {
            ListFileItem listFileItem = getItem(i);
            if (listFileItem == null) continue;

            FoldrFile foldrFile = listFileItem.getFoldrFile();
            if (foldrFile != null && foldrFile.getName().equals(filename)) {
                Logger.d("ListFiles", "Found position of: '" + filename + "' == '" + i + "'");
                return i;
            }
        }
        return -1;
    }
}
