/*
 * Drives DeviceListActivity with no bonded devices. The paired list shows a placeholder whose
 * click cancels, and a scan that finds nothing shows No devices found. A scan that finds a device
 * lists it and returns its address on click.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest
{
	@Test
	public void scanningAddsFoundDevicesOrSaysNoneWasFound()
	{
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		ListView found = (ListView) list.findViewById(R.id.new_devices);
		assertEquals("No devices have been paired", paired.getAdapter().getItem(0));
		// Clicking the placeholder row returns a cancel, not an address.
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());

		list.findViewById(R.id.button_scan).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// Only the finished broadcast arrives, so the found list gets its placeholder.
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Host.idle();
		assertEquals("No devices found", found.getAdapter().getItem(0));

		// A fresh activity, so the found list starts without the earlier placeholder.
		list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		found = (ListView) list.findViewById(R.id.new_devices);
		list.findViewById(R.id.button_scan).performClick();
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, Host.device()));
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Host.idle();
		// The single row is the found device, with no placeholder added once a device is found.
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		assertEquals(Host.DEVICE_ADDRESS, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}
}
