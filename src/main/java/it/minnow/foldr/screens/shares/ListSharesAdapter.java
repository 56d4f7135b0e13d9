/*
 * Turns a list of FoldrShare models into ListView rows, wrapping each share that is valid and not
 * hidden in a ShareItem. Each row view carries a ShareRow tag that caches its child views, so a
 * recycled row is refilled by update without repeating the lookups. Taps go to an optional
 * FoldrListSharesListener according to the item's type. One share can be marked as selected, which
 * shows a waiting spinner on its row. Replacing the shares or the selection rebuilds that state
 * and calls notifyDataSetChanged so the list redraws.
 */
package it.minnow.foldr.screens.shares;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseAdapter;
import it.minnow.foldr.interfaces.FoldrListSharesListener;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.utils.IconMap;
import it.minnow.foldr.utils.ViewUtils;

import java.util.ArrayList;

class ListSharesAdapter extends FoldrBaseAdapter implements ListAdapter {
    private LayoutInflater inflater;
    /**
     * Replaced by a fresh list on every setShares call, and never null after construction.
     */
    private ArrayList<ShareItem> shareItems;
    private FoldrListSharesListener listener = null;
    /**
     * The share whose row shows the waiting spinner, or null for none; matching uses equals, so an
     * equal but different instance also matches.
     */
    private FoldrShare selectedShare;

    private enum ShareItemType {
        ShareTypeShare,
        ShareTypeHeader;
    }

    ListSharesAdapter(Activity activity, ArrayList<FoldrShare> shares) {
        this.inflater = LayoutInflater.from(activity);
        this.selectedShare = null;
        initialiseShareItems(shares);
    }

    public void setListener(FoldrListSharesListener listener) {
        this.listener = listener;
    }

    void setSelectedShare(FoldrShare selectedShare) {
        this.selectedShare = selectedShare;
        // getView reads the selection when it draws the spinner, so the list has to redraw.
        notifyDataSetChanged();
    }

    void setShares(ArrayList<FoldrShare> shares) {
        initialiseShareItems(shares);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.shareItems.size();
    }

    @Override
    public ShareItem getItem(int position) {
        return this.shareItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ShareItem item = getItem(position);

        ShareRow row;
        // A null convertView means a new row, so it is inflated and its ShareRow cached in the
        // tag; otherwise the cached holder of the recycled view is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.foldr_item_row, viewGroup, false);
            row = new ShareRow(convertView);
            convertView.setTag(row);
        } else {
            row = (ShareRow)convertView.getTag();
        }
        row.update(item);

        if (this.listener != null) {

            // The click listener is set again on every call because a recycled view may have shown
            // another item; each click reads the item captured for this position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (item.getShareItemType()) {
                        case ShareTypeShare:
                            listener.onTappedShare(item.getShare());
                            break;
                        case ShareTypeHeader:
                            listener.onTappedHeader(item.getText());
                            break;
                    }
                }
            });
        }

        return convertView;
    }

    private void initialiseShareItems(ArrayList<FoldrShare> shares) {
        this.shareItems = new ArrayList<>();

        // A null list gives an empty adapter, as when the share picker creates it before loading;
        // for example, three shares with one hidden give two rows.
        if (shares != null) {
            for (FoldrShare share : shares) {
                if(share.isValid() && !share.isHidden()) {
                    this.shareItems.add(new ShareItem(share));
                }
            }
        }
    }

    private class ShareRow
    {
        private final ImageView rowIconImage;
        private final TextView rowNameTextView;
        private final ProgressBar fileProgressWaiting;
        private final View headerRowView;
        private final View foldrItemRowView;
        private final TextView headerTextView;

        private ShareRow(View rowView) {
            this.rowIconImage = (ImageView) rowView.findViewById(R.id.foldr_item_row_icon);
            this.rowNameTextView = (TextView) rowView.findViewById(R.id.foldr_item_row_name);
            this.fileProgressWaiting = (ProgressBar) rowView.findViewById(R.id.foldr_item_row_progress_waiting);
            this.headerRowView = rowView.findViewById(R.id.foldr_item_row_header);
            this.foldrItemRowView = rowView.findViewById(R.id.foldr_item_row_file);
            this.headerTextView = (TextView) rowView.findViewById(R.id.foldr_item_row_header_text);

            // Shares show no file details, so the file-specific views are always hidden
            ViewUtils.setVisibility(rowView, R.id.foldr_item_row_shared, false);
            ViewUtils.setVisibility(rowView, R.id.foldr_item_row_details_size, false);
            ViewUtils.setVisibility(rowView, R.id.foldr_item_row_details_date, false);
            ViewUtils.setVisibility(rowView, R.id.foldr_item_row_progress, false);
            ViewUtils.setVisibility(rowView, R.id.foldr_item_row_icon_menu, false);
        }

        public void update(ShareItem item) {
            // Picks which of the two layouts inside the same row view is shown; each branch sets
            // both visibilities because a recycled row may still show the other layout.
            if (item.getShareItemType() == ShareItemType.ShareTypeShare) {
                updateShare(item.getShare());
            } else if (item.getShareItemType() == ShareItemType.ShareTypeHeader) {
                updateHeader(item.getText());
            } else {
                updateLink(item);
            }
        }

        private void updateShare(FoldrShare share) {
            headerRowView.setVisibility(View.GONE);
            foldrItemRowView.setVisibility(View.VISIBLE);

            rowNameTextView.setText(share.getName());

            Integer id = IconMap.getFolderIcon(share.getIcon());
            // Falls back to the generic folder drawable when the share's icon has no mapped
            // resource.
            this.rowIconImage.setImageResource(id != null ? id : R.drawable.folder);

            // Only the selected share's row shows the spinner; the else branch clears it on
            // recycled rows.
            if (share.equals(selectedShare)) {
                this.fileProgressWaiting.setVisibility(View.VISIBLE);
            } else {
                this.fileProgressWaiting.setVisibility(View.GONE);
            }
        }

        private void updateHeader(String text) {
            headerRowView.setVisibility(View.VISIBLE);
            foldrItemRowView.setVisibility(View.GONE);
            headerTextView.setText(text);
        }

        private void updateLink(ShareItem item) {
            headerRowView.setVisibility(View.GONE);
            foldrItemRowView.setVisibility(View.VISIBLE);
            rowNameTextView.setText(item.getText());
            this.rowIconImage.setImageResource(R.drawable.folder_remote);
            fileProgressWaiting.setVisibility(View.GONE);
        }
    }

    private class ShareItem {
        private FoldrShare share;
        private String text;
        /**
         * Fixed by whichever constructor ran, so a share item has null text and a header item has
         * a null share.
         */
        private final ShareItemType shareItemType;

        ShareItem(FoldrShare share) {
            this.shareItemType = ShareItemType.ShareTypeShare;
            this.share = share;
        }

        ShareItem(String text) {
            this.shareItemType = ShareItemType.ShareTypeHeader;
            this.text = text;
        }

        ShareItemType getShareItemType() { return this.shareItemType; }
        FoldrShare getShare() { return this.share; }
        String getText() { return this.text; }
    }
}
