/*
 * Sends signed Fast Android Networking requests through one shared OkHttpClient and recovers when
 * the access token has expired. Each request method creates a handle, signs and tags the first
 * attempt, and returns the handle at once. When a failure is seen as an expired token, it posts
 * the refresh token to /delegation, rebuilds the headers and resends the request once. The login,
 * Authorization value, base URL and refresh timestamp are static and shared, so initialise or
 * resetClient and then setLoginDetails must run before requests are built. Errors pass through
 * processError, which drops cancelled requests, maps the rest to Foldr exceptions and rewrites 2FA
 * errors in shared mode.
 */
package it.minnow.foldr.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.exceptions.Foldr2FAChallengeException;
import it.minnow.foldr.exceptions.Foldr2FANotSupportedException;
import it.minnow.foldr.exceptions.Foldr2FARequiredException;
import it.minnow.foldr.exceptions.FoldrRefreshTokenExpired;
import it.minnow.foldr.exceptions.FoldrServerErrorException;
import it.minnow.foldr.exceptions.FoldrUnknownErrorException;
import it.minnow.foldr.interfaces.FastClientArrayInterface;
import it.minnow.foldr.interfaces.FastClientBitmapInterface;
import it.minnow.foldr.interfaces.FastClientErrorInterface;
import it.minnow.foldr.interfaces.FastClientInterface;
import it.minnow.foldr.interfaces.FastClientObjectInterface;
import it.minnow.foldr.interfaces.FastClientRefreshTokenInterface;
import it.minnow.foldr.interfaces.FoldrClientProgressInterface;
import it.minnow.foldr.interfaces.FoldrPingInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.AccountManager;
import it.minnow.foldr.managers.RequestSigner;
import it.minnow.foldr.models.AppMode;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.models.FoldrUserProfile;
import it.minnow.foldr.utils.JSONUtils;
import it.minnow.foldr.utils.NetUtils;
import it.minnow.foldr.utils.mitUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so all requests share one client, one login and one Authorization
 * header. The class holds no per-instance state.
 */
class FastClientBase {

	/**
	 * Passed as the first argument to mitUtils.runAfterDelay for every delayed retry in this
	 * class.
	 */
	private static final boolean ShouldRunOnUIThread = false;
	/**
	 * Minimum gap between two refresh attempts, 30*1000 = 30000 ms. A refresh asked for inside
	 * that window is answered with onNotRequired and no network call is made.
	 */
	private static final long 	 RetryRefreshTokenMinimumMS = 30*1000;
	/**
	 * Delay of 2*1000 = 2000 ms before retrying after onNotRequired. This gives a refresh already
	 * in flight time to store its new token before the retry reads the headers again.
	 */
	private static final int	 RetryAfterRefreshDelay 	= 2 * 1000;

	private static String 		BASE_URL;

	/**
	 * Attached to every first attempt through setOkHttpClient. It is assigned by initialise and
	 * replaced by resetClient when the certificate setting changes.
	 */
	private static OkHttpClient okHttpClient;
	/**
	 * Current login. It is package-private, so other classes in this package can read and write it
	 * directly. extractTokensFromResponse rewrites its tokens, and updateAuthentication
	 * dereferences it, so it must be non-null before either runs.
	 */
	static FoldrLogin 			loginDetails;
	static FoldrUserProfile		userProfile;

	/**
	 * Complete Authorization header value, either "Basic ..." or "Bearer ...".
	 * updateAuthentication rebuilds it and resetClient clears it. While it is empty, getHeaders
	 * leaves the header out.
	 */
	private static String		authenticationValue;
	/**
	 * Set by resetClient from FoldrLogin.isAllowInsecureCertificate, and isCertificateTrusted
	 * reports its negation.
	 */
	private static boolean		allowInvalidCertificate;
	/**
	 * When true, updateAuthentication builds Basic credentials even if an auth token is present.
	 */
	private static boolean		useBasicAuthentication;
	/**
	 * Time of the last refresh attempt, stamped before the request goes out, so failed attempts
	 * count too. A null value means no attempt since the last resetClient, so the next refresh is
	 * sent at once.
	 */
	private static Calendar		lastTimeRefreshTokenTried;
	
	// We don't post back to the given thread - 
	// We use whatever thread the callback happens to come on.
	
	static {
		BASE_URL 			= "";
	}

	public static void initialise(Context context)
			throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
		// Updates the security provider through Google Play services first. If either Play
		// services exception is thrown, it reaches the caller and the client line below never
		// runs.
		ProviderInstaller.installIfNeeded(context);
		// The false here is the allowInvalidCertificate argument, in the same position resetClient
		// uses. The next setLoginDetails replaces this client.
		okHttpClient = FastHttpClient.OKHttpClient(context,false);
	}
	
	//------------------------------------------------------------------------
	static FastClientHandle postRequest(final Context context,
	                                    final ANRequest.PostRequestBuilder request,
	                                    final FastClientInterface listener) {
		// One handle per call. Its tag goes on the first attempt, and the same handle is returned
		// right away while the response, and any refresh and retry, arrive later on the library's
		// callback.
		final FastClientHandle handle = FastClientHandle.nextTag();
		// The raw OkHttp Response is delivered to onResponse, so status codes are checked by hand
		// there instead of being turned into an ANError.
		RequestSigner.signRequest(context, request)
				.setTag(handle.Tag())
				.setOkHttpClient(okHttpClient)
				.build()
				.getAsOkHttpResponse(new OkHttpResponseListener() {
					@Override
					public void onResponse(Response response) {
						// A 401 in the response is treated as an expired token. The listener then
						// hears only the outcome of the refresh and retry, never this 401 itself.
						if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {

							Logger.d("Foldr", "Received 401 - Assuming the token has expired: " + response);
							refreshToken();
							return;
						}

						// Any other status of 300 (HTTP_MULT_CHOICE) or more is a failure with no
						// refresh. For example, a 404 reaches listener.onError(404,
						// FoldrUnknownErrorException).
						if (response.code() >= HttpURLConnection.HTTP_MULT_CHOICE) {
							Logger.d("Foldr", "An unknown error has occurred: " + response);
							listener.onError(response.code(), new FoldrUnknownErrorException(-1));
							return;
						}

						listener.onSuccess();
					}

					@Override
					public void onError(ANError error) {
						Logger.d("Foldr", "REQUEST TAG: " + handle.Tag() + " Error: " + error);

						// A 401 delivered as an ANError takes the same refresh path. All other
						// errors go to processError with a null callback, so this variant
						// refreshes only on a literal 401.
						if (error.getErrorCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
							refreshToken();
							return;
						}

						processError(context, error, false, listener, null);
					}

					// Unlike the JSON variants, a failed refresh here is reported with the refresh
					// call's own status and exception, not the original 401.
					private void refreshToken() {
						Logger.d("Foldr", "Sending Refresh Token Request");
						sendRefreshTokenRequest(context,
						                        new FastClientRefreshTokenInterface() {
							                        @Override
							                        public void onSuccess() {
								                        retryRequest();
							                        }

							                        @Override
							                        public void onNotRequired() {
								                        // Perhaps we recently refreshed - so we don't need to try it again now!
								                        mitUtils.runAfterDelay(FastClientBase.ShouldRunOnUIThread,
								                                               RetryAfterRefreshDelay,
								                                               new Runnable() {
									                                               @Override
									                                               public void run() {
										                                               retryRequest();
									                                               }
								                                               });
							                        }

							                        @Override
							                        public void onError(int status, Exception e) {
								                        listener.onError(status, e);
							                        }
						                        });
					}

					private void retryRequest() {
						Logger.d("Foldr", "Retrying request after refreshing token. REQUEST TAG: " + handle.Tag());
						// Headers are rebuilt with authentication so that Authorization carries
						// the token the refresh has just stored. Without this the retry would
						// resend the expired token.
						request.replaceHeaders(FastClientBase.getHeaders(context, true));
						// The retry is signed again with the new token. A 401 now falls under the
						// 300-or-more check and goes to the listener, so one failure leads to at
						// most one retry.
						RequestSigner.signRequest(context, request)
								.build()
								.getAsOkHttpResponse(new OkHttpResponseListener() {
									@Override
									public void onResponse(Response response) {
										if (response.code() >= HttpURLConnection.HTTP_MULT_CHOICE) {
											Logger.d("Foldr", "An unknown error has occurred: " + response);
											listener.onError(response.code(), new FoldrUnknownErrorException(-1));
											return;
										}

										listener.onSuccess();
									}

									@Override
									public void onError(ANError error) {
										processError(context, error, false, listener, null);
									}
								});
					}
				});
		return handle;
	}

	//------------------------------------------------------------------------

	static FastClientHandle postRequest(final Context context,
	                                    final boolean signingIn,
	                                    final ANRequest.PostRequestBuilder request,
	                                    final FastClientObjectInterface listener) {
		// signingIn is forwarded to processError, which hands it to ClientUtils.mapToException. In
		// this class, sendRefreshTokenRequest is the caller that sets it to true.
		final FastClientHandle handle = FastClientHandle.nextTag();

		RequestSigner.signRequest(context, request)
				.setTag(handle.Tag())
				.setOkHttpClient(okHttpClient)
				.build()
				.getAsJSONObject(new JSONObjectRequestListener() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onSuccess(response);
					}

					@Override
					public void onError(ANError error) {
						// Each error reaches processError together with a refresh callback. That
						// callback runs only when mapToException yields FoldrRefreshTokenExpired;
						// any other mapped error goes straight to the listener.
						processError(context,
						             error,
						             signingIn,
						             listener,
						             new FastClientRefreshTokenInterface() {
							             @Override
							             public void onSuccess() {
								             retryRequest();
							             }

							             @Override
							             public void onNotRequired() {
								             // Perhaps we recently refreshed - so we don't need to try it again now!
								             mitUtils.runAfterDelay(FastClientBase.ShouldRunOnUIThread,
								                                    RetryAfterRefreshDelay,
								                                    new Runnable() {
									                                    @Override
									                                    public void run() {
										                                    retryRequest();
									                                    }
								                                    });
							             }

							             // The original error is mapped again, this time with a
							             // null callback, so a failed refresh cannot start a
							             // second refresh for this request.
							             @Override
							             public void onError(int status, Exception e) {
								             // Report the original error - not the error from refreshing the token.
								             processError(context, error, signingIn, listener, null);
							             }
						             });
					}

					private void retryRequest() {
						Logger.d("Foldr", "Retrying request after refreshing token. REQUEST TAG: " + handle.Tag());
						// The header rebuild matches the other retries. A failure of this retry
						// goes to processError with null, which ends the cycle.
						request.replaceHeaders(FastClientBase.getHeaders(context, true));
						RequestSigner.signRequest(context, request)
								.build()
								.getAsJSONObject(new JSONObjectRequestListener() {
									@Override
									public void onResponse(JSONObject response) {
										listener.onSuccess(response);
									}

									@Override
									public void onError(ANError error) {
										processError(context, error, signingIn, listener, null);
									}
								});
					}
				});
		return handle;
	}

	//------------------------------------------------------------------------

	static FastClientHandle getRequest(final Context context,
	                                   final ANRequest.GetRequestBuilder request,
	                                   final FastClientArrayInterface listener) {
		// Follows the same flow as the JSON-object post, with a tagged first attempt, errors
		// mapped by processError and one refresh and retry when the mapping reports an expired
		// token. Success delivers the parsed JSONArray.
		final FastClientHandle handle = FastClientHandle.nextTag();
		RequestSigner.signRequest(context, request)
				.setTag(handle.Tag())
				.setOkHttpClient(okHttpClient)
				.build()
				.getAsJSONArray(new JSONArrayRequestListener() {
					@Override
					public void onResponse(JSONArray response) {
						listener.onSuccess(response);
					}

					@Override
					public void onError(ANError error) {
						processError(context,
						             error,
						             false,
						             listener,
						             new FastClientRefreshTokenInterface() {
							             @Override
							             public void onSuccess() {
								             retryRequest();
							             }

							             @Override
							             public void onNotRequired() {
								             // Perhaps we recently refreshed - so we don't need to try it again now!
								             mitUtils.runAfterDelay(FastClientBase.ShouldRunOnUIThread,
								                                    RetryAfterRefreshDelay,
								                                    new Runnable() {
									                                    @Override
									                                    public void run() {
										                                    retryRequest();
									                                    }
								                                    });
							             }

							             @Override
							             public void onError(int status, Exception e) {
								             // Report the original error - not the error from refreshing the token.
								             processError(context, error, false, listener, null);
							             }
						             });
					}

					private void retryRequest() {
						Logger.d("Foldr", "Retrying request after refreshing token. REQUEST TAG: " + handle.Tag());
						request.replaceHeaders(FastClientBase.getHeaders(context, true));
						RequestSigner.signRequest(context, request)
								.build()
								.getAsJSONArray(new JSONArrayRequestListener() {
									@Override
									public void onResponse(JSONArray response) {
										listener.onSuccess(response);
									}

									@Override
									public void onError(ANError error) {
										processError(context, error, false, listener, null);
									}
								});
					}
				});
		return handle;
	}

	//------------------------------------------------------------------------

	static FastClientHandle getRequest(final Context context,
	                                   final ANRequest.GetRequestBuilder request,
	                                   final FastClientObjectInterface listener) {
		// JSON-object GET with the same one-retry cycle. pingRequest sends its request through
		// this overload.
		final FastClientHandle handle = FastClientHandle.nextTag();
		RequestSigner.signRequest(context, request)
				.setTag(handle.Tag())
				.setOkHttpClient(okHttpClient)
				.build()
				.getAsJSONObject(new JSONObjectRequestListener() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onSuccess(response);
					}

					@Override
					public void onError(ANError error) {
						processError(context,
						             error,
						             false,
						             listener,
						             new FastClientRefreshTokenInterface() {
							             @Override
							             public void onSuccess() {
								             retryRequest();
							             }

							             @Override
							             public void onNotRequired() {
								             // Perhaps we recently refreshed - so we don't need to try it again now!
								             mitUtils.runAfterDelay(FastClientBase.ShouldRunOnUIThread,
								                                    RetryAfterRefreshDelay,
								                                    new Runnable() {
									                                    @Override
									                                    public void run() {
										                                    retryRequest();
									                                    }
								                                    });
							             }

							             @Override
							             public void onError(int status, Exception e) {
								             // Report the original error - not the error from refreshing the token.
								             processError(context, error, false, listener, null);
							             }
						             });
					}

					private void retryRequest() {
						Logger.d("Foldr", "Retrying request after refreshing token. REQUEST TAG: " + handle.Tag());
						request.replaceHeaders(FastClientBase.getHeaders(context, true));
						RequestSigner.signRequest(context, request)
								.build()
								.getAsJSONObject(new JSONObjectRequestListener() {
									@Override
									public void onResponse(JSONObject response) {
										listener.onSuccess(response);
									}

									@Override
									public void onError(ANError error) {
										processError(context, error, false, listener, null);
									}
								});
					}
				});

		return handle;
	}


	//------------------------------------------------------------------------

	static FastClientHandle getRequest(final Context context,
	                                   final ANRequest.GetRequestBuilder request,
	                                   final FastClientBitmapInterface listener) {
		// The library decodes the response body into a Bitmap. The refresh and retry cycle matches
		// the JSON variants.
		final FastClientHandle handle = FastClientHandle.nextTag();
		RequestSigner.signRequest(context, request)
				.setTag(handle.Tag())
				.setOkHttpClient(okHttpClient)
				.build()
				.getAsBitmap(new BitmapRequestListener() {
					@Override
					public void onResponse(Bitmap bitmap) {
						listener.onSuccess(bitmap);
					}

					@Override
					public void onError(ANError error) {
						processError(context,
						             error,
						             false,
						             listener,
						             new FastClientRefreshTokenInterface() {
							             @Override
							             public void onSuccess() {
								             retryRequest();
							             }

							             @Override
							             public void onNotRequired() {
								             // Perhaps we recently refreshed - so we don't need to try it again now!
								             mitUtils.runAfterDelay(FastClientBase.ShouldRunOnUIThread,
								                                    RetryAfterRefreshDelay,
								                                    new Runnable() {
									                                    @Override
									                                    public void run() {
										                                    retryRequest();
									                                    }
								                                    });
							             }

							             @Override
							             public void onError(int status, Exception e) {
								             // Report the original error - not the error from refreshing the token.
								             processError(context, error, false, listener, null);
							             }
						             });
					}

					private void retryRequest() {
						Logger.d("Foldr", "Retrying request after refreshing token. REQUEST TAG: " + handle.Tag());
						request.replaceHeaders(FastClientBase.getHeaders(context, true));
						RequestSigner.signRequest(context, request)
								.build()
								.getAsBitmap(new BitmapRequestListener() {
									@Override
									public void onResponse(Bitmap bitmap) {
										listener.onSuccess(bitmap);
									}

									@Override
									public void onError(ANError error) {
										processError(context, error, false, listener, null);
									}
								});

					}
				});

		return handle;
	}


	//------------------------------------------------------------------------

	static FastClientHandle deleteRequest(final Context context,
	                                      final ANRequest.DeleteRequestBuilder request,
	                                      final FastClientObjectInterface listener) {
		// JSON-object DELETE with the same one-retry cycle as the JSON-object GET.
		final FastClientHandle handle = FastClientHandle.nextTag();

		RequestSigner.signRequest(context, request)
				.setTag(handle.Tag())
				.setOkHttpClient(okHttpClient)
				.build()
				.getAsJSONObject(new JSONObjectRequestListener() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onSuccess(response);
					}

					@Override
					public void onError(ANError error) {
						processError(context,
						             error,
						             false,
						             listener,
						             new FastClientRefreshTokenInterface() {
							             @Override
							             public void onSuccess() {
								             retryRequest();
							             }

							             @Override
							             public void onNotRequired() {
								             // Perhaps we recently refreshed - so we don't need to try it again now!
								             mitUtils.runAfterDelay(FastClientBase.ShouldRunOnUIThread,
								                                    RetryAfterRefreshDelay,
								                                    new Runnable() {
									                                    @Override
									                                    public void run() {
										                                    retryRequest();
									                                    }
								                                    });
							             }

							             @Override
							             public void onError(int status, Exception e) {
								             // Report the original error - not the error from refreshing the token.
								             processError(context, error, false, listener, null);
							             }
						             });
					}

					private void retryRequest() {
						Logger.d("Foldr", "Retrying request after refreshing token. REQUEST TAG: " + handle.Tag());
						request.replaceHeaders(FastClientBase.getHeaders(context, true));
						RequestSigner.signRequest(context, request)
								.build()
								.getAsJSONObject(new JSONObjectRequestListener() {
									@Override
									public void onResponse(JSONObject response) {
										listener.onSuccess(response);
									}

									@Override
									public void onError(ANError error) {
										processError(context, error, false, listener, null);
									}
								});
					}
				});
		return handle;
	}


	//------------------------------------------------------------------------

	static FastClientHandle deleteRequest(final Context context,
	                                      final ANRequest.DeleteRequestBuilder request,
	                                      final FastClientInterface listener) {
		// This DELETE reads the raw response and has two refresh triggers: a literal 401 seen in
		// onResponse, and an ANError that processError maps to FoldrRefreshTokenExpired.
		final FastClientHandle handle = FastClientHandle.nextTag();

		RequestSigner.signRequest(context, request)
				.setTag(handle.Tag())
				.setOkHttpClient(okHttpClient)
				.build()
				.getAsOkHttpResponse(new OkHttpResponseListener() {
					@Override
					public void onResponse(Response response) {
						if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
							Logger.d("Foldr", "Received 401 - Assuming the token has expired: " + response);
							refreshToken();
							return;
						}

						if (response.code() >= HttpURLConnection.HTTP_MULT_CHOICE) {
							Logger.d("Foldr", "An unknown error has occurred: " + response);
							listener.onError(response.code(), new FoldrUnknownErrorException(-1));
							return;
						}

						listener.onSuccess();
					}

					@Override
					public void onError(ANError error) {
						// Unlike the raw-response postRequest, errors here pass through
						// processError with a refresh callback, so a mapped expired-token error
						// also triggers a refresh.
						processError(context,
						             error,
						             false,
						             listener,
						             new FastClientRefreshTokenInterface() {
							             @Override
							             public void onSuccess() {
								             retryRequest();
							             }

							             @Override
							             public void onNotRequired() {
								             // Perhaps we recently refreshed - so we don't need to try it again now!
								             mitUtils.runAfterDelay(FastClientBase.ShouldRunOnUIThread,
								                                    RetryAfterRefreshDelay,
								                                    new Runnable() {
									                                    @Override
									                                    public void run() {
										                                    retryRequest();
									                                    }
								                                    });
							             }

							             @Override
							             public void onError(int status, Exception e) {
								             // Report the original error - not the error from refreshing the token.
								             processError(context, error, false, listener, null);
							             }
						             });
					}

					// Serves the 401 found in onResponse. Refresh failures reach the listener with
					// the refresh call's own status.
					private void refreshToken() {
						Logger.d("Foldr", "Sending Refresh Token Request");
						sendRefreshTokenRequest(context,
						                        new FastClientRefreshTokenInterface() {
							                        @Override
							                        public void onSuccess() {
								                        retryRequest();
							                        }

							                        @Override
							                        public void onNotRequired() {
								                        // Perhaps we recently refreshed - so we don't need to try it again now!
								                        mitUtils.runAfterDelay(FastClientBase.ShouldRunOnUIThread,
								                                               RetryAfterRefreshDelay,
								                                               new Runnable() {
									                                               @Override
									                                               public void run() {
										                                               retryRequest();
									                                               }
								                                               });
							                        }

							                        @Override
							                        public void onError(int status, Exception e) {
								                        listener.onError(status, e);
							                        }
						                        });
					}

					// On this retry a 401 falls under the 300-or-more check, so the listener is
					// told and no further refresh starts.
					private void retryRequest() {
						Logger.d("Foldr", "Retrying request after refreshing token. REQUEST TAG: " + handle.Tag());
						request.replaceHeaders(FastClientBase.getHeaders(context, true));
						RequestSigner.signRequest(context, request)
								.build()
								.getAsOkHttpResponse(new OkHttpResponseListener() {
									@Override
									public void onResponse(Response response) {
										if (response.code() >= HttpURLConnection.HTTP_MULT_CHOICE) {
											Logger.d("Foldr", "An unknown error has occurred: " + response);
											listener.onError(response.code(), new FoldrUnknownErrorException(-1));
											return;
										}

										listener.onSuccess();
									}

									@Override
									public void onError(ANError error) {
										processError(context, error, false, listener, null);
									}
								});
					}
				});

		return handle;
	}

	//------------------------------------------------------------------------

	private static FastClientHandle pingRequest(final Context context,
	                                            final FoldrPingInterface listener) {
		// Authenticated GET on /login. In this class its only caller is uploadRequest, which uses
		// it to run before an upload.
		String serviceURL = FastClientBase.getAbsoluteUrl("/login");

		Logger.d("Foldr", "FastClient - ping: " + serviceURL);

		final ANRequest.GetRequestBuilder request
				= AndroidNetworking.get(serviceURL)
				.addHeaders(getHeaders(context, true))
				.setPriority(Priority.MEDIUM);
		RequestSigner.signRequest(context, request);

		// Going through getRequest means that if the error maps to an expired token, the refresh
		// and retry finish inside getRequest before the ping reports back. The handle returned
		// belongs to the ping, and uploadRequest does not use it.
		return FastClientBase.getRequest(context,
		                                 request,
		                                 new FastClientObjectInterface() {
			                                 @Override
			                                 public void onSuccess(JSONObject response) {
				                                 Logger.d("Foldr", "FastClient: ping success: " + response);
				                                 listener.onSuccess();
			                                 }

			                                 @Override
			                                 public void onError(int code, Exception error) {
				                                 Logger.d("Foldr", "FastClient: ping error: " + error);
				                                 listener.onError(code, error);
			                                 }
		                                 });
	}

	//------------------------------------------------------------------------

	static FastClientHandle uploadRequest(final Context context,
	                                      final ANRequest.PostRequestBuilder request,
	                                      final boolean overwrite,
	                                      final UploadProgressListener progressListener,
	                                      final FastClientObjectInterface listener) {
		// This handle is returned immediately. Its tag is set on the upload builder only after the
		// ping has finished.
		final FastClientHandle handle = FastClientHandle.nextTag();

		// The upload is sent whether the ping succeeds or fails. The ping matters only for
		// ordering: any token refresh it triggers completes before the upload reads getHeaders.
		pingRequest(context,
		            new FoldrPingInterface() {
			            @Override
			            public void onSuccess() {
				            Logger.d("Foldr", "Upload: " + request.toString());
				            sendUploadRequest();
			            }

			            @Override
			            public void onError(int httpStatus, Exception error) {
				            Logger.d("Foldr", "Upload: " + request.toString());
				            sendUploadRequest();
			            }

			            private void sendUploadRequest() {
				            // Headers are replaced at send time, after the ping, so they carry the
				            // token current at that moment rather than the one present when the
				            // builder was created.
				            request.setTag(handle.Tag())
						            .replaceHeaders(getHeaders(context, true));

				            // The overwrite header is added only when overwrite is true. Otherwise
				            // no such header is sent.
				            if (overwrite)
					            request.addHeaders("FOLDR-FILE-OVERWRITE", "TRUE");

				            // Signed with the method name "PUT" passed explicitly. The upload has
				            // no refresh and retry of its own, so any error, including an expired
				            // token, is mapped once and reported.
				            RequestSigner.signRequest(context, "PUT", request)
						            .setOkHttpClient(okHttpClient)
						            .build()
						            .setUploadProgressListener(progressListener)
						            .getAsJSONObject(new JSONObjectRequestListener() {
							            @Override
							            public void onResponse(JSONObject response) {
								            listener.onSuccess(response);
							            }

							            @Override
							            public void onError(ANError error) {
								            Logger.e("Foldr",
								                     "Upload failed after token refreshed: " + error.getErrorCode() + ", " + error.getErrorBody());
								            processError(context, error, false, listener, null);
							            }
						            });
			            }
		            });
		return handle;
	}

	//------------------------------------------------------------------------

	private static FastClientHandle downloadRequest(final Context context,
	                                                final ANRequest.DownloadBuilder request,
	                                                final DownloadProgressListener progressListener,
	                                                final FastClientInterface listener) {
		// Streams the response body to a file. Progress goes to progressListener and completion to
		// onDownloadComplete.
		final FastClientHandle handle = FastClientHandle.nextTag();

		RequestSigner.signRequest(context, request)
				.setTag(handle.Tag())
				.setOkHttpClient(okHttpClient)
				.build()
				.setDownloadProgressListener(progressListener)
				.startDownload(new DownloadListener() {
					@Override
					public void onDownloadComplete() {
						listener.onSuccess();
					}

					@Override
					public void onError(ANError error) {

						// Only a literal 401 starts a refresh here. Every other error goes to
						// processError without a refresh callback.
						if (error.getErrorCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
							sendRefreshTokenRequest(context,
							                        new FastClientRefreshTokenInterface() {
								                        @Override
								                        public void onError(int httpStatus, Exception e) {
									                        // A failed refresh is reported with the refresh
									                        // call's own status, not the original 401.
									                        listener.onError(httpStatus, e);
								                        }

								                        @Override
								                        public void onSuccess() {
									                        retryRequest();
								                        }

								                        @Override
								                        public void onNotRequired() {
									                        // Perhaps we recently refreshed!
									                        // So we try again anyway...
									                        mitUtils.runAfterDelay(FastClientBase.ShouldRunOnUIThread,
									                                               RetryAfterRefreshDelay,
									                                               new Runnable() {
										                                               @Override
										                                               public void run() {
											                                               retryRequest();
										                                               }
									                                               });
								                        }
							                        });
						else
							processError(context, error, false, listener, null);
					}

					// Retries the download to the same destination after rebuilding the
					// Authorization header. A failure here ends the cycle.
					private void retryRequest() {
						Logger.d("Foldr", "Retrying request after refreshing token. REQUEST TAG: " + handle.Tag());
						request.replaceHeaders(FastClientBase.getHeaders(context, true));
						RequestSigner.signRequest(context, request)
								.build()
								.startDownload(new DownloadListener() {
									@Override
									public void onDownloadComplete() {
										listener.onSuccess();
									}

									@Override
									public void onError(ANError error) {
										processError(context, error, false, listener, null);
									}
								});
					}
				});
		return handle;
	}


	//- Refresh tokens ---------------------------------------------------

	public static FastClientHandle sendRefreshTokenRequest(final Context context,
	                                                       final FastClientRefreshTokenInterface handler) {
		// In shared mode no refresh is sent. The handler gets onNotRequired, which every caller in
		// this class answers by retrying after RetryAfterRefreshDelay, and null is returned
		// instead of a handle.
		if (AppMode.isAppModeShared(context)) {
			Logger.e("Foldr", "We don't use refresh tokens in shared mode");
			handler.onNotRequired();
			return null;
		}

		// Example: a last attempt at 10:00:00.000 and now 10:00:12.000 give a difference of 12000
		// ms, below 30000, so the handler gets onNotRequired and null is returned. At 10:00:31.000
		// the difference is 31000 and the refresh is sent.
		Calendar now = Calendar.getInstance(TimeZone.getDefault());
		if (lastTimeRefreshTokenTried != null) {
			long difference = (now.getTimeInMillis() - lastTimeRefreshTokenTried.getTimeInMillis());
			if (difference < RetryRefreshTokenMinimumMS) {
				Logger.d("Foldr", "No need to refresh token: " + difference);
				handler.onNotRequired();
				return null;
			}
		}
		// The timestamp is stamped before the request is sent. Other 401s arriving while this
		// refresh is in flight therefore get onNotRequired and a delayed retry instead of sending
		// their own refresh.
		lastTimeRefreshTokenTried = now;

		String serviceURL = FastClientBase.getAbsoluteUrl("/delegation");

		Logger.d("Foldr", "FastClient - delegation: " + serviceURL);

		// Sent without an Authorization header (false), with the refresh token and device id as
		// body parameters. getHeaders still adds the trusted-device header when the login has one.
		// loginDetails must be non-null here.
		final ANRequest.PostRequestBuilder request
				= AndroidNetworking.post(serviceURL)
				.addHeaders(getHeaders(context, /* Authorization */ false))
				.addBodyParameter("refresh_token", loginDetails.getRefreshToken())
				.addBodyParameter("device_id", Configuration.getDeviceUuid(context))
				.setPriority(Priority.MEDIUM);

		RequestSigner.signRequest(context, request);

		// signingIn is true for this post. A successful response goes through
		// extractTokensFromResponse with saveToAccount true, which stores the new tokens and
		// updates the default account.
		return FastClientBase.postRequest(context,
		                                  true,
		                                  request,
		                                  new FastClientObjectInterface() {
			                                  @Override
			                                  public void onSuccess(JSONObject response) {
				                                  Logger.d("Foldr", "Refresh Token - success");
				                                  if (FastClientBase.extractTokensFromResponse(context,
				                                                                               true,
				                                                                               response)) {
					                                  handler.onSuccess();
				                                  } else {
					                                  // A successful response that lacks the expected
					                                  // extra.token counts as a server error for the
					                                  // waiting handler.
					                                  handler.onError(-1, new FoldrServerErrorException(-1));
				                                  }
			                                  }

			                                  @Override
			                                  public void onError(int httpStatus, Exception error) {
				                                  Logger.e("Foldr", "Refresh Token - error", error);

				                                  // A 403 is only logged here. The handler receives it
				                                  // like any other status and decides what follows.
				                                  if (httpStatus == HttpURLConnection.HTTP_FORBIDDEN) {
					                                  Logger.d("Foldr", "*** Refresh Token has expired. User will need to login again.");
				                                  }

				                                  handler.onError(httpStatus, error);
			                                  }
		                                  });
	}

	//- Getters ----------------------------------------------------------

	public static boolean isCertificateTrusted() {
		return !allowInvalidCertificate;
	}

	//----------------------------------------------------------------------------------------
	public static FoldrUserProfile getUserProfile() {
		return userProfile;
	}

	//----------------------------------------------------------------------------------------
	public static FoldrLogin getLoginDetails() {
		return loginDetails;
	}

	//- Setters ----------------------------------------------------------

	public static void resetClient(Context context, boolean allowInvalidCertificate) {
		FastHttpClient.invalidate();
		// The new client follows allowInvalidCertificate. The authentication fields are cleared
		// after it, so the Authorization header must be rebuilt afterwards, which setLoginDetails
		// does through updateAuthentication.
		FastClientBase.okHttpClient   		= FastHttpClient.OKHttpClient(context,allowInvalidCertificate);
		FastClientBase.allowInvalidCertificate = allowInvalidCertificate;
		FastClientBase.useBasicAuthentication  = false;
		FastClientBase.authenticationValue = null;
		// Clearing the timestamp lets the first refresh after a reset go out without waiting for
		// the 30 s window to pass.
		FastClientBase.lastTimeRefreshTokenTried = null;
	}

	//----------------------------------------------------------------------------------------
	public static void setLoginDetails(Context context, FoldrLogin loginDetails) {
		String serverURL = loginDetails.getServer();

		loginDetails.setServer(serverURL);

		// Order matters here. resetClient clears authenticationValue and useBasicAuthentication,
		// so the login is stored and updateAuthentication is run only after it. Doing them first
		// would leave no Authorization header.
		FastClientBase.resetClient(context, loginDetails.isAllowInsecureCertificate());
		FastClientBase.setBaseURL(serverURL);
		FastClientBase.loginDetails = loginDetails;
		FastClientBase.updateAuthentication();
		RequestSigner.invalidate();
		// Signing is set up with the login's auth token and a null signing key.
		// extractTokensFromResponse later passes a key read from the server's token response.
		RequestSigner.setupSigning(context, null, loginDetails.getAuthToken());
	}

	/**
	 * Package-level access to the private single-argument getAbsoluteUrl.
	 */
	static String getServerUrl(String relativeUrl) {
		return getAbsoluteUrl(relativeUrl);
	}

	public static String getServerAddress() {
		// Returns null while no login is stored.
		if (loginDetails == null)
			return null;
		else
			return loginDetails.getServer();
	}

	public static void updateLoginConfiguration(Context context, FoldrLogin loginDetails) {
		// Runs before the credential handling, so the home folder name comes from the display name
		// in both modes.
		Configuration.setHomeFolderName(context, loginDetails.getDisplayName());

		// In shared mode, the login in memory loses its auth and refresh tokens, and the account
		// store receives a FoldrLogin built from it with its password set to null. Otherwise
		// nothing is saved here and the in-memory password is cleared.
		if (AppMode.isAppModeShared(context)) {
			loginDetails.setAuthToken(null);
			loginDetails.setRefreshToken(null);
			FoldrLogin almostSafe = new FoldrLogin(loginDetails);
			almostSafe.setPassword(null);
			AccountManager.addOrUpdateAccount(context, almostSafe);
		} else {
			loginDetails.setPassword(null);
		}

		// The Authorization value is not rebuilt here. It changes only the next time
		// updateAuthentication runs.
		FastClientBase.loginDetails = loginDetails;
	}

	/**
	 * Example: with username "u", password "p" and no token, the string is "u:p", its Base64 is
	 * "dTpw" and the header is "Basic dTpw". With token "abc" and basic auth off, the header is
	 * "Bearer abc". NO_WRAP keeps the Base64 on one line, and a null loginDetails throws.
	 */
	private static void updateAuthentication() {
		// Basic credentials are used when requested or when no token is available yet
		if (useBasicAuthentication || TextUtils.isEmpty(loginDetails.getAuthToken())) {
			String credentialsString 	= loginDetails.getUsername() +
					":" + loginDetails.getPassword();
			byte[] credentialsData 		= credentialsString.getBytes();
			String credentialsBase64 	= Base64.encodeToString(credentialsData,Base64.NO_WRAP);
			authenticationValue 		= "Basic " + credentialsBase64;
		} else {
			authenticationValue = "Bearer " + loginDetails.getAuthToken();
		}
	}

	/**
	 * Authorization is added only when asked for and non-empty. The trusted-device token is added
	 * whenever the login has one, including on the unauthenticated refresh call.
	 */
	static HashMap<String, String> getHeaders(Context context,
	                                          boolean withAuthentication) {
		HashMap<String,String> extraHeaders = ClientUtils.getStandardHeaders(context);
		if (withAuthentication) {
			if (!TextUtils.isEmpty(authenticationValue)) {
				extraHeaders.put("Authorization",authenticationValue);
			} else {
				Logger.d("Foldr","NO AUTHENTICATION HEADER IS AVAILABLE");
			}
		}

		if (loginDetails != null) {
			String trustedDeviceToken = loginDetails.getTrustDeviceToken();
			if (!TextUtils.isEmpty(trustedDeviceToken)) {
				extraHeaders.put("FOLDR-OTP-TRUSTED-DEVICE", trustedDeviceToken);
			}
		}

		return extraHeaders;
	}

	// ------------------------------------------------------------------------

	public static void setUseBasicAuthentication(boolean useBasicAuthentication) {
		FastClientBase.useBasicAuthentication = useBasicAuthentication;
		FastClientBase.updateAuthentication();
	}

	// ------------------------------------------------------------------------

	static String getAbsoluteUrl(String relativeUrl, ArrayList<Pair<String,String>> queryParameters) {
		// Example: relative path "files" with pairs (a,1),(b,2) gives the absolute URL plus
		// "?a=1&b=2", with each key and value first passed through NetUtils.encodeUrl. A null list
		// adds nothing, while an empty list leaves a lone "?".
		StringBuilder url = new StringBuilder(getAbsoluteUrl(relativeUrl));

		//- Add any query parameters
		if(queryParameters != null) {
			boolean firstParam = true;
			url.append("?");

			for(Pair<String,String> pair : queryParameters) {
				String paramKey = NetUtils.encodeUrl(pair.first);
				String paramValue = NetUtils.encodeUrl(pair.second);

				if(!firstParam)
					url.append('&');

				url.append(paramKey);
				url.append('=');
				url.append(paramValue);

				firstParam = false;
			}
		}

		return url.toString();
	}


	private static String getAbsoluteUrl(String relativeUrl) {
		// File.separator is "/" on Android, so "login" and "/login" are both joined to BASE_URL by
		// a single separator, with the path passed through NetUtils.encodeUrl. A null path gives
		// only the scheme and host.
		if(relativeUrl == null)
			return "https://" + BASE_URL;
		else if (relativeUrl.startsWith(File.separator))
			return "https://" + BASE_URL + NetUtils.encodeUrl(relativeUrl);
		else
			return "https://" + BASE_URL + File.separator + NetUtils.encodeUrl(relativeUrl);
	}

	private static void setBaseURL(String baseURL) {
		BASE_URL = baseURL;
	}

	//- Utility ----------------------------------------------------------

	static boolean extractTokensFromResponse(Context context,
	                                         boolean saveToAccount,
	                                         JSONObject response) {
		// A null response returns false without touching any state.
		if (response == null) {
			Logger.e("Foldr","Unable to extract tokens from a null response");
			return false;
		}

		boolean successful = true;
		try {
			// getJSONObject and getString throw when "extra" or "token" is missing, which lands in
			// the catch and returns false. The optional fields use JSONUtils.getString, and a null
			// result leaves the stored refresh or trusted-device token unchanged.
			JSONObject extra = response.getJSONObject("extra");
			String token = extra.getString("token");
			FastClientBase.loginDetails.setAuthToken(token);
			ClientUtils.logAuthToken(token);

			// The signing key is passed on as read, together with the new token.
			String signingKey = JSONUtils.getString(extra, "signing_key");
			RequestSigner.setupSigning(context, signingKey, token);

			String tmp = JSONUtils.getString(extra,"refresh_token");
			if (tmp != null)
				FastClientBase.loginDetails.setRefreshToken(tmp);

			tmp = JSONUtils.getString(extra,"trusted-device");
			if (tmp != null)
				FastClientBase.loginDetails.setTrustDeviceToken(tmp);

			// wipe password for safety if we've managed to get a token...
			FastClientBase.loginDetails.setPassword(null);

			// Rebuilt after the password is cleared. With a token now set and basic auth off, the
			// header becomes Bearer.
			FastClientBase.updateAuthentication();

			// In this class only the refresh path passes true. The updated login then becomes the
			// account manager's default.
			if (saveToAccount) {
				Logger.d("Foldr", "FastClient: Saved refreshed tokens");
				AccountManager.switchDefaultLogin(context, loginDetails);
			}
		} catch (Exception ex) {
			// Any failure ends here, including a null loginDetails. Fields already set before the
			// failing step stay set, for example the auth token when a later step throws.
			successful = false;
			Logger.e("Foldr","Failed to extract login tokens from response (ex: " + ex.getLocalizedMessage() + ")");
		}

		return successful;
	}

	//------------------------------------------------------------------------

	static FastClientHandle downloadItem(final Context context,
	                                     final String encodedPath,
	                                     final File destination,
	                                     final FoldrClientProgressInterface handler) {
		String serviceURL = FastClientBase.getAbsoluteUrl(encodedPath);

		Logger.d("Foldr","FastClient - downloadItem: " + serviceURL);

		// The destination File is split into its parent directory and file name for the download
		// builder. The response is not cached, and download=true is added as a query parameter.
		ANRequest.DownloadBuilder request = AndroidNetworking
				.download(serviceURL, destination.getParent(), destination.getName())
				.doNotCacheResponse()
				.addHeaders(FastClient.getHeaders(context, true))
				.setPriority(Priority.MEDIUM);
		request.addQueryParameter("download","true");

		RequestSigner.signRequest(context, request);

		// Progress and outcome are passed unchanged to the single FoldrClientProgressInterface
		// handler.
		return FastClientBase.downloadRequest(context, request,
		                                      new DownloadProgressListener() {
			                                      @Override
			                                      public void onProgress(long done, long total) {
				                                      handler.onProgress(done, total);
			                                      }
		                                      },
		                                      new FastClientInterface() {
			                                      @Override
			                                      public void onSuccess() {
				                                      Logger.d("Foldr", "FastClient: download complete: " + serviceURL);
				                                      handler.onSuccess();
			                                      }

			                                      @Override
			                                      public void onError(int httpStatus, Exception error) {
				                                      Logger.d("Foldr", "FastClient: download error: ", error);
				                                      handler.onError(httpStatus, error);
			                                      }
		                                      });
	}

	//---------------------------------------------------------------------------

	private static void processError(final Context context,
	                                 final ANError error,
	                                 final boolean signingIn,
	                                 final FastClientErrorInterface handler,
	                                 final FastClientRefreshTokenInterface refreshTokenInterface) {
		// A cancelled request stops here with no callback, so its listener never hears back.
		if (TextUtils.equals(error.getErrorDetail(),"requestCancelledError")) {
			Logger.d("Foldr","Ignoring canceled error");
			return;
		}

		// mapToException picks the exception type from the ANError and signingIn. Every check
		// below acts only on that type.
		Exception result = ClientUtils.mapToException(signingIn,error);

		// A refresh happens only when a callback was supplied. Retries pass null, which limits
		// each failure path to one refresh, and the refresh outcome goes to that callback, never
		// to handler.
		if (refreshTokenInterface != null &&
				result instanceof FoldrRefreshTokenExpired) {
			sendRefreshTokenRequest(context, refreshTokenInterface);
			return;
		}

		// 2FA setup and challenge errors pass through unchanged, except in shared mode, where both
		// become Foldr2FANotSupportedException carrying the shared-mode message.
		if (result instanceof Foldr2FARequiredException) {
			Logger.e("Foldr", "x(1) - 2FA Setup Required");
			if (AppMode.isAppModeShared(context)) {
				result = new Foldr2FANotSupportedException(R.string.MESSAGE_FEATURE_NOT_SUPPORTED_SHARED_MODE);
			}
		} else if (result instanceof Foldr2FAChallengeException) {
			Logger.e("Foldr", "x(1) - 2FA Challenge Required");
			if (AppMode.isAppModeShared(context)) {
				result = new Foldr2FANotSupportedException(R.string.MESSAGE_FEATURE_NOT_SUPPORTED_SHARED_MODE);
			}
		}

		// The status reported is the ANError's error code, paired with the exception, which may
		// have been rewritten above.
		handler.onError(error.getErrorCode(), result);
	}
}
