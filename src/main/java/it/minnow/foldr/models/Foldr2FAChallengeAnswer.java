/*
 * Holds a user's reply to a two-factor challenge: either a backup code alone, or a one-time
 * password with a trust-device choice plus a backup code. The password is normalised on
 * construction by removing all whitespace, and it is kept only if exactly six characters remain;
 * otherwise it is null. toString masks both secrets.
 */
package it.minnow.foldr.models;

import android.text.TextUtils;

import it.minnow.foldr.log.Logger;

public class Foldr2FAChallengeAnswer {

	////////////////////////////////////////////////////////////////////////////////
	//
	// PROPERTIES
	//
	////////////////////////////////////////////////////////////////////////////////
	
	private String oneTimePassword;
	private final boolean trustDevice;
	private final String backupCode;
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	////////////////////////////////////////////////////////////////////////////////

	public Foldr2FAChallengeAnswer(String backupCode) {
		// Backup-code path: no password is kept and the device is not trusted.
		this.backupCode = backupCode;
		this.oneTimePassword = null;
		this.trustDevice = false;
	}
	
	/**
	 * The password goes through the validating setter, so getOneTimePassword may return null even
	 * when a value was passed in.
	 */
	public Foldr2FAChallengeAnswer(String oneTimePassword, boolean trustDevice, String backupCode) {
		setOneTimePassword(oneTimePassword);
		this.trustDevice = trustDevice;
		this.backupCode = backupCode;
	}

	private void setOneTimePassword(String oneTimePassword) {
		// A null input skips normalisation and stays null without logging. For example, "123 456"
		// becomes "123456" and is kept, while "12345" is logged and dropped.
		if (oneTimePassword != null) {
			// Replace all white space characters with nothing
			oneTimePassword = oneTimePassword.replaceAll("\\s", "");
			// Check length
			if (oneTimePassword.length() != 6) {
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
	
	public String getBackupCode() {
		return backupCode;
	}


	////////////////////////////////////////////////////////////////////////////////
	//
	// OVERRIDDEN
	//
	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public String toString() {
		// The one-time password and the backup code are masked so that log output never shows
		// them.
		return "Foldr2FAChallengeAnswer{" +
				"  oneTimePassword='<hidden>'" +
				", trustDevice=" + trustDevice +
				", backupCode='<hidden>'" +
				'}';
	}
	
}
