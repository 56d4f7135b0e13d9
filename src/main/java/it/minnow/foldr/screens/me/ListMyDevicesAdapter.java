/*
 * Feeds a ListView with one row per device, reusing inflated rows through a holder kept in each
 * row view's tag. getView looks up the device at a position, inflates and tags a new row or takes
 * the holder from a recycled one, then update writes the name, address, last-seen date and icon
 * into that row's text views.
 */
package it.minnow.foldr.screens.me;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseAdapter;
import it.minnow.foldr.models.FoldrDevice;
import it.minnow.foldr.utils.Humaniser;

import java.util.ArrayList;

class ListMyDevicesAdapter extends FoldrBaseAdapter implements ListAdapter
{
	private ArrayList<FoldrDevice> devices;
	private LayoutInflater inflater;

	ListMyDevicesAdapter(Activity activity, ArrayList<FoldrDevice> devices)
	{
		this.devices = devices;
		this.inflater = LayoutInflater.from(activity);
	}

	void setDevices(ArrayList<FoldrDevice> devices)
	{
		this.devices = devices;
		notifyDataSetChanged();
	}

	@Override public int getCount()
	{
		// A null list, as the fragment passes before loading, counts as zero rows, so getItem is
		// then never asked for a position.
		return devices == null ? 0 : devices.size();
	}

	@Override public FoldrDevice getItem(int position)
	{
		return this.devices.get(position);
	}

	@Override public long getItemId(int position)
	{
		return 0;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent)
	{
		FoldrDevice device = getItem(position);

		ListMyDevicesAdapter.DeviceViewRow viewRow;

		// A new row is inflated only when no recycled view is offered. Keeping the holder in the
		// tag spares repeated findViewById calls, and a recycled view must come from this adapter
		// so its tag holds a DeviceViewRow.
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.my_devices_row, parent, false);
			viewRow = new ListMyDevicesAdapter.DeviceViewRow(convertView);
			convertView.setTag(viewRow);
		}
		else
			viewRow = (ListMyDevicesAdapter.DeviceViewRow)convertView.getTag();

		viewRow.update(device);

		return convertView;
	}

	private class DeviceViewRow
	{
		private final TextView tvDeviceIcon;
		private final TextView tvDeviceName;
		private final TextView tvIpAddress;
		private final TextView tvDateLastSeen;

		DeviceViewRow(View view)
		{
			this.tvDeviceIcon = (TextView)view.findViewById(R.id.my_devices_item_device_icon);
			this.tvDeviceName = (TextView)view.findViewById(R.id.my_devices_item_device_name);
			this.tvIpAddress = (TextView)view.findViewById(R.id.my_devices_item_device_ip_address);
			this.tvDateLastSeen = (TextView)view.findViewById(R.id.my_devices_item_device_last_seen);
		}

		public void update(FoldrDevice device)
		{
			this.tvDeviceName.setText(device.getName());
			this.tvIpAddress.setText(device.getIpAddress());

			this.tvDateLastSeen.setText(Humaniser.stringForDate(device.getDateLastSeen()));

			// The icon is a string resource id set as text; Iconify.addIcons then turns its icon
			// token into a glyph, so it must run after setText.
			this.tvDeviceIcon.setText(device.getIconId());
			Iconify.addIcons(this.tvDeviceIcon);
		}
	}
}
