/*
 * Checks AxlAccumulator's running mean and sample SD, its skipping of NaN, and removal.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AxlAccumulatorTest
{
	@Test
	public void meanAndSampleSdIgnoringNaN() throws Exception
	{
		AxlAccumulator acc = new AxlAccumulator();
		assertTrue(Double.isNaN(acc.getAverage()));
		assertTrue(Double.isNaN(acc.getSD()));
		// A single value gives SD 0, not NaN.
		acc.add(2);
		assertEquals(0, acc.getSD(), 0);
		acc.add(Double.NaN);
		acc.add(4);
		assertEquals(3, acc.getAverage(), 1e-12);
		// Mean (2+4)/2 = 3; sample SD sqrt(((2-3)^2 + (4-3)^2)/(2-1)) = sqrt(2), with the NaN
		// counted nowhere.
		assertEquals(Math.sqrt(2), acc.getSD(), 1e-12);
		acc.Remove(4);
		assertEquals(2, acc.getAverage(), 1e-12);
	}

	@Test
	public void removeFromAnEmptyAccumulatorThrows()
	{
		try
		{
			// Removing from an empty accumulator must throw, with a message mentioning empty.
			new AxlAccumulator().Remove(1);
			fail();
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage().contains("empty"));
		}
	}
}
