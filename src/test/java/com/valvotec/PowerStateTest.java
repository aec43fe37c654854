/*
 * Checks how the battery level, the power source and the time since power was lost choose
 * EksoPowerManager's state. Each state has its own timer interval and screen rows. The log lines
 * the switches write are checked at the end.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valvotec.EksoPowerManager.PowerState;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerStateTest
{
	/**
	 * The state is checked at once, but the screen rows are polled because the screen is updated
	 * through posted work.
	 */
	private static void assertScreen(EksoLogger logger, PowerState state, String rows) throws Exception
	{
		assertEquals(state, EksoPowerManager.getPowerState());
		Host.waitFor(rows, () -> Host.screen(logger).contains(rows));
	}

	@Test
	public void batteryAndPowerDecideTheStateTheTimerAndTheScreen() throws Exception
	{
		EksoLogger logger = Host.start();
		// On AC at 80 the state is Powered, with a 10 timer interval.
		assertScreen(logger, PowerState.Powered, "  Battery: 80\n  Power: Wall\n  Airplane: No\n  Timer interval: 10\n");
		assertFalse(EksoPowerManager.lostPowerRecently());
		// Unplugging at 80 gives HighBattery, a 120 interval, and power counts as lost recently.
		Host.power(80, false);
		assertScreen(logger, PowerState.HighBattery, "  Battery: 80\n  Power: POWER DISCONNECTED\n  Airplane: No\n  Timer interval: 120\n");
		assertTrue(EksoPowerManager.lostPowerRecently());
		// Moving the loss 15 minutes and 1 s into the past makes it no longer recent.
		EksoPowerManager.mPowerLostMsecs = Calendar.getInstance().getTimeInMillis() - 15 * 60000L - 1000;
		assertFalse(EksoPowerManager.lostPowerRecently());

		// the threshold (30 by default) is strict
		Host.app().sendBroadcast(Host.battery(30, 0));
		Host.idle();
		assertEquals(PowerState.HighBattery, EksoPowerManager.getPowerState());
		Host.app().sendBroadcast(Host.battery(29, 0));
		Host.idle();
		// 29 is below the threshold, so the state is Survival and the interval is -1.
		assertScreen(logger, PowerState.Survival, "  Battery: 29\n  Power: POWER DISCONNECTED\n  Airplane: No\n  Timer interval: -1\n");

		// an airplane mode broadcast is never a major change: the state is not updated
		Host.power(80, true);
		Host.battery(80, 0);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		Host.idle();
		assertEquals(PowerState.Powered, EksoPowerManager.mPowerState);

		// 8 hours after power was lost, survival whatever the level
		Host.power(80, false);
		assertEquals(PowerState.HighBattery, EksoPowerManager.getPowerState());
		// 8 hours and 1 s on battery gives Survival even at 80.
		EksoPowerManager.mPowerLostMsecs = Calendar.getInstance().getTimeInMillis() - 8 * 3600000L - 1000;
		Host.app().sendBroadcast(Host.battery(80, 0));
		Host.idle();
		assertEquals(PowerState.Survival, EksoPowerManager.getPowerState());

		// an unknown level counts as low
		Host.power(80, true);
		// With no level extra, the level is logged as -1 and counts as low.
		Intent unknown = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("scale", 100).putExtra("plugged", 0);
		Host.app().sendStickyBroadcast(unknown);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		Host.idle();
		assertEquals(PowerState.Survival, EksoPowerManager.getPowerState());

		String log = Host.log("EksoPowerManager.txt");
		assertTrue(log, log.contains("Switched power state to HighBattery"));
		assertTrue(log, log.contains("Switched power state to Survival- low battery: 29"));
		assertTrue(log, log.contains("Switched power state to Survival- too long on battery: "));
		assertTrue(log, log.contains("Switched power state to Survival- low battery: -1"));
	}
}
