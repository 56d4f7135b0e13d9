package it.minnow.foldr.screens.files;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import it.minnow.foldr.R;
import it.minnow.foldr.client.ClientUtils;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.client.FastClientHandle;
import it.minnow.foldr.exceptions.FoldrCanceledException;
import it.minnow.foldr.interfaces.FoldrChooseFolderListener;
import it.minnow.foldr.interfaces.FoldrCreateDirectoryListener;
import it.minnow.foldr.interfaces.FoldrFilesInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Stack;

// This is the screen that is shown whenever the user wants to browse for a directory
public class ChooseFolderDialog extends DialogFragment {

    private FoldrShare share;
    private ArrayList<FoldrFile> unavailableFolders;
    private String title;
    private String buttonText;
    /**
     * The top entry is the directory being shown; a null top entry stands for the root of the
     * share.
     */
    private Stack<FoldrFile> directories;
    /**
     * The stack as it was when the listing on screen was loaded; a tap that cancels a load, or a
     * load that fails, puts it back.
     */
    private Stack<FoldrFile> shownDirectories;
    private TextView directoryName;
    private ListFoldersAdapter adapter;
    private TextView backButtonIcon;
    private FoldrChooseFolderListener listener;
    /**
     * True once the listener has accepted a folder; if it is still false on dismiss, the listener
     * is told the user cancelled.
     */
    private boolean informedListener;
    /**
     * Non-null while a directory load is running; a tap on a row during that time cancels the
     * load.
     */
    private FastClientHandle loadHandle;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {

            // We intercept the back button if we're not at the root; if we're at the root, we just
            // dismiss the dialog which will call the dismiss listener
            @Override
            public void onBackPressed() {
                // A null top entry means we are at the share root.
                FoldrFile peek = directories.peek();
                if (peek == null) {
                    Logger.d("Foldr", "Back Pressed: quitting as we're at the root");
                    super.dismiss();
                } else {
                    Logger.d("Foldr", "Back Pressed: moving to parent directory");
                    directories.pop();
                    loadDirectory();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application theme without a dialog frame; together with the layout set in
        // onStart, the dialog fills the screen.
        setStyle(STYLE_NO_FRAME, getActivity().getApplicationInfo().theme);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // onCancel is skipped when the listener already accepted a folder, so it is never told
        // both.
        if (!informedListener && listener != null) {
            Logger.d("Foldr", "Calling onCancel()");
            listener.onCancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset on every start, so a folder accepted earlier does not stop a later cancel from
        // being reported.
        informedListener = false;
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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
        // Arguments are read here so share and unavailableFolders are set before onCreateView
        // builds the adapter.
        extractArguments(getArguments());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d("Foldr", "ChooseFolderDialog: onDetach()");
        // A load still running would otherwise reply to the detached dialog.
        ClientUtils.cancelRequest(loadHandle);
    }

    private void showProgress(View rootView, boolean visible) {
        if (rootView == null) {
            rootView = getView();
        }
        ViewUtils.setVisibility(rootView, R.id.move_file_progress, visible);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Let's inflate our root view
        Window window = getDialog().getWindow();
        if (window != null) {
            // This must be requested before the dialog's content is set, so it is done before the
            // layout is inflated.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        View rootView = inflater.inflate(R.layout.move_file_screen, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.move_file_list);

        adapter = new ListFoldersAdapter(getActivity(), share, unavailableFolders);
        listView.setAdapter(adapter);

        directoryName = (TextView) rootView.findViewById(R.id.move_file_screen_titlebar_folder);
        backButtonIcon = ViewUtils.iconifyResource(rootView, R.id.move_file_screen_titlebar_back, getString(R.string.fa_arrow_left));
        backButtonIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("Foldr", "Back button pressed in titlebar");
                // The titlebar back icon is disabled at the root only once the root has loaded
                // (see updateDirectoryName), so a tap while at the root does nothing.
                if (directories.peek() != null) {
                    directories.pop();
                    loadDirectory();
                }
            }
        });

        ViewUtils.setOnClickListener(rootView, R.id.move_file_screen_titlebar_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("Foldr", "Cancel tapped");
                dismiss();
            }

        });

        TextView createFolderButton = (TextView) rootView.findViewById(R.id.move_file_toolbar_create_folder);
        createFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("Foldr", "Create New Folder tapped");
                createNewFolderButtonTapped();
            }
        });
        Iconify.addIcons(createFolderButton);

        Button moveHereButton = (Button) rootView.findViewById(R.id.move_file_toolbar_move_here);
        moveHereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("Foldr", "Move Here tapped");
                moveHereButtonTapped();
            }
        });

        if (title != null) {
            ViewUtils.setText(rootView, R.id.move_file_screen_titlebar_title, title);
        }

        if (buttonText != null) {
            moveHereButton.setText(buttonText);
        }

        // When a directory is tapped, we move the view to that directory or, if a load is still
        // running, we cancel it instead.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.d("Foldr", "Tapped on item: " + position);
                // A cancelled load reports nothing, so the stack goes back here to the directories
                // of the listing still shown.
                if (loadHandle != null) {
                    ClientUtils.cancelRequest(loadHandle);
                    loadHandle = null;
                    directories = (Stack<FoldrFile>) shownDirectories.clone();
                    showProgress(null, false);
                } else {
                    FoldrFile file = adapter.getItem(position);
                    directories.push(file);
                    loadDirectory();
                }
            }
        });

        // The root view is passed in because getView() is still null inside onCreateView.
        showProgress(rootView, true);
        loadDirectory();

        return rootView;
    }

    public void setListener(FoldrChooseFolderListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    private void createNewFolderButtonTapped() {
        FoldrFile peek = directories.peek();
        ((FoldrTabActivity) getActivity()).promptNewFolder(share, peek == null ? null : peek.getPath(), new FoldrCreateDirectoryListener() {
            @Override
            public void onFilenameEntered(String filename) {
                // Reloads the current directory so the new folder shows up.
                loadDirectory();
            }

            @Override
            public void onError(int statusCode, Exception exception) {
                DialogUtils.showError(getActivity());
            }
        });
    }

    private void moveHereButtonTapped() {
        FoldrFile peek = directories.peek();

        // If we have a listener, call it.
        if (listener != null) {
            // The listener's return value decides whether dismissing later also reports a cancel;
            // this call does not close the dialog.
            informedListener = listener.onSelectedFolder(share, peek, adapter.getFiles());
        }
    }

    private void loadDirectory() {

        // We show the progress spinner and ask for the directory; a null directory is the share's root
        final FoldrFile directory = directories.peek();
        showProgress(null, true);
        // A load still running is replaced by this one, so it cannot finish last.
        ClientUtils.cancelRequest(loadHandle);
        String fullPath;
        if (directory == null) {
            fullPath = null;
        } else {
            fullPath = directory.getPath();
        }
        loadHandle = FastClient.getMetadataForDirectoryPath(getActivity(), share, fullPath, new FoldrFilesInterface() {
            @Override
            public void onError(int statusCode, Exception exception) {
                if (exception instanceof FoldrCanceledException) {
                    // The stack stays as whoever cancelled the load left it; the name and list still
                    // show the previous directory.
                    loadHandle = null;
                    showProgress(null, false);
                } else {
                    Logger.e("Foldr", "Failed to load directory");
                    DialogUtils.showError(getActivity(), exception);
                    // The stack goes back to the directories of the listing still shown, if any.
                    if (shownDirectories != null) {
                        directories = (Stack<FoldrFile>) shownDirectories.clone();
                    }
                    showProgress(null, false);
                    loadHandle = null;
                }
            }

            @Override
            public void onSuccess(final ArrayList<FoldrFile> files) {
                Logger.d("Foldr", "Loaded directory...");
                // The title changes only after a successful load, so it always matches the listing
                // shown.
                updateDirectoryName(directory);
                shownDirectories = (Stack<FoldrFile>) directories.clone();
                adapter.setFiles(files);
                // The empty-folder label is visible only when the loaded list has no entries.
                ViewUtils.setVisibility(getView(), R.id.move_file_screen_empty_folder, files.isEmpty());
                showProgress(null, false);
                loadHandle = null;
            }
        });
    }

    private void updateDirectoryName(FoldrFile peekFile) {
        if (peekFile == null) {
            directoryName.setText(share.getName());
            backButtonIcon.setEnabled(false);
            // At the root there is nothing to go back to, so the icon is blanked and disabled.
            backButtonIcon.setText("");
        } else {
            directoryName.setText(peekFile.getName());
            backButtonIcon.setEnabled(true);
            backButtonIcon.setText(getString(R.string.fa_arrow_left));
            // The glyph text only turns into an icon after Iconify processes the view again.
            Iconify.addIcons(backButtonIcon);
        }
    }

    /**
     * Extracts what we need to show the directory from the arguments we were started with
     */
    private void extractArguments(Bundle arguments) {
        if (arguments != null) {
            share = arguments.getParcelable("share");
            unavailableFolders = arguments.getParcelableArrayList("unavailable");

            // If a "visited" list is given, it becomes the directory stack and we won't use the currentDirectory
            directories = new Stack<>();
            ArrayList<FoldrFile> visited = arguments.getParcelableArrayList("visited");
            if (visited != null) {
                for (FoldrFile file : visited) {
                    // Pushed in list order, so the last visited directory ends up on top and is
                    // shown first.
                    directories.push(file);
                }
            } else {

                // If there's no "visited" list of files, we use the currentDirectory which may be null
                FoldrFile currentDirectory = arguments.getParcelable("directory");
                // A missing "directory" pushes null, which makes the dialog start at the share
                // root.
                directories.push(currentDirectory);
            }
        }
    }
}
