/*
 * Identifies one request: each handle takes the next number from a static counter, which becomes
 * the string tag the networking library cancels by, and holds a canceled flag that cancelRequest
 * sets.
 */
package it.minnow.foldr.client;

public class FastClientHandle {

    private static int sequenceCount = 0;

    static FastClientHandle nextTag() {
        // each handle gets the next sequence number, used as the request tag
        return new FastClientHandle(sequenceCount++);
    }

    private final int sequenceNumber;

    private boolean canceled;
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
    public boolean isCanceled() {
        return canceled;
    }

    private FastClientHandle(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * The tag is the decimal sequence number; handle 7, for example, has tag "7".
     */
    String Tag() {
        return String.valueOf(sequenceNumber);
    }

//-------- STANDARD METHODS

    @Override
    public String toString() {
        return "FastClientHandle{" +
                "sequenceNumber=" + sequenceNumber +
                '}';
    }
}
