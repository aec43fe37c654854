/*
 * Checks that the app's uncaught-exception handler starts EksoLogger again in a new task, then
 * passes the same exception on to the handler set before it.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashRestartTest
{
	static Throwable chained;

	/** Plays the system's default handler, which ends the process. */
	@BeforeClass
	public static void systemHandler()
	{
		// Set before Host.start so that the app's handler finds it as the one to chain to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> chained = ex);
	}

	@Test
	public void anUncaughtExceptionStartsEksoLoggerAgain()
	{
		Host.start();
		RuntimeException crash = new RuntimeException("crash");
		// Calls the installed handler directly instead of throwing, so the calling thread keeps
		// running.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		Intent restart = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(EksoLogger.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertSame(crash, chained);
	}
}
