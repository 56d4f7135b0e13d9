/*
 * Opens the Me tab through the shared base class, moves to My devices and checks the single row
 * the server returns for this sign-in. Rows are built with the list adapter's getView, so the
 * checks read the same views the list would show.
 */
package it.minnow.foldr.screens.me;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.Configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Me tab, My devices (J47): the devices the server has seen alice sign in from. */
@RunWith(RobolectricTestRunner.class)
public class ListMyDevicesFragmentTest extends MeTabTest {

    /**
     * Reads the text of one child view of a built row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void myDevicesListsThisDevice() throws Exception {
        openMeTab();
        app.click(R.id.me_screen_my_devices);
        app.waitUntil("the device list", () -> app.currentFragment() instanceof ListMyDevicesFragment && shown(R.id.my_devices_list_items));
        assertEquals(app.activity.getString(R.string.MY_DEVICES), app.activity.getTitle().toString());

        ListView list = (ListView) app.activity.findViewById(R.id.my_devices_list_items);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(Configuration.getDeviceName(), text(row, R.id.my_devices_item_device_name));
        // The address is the loopback one this test run connects from.
        assertEquals("127.0.0.1", text(row, R.id.my_devices_item_device_ip_address));
        // The last-seen text is only checked to be non-empty, since its value depends on when the
        // test runs.
        assertTrue(text(row, R.id.my_devices_item_device_last_seen).length() > 0);
    }
}
