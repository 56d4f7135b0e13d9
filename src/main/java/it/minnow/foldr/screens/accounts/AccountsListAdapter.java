package it.minnow.foldr.screens.accounts;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseAdapter;
import it.minnow.foldr.interfaces.FoldrContextMenuInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrLogin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The adapter class used for connecting to the List for viewing account details.
 */

class AccountsListAdapter extends FoldrBaseAdapter implements ListAdapter {
    private ArrayList<FoldrLogin> logins;
    private LayoutInflater inflater;
    private FoldrContextMenuInterface listener;

    /**
     * -1 matches no row, so no menu icon is highlighted until a position is set.
     */
    private int activePosition = -1;
    private int greyColour;
    private int blueColour;

    /**
     * Constructor.
     *
     * @param activity   the parent activity
     * @param listener   who to send all those lovely clicks to
     * @param logins     the logins to list
     */
    AccountsListAdapter(Activity activity, FoldrContextMenuInterface listener, ArrayList<FoldrLogin> logins) {
        this.logins = logins;
        this.listener = listener;
        this.inflater = LayoutInflater.from(activity);

        // Both colours are resolved once here instead of on every bind.
        this.blueColour = activity.getResources().getColor(R.color.button_blue);
        this.greyColour = activity.getResources().getColor(R.color.light_grey);

        // Collections.sort reorders the caller's list in place. This is the only sort, so lists
        // passed to setLogins keep their given order.
        sortLogins();
    }

    /**
     * Update the logins, trigger a data set change.
     *
     * @param logins the new list of logins
     */
    void setLogins(final ArrayList<FoldrLogin> logins) {
        this.logins = logins;
        // This makes the list re-read getCount and rebind every visible row.
        notifyDataSetChanged();
    }

    /**
     * Set the active position. Triggers a fresh update of the list so the active menu icon
     * is highlighted.
     *
     * @param position the active log in position
     */
    void setActivePosition(final int position) {
        activePosition = position;
        notifyDataSetChanged();
    }

    /**
     * Get the number of logins.
     *
     * @return the number of logins currently on the list
     */
    @Override
    public int getCount() {
        // logins must not be null; nothing here guards against it.
        return logins.size();
    }

    /**
     * Retrieve the x'th item.
     *
     * @param position which item to get [0..count)
     *
     * @return the retrieved item
     */
    @Override
    public FoldrLogin getItem(int position) {
        return logins.get(position);
    }

    /**
     * Get the relevant view for this row of the list.
     *
     * @param position the position to get the view for
     * @param convertView the view we may be able to re-use on this item
     * @param parent the parent for this item
     *
     * @return the view of the item to insert into the list
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FoldrLogin item = getItem(position);
        LoginViewRow holder;

        if (null == convertView) {
            convertView = inflater.inflate(R.layout.list_login_row, parent, false);
            holder = new LoginViewRow(convertView);
            convertView.setTag(holder);
        } else {
            // Re-use the row holder of the recycled view.
            holder = (LoginViewRow)convertView.getTag();
        }

        holder.update(item, position);

        // Set up the options menu.
        final TextView tv = (TextView)convertView.findViewById(R.id.list_login_menu_icon);
        // The click listener is replaced on every bind because rows are recycled. The captured
        // position makes a tap report the row now shown, not the one first inflated.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    Logger.d("Foldr", "Tapped item: " + position);
                    listener.showItemMenu(position);
                }
            }
        });

        // Return the prepared view.
        return convertView;
    }

    /**
     * Sort the list of logins by server in alphabetical case insensitive order.
     */
    private void sortLogins() {
        Collections.sort(logins, new Comparator<FoldrLogin>() {
            @Override
            public int compare(FoldrLogin o1, FoldrLogin o2) {
                // Case is ignored when ordering. Collections.sort is stable, so servers that
                // differ only in case keep their original order.
                return o1.getServer().compareToIgnoreCase(o2.getServer());
            }
        });
    }

    /**
     * Get the item id for a position in the list.
     *
     * @param position the position in the list (not used)
     *
     * @return always 0L
     */
    @Override
    public long getItemId(final int position) {
        return 0;
    }

    /**
     * Holds all controls in a row together.
     */
    private class LoginViewRow {
        private final TextView tvDisplayName;
        private final TextView tvLoginDescription;
        private final TextView tvDefaultLoginCheck;
        private final TextView tvMenuIcon;

        LoginViewRow(final View view) {
            tvDisplayName = (TextView)view.findViewById(R.id.login_edit_display_name);
            tvLoginDescription = (TextView)view.findViewById(R.id.login_edit_description);
            tvDefaultLoginCheck = (TextView)view.findViewById(R.id.login_edit_default_tick);
            tvMenuIcon = (TextView)view.findViewById(R.id.list_login_menu_icon);
        }

        public void update(FoldrLogin login, final int position) {
            tvDisplayName.setText(login.getDisplayName());
            tvLoginDescription.setText(login.getServer());

            // Update the tick box depending on the current tick state.
            if (login.isDefault()) {
                tvDefaultLoginCheck.setVisibility(View.VISIBLE);
                // Iconify.addIcons turns the icon markup in the text into icon-font glyphs.
                Iconify.addIcons(tvDefaultLoginCheck);
            } else {
                tvDefaultLoginCheck.setVisibility(View.GONE);
            }

            // If this item has options, add an options menu, otherwise hide it.
            if (listener.optionsForItem(position).size() > 0) {
                tvMenuIcon.setVisibility(View.VISIBLE);
                // The colour is set on every bind, because a recycled row may last have shown the
                // active position.
                tvMenuIcon.setTextColor((activePosition == position) ? blueColour : greyColour);
                Iconify.addIcons(tvMenuIcon);
            } else tvMenuIcon.setVisibility(View.GONE);
        }
    }
}
