/*
 * A centred menu anchored to the bottom of the screen, built on the parent dropdown menu. It
 * reuses the parent's adapter, tap handling and closing flow, but picks the action-menu layouts
 * and slides the list up from below the screen instead of dropping it from the top. The parent's
 * initialiseWindow still runs first to size the list and the backgrounds, and gravity is then
 * switched to BOTTOM. Closing goes through the inherited tappedOnItem and tappedOnCancel, which
 * call the animateViewOut override here.
 */
package it.minnow.foldr.screens.menus;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import it.minnow.foldr.R;
import it.minnow.foldr.interfaces.FoldrCompleteListener;
import it.minnow.foldr.utils.ViewUtils;

public class FoldrContextMenuDialog extends FoldrMenuDialog {

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        // This is assigned after super.show, so it replaces the AlignRight the parent's
        // two-argument show sets. onCreateView still sees AlignCentre because show only commits a
        // fragment transaction that runs later. The three-argument show is not overridden and
        // keeps the caller's alignment.
        this.alignment = MenuAlignment.AlignCentre;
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

    @Override
    void initialiseWindow() {
        super.initialiseWindow();

        Window window = this.getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // Replaces the TOP gravity that super.initialiseWindow has just set, so the menu sits
            // at the bottom of the screen.
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    void animateViewIn(final FoldrCompleteListener completeListener) {
        // Start and end point of the slide: screen height plus 1000 px. For example, a
        // 1920-pixel-high screen gives 2920, well below the visible area.
        float verticalOffAirSpace = ViewUtils.getScreenSize(getActivity()).height() + 1000;
        // Parks the list off-screen before the first animation frame, so it does not flash at its
        // laid-out position.
        listView.setY(verticalOffAirSpace);

        int duration = 300;

        // The fade and the slide run together over 300 ms. The null listener passed from
        // onCreateView attaches no callback.
        ObjectAnimator backgroundAlpha = ObjectAnimator.ofFloat(backgroundView, View.ALPHA, 0, 0.5f).setDuration(duration);
        ObjectAnimator listY = ObjectAnimator.ofFloat(listView, View.TRANSLATION_Y, verticalOffAirSpace, 0).setDuration(duration);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(backgroundAlpha, listY);
        addAnimatorCompleteListener(animatorSet, completeListener);
        animatorSet.start();
    }

    @Override
    protected void animateViewOut(final FoldrCompleteListener completeListener) {
        float verticalOffAirSpace = ViewUtils.getScreenSize(getActivity()).height() + 1000;
        int duration = 300;

        // Mirror of the entry: the list slides back below the screen while the dim fades, both
        // over 300 ms. The listener fires when the set ends or is cancelled, which is when the
        // inherited tap handlers dismiss.
        ObjectAnimator listY = ObjectAnimator.ofFloat(listView, View.TRANSLATION_Y, 0, verticalOffAirSpace).setDuration(duration);
        ObjectAnimator backgroundAlpha = ObjectAnimator.ofFloat(backgroundView, View.ALPHA, 0.5f, 0).setDuration(duration);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(listY, backgroundAlpha);
        addAnimatorCompleteListener(animatorSet, completeListener);
        animatorSet.start();
    }

    @Override
    int getLayoutForAlignment(MenuAlignment alignment) {
        int layoutId;
        switch (alignment) {
            // default is placed before AlignLeft, so any other value falls through to the left
            // layout.
            default:
            case AlignLeft:
                layoutId = R.layout.foldr_action_menu_left;
                break;
            case AlignCentre:
                layoutId = R.layout.foldr_action_menu_centre;
                break;
            case AlignRight:
                layoutId = R.layout.foldr_action_menu_right;
                break;
        }
        return layoutId;
    }
}
