/*
 * A dropdown menu shown as a frameless dialog. The caller supplies items and a listener through
 * setItems, and optionally a title and an action-bar item whose icon flips between open and
 * closed, then calls show with an alignment. onCreateView builds the adapter and the layout for
 * that alignment, wires both background views to cancel and list clicks to selection, sizes
 * everything through initialiseWindow and plays the drop-in animation. A tap sets closing, plays
 * the exit animation and dismisses when it ends. onDismiss then tells the listener and restores
 * the closed icon.
 */
package it.minnow.foldr.screens.menus;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import it.minnow.foldr.R;
import it.minnow.foldr.interfaces.FoldrCompleteListener;
import it.minnow.foldr.interfaces.FoldrMenuDialogListener;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.utils.ViewUtils;

import java.util.ArrayList;

public class FoldrMenuDialog extends DialogFragment {
    /**
     * Menu entries set through setItems and handed to the adapter when the view is created.
     */
    ArrayList<FoldrMenuItem> items;

    private FoldrMenuDialogListener listener;

    ListView listView;

    /**
     * The strip over the action bar and the dimmed area below it; a tap on either cancels the
     * menu.
     */
    View actionBarBackground;
    View backgroundView;

    final float backgroundAlpha = 0.5f;

    /**
     * Set by show and read in onCreateView to pick the layout.
     */
    MenuAlignment alignment;

    FoldrMenuAdapter adapter;

    String title;

    private Drawable openIcon = null;
    private Drawable closeIcon = null;
    /**
     * Action-bar item whose icon switches to openIcon while the menu is shown and back to
     * closeIcon on dismiss.
     */
    private MenuItem optionsMenuItem = null;
    // Set by the first tap that closes the menu, so later taps during the close animation are
    // ignored.
    private boolean closing = false;

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
        // Set after super.show, which works because the fragment transaction runs later. A plain
        // show therefore always gives a right-aligned menu.
        this.alignment = MenuAlignment.AlignRight;
    }

    public void show(FragmentManager fragmentManager, String tag, MenuAlignment alignment) {
        this.alignment = alignment;
        super.show(fragmentManager, tag);
    }

    public void setOptionIcons(MenuItem optionsMenuItem, Drawable openIcon, Drawable closeIcon) {
        this.optionsMenuItem = optionsMenuItem;
        this.openIcon = openIcon;
        this.closeIcon = closeIcon;
    }

    public void setTitle(String title) {
        this.title = title;
        // Before onCreateView there is no adapter; the stored title is used when the adapter is
        // built.
        if (this.adapter != null) {
            this.adapter.setTitle(title);
        }
    }

    public static IconDrawable getOptionsMenuIcon(Context context, FontAwesomeIcons iconId) {
        return new IconDrawable(context, iconId).colorRes(R.color.white).actionBarSize();
    }

    public static Drawable getOptionsMenuOpenedIcon(Context context) {
        return context.getResources().getDrawable(R.drawable.ic_menu_ellipsis_hollow);
    }

    public static Drawable getOptionsMenuClosedIcon(Context context) {
        return context.getResources().getDrawable(R.drawable.ic_menu_ellipsis_filled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No frame, and the app's own theme, so only the inflated layout is drawn.
        setStyle(DialogFragment.STYLE_NO_FRAME, getActivity().getApplicationInfo().theme);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        if (this.listener != null) {
            // Runs on every dismissal, whether it comes from a tap here or from the dialog itself,
            // such as the back key.
            this.listener.onFoldrMenuDismiss();
        }

        if (this.optionsMenuItem != null) {
            Logger.d("Foldr", "menu: " + getTag() + ", setting close icon");
            this.optionsMenuItem.setIcon(this.closeIcon);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.adapter = new FoldrMenuAdapter(getActivity(), this.title, this.items);

        View dialog = inflater.inflate(getLayoutForAlignment(this.alignment), container, false);

        this.actionBarBackground = ViewUtils.setOnClickListener(dialog, R.id.foldr_menu_action_bar_background, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tappedOnCancel();
            }
        });

        this.backgroundView = ViewUtils.setOnClickListener(dialog, R.id.foldr_menu_background, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tappedOnCancel();
            }
        });

        this.listView = (ListView) dialog.findViewById(R.id.foldr_menu_items);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                tappedOnItem(i);
            }
        });

        initialiseWindow();
        animateViewIn(null);

        return dialog;
    }

    public void setItems(ArrayList<FoldrMenuItem> items, FoldrMenuDialogListener listener) {
        this.items = items;
        this.listener = listener;
    }

    void tappedOnItem(int i) {
        // These are adapter positions, so with a title, position 0 is the title row and returns
        // null, which is ignored.
        final FoldrMenuItem item = this.adapter.getItem(i);

        if (item != null && !closing) {
            closing = true;
            animateViewOut(new FoldrCompleteListener() {
                @Override
                public void complete() {
                    if (listener != null) {
                        // Dismissal and the selection callback happen only when a listener was
                        // supplied. The dialog is dismissed before the item is reported.
                        dismiss();
                        listener.onFoldrMenuItemSelected(item);
                    }
                }

                @Override
                public void cancel() {
                    // An interrupted exit animation still closes the menu.
                    complete();
                }
            });
        }
    }

    void tappedOnCancel() {
        if (closing) return;
        closing = true;
        animateViewOut(new FoldrCompleteListener() {
            @Override
            public void complete() {
                if (listener != null) {
                    dismiss();
                }
            }

            @Override
            public void cancel() {
                // Same as for item taps: a cancelled animation still dismisses.
                complete();
            }
        });
    }

    void initialiseWindow() {
        Logger.d("Foldr", "Initialising menu");

        if (this.optionsMenuItem != null) {
            Logger.d("Foldr", "menu: " + getTag() + ", setting open icon");
            // Shows the open icon on the action-bar item; onDismiss switches it back.
            this.optionsMenuItem.setIcon(this.openIcon);
        }

        try {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
                // Top gravity anchors the dropdown under the action bar. Subclasses may change it
                // after this call.
                window.setGravity(Gravity.TOP);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            Rect screenRect = ViewUtils.getScreenSize(getActivity());

            int actionBarSize = getActionBarHeight();

            //  Work out all our goodies.
            View row = this.adapter.getView(0, null, listView);
            // For example, 120 px rows and 5 positions (4 items and a title) give 600. The cap on
            // a 1920-pixel screen is 1536, so 20 rows would be cut to 1536 and the list would
            // scroll.
            int totalListHeight = row.getLayoutParams().height * this.adapter.getCount();
            int maxListHeight = (int) (screenRect.height() * 0.8);

            //  List.
            ViewGroup.LayoutParams listLayout = listView.getLayoutParams();
            listLayout.height = Math.min(totalListHeight, maxListHeight);
            listView.setLayoutParams(listLayout);

            //  Action bar background.
            ViewGroup.LayoutParams actionBarLayout = this.actionBarBackground.getLayoutParams();
            actionBarLayout.height = actionBarSize;
            this.actionBarBackground.setLayoutParams(actionBarLayout);

            //  Background.
            ViewGroup.LayoutParams backgroundLayout = this.backgroundView.getLayoutParams();
            // The dimmed area fills the rest of the screen below the action-bar strip.
            backgroundLayout.height = screenRect.height() - actionBarSize;
            this.backgroundView.setLayoutParams(backgroundLayout);

        } catch (Exception e) {
            Logger.e("Foldr", "Failed to initialise dialog window", e);

            //  If the window couldn't be set up, hide the view that we can't change the size of.
            this.actionBarBackground.setVisibility(View.GONE);
        }
    }

    private int getActionBarHeight() {
        // Stays 0 when there is no activity or action bar, so the strip collapses and the dimmed
        // area takes the whole screen height.
        int actionBarSize = 0;

        Activity activity = getActivity();
        if (activity != null) {

            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBarSize = actionBar.getHeight();

                ActionBar.Tab tab = ViewUtils.getActionBarTabAt(actionBar, 0);

                if (tab != null) {
                    // With a tab present, the height is reduced by the tab's custom view height
                    // plus a ViewUtils.sizeDp(activity, 10) margin. For example, a 168 px bar, a
                    // 96 px tab view and a 30 px margin leave 42.
                    actionBarSize -= tab.getCustomView().getHeight() + ViewUtils.sizeDp(activity, 10);
                }
            }
        }

        return actionBarSize;
    }

    void animateViewIn(final FoldrCompleteListener completeListener) {
        // Played in sequence: an instant jump 1000 px up out of view, a 100 ms fade of the dim to
        // 0.5, a 100 ms drop that overshoots to 30 px, then a 150 ms settle to 0. That is 350 ms
        // in all.
        ObjectAnimator listHideOnScreen = ObjectAnimator.ofFloat(listView, View.TRANSLATION_Y, 0, -1000).setDuration(0);
        ObjectAnimator backgroundAlpha = ObjectAnimator.ofFloat(backgroundView, View.ALPHA, 0, 0.5f).setDuration(100);
        ObjectAnimator listDropDown = ObjectAnimator.ofFloat(listView, View.TRANSLATION_Y, -1000, 30).setDuration(100);
        ObjectAnimator listSettle = ObjectAnimator.ofFloat(listView, View.TRANSLATION_Y, 30, 0).setDuration(150);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(listHideOnScreen, backgroundAlpha, listDropDown, listSettle);
        addAnimatorCompleteListener(animatorSet, completeListener);
        animatorSet.start();
    }

    void animateViewOut(final FoldrCompleteListener completeListener) {
        // Reverse of the entry: 150 ms down to 30 px, then 100 ms up to -1000, then the dim fades.
        // The listener runs only after all three, about 350 ms in all.
        ObjectAnimator rollUp = ObjectAnimator.ofFloat(listView, View.TRANSLATION_Y, 0, 30).setDuration(150);
        ObjectAnimator rollAway = ObjectAnimator.ofFloat(listView, View.TRANSLATION_Y, 30, -1000).setDuration(100);
        ObjectAnimator backgroundAlpha = ObjectAnimator.ofFloat(backgroundView, View.ALPHA, 0.5f, 0).setDuration(100);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(rollUp, rollAway, backgroundAlpha);
        addAnimatorCompleteListener(animatorSet, completeListener);
        animatorSet.start();
    }

    /**
     * A null listener gets no callback. Otherwise the end of the animation maps to complete and a
     * cancellation maps to cancel.
     */
    void addAnimatorCompleteListener(AnimatorSet animatorSet, final FoldrCompleteListener completeListener) {
        if (completeListener != null) {
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    completeListener.complete();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    completeListener.cancel();
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }
    }

    int getLayoutForAlignment(MenuAlignment alignment) {
        int layoutId;
        switch (alignment) {
            // default is placed before AlignLeft, so any other value falls through to the left
            // layout.
            default:
            case AlignLeft:
                layoutId = R.layout.foldr_menu_left;
                break;
            case AlignCentre:
                layoutId = R.layout.foldr_menu_centre;
                break;
            case AlignRight:
                layoutId = R.layout.foldr_menu_right;
                break;
        }
        return layoutId;
    }

    public enum MenuAlignment {
        AlignLeft,
        AlignCentre,
        AlignRight
    }
}
