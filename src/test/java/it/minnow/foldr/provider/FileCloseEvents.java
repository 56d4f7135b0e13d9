/*
 * Robolectric shadows that deliver close-after-write events to FileObserver. The FileObserver
 * shadow records its absolute path and real observer in a shared list on startWatching, and the
 * ParcelFileDescriptor shadow remembers the path of each descriptor opened with write access and,
 * on close, notifies every live observer registered for that path. An observer has to start
 * watching before the descriptor closes to hear the event.
 */
package it.minnow.foldr.provider;

import android.os.FileObserver;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the kernel's file notifications, which Robolectric lacks (its FileObserver reports
 * only create, modify and delete): closing a descriptor opened for writing reports CLOSE_WRITE to
 * the observers watching that file, on a thread of their own. As on a device, a watching observer
 * is held only weakly: once garbage-collected it hears nothing.
 */
public class FileCloseEvents {
    /**
     * Static, so registrations are shared by every shadow in the JVM; each access locks the list
     * because close runs on whatever thread closes the descriptor.
     */
    private static final List<Object[]> watching = new ArrayList<>(); // { absolute path, WeakReference<FileObserver> }

    @Implements(FileObserver.class)
    public static class Observer {
        @RealObject private FileObserver observer;
        private String path;

        @Implementation
        protected void __constructor__(String path, int mask) {
            // close compares paths as strings, so storing the absolute form lets relative and
            // absolute paths to one file match.
            this.path = new File(path).getAbsolutePath();
        }

        @Implementation
        protected void startWatching() {
            synchronized (watching) {
                watching.add(new Object[] { path, new WeakReference<>(observer) });
            }
        }

        @Implementation
        protected void stopWatching() {
            synchronized (watching) {
                // Matches by identity of the referent, so only this observer's entries go.
                watching.removeIf(entry -> ((WeakReference<?>) entry[1]).get() == observer);
            }
        }

        @Implementation
        protected void finalize() {
            stopWatching();
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Descriptor extends ShadowParcelFileDescriptor {
        private String written;

        @Implementation
        protected static ParcelFileDescriptor open(File file, int mode) throws FileNotFoundException {
            ParcelFileDescriptor descriptor = ShadowParcelFileDescriptor.open(file, mode);
            // MODE_READ_WRITE includes the MODE_WRITE_ONLY bit, so read-write opens are reported
            // as writes too.
            if ((mode & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0)
                ((Descriptor) Shadow.extract(descriptor)).written = file.getAbsolutePath();
            return descriptor;
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            super.close();
            // Descriptors opened only for reading report nothing.
            if (written == null) return;
            // Observers are gathered under the lock and notified after it is released, so an
            // onEvent that starts or stops watching never changes the list during iteration.
            List<FileObserver> observers = new ArrayList<>();
            synchronized (watching) {
                for (Object[] entry : watching) {
                    FileObserver observer = (FileObserver) ((WeakReference<?>) entry[1]).get();
                    if (entry[0].equals(written) && observer != null) observers.add(observer);
                }
            }
            // Clearing the path makes a second close report nothing.
            written = null;
            // Each event runs on a new thread with a null path, so a test must wait for it rather
            // than expect it before close returns.
            for (FileObserver observer : observers)
                new Thread(() -> observer.onEvent(FileObserver.CLOSE_WRITE, null)).start();
        }
    }
}
