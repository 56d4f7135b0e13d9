package it.minnow.foldr.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrShare;

import java.io.FileNotFoundException;
import java.util.ArrayList;

// A class that holds a cache of the current environment's shares.
//  This class is and must remain static.
@TargetApi(Build.VERSION_CODES.KITKAT)
class ProviderSharesCache {
    // Members
    //--------------------------------------------------------------------------------------------
    // Current share cache
    private static ArrayList<FoldrShare> cachedShares;

    // Methods
    //--------------------------------------------------------------------------------------------
    static void invalidateShares() {
        // The next loadShares call fetches from the server.
        cachedShares = null;
    }

    // Returns either loaded or cached shares
    static ArrayList<FoldrShare> loadShares(final Context context) throws FileNotFoundException {
        // Cached
        if (cachedShares != null)
            return cachedShares;

        // Live
        final ArrayList<FoldrShare> freshShares = SynchronousOperation.loadShares(context);
        // Nothing is cached on failure, so the next call tries the server again.
        if (freshShares == null) {
            Logger.e("Foldr", "ProviderSharesCache: Failed to retrieve shares");
            throw new FileNotFoundException("Unable to retrieve shares");
        }

        // Callers receive the cached list instance itself, not a copy.
        cachedShares = freshShares;
        return cachedShares;
    }
}
