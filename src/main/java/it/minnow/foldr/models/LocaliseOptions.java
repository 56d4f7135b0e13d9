/*
 * Holds a bit mask of text options; callers combine the constants with | and pass the result to
 * Options, then test single options with HasFlag.
 */
package it.minnow.foldr.models;

public class LocaliseOptions {
    public static final int AppendAreYouSure = 0x01;
    public static final int AppendPleaseContactYourSystemAdministrator = 0x02;
    public static final int AppendEllipsis = 0x04;

    private int flags;

    private LocaliseOptions(int flags) {
        this.flags = flags;
    }

    /**
     * True only when every bit of flag is set: mask 0x05 gives true for 0x04 and false for 0x02.
     */
    public Boolean HasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public static LocaliseOptions Options(int flags) {
        return new LocaliseOptions(flags);
    }
}
