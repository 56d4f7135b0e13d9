/*
 * Keeps one back stack of fragment tags per tab type in backStacks and builds the four action bar
 * tabs on top of it. initialiseActionBar must run before anything reads backStacks, because it
 * either restores the map from the saved state or creates one empty stack per tab.
 * onSaveInstanceState writes the map back out. getSelectedTab maps the selected tab, through its
 * TabType tag, to its stack, and the tab checks and back-popping rely on that mapping. The dialogs
 * collect a web shortcut URL and then a name, or a new folder name. They pass the cleaned value to
 * the abstract createWebShortcut or createNewFolder, which subclasses implement.
 */
package it.minnow.foldr.base;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import it.minnow.foldr.R;
import it.minnow.foldr.db.FoldrItemDao;
import it.minnow.foldr.interfaces.FoldrCreateDirectoryListener;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.models.AppMode;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.models.FoldrWeblink;
import it.minnow.foldr.screens.login.home.LoginFragment;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.FileUtils;
import it.minnow.foldr.utils.ViewUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public abstract class FoldrBaseTabActivity extends FoldrBaseActivity {

    /**
     * Stores the selected tab index under "tab" and the back stacks under "stacks". Both are
     * skipped when there is no action bar, so a later restore finds no "stacks" entry and
     * initialiseActionBar starts from an empty map instead of four empty stacks.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ActionBar bar = getActionBar();
        if (bar != null) {
            outState.putInt("tab", bar.getSelectedNavigationIndex());
            outState.putSerializable("stacks", backStacks);
        }
    }


    /**
     * Does nothing when an app mode is already stored. Otherwise the user must pick personal or
     * shared before continuing, and the choice is handed to appModeUpdated.
     */
    protected void checkAppMode() {
        AppMode appMode = getAppMode();
        if (appMode == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.WELCOME_TO_FOLDR);
            builder.setMessage(R.string.MESSAGE_WELCOME_TEXT);
            // With cancel disabled, the back key cannot close the dialog, so it ends only through
            // one of the two mode buttons.
            builder.setCancelable(false);

            builder.setPositiveButton(R.string.PERSONAL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    appModeUpdated(AppMode.PERSONAL);
                }
            });

            builder.setNegativeButton("Shared", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    appModeUpdated(AppMode.SHARED);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    protected void initialiseActionBar(Bundle savedInstanceState, ActionBar.TabListener tabListener) {
        if (savedInstanceState != null) {
            // Each restored stack's elements are copied into a new Stack under the same tab key,
            // so backStacks holds stacks of its own type rather than whatever the bundle returned.
            HashMap stacks = (HashMap) savedInstanceState.getSerializable("stacks");
            backStacks = new HashMap<>();
            // A missing "stacks" entry leaves backStacks empty, and every later lookup by tab type
            // then returns null.
            if (stacks != null) {
                for (Map.Entry stackEntry : (Set<Map.Entry>) stacks.entrySet()) {
                    Stack<String> stack = new Stack<String>();
                    stack.addAll((Collection) stackEntry.getValue());
                    ((HashMap) backStacks).put(stackEntry.getKey(), stack);
                }
            }
        } else {
            // On a fresh start there is one empty stack per tab, so every TabType lookup returns a
            // stack.
            backStacks = new HashMap<>();
            backStacks.put(TabType.TabTypeFoldr, new Stack<String>());
            backStacks.put(TabType.TabTypeSearch, new Stack<String>());
            backStacks.put(TabType.TabTypeMyDevice, new Stack<String>());
            backStacks.put(TabType.TabTypeMe, new Stack<String>());
        }

        // The map is built before this check so it exists even when the activity has no action
        // bar.
        ActionBar bar = getActionBar();
        if (bar == null) return;

        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_color)));

        LayoutInflater inflater = getLayoutInflater();

        // Tabs are added in the order Foldr, Search, MyDevice, Me. Selecting by TabType ordinal
        // only reaches the intended tab while a tab's position equals its enum ordinal.
        ActionBar.Tab tabFoldr = bar.newTab();
        tabFoldr.setCustomView(ViewUtils.tabTitleView(inflater, getString(R.string.FOLDR_APP_NAME), getResources().getDrawable(R.drawable.tab_image_foldr)));
        tabFoldr.setTag(TabType.TabTypeFoldr);
        // All four tabs share one listener, which can tell them apart through the TabType tag set
        // on each.
        tabFoldr.setTabListener(tabListener);
        bar.addTab(tabFoldr);

        ActionBar.Tab tabSearch = bar.newTab();
        tabSearch.setCustomView(ViewUtils.tabTitleView(inflater, getString(R.string.SEARCH), getResources().getDrawable(R.drawable.tab_image_search)));
        tabSearch.setTag(TabType.TabTypeSearch);
        tabSearch.setTabListener(tabListener);
        bar.addTab(tabSearch);

        ActionBar.Tab tabMyDevice = bar.newTab();
        tabMyDevice.setCustomView(ViewUtils.tabTitleView(inflater, getString(R.string.MY_DEVICE), getResources().getDrawable(R.drawable.tab_image_my_device)));
        tabMyDevice.setTag(TabType.TabTypeMyDevice);
        tabMyDevice.setTabListener(tabListener);
        bar.addTab(tabMyDevice);

        ActionBar.Tab tabMe = bar.newTab();
        tabMe.setCustomView(ViewUtils.tabTitleView(inflater, getString(R.string.ME), getResources().getDrawable(R.drawable.tab_image_me)));
        tabMe.setTag(TabType.TabTypeMe);
        tabMe.setTabListener(tabListener);
        bar.addTab(tabMe);
    }


    /**
     * On confirmation, marks the user logged out, pops the current fragment and closes the dialog.
     * In shared mode it also deletes all rows through FoldrItemDao. Declining only cancels the
     * dialog.
     */
    protected void popFragmentIfUserWantsToLogout() {
        // show the user an alert dialog asking for confirmation to continue
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.SIGN_OUT);
        builder.setMessage(R.string.MESSAGE_ARE_YOU_SURE_CONTINUE);

        builder.setPositiveButton(R.string.YES_CONTINUE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                setUserLoggedIn(false);
                popFragment();
                dialog.dismiss();

                if (isAppModeShared()) {
                    FoldrItemDao.deleteAll(FoldrBaseTabActivity.this);
                }
            }
        });

        builder.setNegativeButton(R.string.NO_THANKS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * @return the selected tabs backstack
     */
    protected Stack<String> getSelectedTab() {

        // Returns null when there is no action bar, no selected tab, or no stack stored for the
        // selected tab's type.
        ActionBar bar = getActionBar();
        if (bar != null) {
            ActionBar.Tab tab = bar.getSelectedTab();
            if (tab != null) {
                TabType tabType = (TabType) tab.getTag();
                return backStacks.get(tabType);
            }
        }

        return null;
    }


    /**
     * Compares stack references, not contents. Two distinct empty stacks therefore never match,
     * but when both lookups return null (for example after restoring an empty map) the result is
     * true.
     */
    public boolean isTabCurrentTab(TabType tab) {
        // grab current tab
        Stack<String> currentTab = getSelectedTab();
        Stack<String> tabStack = backStacks.get(tab);

        return currentTab == tabStack;
    }


    /**
     * Switches to the Foldr tab, then pops fragments until the top fragment's class is exactly
     * clazz or the stack is empty. If clazz is never found, the whole Foldr stack is popped.
     */
    protected void popFragmentsBackToFragmentClassType(Class<? extends Fragment> clazz) {
        // select the foldr tab
        ActionBar bar = getActionBar();
        if (bar == null) {
            Logger.e("Foldr", "popFragmentsBackToFragmentClassType: could not select FoldrTab");
            return;
        }

        // Selects the tab by position; the check below confirms that the selected stack really is
        // the Foldr stack.
        bar.setSelectedNavigationItem(TabType.TabTypeFoldr.ordinal());

        // check we have the foldr tab - else abort!
        Stack<String> currentTab = getSelectedTab();
        Stack<String> backStack = backStacks.get(TabType.TabTypeFoldr);
        // Stops without popping if the selected tab's stack is not the Foldr stack, so fragments
        // on other tabs are never removed.
        if (currentTab != backStack) {
            Logger.e("Foldr", "popFragmentsBackToFragmentClassType: aborting as not the FoldrTab!");
            return;
        }
        // check we have a non-null backstack
        if (backStack == null) {
            Logger.e("Foldr", "popFragmentsBackToFragmentClassType: aborting as we have a null backStack");
            return;
        }

        // pop fragments until we get too the desired class
        Logger.d("Foldr", "popFragmentsBackToFragmentClassType: starting..");
        Fragment fragment;
        // The loop ends only when peekFragment returns null or the class matches. It therefore
        // depends on popFragment removing the top of this same stack on each pass.
        while ((fragment = peekFragment(backStack)) != null) {

            // if this is the desired class - then break
            if (fragment.getClass().equals(clazz)) {
                Logger.d("Foldr", "Reached the fragment");
                break;
            }

            Logger.d("Foldr", "Popping fragment: " + fragment);
            popFragment();
        }
    }


    /**
     * Unwinds the Foldr tab back to the login screen.
     */
    protected void popFragmentsBackToLogin() {
        popFragmentsBackToFragmentClassType(LoginFragment.class);
    }

    /**
     * Unwinds the Foldr tab back to the shares list.
     */
    protected void popFragmentsBackToShares() {
        popFragmentsBackToFragmentClassType(ListSharesFragment.class);
    }

    /**
     * Receives the name and URL collected by the two web shortcut dialogs.
     */
    protected abstract void createWebShortcut(FoldrWeblink shortcut);

    /**
     * First step of a two-dialog flow. A non-empty URL opens the naming dialog. An empty one shows
     * an error using the prompt's own message and ends the flow.
     */
    protected void promptUserForWebShortcut() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.WEB_SHORTCUT);
        builder.setMessage(R.string.MESSAGE_WEB_SHORTCUT);

        final EditText editText = new EditText(this);
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(editText);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        // set the positive button processing to close the dialog
        builder.setPositiveButton(R.string.CREATE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DialogUtils.dismissKeyboard(FoldrBaseTabActivity.this, editText);

                // Only a zero-length entry is rejected; a URL made only of spaces is passed on as
                // typed.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    DialogUtils.showError(FoldrBaseTabActivity.this, getString(R.string.MESSAGE_WEB_SHORTCUT));
                } else {
                    promptUserForWebShortcutName(editText.getText().toString());
                }
            }
        });

        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DialogUtils.dismissKeyboard(FoldrBaseTabActivity.this, editText);
                    }
                }
        );

        AlertDialog dialog = builder.create();
        // Forces the soft keyboard open when the dialog appears. The window is checked for null
        // before setting the mode.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.show();
    }

    /**
     * Second step: proposes a name taken from the URL, lets the user edit it, then builds the
     * FoldrWeblink. The url is captured as final for the button handler.
     */
    private void promptUserForWebShortcutName(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String name = FileUtils.extractNameFromUrl(url);

        builder.setTitle(R.string.WEB_SHORTCUT);
        builder.setMessage(R.string.ENTER_NAME);

        final EditText editText = new EditText(this);
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(editText);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // The watcher is attached before setText, so the proposed name also passes through it.
        editText.addTextChangedListener(FileUtils.filenameWatcher(editText));
        editText.setText(name);
        // Places the cursor after the proposed name so the user can append to it or delete from
        // the end.
        editText.setSelection(editText.getText().length());

        // set the positive button processing to close the dialog
        builder.setPositiveButton(R.string.CREATE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DialogUtils.dismissKeyboard(FoldrBaseTabActivity.this, editText);

                // The typed text is cleaned by FileUtils.fileNameFromString. If nothing is left,
                // an error is shown and no shortcut is created.
                String name = FileUtils.fileNameFromString(editText.getText().toString());
                if (TextUtils.isEmpty(name)) {
                    DialogUtils.showError(FoldrBaseTabActivity.this, getString(R.string.ENTER_NAME));
                } else {
                    FoldrWeblink shortcut = new FoldrWeblink(name, url);
                    createWebShortcut(shortcut);
                }
            }
        });

        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DialogUtils.dismissKeyboard(FoldrBaseTabActivity.this, editText);
                    }
                }
        );

        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.show();
    }


    /**
     * Receives the share, parent folder id and listener unchanged from promptNewFolder, with the
     * name already cleaned and checked as non-empty.
     */
    protected abstract void createNewFolder(FoldrShare share, String folderId, String newFolderName,
            FoldrCreateDirectoryListener listener);

    /**
     * Asks for a folder name and, when the cleaned name is non-empty, calls createNewFolder with
     * it. An empty result shows an error and creates nothing.
     */
    public void promptNewFolder(final FoldrShare share, final String folderId,
            final FoldrCreateDirectoryListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Kept as a local so the button handlers, where this is the listener, can still reach the
        // activity as a Context.
        final Context context = this;

        // The title is localised by substituting the FOLDER string for the "item" key of NEW_ITEM.
        builder.setTitle(LocaliseManager.LocaliseUsingKeyValue(this, R.string.NEW_ITEM, "item", getString(R
                .string.FOLDER)));
        builder.setMessage(R.string.ENTER_NEW_NAME);

        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout
                .LayoutParams.MATCH_PARENT));
        builder.setView(input);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        input.addTextChangedListener(FileUtils.filenameWatcher(input));

        // set the positive button processing to close the dialog
        builder.setPositiveButton(R.string.CREATE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DialogUtils.dismissKeyboard(context, input);

                // Same cleaning rule as the shortcut name.
                String filename = FileUtils.fileNameFromString(input.getText().toString());
                if (TextUtils.isEmpty(filename)) {
                    DialogUtils.showError(context, getString(R.string.ENTER_NAME));
                } else {
                    createNewFolder(share, folderId, filename, listener);
                }
            }
        });

        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DialogUtils.dismissKeyboard(context, input);
                    }
                }
        );

        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        // Guarded for the same reason as the other dialogs: getWindow may return null.
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.show();
    }
}
