/*
 * Summarises a list of SamplesFrame objects by averaging their per-frame mean and rms. It then
 * flags the set as stable when the frame means spread by less than 0.40, and as flat when the
 * average rms is below 1.2 and the rms values spread by less than 0.60. All work happens in the
 * list constructor and the getters return the stored results, so an empty list leaves zeros and
 * both flags false.
 */
package com.syrevel.ikascope.lowlevel.scope;

import android.util.Log;

import java.util.ArrayList;

public class ListSampleFrame {

    /**
     * Holds the caller's list itself, not a copy.
     */
    private ArrayList<SamplesFrame> _list;
    private  boolean _stable;
    private  boolean _flat;
    private  double _mean;
    private  double _rms;
    private String TAG = "ListSampleFrame";

    public ListSampleFrame() {
        _list = new ArrayList<SamplesFrame>();
        _stable = false;
        _flat = false;
        _mean = 0;
        _rms = 0;
    }

    public ListSampleFrame(ArrayList<SamplesFrame> inList) {
        _stable = false;
        _flat = false;
        _mean = 0;
        _rms = 0;
        _list = inList;
        if (inList.size() > 0) {
            _stable = false;
            double sum = 0;
            for (int i = 0; i < _list.size(); ++i) {
                sum += inList.get(i).mean();
            }
            // Example: frame means 1.0, 1.2 and 1.5 average to about 1.233, and their spread of
            // 0.5 is not below 0.40, so the set is not stable.
            _mean = sum / (_list.size() * 1.0);

            sum = 0;
            for (int i = 0; i < _list.size(); ++i) {
                sum += inList.get(i).rms();
            }
            _rms = sum / (_list.size() * 1.0);
            // Thresholds deciding whether the set is stable or flat
            double delta_mean = 0.40;
            if (mean_max() - mean_min() < delta_mean)
                _stable = true;

            double rms_limit = 1.2;
            // The same variable is reused as the threshold on the rms spread.
            delta_mean = 0.60;
            if (_rms < rms_limit && rms_max() - rms_min() < delta_mean)
                _flat = true;
            Log.d(TAG, "Mean = " + _mean + ", Mean max =" + mean_max() + ", Mean min =" + mean_min() + ", max-min =" + (mean_max() - mean_min()));
            Log.d(TAG, "Rms = " + _rms + ", rms max =" + rms_max() + ", rms min =" + rms_min() + ", max-min =" + (rms_max() - rms_min()));
            if (_stable)
                Log.d(TAG, "Is stable !");
            else
                Log.d(TAG, "Is NOT stable !");
            if (_flat)
                Log.d(TAG, "Is flat !");
            else
                Log.d(TAG, "Is NOT flat !");
        }
    }


    public boolean isStable() {
        return _stable;
    }

    public boolean isFlat() {
        return _flat;
    }

    public int size() {
        return _list.size();
    }

    public double mean() {
        return _mean;
    }

    public double rms() {
        return _rms;
    }

    /**
     * Needs a non-empty list because it reads element 0 first; it is only called inside the
     * constructor's size check.
     */
    private double mean_max() {
        double max = _list.get(0).mean();
        for (int i = 0; i < _list.size(); ++i)
            if (_list.get(i).mean() > max)
                max = _list.get(i).mean();
        return max;
    }

    private double mean_min() {
        double min = _list.get(0).mean();
        for (int i = 0; i < _list.size(); ++i)
            if (_list.get(i).mean() < min)
                min = _list.get(i).mean();
        return min;
    }

    private double rms_max() {
        double max = _list.get(0).rms();
        for (int i = 0; i < _list.size(); ++i)
            if (_list.get(i).rms() > max)
                max = _list.get(i).rms();
        return max;
    }

    private double rms_min() {
        double min = _list.get(0).rms();
        for (int i = 0; i < _list.size(); ++i)
            if (_list.get(i).rms() < min)
                min = _list.get(i).rms();
        return min;
    }
}
