package it.minnow.foldr.screens.about;

import android.app.ActionBar;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseActivity;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.LocaliseManager;

import java.util.Date;

/**
 * Displays the About Foldr screen.
 */

public class AboutFoldrActivity extends FoldrBaseActivity {

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState If the activity is being re-initialized after loosing it's previous
     *                           state - otherwise null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_foldr);

        // Set up the action bar.
        final ActionBar actionBar = getActionBar();
        if (null != actionBar) actionBar.setTitle(R.string.ABOUT_FOLDR);

        // Set up the version.
        TextView tv = (TextView)findViewById(R.id.about_version_name);
        // The label is the localised VERSION string, a space and the versionName, or "Unknown"
        // when the package lookup fails.
        if (null != tv) tv.setText(getString(R.string.VERSION) + " " + getAppVersion());

        // Set up the privacy policy link.
        tv = (TextView)findViewById(R.id.about_privacy_policy);
        if (null != tv) {
            // The PRIVACY_POLICY placeholder in the localised link text is replaced by the
            // localised policy title. The result is then parsed as HTML.
            final String link = LocaliseManager.LocaliseUsingKeyValue(this, R.string.privacy_policy_link,
                                                      "PRIVACY_POLICY", getString(R.string.PRIVACY_POLICY));
            final Spanned markup = Html.fromHtml(link);
            if (null != markup) {
                // Without LinkMovementMethod the anchor in the markup is drawn but does not
                // respond to taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(markup);
            }
        }

        // Set up the copyright string.
        tv = (TextView)findViewById(R.id.about_copyright);
        if (null != tv) {
            // Date.getYear() counts years since 1900, so adding 1900 gives the current calendar
            // year for the year placeholder.
            final String copyright = LocaliseManager.LocaliseUsingKeyValue(this, R.string.MESSAGE_COPYRIGHT_YEAR,
                                                           "year", String.valueOf(1900 + new Date().getYear()));
            tv.setText(copyright);
        }
    }

    /**
     * Change the main menu item's visibility.
     *
     * @param canSetVisible if true, will make the menu item visible
     */
    @Override
    protected void setMainMenuItemIsVisible(boolean canSetVisible) {
        // Stub - this screen has no main menu item.
    }

    /**
     * Get the app's version.
     *
     * @return the app version number
     */
    private String getAppVersion() {
        String version;
        try {
            // Flags of 0 request no optional package data; only versionName is read.
            final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("Foldr", "Failed to get app version.", e);
            // The screen still shows when the lookup fails, with this text in place of a version
            // number.
            version = "Unknown";
        }
        return version;
    }
}
