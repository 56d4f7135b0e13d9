/*
 * Holds a one-time password, a trust-device flag and a payload string for a two-factor step. The
 * password gets the same normalisation as in Foldr2FAChallengeAnswer: whitespace is removed, and
 * it is kept only at exactly six characters, otherwise null. toString masks the password and the
 * payload.
 */
package it.minnow.foldr.models;

import android.text.TextUtils;

import it.minnow.foldr.log.Logger;

public class Foldr2FARequiredAnswer {

	////////////////////////////////////////////////////////////////////////////////
	//
	// PROPERTIES
	//
	////////////////////////////////////////////////////////////////////////////////

	private String oneTimePassword;
	private final boolean trustDevice;
	private final String payload;

	////////////////////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	////////////////////////////////////////////////////////////////////////////////

	public Foldr2FARequiredAnswer(String oneTimePassword, boolean trustDevice, String payload) {
		// An invalid code leaves oneTimePassword null instead of failing construction, so callers
		// must check the getter.
		setOneTimePassword(oneTimePassword);
		this.trustDevice = trustDevice;
		this.payload = payload;
	}

	private void setOneTimePassword(String oneTimePassword) {
		if (oneTimePassword != null) {
			// Replace all white space characters with nothing
			oneTimePassword = oneTimePassword.replaceAll("\\s", "");
			// Check length
			if (oneTimePassword.length() != 6) {
				// Only the length is logged, never the rejected code; for example, "1234567" logs
				// a length of 7 and stores null.
				Logger.e("Foldr", "Invalid 2FA code supplied: it's length is only " + oneTimePassword.length() + " digits!");
				oneTimePassword = null;
			}
		}
		this.oneTimePassword = TextUtils.isEmpty(oneTimePassword)  ? null : oneTimePassword;
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// GETTERS
	//
	////////////////////////////////////////////////////////////////////////////////

	public String getOneTimePassword() {
		return oneTimePassword;
	}

	public boolean isTrustDevice() {
		return trustDevice;
	}

	public String getPayload() {
		return payload;
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// OVERRIDDEN
	//
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public String toString() {
		// Both the password and the payload are masked, so this text keeps secrets out of any log
		// it is written to.
		return "Foldr2FARequiredAnswer{" +
				"oneTimePassword='<hidden>'" +
				", trustDevice=" + trustDevice +
				", payload='<hidden>'" +
				'}';
	}

}
