/*
 * Names each step of the passcode flows, covering simple and complex passcodes and the
 * lock-on-wake switches. Each step carries a fixed integer id so it can travel as a plain int.
 */
package it.minnow.foldr.models;

public enum PasscodeState {
    SET_PASSCODE(0),
    CONFIRM_SET_PASSCODE(1),
    DISABLE_PASSCODE(2),
    CHANGE_PASSCODE_ENTER_OLD(3),
    CHANGE_PASSCODE_ENTER_NEW(4),
    CHANGE_PASSCODE_CONFIRM(5),
    UNLOCK_PASSCODE(6),

    COMPLEX_PASSCODE_ENTER_OLD(7),
    COMPLEX_PASSCODE_ENTER_NEW(8),
    COMPLEX_PASSCODE_CONFIRM(9),

    REMOVE_CP_ENTER_OLD(10),
    REMOVE_CP_ENTER_NEW(11),
    REMOVE_CP_CONFIRM(12),

    SET_COMPLEX_PASSCODE(13),
    CONFIRM_SET_COMPLEX_PASSCODE(14),
    DISABLE_COMPLEX_PASSCODE(15),
    CHANGE_CP_ENTER_OLD(16),
    CHANGE_CP_ENTER_NEW(17),
    CHANGE_CP_CONFIRM(18),
    UNLOCK_COMPLEX_PASSCODE(19),

    ENABLE_LOCK_ON_WAKE(20),
    DISABLE_LOCK_ON_WAKE(21),

    ENABLE_LOCK_ON_WAKE_DOCUMENT_PROVIDER(22),
    DISABLE_LOCK_ON_WAKE_DOCUMENT_PROVIDER(23);

    /**
     * The ids here run 0 to 23 in declaration order, but they are stored explicitly rather than
     * taken from the ordinal.
     */
    private final int id;

    PasscodeState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Takes a raw id and matches only the two unlock steps, ids 6 and 19.
     */
    public static boolean isUnlockRequest(int id) {
        return id == PasscodeState.UNLOCK_PASSCODE.getId() ||
                id == PasscodeState.UNLOCK_COMPLEX_PASSCODE.getId();
    }
}
