/*
 * Single callback handed the updated search query string.
 */
package it.minnow.foldr.interfaces;

public interface FoldrSearchQueryInterface {
    void updatedSearchQuery(String query);
}
