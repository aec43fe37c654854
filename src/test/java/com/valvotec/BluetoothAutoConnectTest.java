/*
 * Checks that the timer leaves the device unconnected while airplane mode is on and the phone is
 * unplugged, and that a menu connect is refused then with a toast. It also checks that plugging in
 * turns airplane mode off, so the next timer run connects with no toast.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAutoConnectTest
{
	@Test
	public void theTimerConnectsSilentlyOnPowerAndNotInAirplaneMode() throws Exception
	{
		Host.storeAddress(true);
		Host.device();
		// Airplane mode on, battery low and unplugged: the app leaves airplane mode on.
		Settings.System.putInt(Host.app().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		EksoLogger logger = Host.start(10, 0);
		Host.network(false, false, false);
		EksoLogger.runTimerHandler();
		Host.idle();
		// A timer run alone leaves the title unchanged here.
		assertEquals("not connected", Host.title(logger)); // no power, no auto-connect
		shadowOf(logger).clickMenuItem(R.id.secure_connect_scan);
		shadowOf(logger).receiveResult(shadowOf(logger).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, Host.DEVICE_ADDRESS));
		Host.idle();
		assertTrue(ShadowToast.showedToast("We are in airplane mode"));
		assertEquals("not connected", Host.title(logger));

		// Plugged in, the app turns airplane mode off and its timer connects without a toast.
		ShadowToast.reset();
		Host.power(80, true);
		assertEquals(0, Settings.System.getInt(Host.app().getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
		// Reset again after the power change, so any toast that change caused cannot spoil the
		// final null check.
		ShadowToast.reset();
		EksoLogger.runTimerHandler();
		Host.waitFor("connected", () -> Host.title(logger).equals("connected to Exo"));
		// The timer's connect is silent, unlike the menu connect, which toasts Connected to Exo.
		assertNull(Host.toast());
	}
}
