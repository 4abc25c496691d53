package com.syrevel.ikascope.tools;

/**
 * A point in double precision, used for positions in seconds and volts.
 */
public class PointD {
    /**
     * Fields are public and mutable; anyone holding the point sees later changes.
     */
    public double x;
    public double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
