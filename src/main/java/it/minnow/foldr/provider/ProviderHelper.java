package it.minnow.foldr.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.Build;
import android.provider.DocumentsContract;

import it.minnow.foldr.R;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.utils.IconMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * ProviderHelper fills provider cursors with the root, shares and documents.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class ProviderHelper
{
    /////
    // add to cursor methods
    /////

    static String[] ResolveRootProjection(String[] projection)
    {
        // A null projection means the caller wants the default columns. MatrixCursor needs
        // concrete column names.
        return projection == null ? ProviderConstants.DEFAULT_ROOT_PROJECTION : projection;
    }

    static String[] ResolveDocumentProjection(String[] projection)
    {
        return projection == null ? ProviderConstants.DEFAULT_DOCUMENT_PROJECTION : projection;
    }

    /**
     * Add the root to the given cursor. This is the only root.
     *
     * @param result Cursor to add row to
     * @param login Login whose display name is used as summary, may be null
     */
    static void AddRootToCursor(MatrixCursor result, FoldrLogin login)
    {
        // Root id and document id are both "foldr", the id queryDocument and queryChildDocuments
        // treat as the root folder. FLAG_SUPPORTS_CREATE lets the root appear in create-document
        // pickers.
        final MatrixCursor.RowBuilder row = result.newRow();

        row.add(DocumentsContract.Root.COLUMN_ROOT_ID, "foldr");
        row.add(DocumentsContract.Root.COLUMN_TITLE, "Foldr");
        if (login != null )
        {
            row.add(DocumentsContract.Root.COLUMN_SUMMARY, login.getDisplayName());
        }
        else
        {
            // Fixed summary used while no login is known.
            row.add(DocumentsContract.Root.COLUMN_SUMMARY, "Example Co");
        }

        row.add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, "foldr");
        row.add(DocumentsContract.Root.COLUMN_ICON, R.drawable.ic_launcher);
        row.add(DocumentsContract.Root.COLUMN_FLAGS, DocumentsContract.Root.FLAG_SUPPORTS_CREATE);
    }

    /**
     * Add the root document to the given cursor. This is the root folder in which all "shares" will
     * have documents.
     *
     * @param result Cursor to add row to
     */
    static void AddRootDocumentToCursor(MatrixCursor result)
    {
        final MatrixCursor.RowBuilder row = result.newRow();

        // Must equal the root's COLUMN_DOCUMENT_ID. Flags 0 means nothing can be created directly
        // in this folder.
        row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, "foldr");
        row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, "Foldr");
        row.add(DocumentsContract.Document.COLUMN_SIZE, 0);
        row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR);
        row.add(DocumentsContract.Document.COLUMN_FLAGS, 0);
    }

    /**
     * Add all documents in a share's root directory. Empty files are skipped.
     *
     * @param result Cursor to add row to
     * @param share Share to fetch document id from
     * @param shares All loaded shares
     * @throws FileNotFoundException generated if cursor cannot be populated
     */
    static void AddShareContentsToCursor(Context context, MatrixCursor result, FoldrShare share, ArrayList<FoldrShare> shares) throws FileNotFoundException
    {
        ArrayList<FoldrFile> files = ProviderMetadataCache.loadShareContent(context, share, shares);
        if (files == null)
        {
            Logger.e("Foldr", "FoldrDocumentProvider::AddShareContentsToCursor: could not find: " + share.getStringId());
            throw new FileNotFoundException("Failed to load share content: " + share.getStringId());
        }
        for (FoldrFile file : files)
        {
            // Zero-size files are dropped only at a share's root. Deeper directory listings
            // include them.
            if (file.isDirectory() || file.getSize() > 0)
                addDocumentToCursor(result, file, share);
        }
    }

    /**
     * Add all documents within the given directory.
     *
     * @param result Cursor to add row to
     * @param path Path of directory to add all contents to result for
     * @param share Share the path is found on
     * @throws FileNotFoundException generated if cursor cannot be populated
     */
    static void AddDirectoryContentsToCursor(Context context, MatrixCursor result, FoldrShare share, String path) throws FileNotFoundException
    {
        ArrayList<FoldrFile> files = ProviderMetadataCache.loadDirectoryMetadata(context, share, path);
        if (files == null)
        {
            Logger.e("Foldr", "FoldrDocumentProvider::AddDirectoryContentsToCursor: could not find: " + path);
            throw new FileNotFoundException("Failed to load file: " + path);
        }

        for (FoldrFile file : files)
        {
            addDocumentToCursor(result, file, share);
        }
    }

    /**
     * Add a document to given cursor.
     *
     * @param result Cursor to add row to
     * @param share Fetched for this share
     * @param path Path of document to fetch metadata for
     * @throws FileNotFoundException generated if cursor cannot be populated
     */
    static void AddDocumentToCursor(Context context, MatrixCursor result, FoldrShare share, String path) throws FileNotFoundException
    {
        // special case for pointer to root
        if (path.equals(File.separator))
        {
            // The row carries the share's own id, which can differ from the id that was asked for.
            Logger.d("Foldr", "FoldrDocumentProvider::AddDocumentToCursor: adding pointer-to-share: " + path + ", for share: " + share.getStringId());
            AddShareToCursor(result, share);
            return;
        }

        // add document entry
        FoldrFile file = ProviderMetadataCache.loadDocumentMetadata(context, share, path);
        if (file == null)
        {
            Logger.e("Foldr", "FoldrDocumentProvider::AddDocumentToCursor: could not find: " + path);
            throw new FileNotFoundException("Failed to load file: " + path);
        }

        addDocumentToCursor(result, file, share);
    }

    /**
     * Add the list of shares to the cursor.
     *
     * @param result Cursor to add row to
     * @param shares Shares to fetch document id from
     */
    static void AddSharesToCursor(MatrixCursor result, ArrayList<FoldrShare> shares)
    {
        for (FoldrShare foldrShare : shares)
        {
            // Invalid and hidden shares are left out of the root listing. queryDocument still
            // resolves hidden share ids, since it skips only invalid shares.
            if (foldrShare.isValid() && !foldrShare.isHidden())
                AddShareToCursor(result, foldrShare);
        }
    }

    /**
     * Add a share to the cursor. The share's metadata is directly used to populate the cursor.
     *
     * @param result Cursor to add row to
     * @param share Fetched for this share
     */
    static void AddShareToCursor(MatrixCursor result, FoldrShare share)
    {
        final MatrixCursor.RowBuilder row = result.newRow();

        // document id
        row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, share.getStringId());

        // display name and icon
        row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, share.getName());
        row.add(DocumentsContract.Document.COLUMN_ICON, IconMap.getFolderIcon(share.getIcon()));

        // metadata
        row.add(DocumentsContract.Document.COLUMN_SIZE, 0);
        row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR);
        row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, share.getModified().getTime());

        // flags
        if (share.isWritable())
            row.add(DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE);
    }

    /**
     * Add a document's metadata to the cursor. The document's metadata is directly used to
     * populate the cursor.
     *
     * @param result Cursor to add row to
     * @param file FoldrFile to add
     * @param share Share which contains the file
     */
    private static void addDocumentToCursor(MatrixCursor result, FoldrFile file, FoldrShare share)
    {
        // if file should be skipped because it is hidden, bail
        if (file.isHidden() && !share.isShowHiddenItems())
            return;

        // Hidden items produce no row at all unless the share shows hidden items.
        final MatrixCursor.RowBuilder row = result.newRow();

        // document id
        row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, file.getFullPath());

        // display name and icon
        row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(DocumentsContract.Document.COLUMN_ICON, IconMap.getFileIcon(file.getExtension()));

        if (file.isDirectory())
        {
            // metadata
            row.add(DocumentsContract.Document.COLUMN_SIZE, 0);
            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR);
            row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.getModified().getTime());

            // flags
            if (share.isWritable())
                row.add(DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE);
        }
        else
        {
            row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.getModified().getTime());
            row.add(DocumentsContract.Document.COLUMN_SIZE, file.getSize());
            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, file.getMimeType());

            // flags
            int flags = 0;
            // Thumbnails need the share setting on, a non-empty file and a thumbnail type.
            if (share.isThumbnailsEnabled() && file.getSize() > 0 && file.isThumbnailType())
                flags |= DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL;

            // Writable shares allow writing and deleting files. Directories only get create.
            if (share.isWritable())
                flags |= DocumentsContract.Document.FLAG_SUPPORTS_WRITE | DocumentsContract.Document.FLAG_SUPPORTS_DELETE;

            // With no flags the column stays null rather than 0.
            if (flags != 0)
                row.add(DocumentsContract.Document.COLUMN_FLAGS, flags);
        }
    }
}
