/*
 * Builds a Blackman-windowed sinc low-pass kernel with cutoff fc in cycles per sample, and serves
 * its taps by index. The constructor makes the order odd, and compute() fills the M+1 taps once.
 * val() logs and returns 0 for an index outside them.
 */
package com.syrevel.ikascope.lowlevel.interpolation;

import android.util.Log;

public class kernel_blackman
{
	//------------------------------------------------------
	static private String TAG = "kernel_blackman";
	//------------------------------------------------------
	private int _M;
	private double _fc;
	private double[] _val;
	//------------------------------------------------------
	public kernel_blackman(int M, double fc) 
	{
		// An even order drops by one, so M=10 gives _M=9 and ten taps.
		if ( M%2 == 0 )
			_M = M-1;
		else
			_M = M;
		_fc = fc;
		compute();
	};
	//------------------------------------------------------
	public double val(int i)
	{
		if ( _val == null )
		{
			Log.d(TAG, "kernel_blackman NULL");
			return 0;
		}
		else if ( i < 0 || i >= _M+1 )
		{
			Log.d(TAG, "Kernel : out of defined zone (M ="+_M+", len ="+len()+", i ="+i+")");
			return 0;
		}
		else
		{
			if (_val[i] >10)
				Log.d(TAG, "sinc interpol error");
			return _val[i];
		}
	};
	//------------------------------------------------------
	public int len()
	{
		return _M+1;
	};
	//------------------------------------------------------
	private void compute()
	{
		double sum_i = 0;
		_val = new double[_M+1];
		for (int i=0; i<=_M; i++)
		{
			double w =	0.42 - 0.5 * Math.cos(2 *Math.PI*i/_M) + 0.08 * Math.cos(4 *Math.PI*i/_M);
			if (i == _M/2.)
				_val[i] = 2*Math.PI * _fc;
			else
				_val[i] = w * Math.sin(2 *Math.PI * _fc *(i-_M/2.)) / (i-_M/2.);
			sum_i +=_val[i];
		}
		// Dividing by the sum makes the taps add up to 1, giving unity gain at DC.
		for (int i=0; i<=_M; i++)
   			_val[i] =_val[i]/sum_i;
	};
	//------------------------------------------------------
}
