/*
 * Backs the search results list: one row per FoldrFile, plus an optional trailing "more" row when
 * showMoreButton is set. One file at a time can be the download file, and its row swaps the menu
 * icon and modified time for a circular progress bar and a downloaded-size line. Progress reports
 * are throttled so the list redraws at most about every 350 ms until completion. An active
 * position tints one row's menu icon, and every setter calls notifyDataSetChanged so the list
 * rebinds.
 */
package it.minnow.foldr.screens.search;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.joanzapata.iconify.Iconify;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseAdapter;
import it.minnow.foldr.interfaces.FoldrContextMenuInterface;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.utils.Humaniser;
import it.minnow.foldr.utils.IconMap;

import java.util.ArrayList;
import java.util.Date;

import me.wellelia.circleprogressbarlib.CircleProgressBar;

public class SearchResultsAdapter extends FoldrBaseAdapter implements ListAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<FoldrFile> files;
    private FoldrContextMenuInterface listener;
    private View.OnClickListener moreButtonListener;
    /**
     * The value -1 means no row is active, since no real position matches it.
     */
    private int activePosition = -1;
    private int activeItemColor;
    private int inactiveItemColor;

    /**
     * Progress reports that arrive within this many milliseconds of the last accepted one are
     * dropped, unless they report 100.
     */
    private static final int DownloadRefreshMinimumPeriodMS = 350;
    private FoldrFile downloadFile;
    private int downloadProgress = 0;
    private long downloadedBytes = 0;
    /**
     * Starting at construction time means any partial progress reported within 350 ms of creating
     * the adapter is skipped.
     */
    private Date lastUpdate = new Date();

    private boolean showMoreButton = false;

    SearchResultsAdapter(Activity activity, FoldrContextMenuInterface listener, View.OnClickListener moreButtonListener) {
        this.activity = activity;
        this.listener = listener;
        this.moreButtonListener = moreButtonListener;
        this.activeItemColor = activity.getResources().getColor(R.color.button_blue);
        this.inactiveItemColor = activity.getResources().getColor(R.color.light_grey);
        this.inflater = LayoutInflater.from(activity);
    }

    void setFiles(ArrayList<FoldrFile> files) {
        // Clearing the list also drops the more row, so getCount returns 0 rather than showing a
        // lone button.
        if (files == null)
            showMoreButton = false;
        this.files = files;
        notifyDataSetChanged();
    }

    /**
     * With no current list, moreFiles becomes the list itself; otherwise its items are appended to
     * the existing list.
     */
    void addFiles(ArrayList<FoldrFile> moreFiles) {
        if (files == null)
            setFiles(moreFiles);
        else {
            files.addAll(moreFiles);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        if (files == null)
            return 0;
        // For example, 20 results with the more row shown give a count of 21, and position 20 is
        // the button.
        return files.size() + (showMoreButton ? 1 : 0);
    }

    @Override
    public FoldrFile getItem(int position) {
        // The position just past the last file is the more row, and getView relies on this null to
        // recognise it.
        if (position >= files.size())
            return null;
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FoldrFile file = getItem(position);
        // The more row is inflated fresh on every call and is never given a ResultsViewRow tag.
        if (file == null) {
            View moreView = inflater.inflate(R.layout.more_button_layout, parent, false);

            Button moreButton = moreView.findViewById(R.id.more_button);
            if (moreButton != null)
                moreButton.setOnClickListener(moreButtonListener);

            return moreView;
        }

        View view;
        ResultsViewRow viewRow;
        // A FrameLayout convertView is taken to be a recycled more row, which has no
        // ResultsViewRow tag, so a new result row is inflated instead.
        if (convertView == null || convertView instanceof FrameLayout) {
            view = inflater.inflate(R.layout.search_results_row, parent, false);
            viewRow = new ResultsViewRow(view);
            view.setTag(viewRow);
        } else {
            view = convertView;
            viewRow = (ResultsViewRow) view.getTag();
        }

        viewRow.update(file, position);

        TextView tvMenu = view.findViewById(R.id.search_results_icon_menu);
        // The listener is replaced on every bind so it reports the row's current position rather
        // than the position the view was recycled from.
        tvMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showItemMenu(position);
            }
        });

        return view;
    }

    void setShowMoreButton(boolean showMoreButton) {
        this.showMoreButton = showMoreButton;
        notifyDataSetChanged();
    }

    // Set the active item from its position from the adapter
    void setActivePosition(int position) {
        this.activePosition = position;
        notifyDataSetChanged();
    }

    void setDownloadFile(FoldrFile file) {
        downloadFile = file;
        downloadProgress = 0;
        downloadedBytes = 0;
        notifyDataSetChanged();
    }

    FoldrFile getDownloadFile() { return downloadFile; }

    /**
     * A partial update (progress below 100) is dropped if it comes within 350 ms of the last
     * accepted one; for example, reports at 200 ms and 340 ms are ignored and one at 400 ms is
     * kept. A report of 100 always passes. Once the stored progress reaches 100, later reports are
     * ignored until setDownloadFile resets it, and reports for any other file never change the
     * display, although they can still move lastUpdate.
     */
    void downloadProgress(FoldrFile file, int progress, long bytes) {
        if (progress < 100) {
            Date now = new Date();
            long msSince = now.getTime() - lastUpdate.getTime();
            if (msSince <= DownloadRefreshMinimumPeriodMS)
                return;

            lastUpdate = now;
        }
        if (downloadProgress < 100 && file.equals(downloadFile)) {
            downloadProgress = progress;
            downloadedBytes = bytes;
            notifyDataSetChanged();
        }
    }

    private class ResultsViewRow {
        ImageView ivFileIcon;
        TextView tvFileName;
        TextView tvFileInfo;
        TextView tvMenuIcon;
        RelativeTimeTextView rttModified;
        CircleProgressBar circleProgressBar;

        ResultsViewRow(View view) {
            this.ivFileIcon = view.findViewById(R.id.search_results_file_icon);
            this.tvFileName = view.findViewById(R.id.search_results_file_name);
            this.tvFileInfo = view.findViewById(R.id.search_results_file_info);
            this.rttModified = view.findViewById(R.id.search_results_modified);
            this.tvMenuIcon = view.findViewById(R.id.search_results_icon_menu);
            this.circleProgressBar = view.findViewById(R.id.search_results_item_progress);
        }

        /**
         * The download file's row shows progress and a localised downloaded-bytes line with its
         * menu hidden; every other row shows size, relative modified time and a menu icon tinted
         * by activePosition.
         */
        public void update(FoldrFile file, int position) {
            tvFileName.setText(file.getName());

            updateFileIcon(file);

            if (file.equals(downloadFile)) {
                tvMenuIcon.setVisibility(View.GONE);
                rttModified.setVisibility(View.GONE);
                circleProgressBar.setVisibility(View.VISIBLE);
                circleProgressBar.setProgress(downloadProgress);
                String info = LocaliseManager.LocaliseUsingKeyValue(activity, R.string.DOWNLOADED_ITEM, "item", Humaniser.stringForBytes(activity, downloadedBytes));
                tvFileInfo.setText(info);
            } else {
                tvMenuIcon.setVisibility(View.VISIBLE);
                circleProgressBar.setVisibility(View.GONE);
                tvFileInfo.setText(Humaniser.stringForBytes(activity, file.getSize()));
                rttModified.setVisibility(View.VISIBLE);
                rttModified.setReferenceTime(file.getModified().getTime());
                String prefix = String.format(" %s ", activity.getString(R.string.MODIFIED));
                rttModified.setPrefix(prefix);
                Iconify.addIcons(tvMenuIcon);
                tvMenuIcon.setTextColor(position == activePosition ? activeItemColor : inactiveItemColor);
            }
        }

        /**
         * Files with an empty extension, or one IconMap has no icon for, fall back to the generic
         * file drawable.
         */
        private void updateFileIcon(FoldrFile file) {
            String extension = file.getExtension();
            Integer iconId = null;
            if (!TextUtils.isEmpty(extension))
                iconId = IconMap.getFileIcon(extension);
            if (iconId != null)
                ivFileIcon.setImageResource(iconId);
            else
                ivFileIcon.setImageResource(R.drawable.file);
        }
    }
}
