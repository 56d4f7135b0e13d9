package it.minnow.foldr.models;

/**
 * How the chosen day limits a file search by creation or modification date.
 */
public enum FoldrSearchDateOption {
    /**
     * Indicates searching for files created or modified at a specific day
     */
    ON,

    /**
     * Indicates searching for files created or modified since a specific day
     */
    SINCE,

    /**
     * Indicates searching for files created or modified up to a specific day
     */
    UP_TO,

    /**
     * Indicates that any date range can be applied when searching for files.
     */
    ANY
}
