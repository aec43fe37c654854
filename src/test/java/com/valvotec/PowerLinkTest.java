/*
 * Checks how power changes act on a live Bluetooth link and on airplane mode, using the Host
 * helpers to connect the device and switch power.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerLinkTest
{
	@Test
	public void leavingPowerClosesTheLinkAndLeavingSurvivalEndsAirplaneMode() throws Exception
	{
		EksoLogger logger = Host.start();
		Host.network(false, false, false);
		Host.incoming(logger);
		// power back within 3 s: the link stays
		Host.power(80, false);
		Host.power(80, true);
		// Waiting past the 3 s window shows that no delayed close is still pending, so the state
		// stays what it was after connecting.
		Thread.sleep(3500);
		assertEquals(3, Host.service().getState());
		Host.power(80, false);
		// Unplugging without plugging back in closes the link, and the title says so.
		Host.waitFor("closed", () -> Host.service().getState() == 0);
		assertEquals("not connected", Host.title(logger));

		// 10 percent on battery is below the default threshold of 30.
		Host.power(10, false);
		Settings.System.putInt(Host.app().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		Host.power(80, true);
		assertEquals(0, Settings.System.getInt(Host.app().getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
		// The last airplane-mode broadcast is the one from leaving that state, and its "state"
		// extra is false.
		Intent told = shadowOf(Host.app()).getBroadcastIntents().stream()
				.filter(i -> "android.intent.action.AIRPLANE_MODE".equals(i.getAction())).reduce((a, b) -> b).get();
		assertFalse(told.getBooleanExtra("state", true));
	}
}
