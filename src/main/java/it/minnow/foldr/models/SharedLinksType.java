/*
 * Selects between links the user shared and links shared with them.
 */
package it.minnow.foldr.models;

public enum SharedLinksType {
    SharedByMe,
    SharedWithMe
}
