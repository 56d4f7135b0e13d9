/*
 * Challenge-answer callback that declares its own onSuccess and onError rather than extending an
 * error interface.
 */
package it.minnow.foldr.interfaces;

public interface Foldr2FAChallengeAnswerInterface {
    void onSuccess();
    void onError(int statusCode, Exception error);
}
