/*
 * Shows fixed search tips, held as HTML in a string resource, inside a WebView; each resume sets
 * the up arrow and the title and hides the main menu item.
 */
package it.minnow.foldr.screens.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.screens.main.FoldrTabActivity;

public class SearchTipsScreenFragment extends FoldrBaseFragment {

    @Override
    public void onResume() {
        super.onResume();

        updateActionBarShowHomeAsUp(true);

        setTitle(R.string.SEARCH_TIPS);

        getTabActivity().setMainMenuItemIsVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.d("Search Tips", "onCreateView()");

        View rootView = inflater.inflate(R.layout.search_tips_screen, container, false);

        WebView webView = rootView.findViewById(R.id.search_tips_screen_instructions);
        String tipsText = getString(R.string.search_tips_text);
        // A null base URL with the text/html type renders the string resource directly as a page
        // in UTF-8.
        webView.loadDataWithBaseURL(null, tipsText, "text/html", "UTF-8", null);

        setHasOptionsMenu(false);

        return rootView;
    }

    private FoldrTabActivity getTabActivity() {
        // The host must be a FoldrTabActivity, otherwise this cast throws in onResume.
        return (FoldrTabActivity) getActivity();
    }
}
