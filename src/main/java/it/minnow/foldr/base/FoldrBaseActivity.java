package it.minnow.foldr.base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import it.minnow.foldr.R;
import it.minnow.foldr.interfaces.FoldrFragmentInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.AppMode;

import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;

/**
 * Hosts FoldrBaseFragments in android.R.id.content. Each stack holds the tags of its fragments;
 * only the top fragment of the current stack is attached, the ones below it are detached.
 */
public abstract class FoldrBaseActivity extends Activity {

    /**
     * The order is the order of the tabs: a tab's index equals its type's ordinal().
     */
    public enum TabType {
        TabTypeFoldr, TabTypeSearch, TabTypeMyDevice, TabTypeMe
    }

    /**
     * Indices into ANIMATIONS. -1 means no animation.
     */
    private static final int ANIMATION_PUSH = 0;
    private static final int ANIMATION_POP = 1;

    /**
     * Enter and exit animators: a pushed fragment slides in over the fading top, a popped one
     * slides out while the fragment below fades in.
     */
    private static final int[][] ANIMATIONS = {
            {R.animator.slide_from_right, R.animator.fade_out},
            {R.animator.fade_in, R.animator.slide_to_right}
    };

    protected HashMap<TabType, Stack<String>> backStacks;

    private boolean userLoggedIn = false;

    protected abstract void setMainMenuItemIsVisible(boolean isVisible);


    /**
     * Passcode unlock results (requested by FoldrLifecycleHandler from whichever activity
     * resumes) are handled there. Subclasses handle their own request codes after this.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FoldrLifecycleHandler.isPasscodeUnlockRequest(this, requestCode, resultCode, data);
    }


    /**
     * An activity without tabs keeps a single stack, filed under the Foldr tab type. The tab
     * listener is not used here; FoldrBaseTabActivity overrides this to create its tabs.
     */
    protected void initialiseActionBar(Bundle savedInstanceState, ActionBar.TabListener tabListener) {
        backStacks = new HashMap<>();
        backStacks.put(TabType.TabTypeFoldr, new Stack<String>());
    }

    /**
     * @return the current stack. FoldrBaseTabActivity returns the selected tab's stack instead.
     */
    protected Stack<String> getSelectedTab() {
        return backStacks.get(TabType.TabTypeFoldr);
    }


    protected void addFragment(Fragment fragment) {
        addFragment(fragment, ANIMATION_PUSH);
    }

    /**
     * Pushes the fragment on the current stack and detaches the previous top.
     *
     * @param animIndex The animation to apply, -1 for none.
     */
    protected void addFragment(Fragment fragment, int animIndex) {
        Stack<String> stack = getSelectedTab();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (animIndex >= 0) ft.setCustomAnimations(ANIMATIONS[animIndex][0], ANIMATIONS[animIndex][1]);

        Fragment top = peekFragment(stack);
        if (top != null) ft.detach(top);

        // The tag must stay unique across restarts, because restored fragments keep theirs.
        String tag = fragment.getClass().getSimpleName() + ":" + UUID.randomUUID();
        Logger.d("Foldr", "Adding fragment: " + tag);
        ft.add(android.R.id.content, fragment, tag);
        ft.commit();

        stack.push(tag);
    }

    public void popFragment() {
        popFragment(-1, ANIMATION_POP);
    }

    /**
     * Removes the top fragment of a stack. The new top is attached only if that stack is the
     * current one. An empty stack is left as it is.
     *
     * @param tabIndex The index of the tab to pop the last item off, -1 means the current tab.
     * @param animIndex The animation to apply, -1 for none.
     */
    protected void popFragment(int tabIndex, int animIndex) {
        Stack<String> stack = (tabIndex == -1) ? getSelectedTab() : backStacks.get(TabType.values()[tabIndex]);
        if (stack == null || stack.isEmpty()) {
            Logger.w("Foldr", "popFragment: nothing to pop");
            return;
        }

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (animIndex >= 0) ft.setCustomAnimations(ANIMATIONS[animIndex][0], ANIMATIONS[animIndex][1]);

        String tag = stack.pop();
        Logger.d("Foldr", "Popping fragment: " + tag);
        Fragment top = fm.findFragmentByTag(tag);
        if (top != null) ft.remove(top);

        Fragment next = peekFragment(stack);
        if (next != null && stack == getSelectedTab()) ft.attach(next);
        ft.commit();
    }

    /**
     * Each pop goes through popFragment(), so subclass overrides apply to every step.
     */
    protected void popFragments(int numberOfFragments) {
        for (int i = 0; i < numberOfFragments; i++) {
            popFragment();
        }
    }

    /**
     * @return the stack's top fragment, or null for a null or empty stack
     */
    protected Fragment peekFragment(Stack<String> stack) {
        if (stack == null || stack.isEmpty()) return null;
        return getFragmentManager().findFragmentByTag(stack.peek());
    }

    protected int countFragmentsForCurrentTab() {
        Stack<String> stack = getSelectedTab();
        return (stack == null) ? 0 : stack.size();
    }

    /**
     * The top fragment may refuse the pop. With only one fragment left the activity finishes.
     */
    protected void selectStackOnBackPressed() {
        Fragment fragment = peekFragment(getSelectedTab());
        if (fragment instanceof FoldrFragmentInterface && !((FoldrFragmentInterface) fragment).allowPopOnBackKey()) {
            Logger.d("Foldr", "Back key: pop refused by " + fragment);
            return;
        }

        if (countFragmentsForCurrentTab() > 1) {
            popFragment();
        } else {
            finish();
        }
    }


    protected AppMode getAppMode() {
        return AppMode.getAppMode(this);
    }

    protected boolean isAppModeShared() {
        return AppMode.isAppModeShared(this);
    }

    /**
     * Stores the chosen mode. Subclasses extend this to refresh their screens.
     */
    protected void appModeUpdated(AppMode mode) {
        Logger.d("Foldr", "App mode updated: " + mode);
        AppMode.setAppMode(this, mode);
    }


    public void setUserLoggedIn(boolean loggedIn) {
        Logger.d("Foldr", "User logged in: " + loggedIn);
        userLoggedIn = loggedIn;
    }

    public boolean getIsLoggedIn() {
        return userLoggedIn;
    }
}
