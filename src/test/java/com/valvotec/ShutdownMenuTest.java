/*
 * Checks the phone shutdown menu item: it asks first, logs the request, does nothing when
 * declined, and when accepted says the phone is not rooted.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShutdownMenuTest
{
	@Test
	public void theMenuAsksAndWithoutRootSaysSo()
	{
		EksoLogger logger = Host.start();
		shadowOf(logger).clickMenuItem(R.id.shutdown_phone);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Really shut down the phone?", shadowOf(ask).getMessage());
		// The request is logged as soon as the question is shown, before any answer.
		assertTrue(Host.log("Shutdown.txt").contains("Shutdown: Manual"));
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		// Declining shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());

		shadowOf(logger).clickMenuItem(R.id.shutdown_phone);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Under Robolectric the phone is not rooted, so accepting only shows a toast and logs the
		// reason.
		assertEquals("The phone is not rooted: it cannot be shut down", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.log("Shutdown.txt").contains("Shutdown: Not rooted"));
	}
}
