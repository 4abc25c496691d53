package com.syrevel.ikascope.view.opengl;

import android.graphics.PointF;
import android.graphics.RectF;

import com.syrevel.ikascope.tools.PointD;

/**
 * The view state types of the renderer: the pan and zoom transform, the pinch gesture data and the
 * areas in seconds (x) and volts (y).
 */
public class ScopeView {

    public enum Scale_Mode_t {
        SM_Hor,
        SM_Ver
    }

    /**
     * Pan offsets in seconds and volts, and zoom scales (1 is the widest base).
     */
    public static class transform {
        public double offset_x;
        public double offset_y;
        public double scale_x;
        public double scale_y;

        public transform() {
            reset();
        }

        public void reset() {
            this.offset_x = 0;
            this.offset_y = 0;
            this.scale_x = 1;
            this.scale_y = 1;
        }
    }

    /**
     * What a pinch gesture records when it starts: the reference finger line, the axis it scales,
     * the scale at that time and the value under the fingers' centre. Before the first pinch the
     * reference line has zero length.
     */
    public static class touch_scale_data {
        public boolean start;
        public boolean center_to_origin;
        public LineF lineFirst = new LineF(new PointF(), new PointF());
        public Scale_Mode_t mode = Scale_Mode_t.SM_Hor;
        public double scale_src;
        public double value_under_mouse_before;
    }

    /**
     * An area in seconds (left, right) and volts (bottom, top); top is above bottom.
     */
    public static class coordinate_data {
        public double left;
        public double right;
        public double bottom;
        public double top;

        public double t1() {
            return this.left;
        }

        public double t2() {
            return this.right;
        }

        public double v1() {
            return this.bottom;
        }

        public double v2() {
            return this.top;
        }

        public double horizontal_units() {
            // The result is negative when right lies left of left.
            return this.right - this.left;
        }

        public double vertical_units() {
            return this.top - this.bottom;
        }

        /**
         * The area as a RectF whose top holds the upper volt value, so top is above bottom here too.
         */
        public RectF rect() {
            // RectF takes left, top, right, bottom. With the larger volt value in top,
            // RectF.height() is negative for a non-empty area.
            return new RectF((float) this.left, (float) this.top, (float) this.right, (float) this.bottom);
        }

        /**
         * This is the inverse of rect(): top and bottom are copied as they are, with no swap.
         */
        public void fromRect(RectF rect) {
            this.left = rect.left;
            this.top = rect.top;
            this.right = rect.right;
            this.bottom = rect.bottom;
        }
    }

    /**
     * The visible area, the area that can be panned over, and the area of the captured trace.
     */
    public static class view_data {
        /**
         * Each area is its own object. Callers fill it in place rather than replace it.
         */
        public coordinate_data rect_visible = new coordinate_data();
        public coordinate_data total = new coordinate_data();
        public coordinate_data capture = new coordinate_data();
    }

    /**
     * A segment between two touch points, in screen pixels.
     */
    public static class LineF {
        private PointF p1;
        private PointF p2;

        public LineF(PointF p1, PointF p2) {
            // The points are stored, not copied, so translate also moves the caller's PointF
            // objects.
            this.p1 = p1;
            this.p2 = p2;
        }

        /**
         * The length is in screen pixels. It is 0 for the default line of a touch_scale_data.
         */
        public double length() {
            return Math.hypot(this.p2.x - this.p1.x, this.p2.y - this.p1.y);
        }

        public PointD center() {
            return new PointD((this.p1.x + this.p2.x) * 0.5, (this.p1.y + this.p2.y) * 0.5);
        }

        /**
         * Angle from the x axis in radians, between -PI and PI.
         */
        public double angle() {
            // atan2 takes y first. A segment pointing right gives 0, and one pointing down the
            // screen gives PI / 2.
            return Math.atan2(this.p2.y - this.p1.y, this.p2.x - this.p1.x);
        }

        public void translate(PointF d) {
            this.p1.offset(d.x, d.y);
            this.p2.offset(d.x, d.y);
        }
    }
}
