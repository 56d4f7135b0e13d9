package it.minnow.foldr.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.minnow.foldr.R;
import it.minnow.foldr.cache.ThumbnailsCache;
import it.minnow.foldr.interfaces.FoldrLoadImageHandler;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.utils.IconMap;

/**
 * Base for the app's list adapters. Subclasses supply the rows; this class adds the shared
 * file-icon and thumbnail handling.
 */
public abstract class FoldrBaseAdapter extends BaseAdapter {

    /**
     * Redraws the rows. Subclasses that keep their rows sorted re-sort them here.
     */
    public void refresh(boolean sortDescending) {
        notifyDataSetChanged();
    }

    /**
     * Shows the icon for the file's extension, or the generic file icon, straight away. When the
     * share has thumbnails enabled and the file is a thumbnail type, the thumbnail replaces the
     * icon once it loads. A null share shows the icon only.
     */
    protected void updateImageForFile(final Activity activity, FoldrShare share, final FoldrFile file, final ImageView imageView) {
        String extension = file.getExtension();
        Integer iconId = TextUtils.isEmpty(extension) ? null : IconMap.getFileIcon(extension);
        imageView.setImageResource(iconId != null ? iconId : R.drawable.file);

        // Rows are recycled and redrawn. The view keeps the file it shows and the icon it was given
        // for it; a thumbnail shows while both still stand, even if this call's icon was replaced by
        // a redraw of the same file. A folder or upload row's setImageResource replaces the icon.
        imageView.setTag(new Pair<>(file, imageView.getDrawable()));

        if (share == null || !share.isThumbnailsEnabled() || !file.isThumbnailType()) {
            return;
        }

        ThumbnailsCache.getBitmapForFile(activity, file, new FoldrLoadImageHandler() {
            @Override
            public void onSuccess(final Bitmap bitmap, boolean fromCache) {
                if (bitmap == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Pair<?, ?> shown = (Pair<?, ?>) imageView.getTag();
                        if (shown.first == file && shown.second == imageView.getDrawable()) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }

            @Override
            public void onError(int statusCode, Exception error) {
                // The icon set above stays in place.
            }
        });
    }
}
