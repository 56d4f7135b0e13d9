/*
 * Lists the account's shares from SharesManager and opens a share's file list when it is tapped. A
 * tap starts FastClient.getMetadataForDirectoryPath and puts a spinner on that row. On success a
 * ListFilesFragment is pushed with the returned files; on error the selection is cleared and the
 * error shown. loadHandle tracks the pending listing so a second tap or a detach can cancel it,
 * and showingDetails stops the file list from being pushed twice. Going back from this screen, or
 * destroying it, also updates sign-in state in LoginManager and the tab activity.
 */
package it.minnow.foldr.screens.shares;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.client.ClientUtils;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.client.FastClientHandle;
import it.minnow.foldr.exceptions.FoldrCanceledException;
import it.minnow.foldr.interfaces.FoldrFilesInterface;
import it.minnow.foldr.interfaces.FoldrListSharesListener;
import it.minnow.foldr.interfaces.FoldrMenuDialogListener;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.LoginManager;
import it.minnow.foldr.managers.SharesManager;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.screens.accounts.AccountsActivity;
import it.minnow.foldr.screens.files.ListFilesFragment;
import it.minnow.foldr.screens.login.websignin.WebSignInClient;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.screens.menus.FoldrMenuDialog;
import it.minnow.foldr.screens.uploads.ListUploadsFragment;
import it.minnow.foldr.utils.NetUtils;
import it.minnow.foldr.utils.ViewUtils;

import java.util.ArrayList;

public class ListSharesFragment extends FoldrBaseFragment implements FoldrMenuDialogListener {
    private ListSharesAdapter adapter;
    /**
     * Read and written under the fragment's monitor; true from the moment the file list is pushed
     * until onResume resets it.
     */
    private boolean showingDetails;
    /**
     * Non-null only while a directory listing is in flight.
     */
    private FastClientHandle loadHandle = null;

    private void setShowingDetails(boolean isShowing) {
        synchronized(this) {
            this.showingDetails = isShowing;
        }
    }

    private boolean isShowingDetails() {
        synchronized(this) {
            return this.showingDetails;
        }
    }

    private void setSelectedItem(FoldrShare share) {
        // Once the file list has been pushed, selection changes are ignored, so spinner state is
        // not redrawn behind it.
        if (!isShowingDetails()) {
            this.adapter.setSelectedShare(share);
        }
    }

    @Override
    public boolean allowPopOnBackKey()
    {
        Logger.d("Foldr", "SharesFragment: Allowing Signing Out");
        // Going back from this screen is treated as signing out, so every in-progress sign-in flag
        // is cleared before the pop is allowed.
        LoginManager.setIsVerifyingAccount(false);

        // Reset the sign-in state flags
        WebSignInClient.setSuccessfullySatisfiedAuthChallenge(false);
        LoginManager.setIsAddingAccount(false);
        AccountsActivity.setAuth2FARequested(false);
        return super.allowPopOnBackKey();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancelling here stops a pending listing from pushing a fragment after this one has left
        // its activity.
        cancelOutstandingLoadRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        FoldrTabActivity activity = (FoldrTabActivity)getActivity();
        if(activity != null) {
            Logger.d("Foldr", "ListSharesFragment:onDestroy() - setting logged out");

            // While an account is being verified, destroying this screen does not mark the user
            // logged out.
            if(!LoginManager.getIsVerifyingAccount()) {
                activity.setUserLoggedIn(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back from the file list resets the guard and the spinner, so the next tap can
        // open a share again.
        setShowingDetails(false);
        setSelectedItem(null);
        updateActionBarShowHomeAsUp(true);
        setTitle(R.string.SIGN_OUT);
        setMainMenuItemIsVisible(false);

        if(AccountsActivity.isChangePasswordRequest()) {
            Logger.d("Foldr", "Continuing after password change.");
        }

        FoldrTabActivity activity = (FoldrTabActivity)getActivity();
        if(activity != null) {
            activity.setUserLoggedIn(true);
            activity.processImportData();
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view_shares, container, false);
        this.updateActionBarShowHomeAsUp(true);

        updateCertificateSection(view);

        ArrayList<FoldrShare> shares = SharesManager.getShares();
        // The empty-state view shows only when SharesManager currently has no shares; the adapter
        // still filters out invalid and hidden ones.
        ViewUtils.setVisibility(view, R.id.list_view_shares_empty, shares.size() == 0);
        ListView listview = (ListView)view.findViewById(R.id.list);
        this.adapter = new ListSharesAdapter(getActivity(), shares);
        listview.setAdapter(this.adapter);
        this.adapter.setListener(new FoldrListSharesListener() {
            @Override
            public void onTappedShare(FoldrShare share) {

                // A tap while a listing is pending acts as a cancel: it aborts the request and
                // clears the spinner without starting a new load, even if a different share was
                // tapped.
                if (loadHandle != null) {
                    cancelOutstandingLoadRequest();
                    setSelectedItem(null);
                    return;
                }

                setSelectedItem(share);
                listFilesForShare(share);
            }

            @Override
            public void onTappedHeader(String header) {
                Logger.d("Foldr", "Tapped on header: " + header);
            }
        });

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_drop_down, menu);

        final MenuItem menuItemDropDown = menu.findItem(R.id.menu_drop_down_item);
        menuItemDropDown.setIcon(FoldrMenuDialog.getOptionsMenuClosedIcon(getActivity()));

        menuItemDropDown.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The menu holds two entries, Uploads and Help, each with an icon string; the
                // user's choice comes back through onFoldrMenuItemSelected.
                ArrayList<FoldrMenuItem> list = new ArrayList<>();

                list.add(new FoldrMenuItem(R.string.fa_cloud_upload, R.string.UPLOADS));
                list.add(new FoldrMenuItem(R.string.fa_question_circle, R.string.HELP));

                FoldrMenuDialog dialog = new FoldrMenuDialog();
                dialog.setOptionIcons(menuItemDropDown, FoldrMenuDialog.getOptionsMenuOpenedIcon(getActivity()), FoldrMenuDialog.getOptionsMenuClosedIcon(getActivity()));
                dialog.setItems(list, ListSharesFragment.this);
                dialog.show(getFragmentManager(), "SharesMenu");

                return true;

            }
        });

        menuItemDropDown.setVisible(true);
    }

    @Override
    public void onFoldrMenuItemSelected(FoldrMenuItem menuItem) {
        switch (menuItem.getTextId()) {
            case R.string.UPLOADS:
                addFragment(new ListUploadsFragment());
                break;
            case R.string.HELP:
                NetUtils.openFoldrHelpInBrowser(getActivity());
                break;
        }

        // Asks the activity to rebuild its options menu, which runs onCreateOptionsMenu again.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onFoldrMenuDismiss() {
        Logger.d("Foldr", "Context menu dismissed");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's home arrow is handled here, by popping this fragment; any other
        // item returns false.
        if (item.getItemId() == android.R.id.home) {
            popFragment();
            return true;
        }

        return false;
    }

    private void updateCertificateSection(View view) {
        // The warning section shows only when FastClient reports the server certificate as not
        // trusted.
        boolean isTrusted = FastClient.isCertificateTrusted();
        if (isTrusted) {
            ViewUtils.setVisibility(view, R.id.list_view_shares_certificate_section, false);
        } else {
            TextView tv = (TextView)view.findViewById(R.id.list_view_shares_certificate_icon);
            Iconify.addIcons(tv);
            ViewUtils.setVisibility(view, R.id.list_view_shares_certificate_section, true);
        }
    }



    private void cancelOutstandingLoadRequest() {
        if (loadHandle != null) {
            // Clearing the handle after cancelling lets the next tap start a fresh load.
            ClientUtils.cancelRequest(loadHandle);
            loadHandle = null;
        }
    }

    private void listFilesForShare(final FoldrShare share) {
        loadHandle = FastClient.getMetadataForDirectoryPath(getActivity(), share, null, new FoldrFilesInterface() {
            @Override
            public void onError(int code, Exception error) {
                // Cancelled requests are ignored, because the code that cancelled them has already
                // cleared the handle and the selection.
                if (error instanceof FoldrCanceledException) {
                    return;
                }
                Logger.e("Foldr", "Failed to list shares");
                setSelectedItem(null);
                showError(error);
                loadHandle = null;
            }

            @Override
            public void onSuccess(ArrayList<FoldrFile> items) {
                // The guard stops a second successful reply from pushing another file list before
                // onResume resets it.
                if (!isShowingDetails()) {
                    setShowingDetails(true);

                    Bundle args = new Bundle();
                    args.putParcelable("share", share);
                    args.putParcelableArrayList("files", items);
                    // The directory is null here, as in the request above, and the share's name is
                    // passed as niceName.
                    args.putString("directory", null);
                    args.putString("niceName", share.getName());
                    Fragment fragment = new ListFilesFragment();
                    fragment.setArguments(args);
                    addFragment(fragment);
                }
                loadHandle = null;
            }
        });
    }
}
