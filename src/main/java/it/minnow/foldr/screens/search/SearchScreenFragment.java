/*
 * Runs the search tab: the user types a query, and the results come back from the server and show
 * in a list that can be paged, sorted and limited to one search location. Each keystroke goes to
 * search(), which cancels pending work and records searchText. For queries of at least three
 * characters it schedules a delayed call to searchServer(). That call runs only if searchText has
 * not changed in the meantime, and its results are accepted only if the query still matches
 * searchText. Tapping a result downloads it into a scratch file, opens it, and watches that file
 * so that a saved edit is handed back for upload. onResume must recompute availability and the
 * location list before the location button label is set, because both read the shared fields
 * searchShare and canSearchFoldr.
 */
package it.minnow.foldr.screens.search;

import android.app.Activity;
import android.os.Bundle;
import android.os.FileObserver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.cache.FilesCache;
import it.minnow.foldr.client.ClientUtils;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.client.FastClientHandle;
import it.minnow.foldr.exceptions.FoldrCanceledException;
import it.minnow.foldr.exceptions.FoldrUnknownErrorException;
import it.minnow.foldr.interfaces.FoldrClientProgressInterface;
import it.minnow.foldr.interfaces.FoldrContextMenuInterface;
import it.minnow.foldr.interfaces.FoldrFilesInterface;
import it.minnow.foldr.interfaces.FoldrMenuDialogListener;
import it.minnow.foldr.interfaces.FoldrSearchInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.SharesManager;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.models.FoldrUserProfile;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.screens.menus.FoldrContextMenuDialog;
import it.minnow.foldr.screens.menus.FoldrMenuDialog;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.FileUtils;
import it.minnow.foldr.utils.FoldrFileObserver;
import it.minnow.foldr.utils.IconMap;
import it.minnow.foldr.utils.ViewUtils;
import it.minnow.foldr.utils.mitUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Listens for its own options dropdown selections and acts as the context menu provider that the
 * results adapter receives through `this`.
 */
public class SearchScreenFragment
    extends FoldrBaseFragment
    implements
        FoldrMenuDialogListener,
        FoldrContextMenuInterface
{
    /**
     * Debounce delay. When "rep", "repo" and "report" are typed within 750 ms of each other, the
     * earlier runnables find that searchText has changed, so only "report" is sent.
     */
    private static final int MillisecondsToDelaySearch = 750;
    /**
     * Queries shorter than this, such as "ab", never reach the server. They clear the results and
     * show the search tips instead.
     */
    private static final int MIN_QUERY_LENGTH = 3;
    /**
     * Page size sent with every search request, together with searchPage.
     */
    private static final int RESULTS_PER_PAGE=20;
    
    /**
     * Decides which of the two layouts updateView shows. It is recomputed on each resume.
     */
    private boolean isSearchAvailable = false;
    /**
     * True only when the user profile has search enabled. It decides whether the whole-account
     * location (a null share) is offered.
     */
    private boolean canSearchFoldr = false;
    /**
     * One-based page number. search() resets it to 1 for a new query and increments it when More
     * is clicked.
     */
    private int searchPage = 1;
    /**
     * Latest text passed to search(). The delayed runnable and onSuccess both compare against it,
     * so stale work for older text is dropped.
     */
    private String searchText = null;
    /**
     * Text waiting to be put into the input on the next onResume. It is cleared there once
     * applied.
     */
    private String queryBuilderSearchText = null;
    /**
     * The last moreAvailable flag from the server. It is reset at the start of each search and
     * re-applied by updateView and updateSearchResults.
     */
    private boolean moreResultsAvailable = false;
    private SearchResultsAdapter searchResultsAdapter = null;
    private ProgressBar busyIndicator = null;
    private TextView searchIcon = null;
    private EditText searchInput = null;
    /**
     * Location limiting the search. Null means the whole account, shown under the app name.
     */
    private FoldrShare searchShare = null;
    /**
     * "name", "modified" or null for relevance. It is passed unchanged to FastClient.search.
     */
    private String currentSearchOrder = null;
    /**
     * Choices shown in the location dialog. Each item's tag is either a FoldrShare or null for the
     * whole account.
     */
    private ArrayList<FoldrMenuItem> searchLocations = new ArrayList<>();
    /**
     * Kept so that cancelPendingRequests can cancel an in-flight download. The download callbacks
     * null it when they finish.
     */
    private FastClientHandle downloadHandle;
    /**
     * Handle of the latest search request, kept only so that it can be cancelled.
     */
    private FastClientHandle searchHandle;
    /**
     * Watches the most recently opened scratch file. It is replaced or stopped before another one
     * is created, so at most one is active.
     */
    private FoldrFileObserver fileObserver;


    // ===============================================================================================================
    // ===  PUBLIC
    // ===============================================================================================================

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Logger.d("Search Screen", "onAttach(): Creating Search Adapter");
        // The adapter is created here, before onCreateView binds it to the list. Its More button
        // callback re-runs the current text with nextPage set to true.
        searchResultsAdapter = new SearchResultsAdapter(getActivity(), this, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the field at click time, so the page is advanced for whatever query is
                // current.
                search(searchText, true);
            }
        });
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Stops the file watcher and any outstanding download or search once the fragment leaves
        // its activity.
        cancelPendingRequests();
    }

    @Override
    public void onTabUnselected()
    {
        super.onTabUnselected();

        // Leaving the tab hides the keyboard and the spinner and drops all pending work, including
        // an active download.
        dismissKeyboard();
        showBusyIndicator(false);
        cancelPendingRequests();
    }

    @Override
    public boolean allowPopOnBackKey()
    {
        // Cancels before the back key is allowed to pop, so no download or search continues for a
        // screen that may be gone.
        cancelPendingRequests();

        return super.allowPopOnBackKey();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // getView() is null until onCreateView has run, so none of the setup below runs before
        // then.
        View v = getView();
        if (v != null)
        {
            updateActionBarShowHomeAsUp(false);

            setTitle(R.string.SEARCH);
            getTabActivity().setMainMenuItemIsVisible(false);

            // Hides More first. updateView re-shows it only when search is available and
            // moreResultsAvailable is set.
            updateMoreButton(false);

            // Recomputed on each resume, so a change in login state or profile since the last
            // visit is reflected here.
            checkWhetherSearchIsAvailable();
            updateView(v);

            if (isSearchAvailable)
            {
                // Update share list
                updateSearchLocations();
                // Runs after updateSearchLocations, because the button label reads the searchShare
                // chosen there.
                setupSearchLocationButton(v);

                if (queryBuilderSearchText != null)
                {
                    // Update the search text from Query Builder
                    searchInput.setText(queryBuilderSearchText);
                    queryBuilderSearchText = null;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.d("Search Screen", "onCreateView()");

        View v = inflater.inflate(R.layout.search_screen, container, false);

        // Setup the original Search Tips button.
        Button searchTipsButton = (Button) v.findViewById(R.id.search_screen_search_tips_button);
        if (searchTipsButton != null)
        {
            searchTipsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showSearchTipsScreen();
                }
            });
        }

        // Setup the busy indicator and search input section
        busyIndicator = (ProgressBar) v.findViewById(R.id.search_screen_busy_indicator);
        // The spinner starts hidden. Later calls go through the main thread.
        showBusyIndicator(false);

        setupSearchInputSection(v);
        // On first creation searchShare may still be null, so the label reads the app name until
        // onResume recomputes the locations.
        setupSearchLocationButton(v);

        // Create a handler for the "Clear" button.
        TextView cancelIcon = ViewUtils.iconifyResource(v, R.id.search_screen_search_cancel);
        if (cancelIcon != null)
        {
            cancelIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Logger.d("SearchScreen", "Cancel Search Input");
                    // Clearing the text fires the watcher, but empty text only restores the icon.
                    // The explicit search("") below cancels pending work and empties the results.
                    searchInput.setText("");
                    search("", false);
                }
            });
        }

        // Setup the Search Results List view
        ListView listView = (ListView) v.findViewById(R.id.search_screen_results_list);
        listView.setAdapter(searchResultsAdapter);
        listView.setClickable(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                final FoldrFile file = searchResultsAdapter.getItem(position);
                if (file != null)
                {
                    // Only non-null items are opened. This also clears input focus and may cancel
                    // a download of the same file.
                    openFileAtPosition(file);
                }
            }
        });
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                showItemMenu(position);
                return true;
            }
        });

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_drop_down, menu);

        MenuItem menuItemDropDown = menu.findItem(R.id.menu_drop_down_item);

        menuItemDropDown.setIcon(FoldrMenuDialog.getOptionsMenuClosedIcon(getActivity()));
        menuItemDropDown.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // The list is rebuilt on every click, so it reflects the current availability and
                // result count.
                ArrayList<FoldrMenuItem> menuItems = new ArrayList<>();

                if (isSearchAvailable)
                {
                    menuItems.add(new FoldrMenuItem(R.string.fa_folder_open_o, R.string.SEARCH));

                    if (searchResultsAdapter.getCount() != 0)
                    {
                        // Only add the sort menu items if there are actually results!

                        menuItems.add(new FoldrMenuItem(R.string.fa_sort_alpha_ascending, R.string.SORT_BY_NAME));
                        menuItems.add(new FoldrMenuItem(R.string.fa_calendar, R.string.SORT_BY_DATE));
                        menuItems.add(new FoldrMenuItem(R.string.fa_check_square_o, R.string.SORT_BY_RELEVANCE));
                    }
                }

                // Search Tips is offered even when search is unavailable.
                menuItems.add(new FoldrMenuItem(R.string.fa_search, R.string.SEARCH_TIPS));

                FoldrMenuDialog menuDialog = new FoldrMenuDialog();
                // Gives the dialog the opened and closed icons to swap on the dropdown item while
                // it is shown.
                menuDialog.setOptionIcons(menuItemDropDown, FoldrMenuDialog.getOptionsMenuOpenedIcon(getActivity()), FoldrMenuDialog.getOptionsMenuClosedIcon(getActivity()));
                menuDialog.setItems(menuItems, SearchScreenFragment.this);
                menuDialog.show(getFragmentManager(), "SearchMenu");
                return true;
            }
        });

        menuItemDropDown.setVisible(true);
    }

    @Override
    public void onFoldrMenuItemSelected(FoldrMenuItem item)
    {
        // Maps each menu text id to an action. The three sort items map to the order strings that
        // updateSearchOrder expects.
        switch (item.getTextId())
        {
            case R.string.SEARCH:
                chooseSearchLocation();
                break;
            case R.string.SORT_BY_NAME:
                updateSearchOrder("name");
                break;
            case R.string.SORT_BY_DATE:
                updateSearchOrder("modified");
                break;
            case R.string.SORT_BY_RELEVANCE:
                // Null selects the default relevance order.
                updateSearchOrder(null);
                break;
            case R.string.SEARCH_TIPS:
                Logger.d("Search Screen", "Search Tips Menu Item Selected");
                showSearchTipsScreen();
                break;
        }

        // Refresh the Options Menu.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onFoldrMenuDismiss()
    {
        Logger.d("Foldr", "Context menu dismissed");
    }

    
    // ===============================================================================================================
    // ===  PRIVATE METHODS
    // ===============================================================================================================

    private void checkWhetherSearchIsAvailable()
    {
        // The search feature is available when the following conditions are true:
        // 1. The user is logged in
        // 2. Search is enabled for the account, OR there is at least one share that allows search.

        if (!getTabActivity().getIsLoggedIn())
        {
            this.canSearchFoldr = false;
            this.isSearchAvailable = false;
            return;
        }

        // The profile check comes first. An account with search enabled gets full search,
        // including the whole-account location.
        FoldrUserProfile userProfile = FastClient.getUserProfile();
        if ((userProfile != null) && userProfile.isSearchEnabled())
        {
            this.canSearchFoldr = true;
            this.isSearchAvailable = true;
            return;
        }

        // Check if at least one share is available for search
        if (SharesManager.isSearchAvailable())
        {
            this.canSearchFoldr = false;
            this.isSearchAvailable = true;
            return;
        }

        // No search available
        this.canSearchFoldr = false;
        this.isSearchAvailable = false;
    }

    /**
     * Swaps between the unavailable and available layouts, and restores the tips section and More
     * button from the saved fields.
     */
    private void updateView(View parentView)
    {
        // Setup the view based on whether search is available.
        if (!isSearchAvailable)
        {
            ViewUtils.setVisibility(parentView, R.id.search_screen_not_available, true);
            ViewUtils.setVisibility(parentView, R.id.search_screen_available, false);

            ViewUtils.iconifyResource(parentView, R.id.search_screen_not_available_icon);
        }
        else
        {
            ViewUtils.setVisibility(parentView, R.id.search_screen_not_available, false);
            ViewUtils.setVisibility(parentView, R.id.search_screen_available, true);

            int length = searchText == null ? 0 : searchText.length();
            // Tips stay visible while the query is shorter than three characters, for example
            // null, "" or "ab".
            ViewUtils.setVisibility(parentView, R.id.search_screen_search_tips_section, length < MIN_QUERY_LENGTH);

            updateMoreButton(moreResultsAvailable);
        }
    }

    private void search(final String newSearchText, final boolean nextPage)
    {
        // Cancelling first means that every keystroke also stops a running download and the file
        // watcher, not just the previous search.
        cancelPendingRequests();

        // Set before the delayed runnable is scheduled, so runnables scheduled for earlier text
        // see the change and do nothing.
        this.searchText = newSearchText;

        updateMoreButton(false);
        this.moreResultsAvailable = false;

        if ((newSearchText == null) || (newSearchText.length() < MIN_QUERY_LENGTH))
        {
            // Hide the search results and show the search tips section
            ViewUtils.setVisibility(getView(), R.id.search_screen_search_tips_section, true);

            Logger.d("Search Screen", "Ignoring Search: '" + newSearchText + "'");

            // A null list with append false goes to setFiles, and the callback then hides the
            // spinner, More and the no-results message.
            updateSearchResults(null, false);
        }
        else
        {
            // nextPage is true only from the More button. Sort and location changes call with
            // false and restart at page 1.
            if (nextPage)
            {
                // Clicked "More" button, so query the next page.
                this.searchPage++;
            }
            else
            {
                // New search
                this.searchPage = 1;
            }

            // Search after a short delay, and only if the text hasn't changed in the meantime.
            mitUtils.runAfterDelay(true, MillisecondsToDelaySearch, new Runnable()
            {
                @Override
                public void run()
                {
                    // newSearchText is non-null here because of the length check above. If "abc"
                    // is followed by "abcd" within 750 ms, the runnable for "abc" sees "abcd" and
                    // skips the request.
                    if (newSearchText.equals(searchText))
                    {
                        searchServer(newSearchText, nextPage);
                    }
                }
            });
        }
    }

    private void searchServer(final String searchText, final boolean appendResults)
    {
        Logger.d("Search Screen", "Search: '" + searchText + "'");

        showBusyIndicator(true);

        // searchPage is read when the request is built, which is after search() has set it. The
        // returned handle is stored for cancellation.
        searchHandle = FastClient.search(getActivity(), searchText, searchShare, currentSearchOrder, searchPage, RESULTS_PER_PAGE, new FoldrSearchInterface()
        {
            @Override
            public void onError(int httpStatusCode, Exception error)
            {
                // Cancellations caused by cancelPendingRequests arrive here. They are logged only,
                // with no error dialog.
                if (error instanceof FoldrCanceledException)
                {
                    Logger.d("Foldr", "Ignoring cancelled error");
                }
                else
                {
                    Logger.e("Search Screen", "Search Error: " + error.getLocalizedMessage());
                    showBusyIndicator(false);
                    showError(error);
                }
            }

            @Override
            public void onSuccess(String query, ArrayList<FoldrFile> results, boolean moreAvailable, long totalResults)
            {
                // Drops results that arrive for a query the user has since replaced, so an older
                // page cannot overwrite newer results.
                if (!query.equals(SearchScreenFragment.this.searchText))
                {
                    Logger.d("Search Screen", "Ignoring Results as query has changed from '" + query + "' to '" + SearchScreenFragment.this.searchText + "'");
                }
                else
                {
                    Logger.d("Search Screen", "Search Results=" + results.size() + ", more=" + moreAvailable);
                    // Stored before updateSearchResults, which reads it on the main thread to
                    // decide whether to show More.
                    moreResultsAvailable = moreAvailable;
                    updateSearchResults(results, appendResults);
                }
            }
        });
    }

    @Override
    public ArrayList<FoldrMenuItem> optionsForItem(int position)
    {
        // The position is not used: every result offers the same single option.
        ArrayList<FoldrMenuItem> options = new ArrayList<>();

        options.add(new FoldrMenuItem(R.string.fa_folder_open, R.string.OPEN_CONTAINING_FOLDER));

        return options;
    }

    @Override
    public void showItemMenu(int position)
    {
        final FoldrFile file = searchResultsAdapter.getItem(position);
        if (file == null) return;

        Logger.d("Search Screen", "Show Context Menu for: " + file.getName());

        ArrayList<FoldrMenuItem> menuItems = optionsForItem(position);
        if (menuItems.size() > 0)
        {
            // Set the currently focused item, to update the background colour
            searchResultsAdapter.setActivePosition(position);

            // Cancel any pending requests
            cancelPendingRequests();

            FoldrContextMenuDialog menuDialog = new FoldrContextMenuDialog();
            menuDialog.setTitle(file.getName());
            menuDialog.setItems(menuItems, new FoldrMenuDialogListener()
            {
                @Override
                public void onFoldrMenuItemSelected(FoldrMenuItem item)
                {
                    if (item.getTextId() == R.string.OPEN_CONTAINING_FOLDER)
                    {
                        openContainingFolder(file);
                    }
                }

                @Override
                public void onFoldrMenuDismiss()
                {
                    // -1 clears the highlight set when the menu opened.
                    searchResultsAdapter.setActivePosition(-1);

                    // Clear the current focus
                    View v = getView();
                    if (v != null)
                    {
                        v.clearFocus();
                    }
                }
            });

            menuDialog.show(getFragmentManager(), "SearchScreenPopup");
        }
    }

    private void openContainingFolder(final FoldrFile file)
    {
        clearInputFocus();

        // Without a matching share an error dialog is shown and no request is made.
        final FoldrShare share = SharesManager.getShareForFile(file);
        if (share == null)
        {
            DialogUtils.showError(getActivity(), "Cannot open containing folder.\n\nUnable to locate the file on server.");
            return;
        }

        // A directory result opens itself, and a file result opens its parent folder.
        final String dir = (file.isDirectory()) ? file.getPath() : file.getParentPath(true);

        Logger.d("Foldr", "Containing Directory: share=" + file.getShareId() + "/" + share.getId() + ", dir=" + dir);

        // This request's handle is not stored, so cancelPendingRequests does not reach it.
        showBusyIndicator(true);

        FastClient.getMetadataForDirectoryPath(getActivity(), share, dir, new FoldrFilesInterface()
        {
            @Override
            public void onError(int httpStatusCode, Exception error)
            {
                showBusyIndicator(false);
                if (error instanceof FoldrCanceledException)
                {
                    Logger.d("Foldr", "Ignoring cancelled error");
                }
                else
                {
                    Logger.e("Foldr", "Failed to get metadata for " + (dir != null ? dir : share.getPath()));
                    showError(error);
                }
            }

            @Override
            public void onSuccess(ArrayList<FoldrFile> files)
            {
                showBusyIndicator(false);

                FoldrTabActivity tabActivity = getTabActivity();
                if (tabActivity != null)
                {
                    // The title is the share name when dir is empty, otherwise the last path part:
                    // dir "/Docs/a" gives "a". The file name is passed last.
                    tabActivity.openContainingFolder(share, dir, TextUtils.isEmpty(dir) ? share.getName() : new File(dir).getName(), files, file.getName());
                }
            }
        });
    }

    private void openFileAtPosition(final FoldrFile file)
    {
        // Clear the focus on the Search Input box
        clearInputFocus();

        // If the download file matches this file, cancel the download.
        if (file.equals(searchResultsAdapter.getDownloadFile()))
        {
            Logger.d("Search Screen", "Cancelling download that's in progress");
            cancelPendingRequests();
            return;
        }

        final FoldrShare share = SharesManager.getShareForFile(file);
        if (share == null)
        {
            DialogUtils.showError(getActivity(), "Cannot open file.\n\nUnable to locate the file on server.");
            return;
        }

        Logger.d("Search Screen", "Open file: " + file.getName());

        final String filePath = file.getFullPath();

        // Create a scratch file for the downloaded file.
        final File scratchFile = FileUtils.createScratchFile(getActivity(),  file.getScratchPath());
        if (scratchFile == null)
        {
            Logger.e("Foldr", "Failed to create scratch file for download.");
            showError(new FoldrUnknownErrorException(-1));
            return;
        }

        // Set the current indicator to indicate that the file is being downloaded.
        searchResultsAdapter.setDownloadFile(file);

        // Download the file from the server.
        Logger.d("Foldr", "Downloading file: " + filePath);
        this.downloadHandle = FilesCache.getFile(getActivity(), filePath, scratchFile, new FoldrClientProgressInterface()
        {
            @Override
            public void onProgress(long amount, long filesize)
            {
                // Example: amount 512 of 2048 bytes gives 25. Both values are long, so 100 *
                // amount does not overflow int. A filesize of 0 or less reports 100.
                int percent = (filesize > 0) ? (int) ((100 * amount) / filesize) : 100;
                searchResultsAdapter.downloadProgress(file, percent, amount);
            }

            @Override
            public void onError(int httpStatusCode, Exception error)
            {
                // Clear the download indicator
                searchResultsAdapter.setDownloadFile(null);
                showError(error);

                downloadHandle = null;
            }

            @Override
            public void onSuccess()
            {
                // Cancelled?
                FoldrFile downloadFile = searchResultsAdapter.getDownloadFile();
                if (!file.equals(downloadFile))
                {
                    Logger.d("Foldr", "Ignoring canceled download: " + file);
                    return;
                }

                // Monitor the file for changes, instead of the file opened before.
                if (fileObserver != null)
                {
                    fileObserver.stopWatching();
                }
                fileObserver = new FoldrFileObserver(scratchFile.getAbsolutePath())
                {
                    @Override
                    public void onEvent(int event, String path)
                    {
                        // CLOSE_WRITE is set when a writer closes the file, which happens after an
                        // app saves its changes to the scratch copy.
                        if ((FileObserver.CLOSE_WRITE & event) != 0)
                        {
                            Logger.v("Foldr", "Downloaded File changed: " + scratchFile.getAbsolutePath());

                            // Run the upload on the UI thread.
                            mitUtils.runOnMainThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    String name = scratchFile.getName();
                                    try
                                    {
                                        // Determine the name of the directory to upload to
                                        String scratchFolder = getAppAbsolutePath() + "/scratch" + share.getPath() + File.separator;

                                        // Recovers the folder inside the share from the scratch
                                        // path. It strips the scratch prefix for this share and
                                        // the file name at its end. For example, with app path
                                        // "/data/app", share path "/Docs" and scratch file
                                        // "/data/app/scratch/Docs/a/report.txt", the result is
                                        // "a/".
                                        String uploadPath = scratchFile.getPath().replace(scratchFolder, "");
                                        // Cuts the trailing file name, so that only the folder
                                        // part, with its trailing separator, remains.
                                        uploadPath = uploadPath.substring(0, uploadPath.length() - name.length());

                                        // Check for modifications and upload.
                                        getTabActivity().uploadFile(scratchFile, uploadPath, true);
                                    }
                                    catch (Exception ex)
                                    {
                                        // Any failure while building the path or starting the
                                        // upload is shown as an upload failure naming the file.
                                        Logger.e("ERROR", "Failed to parse modified download file", ex);
                                        showError(getString(R.string.UPLOAD_FAILED) + ": " + name);
                                    }
                                }
                            });
                        }
                    }
                };

                // Watching starts before the file is displayed, so writes made by the viewing app
                // are seen.
                fileObserver.startWatching();

                // Display the downloaded file
                displayFile(share, file, scratchFile, file.getMimeType());

                // Remove the download indicator icon.
                searchResultsAdapter.setDownloadFile(null);

                // Clearing the handle means a later cancelPendingRequests will not try to cancel a
                // finished download.
                downloadHandle = null;
            }
        });
    }

    private void showSearchTipsScreen()
    {
        Logger.d("Search Screen", "Show Search Tips Screen");
        clearInputFocus();
        // Drops input focus and the keyboard before pushing the tips screen.
        addFragment(new SearchTipsScreenFragment());
    }

    private void updateSearchResults(final ArrayList<FoldrFile> files, final boolean appendResults)
    {
        // Append is used for More pages, and replace is used for new queries, sort changes,
        // location changes and clears.
        if (appendResults)
        {
            searchResultsAdapter.addFiles(files);
        }
        else
        {
            searchResultsAdapter.setFiles(files);
        }

        // Note: This run on the Main UI thread
        mitUtils.runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the main thread, so the spinner is hidden directly rather than through
                // showBusyIndicator.
                busyIndicator.setVisibility(View.GONE);

                updateMoreButton(moreResultsAvailable);

                int resultsFound = searchResultsAdapter.getCount();
                // "No results" shows only for a query of valid length that returned nothing, so an
                // empty or short input never triggers it.
                boolean noResultsFound = (searchText == null ? 0 : searchText.length()) >= MIN_QUERY_LENGTH &&
                        resultsFound == 0;

                ViewUtils.setVisibility(getView(), R.id.search_screen_no_results, noResultsFound);
            }
        });
    }

    private void updateMoreButton(boolean showMore)
    {
        // The More button lives in the adapter's list, not in the layout, so its visibility is set
        // there.
        searchResultsAdapter.setShowMoreButton(showMore);
    }

    private void showBusyIndicator(final boolean visible)
    {
        // busyIndicator is null until onCreateView, so calls before then do nothing.
        if (busyIndicator != null)
        {
            // Note: This run on the Main UI thread
            mitUtils.runOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // May be null if the view is gone. It is passed on to ViewUtils as it is.
                    View v = getView();

                    if (!visible)
                    {
                        busyIndicator.setVisibility(View.GONE);
                    }
                    else
                    {
                        busyIndicator.setVisibility(View.VISIBLE);
                        // Showing the spinner hides the tips, so they do not sit under a search
                        // that is running.
                        ViewUtils.setVisibility(v, R.id.search_screen_search_tips_section, false);
                    }
                }
            });
        }
    }

    private void cancelPendingRequests()
    {
        // Stop watching for file changes
        if (fileObserver != null)
        {
            // Stops the watcher first, so a scratch file being closed during cancellation does not
            // start an upload.
            fileObserver.stopWatching();
        }
        // Nulled even when it was already null, so the next onSuccess creates a fresh observer.
        fileObserver = null;

        // Cancel any pending download file request.
        if (downloadHandle != null)
        {
            ClientUtils.cancelRequest(downloadHandle);
            downloadHandle = null;
        }

        // Cancel any pending search request.
        if (searchHandle != null)
        {
            ClientUtils.cancelRequest(searchHandle);
            searchHandle = null;
        }

        // Cancel the current download file
        searchResultsAdapter.setDownloadFile(null);
    }
    
    private void setupSearchLocationButton(View v)
    {
        Button searchLocationButton = (Button) v.findViewById(R.id.search_screen_search_location_button);
        if (searchLocationButton != null)
        {
            // Sets the label from searchShare before the click handler is attached.
            updateSearchLocation(searchLocationButton);
            searchLocationButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    chooseSearchLocation();
                }
            });
        }
    }

    private void clearInputFocus()
    {
        // Clear the focus on the Search Input box
        if (this.searchInput != null)
        {
            searchInput.clearFocus();
        }

        // Also hides the soft keyboard, even when searchInput is null.
        dismissKeyboard();
    }

    private void updateSearchLocations()
    {
        // A new list is built on each resume, so shares added or removed since the last visit are
        // reflected.
        searchLocations = new ArrayList<>();

        if (canSearchFoldr)
        {
            // The null-tag whole-account entry comes first, so it becomes the default when it is
            // allowed.
            searchLocations.add(menuItemForShare(null));
        }

        for (FoldrShare share : SharesManager.getShares())
        {
            if (share.isShowForSearch())
            {
                searchLocations.add(menuItemForShare(share));
            }
        }

        // The location chosen before stays while it is still offered
        for (FoldrMenuItem location : searchLocations)
        {
            FoldrShare locationShare = (FoldrShare) location.getTag();
            // Ids are compared and null matches null. If share id 7 was chosen and is still
            // searchable, the fresh instance with id 7 replaces the old reference.
            if (locationShare == null ? searchShare == null : searchShare != null && locationShare.getId() == searchShare.getId())
            {
                searchShare = locationShare;
                return;
            }
        }

        // Default to the first share
        searchShare = (FoldrShare)searchLocations.get(0).getTag();
    }

    private void chooseSearchLocation()
    {
        final View parentView = getView();

        // Returns without a dialog when the view or the location button is gone.
        if (parentView == null)
        {
            return;
        }

        final Button searchLocationButton = (Button) parentView.findViewById(R.id.search_screen_search_location_button);
        if (searchLocationButton == null)
        {
            return;
        }

        // Show a dialog containing the available search locations.
        FoldrContextMenuDialog menuDialog = new FoldrContextMenuDialog();
        menuDialog.setItems(searchLocations, new FoldrMenuDialogListener()
        {

            @Override
            public void onFoldrMenuItemSelected(FoldrMenuItem item)
            {
                // A null tag means the whole account.
                searchShare = (FoldrShare) item.getTag();
                updateSearchLocation(searchLocationButton);
                // Re-runs the current text from page 1 in the new location. Text shorter than
                // three characters only clears the results.
                search(searchText, false);
            }

            @Override
            public void onFoldrMenuDismiss() { }
        });

        // Focus and keyboard are dropped before the dialog appears.
        clearInputFocus();

        menuDialog.setTitle(getString(R.string.SEARCH));
        menuDialog.show(getFragmentManager(), "SearchScreenLocation");
    }

    private void updateSearchLocation(Button searchLocationButton)
    {
        String name;

        if (searchShare == null)
        {
            name = getString(R.string.FOLDR_APP_NAME);
        }
        else
        {
            name = searchShare.getName();
        }

        Logger.d("SearchScreen", "Selected: " + name);

        // The label reads "Search: " followed by the share name, or the app name for the whole
        // account.
        searchLocationButton.setText(getString(R.string.SEARCH) + ": " + name);
    }

    private void setupSearchInputSection(View v)
    {
        // Setup the Search Input section
        final TextView searchAvailableIcon = ViewUtils.iconifyResource(v, R.id.search_screen_available_icon);
        // Kept as a field so that the TextWatcher can hide it while text is present.
        this.searchIcon = ViewUtils.iconifyResource(v, R.id.search_screen_search_icon);
        this.searchInput = (EditText) v.findViewById(R.id.search_screen_search_input);

        searchInput.setHint(getString(R.string.SEARCH));

        searchInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String text = s.toString();
                if (TextUtils.isEmpty(text))
                {
                    // User has deleted all the characters, so show the search icon again.
                    searchIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Hide the search icon, to show the busy indicator
                    searchIcon.setVisibility(View.GONE);

                    // Skips text equal to the current searchText, for example when the same text
                    // is set again, so no repeat request is sent.
                    if (text.equals(searchText))
                    {
                        // Ignore duplicate call
                        Logger.d("Search Screen", "onQueryTextChange(): Ignoring duplicate: " + text);
                    }
                    else
                    {
                        // Now search with the text.
                        Logger.d("Search Screen", "onQueryTextChange(): '" + text + "'");
                        // A search is started for every new non-empty text. The delay in search()
                        // collapses rapid keystrokes.
                        search(text, false);
                    }

                }
            }
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        searchInput.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                Logger.d("Search Screen", "onQueryTextSubmit(): " + actionId);

                // Only IME_NULL is handled here, by dropping focus and the keyboard. Other actions
                // return false, so the default handling still applies.
                if (actionId == EditorInfo.IME_NULL)
                {
                    clearInputFocus();
                    return true;
                }

                return false;
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                Logger.d("Search Screen", "Focus Changed: " + hasFocus);
                // Scales the availability icon's text according to whether the input has just lost
                // or gained focus.
                ViewUtils.scaleTextSize(searchAvailableIcon, 160.0f, 80.0f, 100, !hasFocus);
            }
        });
    }

    /**
     * Changes the order of the search. The possible values are the following:
     *    modified - Sort by the last modified date.
     *    name - Sort by the file name.
     *    null - Default, sort by relevance.
     */
    private void updateSearchOrder(String newOrder)
    {
        // Searches again only when the order actually changes. Choosing "name" while "name" is
        // current, or relevance while relevance is current, does nothing.
        if (currentSearchOrder == null)
        {
            // Current sort is by relevance
            if (newOrder != null)
            {
                this.currentSearchOrder = newOrder;
                search(this.searchText, false);
            }
        }
        else if (newOrder == null)
        {
            // Sort by relevance
            this.currentSearchOrder = null;
            // Switching from "name" or "modified" back to relevance clears the order and restarts
            // from page 1.
            search(this.searchText, false);
        }
        else if (!currentSearchOrder.equals(newOrder))
        {
            this.currentSearchOrder = newOrder;
            search(this.searchText, false);
        }
    }

    private FoldrMenuItem menuItemForShare(FoldrShare share)
    {
        if (share == null)
        {
            // The whole-account entry is labelled with the app name and carries a null tag, which
            // updateSearchLocations and chooseSearchLocation read as no share.
            FoldrMenuItem menuItem = new FoldrMenuItem(-1, R.string.FOLDR_APP_NAME);
            menuItem.setTag(null);
            menuItem.setAlternateImageId(R.drawable.folder);
            return menuItem;
        }

        final int defIconId = R.drawable.folder;

        Integer tmpIconId = IconMap.getFolderIcon(share.getIcon());
        // Uses the plain folder drawable when IconMap has no icon for the share's icon value.
        final int iconId = tmpIconId != null ? tmpIconId.intValue() : defIconId;

        FoldrMenuItem menuItem = new FoldrMenuItem(-1, share.getName());
        menuItem.setAlternateImageId(iconId);
        menuItem.setTag(share);

        return menuItem;
    }
    
    private FoldrTabActivity getTabActivity()
    {
        // Assumes the hosting activity is a FoldrTabActivity. getActivity() is null while the
        // fragment is detached.
        return (FoldrTabActivity) getActivity();
    }
}
