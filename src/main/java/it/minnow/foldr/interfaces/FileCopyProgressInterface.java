/*
 * Copy progress callback given a byte count, bytesSoFar, that returns a boolean to its caller.
 */
package it.minnow.foldr.interfaces;

public interface FileCopyProgressInterface {
    boolean progress(long bytesSoFar);
}
