/*
 * Feeds a ListView with service rows sorted by title, reusing inflated rows through a holder kept
 * in each row view's tag. setServices sorts a non-null list, stores it and refreshes. getView
 * binds the service at a position to its row's icon, title and account mark.
 */
package it.minnow.foldr.screens.me;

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
import it.minnow.foldr.models.FoldrService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class ListServicesAdapter extends FoldrBaseAdapter implements ListAdapter
{
	private ArrayList<FoldrService> services;
	private LayoutInflater inflater;

	ListServicesAdapter(Activity activity)
	{
		this.inflater = LayoutInflater.from(activity);
	}

	void setServices(ArrayList<FoldrService> services)
	{
		// Null skips the sort and counts as zero rows. The sort reorders the caller's list in
		// place and ignores case: "box", "Drive", "dropbox" stay in that order, whereas a
		// case-sensitive compare would put "Drive" first.
		if (services != null)
		{
			Collections.sort(services, new Comparator<FoldrService>()
			{
				@Override public int compare(FoldrService foldrService, FoldrService foldrService2)
				{
					String title = foldrService.getTitle();
					String secondTitle = foldrService2.getTitle();
					return title.compareToIgnoreCase(secondTitle);
				}
			});
		}

		this.services = services;
		notifyDataSetChanged();
	}

	@Override public int getCount()
	{
		return services == null ? 0 : services.size();
	}

	@Override public FoldrService getItem(int position)
	{
		return this.services.get(position);
	}

	@Override public long getItemId(int position)
	{
		// The position doubles as the row id, so ids follow the sorted order and shift whenever a
		// new list is set.
		return position;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent)
	{
		FoldrService service = getItem(position);

		ServiceViewRow viewRow;

		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.me_screen_services_row, parent, false);
			viewRow = new ServiceViewRow(convertView);
			convertView.setTag(viewRow);
		}
		else
			viewRow = (ServiceViewRow)convertView.getTag();

		viewRow.update(service);

		return convertView;
	}

	private class ServiceViewRow
	{
		private final ImageView ivServiceIcon;
		private final TextView tvServiceTitle;
		private final TextView tvServiceHasAccount;

		ServiceViewRow(View view)
		{
			this.ivServiceIcon = (ImageView) view.findViewById(R.id.services_item_icon);
			this.tvServiceTitle = (TextView) view.findViewById(R.id.services_item_title);
			this.tvServiceHasAccount = (TextView) view.findViewById(R.id.services_item_has_account);
		}

		public void update(FoldrService service)
		{
			this.ivServiceIcon.setImageResource(service.getIconId());
			this.tvServiceTitle.setText(service.getTitle());

			// A service with an account gets the check-circle icon token. Otherwise the text is
			// cleared, so a recycled row drops an earlier mark. Iconify.addIcons then renders the
			// token as a glyph.
			if (service.hasAccount())
				this.tvServiceHasAccount.setText(R.string.fa_check_circle);
			else
				this.tvServiceHasAccount.setText("");

			Iconify.addIcons(this.tvServiceHasAccount);
		}
	}
}
