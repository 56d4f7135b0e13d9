/*
 * Queues files for upload and sends them one at a time on a single background worker. uploadFile
 * adds an item and kicks the worker. The worker takes the first item still waiting, posts the
 * actual upload to the main thread, and polls every 250 ms until that item is completed or has an
 * error. A success moves on to the next waiting item; an empty queue or an error ends the worker
 * and clears the in-progress flag. The item list, the flag and the listener live on one private
 * singleton, with lockObject guarding adds, removals and the flag.
 */
package it.minnow.foldr.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import it.minnow.foldr.R;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.interfaces.FoldrUploadEventListener;
import it.minnow.foldr.interfaces.FoldrUploadInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.models.FoldrUploadItem;
import it.minnow.foldr.utils.mitUtils;

import java.io.File;
import java.util.ArrayList;

public class UploadsManager {
    /**
     * Returns the live list rather than a copy, so callers see later changes.
     */
    public static ArrayList<FoldrUploadItem> getUploadItems() {
        return getInstance().uploadItems;
    }

    public static boolean isUploading() {
        return getInstance().isUploadInProgress();
    }

    /**
     * False while a worker is running; otherwise true if any item is waiting or has failed.
     */
    public static boolean isOutstandingUploadsPending() {
        UploadsManager manager = getInstance();
        if (manager.isUploadInProgress()) {
            return false;
        }

        for (FoldrUploadItem item : manager.uploadItems) {
            if (item.isWaitingForUpload() || item.isFailed()) {
                return true;
            }
        }

        return false;
    }

    public static boolean cancelUploadItem(FoldrUploadItem item) {
        // Only marks the item as canceled; completed or failed items are left alone and the method
        // returns false.
        if (item != null && !item.isCompleted() && !item.isFailed()) {
            item.setCanceled();
            return true;
        }

        return false;
    }

    public static ArrayList<FoldrUploadItem> uploadsInDirectory(FoldrShare share, String directory) {
        UploadsManager manager = getInstance();
        ArrayList<FoldrUploadItem> items = new ArrayList<>();

        for (FoldrUploadItem item : manager.uploadItems) {
            // Keeps items that are unfinished or failed and drops any that are canceled.
            if ((!item.isCompleted() || item.isFailed()) && !item.isCanceled()) {
                if (item.locationMatches(share, directory)) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    public static ArrayList<FoldrUploadItem> clearCompletedUploads() {
        return getInstance().removeCompleted();
    }

    public static void cancelAllUploads() {
        getInstance().cancelAll();
    }

    public static void setUploadListener(FoldrUploadEventListener listener) {
        getInstance().listener = listener;
    }

    public static void uploadFileToShare(Context context, File localFile, FoldrShare share, String path, boolean shouldOverwrite) {
        // Passes a null display name on to the new item.
        uploadFile(context, share, path, localFile, null, shouldOverwrite);
    }

    public static void uploadFile(Context context, FoldrShare share, String path, File localFile, String displayName, boolean shouldOverwrite) {
        FoldrUploadItem uploadItem = new FoldrUploadItem(share, path, localFile, displayName, shouldOverwrite);

        UploadsManager manager = getInstance();
        synchronized (manager.lockObject) {
            manager.uploadItems.add(uploadItem);
        }

        // The listener is told on the caller's thread, before the worker may have started.
        if (manager.listener != null) {
            manager.listener.onUploadAdded(uploadItem);
        }

        Logger.d("Foldr", "Item added for upload: " + uploadItem);

        kickIntoAction(context);
    }

    public static void retryUploads(Context context) {
        // Returns early when a worker is running or when no item is waiting or failed.
        if (!isOutstandingUploadsPending()) {
            Logger.d("Foldr", "Uploads Manager: no pending uploads");
            return;
        }

        UploadsManager manager = getInstance();
        // Resets the error on every item, not only failed ones, before the worker is kicked.
        for (FoldrUploadItem item : manager.uploadItems) {
            item.resetAnyError();
        }

        kickIntoAction(context);
    }

    private static void kickIntoAction(Context context) {
        UploadsManager manager = getInstance();
        // The flag is checked and set together, so at most one worker is started. The worker
        // clears the flag when it exits, under the same lock.
        synchronized (manager.lockObject) {
            if (manager.uploadInProgress) {
                Logger.d("Foldr", "Uploads Manager is already working");
                return;
            }

            manager.uploadInProgress = true;
            // This only starts a thread, so the lock is held briefly; the new worker then takes
            // the same lock for its first queue check.
            manager.performUploads(context);
        }
    }

    private static UploadsManager getInstance() {
        return singleton;
    }

    private UploadsManager() {
    }

    private void performUploads(final Context context) {
        Logger.d("Foldr", "Uploads Manager is about to start uploading...");

        Runnable uploadTask = new Runnable() {
            @Override
            public void run() {
                Logger.d("Foldr", "Uploads Manager - uploading waiting items...");
                // The flag is cleared on both ways out of the loop, so a later kick can start a new
                // worker.
                uploadAllWaitingItems(context);
                Logger.d("Foldr", "Uploads Manager has completed all uploads...");
            }
        };

        // Starts a new thread for each run; the in-progress flag checked in kickIntoAction keeps
        // it to one worker at a time.
        new Thread(uploadTask).start();
    }

    private void uploadAllWaitingItems(final Context context) {
        Logger.d("Foldr", "Uploads Manager is checking its queue...");

        while (true) {
            final FoldrUploadItem item;
            // The empty queue is seen and the flag cleared under the kick's lock, so an item
            // queued meanwhile either is found here or starts a new worker.
            synchronized (lockObject) {
                // Items are taken in list order: the first one still waiting.
                item = getNextWaitingUploadItem();
                if (item == null) {
                    setUploadInProgress(false);
                    break;
                }
            }

            Logger.d("Foldr", "Uploads Manager is uploading: " + item.getFileName());

            Runnable postToMain = new Runnable() {
                @Override
                public void run() {
                    uploadToServer(context, item);
                }
            };

            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The upload is started on the main thread, and this worker only waits for its
            // outcome.
            mainHandler.post(postToMain);

            // Block this worker thread until the upload callback reports success or failure
            while (!item.isCompleted() && item.getError() == null) {
                try {
                    Thread.sleep(250);
                } catch (Exception ignored) { }
            }

            // An error ends this worker, while a completed item lets the loop pick the next
            // waiting one.
            if (item.getError() != null) {
                Logger.e("Foldr", "Upload: " + item.getFileName() + ", failed with error: " + item.getError());

                mitUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String error = LocaliseManager.LocaliseUsingKeyValue(context, R.string.ERROR_UPLOADING_NAME, "name", item.getFileName());
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                    }
                });

                // A failed upload stops the remaining queue
                setUploadInProgress(false);
                return;

            } else {
                Logger.d("Foldr", "Upload completed successfully: " + item.getFileName());
            }
        }
    }

    private void uploadToServer(Context context, final FoldrUploadItem uploadItem) {
        // Clearing the waiting flag first stops getNextWaitingUploadItem from returning this item
        // again after it finishes.
        uploadItem.setWaitingForUpload(false);

        if (listener != null) {
            listener.onStartingNextUpload(uploadItem);
        }

        FoldrUploadInterface callback = new FoldrUploadInterface() {
            @Override
            public void onProgress(long bytesRead, long totalBytes) {
                uploadItem.setProgress(bytesRead, totalBytes);
            }

            @Override
            public void onError(int status, Exception error) {
                // Setting the error is what releases the worker's polling loop.
                uploadItem.setError(error);

                if (listener != null) {
                    listener.onError(uploadItem, status, error);
                }
            }

            @Override
            public void onSuccess(FoldrFile file) {
                Logger.d("Foldr", "On Success: " + uploadItem.getFileName());

                uploadItem.setFoldrFile(file);
                // Marking the item completed is what releases the worker's polling loop.
                uploadItem.setCompleted(true);

                if (listener != null) {
                    listener.onComplete(uploadItem);
                }
            }
        };

        uploadItem.setRequestHandle(FastClient.uploadFile(context, uploadItem, callback));
    }

    private FoldrUploadItem getNextWaitingUploadItem() {
        for (FoldrUploadItem item : uploadItems) {
            if (item.isWaitingForUpload()) {
                return item;
            }
        }

        return null;
    }

    private void setUploadInProgress(boolean inProgress) {
        synchronized (lockObject) {
            uploadInProgress = inProgress;
        }
    }

    private boolean isUploadInProgress() {
        synchronized (lockObject) {
            return uploadInProgress;
        }
    }

    private ArrayList<FoldrUploadItem> removeCompleted() {
        while (true) {
            // Rescans from the start after each removal, so every completed or failed item is
            // removed one by one.
            FoldrUploadItem item = nextCompletedItem();
            if (item == null) {
                break;
            }

            synchronized (lockObject) {
                uploadItems.remove(item);
            }
        }

        // Returns the live list of the items that remain.
        return uploadItems;
    }

    private FoldrUploadItem nextCompletedItem() {
        for (FoldrUploadItem item : uploadItems) {
            if (item.isCompleted() || item.isFailed()) {
                return item;
            }
        }

        return null;
    }

    private void cancelAll() {
        for (FoldrUploadItem item : uploadItems) {
            // Finished and failed items keep their state; only the others are marked canceled.
            if (!item.isCompleted() && !item.isFailed()) {
                item.setCanceled();
            }
        }
    }

    private static final UploadsManager singleton = new UploadsManager();

    /**
     * Guards list adds and removals and the uploadInProgress flag.
     */
    private final Object lockObject = new Object();
    private final ArrayList<FoldrUploadItem> uploadItems = new ArrayList<>();

    /**
     * Set by kickIntoAction and cleared when the worker exits.
     */
    private boolean uploadInProgress = false;
    private FoldrUploadEventListener listener = null;
}
