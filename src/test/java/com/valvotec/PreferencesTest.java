/*
 * Checks the preferences screen opened from the main menu: how many preferences it has, their
 * defaults, and that a changed shutdown threshold is used for the power state.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.valvotec.EksoPowerManager.PowerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	@Test
	@SuppressWarnings("deprecation")
	public void theMenuShowsThePreferencesAndTheThresholdIsUsed() throws Exception
	{
		EksoLogger logger = Host.start();
		shadowOf(logger).clickMenuItem(R.id.preferences);
		Intent request = shadowOf(logger).getNextStartedActivityForResult().intent;
		// The screen is built from the same intent the menu started, so its result can be returned
		// to that request.
		EksoPreferences prefs = Robolectric.buildActivity(EksoPreferences.class, request).setup().get();
		// Six preferences. The test expects auto-connect on, uploads enabled, and a threshold of
		// "30" out of five choices.
		assertEquals(6, prefs.getPreferenceScreen().getPreferenceCount());
		assertTrue(((CheckBoxPreference) prefs.findPreference("pref_bluetooth_host_auto_connect")).isChecked());
		assertFalse(((CheckBoxPreference) prefs.findPreference("pref_disable_upload")).isChecked());
		ListPreference threshold = (ListPreference) prefs.findPreference("pref_shutdown_threshold");
		assertEquals("30", threshold.getValue());
		assertEquals(5, threshold.getEntries().length);

		// The new value is stored before the screen returns, even with a canceled result.
		threshold.setValue("50");
		shadowOf(logger).receiveResult(request, Activity.RESULT_CANCELED, null);
		// 49 is above the default 30 but below the new 50, so Survival shows the new value is in
		// use.
		Host.power(49, false);
		assertEquals(PowerState.Survival, EksoPowerManager.getPowerState());
	}
}
