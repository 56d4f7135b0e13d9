package it.minnow.foldr.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.AutoLogoutManager;
import it.minnow.foldr.models.AppMode;
import it.minnow.foldr.models.PasscodeState;
import it.minnow.foldr.screens.passcode.ComplexPasscodeActivity;
import it.minnow.foldr.screens.passcode.PasscodeActivity;

import java.util.Date;

/**
 * Decides foreground and background from two counters shared by all activities. Example: A resumes
 * (1/0). A starts B: B resumes (2/0), then A stops (2/1), so the app stays in the foreground.
 * Pressing Home stops B (2/2), which counts as backgrounding.
 */
public class FoldrLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private static String topActivity;

    private static int resumed;
    private static int stopped;
    private static boolean didEnterPasscode;
    private static boolean changingConfigurations;

    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
        // Only stops are counted, not pauses, so moving between the app's own activities never
        // makes the counts equal.
        ++stopped;
        // A rotation stops the activity only to recreate it at once; that is not backgrounding.
        changingConfigurations = activity.isChangingConfigurations();

        /**
         * When our application goes to background, record the time
         */
        if (resumed == stopped && !changingConfigurations) {
            Date now = new Date();
            Logger.d("Foldr", "Activity Stopped: application going to background: " + now);
            Configuration.setLastBackgroundedTimestamp(activity, now.getTime());
        }
    }

    public void onActivityResumed(Activity activity) {
        // This must be read before incrementing; afterwards the app would always look
        // foregrounded. On a cold start both counts are 0, so the first resume also counts as
        // coming from the background. The activity recreated after a rotation does not.
        boolean didStartInBackground = isApplicationInBackground() && !changingConfigurations;
        changingConfigurations = false;

        ++resumed;
        topActivity = activity.getClass().getName();
        Logger.d("Foldr", ":::::: Top Activity: " + topActivity);

        if (didStartInBackground) {
            // coming back from background
            if (shouldShowPasscodeScreen(activity)) {
                Logger.d("Foldr", "Resumed from background; showing passcode screen");
                launchLockOnWakePasscode(activity);
            }

            performAutoLogoutWhenNecessary(activity);
        }
    }

    public static boolean isApplicationInForeground() {
        return resumed > stopped;
    }

    private static boolean isApplicationInBackground() {
        return !isApplicationInForeground();
    }

    public static boolean isTopActivity(String className) {
        Logger.d("Foldr", "Checking top activity: " + topActivity + " == " + className);

        // topActivity is never cleared on stop. The foreground check keeps a stale name from
        // matching while backgrounded.
        return isApplicationInForeground() && TextUtils.equals(className, topActivity);
    }

    /**
     * When the application is resumed, we check if we need to show security measures
     * 1. If the passcode is not yet set: no
     * 2. If the user has not authenticated before (because of passcode setup OR because the app is dead) yes
     * 3. Once authenticated, if lock-on-wake is enabled: yes
     */
    private static boolean shouldShowPasscodeScreen(Activity activity) {
        if (!Configuration.isPasscodeEnabled(activity)) {
            Logger.d("Foldr", "shouldShowPasscodeScreen(): No, because no passcode is enabled");
            return false;
        }

        // didEnterPasscode is static, so it is false again whenever the process starts.
        if (!didEnterPasscode) {
            Logger.d("Foldr", "shouldShowPasscodeScreen(): Yes, because they never authenticated");
            return true;
        }

        // A value of -1 means no authentication time has been stored.
        if (Configuration.getLastAuthenticationTimestamp(activity) == -1) {
            Logger.d("Foldr", "shouldShowPasscodeScreen(): Yes, because the app is starting");
            return true;
        }

        if (!Configuration.isLockOnWakeEnabled(activity)) {
            Logger.d("Foldr", "shouldShowPasscodeScreen(): No, because lock-on-wake is disabled");
            return false;
        }

        Logger.d("Foldr", "shouldShowPasscodeScreen(): Yes, because lock-on-wake is enabled");
        return true;
    }

    private static void launchLockOnWakePasscode(Activity activity) {
        // check if complex or simple passcode
        if (Configuration.isComplexPasscodeEnabled(activity)) {
            Logger.d("Foldr", "Passcode UnLock: starting complex passcode activity");
            Intent intent = new Intent(activity, ComplexPasscodeActivity.class);
            intent.putExtra("screen_mode", PasscodeState.UNLOCK_COMPLEX_PASSCODE.getId());
            // The request code equals the screen mode id; PasscodeState.isUnlockRequest later
            // recognises that id in the result.
            activity.startActivityForResult(intent, PasscodeState.UNLOCK_COMPLEX_PASSCODE.getId());
        } else {
            Logger.d("Foldr", "Passcode UnLock: starting passcode activity");
            Intent intent = new Intent(activity, PasscodeActivity.class);
            intent.putExtra("screen_mode", PasscodeState.UNLOCK_PASSCODE.getId());
            activity.startActivityForResult(intent, PasscodeState.UNLOCK_PASSCODE.getId());
        }
    }

    /**
     * 1. If the user successfully enters the passcode -> they are allowed and our app resumes
     * 2. If the user gets the passcode wrong -> they can have another shot
     * 3. If the user cancels the screen -> their app gets killed
     */
    static boolean isPasscodeUnlockRequest(Activity activity, int requestCode, int resultCode, Intent data) {
        // Returns true only when the result belonged to an unlock request and was handled here.
        if (!PasscodeState.isUnlockRequest(requestCode)) {
            return false;
        }

        if (resultCode == Activity.RESULT_OK) {
            // With RESULT_OK, data must be present and carry a "result" extra.
            String result = data.getStringExtra("result");

            // if the passcode is correct - set a flag to say that we did enter the passcode
            if (result.equals(Configuration.getPasscode(activity))) {
                Logger.d("Foldr", "Passcode UnLock: unlocked");

                Configuration.setAuthenticationTimestamp(activity, new Date().getTime());
                didEnterPasscode = true;
            } else {
                Logger.d("Foldr", "Passcode UnLock: bad passcode entered - relaunching");

                // A wrong passcode reopens the same kind of passcode screen, so the user can keep
                // retrying.
                launchLockOnWakePasscode(activity);
                didEnterPasscode = false;
            }
        } else {
            Logger.d("Foldr", "Passcode UnLock: User aborted - quitting app");

            // Any result other than RESULT_OK sends the user to the home screen. With the flag
            // cleared, the next resume asks for the passcode again.
            quitApplication(activity);
            didEnterPasscode = false;
        }

        return true;
    }

    private static void quitApplication(Activity activity) {
        Logger.d("Foldr", "The application is terminating");

        // This only brings the launcher to the front; the process and its static state keep
        // running.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }

    /**
     * Logs the user out when the app runs in shared mode, auto logout is enabled and
     * the app stayed in the background for at least the auto logout period
     */
    private static void performAutoLogoutWhenNecessary(Activity activity) {
        // only shared mode is supported
        if (!AppMode.isAppModeShared(activity)) {
            Logger.d("Foldr", "AutoLogout: not configured for Shared Mode");
            return;
        }

        // check if its enabled... to start with
        final long autologout_period = Configuration.getAutoLogoutPeriod(activity);
        // A period of 0 turns auto logout off.
        if (autologout_period == 0) {
            Logger.d("Foldr", "AutoLogout: is disabled");
            return;
        }

        // check if the user ever backgrounded
        final long last_backgrounded_timestamp = Configuration.getLastBackgroundedTimestamp(activity);
        if (last_backgrounded_timestamp == -1) {
            Logger.d("Foldr", "AutoLogout: never been backgrounded");
            return;
        }

        // if we have, then check if were past the backgrounded period
        Date now = new Date();
        // Both values are in milliseconds. Example: backgrounded 300000 ms ago with a period of
        // 300000 means logout, because only a shorter time returns early.
        long timeOutsideApp = now.getTime() - last_backgrounded_timestamp;
        if (timeOutsideApp < autologout_period) {
            Logger.d("Foldr", "AutoLogout: not expired (" + timeOutsideApp + " / " + autologout_period + ")");
            return;
        }

        // we've been outside our app for too long - after grace period
        Logger.d("Foldr", "AutoLogout: expired... performing Auto Logout");
        // This runs on the same resume that may have just opened the passcode screen, without
        // waiting for the unlock result.
        AutoLogoutManager.performAutoLogout();
    }
}
