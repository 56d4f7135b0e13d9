/*
 * Turns server addresses typed by a user into an https base URI and opens pages in the browser
 * through ACTION_VIEW intents. uriForServerAddress does the parsing, and validateHostname,
 * userFriendlyServerAddress and openWebAppInBrowser all go through it, treating a null result as
 * an invalid address. Failures are logged rather than thrown.
 */
package it.minnow.foldr.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.AccountManager;
import it.minnow.foldr.models.FoldrFile;

import java.net.URL;

public class NetUtils {
	/**
	 * Characters that encodeUrl leaves unencoded, so path separators and query syntax survive
	 * encoding.
	 */
	private static final String ALLOWED_URI_CHARS = "/?=";

	public static void openFoldrHelpInBrowser(Activity context) {
		openInBrowser(context, Configuration.FOLDER_HELP_URI);
	}

	public static void openWebAppInBrowser(Activity context) {
		String server = AccountManager.getDefaultLogin(context).getServer();
		String uri = uriForServerAddress(server);

		try {
			Uri uriValue = Uri.parse(uri);
			openInBrowser(context, uriValue);
		} catch (Exception ex) {
			Logger.e("Foldr", "Failed to open '" + uri + "' in browser. Reason: " + ex.getLocalizedMessage());
		}
	}

	public static void openInBrowser(Activity context, Uri uri) {
		if (uri != null) {
			try {
				Logger.i("Foldr", "Opening Browser: " + uri);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(browserIntent);
			} catch (Exception ex) {
				Logger.e("Foldr", "Failed to open '" + uri + "' in browser. Reason: " + ex.getLocalizedMessage());
			}
		}
	}

	public static boolean canStreamMedia(FoldrFile model) {
		// Streaming needs both a trusted certificate in FastClient and a media type the file model
		// reports as streamable.
		return FastClient.isCertificateTrusted() && model.isStreamingMediaType();
	}

	public static String encodeUrl(String path) {
		try {
			return Uri.encode(path, ALLOWED_URI_CHARS);
		} catch (Exception ex) {
			Logger.e("Foldr", "Failed to encode: " + path, ex);
		}

		return null;
	}

	public static boolean validateHostname(String hostname) {
		String uri = uriForServerAddress(hostname);
		return uri != null;
	}

	public static String userFriendlyServerAddress(String hostname) {
		String uri = uriForServerAddress(hostname);

		if (uri == null) {
			return null;
		}

		return uri.substring("https://".length());
	}

	public static String uriForServerAddress(String hostname) {
		try {
			String result = null;

			hostname = hostname.trim();

			if (TextUtils.isEmpty(hostname)) {
				throw new Exception("Empty address");
			}

			String[] split = hostname.split("://");

			if (split.length > 2) {
				throw new Exception("Malformed address(1)");
			}

			if (split.length == 1) {
				if (hostname.contains("://")) {
					throw new Exception("Malformed address(2)");
				}

				hostname = encodeHostname(split[0]);
			}

			if (split.length == 2) {
				hostname = encodeHostname(split[1]);
			}

			if (hostname.startsWith(":")) {
				throw new Exception("Malformed address(3)");
			}

			hostname = "https://" + hostname;

			URL url = new URL(hostname);
			if (url.toString().startsWith(":")) {
				throw new Exception("Malformed address(3)");
			}

			if (url.getPort() == -1 || url.getPort() == 443) {
				result = "https://" + url.getHost();
			} else {
				result = "https://" + url.getHost() + ":" + url.getPort();
			}

			return result;
		} catch (Exception e) {
			Logger.e("Foldr", "Failed to parse address. Error=" + e.getLocalizedMessage());
		}
		return null;
	}

	private static String encodeHostname(String hostname) {
		try {
			// Unlike encodeUrl, ':' is also kept, so a port number survives encoding.
			return Uri.encode(hostname, "/?=:");
		} catch (Exception ex) {
			Logger.e("Foldr", "Failed to encode: " + hostname, ex);
		}

		return null;
	}

}
