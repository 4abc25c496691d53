package com.syrevel.ikascope.view.opengl;

import android.content.Context;

import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.tools.PointD;

import java.util.ArrayList;

/**
 * The signal traces: each graph added becomes a polyline through its samples, in seconds from the
 * trigger and volts.
 */
public class SignalGL extends Line {

    public ArrayList<PointD> points;

    public SignalGL(Context context) {
        super(context);
        this.points = new ArrayList<>();
    }

    @Override
    public void clear() {
        super.clear();
        this.points.clear();
    }

    /**
     * Sample i sits at -t0 + i * delta_t seconds. Volts are held between min and max so the trace
     * stays inside that band.
     */
    public void addGraph(GraphData graph, double min, double max) {
        double[] volts = graph.formatted_data();
        double t0 = graph.t0();
        double delta_t = graph.delta_t();
        // previous starts at null for each graph, so two graphs are never joined by a segment.
        PointD previous = null;
        for (int i = 0; i < volts.length; i++) {
            // For example, with t0 = 1e-6 and delta_t = 5e-9, sample 2 sits at -0.99e-6 s.
            PointD point = new PointD(-t0 + i * delta_t, Math.max(min, Math.min(volts[i], max)));
            // The first sample only starts the polyline, so n samples give n - 1 segments.
            if (previous != null) {
                addVertices(previous.x, previous.y, point.x, point.y);
            }
            // points holds the held volts, the same values that are drawn.
            this.points.add(point);
            previous = point;
        }
    }

    /**
     * Number of signal points added since the last clear.
     */
    public int size() {
        return this.points.size();
    }
}
