/*
 * Runs a browser-based sign-in inside a WebView. It builds an https sign-in URL for the chosen
 * server, with device details as query parameters, loads it, and checks each finished page for a
 * "result" query parameter. A "success" result reads tokens and a signing key from that URL, sets
 * up request signing and fetches the user profile before dismissing. An "error" result, a failed
 * setup or a 5xx response goes through processError, and "cancelled" pops the screen.
 * WebSignInClient passes WebView events back through the WebSigninInterface callbacks, which read
 * the fields filled from the arguments in onCreateView.
 */
package it.minnow.foldr.screens.login.websignin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.client.ClientUtils;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.exceptions.FoldrUnknownErrorException;
import it.minnow.foldr.interfaces.LoginManagerInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.AccountManager;
import it.minnow.foldr.managers.CertificateManager;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.managers.LoginManager;
import it.minnow.foldr.managers.RequestSigner;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.models.FoldrUserProfile;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.NetUtils;
import it.minnow.foldr.utils.mitUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WebSignInFragment extends FoldrBaseFragment implements WebSignInClient.WebSigninInterface
{
	// State variables
	private String username;
	/**
	 * Set from the arguments after NetUtils.userFriendlyServerAddress, then used unescaped as the
	 * URL authority and stored on the FoldrLogin on success.
	 */
	private String serverAddress;
	/**
	 * Only copied onto the FoldrLogin; certificate errors inside the WebView are settled by asking
	 * the user in onReceivedSslError.
	 */
	private boolean allowInsecure;
	/**
	 * When true and at least one account exists, dismissal pops two fragments instead of one.
	 */
	private boolean fromServerAddressScreen;
	private boolean addingAccount;
	/**
	 * Picks the VERIFY title and is handed to the client only on a "success" result; every other
	 * outcome passes false.
	 */
	private boolean isTriggeredByAuthChallenge;
	private WebSignInClient client;
	
	// Views
	private View fragmentView = null;
	private ProgressBar progressBar;
	private WebView webView;
	
	/**
	 * Leaving by the back key ends any add-account flow before the base class decides whether to
	 * pop.
	 */
	@Override
	public boolean allowPopOnBackKey()
	{
		LoginManager.setIsAddingAccount(false);
		return super.allowPopOnBackKey();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Views, client and page load are set up once; a later call returns the same view without
		// reloading sign-in.
		if (fragmentView == null)
		{
			// Create/get views
			fragmentView = inflater.inflate(R.layout.foldr_web_signin_screen, container, false);
			
			// Get any arguments as required
			Bundle bundle = getArguments();
			// With no arguments the address stays null and every flag false, so the URL build
			// later fails and processError runs.
			if (bundle != null)
			{
				serverAddress = NetUtils.userFriendlyServerAddress(bundle.getString("serverAddress"));
				allowInsecure = bundle.getBoolean("allowInsecure");
				fromServerAddressScreen = bundle.getBoolean("fromServerAddressScreen");
				addingAccount = bundle.getBoolean("addingAccount");
				username = bundle.getString("username");
				isTriggeredByAuthChallenge = bundle.getBoolean("isTriggeredByAuthChallenge");
			}
			
			// Set title
			if (isTriggeredByAuthChallenge)
			{
				setTitle(R.string.VERIFY);
			}
			else if (addingAccount)
			{
				setTitle(R.string.ADD_ACCOUNT);
			}
			else
			{
				setTitle(LocaliseManager.LocaliseUsingKeyValue(getActivity(), R.string.EDIT_ITEM, "item", R.string.ACCOUNT));
			}
			
			// Get views
			progressBar = (ProgressBar) fragmentView.findViewById(R.id.foldr_signin_address_progress_bar);
			webView = (WebView) fragmentView.findViewById(R.id.foldr_web_sign_in_screen_webview);
			webView.requestFocus();
	
			// Create web sign-in client
			client = new WebSignInClient(this, webView);
			
			// Load sign-in page
			loadWebSignInPage();
		}
		
		return fragmentView;
	}
	
	private void loadWebSignInPage()
	{
		// Setup failure or a null URL shows an error and dismisses instead of loading anything.
		if (!WebSignInClient.initialiseClient(getActivity(), webView))
		{
			Logger.e("Foldr", "WSI: Failed to initialise client");
			processError(new FoldrUnknownErrorException(-1), "Failed to initialise client");
			return;
		}
	
		webView.setWebViewClient(client);
		
		final String url = getLoginURL();
		if (url == null)
		{
			Logger.e("Foldr", "WSI: Failed to initialise sign-in url");
			processError(new FoldrUnknownErrorException(-1), "Failed to compile sign-in URL");
			return;
		}
		
		Logger.d("Foldr", "WSI: Loading URL: " + url);
		webView.loadUrl(url);
	}
	
	private String getLoginURL()
	{
		try
		{
			final Activity activity = getActivity();
			// encodedAuthority inserts the address as is, so a host with a port keeps its colon;
			// the path becomes /external/signin.
			final Uri.Builder url = new Uri.Builder().scheme("https").encodedAuthority(serverAddress);
			
			url.appendPath("external").appendPath("signin");
	
			// appendQueryParameter percent-encodes each value, so spaces in a device name are safe
			// in the URL.
			url.appendQueryParameter("device_name", Configuration.getDeviceName());
			url.appendQueryParameter("device_id", Configuration.getDeviceUuid(activity));
			url.appendQueryParameter("device_kind", Configuration.getDeviceModel());
			url.appendQueryParameter("device_platform", Configuration.getOSName());
			url.appendQueryParameter("device_os_version", Configuration.getOSVersion());
			url.appendQueryParameter("device_app_version", Configuration.getAppVersion(activity));
			url.appendQueryParameter("appearance", "light");
			url.appendQueryParameter("no_krb5", "1");
			url.appendQueryParameter("device_signing", "1");
			
			// Add username if have one
			if (!TextUtils.isEmpty(username))
			{
				// Added only when non-empty; null and "" both skip it.
				url.appendQueryParameter("username", username);
			}
			
			return url.build().toString();
		}
		catch (Exception e)
		{
			Logger.e("Foldr", "WSI: Failed to create URL. Error=" + e.getLocalizedMessage());
			// Any failure while building, such as a throwing Configuration call, gives null, which
			// loadWebSignInPage reports.
			return null;
		}
	}
	
	private void webSignInSuccess(Uri uri)
	{
		Logger.i("Foldr", "WSI: Success");
		
		// Missing parameters come back as null and are passed on unchanged.
		final String token = uri.getQueryParameter("token");
		final String refreshToken = uri.getQueryParameter("refresh_token");
		final String trustDeviceToken = uri.getQueryParameter("trust_token");
		ClientUtils.logAuthToken(token);
		
		final String signingKey = uri.getQueryParameter("signing_key");
		// Signing is set up with the returned key before the profile request is made.
		RequestSigner.setupSigning(getActivity(), signingKey, token);
		
		FoldrLogin login = new FoldrLogin();
		login.setServer(serverAddress);
		login.setAllowInsecureCertificate(allowInsecure);
		login.setAuthToken(token);
		login.setRefreshToken(refreshToken);
		login.setTrustDeviceToken(trustDeviceToken);
		
		LoginManager.getUserProfile(getActivity(), login, false, new LoginManagerInterface()
		{
			@Override
			public void onError(int hint, Exception e)
			{
				Logger.e("Foldr", "WSI: Failed to get user-profile. Error=" + e);
				// A failed profile fetch shows the error and dismisses, even though tokens were
				// already read.
				processError(e, "Failed to get userProfile");
			}
			
			@Override
			public void onSuccess(FoldrUserProfile userProfile)
			{
				Logger.i("Foldr", "WSI: Retrieved user profile. Username=" + userProfile.getUsername());
							
				// Dismiss the screen on the UI thread
				mitUtils.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						// getActivity is read when the runnable runs; if the fragment is detached
						// by then it is null and dismissScreen returns without popping.
						dismissScreen(getActivity());						
					}
				});
			}
			
			// Progress stages are ignored; the progress bar only follows page loads.
			@Override
			public void onAuthenticating()
			{
			}
			
			@Override
			public void onFetchingUserDetails()
			{
			}
		});
	}
	
	private void webSignInError(Uri uri)
	{
		Logger.w("Foldr", "WSI: webSignInError: " + uri.toString());
		
		// Parse details
		final String statusCodeStr = uri.getQueryParameter("status");
		final String reasonString = uri.getQueryParameter("code");
		// A missing or non-numeric "status" becomes -1 before the exception is chosen.
		final int status = parseStatusCode(statusCodeStr);
		
		// Create exception for the status
		final boolean isRecoverable = true;
		// Web sign-in errors are always built as recoverable.
		Exception e = ClientUtils.exceptionForStatusCode(isRecoverable, status, reasonString, null, null);
		
		// Show the error to the user
		processError(e, "Received error result from web sign-in");
	}
		
	private void webSignInCancelled(Uri uri)
	{
		// We have cancelled adding the account so we should stop adding the account
		Logger.w("Foldr", "WSI: Cancelled: " + uri.toString());
		// Cancelling shows no dialog and pops only this fragment, unlike the paths through
		// dismissScreen.
		LoginManager.setIsAddingAccount(false);
		popFragment();
	}
	
	/**
	 * Method to parse the status code in the result redirect from web sign-in
	 */
	private int parseStatusCode(String status)
	{
		try
		{
			// For example "401" gives 401, while null, "" or "4x" throw and give -1.
			return Integer.parseInt(status);
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * Removes the query (which may hold tokens) from a URL before logging it
	 */
	private static String stripQuery(String url)
	{
		if (url == null)
		{
			// A null URL passes through, so the log shows "null".
			return null;
		}
		final int index = url.indexOf('?');
		// For example "a/b?token=t" gives "a/b"; a URL without '?' is returned whole.
		return index < 0 ? url : url.substring(0, index);
	}
	
	@Override
	public void onOpenInExternalBrowser(WebSignInClient client, Uri uri)
	{
		Logger.w("Foldr", "WSI: Open in browser: " + uri.toString());
		NetUtils.openInBrowser(getActivity(), uri);
	}

	@Override
	public void onPageStarted(WebSignInClient client, String url)
	{
		// Result URLs carry tokens in their query, so only the part before '?' is logged.
		Logger.d("Foldr", "WSI: onPageStarted: " + stripQuery(url));
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinished(WebSignInClient client, String url)
	{
		// The bar is hidden on every finished page, before any result is checked.
		progressBar.setVisibility(View.GONE);
		
		Logger.i("Foldr", "WSI: onPageFinished: (challenge=" + isTriggeredByAuthChallenge + "): " + stripQuery(url));
		
		try
		{
			Uri uri = Uri.parse(url);
			final String result = uri.getQueryParameter("result");
			// Pages without a recognised "result" value, such as the sign-in form itself, are
			// ignored here.
			if(TextUtils.equals(result, "success"))
			{
				client.signInCompletedWithTriggeredByAuthChallenge(isTriggeredByAuthChallenge);
				webSignInSuccess(uri);
			}
			else if(TextUtils.equals(result, "error"))
			{
				client.signInCompletedWithTriggeredByAuthChallenge(false);
				webSignInError(uri);
			}
			else if(TextUtils.equals(result, "cancelled"))
			{
				client.signInCompletedWithTriggeredByAuthChallenge(false);
				webSignInCancelled(uri);
			}
		}
		catch (Exception e)
		{
			// Any exception from parsing or from the result handlers, including webSignInSuccess,
			// ends the flow with an error dialog.
			Logger.e("Foldr", "WSI: Error occurred when processing result. Error=" + e);
			client.signInCompletedWithTriggeredByAuthChallenge(false);
			processError(e, "Failed to process sign-in result");
		}
	}

	@Override
	public void onReceivedError(WebSignInClient client, WebResourceError error)
	{
		// Resource errors are only logged; the page and screen stay as they are.
		Logger.e("Foldr", "WSI: onReceivedError: " + error);
	}

	@Override
	public void onReceivedHttpError(WebSignInClient client, WebResourceResponse errorResponse)
	{
		final int statusCode = errorResponse.getStatusCode();
		Logger.w("Foldr", "WSI: onReceivedHttpError: " + statusCode);
		
		// Only 5xx statuses end the flow; for example 404 is just logged, while 503 shows an error
		// and dismisses.
		if (statusCode >= 500)
		{
			Logger.e("Foldr", "WSI: Received http error. Error=" + statusCode);
			processError(new FoldrUnknownErrorException(-1), "Received http error status: " + statusCode);
		}
	}

	@Override
	public void onReceivedSslError(WebSignInClient client, final SslErrorHandler handler, SslError error)
	{
		Logger.w("Foldr", "WSI: onReceivedSslError: " + error);

		// The address shown to the user comes from the failing URL, not from the serverAddress
		// field.
		String serverAddress = NetUtils.userFriendlyServerAddress(error.getUrl());
		CertificateManager.askUserIfServerAddressAllowed(getActivity(), serverAddress, new CertificateManager.CertificateManagerInterface()
		{
			@Override
			public void serverAddressIsAllowed(String serverAddress)
			{
				Logger.w("Foldr", "WSI: User accepted insecure certificate");
				// Proceeding lets the WebView continue the load with the certificate the user
				// accepted.
				handler.proceed();
			}
			
			@Override
			public void serverAddressIsDenied(String serverAddress)
			{
				Logger.w("Foldr", "WSI: User rejected insecure certificate");
				// Cancelling stops that load; no error dialog or dismissal follows.
				handler.cancel();
			}
		});
	}
	
	private void processError(Exception e, final String message)
	{
		final Activity activity = getActivity();
		// With no attached activity nothing happens: no dialog, no state reset and no dismissal.
		if (activity != null)
		{
			// Clears the auth-challenge success flag so a failure here is not taken as a satisfied
			// challenge.
			WebSignInClient.setSuccessfullySatisfiedAuthChallenge(false);
			Logger.e("Foldr", "WSI: Failed with error: " + message + ". Exception=" + e);
			DialogUtils.showLoginError(activity, e);
			LoginManager.setIsAddingAccount(false);
			dismissScreen(activity);
		}
	}
	
	private void dismissScreen(final Context context)
	{
		// A null context, for example from a detached fragment, leaves the screen in place.
		if (context == null)
		{
			return;
		}
		
		// Dismiss once the application is back in the foreground
		Logger.i("Foldr", "WSI: Dismissing screen once back in foreground");
		mitUtils.runWhenApplicationIsInForeground(new Runnable()
		{
			@Override
			public void run()
			{
				// With no saved accounts yet, a single popFragment(true) is used whatever
				// fromServerAddressScreen says.
				if (AccountManager.count(context) == 0)
				{
					Logger.d("Foldr", "WSI: Only dismissing to address screen for first account");
					popFragment(true);
				}
				else if (fromServerAddressScreen)
				{
					Logger.d("Foldr", "WSI: Dismissing back to server address screen");
					// Pops this screen and the server address screen beneath it.
					popFragments(2, true);
				}
				else
				{
					Logger.d("Foldr", "WSI: Dismissing WSI screen");
					popFragments(1, true);
				}
			}
		});
	}
}
