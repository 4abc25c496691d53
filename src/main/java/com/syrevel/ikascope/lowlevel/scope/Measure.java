/*
 * Turns one captured trace of samples into a single oscilloscope reading, either a voltage
 * statistic or a timing figure, and formats it as text with a comparison prefix, engineering
 * notation and a unit. The two sample constructors store the trace and call compute_unit and then
 * compute, which picks the statistic by kind and fills _value and _operator. Each statistic is
 * cached in a pair whose first element says whether it is already known, and one call of period()
 * fills the period, duty and width caches together, so those getters share a single scan. A
 * further constructor reduces a list of readings to their median, and the parcel form carries only
 * the finished reading.
 */
package com.syrevel.ikascope.lowlevel.scope;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Instances come from samples, from a copy, from a list of other readings, or from a parcel; only
 * the sample constructors read _array.
 */
public class Measure implements Parcelable {

    /**
     * Unit shown after the number; compute_unit picks it from the kind of measurement and
     * text(Unit_t) turns it into the suffix.
     */
    enum Unit_t {
        UNIT_VOLT,
        UNIT_SECOND,
        UNIT_HERTZ,
        UNIT_PERCENT,
        UNIT_FPS
    }

    /**
     * Qualifies _value: EQUAL shows no prefix, while MORE_THAN and LESS_THAN mean only a bound is
     * known, as when a period is too short to resolve. The parcel stores the ordinal, so writer
     * and reader must share this order.
     */
    enum Operator_t {
        EQUAL,
        MORE_THAN,
        LESS_THAN,
    }

    public enum Type_t {
        VOLT,
        TIME,
    }

    /**
     * V_COUNT has no case in compute, so a reading of that kind keeps its initial value 0.0.
     */
    public enum VoltMeasure_t {
        VMAX,
        VMIN,
        VPP,
        VAVG,
        VRMS,
        V_COUNT
    }

    /**
     * T_COUNT has no case in compute, so a reading of that kind keeps its initial value 0.0.
     */
    public enum TimeMeasure_t {
        FREQ,
        PERIOD,
        RISE_TIME,
        FALL_TIME,
        WIDTH_POS,
        WIDTH_NEG,
        DUTY_POS,
        DUTY_NEG,
        T_COUNT
    }

    /**
     * Read only by the VOLT branch of compute: VMAX turns NaN on BOTH_REACHED, V_MAX_REACHED,
     * ABOVE_VMAX or BELOW_VMIN, VMIN on the mirror set, and VPP, VAVG and VRMS need NONE.
     */
    public enum VoltBoundaries_t {
        NONE,
        V_MAX_REACHED,
        V_MIN_REACHED,
        BOTH_REACHED,
        BELOW_VMIN,
        ABOVE_VMAX
    }

    /**
     * Decides which of _volt_type and _time_type is meaningful; the other stays null.
     */
    private Type_t _type;
    private VoltMeasure_t _volt_type;
    private TimeMeasure_t _time_type;
    /**
     * Set only by the voltage constructor; time readings leave it null, which the TIME branch
     * never reads.
     */
    private VoltBoundaries_t _volt_bound;

    /**
     * Samples in trace order; array indexes serve as the time axis, and positions found between
     * them are scaled to seconds by _delta_t.
     */
    private double _array[];
    /**
     * Used only to look up the current volt base, whose full scale sets the noise margin for
     * timing readings.
     */
    private ConfigurationLow _low;
    /**
     * Seconds between two consecutive entries of _array; every sample-index distance is multiplied
     * by it.
     */
    private double _delta_t;

    /**
     * Set true at the end of compute and by the list constructor; it travels through the parcel.
     */
    private boolean _computed;

    private Unit_t _unit;
    private Operator_t _operator;
    /**
     * NaN marks a reading that cannot be measured; text() and isNaN() also treat null as NaN.
     */
    private Double _value;

    /**
     * Caches: first is the "already computed" flag, second the value, with 0.0 as placeholder
     * until the flag is set.
     */
    private Pair<Boolean, Double> _min;
    private Pair<Boolean, Double> _max;
    private Pair<Boolean, Double> _avg;
    private Pair<Boolean, Double> _rms;

    /**
     * The second element is an operator and value pair, null until period(), rise_time() or
     * fall_time() stores a result; period() writes _period, _duty_pos, _duty_neg, _width_pos and
     * _width_neg at once.
     */
    private Pair<Boolean, Pair<Operator_t, Double>> _period;
    private Pair<Boolean, Pair<Operator_t, Double>> _rise_time;
    private Pair<Boolean, Pair<Operator_t, Double>> _fall_time;
    private Pair<Boolean, Pair<Operator_t, Double>> _width_pos;
    private Pair<Boolean, Pair<Operator_t, Double>> _width_neg;
    private Pair<Boolean, Pair<Operator_t, Double>> _duty_pos;
    private Pair<Boolean, Pair<Operator_t, Double>> _duty_neg;

    /**
     * Copy constructor. Copies the cached pairs of all the fields (but array, that's enough to reference it).
     * @param other an existing measure
     */
    public Measure(Measure other) {
        _type = other._type;
        _volt_type = other._volt_type;
        _time_type = other._time_type;
        // The sample array is shared by reference, so changes to its contents through either
        // object are seen by both.
        _array = other._array;
        _low = other._low;
        _delta_t = other._delta_t;
        _volt_bound = other._volt_bound;
        _computed = other._computed;
        _value = other._value;
        _operator = other._operator;
        _unit = other._unit;

        // Pairs are immutable and caching replaces the field, so copying the flags lets this copy
        // reuse every statistic the source already computed instead of scanning _array again.
        _rms = Pair.create(other._rms.first, other._rms.second);
        _avg = Pair.create(other._avg.first, other._avg.second);
        _min = Pair.create(other._min.first, other._min.second);
        _max = Pair.create(other._max.first, other._max.second);
        _period = Pair.create(other._period.first, other._period.second);
        _rise_time = Pair.create(other._rise_time.first, other._rise_time.second);
        _rise_time = Pair.create(other._rise_time.first, other._rise_time.second);
        _fall_time = Pair.create(other._fall_time.first, other._fall_time.second);
        _duty_neg = Pair.create(other._duty_neg.first, other._duty_neg.second);
        _duty_pos = Pair.create(other._duty_pos.first, other._duty_pos.second);
        _width_neg = Pair.create(other._width_neg.first, other._width_neg.second);
        _width_pos = Pair.create(other._width_pos.first, other._width_pos.second);
    }

    /**
     * Standard constructor for voltage measurements
     * @param volt_type type VoltMeasure_t of each voltage measurement
     * @param bound_type a boundary type from VoltBoundaries_t
     * @param array an array containing the numeric sample of the signal
     * @param low reference to the ConfigurationLow
     */
    public Measure(VoltMeasure_t volt_type,
                   VoltBoundaries_t bound_type,
                   double[] array,
                   ConfigurationLow low) {

        _type = Type_t.VOLT;
        _volt_type = volt_type;

        _array = array;
        _low = low;

        _volt_bound = bound_type;
        _computed = false;

        _value = 0.0;
        _operator = Operator_t.EQUAL;
        _unit = Unit_t.UNIT_VOLT;

        // Every cache starts unset; the timing caches hold null until their scan runs.
        _rms = Pair.create(false, 0.0);
        _avg = Pair.create(false, 0.0);
        _min = Pair.create(false, 0.0);
        _max = Pair.create(false, 0.0);
        _period = Pair.create(false, null);
        _rise_time = Pair.create(false, null);
        _rise_time = Pair.create(false, null);
        _fall_time = Pair.create(false, null);
        _duty_neg = Pair.create(false, null);
        _duty_pos = Pair.create(false, null);
        _width_neg = Pair.create(false, null);
        _width_pos = Pair.create(false, null);

        // The reading is complete once construction ends: compute runs here, and the statistic
        // getters are called only from compute and from each other.
        compute_unit();
        compute();
    }

    /**
     * Standard constructor for time measurements
     * @param time_type type TimeMeasure_t of each time measurement
     * @param array an array containing the numeric sample of the signal
     * @param low reference to the ConfigurationLow
     * @param delta_t time between two samples of the array (shorter when interpolated)
     */
    public Measure(TimeMeasure_t time_type,
                   double[] array, ConfigurationLow low, double delta_t) {

        _type = Type_t.TIME;
        _time_type = time_type;

        _array = array;
        _low = low;
        _delta_t = delta_t;
        _computed = false;

        _value = 0.0;
        _operator = Operator_t.EQUAL;
        _unit = Unit_t.UNIT_SECOND;

        // Same unset caches as the voltage constructor, so period() and its siblings scan the
        // trace on first use.
        _rms = Pair.create(false, 0.0);
        _avg = Pair.create(false, 0.0);
        _min = Pair.create(false, 0.0);
        _max = Pair.create(false, 0.0);
        _period = Pair.create(false, null);
        _rise_time = Pair.create(false, null);
        _rise_time = Pair.create(false, null);
        _fall_time = Pair.create(false, null);
        _duty_neg = Pair.create(false, null);
        _duty_pos = Pair.create(false, null);
        _width_neg = Pair.create(false, null);
        _width_pos = Pair.create(false, null);

        compute_unit();
        compute();
    }

    /**
     * Constructor to provide a representative median of a list of measures.
     * @param source the list to reduce.
     */
    public Measure(ArrayList<Measure> source) {
        // NaN and EQUAL are the defaults, so an empty list yields a reading whose text is "****"
        // with _type and _unit left null.
        boolean all_same_type = true;
        _computed = true;
        _value = Double.NaN;
        _operator = Operator_t.EQUAL;
        // A shallow copy of the caller's list is taken at entry and used for every later step.
        ArrayList<Measure> source_loc = new ArrayList<>();
        source_loc.addAll(source);

        if (!source_loc.isEmpty()) {
            // The first reading fixes the kind and unit; every other reading is compared against
            // it.
            _type = source_loc.get(0).type();
            if (_type == Type_t.VOLT) {
                _volt_type = source_loc.get(0).volt_measure();
            } else if (_type == Type_t.TIME) {
                _time_type = source_loc.get(0).time_measure();
            }
            compute_unit();
            // A reading of another type or subtype makes the whole result NaN rather than being
            // skipped.
            for (Measure m : source_loc) {
                if (m.type() != _type) all_same_type = false;
                if (_type == Type_t.VOLT && m.volt_measure() != _volt_type) all_same_type = false;
                if (_type == Type_t.TIME && m.time_measure() != _time_type) all_same_type = false;
            }
            ArrayList<Double> values = new ArrayList<>();
            if (all_same_type) {
                synchronized (source_loc) {
                    for (Measure m : source_loc) {
                        // A NaN reading also forces NaN: for example voltage readings 1.0, NaN and
                        // 3.0 give NaN, not 2.0.
                        if (m.isNaN()) all_same_type = false;
                        values.add(m.value());
                    }
                }
            }
            if (all_same_type) {
                // The operator comes from the first reading only, even if others carry a different
                // bound.
                _value = median(values);
                _operator = source_loc.get(0)._operator;
            } else {
                _value = Double.NaN;
            }
        }
    }

    public Double value() {
        return _value;
    }

    /**
     * Covers null as well as NaN, so callers need only one test before using value().
     */
    public boolean isNaN() {
        return _value == null || _value.isNaN();
    }

    /**
     * Maps the operator to the prefix text() puts before the number; EQUAL gives an empty prefix.
     */
    private String oper() {
        String ope = "";
        switch (_operator) {
            case EQUAL:
                ope = "";
                break;
            case MORE_THAN:
                ope = ">";
                break;
            case LESS_THAN:
                ope = "<";
                break;
        }
        return ope;
    }

    public String text() {
        // Unmeasurable readings still show their bound prefix, for instance "<****" for a
        // LESS_THAN reading whose value is NaN.
        if (_value == null || _value.isNaN()) {
            return oper() + "****";
        } else {
            // For example a LESS_THAN period reads "<", then the three-digit engineering notation
            // of the value, then "s".
            return oper() + new EngineeringNotation(_value, 3).text() +  text(_unit);
        }

    }

    /**
     * Package-visible accessor used by the list constructor to check that all readings share a
     * subtype.
     */
    TimeMeasure_t time_measure() {
        return _time_type;
    }

    VoltMeasure_t volt_measure() {
        return _volt_type;
    }

    public Type_t type() {
        return _type;
    }

    /**
     * Dispatches on _type and then on the subtype; each case writes both _operator and _value so a
     * reading never mixes results.
     */
    private void compute() {
        switch (_type) {
            case VOLT:
                switch (_volt_type) {
                    case VMAX:
                        // The maximum is taken first and then discarded if the top of the trace
                        // was clipped, since a clipped peak is not the true one.
                        _value = max();
                        if (_volt_bound == VoltBoundaries_t.BOTH_REACHED
                            || _volt_bound == VoltBoundaries_t.V_MAX_REACHED) {
                            _value = Double.NaN;

                        }
                        // A trace wholly above or below the range gives no meaningful extreme at
                        // all.
                        if (_volt_bound == VoltBoundaries_t.ABOVE_VMAX
                                || _volt_bound == VoltBoundaries_t.BELOW_VMIN) {
                            _value = Double.NaN;

                        }
                        _operator = Operator_t.EQUAL;
                        break;

                    case VMIN:
                        _value = min();
                        if (_volt_bound == VoltBoundaries_t.BOTH_REACHED
                            || _volt_bound == VoltBoundaries_t.V_MIN_REACHED) {
                            _value = Double.NaN;

                        }
                        if (_volt_bound == VoltBoundaries_t.ABOVE_VMAX
                            || _volt_bound == VoltBoundaries_t.BELOW_VMIN) {
                            _value = Double.NaN;

                        }
                        _operator = Operator_t.EQUAL;
                        break;

                    case VPP:
                        _operator = Operator_t.EQUAL;
                        // Peak-to-peak needs both ends unclipped, so any boundary state other than
                        // NONE gives NaN; average and RMS below follow the same rule.
                        if (_volt_bound == VoltBoundaries_t.NONE) {
                            _value = max() - min();
                        } else {
                            _value = Double.NaN;
                        }
                        break;

                    case VAVG:
                        _operator = Operator_t.EQUAL;
                        if (_volt_bound == VoltBoundaries_t.NONE) {
                            _value = avg();
                        } else {
                            _value = Double.NaN;
                        }
                        break;

                    case VRMS:
                        _operator = Operator_t.EQUAL;
                        if (_volt_bound == VoltBoundaries_t.NONE) {
                            _value = rms();
                        } else {
                            _value = Double.NaN;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case TIME:
                switch (_time_type) {
                    case PERIOD:
                        // period() may return LESS_THAN with 5 sample spacings when the period is
                        // too short to resolve.
                        Pair<Operator_t, Double> pair = period();
                        _operator = pair.first;
                        _value = pair.second;
                        break;

                    // Inverting the period flips a bound. A period under 5 sample spacings
                    // (_delta_t) means the frequency is above the reciprocal of that.
                    case FREQ:
                        pair = period();
                        // Example: a period of 0.002 s gives 500 Hz; a NaN period stays NaN, since
                        // 1.0 / NaN is NaN.
                        _value = 1.0 / pair.second;
                        if (pair.first == Operator_t.LESS_THAN) {
                            _operator = Operator_t.MORE_THAN;
                        } else {
                            _operator = pair.first;
                        }
                        break;

                    case RISE_TIME:
                        // Rise and fall times are always EQUAL; an unresolved edge shows as NaN
                        // instead of a bound.
                        pair = rise_time();
                        _operator = pair.first;
                        _value = pair.second;
                        break;

                    case FALL_TIME:
                        pair = fall_time();
                        _operator = pair.first;
                        _value = pair.second;
                        break;

                    case WIDTH_POS:
                        // Widths and duty cycles come from the caches filled by the same period()
                        // scan.
                        pair = width_pos();
                        _operator = pair.first;
                        _value = pair.second;
                        break;

                    case WIDTH_NEG:
                        pair = width_neg();
                        _operator = pair.first;
                        _value = pair.second;
                        break;

                    case DUTY_POS:
                        pair = duty_pos();
                        _operator = pair.first;
                        _value = pair.second;
                        break;

                    case DUTY_NEG:
                        pair = duty_neg();
                        _operator = pair.first;
                        _value = pair.second;
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        // Set even when a default case left the initial 0.0 in _value.
        _computed = true;
    }

    public String text(Unit_t unit) {
        String u = "";
        // A null unit gives an empty suffix, as for a reading built from an empty list.
        if (unit == null) return u;
        switch (unit) {
            case UNIT_FPS:
                u = "fps";
                break;
            case UNIT_HERTZ:
                u = "Hz";
                break;
            case UNIT_PERCENT:
                u = "%";
                break;
            case UNIT_SECOND:
                u = "s";
                break;
            case UNIT_VOLT:
                u = "V";
                break;
        }
        return u;
    }

    /**
     * Linear interpolation between two (index, voltage) points, returning the fractional index
     * where the line reaches value. Example: points (4, 1.0) and (5, 3.0) with value 2.0 give dv
     * 2.0, dp 1 and 4 + 1.0 / 2.0 = 4.5. Any list size other than two returns null.
     */
    private Double accurate_cross(ArrayList<Pair<Integer, Double>> array, double value) {
        if (array.size() == 2) {
            double dv = array.get(1).second - array.get(0).second;
            float dp = array.get(1).first - array.get(0).first;
            return array.get(0).first + ((value - array.get(0).second) / (dv / dp));
        }
        return null;
    }

    /**
     * Voltage readings are always in volts; for time readings the unit follows the subtype:
     * seconds for durations, hertz for FREQ and percent for duty cycles.
     */
    private void compute_unit() {
        switch (_type) {
            case VOLT:
                _unit = Unit_t.UNIT_VOLT;
                break;
            case TIME:
                switch (_time_type) {
                    case PERIOD:
                    case RISE_TIME:
                    case FALL_TIME:
                    case WIDTH_POS:
                    case WIDTH_NEG:
                        _unit = Unit_t.UNIT_SECOND;
                        break;
                    case FREQ:
                        _unit = Unit_t.UNIT_HERTZ;
                        break;
                    case DUTY_POS:
                    case DUTY_NEG:
                        _unit = Unit_t.UNIT_PERCENT;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sorts the given list in place. Odd sizes return the middle entry; even sizes average the two
     * middle ones, e.g. 1, 2, 3, 4 gives (2 + 3) / 2 = 2.5; one entry returns itself and an empty
     * list returns 0.0.
     */
    private Double median(ArrayList<Double> va_in) {
        Collections.sort(va_in);
        if (va_in.size() >= 2) {
            if (!even(va_in.size())) {
                return va_in.get(va_in.size() / 2);
            } else {
                return (va_in.get((va_in.size() / 2) - 1) + va_in.get(va_in.size() / 2)) / 2.0;
            }
        } else if (va_in.size() == 1) {
            return va_in.get(0);
        } else {
            return 0.0;
        }
    }

    private boolean even(int value) {
        return (value % 2) == 0;
    }

    /**
     * A null array returns 0.0 without setting the flag, so a later call scans again.
     */
    private Double min() {
        if (!_min.first) {

            if (_array == null) {
                return 0.0;
            }
        double min = _array[1];
            // The loop visits every element, index 0 included, so the result is the true minimum;
            // the seed read needs at least two samples.
            for (double aValue : _array) {
                if (aValue < min) {
                    min = aValue;
                }
            }
            _min = Pair.create(true, min);
        }
        return _min.second;
    }

    /**
     * Same pattern as min(): a null array returns 0.0 uncached, otherwise every element is
     * compared and the result cached.
     */
    private Double max() {
        if (!_max.first) {
            if (_array == null) {
                return 0.0;
            }
            double max = _array[1];
            for (double aValue: _array) {
                if (aValue > max) {
                    max = aValue;
                }
            }
            _max = Pair.create(true, max);
        }
        return _max.second;
    }

    /**
     * Arithmetic mean of all samples; an empty array divides 0 by 0 and caches NaN.
     */
    private Double avg() {
        if (!_avg.first) {
            if (_array == null) {
                return 0.0;
            }
            double avg = 0;

            for (double aValue : _array) {
                avg = avg + aValue;
            }
            avg = avg / _array.length;
            _avg = Pair.create(true, avg);
        }
        return _avg.second;
    }

    /**
     * Square root of the mean of the squares: samples 3.0 and -3.0 give sqrt((9 + 9) / 2) = 3.0.
     */
    private Double rms() {
        if (!_rms.first) {
            if (_array == null) {
                return 0.0;
            }
            double sum = 0;
            for (double aValue : _array) {
                sum = sum + (aValue * aValue);
            }
            sum = Math.sqrt(sum / _array.length);
            _rms = Pair.create(true, sum);
        }
        return _rms.second;
    }

    /**
     * Finds the first three crossings of a threshold midway between the extremes and derives
     * period, duty cycles and pulse widths from their interpolated positions, caching all five
     * results together.
     */
    private Pair<Operator_t, Double> period() {
        if (!_period.first) {
            double middle_voltage = (max() + min()) / 2.0;
            // A tenth of the full-scale voltage of the current volt base: it is the minimum swing
            // for any timing result and sets the hysteresis step.
            float error_voltage = (float) (0.1 * VoltBases.instance()
                    .true_voltage_full_scale(_low.high().voltbase()));
            ArrayList<Double> data_points = new ArrayList<>();
            ArrayList<Boolean> slopes = new ArrayList<>();
            // After a rising crossing the threshold drops by a third of error_voltage and after a
            // falling one it rises by the same amount, so noise near the threshold is not counted
            // as a new edge. Example: a 10 V full scale gives error_voltage 1.0 V and a step of
            // about 0.33 V. With this shift, crossings alternate in direction.
            for (int i = 1; i < _array.length; i++) {
                Pair<Integer, Double> p1;
                Pair<Integer, Double> p2;
                ArrayList<Pair<Integer, Double>> candidates;
                if (_array[i - 1] <= middle_voltage && _array[i] > middle_voltage) {
                    candidates = new ArrayList<>();
                    p1 = Pair.create(i - 1, _array[i - 1]);
                    p2 = Pair.create(i, _array[i]);
                    candidates.add(p1);
                    candidates.add(p2);
                    data_points.add(accurate_cross(candidates, middle_voltage));
                    slopes.add(true);
                    middle_voltage -= (error_voltage / 3.0);
                } else if (_array[i - 1] > middle_voltage && _array[i] <= middle_voltage) {
                    candidates = new ArrayList<>();
                    p1 = Pair.create(i - 1, _array[i - 1]);
                    p2 = Pair.create(i, _array[i]);
                    candidates.add(p1);
                    candidates.add(p2);
                    data_points.add(accurate_cross(candidates, middle_voltage));
                    slopes.add(false);
                    middle_voltage += (error_voltage / 3.0);
                }
                // Three alternating crossings span one full cycle: the first and third share a
                // direction.
                if (data_points.size() == 3) {
                    break;
                }
            }
            Pair<Operator_t, Double> n_width_pos;
            Pair<Operator_t, Double> n_width_neg;
            Pair<Operator_t, Double> n_period;
            Pair<Operator_t, Double> n_duty_pos;
            Pair<Operator_t, Double> n_duty_neg;
            // Too few crossings or a swing smaller than error_voltage means no cycle can be
            // trusted, so period and duty are NaN.
            if (data_points.size() < 3 || (max() - min()) < error_voltage) {
                n_period = Pair.create(Operator_t.EQUAL, Double.NaN);
                n_duty_pos = Pair.create(Operator_t.EQUAL, Double.NaN);
                n_duty_neg = Pair.create(Operator_t.EQUAL, Double.NaN);
            } else {
                // The cycle must span more than 5 samples to be resolved as a value.
                if ((data_points.get(2) - data_points.get(0)) > 5.0) {
                    // Example: crossings at samples 10.0, 30.0 and 50.0 give a 40-sample period,
                    // multiplied by the time between samples to get seconds.
                    double period = (data_points.get(2) - data_points.get(0))
                            * _delta_t;

                    n_period = Pair.create(Operator_t.EQUAL, period);

                    // A rising first crossing means the segment between crossings 0 and 1 is high.
                    // Example: rising at 10, falling at 25, rising at 50 gives 15 * 100 / 40 =
                    // 37.5 % positive duty and 62.5 % negative.
                    if (slopes.get(0)) {
                        double width_positive = (data_points.get(1) - data_points.get(0)) * 100.0
                                / (data_points.get(2) - data_points.get(0));
                        double width_negative = 100.0 - width_positive;
                        n_duty_pos = Pair.create(Operator_t.EQUAL, width_positive);
                        n_duty_neg = Pair.create(Operator_t.EQUAL, width_negative);
                    } else {
                        double width_negative = (data_points.get(1) - data_points.get(0)) * 100.0
                                / (data_points.get(2) - data_points.get(0));
                        double width_positive = 100.0 - width_negative;
                        n_duty_pos = Pair.create(Operator_t.EQUAL, width_positive);
                        n_duty_neg = Pair.create(Operator_t.EQUAL, width_negative);
                    }

                } else {
                    // The value means "less than 5 sample spacings (_delta_t)". Duty is unknown in
                    // this case.
                    n_period = Pair.create(Operator_t.LESS_THAN,
                            5.0 * _delta_t);
                    n_duty_pos = Pair.create(Operator_t.EQUAL, Double.NaN);
                    n_duty_neg = Pair.create(Operator_t.EQUAL, Double.NaN);
                }
            }

            // Widths need only two crossings, so they can be known when the period is not.
            if (data_points.size() <= 1 || (max() - min()) < error_voltage) {
                n_width_pos = Pair.create(Operator_t.EQUAL, Double.NaN);
                n_width_neg = Pair.create(Operator_t.EQUAL, Double.NaN);
            } else {
                if (data_points.size() >= 2) {
                    n_width_pos = Pair.create(Operator_t.EQUAL, Double.NaN);
                    n_width_neg = Pair.create(Operator_t.EQUAL, Double.NaN);
                    if ((data_points.get(data_points.size() - 1) - data_points.get(0)) > 5.0) {
                        // Each segment is measured from one crossing to the next: after a rising
                        // crossing it is a high time, after a falling one a low time. Example:
                        // rising at 10, falling at 25, rising at 50 with _delta_t of 1e-6 give
                        // 15e-6 s positive and 25e-6 s negative width.
                        for (int i = 1; i < data_points.size(); i++) {
                            if (_width_pos.second == null && slopes.get(i - 1)) {
                                n_width_pos = Pair.create(Operator_t.EQUAL,
                                                        (data_points.get(i)
                                                                - data_points.get(i - 1))
                                                                * _delta_t);
                            } else if (_width_neg.second == null && !slopes.get(i - 1)) {
                                n_width_neg = Pair.create(Operator_t.EQUAL,
                                                        (data_points.get(i)
                                                                - data_points.get(i - 1))
                                                                * _delta_t);
                            }
                        }
                    }
                } else {
                    n_width_pos = Pair.create(Operator_t.EQUAL, Double.NaN);
                    n_width_neg = Pair.create(Operator_t.EQUAL, Double.NaN);
                }
            }

            // All five caches are marked computed together, so one scan serves period, duty and
            // width readers alike.
            _period = Pair.create(true, n_period);
            _duty_pos = Pair.create(true, n_duty_pos);
            _duty_neg = Pair.create(true, n_duty_neg);
            _width_pos = Pair.create(true, n_width_pos);
            _width_neg = Pair.create(true, n_width_neg);
        }

        return _period.second;
    }

    /**
     * Rise time is the interpolated time from the 10 % level to the 90 % level of the swing on the
     * first qualifying rising edge.
     */
    private Pair<Operator_t, Double> rise_time() {
        if (!_rise_time.first) {

            Pair<Operator_t, Double> n_rise_time = Pair.create(Operator_t.EQUAL, Double.NaN);

            float error = (float) (0.1 * VoltBases.instance()
                    .true_voltage_full_scale(_low.high().voltbase()));
            // Example: min 0 V and max 5 V put the levels at 0.5 V and 4.5 V.
            float from_error = (float) (0.1 * (max() - min()) + min());
            float to_error = (float) (0.9 * (max() - min()) + min());

            double p1;
            ArrayList<Pair<Integer, Double>> candidates;
            ArrayList<Double> crosses = new ArrayList<>();
            if ((max() - min()) > error) {
                // The scan starts at index 2 because an edge only counts after two samples at or
                // below the 10 % level; once found, the same iteration may already find the 90 %
                // crossing, and the first one ends the scan.
                for (int i = 2; i < _array.length; i++) {
                    if (crosses.size() == 0) {
                        if (_array[i - 2] <= from_error
                            && _array[i - 1] <= from_error
                            && _array[i] > from_error) {
                            p1 = from_error;

                            candidates = new ArrayList<>();
                            Pair<Integer, Double> point_before = Pair.create(i - 1, _array[i - 1]);
                            Pair<Integer, Double> point_after = Pair.create(i, _array[i]);
                            candidates.add(point_before);
                            candidates.add(point_after);
                            crosses.add(accurate_cross(candidates, p1));
                        }
                    }
                    if (crosses.size() == 1) {
                        if (_array[i - 1] <= to_error && _array[i] > to_error) {
                            p1 = to_error;
                            candidates = new ArrayList<>();
                            Pair<Integer, Double> point_before = Pair.create(i - 1, _array[i - 1]);
                            Pair<Integer, Double> point_after = Pair.create(i, _array[i]);
                            candidates.add(point_before);
                            candidates.add(point_after);
                            crosses.add(accurate_cross(candidates, p1));
                            break;
                        }
                    }
                }
                if (!crosses.isEmpty() && crosses.size() >= 2) {
                    double diff_crosses = crosses.get(1) - crosses.get(0);
                    // Fewer than 2 samples between the levels is too fast to resolve, so NaN.
                    // Example: crossings at 12.5 and 20.5 give 8 samples times _delta_t.
                    if (diff_crosses < 2.0) {
                        n_rise_time = Pair.create(Operator_t.EQUAL, Double.NaN);
                    } else {
                        n_rise_time = Pair.create(Operator_t.EQUAL,
                                (crosses.get(1) - crosses.get(0)) * _delta_t);
                    }
                } else {
                    n_rise_time = Pair.create(Operator_t.EQUAL, Double.NaN);
                }
            } else {
                n_rise_time = Pair.create(Operator_t.EQUAL, Double.NaN);
            }

            _rise_time = Pair.create(true, n_rise_time);
        }

        return _rise_time.second;
    }

    /**
     * Mirror of rise_time(): the falling edge must follow two samples at or above the 90 % level,
     * and the time runs from the 90 % crossing to the next 10 % crossing.
     */
    private Pair<Operator_t, Double> fall_time() {
        if (!_fall_time.first) {

            Pair<Operator_t, Double> n_fall_time = Pair.create(Operator_t.EQUAL, Double.NaN);

            float error = (float) (0.1 * VoltBases.instance()
                    .true_voltage_full_scale(_low.high().voltbase()));
            float from_error = (float) (0.1 * (max() - min()) + min());
            float to_error = (float) (0.9 * (max() - min()) + min());

            double p1;
            ArrayList<Pair<Integer, Double>> candidates;
            ArrayList<Double> crosses = new ArrayList<>();
            if ((max() - min()) > error) {
                for (int i = 2; i < _array.length; i++) {
                    if (crosses.size() == 0) {
                        if (_array[i - 2] >= to_error
                            && _array[i - 1] >= to_error
                            && _array[i] < to_error) {
                            p1 = to_error;
                            candidates = new ArrayList<>();
                            Pair<Integer, Double> point_before = Pair.create(i - 1, _array[i - 1]);
                            Pair<Integer, Double> point_after = Pair.create(i, _array[i]);
                            candidates.add(point_before);
                            candidates.add(point_after);
                            crosses.add(accurate_cross(candidates, p1));
                        }
                    }
                    if (crosses.size() == 1) {
                        if (_array[i - 1] >= from_error && _array[i] < from_error) {
                            p1 = from_error;

                            candidates = new ArrayList<>();
                            Pair<Integer, Double> point_before = Pair.create(i - 1, _array[i - 1]);
                            Pair<Integer, Double> point_after = Pair.create(i, _array[i]);
                            candidates.add(point_before);
                            candidates.add(point_after);
                            crosses.add(accurate_cross(candidates, p1));
                            break;
                        }
                    }
                }
                if (!crosses.isEmpty() && crosses.size() >= 2) {
                    double difference = crosses.get(1) - crosses.get(0);
                    // Under 2 samples between the levels is treated as unresolved and gives NaN.
                    if (difference < 2.0) {
                        n_fall_time = Pair.create(Operator_t.EQUAL, Double.NaN);
                    } else {
                        n_fall_time = Pair.create(Operator_t.EQUAL,
                                (crosses.get(1) - crosses.get(0)) * _delta_t);
                    }

                } else {
                    n_fall_time = Pair.create(Operator_t.EQUAL, Double.NaN);
                }
            } else {
                n_fall_time = Pair.create(Operator_t.EQUAL, Double.NaN);
            }

            _fall_time = Pair.create(true, n_fall_time);
        }

        return _fall_time.second;
    }

    /**
     * Duty and width getters run period() on first use and then return the cache it filled.
     */
    private Pair<Operator_t, Double> duty_pos() {
        if (!_duty_pos.first) {
            period();
        }
        return _duty_pos.second;
    }

    private Pair<Operator_t, Double> duty_neg() {
        if (!_duty_neg.first) {
            period();
        }
        return _duty_neg.second;
    }

    private Pair<Operator_t, Double> width_pos() {
        if (!_width_pos.first) {
            period();
        }
        return _width_pos.second;
    }

    private Pair<Operator_t, Double> width_neg() {
        if (!_width_pos.first) {
            period();
        }
        return _width_neg.second;
    }

    /**
     * Same text the display uses, so logging a reading shows its prefix, value and unit.
     */
    @Override
    public String toString() {
        return text();
    }

    /**
     * The computed flag and the shown result (unit, operator, value) are written to and read from
     * the parcel. Every other field of the recreated object is left at its default.
     */
    protected Measure(Parcel in) {
        _computed = in.readByte() != 0;
        // Fields are read in the order writeToParcel wrote them: flag byte, unit ordinal, operator
        // ordinal, value.
        _unit = Unit_t.values()[in.readInt()];
        _operator = Operator_t.values()[in.readInt()];
        _value = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the parcel constructor.
        dest.writeByte((byte) (_computed ? 1 : 0));
        dest.writeInt(_unit.ordinal());
        dest.writeInt(_operator.ordinal());
        dest.writeDouble(_value);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Parcelable needs this static factory to rebuild instances and arrays from a parcel.
     */
    public static final Creator<Measure> CREATOR = new Creator<Measure>() {
        @Override
        public Measure createFromParcel(Parcel in) {
            return new Measure(in);
        }

        @Override
        public Measure[] newArray(int size) {
            return new Measure[size];
        }
    };
}
