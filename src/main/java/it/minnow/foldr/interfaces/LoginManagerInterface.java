/*
 * Extends FoldrUserInterface with two no-argument stage notifications: authenticating and fetching
 * user details.
 */
package it.minnow.foldr.interfaces;

public interface LoginManagerInterface extends FoldrUserInterface {
    void onAuthenticating();
    void onFetchingUserDetails();
}
