package it.minnow.foldr.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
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

        // Rows are recycled. Every later setImageResource gives the view a new drawable, whether
        // for another file, a folder or an upload, so a thumbnail arriving after that is dropped.
        final Drawable icon = imageView.getDrawable();

        if (share == null || !share.isThumbnailsEnabled() || !file.isThumbnailType()) {
            return;
        }

        ThumbnailsCache.getBitmapForFile(activity, file, new FoldrLoadImageHandler() {
            @Override
            public void onSuccess(final Bitmap bitmap, boolean isFullSize) {
                if (bitmap == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (imageView.getDrawable() == icon) {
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
