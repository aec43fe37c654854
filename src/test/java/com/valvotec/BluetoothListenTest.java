/*
 * Checks that the app accepts an incoming connection, closes its listening socket and counts
 * received bytes. After the link is lost it must return to state 1, then reconnect on the next
 * timer run after storeAddress(true).
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothListenTest
{
	@Test
	public void takesAnIncomingConnectionAndReconnectsWhenItIsLost() throws Exception
	{
		Host.storeAddress(false);
		EksoLogger logger = Host.start();
		Host.network(false, false, false);
		BluetoothSocket socket = Host.incoming(logger);
		assertEquals("Connected to Exo", Host.toast());
		// Once a connection is accepted, the listening socket is closed.
		assertTrue(ReflectionHelpers.getField(shadowOf(Host.listening), "closed"));
		shadowOf(socket).getInputStreamFeeder().write(new byte[10]);
		Host.waitFor("received", () -> BluetoothChatService.getTotalReceived() == 10);

		// Closing the input feeder ends the stream, which the service treats as a lost connection.
		shadowOf(socket).getInputStreamFeeder().close(); // lost
		Host.waitFor("listening", () -> Host.title(logger).equals("not connected") && !FileDumper.IsRunning());
		assertEquals(1, Host.service().getState());
		assertEquals("Device connection was lost", Host.toast());
		Host.storeAddress(true);
		EksoLogger.runTimerHandler();
		Host.waitFor("reconnected", () -> Host.title(logger).equals("connected to Exo"));
	}
}
