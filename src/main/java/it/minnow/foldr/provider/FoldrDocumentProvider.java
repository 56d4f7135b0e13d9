/*
 * Exposes the signed-in account's shares and their files to the Android document picker as a
 * single root whose document id is "foldr". Every query and operation first calls
 * failedToPerformLogin. That call may disable the provider, log out after a long background
 * period, or log in synchronously; on failure, queries return an empty cursor and operations
 * throw. Login state lives in static fields shared by every instance. Each login state change
 * clears the provider caches and notifies the system to reload the roots. Share lists come from
 * ProviderSharesCache, rows are built by ProviderHelper, and transfers go to ProviderUtils and
 * ProviderDownloader.
 */
package it.minnow.foldr.provider;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import it.minnow.foldr.base.FoldrLifecycleHandler;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.AccountManager;
import it.minnow.foldr.models.AppMode;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.utils.NotificationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class FoldrDocumentProvider extends DocumentsProvider
{
    /**
     * Process-wide state: these fields are static, so every provider instance and every caller of
     * the static setters elsewhere in the app share them.
     */
    private static boolean enabled;
    /**
     * Read by failedToPerformLogin; set true only through SetLoggedIn after a successful
     * synchronous login, and cleared by SetEnabled, by SetLoggedIn(false) or by an account switch.
     */
    private static boolean loggedIn;
    /**
     * Default login captured when loggedIn turns true; used as the root summary and compared with
     * the current default login to detect an account switch. SetLoggedIn(false) sets it to null.
     */
    private static FoldrLogin loginDetails;

    // setters

    public static void SetEnabled(Context context, boolean enabled)
    {
        Logger.i("Foldr", "FoldrDocumentProvider:: Enabled=" + enabled);
        // Returns early only when the flag is unchanged and no login is held; while logged in,
        // even a repeated call falls through, drops the login and notifies. Example: with
        // enabled=true and loggedIn=true, SetEnabled(true) still resets loggedIn to false.
        if (FoldrDocumentProvider.enabled == enabled && !FoldrDocumentProvider.loggedIn)
            return;
        FoldrDocumentProvider.enabled = enabled;
        // Forces the next provider call to log in again through failedToPerformLogin.
        FoldrDocumentProvider.loggedIn = false;

        // notify system of change to DocumentProvider
        ContentResolver contentResolver = context.getContentResolver();
        // Notifying the roots URI makes the system re-query queryRoots, so the root appears or
        // disappears to match the new state.
        Uri rootsUri = DocumentsContract.buildRootsUri("it.minnow.foldr.provider");
        contentResolver.notifyChange(rootsUri, null);
    }

    public static void SetLoggedIn(Context context, boolean loggedIn)
    {
        // A repeated login request while already logged in is not a no-op. If the account
        // manager's default login no longer equals the stored one, loggedIn is cleared so the
        // block below runs as a fresh login and reloads the login details.
        if (loggedIn && FoldrDocumentProvider.loggedIn)
        {
            // the default account changed: drop the current login
            if (!AccountManager.getDefaultLogin(context).equals(loginDetails))
            {
                Logger.i("Foldr", "FoldrDocumentProvider:: " + "switching account");
                FoldrDocumentProvider.loggedIn  = false;
            }
        }

        // Only a real transition does any work, so a call with the current value (and the same
        // account) sends no notification.
        if (loggedIn != FoldrDocumentProvider.loggedIn)
        {
            // Caches are cleared before the flag flips, so share and metadata lists built for the
            // previous session or account are not served under the new one.
            invalidateCache();
            FoldrDocumentProvider.loggedIn = loggedIn;
            Logger.i("Foldr", "FoldrDocumentProvider:: Logged In=" + loggedIn);

            if (loggedIn)
                loginDetails = AccountManager.getDefaultLogin(context);
            else
                loginDetails = null;

            // notify system of change to DocumentProvider
            ContentResolver contentResolver = context.getContentResolver();
            Uri rootsUri = DocumentsContract.buildRootsUri("it.minnow.foldr.provider");
            contentResolver.notifyChange(rootsUri, null);
        }
    }

    /*
      DocumentsProvider implementation
     */

    // oncreate

    @Override
    public boolean onCreate()
    {
        // Nothing is set up here; login is deferred until the first query or operation runs
        // failedToPerformLogin.
        return true;
    }

    // roots

    @Override
    public Cursor queryRoots(String[] projection)
    {
        MatrixCursor result = new MatrixCursor(ProviderHelper.ResolveRootProjection(projection));
        // Passing true lets a long background period log the user out before the root is listed;
        // on failure an empty cursor is returned, so no root appears.
        if (failedToPerformLogin(true))
        {
            Logger.w("Foldr", "FoldrDocumentProvider::queryRoots: could not login");
            return result;
        }
        ProviderHelper.AddRootToCursor(result, loginDetails);
        return result;
    }

    // document

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException
    {
        MatrixCursor result = new MatrixCursor(ProviderHelper.ResolveDocumentProjection(projection));
        // No auto-logout check here, only a login if needed; an empty cursor is returned when that
        // fails.
        if (failedToPerformLogin(false))
        {
            Logger.w("Foldr", "FoldrDocumentProvider::queryDocument: could not login");
            return result;
        }

        // add root "Foldr" entry
        if (documentId.equals("foldr"))
        {
            ProviderHelper.AddRootDocumentToCursor(result);
            return result;
        }

        // load up shares
        ArrayList<FoldrShare> shares = ProviderSharesCache.loadShares(getContext());
        // Shares are tried in list order, and invalid shares are skipped. The first share that
        // matches the id, either as the share itself or through a path on it, supplies the row.
        for (FoldrShare share : shares)
        {
            if (!share.isValid())
                continue;

            // add the share
            if (documentId.equals(share.getStringId()))
            {
                ProviderHelper.AddShareToCursor(result, share);
                return result;
            }

            // add a document
            String path = ProviderUtils.pathForDocumentOnShare(documentId, share);
            // A non-null path means the id belongs to this share; a path of File.separator is
            // turned into the share's own row by AddDocumentToCursor.
            if (path != null)
            {
                ProviderHelper.AddDocumentToCursor(getContext(), result, share, path);
                return result;
            }
        }

        Logger.e("Foldr", "FoldrDocumentProvider::queryDocument: Failed to find document: " + documentId);
        // Reached when the id is neither the root, a share id, nor a path on any valid share.
        throw new FileNotFoundException("Failed to find document: " + documentId);
    }

    /**
     * Lists the children of the root (the visible shares), of a share, or of a directory on a
     * share, and caches ahead the content likely to be opened next.
     */
    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException
    {
        MatrixCursor result = new MatrixCursor(ProviderHelper.ResolveDocumentProjection(projection));
        if (failedToPerformLogin(true))
        {
            Logger.w("Foldr", "FoldrDocumentProvider::queryChildDocuments: could not login");
            return result;
        }

        ArrayList<FoldrShare> shares = ProviderSharesCache.loadShares(getContext());

        // root contents
        if (parentDocumentId.equals("foldr"))
        {
            Logger.d("Foldr", "FoldrDocumentProvider::queryChildDocuments: Adding root contents: " + parentDocumentId);
            // AddSharesToCursor leaves out invalid and hidden shares.
            ProviderHelper.AddSharesToCursor(result, shares);

            // pre-emptive caching of share contents
            ProviderPreemptiveCache.cacheShareContents(getContext(), shares);
            return result;
        }

        // share contents
        for (FoldrShare share: shares)
        {
            // A share id lists the share's root directory; AddShareContentsToCursor throws if that
            // content cannot be loaded.
            if (parentDocumentId.equals(share.getStringId()))
            {
                Logger.d("Foldr", "FoldrDocumentProvider::queryChildDocuments: Adding share contents: " + parentDocumentId);
                ProviderHelper.AddShareContentsToCursor(getContext(), result, share, shares);
                return result;
            }

            // directory contents
            String path = ProviderUtils.pathForDocumentOnShare(parentDocumentId, share);
            // An id whose path is File.separator points at the share root, so it is listed like
            // the share itself rather than as a directory.
            if (path != null)
            {
                // path points at the share root
                if (path.equals(File.separator))
                {
                    Logger.d("Foldr", "FoldrDocumentProvider::queryChildDocuments: adding pointer-to-share: " + parentDocumentId);
                    ProviderHelper.AddShareContentsToCursor(getContext(), result, share, shares);
                }
                else
                {
                    Logger.d("Foldr", "FoldrDocumentProvider::queryChildDocuments: adding directory contents: " + parentDocumentId);
                    // After listing, the directories next to this one are cached ahead of time.
                    ProviderHelper.AddDirectoryContentsToCursor(getContext(), result, share, path);

                    // pre-emptively cache the sibling directories
                    ProviderPreemptiveCache.cacheContentsForSiblingDirectories(getContext(), share, path);
                }
                return result;
            }
        }

        Logger.e("Foldr", "FoldrDocumentProvider::queryChildDocuments: Failed to find content for: " + parentDocumentId);
        throw new FileNotFoundException("Failed to find share for directory: " + parentDocumentId);
    }

    /*
      operations
     */

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException
    {
        Logger.d("Foldr", "FoldrDocumentProvider::openDocument: documentId: " + documentId + ", mode=" + mode);
        // Any mode containing 'w' (for example "w", "rw" or "wt") takes the write path; "r" stays
        // read-only.
        boolean isWritableMode = mode.indexOf('w') != -1;
        // The flag passed is the negation of isWritableMode, so the auto-logout check runs only
        // for read-only opens.
        if (failedToPerformLogin(!isWritableMode))
        {
            Logger.w("Foldr", "FoldrDocumentProvider::openDocument: could not login");
            throw new FileNotFoundException("FoldrDocumentProvider:: is not logged in.");
        }

        // queryDocument already throws for unknown ids. A null first value means the row carries
        // no display name, so the document is not opened.
        String displayName = ProviderUtils.getFirstCursorValue(queryDocument(documentId, null));
        if (displayName == null)
        {
            Logger.e("Foldr", "FoldrDocumentProvider::openDocument: cannot open: " + documentId);
            throw new FileNotFoundException("Cannot open '" + documentId);
        }
        // Writes go through ProviderUtils with the share list and the display name found above;
        // reads need only the id.
        if (isWritableMode)
        {
            ArrayList<FoldrShare> shares = ProviderSharesCache.loadShares(getContext());
            return ProviderUtils.openWritableDocument(getContext(), shares, documentId, displayName, mode, signal);
        }
        return ProviderUtils.openReadonlyDocument(getContext(), documentId, mode, signal);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException
    {
        Logger.d("Foldr", "FoldrDocumentProvider::deleteDocument: " + documentId);
        if (failedToPerformLogin(true))
        {
            Logger.w("Foldr", "FoldrDocumentProvider::deleteDocument: could not login");
            throw new FileNotFoundException("FoldrDocumentProvider:: is not logged in.");
        }
        // Any failure, including errors while loading shares, is logged and rethrown as
        // FileNotFoundException, the type the method declares. Only the id goes into the new
        // exception; the original exception is not attached as its cause.
        try
        {
            ArrayList<FoldrShare> shares = ProviderSharesCache.loadShares(getContext());
            ProviderUtils.deleteFile(getContext(), documentId, shares);
        }
        catch (Exception e)
        {
            Logger.d("Foldr", "FoldrDocumentProvider::deleteDocument: Failed to delete: " + documentId + ", error=" + e.getMessage());
            throw new FileNotFoundException("Failed to delete document with id " + documentId);
        }
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException
    {
        Logger.d("Foldr", "FoldrDocumentProvider::createDocument: displayName: " + displayName + ", mime=" + mimeType);
        if (failedToPerformLogin(true))
        {
            Logger.w("Foldr", "FoldrDocumentProvider::createDocument: could not login");
            throw new FileNotFoundException("FoldrDocumentProvider:: is not logged in.");
        }

        ArrayList<FoldrShare> shares = ProviderSharesCache.loadShares(getContext());
        // The requested MIME type is only logged. The document is created from the parent id and
        // display name, and its new id is returned.
        return ProviderUtils.createDocument(getContext(), parentDocumentId, shares, displayName);
    }

    @Override
    public String getDocumentType(String documentId) throws FileNotFoundException
    {
        Logger.d("Foldr", "FoldrDocumentProvider::getDocumentType: " + documentId);
        // Type lookups, like queryDocument and thumbnails, log in if needed but skip the
        // auto-logout check.
        if (failedToPerformLogin(false))
        {
            Logger.w("Foldr", "FoldrDocumentProvider::getDocumentType: could not login");
            throw new FileNotFoundException("FoldrDocumentProvider:: is not logged in.");
        }
        ArrayList<FoldrShare> shares = ProviderSharesCache.loadShares(getContext());
        return ProviderUtils.getMimeType(getContext(), documentId, shares);
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point size, CancellationSignal signal) throws FileNotFoundException
    {
        Logger.d("Foldr", "FoldrDocumentProvider::openDocumentThumbnail: " + documentId);
        if (failedToPerformLogin(false))
        {
            Logger.w("Foldr", "FoldrDocumentProvider::openDocumentThumbnail: could not login");
            throw new FileNotFoundException("FoldrDocumentProvider:: is not logged in.");
        }

        try
        {
            ArrayList<FoldrShare> shares = ProviderSharesCache.loadShares(getContext());
            // Any exception from share loading or the thumbnail retrieval is converted below into
            // FileNotFoundException naming the document id.
            return ProviderDownloader.retrieveThumbnail(getContext(), documentId, shares, size, signal);
        }
        catch (Exception e)
        {
            Logger.d("Foldr", "FoldrDocumentProvider::openDocumentThumbnail: " + "Failed to open thumbnail: " + documentId + ", error=" + e.getMessage());
            throw new FileNotFoundException("Failed to open thumbnail for document: " + documentId);
        }
    }

    /*
      helpers
     */

    private void autoLogoutIfNecessary(Context context)
    {
        // don't log out while the app is in the foreground
        if (FoldrLifecycleHandler.isApplicationInForeground())
            return;

        // don't log out from just an inactivity period if AppMode is Personal
        if (AppMode.isAppModePersonal(context))
            return;

        // A period of 0 turns auto-logout off.
        long autoLogoutPeriod = Configuration.getAutoLogoutPeriod(context);
        if (autoLogoutPeriod == 0)
            return;

        // A value of -1 means no backgrounded time is recorded, so there is nothing to measure
        // from.
        long lastBackgroundedTimestamp = Configuration.getLastBackgroundedTimestamp(context);
        if (lastBackgroundedTimestamp == -1)
            return;

        Date now = new Date();
        // Time since the app was backgrounded, in milliseconds because Date.getTime is. Example:
        // with a period of 600000 and a timestamp 700000 ms ago, diff is 700000 and the user is
        // logged out; a timestamp 500000 ms ago returns early.
        long diff = now.getTime() - lastBackgroundedTimestamp;
        if (diff < autoLogoutPeriod)
            return;

        // send the auto logout notification and log out
        Logger.d("Foldr", "DocumentProvider::AutoLogout: expired... performing Auto Logout");
        // The notification goes out first; SetLoggedIn(false) then clears the caches and notifies
        // the system roots.
        NotificationUtils.SendNotification(context, NotificationUtils.NotificationType.DocumentProviderAutoLogout);
        SetLoggedIn(context, false);
    }

    /**
     * Returns true when requests must not be served. The lock-on-wake check runs first, then
     * auto-logout, then the login attempt. Because of that order, a session ended by auto-logout
     * is followed at once by a fresh synchronous login in the same call.
     */
    private boolean failedToPerformLogin(boolean checkForAutoLogout)
    {
        // provider is disabled by the lock on wake configuration
        if (!Configuration.isLockOnWakeDocumentProviderEnabled(getContext()))
        {
            Logger.d("Foldr", "FoldrDocumentProvider: disabled by lock on wake configuration.");
            // Disabling also drops the login and notifies the system, so the root disappears until
            // the configuration allows the provider again.
            SetEnabled(getContext(), false);
            return true;
        }

        // check auto logout (from being in background for too long)
        if (checkForAutoLogout)
        {
            if (loggedIn)
                autoLogoutIfNecessary(getContext());
        }

        // attempt login
        if (!loggedIn)
        {
            Logger.d("Foldr", "FoldrDocumentProvider: attempting to login");
            // Blocks the calling thread until login finishes. Either result goes through
            // SetLoggedIn, so the flag, login details, caches and root notification change
            // together.
            boolean success = SynchronousOperation.login(getContext());
            SetLoggedIn(getContext(), success);
        }

        return !loggedIn;
    }

    /**
     * Called only from SetLoggedIn on a login state change; it clears the metadata, shares and
     * pre-emptive caches together, so none of them outlives the session.
     */
    private static void invalidateCache()
    {
        ProviderMetadataCache.clearCache();
        ProviderSharesCache.invalidateShares();
        ProviderPreemptiveCache.invalidate();
    }
}
