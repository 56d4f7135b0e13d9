/*
 * Keeps a process-wide stack of visited locations, each a share plus a directory path and an
 * optional display name. push appends to the end and pop removes the last entry, so the newest
 * location is always at the top. All state lives in one static list shared by every caller.
 */
package it.minnow.foldr.managers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.utils.IconMap;

import java.util.ArrayList;

public class NavigationHistoryManager {
    /**
     * Ordered oldest first, so the last element is the current location.
     */
    private static final ArrayList<NavigationHistoryItem> history = new ArrayList<>();

    public static class NavigationHistoryItem {
        private FoldrShare share;
        private String directory;
        private String name;

        NavigationHistoryItem(FoldrShare share, String directory, String name) {
            this.share = share;
            this.directory = directory;
            this.name = name;
        }

        @Nullable
        public String getDirectory() {
            return directory;
        }

        @NonNull
        public FoldrShare getShare() {
            return share;
        }

        /**
         * A null or empty directory means the share's top level.
         */
        boolean isRootOfShare() {
            return (directory == null || directory.length() == 0);
        }

        /**
         * Returns -1 unless this is a share root whose icon maps to a folder icon through IconMap.
         */
        public int getCustomIcon() {
            if (isRootOfShare()) {
                Integer icon = IconMap.getFolderIcon(getShare().getIcon());
                if (icon != null) {
                    return icon;
                }
            }

            return -1;
        }

        @NonNull
        public String getName() {
            if (isRootOfShare()) {
                return share.getName();
            }

            // Below the root, a null name falls back to the raw directory path.
            return name != null ? name : directory;
        }
    }

    public static void push(FoldrShare share, String directory, String name) {
        history.add(new NavigationHistoryItem(share, directory, name));
    }

    public static void pop() {
        if (history.size() > 0) {
            history.remove(history.size() - 1);
        }
    }

    public static int size() {
        return history.size();
    }

    public static boolean isEmpty() {
        return (history.size() == 0);
    }

    public static void clear() {
        history.clear();
    }

    @NonNull
    public static ArrayList<NavigationHistoryItem> getItems() {
        // Returns a copy, so callers can iterate over it while push or pop change the stack.
        return new ArrayList<>(history);
    }
}
