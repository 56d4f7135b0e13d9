/*
 * The parts of a file that a text search matches: its name, its contents or both.
 */
package it.minnow.foldr.models;

public enum FoldrSearchTextByOption {
    FILENAME,
    CONTENTS,
    BOTH
}
