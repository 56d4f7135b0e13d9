/*
 * Shows a full-screen dialog listing the account's shares; tapping one opens a ChooseFolderDialog
 * on that share so the user can pick a destination folder. The shares come from
 * FastClient.getShares while a progress indicator shows, and are handed to a ListSharesAdapter
 * that starts out empty. The caller's listener, title and button text are stored here and copied
 * into the folder dialog when a share is tapped, so they must be set before then. Dismissing
 * without a tap reports onCancel to the listener; after a tap, reporting is left to the folder
 * dialog.
 */
package it.minnow.foldr.screens.shares;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import it.minnow.foldr.R;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.interfaces.FoldrChooseFolderListener;
import it.minnow.foldr.interfaces.FoldrListSharesListener;
import it.minnow.foldr.interfaces.FoldrSharesInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.screens.files.ChooseFolderDialog;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.ViewUtils;

import java.util.ArrayList;

public class ChooseDestinationDialog extends DialogFragment {
    private ListSharesAdapter adapter = null;
    private FoldrChooseFolderListener listener;
    private ChooseFolderDialog chooseFolderDialog;
    private String chooseFolderTitle;
    private String chooseFolderButtonText;
    /**
     * Set once a share is tapped; from then on the folder dialog owns the listener, so onDismiss
     * must not call onCancel as well.
     */
    private boolean informedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME together with the application's theme drops the default dialog frame.
        setStyle(DialogFragment.STYLE_NO_FRAME, getActivity().getApplicationInfo().theme);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(!informedListener && this.listener != null) {
            Logger.d("Foldr", "Calling onCancel()");
            listener.onCancel();
        }
        // Closing this dialog also closes any folder dialog it opened, so the nested picker cannot
        // outlive it.
        if(chooseFolderDialog != null) {
            chooseFolderDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            Window window = dialog.getWindow();
            if(window != null) {
                // MATCH_PARENT in both directions makes the dialog fill the screen; it is applied
                // each time the dialog starts.
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setLayout(width, height);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewUtils.applyEnterExitAnimations(getDialog(), R.style.slide_up_down_animation);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.d("Foldr", "ChooseFolderDialog: onAttach()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d("Foldr", "ChooseFolderDialog: onDetach()");
    }

    public void setChooseFolderTitle(String chooseFolderTitle) {
        this.chooseFolderTitle = chooseFolderTitle;
    }

    public void setChooseFolderButtonText(String ButtonText) {
        this.chooseFolderButtonText = ButtonText;
    }

    private void showProgress(View view, boolean isShowing) {
        // getView() stays null until onCreateView returns, so the first call passes the freshly
        // inflated view, while the network callbacks pass null and fall back to getView().
        view = view == null ? getView() : view;
        ViewUtils.setVisibility(view, R.id.choose_share_progress, isShowing);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        if (window != null) {
            // The title has to be removed before the window's content is set, which is why this
            // runs before inflation.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.choose_share_screen, container, false);
        ListView listview = (ListView)view.findViewById(R.id.choose_share_screen_list);

        ViewUtils.setOnClickListener(view, R.id.choose_share_screen_titlebar_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Created with null shares, which the adapter turns into an empty list until loadShares
        // delivers.
        adapter = new ListSharesAdapter(getActivity(), null);
        listview.setAdapter(adapter);
        adapter.setListener(new FoldrListSharesListener() {
            @Override
            public void onTappedShare(FoldrShare share) {
                tappedShare(share);
            }

            @Override
            public void onTappedHeader(String header) { }
        });

        showProgress(view, true);
        loadShares();

        return view;
    }

    private void tappedShare(FoldrShare share) {
        this.chooseFolderDialog = new ChooseFolderDialog();
        Bundle args = new Bundle();
        args.putParcelable("share", share);
        args.putParcelable("directory", null);
        args.putParcelableArrayList("unavailable", null);
        chooseFolderDialog.setArguments(args);
        chooseFolderDialog.setListener(listener);
        chooseFolderDialog.setTitle(chooseFolderTitle);
        chooseFolderDialog.setButtonText(chooseFolderButtonText);
        chooseFolderDialog.show(getFragmentManager(), "ChooseShare");
        // Marks the listener as handed over, so a later dismiss of this dialog does not also
        // report a cancel.
        informedListener = true;
    }

    public void setListener(FoldrChooseFolderListener listener) {
        this.listener = listener;
    }

    private void loadShares() {
        FastClient.getShares(getActivity(), new FoldrSharesInterface() {
            @Override
            public void onError(int code, Exception error) {
                // The dialog may have been closed before the reply came.
                if (getActivity() == null) return;
                DialogUtils.showError(getActivity(), getString(R.string.ERROR_GENERIC));
                // Passing null makes showProgress look up the fragment's current view.
                showProgress(null, false);
            }

            @Override
            public void onSuccess(ArrayList<FoldrShare> items) {
                adapter.setShares(items);
                showProgress(null, false);
            }
        });
    }
}
