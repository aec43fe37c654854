/*
 * Checks the numeric input activity: it shows the message passed as msg, and OK returns the typed
 * number, or the initial value iv when nothing is typed, in the extra v with RESULT_OK, while
 * empty text, text that is not a number or the Cancel button give RESULT_CANCELED.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilGetNumericValueTest
{
	/** The result of typing text (null: leave the initial value) and pressing a button. */
	private static UtilGetNumericValueActivity answer(String text, int button)
	{
		Intent intent = new Intent().putExtra("msg", "Size in MB").putExtra("iv", 2.5D);
		// setup() takes the activity through create, start and resume, so its views exist before
		// the text is set.
		UtilGetNumericValueActivity ask = Robolectric.buildActivity(UtilGetNumericValueActivity.class, intent).setup().get();
		assertEquals("Size in MB", ((TextView) ask.findViewById(R.id.textViewMsg)).getText().toString());
		if (text != null)
			((EditText) ask.findViewById(R.id.editTextValue)).setText(text);
		ask.findViewById(button).performClick();
		return ask;
	}

	@Test
	public void okReturnsTheNumberAndAnythingElseCancels()
	{
		UtilGetNumericValueActivity ask = answer(null, R.id.buttonOK);
		assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
		// The delta 0 demands an exact match, which holds because 2.5 and 12 are exact in a
		// double.
		assertEquals(2.5D, shadowOf(ask).getResultIntent().getDoubleExtra("v", 0), 0);
		ask = answer("12", R.id.buttonOK);
		assertEquals(12D, shadowOf(ask).getResultIntent().getDoubleExtra("v", 0), 0);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(answer("", R.id.buttonOK)).getResultCode());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(answer("ten", R.id.buttonOK)).getResultCode());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(answer("12", R.id.buttonCancel)).getResultCode());
	}
}
