/*
 * Shows the signed-in user's own account screen, with profile details, linked services and buttons
 * to sign out, change the password and list devices; when signed out, only a signed-out section is
 * shown. Each onResume checks the tab activity's login state, then draws the cached profile from
 * FastClient straight away and fetches a fresh one in the background. Every redraw goes through
 * updateView, which reads the static userProfile, where null means signed out. Editing email or
 * phone runs a chain of dialogs and server calls: confirm password, enter a value, send it, enter
 * a verification code, verify it, and finally update the local profile on the main thread.
 */
package it.minnow.foldr.screens.me;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.interfaces.FoldrConfirmLogoutInterface;
import it.minnow.foldr.interfaces.FoldrConfirmPasswordInterface;
import it.minnow.foldr.interfaces.FoldrEnterValueInterface;
import it.minnow.foldr.interfaces.FoldrMenuDialogListener;
import it.minnow.foldr.interfaces.FoldrOperationInterface;
import it.minnow.foldr.interfaces.FoldrUserInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.models.FoldrService;
import it.minnow.foldr.models.FoldrUserProfile;
import it.minnow.foldr.screens.accounts.AccountsChangePasswordFragment;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.screens.menus.FoldrContextMenuDialog;
import it.minnow.foldr.screens.menus.FoldrMenuDialog;
import it.minnow.foldr.screens.settings.SettingsScreen;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.NetUtils;
import it.minnow.foldr.utils.StringUtils;
import it.minnow.foldr.utils.ViewUtils;
import it.minnow.foldr.utils.mitUtils;

import java.util.ArrayList;

/**
 * Implements the menu listener so that the options dropdown built in onCreateOptionsMenu reports
 * its choices back to onFoldrMenuItemSelected.
 */
public class MeScreenFragment extends FoldrBaseFragment implements FoldrMenuDialogListener {

    /**
     * Static, so it is shared by every instance and outlives any one fragment; onResume resets it
     * each time, and updateView treats null as the signed-out state.
     */
    private static FoldrUserProfile userProfile;
    /**
     * Created in onCreateView and used by updateView, so updateView must not run before the view
     * has been created.
     */
    private ListServicesAdapter servicesAdapter;

    @Override
    public void onResume() {

        super.onResume();

        updateActionBarShowHomeAsUp(false);
        setTitle(R.string.ME);

        FoldrTabActivity tabActivity = getTabActivity();
        tabActivity.setMainMenuItemIsVisible(false);

        // The login flag comes from the tab activity rather than from the profile, so a stale
        // profile from an earlier session is cleared here.
        if (!tabActivity.getIsLoggedIn()) {
            Logger.d("Me Screen", "User is NOT logged in");
            userProfile = null;
            updateView(getView());
        } else {

            Logger.d("Me Screen", "User is logged in");
            // The cached profile is drawn first so the screen fills without waiting; if it is
            // null, updateView shows the signed-out layout until refreshUserProfile replaces it.
            userProfile = FastClient.getUserProfile();

            updateView(getView());
            refreshUserProfile();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.me_screen, container, false);

        ListView listView = (ListView) view.findViewById(R.id.me_screen_services_list);

        servicesAdapter = new ListServicesAdapter(getActivity());
        listView.setAdapter(servicesAdapter);

        // Set button labels...
        Button changePasscodeButton = (Button) view.findViewById(R.id.settings_screen_change_app_passcode_button);
        // findViewById returns null when this layout lacks the id, so the label is set only when
        // the button exists.
        if (changePasscodeButton != null)
            changePasscodeButton.setText(LocaliseManager.LocaliseUsingKeyValue(getActivity(), R.string.CHANGE_ITEM, "item", R.string.PASSCODE));

        Button changePasswordButton = (Button) view.findViewById(R.id.me_screen_change_password);
        if (changePasswordButton != null)
            changePasswordButton.setText(LocaliseManager.LocaliseUsingKeyValue(getActivity(), R.string.CHANGE_ITEM, "item", R.string.PASSWORD));

        // We always want to show options menu
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_drop_down, menu);

        final MenuItem menuItemDropdown = menu.findItem(R.id.menu_drop_down_item);
        // Starts with the closed icon; the dialog is handed both icons below so it can swap them
        // while it is open.
        menuItemDropdown.setIcon(FoldrMenuDialog.getOptionsMenuClosedIcon(getActivity()));

        menuItemDropdown.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The list is rebuilt on every tap, so the website entry follows the login state
                // at the moment of the tap rather than when the menu was created.
                ArrayList<FoldrMenuItem> items = new ArrayList<>();
                boolean isLoggedIn = getTabActivity().getIsLoggedIn();

                items.add(new FoldrMenuItem(R.string.fa_cog, R.string.SETTINGS));

                if (isLoggedIn)
                    items.add(new FoldrMenuItem(R.string.fa_globe, R.string.FOLDR_WEBSITE));

                items.add(new FoldrMenuItem(R.string.fa_question_circle, R.string.HELP));

                FoldrMenuDialog dialog = new FoldrMenuDialog();
                dialog.setOptionIcons(menuItemDropdown, FoldrMenuDialog.getOptionsMenuOpenedIcon(getActivity()), FoldrMenuDialog.getOptionsMenuClosedIcon(getActivity()));
                // Passing this fragment routes the chosen item to onFoldrMenuItemSelected.
                dialog.setItems(items, MeScreenFragment.this);
                dialog.show(getFragmentManager(), "UploadsMenu");

                return true;
            }
        });

        menuItemDropdown.setVisible(true);
    }

    @Override
    public void onFoldrMenuItemSelected(FoldrMenuItem item) {

        // Items carry no separate command id, so the choice is identified by the item's text
        // resource; an id matching no case does nothing.
        int id = item.getTextId();

        switch (id) {
            case R.string.SETTINGS:
                showSettings();
                break;

            case R.string.HELP:
                showHelp();
                break;

            case R.string.FOLDR_WEBSITE:
                openWebApp();
                break;
        }

        // Runs after any choice, so onCreateOptionsMenu rebuilds the menu and the dropdown gets
        // its closed icon again.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onFoldrMenuDismiss() {
        Logger.d("Foldr", "Context menu dismissed");
    }

    private void updateView(final View view) {

        // Signed-in state is derived only from userProfile, so setting it to null and calling this
        // method is enough to switch the whole screen to its signed-out look.
        boolean isSignedIn = userProfile != null;

        ViewUtils.setVisibility(view, R.id.me_screen_signed_out_section, !isSignedIn);
        ViewUtils.setVisibility(view, R.id.me_screen_account_section, isSignedIn);
        ViewUtils.setVisibility(view, R.id.me_screen_security_section, isSignedIn);
        ViewUtils.setVisibility(view, R.id.me_screen_personal_section, isSignedIn);
        ViewUtils.setVisibility(view, R.id.me_screen_services_section, isSignedIn);

        // The rest reads fields of userProfile, so it must not run when the profile is null.
        if (!isSignedIn)
            return;

        ViewUtils.setText(view, R.id.me_screen_display_name, userProfile.getDisplayName());
        ViewUtils.setText(view, R.id.me_screen_username, userProfile.getAPN());
        ViewUtils.setText(view, R.id.me_screen_email, userProfile.getEmail(), getString(R.string.EMAIL_ADDRESS));
        ViewUtils.setText(view, R.id.me_screen_phone, userProfile.getPhone(), getString(R.string.PHONE_NUMBER));

        // The change-password button stays hidden unless the profile says the password can be
        // changed.
        ViewUtils.setVisibility(view, R.id.me_screen_change_password, userProfile.isCanChangePassword());

        // Listeners are set again on every redraw; setOnClickListener replaces the earlier one, so
        // repeated calls do not stack handlers.
        Button signOutButton = (Button) view.findViewById(R.id.me_screen_sign_out);
        if (signOutButton != null) {
            signOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signOutButtonPressed();
                }
            });
        }

        Button changePasswordButton = (Button) view.findViewById(R.id.me_screen_change_password);
        if (changePasswordButton != null) {
            changePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changePasswordButtonPressed();
                }
            });
        }

        Button myDevicesButton = (Button) view.findViewById(R.id.me_screen_my_devices);
        if (myDevicesButton != null) {
            myDevicesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myDevicesButtonPressed();
                }
            });
        }

        ViewUtils.iconifyResource(view, R.id.me_screen_email_icon);

        View emailView = view.findViewById(R.id.me_screen_email_item);
        if (emailView != null) {
            emailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    personalItemPressed(true);
                }
            });
        }

        ViewUtils.iconifyResource(view, R.id.me_screen_phone_icon);

        View phoneView = view.findViewById(R.id.me_screen_phone_item);
        if (phoneView != null) {
            phoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    personalItemPressed(false);
                }
            });
        }

        ArrayList<FoldrService> services = userProfile.getServices();
        // A null list and an empty list are treated alike: the "none" message shows and the list
        // is hidden.
        boolean hasServices = services != null && services.size() > 0;

        ViewUtils.setVisibility(view, R.id.me_screen_services_list_none, !hasServices);
        ListView listView = (ListView) ViewUtils.setVisibility(view, R.id.me_screen_services_list, hasServices);

        // The adapter is given the list even when it is null or empty, so rows from an earlier
        // profile are replaced.
        servicesAdapter.setServices(services);

        // Runs after the adapter has its new data, so the height is worked out from the current
        // rows.
        ViewUtils.setListViewHeightBasedOnChildren(listView);
    }

    private void showSettings() {

        Logger.d("Me Screen", "Show Settings Menu Option Chosen");

        Intent settingsIntent = new Intent(getActivity(), SettingsScreen.class);
        startActivity(settingsIntent);
    }

    private void openWebApp() {
        Logger.d("Me Screen", "Open Web App Menu Option Chosen");
        NetUtils.openWebAppInBrowser(getTabActivity());
    }

    private void showHelp() {
        Logger.d("Me Screen", "Show Help Menu Option Chosen");
        NetUtils.openFoldrHelpInBrowser(getTabActivity());
    }

    private void signOutButtonPressed() {
        Logger.d("Me Screen", "Sign Out Button Pressed");
        // Logout happens only through the confirm callback; dismissing the dialog leaves the
        // session untouched.
        ViewUtils.confirmLogout(getActivity(), new FoldrConfirmLogoutInterface() {
            @Override
            public void onConfirmed() {
                getTabActivity().performLogout();
            }
        });
    }

    private void changePasswordButtonPressed() {

        Logger.d("Me Screen", "Change Password Button Pressed");

        Fragment fragment = new AccountsChangePasswordFragment();
        Bundle args = new Bundle();
        // The change-password screen reads the current login details from the "account" argument.
        args.putParcelable("account", FastClient.getLoginDetails());
        fragment.setArguments(args);

        addFragment(fragment);
    }

    private void myDevicesButtonPressed() {
        Logger.d("Me Screen", "My Devices Button Pressed");

        Fragment fragment = new ListMyDevicesFragment();
        addFragment(fragment);
    }

    private void personalItemPressed(final boolean isEmail) {

        // Example: a phone of "  " counts as empty below, so tapping it starts the add flow
        // instead of opening the edit/remove menu.
        String value = isEmail ? userProfile.getEmail() : userProfile.getPhone();

        if (StringUtils.isTextEmptyOrWhitespace(value)) {

            Logger.d("Me Screen", "Adding Personal Item (email=" + isEmail + ")");
            // A null prefill means the entry dialog opens blank.
            updatePersonalDetailItem(isEmail, null);
            return;
        }

        Logger.d("Me Screen", "Context menu for Personal Item (email=" + isEmail + ")");

        ArrayList<FoldrMenuItem> items = new ArrayList<>();
        items.add(new FoldrMenuItem(R.string.fa_edit, R.string.EDIT, R.color.foldr_blue));
        items.add(new FoldrMenuItem(R.string.fa_trash_o, R.string.REMOVE, R.color.red));

        // A final copy is needed because the anonymous listener below captures it.
        final String finalValue = value;
        FoldrContextMenuDialog dialog = new FoldrContextMenuDialog();
        dialog.setItems(items, new FoldrMenuDialogListener() {
            @Override
            public void onFoldrMenuItemSelected(FoldrMenuItem item) {

                int id = item.getTextId();

                if (id == R.string.EDIT) {

                    Logger.d("Me Screen", "Edit Personal Item (email=" + isEmail + ")");
                    updatePersonalDetailItem(isEmail, finalValue);

                } else if (id == R.string.REMOVE) {

                    Logger.d("Me Screen", "Remove Personal Item (email=" + isEmail + ")");
                    removePersonalDetailItem(isEmail);
                }
            }

            @Override
            public void onFoldrMenuDismiss() {
                Logger.d("Foldr", "Context menu dismissed");
            }
        });

        dialog.show(getFragmentManager(), "MeScreenPersonalItemPopup");
    }

    /**
     * Nothing is asked for until the password is confirmed; the entry dialog is opened only from
     * onSuccess. value prefills the entry box and is null when adding.
     */
    private void updatePersonalDetailItem(final boolean isEmail, final String value) {

        Logger.d("Me Screen", "Update Personal Detail Item...");

        FoldrConfirmPasswordInterface confirmInterface = new FoldrConfirmPasswordInterface() {
            @Override
            public void onSuccess() {

                int messageId;
                int type;
                int labelId;
                int minLength;

                // Email needs at least 3 characters and uses a no-suggestions keyboard; phone
                // needs at least 5 and uses the phone keypad.
                if (isEmail) {
                    messageId = R.string.MESSAGE_ENTER_EMAIL_ADDRESS;
                    type = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                    labelId = R.string.EMAIL_ADDRESS;
                    minLength = 3;
                } else {
                    messageId = R.string.MESSAGE_ENTER_PHONE_NUMBER;
                    type = InputType.TYPE_CLASS_PHONE;
                    labelId = R.string.PHONE_NUMBER;
                    minLength = 5;
                }

                FoldrEnterValueInterface enterValueInterface = new FoldrEnterValueInterface() {
                    @Override
                    public void onEnteredValue(final String inputValue) {
                        // The entered text is only sent to the server here; the local profile
                        // changes after the verification step succeeds.
                        updateServerWithPersonalDetails(isEmail, inputValue);
                    }
                };

                ViewUtils.enterValue(getActivity(), messageId, labelId, value, type, minLength, -1, enterValueInterface);
            }
        };

        ViewUtils.confirmPassword(getActivity(), confirmInterface);
    }

    private void removePersonalDetailItem(final boolean isEmail) {

        Logger.d("Me Screen", "Delete Personal Item...");

        // Removal also requires the password first, as editing does.
        FoldrConfirmPasswordInterface confirmInterface = new FoldrConfirmPasswordInterface() {
            @Override
            public void onSuccess() {
                FastClient.deletePersonalDetail(getActivity(), isEmail, new FoldrOperationInterface() {
                    @Override
                    public void onSuccess() {
                        // Clearing the local value means the item shows as empty, and the next tap
                        // on it goes to the add flow.
                        updateUserProfile(isEmail, null);
                    }

                    @Override
                    public void onError(int error, Exception exception) {
                        Logger.e("Me Screen", "Failed to delete personal item. Error=" + exception.getLocalizedMessage());
                        showError(exception);
                    }
                });
            }
        };

        ViewUtils.confirmPassword(getActivity(), confirmInterface);
    }

    private void updateServerWithPersonalDetails(final boolean isEmail, final String value) {

        Logger.d("Me Screen", "Update Server: " + value + " is Email=" + isEmail);

        // On success the user is asked for a verification code; on failure the error is shown and
        // the local profile is left unchanged.
        FastClient.sendPersonalDetail(getActivity(), isEmail, value, new FoldrOperationInterface() {
            @Override
            public void onSuccess() {
                verifyPersonalDetails(isEmail, value);
            }

            @Override
            public void onError(int error, Exception exception) {
                Logger.e("Me Screen", "Failed to updated server with '" + value + "'. Error=" + exception.getLocalizedMessage());
                showError(exception);
            }
        });
    }

    private void verifyPersonalDetails(final boolean isEmail, final String value) {

        Logger.d("Me Screen", "Enter Verification Code: " + value + " is Email=" + isEmail);

        int messageId = isEmail ? R.string.MESSAGE_ENTER_VERIFICATION_CODE_EMAIL : R.string.MESSAGE_ENTER_VERIFICATION_CODE_PHONE_NUMBER;
        int type = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // Codes shorter than 6 characters are not accepted by the entry dialog, whichever kind of
        // detail is being verified.
        int minLength = 6;

        FoldrEnterValueInterface enterValueInterface = new FoldrEnterValueInterface() {
            @Override
            public void onEnteredValue(final String inputValue) {
                // The original value is carried along with the code so that
                // sendPersonalDetailsVerification can store it once the server accepts the code.
                sendPersonalDetailsVerification(isEmail, value, inputValue);
            }
        };

        ViewUtils.enterValue(getActivity(), messageId, R.string.VERIFICATION_CODE, null, type, minLength, -1, enterValueInterface);
    }

    private void sendPersonalDetailsVerification(final boolean isEmail, final String value, final String verificationCode) {

        Logger.d("Me Screen", "Verify Server: is Email=" + isEmail);

        // Only the code is sent; the value itself went to the server earlier in
        // updateServerWithPersonalDetails.
        FastClient.verifyPersonalDetail(getActivity(), isEmail, verificationCode, new FoldrOperationInterface() {
            @Override
            public void onSuccess() {
                updateUserProfile(isEmail, value);
            }

            @Override
            public void onError(int error, Exception exception) {

                Logger.e("Me Screen", "Failed to verify with server. Error=" + exception.getLocalizedMessage());

                // The dialog button reopens the code prompt with the same value, so the user can
                // retry without sending the detail again.
                DialogUtils.showError(getActivity(), getString(R.string.WHOOPS), getString(R.string.ERROR_GENERIC), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        verifyPersonalDetails(isEmail, value);
                    }
                });
            }
        });
    }

    private void updateUserProfile(final boolean isEmail, final String value) {

        // The server callbacks that call this method may run off the main thread, so the profile
        // change and the redraw are posted to the main looper.
        Runnable updateTask = new Runnable() {
            @Override
            public void run() {

                // A null value, as passed after a removal, clears the field.
                if (isEmail)
                    userProfile.setEmail(value);
                else
                    userProfile.setPhone(value);

                updateView(getView());
                // The success message is shown only after the profile has been changed and the
                // screen redrawn.
                DialogUtils.showInfo(getActivity(), R.string.SUCCESS);
            }
        };

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(updateTask);
    }

    private void refreshUserProfile() {

        // The loading indicator stays visible until one of the callbacks below hides it.
        showBusyIndicator(true);

        FastClient.getUserProfile(getActivity(), new FoldrUserInterface() {
            @Override
            public void onError(int error, Exception exception) {
                // On failure the profile already on screen is kept; only the indicator is hidden.
                Logger.e("Foldr", "Failed to retrieve user profile. Error=" + exception.getLocalizedMessage());
                showBusyIndicator(false);
            }

            @Override
            public void onSuccess(final FoldrUserProfile newUserProfile) {
                mitUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have been left before the reply came.
                        if (getView() == null) return;

                        // The fetched profile replaces the shared static one, so later edits and
                        // other instances see it.
                        userProfile = newUserProfile;
                        updateView(getView());
                        showBusyIndicator(false);
                    }
                });
            }
        });
    }

    private void showBusyIndicator(final boolean busy) {

        // Posted to the main thread because refreshUserProfile calls it from server callbacks as
        // well as from the UI thread.
        mitUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.setVisibility(getView(), R.id.me_screen_services_loading, busy);
            }
        });
    }

    private FoldrTabActivity getTabActivity() {
        // The cast holds only while the fragment is hosted by FoldrTabActivity, which onResume and
        // the menu handlers depend on.
        return (FoldrTabActivity) getActivity();
    }
}
