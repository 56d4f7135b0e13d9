/*
 * Feeds the menu ListView. Each position maps either to an optional title row at the top or to one
 * FoldrMenuItem, with items shifted down by one when a title exists. Every row uses a single
 * layout that holds both a title view and an item section. A MenuItemRow holder, cached in the
 * view's tag, switches between the two and fills in text, colour, icon and check mark. Because
 * rows are recycled, each update must reset every visibility it touches. getItem returns null for
 * the title row, and the dialogs use that to ignore taps on it.
 */
package it.minnow.foldr.screens.menus;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseAdapter;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.utils.ViewUtils;

import java.util.ArrayList;

class FoldrMenuAdapter extends FoldrBaseAdapter implements ListAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private String title;
    private ArrayList<FoldrMenuItem> items;
    /**
     * Colour for items that have no colour of their own; the check mark always uses it.
     */
    private int defaultColour;

    public void setTitle(String title) {
        this.title = title;
        // Adding or removing the title changes getCount, so the list must be told to re-bind.
        notifyDataSetChanged();
    }

    FoldrMenuAdapter(Activity activity, String title, ArrayList<FoldrMenuItem> items) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.title = title;
        this.items = items;
        this.defaultColour = activity.getResources().getColor(R.color.button_blue);
    }

    @Override
    public int getCount() {
        // The title row counts only when items exist. Three items plus a title give 4, while null
        // items give 0 even when a title is set.
        return (this.items == null) ? 0 : this.items.size() + (this.title == null ? 0 : 1);
    }

    @Override
    public FoldrMenuItem getItem(int i) {
        // With a title, position 0 is the title and returns null, and position i reads items[i -
        // 1]. For example, position 2 returns the second item.
        return (this.items == null) ? null : (this.title == null ? this.items.get(i) : (i == 0 ? null : this.items.get(i - 1)));
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean enabled = true;

        if (this.items == null) {
            enabled = false;
        }
        else if (this.title != null) {
            // Disables the title row so the list treats it as not clickable.
            enabled = position != 0;
        }

        return enabled;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final FoldrMenuItem item = getItem(i);

        // View holder: the lookups run once per inflated row and are reused when the list recycles
        // that row.
        MenuItemRow row;
        if (view == null) {
            view = this.inflater.inflate(R.layout.foldr_menu_item, viewGroup, false);
            row = new MenuItemRow(view);
            view.setTag(row);
        } else {
            row = (MenuItemRow) view.getTag();
        }
        if (item == null) {
            // A null item here means the title row.
            row.update(view, this.title);
        } else {
            row.update(item);
        }

        return view;
    }

    private class MenuItemRow {

        private final View titleText;
        private final View itemSection;
        private final TextView menuIcon;
        private final TextView menuText;
        private final TextView menuChecked;
        private final ImageView menuImageIcon;

        MenuItemRow(View view) {
            this.titleText = view.findViewById(R.id.foldr_menu_item_title);
            this.itemSection = view.findViewById(R.id.foldr_menu_item_section);
            this.menuIcon = (TextView) view.findViewById(R.id.foldr_menu_item_icon);
            this.menuImageIcon = (ImageView) view.findViewById(R.id.foldr_menu_item_alternate_icon);
            this.menuText = (TextView) view.findViewById(R.id.foldr_menu_item_text);
            this.menuChecked = (TextView) view.findViewById(R.id.foldr_menu_item_checked);
            // The check glyph is the same for every row, so it is set and converted once when the
            // holder is built.
            this.menuChecked.setText(activity.getResources().getString(R.string.fa_check_circle));
            Iconify.addIcons(this.menuChecked);
        }

        public void update(View parentView, String titleText) {
            //  We're showing the title.
            this.titleText.setVisibility(View.VISIBLE);
            this.itemSection.setVisibility(View.GONE);

            //  Set the title.
            ViewUtils.setText(parentView, R.id.foldr_menu_item_title, titleText);
        }

        public void update(FoldrMenuItem item) {
            //  We're showing the menu item.
            this.titleText.setVisibility(View.GONE);
            this.itemSection.setVisibility(View.VISIBLE);

            //  Base the item colour on whether we have a custom colour.
            int colour;
            // -1 marks an item with no custom colour.
            if (item.getColourId() == -1) {
                colour = defaultColour;
            } else {
                colour = activity.getResources().getColor(item.getColourId());
            }

            //  Set the text.
            final String text = item.getText(activity);
            this.menuText.setText(text);
            this.menuText.setTextColor(colour);

            //  Set the icon.
            updateMenuIcon(item, colour);

            //  Show the checked status of the item.
            this.menuChecked.setVisibility(item.isChecked() ? View.VISIBLE : View.GONE);
            // The check mark keeps the default colour even when the item has its own colour.
            this.menuChecked.setTextColor(defaultColour);
        }

        private void updateMenuIcon(FoldrMenuItem item, int colour) {
            // Both branches set the visibility of both icon views, because a recycled row may
            // still be showing the other kind of icon.
            if (item.isUsingAlternateImageIcon()) {
                Logger.d("Foldr", "USING image: " + item.getText());
                this.menuImageIcon.setImageResource(item.getAlternateImageId());
                this.menuImageIcon.setVisibility(View.VISIBLE);
                this.menuIcon.setVisibility(View.GONE);

            } else {
                this.menuImageIcon.setVisibility(View.GONE);
                this.menuIcon.setVisibility(View.VISIBLE);

                if (item.getIconId() == -1) {
                    // -1 means no icon. The text is cleared so a recycled row does not keep the
                    // previous glyph.
                    this.menuIcon.setText("");
                } else {
                    this.menuIcon.setTextColor(colour);
                    this.menuIcon.setText(activity.getString(item.getIconId()));
                    // Turns the icon markup in the text into the font glyph, as is done for the
                    // check mark.
                    Iconify.addIcons(this.menuIcon);
                }
            }
        }
    }
}
