/*
 * Upsamples a sampled signal by an integer factor using a windowed-sinc kernel. compute() pads
 * each end with five copies of the edge sample and inserts mult-1 zeros after every sample. It
 * then convolves with a kernel of order 5*mult and cutoff fc/mult, and drops the padded ends into
 * _output. output() returns only the (len-1)*mult+1 values that run from the first input sample to
 * the last.
 */
package com.syrevel.ikascope.lowlevel.interpolation;

import java.util.ArrayList;
import java.util.Collections;

public class sinc_interpol_finite {
	private ArrayList<Double> _output;
	private Integer _len;
	private Integer _mult;
	//------------------------------------------------------
	public sinc_interpol_finite(double[] input, int mult, double fc){
		_output =  new ArrayList<>();
		_len = 0;
		_mult =0;
		ArrayList<Double> input_al =  new ArrayList<>();
		for (double i: input)
			input_al.add(i);
		compute(input_al, input.length,mult,fc);
	}
	//------------------------------------------------------
	public sinc_interpol_finite(ArrayList<Double> input, int len, int mult, double fc){
		_output =  new ArrayList<>();
		_len = 0;
		_mult =0;
		compute(input, len,mult,fc);
	}
	//------------------------------------------------------
	public double[] output()
	{
		// Example: len=4 and mult=2 give 7 values, with the four input positions at indices 0, 2,
		// 4 and 6.
		double[] out = new double[(_len-1)*_mult+1];
		for (int i=0; i<(_len-1)*_mult+1; i++)
			out[i] = _output.get(i);
		return out;
	}
	//------------------------------------------------------
	public int output_size()
	{
		return output().length;
	}
	//------------------------------------------------------
	public double step_reduction()
	{
		// This is the ratio of input length to output length, e.g. 4/7 for len=4 and mult=2.
		return _len/(double)output_size();
	}
	//------------------------------------------------------
	private void compute(ArrayList<Double> input, int len, int mult, double fc)
	{
		_len = len;
		_mult =mult;
		_output =  new ArrayList<>(Collections.nCopies(len*mult, (double)0));
		int Nz = 5*mult;
		// Create filter
		kernel_blackman kern_int = new kernel_blackman(Nz,fc/(double)mult);
		// Buffer to extrapolate
		ArrayList<Double> Buffer =  new ArrayList<>(Collections.nCopies(len+10, (double)0));
		// extrapol reads input[0] and input[len-1], so at least one sample is needed. With Nz=5 it
		// fills the len+10 buffer exactly.
		int lenB = extrapol(input,Buffer,len,5);
		// final output buffer
		ArrayList<Double> output_buff = new ArrayList<>(Collections.nCopies(lenB*mult, (double)0));
		// Add zeros
		zero_padding(Buffer,output_buff,lenB,mult);
		// Filter
		ArrayList<Double> filt_output = new ArrayList<>(Collections.nCopies(output_buff.size(), (double)0));
		filter(kern_int,output_buff,filt_output,lenB*mult);
		// remove extremities
		remove_ends(filt_output, _output,lenB*mult,Nz);
	}
	//------------------------------------------------------
	private void filter(kernel_blackman kernel, ArrayList<Double> buffer, ArrayList<Double> output, int buffer_len)
	{
		// Indices below kernel.len()-1 have no full window, so they keep their initial 0.
		for (int i=kernel.len()-1; i<buffer_len; i++)
		{
			output.set(i,(double)0);
			for (int j=0; j<kernel.len(); j++)
				output.set(i, output.get(i) + buffer.get(i-j)*kernel.val(j));
			// Scaling by mult restores the amplitude lost when only one sample in every mult is
			// non-zero.
			output.set(i,output.get(i)*_mult);
		}
		// Shifting left by half the kernel length removes the filter delay. With 10 taps each
		// output moves back 5 places, and the last 5 become 0.
		for (int i=0; i<buffer_len-kernel.len()/2; i++)
			output.set(i, output.get(kernel.len()/2+i));
		for (int i=buffer_len-kernel.len()/2; i<buffer_len; i++)
			output.set(i, (double)0);
	}
	//------------------------------------------------------
	private void zero_padding(ArrayList<Double> buffer, ArrayList<Double> output, int buffer_len, int mult)
	{
		int i=0;
		for (int j=0;j<buffer_len;j++)
		{
			output.set(i,buffer.get(j));
			i++;
			for (int k=0; k<mult-1;k++)
			{
				output.set(i,(double)0);
				i++;
			}
		}
	}
	//------------------------------------------------------
	// Pads both ends of the input with Nz copies of the edge samples
	private int extrapol(ArrayList<Double> input,ArrayList<Double> buffer, int len, int Nz)
	{
		for (int i=0; i<len; i++)
			buffer.set(i+Nz,input.get(i));
		for (int i=0; i<Nz; i++)
		{
			buffer.set(i,input.get(0));
		}
		for (int i=Nz+len; i<2*Nz+len; i++)
		{
			buffer.set(i,input.get(len-1));
		}
		return len+2*Nz;
	}
	//------------------------------------------------------
	private void remove_ends(ArrayList<Double> input, ArrayList<Double> output, int len, int Nz)
	{
		int i=0;
		// Called with Nz=5*mult, this skips the five padded samples at each end. For len=4 and
		// mult=2 it copies 8 of the 28 values, starting at index 10.
		for (int j=0;j<len-2*Nz;j++)
		{
			output.set(i, input.get(j+Nz));
			i++;
		}
	}
	//------------------------------------------------------
}
