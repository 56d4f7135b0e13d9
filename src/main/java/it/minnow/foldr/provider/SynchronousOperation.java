/*
 * Turns callback-based client, cache and login calls into blocking calls that return a value, for
 * use by the document provider. Each operation method that reaches a request creates a fresh
 * SynchronousOperation and starts an asynchronous call. That call's success or error callback
 * stores a result through setIsComplete. The method then blocks in waitUntilComplete until that
 * result arrives, the timeout passes, or an optional CancellationSignal fires. A timeout or
 * cancellation yields null, so the boolean-returning methods treat anything but TRUE as false, and
 * a failed upload also leaves a local backup copy recorded through FoldrItemDao.
 */
package it.minnow.foldr.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.CancellationSignal;

import it.minnow.foldr.cache.FilesCache;
import it.minnow.foldr.cache.ThumbnailsCache;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.db.FoldrItemDao;
import it.minnow.foldr.interfaces.FoldrClientProgressInterface;
import it.minnow.foldr.interfaces.FoldrFilesInterface;
import it.minnow.foldr.interfaces.FoldrLoadImageHandler;
import it.minnow.foldr.interfaces.FoldrOperationInterface;
import it.minnow.foldr.interfaces.FoldrSharesInterface;
import it.minnow.foldr.interfaces.FoldrUploadInterface;
import it.minnow.foldr.interfaces.LoginManagerInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.AccountManager;
import it.minnow.foldr.managers.LoginManager;
import it.minnow.foldr.models.AppMode;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.models.FoldrUploadItem;
import it.minnow.foldr.models.FoldrUserProfile;
import it.minnow.foldr.utils.FileUtils;
import it.minnow.foldr.utils.MimeMap;
import it.minnow.foldr.utils.NotificationUtils;
import it.minnow.foldr.utils.mitUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * T is the result type passed from the callback thread to the waiting thread; each instance serves
 * exactly one request and is never reused.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class SynchronousOperation<T> {
    /**
     * Default wait limit for short requests (shares, listings, login, delete); waitUntilComplete
     * reaches it after 40 polls of 250 ms.
     */
    private static final int DEFAULT_TIMEOUT = 10000;
    /**
     * Integer.MAX_VALUE ms, about 24.8 days, used for file, thumbnail and upload transfers so
     * their wait ends on completion, error or cancellation rather than on a limit.
     */
    private static final int DOWNLOAD_DEFAULT_TIMEOUT = Integer.MAX_VALUE;
    /**
     * Poll interval, and also the amount added to the wait counter on each loop, so the limit
     * counts sleeps rather than measured elapsed time.
     */
    private static final int waitPeriodMS = 250;

    private int timeout;
    /**
     * Volatile so the polling thread sees a write made on the callback thread; since setIsComplete
     * writes results before this flag, a reader that sees true also sees the matching results.
     */
    private volatile boolean isComplete = false;
    private T results = null;

    private SynchronousOperation() {
        timeout = DEFAULT_TIMEOUT;
    }

    private SynchronousOperation(int timeoutMS) {
        timeout = timeoutMS;
    }

    /**
     * May be reached from a callback, the cancel listener or the timeout branch; a later call just
     * overwrites results, which has no effect once the waiter has returned.
     */
    private void setIsComplete(T results) {
        this.results = results;
        isComplete = true;
    }

    /**
     * Blocks the calling thread, so the callbacks that call setIsComplete must run on some other
     * thread for a result to arrive before the timeout; returns null after a timeout or
     * cancellation.
     */
    private T waitUntilComplete(final String request, final CancellationSignal cancellationSignal) {
        if (cancellationSignal != null) {
            cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                @Override
                public void onCancel() {
                    // Skipped when a callback already finished, so a late cancel never replaces a
                    // real result with null.
                    if (isComplete == false) {
                        setIsComplete(null);
                        Logger.w("Foldr", "FoldrDocumentProvider: CANCELLED: " + request);
                    }
                }
            });
        }

        // With the 10000 ms default, timeWaitedMS reaches 10000 after 40 sleeps of 250 ms, the
        // next check fails, and the operation ends with null.
        int timeWaitedMS = 0;
        while (isComplete == false) {
            try {
                if (timeWaitedMS >= timeout) {
                    // Timing out goes through setIsComplete so the flag and result agree; a
                    // callback arriving afterwards changes nothing for this caller, which has
                    // already returned.
                    setIsComplete(null);
                    Logger.w("Foldr", "FoldrDocumentProvider:: TIMED-OUT: " + request);
                    break;
                }
                Thread.sleep(waitPeriodMS);
            } catch (Exception e) {
                // Do nothing, we'll just loop around again
            }

            // An interrupted sleep is swallowed above and still counted as a full 250 ms interval.
            timeWaitedMS += waitPeriodMS;
        }

        return results;
    }

    //region Shares

    static ArrayList<FoldrShare> loadShares(Context context) {
        // Default 10 s limit; a null return means error or timeout, which callers must tell apart
        // from an empty share list.
        final SynchronousOperation<ArrayList<FoldrShare>> operation = new SynchronousOperation<>();
        FastClient.getShares(context, new FoldrSharesInterface() {
            @Override
            public void onSuccess(ArrayList<FoldrShare> shares) {
                operation.setIsComplete(shares);
            }

            @Override
            public void onError(int errorCode, Exception e) {
                operation.setIsComplete(null);
            }
        });

        return operation.waitUntilComplete("loadShares()", null);
    }
    //endregion

    //region Files!

    static ArrayList<FoldrFile> loadDirectoryMetadata(Context context, FoldrShare share, String path) {
        final SynchronousOperation<ArrayList<FoldrFile>> operation = new SynchronousOperation<>();
        // Normalises the path: null becomes the empty string and one leading slash is removed, so
        // "/Photos/2020" becomes "Photos/2020" while "//a" becomes "/a".
        if (path == null) {
            path = "";
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // path is reassigned above and so cannot be captured by the anonymous callback; this final
        // copy is what its error log uses.
        final String rationalisedPath = path;

        FastClient.getMetadataForDirectoryPath(context, share, path, new FoldrFilesInterface() {
            @Override
            public void onSuccess(ArrayList<FoldrFile> files) {
                operation.setIsComplete(files);
            }

            @Override
            public void onError(int errorCode, Exception e) {
                Logger.e("Foldr", "loadDirectoryMetadata: failed to load '" + rationalisedPath
                        + ". Reason=" + e.getLocalizedMessage());
                operation.setIsComplete(null);
            }
        });

        // The formatted request text only appears in the timeout log.
        return operation.waitUntilComplete(String.format("loadDirectoryMetadata('%s', '%s')", share.getId(), path),
                null);
    }

    static boolean retrieveFile(final Context context, final String documentPath, final File destFile, CancellationSignal cancellationSignal) {
        // Uses the long transfer limit and passes the caller's cancellation signal to the wait, so
        // a cancel ends it with null and the method returns false.
        final SynchronousOperation<Boolean> operation = new SynchronousOperation<>(DOWNLOAD_DEFAULT_TIMEOUT);

        FilesCache.getFile(context, documentPath, destFile, new FoldrClientProgressInterface() {
            @Override
            public void onProgress(long bytesSoFar, long total) {
            }

            @Override
            public void onSuccess() {
                operation.setIsComplete(true);
            }

            @Override
            public void onError(int errorCode, Exception e) {
                Logger.e("Foldr", "retrieveFile() Failed: '" + documentPath + "'. Reason=" + e.getMessage());
                operation.setIsComplete(false);
            }
        });

        // Boolean.TRUE.equals maps the null from a timeout or cancellation to false instead of
        // failing on unboxing.
        return Boolean.TRUE.equals(operation.waitUntilComplete(String.format("retrieveFile('%s')", documentPath), cancellationSignal));
    }

    static Bitmap retrieveThumbnail(final Context context, final FoldrFile foldrFile, CancellationSignal cancellationSignal) {
        // Resolves through the thumbnail cache with the long limit; returns null on error,
        // cancellation or timeout, and the fromCache flag is ignored.
        final SynchronousOperation<Bitmap> operation = new SynchronousOperation<>(DOWNLOAD_DEFAULT_TIMEOUT);

        ThumbnailsCache.getBitmapForFile(context, foldrFile, new FoldrLoadImageHandler() {
            @Override
            public void onSuccess(Bitmap bitmap, boolean fromCache) {
                operation.setIsComplete(bitmap);
            }

            @Override
            public void onError(int errorCode, Exception e) {
                Logger.e("Foldr", "retrieveThumbnail() Failed: '" + foldrFile.getPath() + "'. Reason=" + e.getMessage());
                operation.setIsComplete(null);
            }
        });

        return operation.waitUntilComplete(String.format("retrieveThumbnail('%s')", foldrFile.getPath()), cancellationSignal);
    }
    //endregion

    //region Login/out

    static boolean login(final Context context)
    {
        // With no default account, or in shared mode, no request is made; the user is told through
        // a notification and the method returns false.
        FoldrLogin foldrLogin = AccountManager.getDefaultLogin(context);
        if(foldrLogin == null) {
            Logger.w("Foldr", "FoldrDocumentProvider: Cannot login as there is no account");
            NotificationUtils.SendNotification(context, NotificationUtils.NotificationType.DocumentProviderNoAccount);
            return false;
        }
        if(AppMode.isAppModeShared(context)) {
            Logger.w("Foldr", "FoldrDocumentProvider: Cannot login because we're in Shared mode");
            NotificationUtils.SendNotification(context, NotificationUtils.NotificationType.DocumentProviderSharedModeSignIn);
            return false;
        }

        // The whole login, up to onSuccess or onError, must finish within the default 10 s,
        // otherwise login returns false without the failure notification sent by loginFailed.
        final SynchronousOperation<Boolean> operation = new SynchronousOperation<>();
        LoginManager.login(context, foldrLogin, new LoginManagerInterface() {
            @Override
            public void onAuthenticating() {
                // No-op
            }

            @Override
            public void onFetchingUserDetails() {
                // No-op
            }

            @Override
            public void onError(int errorCode, Exception e) {
                // Every error is routed through loginFailed, which logs, notifies the user and
                // completes the operation with false.
                loginFailed(e.getLocalizedMessage());
            }

            @Override
            public void onSuccess(FoldrUserProfile userProfile) {
                operation.setIsComplete(true);
            }

            private void loginFailed(String reason) {
                Logger.w("Foldr", "FoldrDocumentProvider: Cannot login automatically - " + reason);
                NotificationUtils.SendNotification(context, NotificationUtils.NotificationType.DocumentProviderLoginFailed);
                operation.setIsComplete(false);
            }
        });

        return Boolean.TRUE.equals(operation.waitUntilComplete("login()", null));
    }
    //endregion

    //region Write methods

    static boolean deleteFile(final Context context, FoldrShare share, final FoldrFile foldrFile) {
        // Default 10 s limit; returns true only when the server confirms the delete before the
        // timeout.
        final SynchronousOperation<Boolean> operation = new SynchronousOperation<>();

        FastClient.deleteFile(context, share, foldrFile, new FoldrOperationInterface() {

            @Override
            public void onError(int errorCode, Exception e) {
                Logger.e("Foldr", "FoldrDocumentProvider:: Failed to delete server file '" + foldrFile.getName() + "'. Error=" + e.getMessage());
                operation.setIsComplete(false);
            }

            @Override
            public void onSuccess() {
                Logger.i("Foldr", "FoldrDocumentProvider:: Deleted '" + foldrFile.getName() + "'");
                operation.setIsComplete(true);
            }
        });

        return Boolean.TRUE.equals(operation.waitUntilComplete(String.format("deleteFile('%s')", foldrFile.getFullPath()), null));
    }

    static FoldrFile upload(final Context context, final FoldrUploadItem uploadItem, String newFileName) {
        // Long transfer limit; the method ends with the uploaded file's server record or null.
        final SynchronousOperation<FoldrFile> operation = new SynchronousOperation<>(DOWNLOAD_DEFAULT_TIMEOUT);

        Logger.d("Foldr", "FoldrDocumentProvider::Start Upload: " + uploadItem.getFileName());

        // The upload call is scheduled through mitUtils.runAfterDelay with a 10 ms delay, and this
        // thread then blocks in waitUntilComplete below.
        mitUtils.runAfterDelay(true, 10, new Runnable() {
            @Override
            public void run() {
                try {
                    FastClient.uploadFile(context, uploadItem, new FoldrUploadInterface() {
                        @Override
                        public void onProgress(long current, long total) {
                        }

                        @Override
                        public void onSuccess(FoldrFile foldrFile) {
                            Logger.d("Foldr", "FoldrDocumentProvider::Upload Complete: " + uploadItem.getFileName() +
                                    ", " + foldrFile.getFullPath());
                            operation.setIsComplete(foldrFile);
                        }

                        @Override
                        public void onError(int errorCode, Exception e) {
                            Logger.e("Foldr", "FoldrDocumentProvider::Failed to upload '" + uploadItem.getFileName() + "'. Error=" + e.getMessage());
                            operation.setIsComplete(null);
                        }
                    });
                } catch (Exception e) {
                    Logger.e("Foldr", "FoldrDocumentProvider::Failed to upload '" + uploadItem.getFileName() + "'. Error=" + e.getMessage());
                    // An exception thrown by uploadFile itself completes the operation with null
                    // at once, so the waiter does not sit out the long limit.
                    operation.setIsComplete(null);
                }
            }
        });

        FoldrFile uploadedFile = operation.waitUntilComplete(String.format("upload('%s')", uploadItem.getDestination()), null);
        // Any null result (error, thrown exception or timeout) triggers the local backup;
        // newFileName is used only to name that backup.
        if(uploadedFile == null) {
            backupFailedUpload(context, uploadItem, newFileName);
        }

        return uploadedFile;
    }

    private static void backupFailedUpload(Context context, FoldrUploadItem uploadItem, String newFileName) {
        // Prefixes "safe-" to newFileName, or to the upload's own file name when newFileName is
        // null, giving for example "safe-report.pdf".
        String protectedName = "safe-" + (newFileName == null ? uploadItem.getFileName() : newFileName);

        try {
            Logger.w("Foldr", "Making a backup copy of failed upload: " + protectedName);
            File parent = new File(uploadItem.getParentPath());
            // The backup path sits beside the upload's parent directory: for a parent path "/a/b"
            // the scratch file is requested for "/a/safe-report.pdf".
            File tmpFile = FileUtils.createScratchFile(context, new File(parent.getParentFile(), protectedName).getAbsolutePath());
            // The extension of the backup name chooses the MIME type stored in the record that
            // links the original upload file, the copy and the share's string id.
            String extension = FileUtils.getFileExtension(protectedName);
            FileUtils.copyFile(uploadItem.getUploadFile(), tmpFile);
            FoldrItemDao.saveFile(context,
                    uploadItem.getUploadFile(),
                    tmpFile,
                    uploadItem.share.getStringId(),
                    MimeMap.getMimeType(extension));
        } catch (Exception e) {
            // Backup failures are only logged, and the upload still returns null to its caller.
            Logger.e("Foldr", "Failed to make a safe copy of: " + protectedName + ", error="
            + e.getMessage());
        }
    }
    //endregion
}
