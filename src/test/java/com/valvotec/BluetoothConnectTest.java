/*
 * Walks the menu connect flow. With Bluetooth off the app asks to enable it: a cancel gives a
 * toast, and an OK sets up a new chat service. With it on, the device list shows the bonded
 * device, clicking it returns the address, and the app connects and stores that address.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectTest
{
	@Test
	public void connectFromTheMenu() throws Exception
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The bonded set must be in place before the device list activity reads it.
		shadowOf(adapter).setBondedDevices(Collections.singleton(Host.device()));
		EksoLogger logger = Host.start();
		Host.network(false, false, false);
		adapter.disable();
		ShadowActivity shadow = shadowOf(logger);

		// Bluetooth off: the app asks to enable it
		shadow.clickMenuItem(R.id.secure_connect_scan);
		Intent ask = shadow.getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadow.receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetooth was not enabled", Host.toast());
		// Kept to prove that the OK result replaces the service with a new instance.
		BluetoothChatService before = Host.service();
		adapter.enable();
		// The same request intent is answered twice: first the cancel, then the OK after the
		// adapter is enabled.
		shadow.receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(Host.service() != before);

		// Bluetooth on: pick the device from the list
		shadow.clickMenuItem(R.id.secure_connect_scan);
		Intent request = shadow.getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), request.getComponent().getClassName());
		// The started intent is run as a real activity so its list and click handling are
		// exercised.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		// Paired rows read name, newline, address.
		assertEquals("Exo\n" + Host.DEVICE_ADDRESS, paired.getAdapter().getItem(0));
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertTrue(list.isFinishing());
		// Hands the list's own result back to the logger, as the system would.
		shadow.receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		Host.runUntilTitleChanges(logger);
		assertEquals("connecting...", Host.title(logger));
		Host.waitFor("connected", () -> Host.title(logger).equals("connected to Exo"));
		assertEquals("Connected to Exo", Host.toast());
		// The address is saved under both preference keys.
		assertEquals(Host.DEVICE_ADDRESS, UserPreferences.getString("DeviceAddress"));
		assertEquals(Host.DEVICE_ADDRESS, UserPreferences.getString(R.string.pref_bluetooth_host_device_address));
	}
}
