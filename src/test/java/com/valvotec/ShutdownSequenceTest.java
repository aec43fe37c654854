package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShutdownSequenceTest
{
	/** Runs the pending stage of the shutdown sequence now, as if its delay had passed. */
	private static void nextStage(EksoLogger logger)
	{
		// The shut-down pool is private, so it is read by reflection.
		ScheduledThreadPoolExecutor timer = ReflectionHelpers.getField(logger, "mShutDownTimer");
		// run in place, not removed: removing the last task lets the shut-down pool end and cancel it
		timer.getQueue().peek().run();
		Host.idle();
	}

	@Test
	public void survivalShutsDownUnlessPowerComesBack() throws Exception
	{
		EksoLogger logger = Host.start();
		Host.network(false, false, false);
		// 10% without power means survival, which starts the shutdown sequence at once.
		Host.power(10, false);
		assertTrue(EksoLogger.PhoneShutDownInitiated);
		nextStage(logger); // stops the chat service, checks again in 20 s
		assertNull(Host.service());
		// Stopping the chat service also drops the screen timer, until power comes back.
		assertNull(ReflectionHelpers.getStaticField(EksoLogger.class, "mScreenTimer"));
		Host.power(80, true); // power back: aborted, timers restored
		assertFalse(EksoLogger.PhoneShutDownInitiated);
		assertNull(ReflectionHelpers.getField(logger, "mShutDownTimer"));
		assertNotNull(ReflectionHelpers.getStaticField(EksoLogger.class, "mConnectionTimer"));
		assertNotNull(ReflectionHelpers.getStaticField(EksoLogger.class, "mScreenTimer"));
		// a device picked before the timer makes a new chat service
		logger.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, Host.DEVICE_ADDRESS));

		Host.power(10, false);
		// chat service stopped (if the timer made a new one), uploads finished: 5 s, then the shutdown
		while (ReflectionHelpers.getField(logger, "mShutDownTimer") != null)
			nextStage(logger);
		assertTrue(Host.log("Shutdown.txt").contains("Shutdown: Triggered, battery at 10"));
		assertEquals("The phone is not rooted: it cannot be shut down", ShadowToast.getTextOfLatestToast());
		Host.power(41, true); // power back after the sequence ended: the screen follows again
		Host.waitFor("screen updates", () -> Host.screen(logger).contains("Battery: 41"));
	}
}
