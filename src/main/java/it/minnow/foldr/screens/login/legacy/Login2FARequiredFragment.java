/*
 * Shows what the user needs to add an account to an authenticator app while enabling two-factor
 * authentication, all taken from a Foldr2FARequiredException passed under the "required" argument
 * key. The QR image is built from its secret-code URL, and the secret and backup codes appear as
 * text. Tapping the image, the secret text, the backup instruction or the backup code opens a
 * one-item context menu that copies the matching code to the clipboard. Continue passes the same
 * exception on to Login2FAChallengeFragment, which then runs in setup mode and asks for a code
 * from the app.
 */
package it.minnow.foldr.screens.login.legacy;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.exceptions.Foldr2FARequiredException;
import it.minnow.foldr.exceptions.FoldrUnknownErrorException;
import it.minnow.foldr.interfaces.FoldrMenuDialogListener;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.screens.menus.FoldrContextMenuDialog;
import it.minnow.foldr.utils.ViewUtils;

import java.util.ArrayList;

public class Login2FARequiredFragment extends FoldrBaseFragment {

    private Foldr2FARequiredException required;
    /**
     * Menu-item tags that tell the clipboard listener which code to copy; the QR image and the
     * secret text use SecretCodeId, and both backup views use BackupCodeId.
     */
    private static Integer SecretCodeId = 1;
    private static Integer BackupCodeId = 2;


    @Override
    public void onResume() {
        super.onResume();
        updateActionBarShowHomeAsUp(true);
        setTitle(R.string.TWO_FACTOR_AUTHENTICATION);
        setMainMenuItemIsVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no "required" object there is nothing to display, so an unknown error is shown and
        // no view is returned.
        if (!extractArguments())
        {
            Logger.e("Foldr", "No args supplied to Login2FARequired fragment");
            showError(new FoldrUnknownErrorException(-1));
            return null;
        }

        View rootView = inflater.inflate(R.layout.login_2fa_setup, container, false);

        // QR code

        ImageView qrCode = ViewUtils.setQRCode(rootView, R.id.login_2fa_setup_qr_code_image, required.getSecretCodeURL());
        if (qrCode != null) {
            qrCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCopyToClipboardOption(SecretCodeId);
                }
            });
        }

        // Auth code

        View qrCodeSecretCode = ViewUtils.setText(rootView, R.id.login_2fa_setup_qr_code_text, required.getSecretCode());
        qrCodeSecretCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCopyToClipboardOption(SecretCodeId);
            }
        });

        // Backup code

        ViewUtils.setVisibility(rootView, R.id.login_2fa_setup_backup_code_section, required.isAllowBackupCode());

        TextView codeInstruction = (TextView)rootView.findViewById(R.id.login_2fa_setup_backup_code_instruction);
        if (codeInstruction != null) {
            codeInstruction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCopyToClipboardOption(BackupCodeId);
                }
            });
        }

        // setText returns the view it filled, so the copy listener is attached to that view
        // directly, with the same BackupCodeId tag as the instruction text.
        ViewUtils.setText(rootView, R.id.login_2fa_setup_backup_code, required.getBackupCode()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCopyToClipboardOption(BackupCodeId);
            }
        });

        // Continue button

        Button continueButton = (Button)rootView.findViewById(R.id.login_2fa_setup_continue);
        if (continueButton != null) {
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    continueButtonTapped();
                }
            });
        }

        return rootView;

    }


    /**
     * Builds a menu with one copy entry whose tag records which code was tapped, then shows it
     * under the dialog tag "CopyCodePopup"; the listener reads the tag back when the entry is
     * chosen.
     */
    private void showCopyToClipboardOption(Number copyButtonDidPress) {
        ArrayList<FoldrMenuItem> menuItems = new ArrayList<FoldrMenuItem>();

        FoldrMenuItem copyToClipboardOption = new FoldrMenuItem(R.string.fa_clipboard, R.string.COPY_TO_CLIPBOARD);
        copyToClipboardOption.setTag(copyButtonDidPress);
        menuItems.add(copyToClipboardOption);

        FoldrContextMenuDialog dialog = new FoldrContextMenuDialog();
        dialog.setItems(menuItems, new FoldrMenuDialogListener() {

            ClipboardManager clipboardManager;

            @Override
            public void onFoldrMenuItemSelected(FoldrMenuItem item) {
                // A tag that is null or matches neither id copies nothing; otherwise the clip gets
                // an empty label and the current secret or backup code from the required object as
                // its text.
                Number itemButtonDidPress = (Number)item.getTag();
                if (itemButtonDidPress != null) {
                    if (itemButtonDidPress == SecretCodeId) {
                        clipboardManager = getClipboardManager();
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("", required.getSecretCode()));
                    } else if (itemButtonDidPress == BackupCodeId) {
                        clipboardManager = getClipboardManager();
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("", required.getBackupCode()));
                    }
                }
            }

            @Override
            public void onFoldrMenuDismiss() {
                Logger.d("Foldr", "Context menu dismissed");
            }
        });
        dialog.show(getFragmentManager(), "CopyCodePopup");
    }

    private boolean extractArguments() {
        Bundle args = getArguments();
        // Returns false when the "required" key is missing, which makes onCreateView show an error
        // instead of the setup screen.
        required = (Foldr2FARequiredException)args.getParcelable("required");
        return required != null;
    }

    private void continueButtonTapped() {

        Logger.d("Foldr", "Continue button pressed.");

        // Open the authenticate-code screen

        Login2FAChallengeFragment challengeFragment = new Login2FAChallengeFragment();

        Bundle args = new Bundle();
        // Passing the object under the "required" key puts the challenge fragment on its setup
        // branch, which sends the typed code with the exception's payload and pops both screens on
        // success.
        args.putParcelable("required", required);
        challengeFragment.setArguments(args);
        addFragment(challengeFragment);

    }

}
