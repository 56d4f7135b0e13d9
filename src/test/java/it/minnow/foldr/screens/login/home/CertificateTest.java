/*
 * Robolectric tests of the prompt for a server certificate that cannot be verified. The first case
 * signs out so that the server is no longer allowed, then refuses the prompt and stays on the
 * form. After turning on the settings switch that disables prompts, the same submit reaches the
 * shares list. The second case calls CertificateManager directly twice while one prompt is open,
 * and records each callback with a label so that their order can be checked.
 */
package it.minnow.foldr.screens.login.home;

import android.app.AlertDialog;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseActivity.TabType;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.managers.CertificateManager;
import it.minnow.foldr.screens.settings.CustomSwitch;
import it.minnow.foldr.screens.settings.SettingsScreen;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14: the prompt for a server whose certificate cannot be verified, and the setting that turns such prompts off. */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
    /**
     * Supplies the server whose address appears in the prompt text.
     */
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void aRefusedCertificateStopsTheSignInAndDisabledPromptsLetItThrough() throws Exception {
        AppDriver app = AppDriver.signInAsAlice(server);
        // Signing out forgets the servers allowed so far.
        app.activity.getActionBar().setSelectedNavigationItem(TabType.TabTypeMe.ordinal());
        // The null check comes first because the sign-out view may not exist until the Me tab has
        // been built.
        app.waitUntil("the Me tab", () -> app.view(R.id.me_screen_sign_out) != null && app.view(R.id.me_screen_sign_out).isShown());
        app.click(R.id.me_screen_sign_out);
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        app.waitUntil("the sign-in screen", () -> app.currentFragment() instanceof LoginFragment);

        app.click(R.id.login_submit);
        // The expected text is the server address sentence followed by the app's confirmation
        // string, separated by a blank line.
        app.waitForDialog("The security certificate of " + server.address() + " could not be verified.\n\n"
                + app.activity.getString(R.string.MESSAGE_ARE_YOU_SURE_CONTINUE));
        app.clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // No, cancel
        assertTrue(app.currentFragment() instanceof LoginFragment);
        // The submit button keeps its normal label after the refusal.
        assertEquals(app.activity.getString(R.string.SIGN_IN), app.<Button>view(R.id.login_submit).getText().toString());

        assertTrue(shadowOf(app.activity).getOptionsMenu().performIdentifierAction(R.id.action_settings, 0));
        SettingsScreen settings = app.openStartedActivity(SettingsScreen.class);
        CustomSwitch prompts = settings.findViewById(R.id.settings_screen_certificates_switch);
        // The switch starts unchecked, so prompts are on by default.
        assertFalse(prompts.isChecked());
        prompts.performClick();
        assertTrue(Configuration.isCertificatePromptDisabled(settings));
        app.closeStartedActivity();

        // The same submit as before, which now gets no dialog.
        app.click(R.id.login_submit);
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);
        assertFalse(app.dialogShowing());
        // The shares list warns that the server is not trusted.
        assertTrue(app.view(R.id.list_view_shares_certificate_section).isShown());
    }

    /** A second ask while the prompt is up (two loads of a web page failing the check together) is answered at once; the prompt answers the first. */
    @Test
    public void aSecondAskWhileThePromptShowsIsAnswered() {
        // A launch with no saved account opens the mode choice dialog first.
        AppDriver app = AppDriver.launch();
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Personal
        List<String> answers = new ArrayList<>();
        // The first ask shows the prompt and holds the "page" callback until the user answers.
        CertificateManager.askUserIfServerAddressAllowed(app.activity, server.address(), answer(answers, "page"));
        // The second ask comes while the prompt is showing, so its callback is denied immediately.
        // This is why the list holds only "image denied".
        CertificateManager.askUserIfServerAddressAllowed(app.activity, server.address(), answer(answers, "image"));
        assertEquals(Arrays.asList("image denied"), answers);

        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Yes, continue
        // Answering yes resolves the held first ask, which appends "page allowed" after the
        // earlier denial.
        assertEquals(Arrays.asList("image denied", "page allowed"), answers);
    }

    /**
     * Each callback appends the load label plus "allowed" or "denied", so the list records both
     * the outcome and the order.
     */
    private static CertificateManager.CertificateManagerInterface answer(final List<String> answers, final String load) {
        return new CertificateManager.CertificateManagerInterface() {
            public void serverAddressIsAllowed(String serverAddress) { answers.add(load + " allowed"); }
            public void serverAddressIsDenied(String serverAddress) { answers.add(load + " denied"); }
        };
    }
}
