/*
 * Shows the logged-in user's devices, with an empty-state view and a loading indicator.
 * onCreateView attaches an adapter with no data and shows the empty state. Each onResume sets up
 * the action bar, leaves the screen when not logged in, and otherwise shows the loader and asks
 * FastClient for the devices. The success callback passes the list to setDevices and hides the
 * loader; the error callback logs, hides the loader and shows an error dialog.
 */
package it.minnow.foldr.screens.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseFragment;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.interfaces.FoldrDevicesInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrDevice;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.ViewUtils;
import it.minnow.foldr.utils.mitUtils;

import java.util.ArrayList;

public class ListMyDevicesFragment extends FoldrBaseFragment
{
	private ListMyDevicesAdapter adapter;

	@Override public void onResume()
	{
		super.onResume();

		updateActionBarShowHomeAsUp(true);
		setTitle(R.string.MY_DEVICES);

		getTabActivity().setMainMenuItemIsVisible(false);

		if (!getTabActivity().getIsLoggedIn())
		{
			popFragment();
			// Returning here skips the loader and the fetch, so a logged-out user never sends a
			// request.
			return;
		}

		showBusyIndicator(true);

		retrieveDevices();
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.my_devices_list, container, false);

		ListView listView = (ListView)view.findViewById(R.id.my_devices_list_items);
		this.adapter = new ListMyDevicesAdapter(getActivity(), null);
		listView.setAdapter(this.adapter);

		setDevices(view, null);

		return view;
	}

	private void retrieveDevices()
	{
		FastClient.getDevices(getActivity(), new FoldrDevicesInterface()
		{
			@Override public void onSuccess(ArrayList<FoldrDevice> foldrDeviceList)
			{
				// getView() is read when the callback runs, not when the request was started.
				setDevices(getView(), foldrDeviceList);
				showBusyIndicator(false);
			}

			@Override public void onError(int statusCode, Exception ex)
			{
				Logger.e("Foldr", "Failed to retrieve devices. Error=" + ex.getLocalizedMessage());

				showBusyIndicator(false);
				DialogUtils.showError(getActivity());
			}
		});
	}

	private void setDevices(final View view, final ArrayList<FoldrDevice> devices)
	{
		// Both helpers go through mitUtils.runOnMainThread, so the views and adapter are changed
		// on the main thread whichever thread the callbacks run on.
		mitUtils.runOnMainThread(new Runnable()
		{
			@Override public void run()
			{
				// A null list and an empty list are handled alike: with 0 devices the "none" view
				// shows and the list hides, while with 2 devices the reverse holds.
				boolean hasDevices = devices != null && devices.size() != 0;
				ViewUtils.setVisibility(view, R.id.my_devices_list_items_none, !hasDevices);
				ViewUtils.setVisibility(view, R.id.my_devices_list_items, hasDevices);

				adapter.setDevices(devices);
			}
		});
	}

	private void showBusyIndicator(final boolean show)
	{
		mitUtils.runOnMainThread(new Runnable()
		{
			@Override public void run()
			{
				ViewUtils.setVisibility(getView(), R.id.my_devices_list_loading, show);
			}
		});
	}

	private FoldrTabActivity getTabActivity()
	{
		return (FoldrTabActivity) getActivity();
	}
}
