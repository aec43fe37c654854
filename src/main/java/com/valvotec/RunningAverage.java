package com.valvotec;

import java.util.LinkedList;

/**
 * Running average rate of an accumulated sum over time
 *
 */
public class RunningAverage {

	/**
	 * Oldest first, holding at most mLength items.
	 */
	LinkedList<Item>  mList = new LinkedList< Item >();

	private int				 mLength;

	/**
	 * length caps how many samples are kept. It must be at least 2 for getAverage to return
	 * anything but 0. With 0 or less, Add calls removeFirst on an empty list, which throws.
	 */
	public RunningAverage( int length )
	{
		mLength = length;
	}

	
	/**
	 * Adds a value to the running average
	 * @param timeStamp		time of the sample
	 * @param accumulateSum accumulated sum at that time
	 */
	public void Add( double timeStamp, long accumulateSum )
	{
		Item old = null;
		// Example: with mLength 3 and 3 items, the oldest is removed and its object takes the new
		// values.
		if( mList.size()  >= mLength )
		{
			// When the list is full, the oldest Item is reused for the new sample.
			old = mList.removeFirst();
		}
		
		if( mList.size() >= 2 )
		{
			// The gap is measured from the newest stored sample.
			Item item = mList.getLast();
			
			// Only checked when at least 2 samples remain after the removal. The new sample then
			// starts the list afresh.
			if( timeStamp - item.Time > 1000 )
			{
				// after a gap of more than 1000 the stored samples are
				// obsolete, so the list is restarted
				mList.clear();
			}
		}
			
		if( old == null )
		{
			old = new Item( timeStamp, accumulateSum );
		}
		else
		{
			old.Time = timeStamp;
			old.AccumulatedSum = accumulateSum;
		}
		
		mList.addLast( old );
	}

	/**
	 * Gets the average of the data points contained in the list
	 * @return 	the change of the accumulated sum per time unit between the first and the last element
	 */
	double getAverage()
	{
		double res = 0;
		if( mList.size() >= 2 )
		{
			Item 
				last = mList.getLast()
			  , first = mList.getFirst();
			double 
				dt = last.Time - first.Time;
			if( dt > 0 )
			{
				// Example: first (0, 100) and last (500, 600) give (600 - 100) / 500 = 1.0 per
				// time unit. Returns 0 with fewer than 2 samples or with non-increasing times.
				res = (last.AccumulatedSum - first.AccumulatedSum)/dt;
			}
		}
		
		return res;
	}

	/**
	 * clears the running average
	 */
	void Clear()
	{
		mList.clear();
	}

	/**
	 * Not static, so every Item holds a reference to its RunningAverage.
	 */
	class Item
	{
		public long		 AccumulatedSum;
		public double	 Time;

		Item( double time, long accumulatedSum )
		{
			AccumulatedSum = accumulatedSum;
			Time = time;
		}
	
	}
	
}
