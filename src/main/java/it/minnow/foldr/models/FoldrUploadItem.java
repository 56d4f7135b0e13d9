/*
 * Tracks one file upload to a share and directory: the destination, the overwrite choice, the
 * request handle used to cancel it, the progress counters and the outcome. The upload flow drives
 * it through setProgress, setCompleted and setError. Each of these updates state and then notifies
 * the registered listeners. setCanceled cancels the request and records a cancel error, and
 * resetAnyError returns a failed item to the waiting state so it can be tried again.
 */
package it.minnow.foldr.models;

import android.app.PendingIntent;

import it.minnow.foldr.client.ClientUtils;
import it.minnow.foldr.client.FastClientHandle;
import it.minnow.foldr.interfaces.FoldrUploadItemListener;
import it.minnow.foldr.log.Logger;

import java.io.File;
import java.util.ArrayList;

public class FoldrUploadItem {
    /**
     * Destination share; getShareName and getDestinationFullPath use it without a null check.
     */
    public final FoldrShare share;
    /**
     * A path inside the share; null and "" or the separator alone all mean the share root in
     * getDestinationFullPath.
     */
    private final String destinationDirectory;
    private final File uploadFile;
    /**
     * Optional name for the upload; when null, the local file's own name is used.
     */
    private final String uploadName;
    private final boolean canOverwrite;

    /**
     * Set after the request starts; setCanceled passes it to ClientUtils.cancelRequest.
     */
    private FastClientHandle requestHandle;
    private FoldrFile foldrFile;
    private boolean completed;
    /**
     * Non-null means the upload failed or was canceled; setError also marks the item completed.
     */
    private Exception error;
    /**
     * Bytes sent so far.
     */
    private long currentFileSize;
    /**
     * Total size of the upload; 0 until the first progress report.
     */
    private long finishedFileSize;
    /**
     * True from construction until the first progress, completion or error, and again after
     * resetAnyError.
     */
    private boolean waitingForUpload;
    private final ArrayList<FoldrUploadItemListener> listeners;

    public FoldrUploadItem(FoldrShare share, String destinationDirectory, File uploadFile, String uploadName, boolean canOverwrite) {
        this.share = share;
        this.destinationDirectory = destinationDirectory;
        this.uploadFile = uploadFile;
        this.uploadName = uploadName;
        this.canOverwrite = canOverwrite;
        this.requestHandle = null;
        this.error = null;
        this.completed = false;
        this.currentFileSize = 0;
        this.finishedFileSize = 0;
        this.listeners = new ArrayList<>();

        this.waitingForUpload = true;
    }

    public void setRequestHandle(FastClientHandle requestHandle) {
        this.requestHandle = requestHandle;
    }

    /**
     * Matches on the same share id and the same directory. Both directories must be null, or both
     * equal; a null one never matches "" or the separator.
     */
    public boolean locationMatches(FoldrShare share, String destinationDirectory) {
        return this.share != null && share != null && this.share.getId() == share.getId() &&
                ((this.destinationDirectory == null && destinationDirectory == null) || (destinationDirectory != null && destinationDirectory.equals(this.destinationDirectory)));
    }

    public String getShareName() {
        return this.share.getName();
    }

    public String getFileName() {
        return this.uploadName != null ? this.uploadName : this.uploadFile.getName();
    }

    public File getUploadFile() {
        return this.uploadFile;
    }

    public Exception getError() {
        return this.error;
    }

    public long getCurrentFileSize() {
        return this.currentFileSize;
    }

    public long getFinishedFileSize() {
        return this.finishedFileSize;
    }

    /**
     * Integer percent from sent and total bytes, for example 512 of 2048 gives 25. With no total
     * yet it gives 100 if completed, otherwise 0.
     */
    public int getProgressPercent() {
        return this.finishedFileSize == 0 ? (this.completed ? 100 : 0) : (int)((100 * this.currentFileSize) / this.finishedFileSize);
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public boolean isFailed() {
        return this.error != null;
    }

    public boolean isWaitingForUpload() { return this.waitingForUpload; }

    public FoldrFile getFoldrFile() {
        return this.foldrFile;
    }

    public void setFoldrFile(FoldrFile foldrFile) {
        this.foldrFile = foldrFile;
    }

    public void setWaitingForUpload(boolean waitingForUpload) {
        this.waitingForUpload = waitingForUpload;
    }

    public String getDestination() {
        return this.destinationDirectory;
    }

    /**
     * Parent of the destination directory, for example "/docs/sub" gives "/docs". A null
     * directory, or one with no parent such as "docs", gives the separator.
     */
    public String getParentPath() {
        String parentPath;

        if (this.destinationDirectory == null) {
            parentPath = File.separator;
        } else {
            parentPath = new File(this.destinationDirectory).getParent();
            if (parentPath == null) {
                parentPath = File.separator;
            }
        }
        return parentPath;
    }

    /**
     * Joins the share path, the directory and the file name with exactly one separator between
     * them. For share 7 and name "a.txt": a null, "" or "/" directory gives "/7/a.txt", and both
     * "docs" and "/docs" give "/7/docs/a.txt".
     */
    public String getDestinationFullPath() {
        String fullPath;
        if (this.destinationDirectory == null) {
            fullPath = share.getPath() + File.separator + getFileName();
        } else {
            if (this.destinationDirectory.length() == 0 || this.destinationDirectory.equals(File.separator)) {
                fullPath = share.getPath() + File.separator + getFileName();
            } else {
                fullPath = this.destinationDirectory.startsWith(File.separator) ? share.getPath() + this.destinationDirectory + File.separator + getFileName() :
                        share.getPath() + File.separator + this.destinationDirectory + File.separator + getFileName();
            }
        }
        return fullPath;
    }

    public boolean isCanOverwrite() {
        return this.canOverwrite;
    }

    /**
     * Only errors recorded by setCanceled count as a cancel; other failures do not.
     */
    public boolean isCanceled() {
        return this.error instanceof PendingIntent.CanceledException;
    }

    /**
     * Cancels the network request and then records a cancel error, which also notifies listeners
     * through onError.
     */
    public void setCanceled() {
        ClientUtils.cancelRequest(this.requestHandle);
        setError(new PendingIntent.CanceledException("Canceled"));
    }

    /**
     * Does nothing unless an error is set. It clears the error, the sent bytes and the completed
     * flag, and puts the item back into waiting.
     */
    public void resetAnyError() {
        if (this.error != null) {
            this.error = null;
            this.waitingForUpload = true;
            this.currentFileSize = 0;
            this.completed = false;
        }
    }

    /**
     * Failure counts as completion: completed becomes true and waiting false before each
     * listener's onError is called.
     */
    public void setError(Exception error) {
        this.error = error;
        this.completed = true;
        this.waitingForUpload = false;
        for (FoldrUploadItemListener listener : this.listeners) {
            listener.onError(this, error);
        }
    }

    /**
     * The first report while waiting leaves the waiting state through setCompleted(false). A
     * report whose total is smaller than the stored total is ignored, with no listener call; for
     * example, after a total of 2048, a report with a total of 1024 is dropped.
     */
    public void setProgress(long currentFileSize, long finishedFileSize) {
        if (this.waitingForUpload) {
            this.waitingForUpload = false;
            setCompleted(false);
        }

        if (finishedFileSize >= this.finishedFileSize) {
            this.currentFileSize = currentFileSize;
            this.finishedFileSize = finishedFileSize;
            for (FoldrUploadItemListener listener : this.listeners) {
                listener.onProgress(this, currentFileSize, finishedFileSize);
            }
        }
    }

    /**
     * Clears waiting whatever the value passed, then calls onUploaded on each listener.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
        this.waitingForUpload = false;

        for (FoldrUploadItemListener listener : this.listeners) {
            listener.onUploaded(this);
        }
    }

    /**
     * A listener equal to one already added is not added again, so it is notified once per event.
     */
    public void addListener(FoldrUploadItemListener listener) {
        if (!listeners.contains(listener)) {
            this.listeners.add(listener);
            Logger.d("Foldr", "Added Listener: " + listener + " num=" + this.listeners.size());
        }
    }

    @Override
    public String toString() {
        return "FoldrUploadItem{" +
                "share=" + share +
                ", destinationDirectory='" + destinationDirectory + '\'' +
                ", uploadFile=" + uploadFile +
                ", uploadName=" + uploadName +
                ", canOverwrite=" + canOverwrite +
                '}';
    }
}
