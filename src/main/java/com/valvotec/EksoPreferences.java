package com.valvotec;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows res/xml/preferences.xml. EksoLogger applies the changes when it gets its result.
 */
public class EksoPreferences extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The framework saves each change as it is made; nothing is handled here.
		addPreferencesFromResource(R.xml.preferences);
	}
}
