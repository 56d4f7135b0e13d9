/*
 * Collects static helpers for the file layer: closing streams quietly, parsing a numeric share id
 * from a path, cleaning typed or derived file names, picking unique copy names, managing scratch
 * files under the app cache directory, and copying data. The copy helpers are layered: the
 * background-thread overload calls the File overload, which opens streams and hands them to the
 * stream overload that moves the bytes. The stream overload closes both streams in every case.
 * Scratch lookups go through getAppAbsolutePath, so every scratch helper returns null when the
 * context or its cache directory is null.
 */
package it.minnow.foldr.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import it.minnow.foldr.interfaces.FileCopyProgressInterface;
import it.minnow.foldr.interfaces.FoldrFileCopyInterface;
import it.minnow.foldr.interfaces.FoldrOperationInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CancellationException;

public class FileUtils
{
    /**
     * Decimal gigabyte (10^9 bytes), not 2^30.
     */
    private static final long BytesPerGB = 1000000000;
    private static final String TRIM_START = "^\\s*";
    private static final String TRIM_END = "\\s*$";
    /**
     * Matches either a leading ".." or any single backslash, asterisk, double quote, slash, colon,
     * pipe, question mark or angle bracket; callers replace each match with nothing.
     */
    private static final String FILENAME_REGEX = "(^\\.\\.)|[\\\\*\"/:|?<>]";

    /**
     * A null stream is ignored, and any exception from close is logged rather than thrown, so this
     * can be called from finally blocks and on streams that are already closed.
     */
    public static void closeInputStream(InputStream stream)
    {
        try
        {
            if(stream != null)
            {
                stream.close();
            }
        }
        catch(Exception ex)
        {
            Logger.e("Foldr", "Failed to close input stream: " + ex.getMessage());
        }
    }

    /**
     * Same contract as closeInputStream: null is ignored and close failures are only logged.
     */
    public static void closeOutputStream(OutputStream stream)
    {
        try
        {
            if(stream != null)
            {
                stream.close();
            }
        }
        catch(Exception ex)
        {
            Logger.e("Foldr", "Failed to close output stream: " + ex.getMessage());
        }
    }

    /**
     * Reads the first path segment as the share id, with an optional leading separator skipped:
     * "/42/docs/a.txt" gives startIndex 1, endIndex 3, text "42", result 42. A path with no
     * further separator uses the rest of the string, so "7" gives 7.
     */
    public static long parseShareIdFromPath(String path)
    {
        try
        {
            if(path == null)
            {
                throw new IllegalArgumentException("parseShareIdFromPath:: Cannot parse null path");
            }

            int startIndex = path.startsWith(File.separator) ? 1 : 0;
            // The search starts one past startIndex, so a separator directly after the skipped one
            // is not found as the end; "//5/x" yields text "/5", which then fails to parse.
            int endIndex = path.indexOf(File.separator, startIndex + 1);
            String shareIdText = endIndex == -1
                    ? path.substring(startIndex).trim()
                    : path.substring(startIndex, endIndex).trim();

            if(shareIdText.length() == 0)
            {
                throw new IllegalArgumentException("parseShareIdFromPath:: Cannot parse empty path: '" + path + "'");
            }

            long shareId = Long.parseLong(shareIdText);
            // Zero is treated as not a valid share id even though it parses.
            if(shareId == 0)
            {
                throw new IllegalArgumentException("parseShareIdFromPath:: Invalid share id in path: '" + path + "'");
            }

            return shareId;
        }
        catch(Exception ex)
        {
            // Every failure, including the checks above and NumberFormatException, ends up here
            // and is rethrown as one IllegalArgumentException, so the caller only ever sees this
            // type.
            throw new IllegalArgumentException("parseShareIdFromPath:: Invalid share id in path: '" + path + "'");
        }
    }

    /**
     * Writes the bitmap as PNG and reports the result synchronously on the calling thread:
     * onSuccess when written, or onError with code -1 and the exception; the listener may be null.
     */
    public static void saveBitmap(File file, Bitmap bitmap, FoldrOperationInterface operationInterface)
    {
        FileOutputStream os = null;
        try
        {
            os = new FileOutputStream(file);
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            // The stream is closed before the result is checked so it is released on the success
            // path too; closing it again in the catch block is harmless because closeOutputStream
            // swallows errors.
            FileUtils.closeOutputStream(os);
            if(!compressed)
            {
                throw new IOException("Failed to compress bitmap");
            }

            if(operationInterface != null)
            {
                operationInterface.onSuccess();
            }
        }
        catch(Exception ex)
        {
            Logger.e("Foldr", "Failed to save bitmap to: " + file.getPath(), ex);
            FileUtils.closeOutputStream(os);

            if(operationInterface != null)
            {
                operationInterface.onError(-1, ex);
            }
        }
    }

    public static void dumpFile(File file)
    {
        BufferedReader reader = null;
        Logger.d("Foldr", "::::::: DUMPING File: " + file.getName());
        try
        {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while((line = reader.readLine()) != null)
            {
                Logger.d("Foldr", line);
            }
        }
        catch(Exception ex)
        {
            Logger.e("Foldr", "Failed to log file: ", ex);
        }
        finally
        {
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch(Exception ex)
                {
                    Logger.e("Foldr", "Failed to close file", ex);
                }
            }
        }
    }

    /**
     * Returns a watcher that strips characters matched by FILENAME_REGEX as the user types and
     * keeps the cursor where it was relative to the remaining text.
     */
    public static TextWatcher filenameWatcher(final EditText editText)
    {
        return new TextWatcher()
        {
            // setText below fires afterTextChanged again on the same watcher; this flag makes that
            // nested call do nothing, which stops endless recursion.
            boolean internalChange = false;

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            public void afterTextChanged(Editable s)
            {
                Logger.d("Foldr", "Updated: (" + internalChange + ")" + s);
                if(!internalChange)
                {
                    internalChange = true;
                    String filename = FileUtils.removeInvalidCharacters(s.toString());
                    if(!filename.equals(s.toString()))
                    {
                        int cursor = editText.getSelectionStart();
                        // Example: typing ":" into "ab" gives "ab:" with the cursor at 3; the
                        // cleaned text is "ab", lenDelta is 1, and the cursor moves to 2. The
                        // clamp keeps the position within 0 to the new length.
                        int lenDelta = s.length() - filename.length();

                        editText.setText(filename);
                        editText.setSelection(Math.max(0, Math.min(cursor - lenDelta, filename.length())));
                    }

                    internalChange = false;
                }
            }
        };
    }

    /**
     * Returns null for null or empty input. Whitespace is trimmed before and after stripping
     * invalid characters because stripping can expose new edge whitespace: "..  notes" loses its
     * leading "..", leaving "  notes", which is trimmed to "notes".
     */
    public static String fileNameFromString(String string)
    {
        if(TextUtils.isEmpty(string))
        {
            return null;
        }

        return string.replaceAll(TRIM_START, "")
                .replaceAll(TRIM_END, "")
                .replaceAll(FILENAME_REGEX, "")
                .replaceAll(TRIM_START, "")
                .replaceAll(TRIM_END, "");
    }

    public static String extractNameFromUrl(String url)
    {
        return removeExtension(getFileName(url.replaceFirst("https*://", "").replaceFirst("www.", "")), true);
    }

    private static String getFileName(String url)
    {
        String filename = url;
        int index = url.lastIndexOf("/");
        if(index != -1)
        {
            filename = url.substring(index + 1);
        }
        return filename;
    }

    /**
     * first picks the first dot, otherwise the last one. A dot at index 0 is not treated as an
     * extension separator, so ".profile" comes back unchanged.
     */
    private static String removeExtension(String s, boolean first)
    {
        String separator = ".";
        int index = first ? s.indexOf(separator.charAt(0)) : s.lastIndexOf(separator.charAt(0));
        return (index > 0) ? s.substring(0, index) : s;
    }


    /**
     * Returns the lower-cased text after the last dot, e.g. "Report.PDF" gives "pdf"; returns null
     * when there is no dot or the only dot is the first character. An empty string is returned for
     * a trailing dot such as "name.".
     */
    public static String getFileExtension(String s)
    {
        String ext = null;
        String separator = ".";
        int i = s.lastIndexOf(separator.charAt(0));
        if(i > 0)
        {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }

    private static String removeInvalidCharacters(String s)
    {
        if((s == null) || (s.length() == 0))
        {
            return "";
        }
        else
        {
            return s.replaceAll(FILENAME_REGEX, "");
        }
    }

    /**
     * Returns false when the file cannot be opened or written. An open failure is logged.
     */
    static boolean writeToFile(File file, String str)
    {
        try
        {
            PrintWriter writer = new PrintWriter(file);
            writer.print(str);
            writer.close();

            // PrintWriter does not throw on write errors; it records them, so checkError after
            // close is the only way to learn that the write or flush failed.
            return !writer.checkError();
        }
        catch(IOException ex)
        {
            Logger.e("Foldr", "Failed to write to file: " + file.getPath(), ex);
        }

        return false;
    }

    /**
     * Starts a new thread for each call and runs the blocking File copy there. When a handler is
     * given, onSuccess or onError is passed to mitUtils.runOnMainThread rather than being called
     * on the worker thread.
     */
    public static void copyFile(final File src, final File dest, final FoldrFileCopyInterface handler)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    copyFile(src, dest);
                    if(handler != null)
                    {
                        mitUtils.runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handler.onSuccess();
                            }
                        });
                    }
                }
                catch(final Exception ex)
                {
                    Logger.e("Foldr", "Failed to copy '" + src.getName() + "' to '" + dest.getName() + "'. Error: " + ex.getLocalizedMessage());

                    if(handler != null)
                    {
                        mitUtils.runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handler.onError(ex);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Throws IOException for a null source or destination and rethrows any copy failure after
     * logging it. The finally block closes the streams even though the stream overload already
     * closed them; the extra close is harmless because the close helpers swallow errors.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        FileInputStream in = null;
        FileOutputStream out = null;

        try
        {
            if(src == null)
            {
                throw new IOException("Cannot copy null src path");
            }
            else if(dst == null)
            {
                throw new IOException("Cannot copy null dst path");
            }

            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            copyFile(in, out);
        }
        catch(IOException ex)
        {
            Logger.e("Foldr", "Failed to copy file.", ex);
            throw ex;
        }
        finally
        {
            closeInputStream(in);
            closeOutputStream(out);
        }
    }

    /**
     * Copies without progress reporting or cancellation.
     */
    static void copyFile(InputStream src, OutputStream dst) throws IOException
    {
        copyFile(src, dst, null);
    }

    /**
     * Copies in 1 KB chunks and always closes both streams, so the caller gives up ownership of
     * them. When progress is given it is called with the running byte total after each write: a
     * 2500-byte source read in full chunks reports 1024, 2048, 2500. Returning false stops the
     * copy with a CancellationException.
     */
    public static void copyFile(InputStream src, OutputStream dst, FileCopyProgressInterface progress) throws IOException
    {
        try
        {
            if(src == null)
            {
                throw new IOException("Cannot copy null input stream");
            }
            else if(dst == null)
            {
                throw new IOException("Cannot copy null output stream");
            }

            byte[] buf = new byte[1024];
            long total = 0;
            int len;
            // The loop ends on -1 at end of stream and also on a zero-length read.
            while((len = src.read(buf)) > 0)
            {
                dst.write(buf, 0, len);
                if(progress != null)
                {
                    total += len;
                    if(!progress.progress(total))
                    {
                        throw new CancellationException("Cancelled by user");
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Logger.e("Foldr", "CopyFile:: Failed to copy file. Error=" + ex.getMessage());
            // Both IOException and the unchecked CancellationException are rethrown unchanged
            // after logging, so callers can tell a user cancel from an I/O failure.
            throw ex;
        }
        finally
        {
            closeInputStream(src);
            closeOutputStream(dst);
        }
    }

    /**
     * Despite its name, returns the absolute path of the context's cache directory, or null when
     * the context or the directory is null.
     */
    public static String getAppAbsolutePath(Context context)
    {
        if(context != null)
        {
            File tmp = context.getCacheDir();
            if(tmp != null)
            {
                return tmp.getAbsolutePath();
            }
        }

        return null;
    }

    public static File getScratchDirectory(Context context)
    {
        return getScratchDirectory(context, false);
    }

    private static File getScratchDirectory(Context context, boolean provider)
    {
        String root = getAppAbsolutePath(context);
        // Scratch files live in "<cache>/scratch/", and provider scratch files live in
        // "<cache>/scratch/provider/".
        return root != null ? new File(root + (provider ? "/scratch/provider/" : "/scratch/")) : null;
    }

    public static File getScratchFile(Context context, String name)
    {
        return getScratchFile(context, name, false);
    }

    public static File getProviderScratchFile(Context context, String name)
    {
        return getScratchFile(context, name, true);
    }

    private static File getScratchFile(Context context, String name, boolean provider)
    {
        File root = getScratchDirectory(context, provider);
        return root != null ? new File(root, name) : null;
    }

    public static File createScratchFile(Context context, String name)
    {
        return createScratchFile(context, name, false);
    }

    public static File createProviderScratchFile(Context context, String name)
    {
        return createScratchFile(context, name, true);
    }

    /**
     * Makes sure the scratch directory exists, moves any existing file of the same name aside, and
     * creates a new empty file. Returns null when no cache path is available or when any step
     * fails; failures are logged, not thrown.
     */
    private static File createScratchFile(Context context, String name, boolean provider)
    {
        File file = getScratchFile(context, name, provider);
        if(file != null)
        {
            try
            {
                File dir = file.getParentFile();
                if(dir == null)
                {
                    throw new IOException("Null scratch directory!");
                }

                // A non-directory occupying the directory's path is renamed to
                // "<dir>.<millis>.old" and marked for deletion on exit, so mkdirs below can create
                // the real directory.
                if(dir.exists() && !dir.isDirectory())
                {
                    File dst = new File(dir.getAbsolutePath() + "." + new Date().getTime() + ".old");
                    dst.deleteOnExit();
                    if(!dir.renameTo(dst))
                    {
                        throw new IOException("Failed to remove existing directory: " + dir.getAbsolutePath());
                    }
                }

                if(!dir.exists())
                {
                    if(!dir.mkdirs())
                    {
                        throw new IOException("Failed to create scratch directory: " + dir.getAbsolutePath());
                    }
                }

                if(file.exists())
                {
                    // The old file is renamed within the same scratch directory to
                    // "<name>.<millis>.old" rather than deleted, and it is marked for deletion on
                    // exit.
                    File dst = getScratchFile(context, name + "." + new Date().getTime() + ".old", provider);
                    dst.deleteOnExit();
                    if(!file.renameTo(dst))
                    {
                        throw new IOException("Failed to remove existing file: " + file.getAbsolutePath());
                    }
                }

                if(!file.createNewFile())
                {
                    throw new Exception("createNewFile() failed: " + file.getAbsolutePath());
                }

                return file;
            }
            catch(Exception ex)
            {
                Logger.e("Foldr", "Failed to create a scratch file.", ex);
            }
        }

        return null;
    }

    /**
     * Builds a copy name not already in existing, using a case-insensitive comparison:
     * "Report.pdf" gives "Report copy.pdf", then "Report copy 2.pdf", "Report copy 3.pdf" and so
     * on. A name without an extension gives "notes copy". The loop only ends when a free name is
     * found.
     */
    static String getRenamedFilename(String file, ArrayList<FoldrFile> existing)
    {
        String base = removeExtension(file, false);
        String ext = getFileExtension(file);

        int retry = 0;
        while(true)
        {
            StringBuilder dst = new StringBuilder(base);
            dst.append(" copy");
            // Numbering starts at 2 on the second attempt, so no name ever ends in "copy 1".
            if(retry > 0)
            {
                dst.append(" ");
                dst.append(retry + 1);
            }
            if(ext != null)
            {
                dst.append(".");
                dst.append(ext);
            }

            boolean found = false;
            for(FoldrFile ff : existing)
            {
                if(ff.getName().equalsIgnoreCase(dst.toString()))
                {
                    found = true;
                    break;
                }
            }

            if(!found)
            {
                Logger.d("Foldr", "Found unique name: " + dst.toString());
                return dst.toString();
            }

            retry++;
        }
    }

    /**
     * Uses decimal gigabytes: 1.5 gives 1,500,000,000. The float multiplication limits precision,
     * and the cast truncates toward zero.
     */
    public static long gbValueToBytes(float gigabytes)
    {
        return ((long)(gigabytes * BytesPerGB));
    }
}
