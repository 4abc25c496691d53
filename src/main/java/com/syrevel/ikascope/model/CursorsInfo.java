/*
 * Holds the two cursor positions of a waveform view, as voltages vA/vB and times tA/tB plus a
 * cursor mode, and derives their differences and the matching frequency. NaN marks an unset
 * position, and every derived value is NaN when an input it needs is NaN. Instances can be copied
 * with set() and passed through a Parcel.
 */
package com.syrevel.ikascope.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CursorsInfo implements Parcelable {

    public DataViewHelper.CursorMode_t mode;

    public double vA;
    public double vB;
    public double tA;
    public double tB;

    CursorsInfo() {
        // A new instance starts with cursors off and all four positions unset (NaN).
        reset();
    }

    public void reset() {
        mode = DataViewHelper.CursorMode_t.CURSOR_OFF;
        vA = Double.NaN;
        vB = Double.NaN;
        tA = Double.NaN;
        tB = Double.NaN;
    }

    public void set(CursorsInfo cf){
        mode = cf.mode;
        vA = cf.vA;
        vB = cf.vB;
        tA = cf.tA;
        tB = cf.tB;
    }

    /**
     * @return delta temporel entre les 2 curseurs
     */
    public double delta_t() {
        if (!Double.isNaN(tA) && !Double.isNaN(tB)) {
            // Absolute difference, independent of cursor order: tA = 3 and tB = 1 both give 2.
            return Math.max(tA, tB) - Math.min(tA, tB);
        }
        return Double.NaN;
    }

    /**
     * @return delta de tension entre les 2 curseurs
     */
    public double delta_v() {
        if (!Double.isNaN(vA) && !Double.isNaN(vB)) {
            return Math.max(vA, vB) - Math.min(vA, vB);
        }
        return Double.NaN;
    }

    public double freq() {
        double delta_t = delta_t();

        // A zero interval would divide by zero, so it also gives NaN; a delta of 0.002 gives 500.
        if (!Double.isNaN(delta_t) && delta_t != 0) {
            return 1 / delta_t;
        }
        return Double.NaN;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CursorsInfo that = (CursorsInfo) o;

        // Double.compare treats NaN as equal to NaN, so two reset instances compare equal, which
        // plain == on doubles would not.
        return Double.compare(that.vA, vA) == 0 && Double.compare(that.vB, vB) == 0 && Double.compare(that.tA, tA) == 0 && Double.compare(that.tB, tB) == 0 && mode == that.mode;
    }

    @Override
    public int hashCode() {
        int result = mode != null ? mode.hashCode() : 0;
        long temp;
        temp = Double.doubleToLongBits(vA);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(vB);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(tA);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(tB);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor below, which reads mode first and
        // then vA, vB, tA, tB.
        dest.writeParcelable(this.mode, flags);
        dest.writeDouble(this.vA);
        dest.writeDouble(this.vB);
        dest.writeDouble(this.tA);
        dest.writeDouble(this.tB);
    }

    protected CursorsInfo(Parcel in) {
        this.mode = in.readParcelable(DataViewHelper.CursorMode_t.class.getClassLoader());
        this.vA = in.readDouble();
        this.vB = in.readDouble();
        this.tA = in.readDouble();
        this.tB = in.readDouble();
    }

    public static final Parcelable.Creator<CursorsInfo> CREATOR = new Parcelable.Creator<CursorsInfo>() {
        @Override
        public CursorsInfo createFromParcel(Parcel source) {
            return new CursorsInfo(source);
        }

        @Override
        public CursorsInfo[] newArray(int size) {
            return new CursorsInfo[size];
        }
    };
}
