/*
 * Keeps a running sum, a sum of squares and a count, so the mean and the sample standard deviation
 * come out without storing the values. Remove lets a value leave again, as in a sliding window.
 * Both add and Remove ignore NaN inputs.
 */
package com.valvotec;

public class AxlAccumulator {
	private double _sum;
    private double _sum2;
    private double _count;

    public void Reset()
    {
        _sum = 0;
        _sum2 = 0;
        _count = 0D;
    }

    public double getCount() {
      return _count;
    }
    
    public void add(double value)
    {
        if ( !Double.isNaN(value) )
        {
            _sum += value;
            _sum2 += value * value;
            _count++;
        }
    }
    public void Remove(double value) throws Exception
    {
        if ( !Double.isNaN(value) )
        {
        	if ( !(_count > 0) )
        		throw new Exception("Can't remove a value from an empty accumulator");
            _sum -= value;
            _sum2 -= value * value;
            _count--;
        }
    }

    public double getAverage() {
        if ( _count > 0)
            return _sum/_count;
        else
            return Double.NaN;
    }

    public double getSD( )
    {
        double ret = 0;
        if ( _count >= 2)
        {
            // Sample SD from the sums: values 2 and 4 give sum 6 and sum2 20, so (40-36)/2 = 2 and
            // the SD is about 1.414. One value yields 0 and none yields NaN.
            ret = Math.sqrt((_count * _sum2 - _sum * _sum) / (_count * (_count - 1)));
        }
        else if ( _count==0)
        {
            ret = Double.NaN;
        }
        return ret;
    }
}
