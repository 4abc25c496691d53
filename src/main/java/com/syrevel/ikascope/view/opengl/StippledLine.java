package com.syrevel.ikascope.view.opengl;

import android.content.Context;

/**
 * A dashed line: dashes of one length separated by gaps, both measured along the line in its own
 * units (seconds for a horizontal line, volts for a vertical one).
 */
public class StippledLine extends Line {

    public StippledLine(Context context) {
        super(context);
    }

    /**
     * Adds the dashes from (x1, y1) towards (x2, y2); the last dash stops at the end point. Without
     * a positive dash plus gap length no dash is added.
     */
    public void setLine(double x1, double y1, double x2, double y2, double dash, double gap) {
        double length = Math.hypot(x2 - x1, y2 - y1);
        double step = dash + gap;
        // The negated test also rejects a NaN dash or gap.
        if (!(step > 0)) {
            return;
        }
        // With a length of 0 these become NaN, but the loop below does not run, so no dash is
        // added.
        double ux = (x2 - x1) / length;
        double uy = (y2 - y1) / length;
        for (double pos = 0; pos < length; pos += step) {
            // For example, a length of 7 with dash 3 and gap 2 gives dashes 0 to 3 and 5 to 7, the
            // last one cut at the end.
            double end = Math.min(pos + dash, length);
            addVertices(x1 + ux * pos, y1 + uy * pos, x1 + ux * end, y1 + uy * end);
        }
    }
}
