/*
 * Checks under Robolectric that starting the app schedules a five-minute ELAPSED_REALTIME_WAKEUP
 * repeating alarm, and that firing it runs the timer handler. The run is seen through a log file
 * that appears only once the handler flushes.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest
{
	@Test
	public void theAlarmRunsTheTimerHandlerEveryFiveMinutes() throws Exception
	{
		Host.start(80, 0); // on battery the app's own timer runs at 2 s, then every 120 s
		// The alarm is read only after the first uploader run has started and had time to end.
		Host.waitFor("the first run", RESTUploader::isRunning);
		Thread.sleep(500); // its end
		AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(5 * 60 * 1000L, alarm.getIntervalMs());

		// the timer handler ends by flushing every log
		CustomLogger.getLogger("Alarm.txt").append("pending");
		assertFalse(FileUtils.getExternalStoragePrivateFile("Alarm.txt").exists());
		// Sending the alarm's PendingIntent delivers the broadcast; idle runs the main looper so
		// the receiver's work completes before the file is checked.
		alarm.operation.send();
		Host.idle();
		assertTrue(FileUtils.getExternalStoragePrivateFile("Alarm.txt").exists());
	}
}
