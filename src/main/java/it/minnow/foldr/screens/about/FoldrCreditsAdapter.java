package it.minnow.foldr.screens.about;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import it.minnow.foldr.R;

import java.util.ArrayList;

/**
 * Adapter used for listing Foldr credits.
 */

class FoldrCreditsAdapter extends BaseAdapter implements ListAdapter {
    private LayoutInflater inflater;
    private ArrayList<FoldrCredit> credits;

    /**
     * Creates an instance of the Credits adapter.
     *
     * @param activity    the parent activity
     * @param creditsList the list of credits as title, body pairs
     */
    FoldrCreditsAdapter(Activity activity, String[] creditsList) {
        inflater = LayoutInflater.from(activity);
        // Credits are parsed only once, here. The adapter never changes them afterwards, so it
        // never signals a data set change.
        credits = parseCredits(creditsList);
    }

    /**
     * Get the number of credits.
     *
     * @return the number of credits in the list
     */
    @Override
    public int getCount() {
        return (null == credits) ? 0 : credits.size();
    }

    /**
     * Retrieve the x'th FoldrCredit.
     *
     * @param position which credit to get
     *
     * @return the relevant FoldrCredit object
     */
    @Override
    public FoldrCredit getItem(int position) {
        return (null == credits) ? null : credits.get(position);
    }

    /**
     * Get the relevant view for this row of the list.
     *
     * @param position    the position to get the view for
     * @param convertView the view we may be able to re-use on this item
     * @param parent      the parent for this item
     *
     * @return the view of the item to insert into the list
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FoldrCredit credit = getItem(position);

        FoldrCreditRow holder;

        if (null == convertView) {
            // Passing the parent with attachToRoot false gives the row the parent's layout
            // parameters but leaves the ListView to attach it.
            convertView = inflater.inflate(R.layout.foldr_credits_row, parent, false);
            holder = new FoldrCreditRow(convertView);
            convertView.setTag(holder);
        } else {
            // Re-use the row holder of the recycled view.
            holder = (FoldrCreditRow)convertView.getTag();
        }

        holder.update(credit);

        return convertView;
    }

    /**
     * Builds a collection of credits from a simple list.
     *
     * @param creditsList a list of credits in as Title, Body pairs.
     *
     * @return the collection of parsed credits
     */
    private ArrayList<FoldrCredit> parseCredits(String [] creditsList) {
        final ArrayList<FoldrCredit> credits = new ArrayList<>();
        // Stopping before length - 1 keeps i + 1 in range. For example, 5 entries give 2 credits
        // and entry 4 is ignored, while 0 or 1 entries give none.
        for (int i = 0; i < creditsList.length - 1; i += 2)
            credits.add(new FoldrCredit(creditsList[i], creditsList[i + 1]));
        return credits;
    }

    /**
     * Retrieve the item id.
     *
     * @param position the position (not used)
     *
     * @return always 0
     */
    @Override
    public long getItemId(int position) {return 0;}

    /**
     * List items are not enabled.
     *
     * @param position the position (unused)
     */
    @Override
    public boolean isEnabled(int position) {return false;}

    /**
     *  Class which holds credit details.
     */
    private class FoldrCredit {
        private final String title;
        private final String body;

        FoldrCredit(final String title, final String body) {
            this.title = title;
            this.body = body;
        }

        String getTitle() {return title;}
        String getBody() {return body;}
    }

    /**
     * This class holds each widget in a single row.
     */
    private class FoldrCreditRow {
        private final TextView tvTitle;
        private final TextView tvBody;

        FoldrCreditRow(final View row) {
            tvTitle = (TextView)row.findViewById(R.id.credits_row_title);
            tvBody = (TextView)row.findViewById(R.id.credits_row_body);
        }

        /**
         * Update the row details.
         *
         * @param credit the source credit to load into this item
         */
        void update(final FoldrCredit credit) {
            // Each bind overwrites both texts, so a recycled row keeps nothing from its previous
            // credit.
            tvTitle.setText(credit.getTitle());
            tvBody.setText(credit.getBody());
        }
    }
}
