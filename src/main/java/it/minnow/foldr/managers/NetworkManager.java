/*
 * Initialises the networking libraries at startup. When that fails because Google Play Services is
 * missing or out of date, it asks the user to install or update it. In those cases initialise
 * returns false and may show a resolution dialog started with PLAY_SERVICES_RESOLUTION_REQUEST.
 * The activity must then pass its activity result to processActivityResult, and it can use
 * isNetworkManagerRequestCode to recognise that result. An OK or canceled result, like an
 * unresolvable error, shows a message and finishes the activity once the user dismisses it.
 */
package it.minnow.foldr.managers;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.androidnetworking.AndroidNetworking;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import it.minnow.foldr.R;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.utils.DialogUtils;

public class NetworkManager {
    /**
     * Request code that ties the Play Services resolution dialog to the activity result that comes
     * back later.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 90009;

    public static void processActivityResult(final Activity activity, int requestCode, int resultCode) {
        if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
            // Both handled outcomes close the activity; any other result code is ignored here.
            if (resultCode == Activity.RESULT_OK) {
                showMessageAndQuit(activity, "Google Play Services installed successfully");
            } else if (resultCode == Activity.RESULT_CANCELED){
                showMessageAndQuit(activity, "Google Play Services failed to install");
            }
        }
    }

    /**
     * Returns true only when both AndroidNetworking and FastClient initialise without a Play
     * Services exception; either Play Services error leads to the install flow and a false result.
     */
    public static boolean initialise(Activity activity) {
        try {
            AndroidNetworking.initialize(activity);
            FastClient.initialise(activity);
            Logger.i("Foldr", "Initialised networking successfully");

            return true;

        } catch (GooglePlayServicesRepairableException e) {
            Logger.e("Foldr", "Failed to initialise networking - Google Play is out-of-date. Error=" + e.getLocalizedMessage());
            installGooglePlayServices(activity);

        } catch (GooglePlayServicesNotAvailableException e) {
            Logger.e("Foldr", "Failed to initialise networking - Google Play isn't installed. Error=" + e.getLocalizedMessage());
            installGooglePlayServices(activity);
        }

        return false;
    }

    private static void installGooglePlayServices(Activity activity) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();

        // Availability is checked again here; if it now reports success, no dialog appears and the
        // caller still gets false.
        int code = api.isGooglePlayServicesAvailable(activity);
        if (code != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(code)) {
                // The dialog's repair flow reports back to the activity with this request code.
                Dialog dlg = api.getErrorDialog(activity, code, PLAY_SERVICES_RESOLUTION_REQUEST);
                dlg.setTitle(R.string.WHOOPS);
                dlg.show();

            } else {
                // An error the user cannot resolve leaves no way forward, so the activity is
                // closed after the message.
                String message = "Foldr cannot continue.\n\nGoogle Play Services need to be installed on your device.";
                showMessageAndQuit(activity, message);
            }
        }
    }

    private static void showMessageAndQuit(final Activity activity, String message) {
        // The activity finishes only when the dialog is dismissed, not when it is shown.
        DialogUtils.showError(activity, message).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });
    }

    public static boolean isNetworkManagerRequestCode(int requestCode) {
        return requestCode == PLAY_SERVICES_RESOLUTION_REQUEST;
    }
}
