/*
 * Models one entry in a share listing: a server file or folder parsed from JSON, a device file
 * rebuilt from a database row, or a folder that points at another share. parseFiles and
 * filesForDatabaseItems turn batches of JSON items or database rows into lists. The share ID plus
 * the path give each entry its identity for equals and hashCode, and for the scratch paths built
 * by getFullPath and getScratchPath. getThumbnail caches a downloaded bitmap on the object,
 * records the time of each attempt, and uses a locked flag to skip a new download while one is
 * marked running. Parcel support writes and reads the core fields in a fixed order.
 */
package it.minnow.foldr.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.db.FoldrItem;
import it.minnow.foldr.interfaces.FoldrLoadImageHandler;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.utils.FileUtils;
import it.minnow.foldr.utils.JSONUtils;
import it.minnow.foldr.utils.MimeMap;
import it.minnow.foldr.utils.ParcelUtils;

import java.io.File;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoldrFile implements Parcelable {

    /* Five hours in milliseconds */
    private static final long ThumbnailRetryPeriod = 18000000L;

    /**
     * With a non-null share, every item is tied to that share's ID; with null, each item must
     * carry its own "share" object, which is parsed and must be valid. An item that fails any step
     * (not a JSON object, bad share, no name) is logged and skipped, so the list can be shorter
     * than the array. A null array gives an empty list.
     */
    public static ArrayList<FoldrFile> parseFiles(FoldrShare share, JSONArray files) {

        ArrayList<FoldrFile> result = new ArrayList<>();
        if (files == null) {
            return result;
        }

        for (int i = 0; i < files.length(); i++) {
            try {
                // The JSON file item
                JSONObject fileJson = (JSONObject) files.get(i);

                FoldrShare foldrShare = share;
                if (foldrShare == null) {
                    JSONObject shareInfo = JSONUtils.getJSONObject(fileJson, "share");
                    foldrShare = new FoldrShare(shareInfo);

                    if (!foldrShare.isValid()) {
                        throw new Exception("Cannot parse share");
                    }
                }

                // Create the FoldrFile
                FoldrFile foldrFile = new FoldrFile(foldrShare.getId(), fileJson);
                if (!foldrFile.isValid()) {
                    throw new InvalidObjectException("Invalid file in response");
                }

                result.add(foldrFile);

            } catch (Exception ex) {

                // Log
                Logger.e("Foldr", "Failed to retrieve a file item from the response. error: " + ex.getLocalizedMessage());
            }
        }

        return result;
    }

    public static boolean isStreamingAudioType(String mimeType) {
        // This is a substring match, so "audio/mpeg" counts and null never does.
        return mimeType != null && mimeType.contains("audio/");
    }

    /**
     * For example, "video/mp4" gives true, while "video/quicktime" and null give false.
     */
    private static boolean isStreamingVideoType(String mimeType) {
        if (mimeType == null)
            return false;

        // exclude .mov video files (MIME type: video/quicktime)
        return mimeType.contains("video/") && !mimeType.contains("video/quicktime");
    }

    private static boolean isStreamingMediaType(String mimeType) {
        return isStreamingAudioType(mimeType) || isStreamingVideoType(mimeType);
    }

    /**
     * Each row becomes a device-side file. Rows whose share cannot be parsed still appear in the
     * list, marked invalid with share ID -1. A null list gives an empty result.
     */
    public static ArrayList<FoldrFile> filesForDatabaseItems(List<FoldrItem> items) {
        ArrayList<FoldrFile> result = new ArrayList<>();

        if (items != null) {
            for (FoldrItem item : items) {
                FoldrFile file = new FoldrFile(item);
                result.add(file);
            }
        }

        return result;
    }

    /**
     * Android uses this to rebuild objects written by writeToParcel.
     */
    public static final Parcelable.Creator<FoldrFile> CREATOR
            = new Parcelable.Creator<FoldrFile>() {
        public FoldrFile createFromParcel(Parcel in) {
            return new FoldrFile(in);
        }

        public FoldrFile[] newArray(int size) {
            return new FoldrFile[size];
        }
    };

    private long shareId;                   /* The share ID, -1 if no valid share */
    private String name;                    /* The file name */
    private String path;                    /* The folder path to the file */
    private String mimeType;                /* The MIME type */
    private Date modified;                  /* The last modified date time */
    private long size;                      /* The file size */
    private boolean isDirectory;            /* If is a folder or file */
    private boolean isHidden;               /* Indicates if the file is hidden */
    private String linkId;                  /* The shared link id or null */
    private boolean isMyDeviceFile;         /* Indicates if this file is from the device or server share */

    private boolean isValid;            /* Indicates validity of object */
    /**
     * Time of the most recent download attempt, set whether or not the download succeeds; null
     * until the first attempt.
     */
    private Calendar lastDownloadThumbnailTime;
    /**
     * Cached bitmap held only in memory; it is not parcelled, so a rebuilt copy starts without it.
     */
    private Bitmap thumbnail = null;
    private boolean downloadingThumbnail; /* If we are currently downloading the thumbnail */

    private boolean isPointer;              /* Indicates whether this FoldrFile is a pointer to another share */
    private FoldrShare pointerShare;        /* The share pointed to, this is only set if isPointer is true */

    private FoldrFile(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Builds a pointer entry: a directory named after the share, with an empty path and the
     * current time as its modified date. Only this constructor sets isPointer and pointerShare.
     */
    public FoldrFile(FoldrShare share) {
        shareId = share.getId();
        path = "";
        name = share.getName();
        isPointer = true;
        pointerShare = share;

        this.modified = new Date();
        this.isDirectory = true;

        // done
        isValid = true;
    }

    /**
     * The row stores the share as text; if it does not parse as a long, the share ID is -1 and the
     * object is invalid. isMyDeviceFile is true, which keeps isThumbnailType false.
     */
    private FoldrFile(FoldrItem foldrItem) {
        try {
            shareId = Long.parseLong(foldrItem.getServerShare());
        } catch (Exception ex) {
            Logger.e("Foldr", "FoldrItem does not have a valid share!", ex);

            shareId = -1;
        }

        this.path = foldrItem.getPath();
        this.size = foldrItem.getSize();
        this.name = foldrItem.getName();
        this.modified = JSONUtils.getDate(foldrItem.getModified());
        this.mimeType = foldrItem.getMimeType();
        this.isDirectory = foldrItem.isDirectory();
        this.isHidden = foldrItem.isHidden();
        this.linkId = null;
        this.isMyDeviceFile = true;

        // done
        isValid = shareId != -1;
    }

    /**
     * Reads the fields from one JSON listing item; only a missing name makes the object invalid.
     */
    public FoldrFile(long shareId, JSONObject json) {
        this.shareId = shareId;

        this.name                   = JSONUtils.getString(json, "name");
        this.modified               = JSONUtils.getDate(json, "modified");
        this.size                   = JSONUtils.getLong(json, "size");
        this.isDirectory            = JSONUtils.getBoolean(json,"is_dir");
        this.isHidden               = JSONUtils.getBoolean(json, "hidden");
        this.path                   = JSONUtils.getString(json, "path");
        this.mimeType               = JSONUtils.getString(json, "mimetype");

        // extra has the shared link id
        JSONObject extra            = JSONUtils.getJSONObject(json, "extra");
        linkId = JSONUtils.getString(extra, "link");
        // A "link" value of "false", in any letter case, means no shared link, so hasSharedLink
        // stays false.
        if (linkId != null && linkId.equalsIgnoreCase("false")) {
            linkId = null;
        }
        
        isMyDeviceFile = false;

        // done
        isValid = name != null;
    }

    public String getPointerIcon() {
        if (pointerShare == null) {
            return null;
        }

        return pointerShare.getIcon();
    }

    public FoldrShare getPointerShare() {
        return pointerShare;
    }

    public long getShareId() {
        return shareId;
    }

    /**
     * The name is added only when the full path does not already end with it. Share 12 with path
     * "/docs/a.txt" and name "a.txt" stays "/12/docs/a.txt", while path "/docs" becomes
     * "/12/docs/a.txt".
     */
    public String getScratchPath() {
        String fullPath = getFullPath();
        if (!fullPath.endsWith(getName())) {
            fullPath += File.separator + getName();
        }
        return fullPath;
    }

    public File getScratchFile(Context context) {
        return FileUtils.getScratchFile(context, getScratchPath());
    }

    /**
     * Prefixes the share ID unless it is -1, adding a separator only when the path lacks a leading
     * slash. Share 12 with either "docs/a" or "/docs/a" gives "/12/docs/a"; with share -1,
     * "docs/a" gives "/docs/a".
     */
    public String getFullPath() {
        String path = getPath();
        StringBuilder fullPath = new StringBuilder(File.separator);
        if (shareId != -1) {
            if (path.startsWith("/")) {
                fullPath.append(shareId);
            } else {
                fullPath.append(shareId).append(File.separator);
            }
        }

        return fullPath.append(path).toString();
    }

    public boolean isPointer() {
        return isPointer;
    }

    public String getName() {
        return name;
    }

    /**
     * Null comes back as an empty string, so getFullPath, equals and hashCode can use the result
     * without a check.
     */
    public String getPath() {
        if (path == null) {
            return "";
        }

        return path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Date getModified() {
        return modified;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public boolean hasSharedLink() {
        return linkId != null;
    }

    private boolean isValid() {
        return isValid;
    }

    /**
     * Only server files with an image MIME type or a PDF qualify. Device files and entries without
     * a MIME type never do, so getThumbnail will not download for them.
     */
    public boolean isThumbnailType() {
        return !isMyDeviceFile && (mimeType != null && (mimeType.startsWith("image/") || mimeType.equals("application/pdf")));
    }

    public boolean isStreamingMediaType() {
        return isStreamingMediaType(mimeType);
    }

    /**
     * The parent comes from java.io.File. "a.txt" gives null, "/docs/a.txt" gives "/docs" (or
     * "docs" when stripped), and "/a.txt" gives "/" (or an empty string when stripped).
     */
    public String getParentPath(boolean stripSlash) {

        // No path
        if (path == null) {
            return null;
        }

        // File API
        File file = new File(path);

        // The path
        String path = file.getParent();

        // Check for null
        // Which will be if this is the shares root dir
        if (path == null) {
            return null;
        }

        // If the path should not contain the leading slash
        // then remove it
        if (stripSlash && path.startsWith("/")) {
            path = path.substring(1);
        }

        // Done
        return path;
    }

    /**
     * The flag is read and written under the object's monitor, so callers and the download
     * callbacks see a current value.
     */
    private boolean isDownloadingThumbnail() {
        synchronized (this) {
            return downloadingThumbnail;
        }
    }

    private void setDownloadingThumbnail(boolean downloadingThumbnail) {
        synchronized (this) {
            this.downloadingThumbnail = downloadingThumbnail;
        }
    }

    public int getThumbnailByteCount() {
        return thumbnail == null ? 0 : thumbnail.getByteCount();
    }

    /**
     * The name's extension wins. The MIME type is mapped only when the name has none, and null
     * comes back when both are missing.
     */
    public String getExtension() {

        String extension = FileUtils.getFileExtension(getName());
        if (!TextUtils.isEmpty(extension)) {
            return extension;
        }

        // Use the MIME type
        if (!TextUtils.isEmpty(mimeType)) {
            return MimeMap.getFileExtension(mimeType);
        }

        // Failed
        return null;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * A cached bitmap is returned at once with fromCache true. Otherwise, a call within five hours
     * of the last attempt fails with status -1. Each remaining call records the attempt time
     * before checking the type. If the file is not a thumbnail type, or a download is already
     * marked running, neither handler method is called.
     */
    public void getThumbnail(final Context context, final FoldrLoadImageHandler handler) {
        if (thumbnail != null) {
            handler.onSuccess(thumbnail, true);
            return;
        }

        Calendar nowTime = Calendar.getInstance();
        if (lastDownloadThumbnailTime != null) {
            long elapsed = nowTime.getTimeInMillis() - lastDownloadThumbnailTime.getTimeInMillis();
            if (elapsed < ThumbnailRetryPeriod) {
                // Too soon to try again
                handler.onError(-1, new UnsupportedOperationException("Ignored download request - too soon to try again."));
                return;
            }
        }

        // The time is stamped before the download starts, so a failed download still blocks
        // retries for the full period.
        lastDownloadThumbnailTime = nowTime;

        // Only download if not currently downloading
        if (isThumbnailType() && !isDownloadingThumbnail()) {
            setDownloadingThumbnail(true);

            FastClient.downloadThumbnail(context, this, new FoldrLoadImageHandler() {
                @Override
                public void onSuccess(Bitmap image, boolean fromCache) {
                    // The result is cached so the next call returns it without downloading again.
                    thumbnail = image;
                    setDownloadingThumbnail(false);

                    handler.onSuccess(image, fromCache);
                }

                @Override
                public void onError(int statusCode, Exception ex) {
                    // Clearing the flag on error lets a later call start a new download once the
                    // retry period has passed.
                    setDownloadingThumbnail(false);

                    handler.onError(statusCode, ex);
                }
            });
        }
    }

    /**
     * The thumbnail sits next to the scratch file, at its path with ".thumb" appended.
     */
    public String getThumbnailPath(Context context) {
        File scratchFile = getScratchFile(context);
        return scratchFile.getPath() + ".thumb";
    }

    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("FoldrFile{");
        builder.append(", shareId=").append(shareId);
        builder.append(", name='").append(name).append('\'');
        builder.append(", path='").append(path).append('\'');
        builder.append(", mimeType='").append(mimeType).append('\'');
        builder.append(", modified=").append(modified);
        builder.append(", size=").append(size);
        builder.append(", isDirectory=").append(isDirectory);
        builder.append(", isHidden=").append(isHidden);
        builder.append(", linkId=").append(linkId);
        builder.append(", myDevice=").append(isMyDeviceFile);
        builder.append(", isValid=").append(isValid);
        builder.append("}");
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof FoldrFile)) {
            return false;
        }

        FoldrFile other = (FoldrFile) o;
        // Identity is the share ID plus the path; name, type and all other fields are ignored. A
        // null path matches an empty one, because getPath maps null to an empty string.
        return shareId == other.shareId & TextUtils.equals(getPath(), other.getPath());
    }

    @Override
    public int hashCode() {
        // Uses the same two values as equals, so equal files hash alike.
        return (int) (31 * shareId) * getPath().hashCode();
    }

    /**
     * @hide
     */
    public int describeContents() {
        return 0;
    }

    /**
     * @hide
     */
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match readFromParcel exactly. The thumbnail, attempt time, download
        // flag and pointer fields are not written, so a rebuilt copy has isPointer false and no
        // pointer share.
        out.writeLong(shareId);
        out.writeString(name);
        out.writeString(path);
        out.writeString(mimeType);
        ParcelUtils.writeDate(out, modified);
        out.writeLong(size);
        ParcelUtils.writeBoolean(out, isDirectory);
        ParcelUtils.writeBoolean(out, isHidden);
        out.writeString(linkId);
        ParcelUtils.writeBoolean(out, isMyDeviceFile);
        ParcelUtils.writeBoolean(out, isValid);
    }

    /**
     * @hide
     */
    private void readFromParcel(Parcel in) {
        // Reads back in the same order writeToParcel wrote.
        shareId = in.readLong();
        name = in.readString();
        path = in.readString();
        mimeType = in.readString();
        modified = ParcelUtils.readDate(in);
        size = in.readLong();
        isDirectory = ParcelUtils.readBoolean(in);
        isHidden = ParcelUtils.readBoolean(in);
        linkId = in.readString();
        isMyDeviceFile = ParcelUtils.readBoolean(in);
        isValid = ParcelUtils.readBoolean(in);
    }
}
