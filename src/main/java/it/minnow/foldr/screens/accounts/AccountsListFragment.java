/*
 * Shows the configured logins in a list where a tap makes one the default and returns to the
 * previous screen, and a long press opens a menu to set it as default or delete it. The adapter
 * holds the list loaded from AccountManager in onCreateView, and the menu and delete paths read
 * logins back from it by position. A toolbar add action opens ServerAddressFragment to add an
 * account, guarded by startingChildFragment so it starts once until onResume clears the flag. A
 * switch toggles the automatic login setting and is hidden in shared app mode.
 */
package it.minnow.foldr.screens.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.interfaces.FoldrContextMenuInterface;
import it.minnow.foldr.interfaces.FoldrMenuDialogListener;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.AccountManager;
import it.minnow.foldr.managers.CertificateManager;
import it.minnow.foldr.models.AppMode;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.screens.login.serveraddress.ServerAddressFragment;
import it.minnow.foldr.screens.menus.FoldrContextMenuDialog;
import it.minnow.foldr.screens.menus.FoldrMenuDialog;
import it.minnow.foldr.screens.settings.CustomSwitch;

import java.util.ArrayList;

/**
 * This is a fragment that manages the list of accounts that have been configured
 * in Foldr.  This is also responsible for creating the Fragment to add a new account.
 */
public class AccountsListFragment extends FoldrBaseFragment implements FoldrContextMenuInterface {

    /**
     * Created in onCreateView; optionsForItem, showItemMenu, deleteLogin and setAsDefaultLoginItem
     * all read it, so they need the view to have been created first.
     */
    private AccountsListAdapter adapter;
    /**
     * Set by addNewLogin to block a second launch of the add screen, and cleared in onResume once
     * this screen is shown again.
     */
    private boolean startingChildFragment;

    @Override
    public void onAttach(Activity activity) {
        Logger.d("Foldr", "Started " + AccountsListFragment.class.getName());
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Runs on every detach, after the base class has detached.
        CertificateManager.Invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the add-account screen passes through here, which lets the add action
        // work again.
        startingChildFragment = false;
        updateActionBarShowHomeAsUp(true);
        setTitle(R.string.ACCOUNTS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.list_view_logins, container, false);
        updateActionBarShowHomeAsUp(true);

        // Next we create our List of FoldrLogins to display, load them, and attach our view
        ArrayList<FoldrLogin> accountsList = AccountManager.getAccounts(getActivity());
        ListView listView = (ListView) rootView.findViewById(R.id.list_login_items);
        adapter = new AccountsListAdapter(getActivity(), this, accountsList);
        listView.setAdapter(adapter);

        final CustomSwitch loginAutomatically = (CustomSwitch) rootView.findViewById(R.id.login_automatically);
        if (AppMode.isAppModeShared(getActivity())) {
            loginAutomatically.setVisibility(View.GONE);
        } else {
            loginAutomatically.setVisibility(View.VISIBLE);
        }
        // The switch is loaded with the stored setting even in shared mode, where it is hidden.
        loginAutomatically.setChecked(Configuration.isLoginAutomatically(getActivity()));
        loginAutomatically.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new value comes from the stored setting, not from the switch's own state,
                // and is then pushed back to the switch so both agree. For example, a stored true
                // gives false, which is saved and shown unchecked.
                boolean newValue = !Configuration.isLoginAutomatically(getActivity());
                Configuration.setLoginAutomatically(getActivity(), newValue);
                loginAutomatically.setChecked(newValue);
            }
        });

        // Without this, onCreateOptionsMenu is not called and the add action never appears.
        setHasOptionsMenu(true);

        // When the user taps on an item, we set that as the default login item and go back
        // to the previous screen
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The default is switched before the fragment is popped, so the previous screen
                // resumes with the new default already stored.
                setAsDefaultLoginItem(position);
                popFragment();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showItemMenu(position);
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire and set the login as default.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_login_accounts, menu);

        MenuItem add = menu.findItem(R.id.action_login_accounts_add);
        add.setIcon(FoldrMenuDialog.getOptionsMenuIcon(getActivity(), FontAwesomeIcons.fa_plus));
        add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                addNewLogin();
                return true;
            }
        });
        add.setVisible(true);
    }

    @Override
    public ArrayList<FoldrMenuItem> optionsForItem(int position) {
        FoldrLogin login = adapter.getItem(position);
        ArrayList<FoldrMenuItem> items = new ArrayList<>();
        // The default login gets no options, so showItemMenu opens nothing for it. Any other login
        // gets exactly two entries.
        if (!login.isDefault()) {
            items.add(new FoldrMenuItem(R.string.fa_check_circle, R.string.SET_AS_DEFAULT));
            items.add(new FoldrMenuItem(R.string.fa_trash_o, R.string.DELETE, R.color.red));
        }
        return items;
    }

    @Override
    public void showItemMenu(final int position) {
        ArrayList<FoldrMenuItem> options = optionsForItem(position);
        // With an empty list, no row is highlighted and no dialog is shown.
        if (options.size() > 0) {
            // Highlighted only with a menu, whose dismissal clears the highlight again.
            adapter.setActivePosition(position);
            final FoldrContextMenuDialog dialog = new FoldrContextMenuDialog();
            FoldrMenuDialogListener listener = new FoldrMenuDialogListener() {
                @Override
                public void onFoldrMenuItemSelected(FoldrMenuItem item) {
                    // Entries are told apart by their text id, which must match the ids used in
                    // optionsForItem.
                    int id = item.getTextId();
                    switch (id) {
                        case R.string.SET_AS_DEFAULT:
                            setAsDefaultLoginItem(position);
                            break;

                        case R.string.DELETE:
                            // This only asks for confirmation; the delete happens if the user
                            // confirms.
                            deleteLogin(position);
                            break;
                    }
                }

                @Override
                public void onFoldrMenuDismiss() {
                    Logger.d("Foldr", "Context menu dismissed");
                    // A value of -1 clears the highlight set before the dialog was shown,
                    // whichever entry was chosen.
                    adapter.setActivePosition(-1);
                }
            };
            dialog.setItems(options, listener);
            dialog.show(getFragmentManager(), "AccountsPopup");
        }
    }

    /**
     * Adds a new login to Foldr.
     */
    private void addNewLogin() {
        // The check and the set happen under one lock, so only the first of several quick taps
        // gets past this point.
        synchronized (this) {
            if (startingChildFragment) return;
            startingChildFragment = true;
        }
        Fragment newFragment = new ServerAddressFragment();
        Bundle bundle = new Bundle();
        // The flag travels as a fragment argument under the key "addingAccount".
        bundle.putBoolean("addingAccount", true);
        newFragment.setArguments(bundle);
        addFragment(newFragment);
    }

    /**
     * Prompts the user if they want to delete the given login or not.
     *
     * @param position the index of the login that has been selected
     */
    private void deleteLogin(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.DELETE);
        builder.setMessage(R.string.MESSAGE_ARE_YOU_SURE_CONTINUE);

        builder.setPositiveButton(R.string.YES_CONTINUE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position is looked up again when the user confirms, against whatever the
                // adapter holds at that moment.
                FoldrLogin login = adapter.getItem(position);
                Logger.d("Foldr", "Deleting login: " + login);
                AccountManager.deleteAccount(getActivity(), login);
                // The whole list is reloaded from AccountManager rather than one row being
                // removed, so the adapter shows exactly what the manager kept.
                adapter.setLogins(AccountManager.getAccounts(getActivity()));
            }
        });
        builder.setNegativeButton(R.string.NO_THANKS, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sets the given login item as the default in Foldr.
     *
     * @param position the index of the login that has been selected in our list
     */
    private void setAsDefaultLoginItem(int position) {
        FoldrLogin login = adapter.getItem(position);
        Logger.d("Foldr", "Selected default login: " + login);
        AccountManager.switchDefaultLogin(getActivity(), login);
        // This redraws the rows from the adapter's existing list instead of reloading it from
        // AccountManager.
        adapter.notifyDataSetChanged();
    }

}
