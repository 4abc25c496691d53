/*
 * Renders an oscilloscope screen with OpenGL ES 2.0 and turns touch input into changes of that
 * view. Setters and gestures change the pan/zoom state in matrix or a ConfigurationHigh. They then
 * call constraintEvent, whose applyConstraint clamps scales, offsets and trigger level, derives
 * the pixel-to-unit factors, writes everything back into dvh and emits Bundle signals through
 * emit. On the GL thread, onDrawFrame runs compute to rebuild the background, grid, hatching,
 * origin markers, trigger, cursors, traces and touch rectangles from those values, then draws them
 * in a fixed layer order. Almost all of this shared state is read and written under the renderer's
 * own monitor. History mode swaps the shown data for a record's and keeps a snapshot to restore
 * afterwards.
 */
package com.syrevel.ikascope.view.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.activity.MainActivity;
import com.syrevel.ikascope.helper.FirebaseAnalyticsHelper;
import com.syrevel.ikascope.helper.HandedHelper;
import com.syrevel.ikascope.helper.SharedPreferencesHelper;
import com.syrevel.ikascope.helper.opengl.TextureHelper;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.lowlevel.scope.TimeBases;
import com.syrevel.ikascope.lowlevel.scope.VoltBases;
import com.syrevel.ikascope.lowlevel.superclass.SuperHandler;
import com.syrevel.ikascope.model.CursorsInfo;
import com.syrevel.ikascope.model.DataViewHelper;
import com.syrevel.ikascope.model.Record;
import com.syrevel.ikascope.tools.MyRect;
import com.syrevel.ikascope.tools.PointD;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer extends SuperHandler implements GLSurfaceView.Renderer {

    private static final String TAG = "GLRenderer";

    /**
     * Trace geometry; computeSignal rebuilds it each frame while holding this object's monitor
     * rather than the renderer's.
     */
    public SignalGL signals;
    /**
     * Average number of formatted points per drawn line, refreshed by computeSignal only while
     * performance info is enabled; atomic so another thread can read it.
     */
    public AtomicLong pointsToHandle;
    /**
     * Shared view state: stored configuration, cursors, lines, offsets and scales. previous_high
     * reads the configuration from here, and applyConstraint is what writes it back.
     */
    private final DataViewHelper dvh;
    /**
     * Snapshot of dvh plus the pan/zoom state, taken when history mode is switched on and restored
     * on leaving it if no loaded record replaces it.
     */
    private final DataViewHelper dvh_copy;
    /**
     * Held weakly; every context.get() here assumes the context is still reachable.
     */
    private WeakReference<Context> context;
    /**
     * Stays false until onSurfaceCreated has built the drawables; compute returns early before
     * that.
     */
    private boolean surfaceCreated;
    /**
     * Number of points actually handed to the GPU, set alongside pointsToHandle.
     */
    private AtomicLong pointsToRenderer;
    private IkaGLSurfaceView view;
    private int width;
    private int height;
    /**
     * Incremented once per drawn frame, read and reset by frame().
     */
    private AtomicLong frame;
    /**
     * Pan and zoom: offset_x/offset_y are the seconds and volts at the screen centre,
     * scale_x/scale_y the zoom factors. applyConstraint clamps them and copies them into dvh.
     */
    private ScopeView.transform matrix;
    /**
     * Current gesture, chosen by testTouch or touchScaledBegin and kept until up, cancel or a
     * pointer leaving.
     */
    private OscilloscopeTouch touchType;
    /**
     * Pinch state recorded at the start of a scale gesture and reused by every update of it.
     */
    private ScopeView.touch_scale_data to_touch_scale;
    /**
     * Lines currently drawn; replaced when new data arrives or the history record changes.
     */
    private ArrayList<GraphData> curr_lines;
    /**
     * rect_visible is the screen area in seconds and volts, total the span panning and cursors may
     * reach, capture the span of the captured data.
     */
    private ScopeView.view_data views;
    //Opengl ES Objects
    private Square gridBackground;
    private StippledLine timeOrigin, voltOrigin, triggerLine, cursorALine, cursorBLine, cursorABLine;
    private Line gridLines, diagonalsLines;
    private Cursor timeOriginTopCursor, timeOriginBottomCursor, voltOriginLeftCursor, voltOriginRightCursor;
    private Cursor triggerBigCursor, triggerSmallCursor, cursorABigCursor, cursorASmallCursor, cursorBBigCursor, cursorBSmallCursor;

    /**
     * Projection times view; the per-frame scratch matrix is this times ScaleMatrix.
     */
    private final float[] MVPMatrix = new float[16];
    private final float[] ProjectionMatrix = new float[16];
    private final float[] ViewMatrix = new float[16];
    /**
     * Maps seconds and volts to clip space so the visible rectangle fills it; rebuilt in
     * computeCoordinates.
     */
    private final float[] ScaleMatrix = new float[16];

    /**
     * GL texture names filled by initTextures; they stay valid only for the context that created
     * them.
     */
    private int texTimeOrigin;
    private int texVoltOrigin;
    private int texTriggerBig;
    private int texTriggerSmall;
    private int texCursorBig;
    private int texCursorSmall;
    private int texT;
    private int texA;
    private int texB;

    /**
     * Hit rectangles in screen pixels, origin at top-left (volts2y maps the top to 0).
     * computeBounds rebuilds them each frame, and they stay null until it has run once.
     */
    private MyRect dragBounds, timeLineBounds, voltageLineBounds, cursorABounds, cursorBBounds, triggerBounds;


    /**
     * Set in applyConstraint: dx_to_secs is seconds per pixel column and dy_to_volts volts per
     * pixel row; the other two are their reciprocals.
     */
    private double dx_to_secs, dy_to_volts, secs_to_dx, volts_to_dy;
    /**
     * Offsets in pixels for markers stacked along an edge. compute resets each one to 3 * size
     * every frame, and each off-screen marker placed on that edge adds bsize so the next sits
     * further in.
     */
    private double paddingBTop = 0;
    private double paddingBBottom = 0;
    private double paddingBLeft = 0;
    private double paddingBRight = 0;
    /**
     * History record in use and whether history mode is on; while on, live data is not appended
     * and the trigger level is read from the record.
     */
    private Record his_record;
    private boolean his_enable;
    /**
     * Capture timestamp last saved by on_probe_tip_click, used to skip saving the same capture
     * twice.
     */
    private long his_MSecsSinceEpoch;
    /**
     * Line widths in pixels passed to glLineWidth.
     */
    private float signalThickness;
    private float gridThickness;
    private float diagonalThickness;
    /**
     * Marker sizes and touch paddings converted from dp to pixels in the constructor.
     */
    private double bigCursorWidth;
    private double smallCursorWidth;
    private double paddingTouch;
    private double size;
    private double bsize;
    private double paddingLine;
    /**
     * True until the first onSurfaceChanged has seeded matrix from the stored configuration.
     */
    private boolean init_high = true;
    /**
     * Volatile because bitmap() sets it from another thread and onDrawFrame reads it on the GL
     * thread.
     */
    private volatile boolean save_bitmap;
    /**
     * Last touch position in pixels; NaN between gestures so the next move starts with a zero
     * delta.
     */
    private double mLastTouchX;
    private double mLastTouchY;
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * While true, the coordinate and constraint ranges ignore the live lines.
     */
    private boolean cap;

    /**
     * Builds only plain state: drawables need a current GL context, so onSurfaceCreated creates
     * them. Each size is a dp value turned into pixels with the display metrics; at a density of
     * 2, bigCursorWidth is 80 px and paddingLine 80 + 10 = 90 px.
     */
    GLRenderer(Context context, IkaGLSurfaceView view, DataViewHelper dvh) {
        this.context = new WeakReference<>(context);
        this.view = view;
        this.to_touch_scale = new ScopeView.touch_scale_data();
        this.curr_lines = new ArrayList<>();
        this.frame = new AtomicLong(0);
        this.dvh = dvh;
        this.dvh_copy = new DataViewHelper();
        this.matrix = new ScopeView.transform();
        this.views = new ScopeView.view_data();
        this.touchType = OscilloscopeTouch.none;
        this.his_enable = false;
        this.surfaceCreated = false;
        this.save_bitmap = false;
        this.cap = false;
        this.his_MSecsSinceEpoch = 0L;
        this.signalThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.75f, context.getResources().getDisplayMetrics());
        this.gridThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, context.getResources().getDisplayMetrics());
        this.diagonalThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context.getResources().getDisplayMetrics());
        this.bigCursorWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        this.smallCursorWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        this.paddingTouch = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        this.size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        this.bsize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        this.paddingLine = bigCursorWidth + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

        this.pointsToRenderer = new AtomicLong(0);
        this.pointsToHandle = new AtomicLong(0);

        this.init_high = true;
    }

    /**
     * Clamps value into [min, max] and maps NaN to min, so unset cursor values and offsets land in
     * range. bound(0, 5, 3) is 3 and bound(0, NaN, 3) is 0. If min exceeds max the result is min.
     */
    static double bound(double min, double value, double max) {
        if (Double.isNaN(value)) {
            return min;
        }
        return Math.max(min, Math.min(value, max));
    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    /**
     * Runs on the GL thread each time a context is created, so textures and every drawable are
     * rebuilt here. Depth, stencil and culling are turned off because everything is 2D and layered
     * purely by draw order.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.surfaceCreated = true;
        int color = ContextCompat.getColor(context.get(), R.color.colorBackground);
        // Color channels are 0..255 ints; GL wants 0..1 floats.
        GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);
        GLES20.glDepthMask(false);
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDepthFunc(GLES20.GL_EQUAL);
        // Textures are loaded first, while this context is current, and the drawables are built
        // afterwards.
        initTextures();

        // Black square that fills the capture rectangle, set in computeGrid.
        gridBackground = new Square();
        gridBackground.setColor(ContextCompat.getColor(context.get(), android.R.color.black));

        gridLines = new Line(context.get());
        gridLines.setColor(ContextCompat.getColor(context.get(), R.color.colorGridLines));

        diagonalsLines = new Line(context.get());
        diagonalsLines.setColor(ContextCompat.getColor(context.get(), R.color.colorGridLinesAlpha));

        timeOrigin = new StippledLine(context.get());
        timeOrigin.setColor(ContextCompat.getColor(context.get(), R.color.colorTime));

        timeOriginTopCursor = new Cursor(context.get());
        timeOriginTopCursor.setColor(ContextCompat.getColor(context.get(), R.color.colorTime));

        timeOriginBottomCursor = new Cursor(context.get());
        timeOriginBottomCursor.setColor(ContextCompat.getColor(context.get(), R.color.colorTime));

        voltOrigin = new StippledLine(context.get());
        voltOrigin.setColor(ContextCompat.getColor(context.get(), R.color.colorVoltage));

        voltOriginLeftCursor = new Cursor(context.get());
        voltOriginLeftCursor.setColor(ContextCompat.getColor(context.get(), R.color.colorVoltage));

        voltOriginRightCursor = new Cursor(context.get());
        voltOriginRightCursor.setColor(ContextCompat.getColor(context.get(), R.color.colorVoltage));

        triggerLine = new StippledLine(context.get());
        triggerLine.setColor(ContextCompat.getColor(context.get(), R.color.colorTrigger));

        triggerBigCursor = new Cursor(context.get());
        triggerBigCursor.setColor(ContextCompat.getColor(context.get(), R.color.colorTrigger));

        triggerSmallCursor = new Cursor(context.get());
        triggerSmallCursor.setColor(ContextCompat.getColor(context.get(), R.color.colorTrigger));

        // Cursors A and B and the line between them share the accent color; only their label
        // textures differ.
        cursorALine = new StippledLine(context.get());
        cursorALine.setColor(ContextCompat.getColor(context.get(), R.color.colorAccent));

        cursorABigCursor = new Cursor(context.get());
        cursorABigCursor.setColor(ContextCompat.getColor(context.get(), R.color.colorAccent));

        cursorASmallCursor = new Cursor(context.get());
        cursorASmallCursor.setColor(ContextCompat.getColor(context.get(), R.color.colorAccent));

        cursorBLine = new StippledLine(context.get());
        cursorBLine.setColor(ContextCompat.getColor(context.get(), R.color.colorAccent));

        cursorBBigCursor = new Cursor(context.get());
        cursorBBigCursor.setColor(ContextCompat.getColor(context.get(), R.color.colorAccent));

        cursorBSmallCursor = new Cursor(context.get());
        cursorBSmallCursor.setColor(ContextCompat.getColor(context.get(), R.color.colorAccent));

        cursorABLine = new StippledLine(context.get());
        cursorABLine.setColor(ContextCompat.getColor(context.get(), R.color.colorAccent));


        // Signal traces; public so other classes can reach the geometry directly.
        signals = new SignalGL(context.get());
        signals.setColor(ContextCompat.getColor(context.get(), R.color.colorVoltage));

    }

    /**
     * The pixel-to-unit factors depend on width and height, so the constraints are reapplied on
     * every size change. Only on the first call is matrix seeded from the stored configuration by
     * set_high.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        GLES20.glViewport(0, 0, w, h);
        this.width = w;
        this.height = h;
        if (this.init_high) {
            this.set_high(previous_high());
            this.init_high = false;
        }
        constraintEvent(previous_high(), true);
    }

    /**
     * Geometry and matrices are rebuilt and drawn under the renderer lock, so setters and touch
     * handling on other threads cannot change matrix or views halfway through a frame.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (this) {
            compute();
            // scratch = Projection × View × Scale, the transform applied to every drawable this
            // frame.
            float[] scratch = new float[16];

            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

            Matrix.multiplyMM(MVPMatrix, 0, ProjectionMatrix, 0, ViewMatrix, 0);

            Matrix.multiplyMM(scratch, 0, MVPMatrix, 0, ScaleMatrix, 0);

            // Depth testing is off, so each draw lands over the earlier ones: hatching first, then
            // the background square, grid, origin markers, traces, cursors and finally the trigger
            // on top.
            GLES20.glLineWidth(diagonalThickness);
            diagonalsLines.draw(scratch);
            gridBackground.draw(scratch);
            gridLines.draw(scratch);

            GLES20.glLineWidth(gridThickness);
            timeOrigin.draw(scratch);
            timeOriginTopCursor.draw(scratch, texTimeOrigin);
            timeOriginBottomCursor.draw(scratch, texTimeOrigin);
            voltOrigin.draw(scratch);
            voltOriginLeftCursor.draw(scratch, texVoltOrigin);
            voltOriginRightCursor.draw(scratch, texVoltOrigin);

            GLES20.glLineWidth(signalThickness);
            signals.draw(scratch);

            GLES20.glLineWidth(gridThickness);
            // Cursor lines and markers are drawn only while a cursor mode is on; their geometry is
            // still rebuilt each frame.
            if (dvh.cursors().mode != DataViewHelper.CursorMode_t.CURSOR_OFF) {
                cursorALine.draw(scratch);
                cursorBLine.draw(scratch);
                cursorABLine.draw(scratch);
                cursorABigCursor.draw(scratch, texCursorBig, texA);
                cursorASmallCursor.draw(scratch, texCursorSmall);
                cursorBBigCursor.draw(scratch, texCursorBig, texB);
                cursorBSmallCursor.draw(scratch, texCursorSmall);
            }

            triggerLine.draw(scratch);
            triggerBigCursor.draw(scratch, texTriggerBig, texT);
            triggerSmallCursor.draw(scratch, texTriggerSmall);
        }

        // Counted outside the lock; frame() may read and reset it from another thread.
        this.frame.getAndIncrement();

        // The capture happens after the draw block so the read-back contains the full frame; the
        // flag is cleared before savePixels, so a request made meanwhile is kept for the next frame.
        if (this.save_bitmap) {
            this.save_bitmap = false;
            this.savePixels();
        }
    }

    /**
     * Returns the frames drawn since the previous call and resets the count to zero, so calling it
     * at a fixed interval yields a frame rate.
     */
    public long frame() {
        return this.frame.getAndSet(0);
    }

    /**
     * glGenerateMipmap builds mipmaps for whatever texture is bound to GL_TEXTURE_2D, so each call
     * directly follows the load it belongs to. The last three textures are text labels: the
     * trigger label in the accent color, A and B in black.
     */
    private void initTextures() {
        /*CURSOR*/
        texTimeOrigin = TextureHelper.loadTexture(context.get(), R.drawable.cursor_small_time_square);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        texVoltOrigin = TextureHelper.loadTexture(context.get(), R.drawable.cursor_small_voltage_square);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        texTriggerBig = TextureHelper.loadTexture(context.get(), R.drawable.cursor_trigger_square);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        texTriggerSmall = TextureHelper.loadTexture(context.get(), R.drawable.cursor_small_trigger_square);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        texCursorBig = TextureHelper.loadTexture(context.get(), R.drawable.cursor_white_square);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        texCursorSmall = TextureHelper.loadTexture(context.get(), R.drawable.cursor_small_white_square);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

        /*TEXT*/
        texT = TextureHelper.loadTexture(context.get(), context.get().getString(R.string.trigger), ContextCompat.getColor(context.get(), R.color.colorAccent));
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        texA = TextureHelper.loadTexture(context.get(), context.get().getString(R.string.cursor_a), ContextCompat.getColor(context.get(), android.R.color.black));
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        texB = TextureHelper.loadTexture(context.get(), context.get().getString(R.string.cursor_b), ContextCompat.getColor(context.get(), android.R.color.black));
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    }

    /**
     * The order is required. computeCoordinates sets rect_visible, capture, total and the matrices
     * that every later step reads, and the paddings must be reset before the origin, trigger and
     * cursor steps add to them. That order also decides which off-screen marker sits nearest its
     * edge. computeBounds comes after computeCursors because the latter may initialise or clamp
     * the cursor values.
     */
    private synchronized void compute() {
        if (!this.surfaceCreated) {
            return;
        }

        this.paddingBTop = 3 * this.size;
        this.paddingBBottom = 3 * this.size;
        this.paddingBLeft = 3 * this.size;
        this.paddingBRight = 3 * this.size;
        ConfigurationHigh high = this.previous_high();
        // A shallow copy: the GraphData objects themselves are shared with curr_lines.
        ArrayList<GraphData> dlines = new ArrayList<>();
        dlines.addAll(this.curr_lines); //In order to not affect the copied objects

        this.computeCoordinates(high, dlines);

        this.computeDiagonals(dlines);

        this.computeGrid(high);

        this.computeTimeOrigin();

        this.computeVoltageOrigin();

        this.computeTrigger(high);

        this.computeCursors(dlines);

        this.computeBounds(high);

        this.computeSignal(dlines);

    }

    /**
     * Visible rectangle = screen size × units per pixel around the offset. With width 1000 px,
     * dx_to_secs 1e-5 and offset_x 0.002, the half width is 0.005 s, giving left -0.003 and right
     * 0.007.
     */
    private void computeCoordinates(ConfigurationHigh high, ArrayList<GraphData> lines) {
        synchronized (this) {
            double half_visible_width = (dx_to_secs) * (double) (this.width()) * 0.5f;
            double left_visible = -half_visible_width + this.matrix.offset_x;
            double right_visible = half_visible_width + this.matrix.offset_x;
            double half_visible_height = (dy_to_volts) * (double) (this.height()) * 0.5f;
            double bottom_visible = -half_visible_height + this.matrix.offset_y;
            double top_visible = half_visible_height + this.matrix.offset_y;

            this.views.rect_visible.left = left_visible;
            this.views.rect_visible.right = right_visible;
            this.views.rect_visible.bottom = bottom_visible;
            this.views.rect_visible.top = top_visible;

            // total is the span the view may pan over: the base's pixel extent in units, widened
            // by the configuration's min/max offsets.
            double width = this.width_for(high.timebase(), this.width(), this.matrix.scale_x);
            double height = this.height_for(high.voltbase(), this.height(), this.matrix.scale_y);
            double left = -(dx_to_secs) * 0.5f * width + high.offset_horizontal_min();
            double right = (dx_to_secs) * 0.5f * width + high.offset_horizontal_max();
            double bottom = -(dy_to_volts) * 0.5f * height + high.offset_vertical_min();
            double top = (dy_to_volts) * 0.5f * height + high.offset_vertical_max();
            // With live data and no capture running, total also reaches from the data's start to
            // its end plus one screen width on each side.
            if (!this.curr_lines.isEmpty() && !this.cap) {
                ConfigurationHigh curr_high = this.curr_lines.get(0).high();
                double left_lines = -this.curr_lines.get(0).t0() - this.width() * (dx_to_secs);
                double right_lines = -this.curr_lines.get(0).t0() + this.curr_lines.get(0).total_t() + this.width() * (dx_to_secs);
                left = Math.min(left, left_lines);
                right = Math.max(right, right_lines);
                bottom = Math.min(bottom, -(dy_to_volts) * (double) (this.height()) * 0.5f + curr_high.offset_vertical_min());
                top = Math.max(top, (dy_to_volts) * (double) (this.height()) * 0.5f + curr_high.offset_vertical_max());
            }

            this.views.total.left = left;
            this.views.total.right = right;
            this.views.total.bottom = bottom;
            this.views.total.top = top;

            // capture defaults to the visible rectangle. With data, it becomes the first line's
            // time span [-t0, -t0 + total_t] and the full height of its volt base, centred on
            // minus its vertical offset.
            this.views.capture = new ScopeView.coordinate_data();
            this.views.capture.fromRect(this.views.rect_visible.rect());
            if (!lines.isEmpty()) {
                ConfigurationHigh curr_high = lines.get(0).low().high();
                double volts = VoltBases.instance().volt_tot(curr_high.voltbase());
                double l = -lines.get(0).t0();
                double r = l + lines.get(0).total_t();
                double b = -volts * 0.5f - curr_high.offset_vertical();
                double t = volts * 0.5f - curr_high.offset_vertical();
                this.views.capture.left = l;
                this.views.capture.right = r;
                this.views.capture.bottom = b;
                this.views.capture.top = t;
            }

            /*Matrix*/
            //Creamos la matriz de vista
            Matrix.setIdentityM(this.ViewMatrix, 0);
            //Creamos la matriz de proyección
            Matrix.setIdentityM(this.ProjectionMatrix, 0);
            //Creamos la matriz de zoom
            Matrix.setIdentityM(this.ScaleMatrix, 0);

            //Configuramos la matriz de vista
            Matrix.setLookAtM(this.ViewMatrix, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0);

            //Configuramos la matriz de proyección
            Matrix.orthoM(this.ProjectionMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, -1.0f, 1.0f);

            //Rellenamos la matriz de zoom
            Matrix.scaleM(this.ScaleMatrix, 0, (float) (1.0f / this.views.rect_visible.horizontal_units() * 2.0f), (float) (1.0f / this.views.rect_visible.vertical_units() * 2.0f), 1.0f);


            //Desplaza la visualización para colocarla en el origen
            Matrix.translateM(this.ScaleMatrix, 0, -this.views.rect_visible.rect().centerX(), -this.views.rect_visible.rect().centerY(), 0.0f);
        }
    }

    /**
     * Hatching is built only when data exists, with one line every 1/24 of the screen width in
     * seconds. units_y is the visible height converted pixels → volts → pixels → seconds, so each
     * line rises as many pixels as it runs and sits at 45° on screen.
     */
    private synchronized void computeDiagonals(ArrayList<GraphData> lines) {
        this.diagonalsLines.clear();

        if (!lines.isEmpty()) {
            double space_x = width() / 24.0f * dx_to_secs;
            double units_y = volts_to_dy * views.rect_visible.vertical_units() * dx_to_secs;
            // Starts one spacing before the left edge, aligned to the spacing, and extends to one
            // spacing past the right. The loop also starts units_y earlier, so lines whose top end
            // is visible but whose bottom starts off the left edge are still drawn.
            double ini_x = (Math.floor(views.rect_visible.left / space_x) - 1) * space_x;
            double end_x = (Math.floor(views.rect_visible.right / space_x) + 1) * space_x;
            double ini_y = views.rect_visible.bottom, end_y = views.rect_visible.top;
            for (double x = ini_x - units_y; x < end_x; x += space_x) {
                diagonalsLines.addVertices(x + units_y, end_y, x, ini_y);
            }
            diagonalsLines.prepare();
        }
    }

    /**
     * The background takes the capture rectangle, and grid lines fall on multiples of one division
     * inside it. With t1 = -0.0035 and a 0.001 division, floor gives -0.004; that is below t1, so
     * the first line is at -0.003.
     */
    private synchronized void computeGrid(ConfigurationHigh high) {
        this.gridBackground.setRect(views.capture.rect());
        gridLines.clear();
        double space_x = TimeBases.instance().time(high.timebase());
        double ini_x = Math.floor(views.capture.t1() / space_x) * space_x, end_x = views.capture.t2();
        if (ini_x < views.capture.t1()) ini_x += space_x;
        for (double x = ini_x; x < end_x; x += space_x) {
            // The column at time 0 is skipped and left to the time-origin line.
            if (x != 0) {
                gridLines.addVertices((float) x, (float) views.capture.v1(), (float) x, (float) views.capture.v2());
            }
        }
        double space_y = VoltBases.instance().volt(high.voltbase());
        double ini_y = Math.floor(views.capture.v1() / space_y) * space_y, end_y = views.capture.v2();
        if (ini_y < views.capture.v1()) ini_y += space_y;
        // Horizontal lines include the top edge (<=); vertical lines stop before t2 (<).
        for (double y = ini_y; y <= end_y; y += space_y) {
            gridLines.addVertices((float) views.capture.t1(), (float) y, (float) views.capture.t2(), (float) y);
        }
        gridLines.prepare();
    }

    /**
     * With retinal persistence every kept line is overlaid and count becomes the average points
     * per line; otherwise only the first line is drawn. With no lines the trace is simply left
     * empty.
     */
    private void computeSignal(ArrayList<GraphData> lines) {
        synchronized (signals) {
            double bottom = views.rect_visible.v1();
            double top = views.rect_visible.v2();
            long count = 0;
            signals.clear();
            // In history mode the bottom limit is raised by a dimension (already in pixels) converted
            // to volts before the signal is built.
            if (is_history())
                bottom += context.get().getResources().getDimension(R.dimen.historic_square_width) * dy_to_volts;
            if (SharedPreferencesHelper.getRetinalPersistence(context.get())) {
                for (GraphData line : lines) {
                    count += line.formatted_data().length;
                    signals.addGraph(line, bottom, top);
                }
                if (!lines.isEmpty()) {
                    count /= (long) lines.size();
                }
            } else {
                if (!lines.isEmpty()) {
                    signals.addGraph(lines.get(0), bottom, top);
                    count = lines.get(0).formatted_data().length;
                }
            }
            signals.prepare();
            //performance
            if (SharedPreferencesHelper.isInfoPerformancesEnable(context.get())) {
                pointsToRenderer.set(signals.points.size());
                pointsToHandle.set(count);
            }
        }
    }

    /**
     * Time-origin markers. If 0 s is inside the view, a stippled vertical line is drawn with
     * markers at its top and bottom. If the origin is off the left or right side, one marker sits
     * at that edge, stacked down from the top. If an edge is exactly 0 s, no branch matches and
     * nothing is drawn.
     */
    private synchronized void computeTimeOrigin() {
        timeOrigin.clear();
        timeOriginTopCursor.clear();
        timeOriginBottomCursor.clear();

        if (views.rect_visible.t1() < 0 && 0 < views.rect_visible.t2()) {
            // The dash lengths are 20 px converted into volts, the unit along this vertical line,
            // so on screen they stay the same whatever the zoom.
            timeOrigin.setLine(0, views.rect_visible.v1(), 0, views.rect_visible.v2(), 20 * dy_to_volts, 20 * dy_to_volts);


            // Markers are smallCursorWidth wide and centred on x = 0; each axis is converted with
            // its own factor so they stay square in pixels.
            timeOriginTopCursor.setPositions(new PointD(-(smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v2()), new PointD((smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v2() - (smallCursorWidth * dy_to_volts)), Cursor.POSITION.TOP);
            timeOriginBottomCursor.setPositions(new PointD(-(smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v1()), new PointD((smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v1() + (smallCursorWidth * dy_to_volts)), Cursor.POSITION.BOTTOM);
        } else if (0 < views.rect_visible.t1()) {
            double y = views.rect_visible.v2() - (paddingBLeft * dy_to_volts);
            timeOriginTopCursor.setPositions(new PointD(views.rect_visible.t1(), y + (smallCursorWidth / 2) * dy_to_volts), new PointD(views.rect_visible.t1() + (smallCursorWidth * dx_to_secs), y - (smallCursorWidth / 2) * dy_to_volts), Cursor.POSITION.RIGHT);
            paddingBLeft += bsize;
        } else if (views.rect_visible.t2() < 0) {
            double y = views.rect_visible.v2() - (paddingBRight * dy_to_volts);
            timeOriginTopCursor.setPositions(new PointD(views.rect_visible.t2() - (smallCursorWidth * dx_to_secs), y - (smallCursorWidth / 2) * dy_to_volts), new PointD(views.rect_visible.t2(), y + (smallCursorWidth / 2) * dy_to_volts), Cursor.POSITION.LEFT);
            paddingBRight += bsize;
        }
        timeOrigin.prepare();
        timeOriginTopCursor.prepare();
        timeOriginBottomCursor.prepare();
    }

    /**
     * Voltage-origin markers. Inside the view, a stippled horizontal line at 0 V gets a marker at
     * each side. Off the bottom or top, a single marker goes on that edge, inset from the right
     * (or from the left when left-handed) by the stacking padding.
     */
    private synchronized void computeVoltageOrigin() {
        voltOrigin.clear();
        voltOriginLeftCursor.clear();
        voltOriginRightCursor.clear();
        if (0 > views.rect_visible.v1() && 0 < views.rect_visible.v2()) {
            voltOrigin.setLine(views.rect_visible.t1(), 0, views.rect_visible.t2(), 0, 20 * dx_to_secs, 20 * dx_to_secs);
            voltOriginLeftCursor.setPositions(new PointD(views.rect_visible.t1(), (smallCursorWidth / 2) * dy_to_volts), new PointD(views.rect_visible.t1() + (smallCursorWidth * dx_to_secs), -(smallCursorWidth / 2) * dy_to_volts), Cursor.POSITION.LEFT);
            voltOriginRightCursor.setPositions(new PointD(views.rect_visible.t2() - (smallCursorWidth * dx_to_secs), (smallCursorWidth / 2) * dy_to_volts), new PointD(views.rect_visible.t2(), -(smallCursorWidth / 2) * dy_to_volts), Cursor.POSITION.RIGHT);
        } else if (0 < views.rect_visible.v1()) {
            double x;
            if (HandedHelper.isLeftHanded()) {
                x = views.rect_visible.t1() + (paddingBBottom * dx_to_secs);
            } else {
                x = views.rect_visible.t2() - (paddingBBottom * dx_to_secs);
            }
            // Below the view the right-side marker object is used; above it, the left-side one.
            voltOriginRightCursor.setPositions(new PointD(x - (smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v1() + (smallCursorWidth * dy_to_volts)), new PointD(x + (smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v1()), Cursor.POSITION.BOTTOM);
            paddingBBottom += bsize;
        } else if (0 > views.rect_visible.v2()) {
            double x;
            if (HandedHelper.isLeftHanded()) {
                x = views.rect_visible.t1() + (paddingBTop * dx_to_secs);
            } else {
                x = views.rect_visible.t2() - (paddingBTop * dx_to_secs);
            }
            voltOriginLeftCursor.setPositions(new PointD(x - (smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v2() - (smallCursorWidth * dy_to_volts)), new PointD(x + (smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v2()), Cursor.POSITION.TOP);
            paddingBTop += bsize;
        }
        voltOrigin.prepare();
        voltOriginLeftCursor.prepare();
        voltOriginRightCursor.prepare();
    }

    /**
     * Trigger level comes from the configuration, or from the record's first line while in
     * history. Inside the view: a stippled line with the big labelled marker on the handed side
     * and the small one opposite. Off-view markers are placed only in history, since live levels
     * are kept inside the view by applyConstraint.
     */
    private synchronized void computeTrigger(ConfigurationHigh high) {
        triggerLine.clear();
        triggerBigCursor.clear();
        triggerSmallCursor.clear();
        double trigger_lvl = high.trigger_level();
        if (his_enable) {
            trigger_lvl = his_record.dataViewHelper().lines_high(high, 0).trigger_level();
        }
        if (trigger_lvl > views.rect_visible.v1()
                && trigger_lvl < views.rect_visible.v2()) {
            // 50 px and 20 px lengths converted into seconds, the unit along this horizontal line.
            triggerLine.setLine(views.rect_visible.t1(), trigger_lvl, views.rect_visible.t2(), trigger_lvl, 50 * dx_to_secs, 20 * dx_to_secs);


            if (HandedHelper.isLeftHanded()) {
                triggerBigCursor.setPositions(new PointD(views.rect_visible.t1(), trigger_lvl + (bigCursorWidth / 2) * dy_to_volts), new PointD(views.rect_visible.t1() + (bigCursorWidth * dx_to_secs), trigger_lvl - (bigCursorWidth / 2) * dy_to_volts), Cursor.POSITION.LEFT);
                triggerSmallCursor.setPositions(new PointD(views.rect_visible.t2() - (smallCursorWidth * dx_to_secs), trigger_lvl - (smallCursorWidth / 2) * dy_to_volts), new PointD(views.rect_visible.t2(), trigger_lvl + (smallCursorWidth / 2) * dy_to_volts), Cursor.POSITION.RIGHT);
            } else {
                triggerBigCursor.setPositions(new PointD(views.rect_visible.t2() - (bigCursorWidth * dx_to_secs), trigger_lvl - (bigCursorWidth / 2) * dy_to_volts), new PointD(views.rect_visible.t2(), trigger_lvl + (bigCursorWidth / 2) * dy_to_volts), Cursor.POSITION.RIGHT);
                triggerSmallCursor.setPositions(new PointD(views.rect_visible.t1(), trigger_lvl + (smallCursorWidth / 2) * dy_to_volts), new PointD(views.rect_visible.t1() + (smallCursorWidth * dx_to_secs), trigger_lvl - (smallCursorWidth / 2) * dy_to_volts), Cursor.POSITION.LEFT);
            }

        } else if (his_enable) {
            if (trigger_lvl < views.rect_visible.v1()) {
                double x;
                if (HandedHelper.isLeftHanded()) {
                    x = views.rect_visible.t1() + (paddingBBottom * dx_to_secs);
                } else {
                    x = views.rect_visible.t2() - (paddingBBottom * dx_to_secs);
                }
                triggerSmallCursor.setPositions(new PointD(x - (smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v1() + (smallCursorWidth * dy_to_volts)), new PointD(x + (smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v1()), Cursor.POSITION.BOTTOM);
                paddingBBottom += bsize;
            } else if (trigger_lvl > views.rect_visible.v2()) {
                double x;
                if (HandedHelper.isLeftHanded()) {
                    x = views.rect_visible.t1() + (paddingBTop * dx_to_secs);
                } else {
                    x = views.rect_visible.t2() - (paddingBTop * dx_to_secs);
                }
                triggerSmallCursor.setPositions(new PointD(x - (smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v2() - (smallCursorWidth * dy_to_volts)), new PointD(x + (smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v2()), Cursor.POSITION.TOP);
                paddingBTop += bsize;
            }

        }
        triggerLine.prepare();
        triggerBigCursor.prepare();
        triggerSmallCursor.prepare();
    }

    /**
     * A NaN cursor pair is first placed at minus and plus one division of the current base. Then
     * the markers are built, which may clamp the values. The result is compared with what dvh now
     * reports; only on a difference is it stored and CURSORS_INFO_CHANGED emitted.
     */
    private void computeCursors(ArrayList<GraphData> lines) {
        synchronized (this) {
            cursorALine.clear();
            cursorABigCursor.clear();
            cursorASmallCursor.clear();

            cursorBLine.clear();
            cursorBBigCursor.clear();
            cursorBSmallCursor.clear();

            cursorABLine.clear();
            CursorsInfo cursors = dvh.cursors();
            switch (cursors.mode) {
                case CURSOR_TIME:
                    if (Double.isNaN(cursors.tA) || Double.isNaN(cursors.tB)) {
                        cursors.tA = -TimeBases.instance().time(dvh.high().timebase());
                        cursors.tB = TimeBases.instance().time(dvh.high().timebase());
                    }
                    break;
                case CURSOR_VOLTAGE:
                    if (Double.isNaN(cursors.vA) || Double.isNaN(cursors.vB)) {
                        cursors.vA = -VoltBases.instance().volt(dvh.high().voltbase());
                        cursors.vB = VoltBases.instance().volt(dvh.high().voltbase());
                    }
                    break;
            }

            switch (cursors.mode) {
                case CURSOR_TIME:
                    computeCursorsTimes(lines, cursors);
                    break;
                case CURSOR_VOLTAGE:
                    computeCursorsVoltages(lines, cursors);
                    break;
            }

            boolean signal = false;
            // Reentrant: this thread already holds the renderer lock.
            synchronized (this) {
                signal = !dvh.cursors().equals(cursors);
                if (signal) {
                    this.dvh.setCursorsInfo(cursors);
                }
            }

            if (signal) {
                this.cursorsInfoChanged(cursors);
            }
        }
    }

    /**
     * Builds one time cursor. Inside the view it gets a full-height line, a big marker hanging
     * from the top and a small one at the bottom. Off the left or right it gets only a small
     * marker on that edge, stacked with the other edge markers. The line and big marker stay empty
     * then, having been cleared in computeCursors.
     */
    private synchronized void computeCursorTime(Cursor cursorBig, Cursor cursorSmall, StippledLine lineCursor, double cursor) {
        if (views.rect_visible.t1() < cursor && cursor < views.rect_visible.t2()) {
            lineCursor.setLine(cursor, views.rect_visible.v1(), cursor, views.rect_visible.v2(), 50 * dy_to_volts, 20 * dy_to_volts);

            cursorBig.setPositions(new PointD(-(bigCursorWidth / 2) * dx_to_secs + cursor, views.rect_visible.v2()), new PointD((bigCursorWidth / 2) * dx_to_secs + cursor, views.rect_visible.v2() - (bigCursorWidth * dy_to_volts)), Cursor.POSITION.TOP);
            cursorSmall.setPositions(new PointD(-(smallCursorWidth / 2) * dx_to_secs + cursor, views.rect_visible.v1()), new PointD((smallCursorWidth / 2) * dx_to_secs + cursor, views.rect_visible.v1() + (smallCursorWidth * dy_to_volts)), Cursor.POSITION.BOTTOM);
        } else if (cursor < views.rect_visible.t1()) {
            double y = views.rect_visible.v2() - (paddingBLeft * dy_to_volts);
            cursorSmall.setPositions(new PointD(views.rect_visible.t1(), y + (smallCursorWidth / 2) * dy_to_volts), new PointD(views.rect_visible.t1() + (smallCursorWidth * dx_to_secs), y - (smallCursorWidth / 2) * dy_to_volts), Cursor.POSITION.RIGHT);
            paddingBLeft += bsize;
        } else if (views.rect_visible.t2() < cursor) {
            double y = views.rect_visible.v2() - (paddingBRight * dy_to_volts);
            cursorSmall.setPositions(new PointD(views.rect_visible.t2() - (smallCursorWidth * dx_to_secs), y - (smallCursorWidth / 2) * dy_to_volts), new PointD(views.rect_visible.t2(), y + (smallCursorWidth / 2) * dy_to_volts), Cursor.POSITION.LEFT);
            paddingBRight += bsize;
        }
    }

    /**
     * Cursors are clamped to total when there is no data, otherwise to the capture span; with
     * capture t1 = -0.005 and t2 = 0.005, tA = 0.008 becomes 0.005.
     */
    private synchronized void computeCursorsTimes(ArrayList<GraphData> lines, CursorsInfo cursors) {
        ScopeView.coordinate_data c = lines.isEmpty() ? views.total : views.capture;
        cursors.tA = bound(c.t1(), cursors.tA, c.t2());
        cursors.tB = bound(c.t1(), cursors.tB, c.t2());
        computeCursorTime(cursorABigCursor, cursorASmallCursor, cursorALine, cursors.tA);
        computeCursorTime(cursorBBigCursor, cursorBSmallCursor, cursorBLine, cursors.tB);
        // The A–B line is drawn bigCursorWidth + paddingLine pixels below the top, the same row
        // computeBounds uses for timeLineBounds, so dragging it hits what is drawn.
        cursorABLine.setLine(cursors.tA, views.rect_visible.v2() - (paddingLine + bigCursorWidth) * dy_to_volts, cursors.tB, views.rect_visible.v2() - (paddingLine + bigCursorWidth) * dy_to_volts, 50 * dx_to_secs, 20 * dx_to_secs);
        cursorALine.prepare();
        cursorBLine.prepare();
        cursorABLine.prepare();
        cursorABigCursor.prepare();
        cursorASmallCursor.prepare();
        cursorBBigCursor.prepare();
        cursorBSmallCursor.prepare();
    }

    /**
     * Builds one voltage cursor. Inside the view it gets a full-width line, with the big marker on
     * the handed side and the small one opposite. Below or above it gets only a small marker on
     * that edge, inset by the stacking padding.
     */
    private synchronized void computeCursorVoltage(Cursor cursorBig, Cursor cursorSmall, StippledLine lineCursor, double cursor) {
        if (views.rect_visible.v1() < cursor && cursor < views.rect_visible.v2()) {
            lineCursor.setLine(views.rect_visible.t1(), cursor, views.rect_visible.t2(), cursor, 50 * dx_to_secs, 20 * dx_to_secs);

            if (HandedHelper.isLeftHanded()) {
                cursorBig.setPositions(new PointD(views.rect_visible.t1(), cursor + (bigCursorWidth / 2) * dy_to_volts), new PointD(views.rect_visible.t1() + (bigCursorWidth * dx_to_secs), cursor - (bigCursorWidth / 2) * dy_to_volts), Cursor.POSITION.LEFT);
                cursorSmall.setPositions(new PointD(views.rect_visible.t2() - (smallCursorWidth * dx_to_secs), cursor - (smallCursorWidth / 2) * dy_to_volts), new PointD(views.rect_visible.t2(), cursor + (smallCursorWidth / 2) * dy_to_volts), Cursor.POSITION.RIGHT);
            } else {
                cursorBig.setPositions(new PointD(views.rect_visible.t2() - (bigCursorWidth * dx_to_secs), cursor - (bigCursorWidth / 2) * dy_to_volts), new PointD(views.rect_visible.t2(), cursor + (bigCursorWidth / 2) * dy_to_volts), Cursor.POSITION.RIGHT);
                cursorSmall.setPositions(new PointD(views.rect_visible.t1(), cursor + (smallCursorWidth / 2) * dy_to_volts), new PointD(views.rect_visible.t1() + (smallCursorWidth * dx_to_secs), cursor - (smallCursorWidth / 2) * dy_to_volts), Cursor.POSITION.LEFT);
            }

        }
        if (cursor < views.rect_visible.v1()) {
            double x;
            if (HandedHelper.isLeftHanded()) {
                x = views.rect_visible.t1() + (paddingBBottom * dx_to_secs);
            } else {
                x = views.rect_visible.t2() - (paddingBBottom * dx_to_secs);
            }
            cursorSmall.setPositions(new PointD(x - (smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v1() + (smallCursorWidth * dy_to_volts)), new PointD(x + (smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v1()), Cursor.POSITION.BOTTOM);
            paddingBBottom += bsize;
        } else if (cursor > views.rect_visible.v2()) {
            double x;
            if (HandedHelper.isLeftHanded()) {
                x = views.rect_visible.t1() + (paddingBTop * dx_to_secs);
            } else {
                x = views.rect_visible.t2() - (paddingBTop * dx_to_secs);
            }
            cursorSmall.setPositions(new PointD(x - (smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v2() - (smallCursorWidth * dy_to_volts)), new PointD(x + (smallCursorWidth / 2) * dx_to_secs, views.rect_visible.v2()), Cursor.POSITION.TOP);
            paddingBTop += bsize;
        }
    }

    /**
     * Clamped as in computeCursorsTimes, but on the voltage span.
     */
    private synchronized void computeCursorsVoltages(ArrayList<GraphData> lines, CursorsInfo cursors) {
        ScopeView.coordinate_data c = lines.isEmpty() ? views.total : views.capture;
        cursors.vA = bound(c.v1(), cursors.vA, c.v2());
        cursors.vB = bound(c.v1(), cursors.vB, c.v2());
        computeCursorVoltage(cursorABigCursor, cursorASmallCursor, cursorALine, cursors.vA);
        computeCursorVoltage(cursorBBigCursor, cursorBSmallCursor, cursorBLine, cursors.vB);
        // The vertical A–B line sits bigCursorWidth + paddingLine pixels in from the handed edge,
        // matching the x of voltageLineBounds.
        if (HandedHelper.isLeftHanded()) {
            cursorABLine.setLine(views.rect_visible.t1() + (paddingLine + bigCursorWidth) * dx_to_secs, cursors.vA, views.rect_visible.t1() + (paddingLine + bigCursorWidth) * dx_to_secs, cursors.vB, 50 * dy_to_volts, 20 * dy_to_volts);
        } else {
            cursorABLine.setLine(views.rect_visible.t2() - (paddingLine + bigCursorWidth) * dx_to_secs, cursors.vA, views.rect_visible.t2() - (paddingLine + bigCursorWidth) * dx_to_secs, cursors.vB, 50 * dy_to_volts, 20 * dy_to_volts);
        }
        cursorALine.prepare();
        cursorBLine.prepare();
        cursorABLine.prepare();
        cursorABigCursor.prepare();
        cursorASmallCursor.prepare();
        cursorBBigCursor.prepare();
        cursorBSmallCursor.prepare();
    }

    /**
     * Builds screen-pixel hit rectangles, each widened by paddingTouch on both sides. Time cursors
     * are grabbed in a column at the top where their big markers hang. The trigger and voltage
     * cursors are grabbed at the handed edge. The A–B bands match the lines drawn in
     * computeCursorsTimes/Voltages. The drag area is what remains below the time band and beside
     * the voltage band.
     */
    private synchronized void computeBounds(ConfigurationHigh high) {
        double trigger_lvl = high.trigger_level();
        if (this.his_enable) {
            trigger_lvl = this.his_record.dataViewHelper().lines_high(high, 0).trigger_level();
        }

        CursorsInfo cursor = this.dvh.cursors();
        double cursorsLeft = Math.min(cursor.tA, cursor.tB);
        double cursorsRight = Math.max(cursor.tA, cursor.tB);
        double cursorsBottom = Math.min(cursor.vA, cursor.vB);
        double cursorsTop = Math.max(cursor.vA, cursor.vB);


        timeLineBounds = new MyRect((float) (secs2x(cursorsLeft) - paddingTouch), (float) (bigCursorWidth + paddingLine - paddingTouch), (float) (secs2x(cursorsRight) + paddingTouch), (float) (bigCursorWidth + paddingLine + paddingTouch));
        if (cursor.mode == DataViewHelper.CursorMode_t.CURSOR_OFF) {
            cursorABounds = new MyRect();
            cursorBBounds = new MyRect();
        } else if (cursor.mode == DataViewHelper.CursorMode_t.CURSOR_TIME) {
            // Column from the top down to bigCursorWidth + paddingTouch around the cursor's pixel
            // x.
            cursorABounds = new MyRect((float) (this.secs2x(cursor.tA) - paddingTouch), 0.0f, (float) (this.secs2x(cursor.tA) + paddingTouch), (float) (bigCursorWidth + paddingTouch));
            cursorBBounds = new MyRect((float) (this.secs2x(cursor.tB) - paddingTouch), 0.0f, (float) (this.secs2x(cursor.tB) + paddingTouch), (float) (bigCursorWidth + paddingTouch));
        }
        if (HandedHelper.isLeftHanded()) {
            triggerBounds = new MyRect(0.0f, (float) (this.volts2y(trigger_lvl) - paddingTouch), (float) (bigCursorWidth + paddingTouch), (float) (this.volts2y(trigger_lvl) + paddingTouch));
            voltageLineBounds = new MyRect((float) (paddingLine + bigCursorWidth - paddingTouch), (float) (volts2y(cursorsTop) - paddingTouch), (float) (paddingLine + bigCursorWidth + paddingTouch), (float) (volts2y(cursorsBottom) + paddingTouch));
            dragBounds = new MyRect(voltageLineBounds.right, timeLineBounds.bottom, width, height);
            if (cursor.mode == DataViewHelper.CursorMode_t.CURSOR_VOLTAGE) {
                cursorABounds = new MyRect(0.0f, (float) (this.volts2y(cursor.vA) - paddingTouch), (float) (bigCursorWidth + paddingTouch), (float) (this.volts2y(cursor.vA) + paddingTouch));
                cursorBBounds = new MyRect(0.0f, (float) (this.volts2y(cursor.vB) - paddingTouch), (float) (bigCursorWidth + paddingTouch), (float) (this.volts2y(cursor.vB) + paddingTouch));
            }
        } else {
            // Right-handed: with width 1080, bigCursorWidth 80 and paddingTouch 20, the trigger
            // zone spans x 980..1080 around the level's row.
            triggerBounds = new MyRect((float) (width - bigCursorWidth - paddingTouch), (float) (this.volts2y(trigger_lvl) - paddingTouch), width, (float) (this.volts2y(trigger_lvl) + paddingTouch));
            voltageLineBounds = new MyRect((float) (width - paddingLine - bigCursorWidth - paddingTouch), (float) (volts2y(cursorsTop) - paddingTouch), (float) (width - paddingLine - bigCursorWidth + paddingTouch), (float) (volts2y(cursorsBottom) + paddingTouch));
            dragBounds = new MyRect(0f, timeLineBounds.bottom, voltageLineBounds.left, height);
            if (cursor.mode == DataViewHelper.CursorMode_t.CURSOR_VOLTAGE) {
                cursorABounds = new MyRect((float) (width - bigCursorWidth - paddingTouch), (float) (this.volts2y(cursor.vA) - paddingTouch), width, (float) (this.volts2y(cursor.vA) + paddingTouch));
                cursorBBounds = new MyRect((float) (width - bigCursorWidth - paddingTouch), (float) (this.volts2y(cursor.vB) - paddingTouch), width, (float) (this.volts2y(cursor.vB) + paddingTouch));
            }
        }
    }

    /**
     * Only asks the view for a frame; the geometry is rebuilt on the GL thread in onDrawFrame.
     */
    public synchronized void update() {
        this.view.requestRender();
    }

    /**
     * Applies the constraints to high, then hands it the stored configuration via set so the
     * caller's object matches what was stored. CONFIGURATION_CHANGED is emitted only when
     * something changed; a redraw is requested on a change or when notify is true.
     */
    public void constraintEvent(ConfigurationHigh high, boolean notify) {
        synchronized (this) {
            boolean signal = this.applyConstraint(high); // Will modify high
            high.set(this.previous_high());
            if (signal)
                this.configurationChanged(high);
            if (signal || notify)
                this.update();
        }
    }

    /**
     * Clamps zoom and pan, derives the conversion factors and stores the result in dvh. high is
     * changed in place: its offsets and trigger level are rewritten.
     */
    private boolean applyConstraint(ConfigurationHigh high) {
        boolean changed;
        synchronized (this) {
            synchronized (this) {
                high.applyConstraint();
                double total_t = TimeBases.instance().time_tot(TimeBases.instance().first());
                double width_t = TimeBases.instance().time_tot(high.timebase());
                double ref_width_t = TimeBases.instance().time_tot(TimeBases.instance().last());
                double total_v = VoltBases.instance().volt_tot(VoltBases.instance().first());
                double height_v = VoltBases.instance().volt_tot(high.voltbase());
                double ref_height_v = VoltBases.instance().volt_tot(VoltBases.instance().last());
                // The zoom is limited between total_t / ref_width_t and 1.0.
                this.matrix.scale_x = bound(total_t / ref_width_t, this.matrix.scale_x, 1.0);
                this.matrix.scale_y = bound(total_v / ref_height_v, this.matrix.scale_y, 1.0);
                // Pixel extent of the chosen base at the current zoom. With a 1000 px screen,
                // equal base and first totals of 0.01 s and scale 0.5, the extent is 500 px,
                // dx_to_secs is 2e-5 s/px and the screen shows 0.02 s.
                double width = this.width_for(high.timebase(), this.width(), this.matrix.scale_x);
                double height = this.height_for(high.voltbase(), this.height(), this.matrix.scale_y);
                this.dx_to_secs = width_t / width;
                this.dy_to_volts = height_v / height;
                this.secs_to_dx = width / width_t;
                this.volts_to_dy = height / height_v;
                // The allowed pan range grows by half of how far the base's extent exceeds the
                // screen, so a zoomed-in view can reach every part of the base. The clamped centre
                // is stored in high with its sign flipped.
                double left = high.offset_horizontal_min() - (this.dx_to_secs) * (width - (double) (this.width())) * 0.5f;
                double right = high.offset_horizontal_max() + (this.dx_to_secs) * (width - (double) (this.width())) * 0.5f;
                double offset_x = bound(left, this.matrix.offset_x, right);
                high.set_offset_horizontal(-offset_x);
                double bottom = high.offset_vertical_min() - (this.dy_to_volts) * (height - (double) (this.height())) * 0.5f;
                double top = high.offset_vertical_max() + (this.dy_to_volts) * (height - (double) (this.height())) * 0.5f;
                double offset_y = bound(bottom, this.matrix.offset_y, top);
                high.set_offset_vertical(-offset_y);


                // With live data and no capture running, the pan range is widened further to cover
                // the data's time span plus half a screen on each side, and the first line's
                // vertical offset limits.
                if (!this.curr_lines.isEmpty() && !this.cap) {
                    double left_lines = -this.curr_lines.get(0).t0() - width() * 0.5 * (dx_to_secs);
                    double right_lines = -this.curr_lines.get(0).t0() + this.curr_lines.get(0).total_t() + width() * 0.5 * (dx_to_secs);
                    this.matrix.offset_x = bound(Math.min(left, left_lines), matrix.offset_x, Math.max(right, right_lines));

                    ConfigurationHigh curr_high = this.curr_lines.get(0).high();
                    double bottom_vertical = curr_high.offset_vertical_min();
                    double top_vertical = curr_high.offset_vertical_max();
                    this.matrix.offset_y = bound(Math.min(bottom, bottom_vertical), matrix.offset_y, Math.max(top, top_vertical));
                } else {
                    this.matrix.offset_x = offset_x;
                    this.matrix.offset_y = offset_y;
                }

                // Keeps the trigger inside the visible band, inset by 5% of its height. With
                // height 800 px, dy_to_volts 0.01 and offset_y 0, the visible band is ±4 V, the
                // pad is 0.4 V and the level is held within -3.6..3.6 V.
                double trigger_level = high.trigger_level();
                high.applyConstraint();
                double vertical_visible = (double) (this.height()) * (dy_to_volts);
                double min = -vertical_visible * 0.5 + this.matrix.offset_y;
                double max = vertical_visible * 0.5 + this.matrix.offset_y;
                double pad = vertical_visible * 0.05;
                trigger_level = bound(min + pad, trigger_level, max - pad);
                high.set_trigger_level(trigger_level);
                // Compared before setHigh below, so it reports whether this call altered the
                // stored configuration.
                changed = !this.dvh.high().equals(high);
                // Offsets are emitted on every call; trigger, timebase and voltbase signals only
                // when they differ from the stored values, or always for the trigger while in
                // history.
                this.offsetHorizontalChanged(-this.matrix.offset_x);
                this.offsetVerticalChanged(-this.matrix.offset_y);
                if (this.his_enable)
                    this.triggerLevelChanged(this.his_record.dataViewHelper().lines_high(high, 0).trigger_level());
                else if (high.trigger_level() != this.dvh.high().trigger_level())
                    this.triggerLevelChanged(high.trigger_level());
                if (high.timebase() != this.dvh.high().timebase())
                    this.timebaseChanged(high.timebase());
                if (high.voltbase() != this.dvh.high().voltbase())
                    this.voltbaseChanged(high.voltbase());
                this.dvh.setHigh(high);
                this.dvh.offset_x = this.matrix.offset_x;
                this.dvh.offset_y = this.matrix.offset_y;
                this.dvh.scale_x = this.matrix.scale_x;
                this.dvh.scale_y = this.matrix.scale_y;
            }
        }
        return changed;
    }

    /**
     * Seconds → pixel column counted from the left edge, rounded. With left -0.005, 0.01 s visible
     * and width 1000, 0 s maps to column 500.
     */
    private synchronized long secs2x(double x) {
        return Math.round((x - views.rect_visible.left) * this.width() / views.rect_visible.horizontal_units());
    }

    private synchronized double x2secs(PointD x) {
        return this.x2secs(x.x);
    }

    /**
     * Inverse of secs2x, without rounding; used for touch positions.
     */
    private synchronized double x2secs(double x) {
        return (views.rect_visible.left + x * views.rect_visible.horizontal_units() / this.width());
    }

    /**
     * Volts → pixel row counted down from the top. With top 4 V, 8 V visible and height 800, 0 V
     * maps to row 400.
     */
    private synchronized long volts2y(double y) {
        return Math.round((views.rect_visible.top - y) * this.height() / views.rect_visible.vertical_units());
    }

    private synchronized double y2volts(PointD y) {
        return this.y2volts(y.y);
    }

    private synchronized double y2volts(double y) {
        return (views.rect_visible.top - y * views.rect_visible.vertical_units() / this.height());
    }

    /**
     * Pixel extent of a base: screen size × (base total / first base total) × zoom.
     */
    private synchronized double width_for(TimeBases.TimeBase_t base, long width, double scale) {
        return ((double) (width)) * TimeBases.instance().time_tot(base) / TimeBases.instance().time_tot(TimeBases.instance().first()) * scale;
    }

    private synchronized double height_for(VoltBases.VoltBase_t base, long height, double scale) {
        return ((double) (height)) * VoltBases.instance().volt_tot(base) / VoltBases.instance().volt_tot(VoltBases.instance().first()) * scale;
    }

    /**
     * Returns the first base in list order whose extent at the current zoom covers the screen, or
     * the last base if none does; the result depends on the order list() returns.
     */
    private synchronized TimeBases.TimeBase_t bestTimeBase() {
        TimeBases.TimeBase_t r = TimeBases.instance().last();
        for (TimeBases.TimeBase_t base : TimeBases.instance().list()) {
            if (this.width_for(base, this.width(), this.matrix.scale_x) >= (double) (this.width())) {
                r = base;
                break;
            }
        }
        return r;
    }

    private synchronized VoltBases.VoltBase_t bestVoltBase() {
        VoltBases.VoltBase_t r = VoltBases.instance().last();
        for (VoltBases.VoltBase_t base : VoltBases.instance().list()) {
            if (this.height_for(base, this.height(), this.matrix.scale_y) >= (double) (this.height())) {
                r = base;
                break;
            }
        }
        return r;
    }

    /**
     * Reads the stored configuration under the lock; callers change the returned object and pass
     * it back through constraintEvent.
     */
    private ConfigurationHigh previous_high() {
        synchronized (this) {
            return this.dvh.high();
        }
    }

    /**
     * Handedness is read again during each compute, so a redraw is enough to move the markers and
     * touch zones.
     */
    public void changedHanded() {
        this.update();
    }

    /**
     * Picks the gesture for a press by priority: the drag area first, then the trigger (not in
     * history), then cursor A, cursor B and the A–B band for the active cursor mode. If nothing is
     * hit, touchType stays none and the next move tests again. It needs computeBounds to have run
     * at least once.
     */
    private synchronized void testTouch(double x, double y) {
        float fx = (float) x;
        float fy = (float) y;
        if (this.dragBounds.contains(fx, fy)) {
            this.touchType = OscilloscopeTouch.digitalOffset;
        } else if (triggerBounds != null && triggerBounds.contains(fx, fy) && !this.his_enable) {
            this.touchType = OscilloscopeTouch.trigger;
            Log.d(TAG, "touch trigger");
            FirebaseAnalyticsHelper.eventMoveTrigger(context.get());
        } else {
            CursorsInfo cursor = this.dvh.cursors();
            switch (cursor.mode) {
                case CURSOR_TIME:
                    if (this.cursorABounds.contains(fx, fy)) {
                        this.touchType = OscilloscopeTouch.measureA;
                    } else if (this.cursorBBounds.contains(fx, fy)) {
                        this.touchType = OscilloscopeTouch.measureB;
                    } else if (this.timeLineBounds.contains(fx, fy)) {
                        this.touchType = OscilloscopeTouch.measureAB;
                    }
                    break;
                case CURSOR_VOLTAGE:
                    if (this.cursorABounds.contains(fx, fy)) {
                        this.touchType = OscilloscopeTouch.measureA;
                    } else if (this.cursorBBounds.contains(fx, fy)) {
                        this.touchType = OscilloscopeTouch.measureB;
                    } else if (this.voltageLineBounds.contains(fx, fy)) {
                        this.touchType = OscilloscopeTouch.measureAB;
                    }

                    break;
            }
        }
    }

    /**
     * Always returns true so the view keeps delivering the rest of the gesture.
     */
    boolean onTouchEvent(MotionEvent event) {
        synchronized (this) {
            // Two-finger handling runs before the action switch, and only when no cursor or
            // trigger drag is active. A finger spread of 40 px or less does not begin a scale
            // gesture; it only updates one already begun.
            if ((this.touchType == OscilloscopeTouch.none || this.touchType == OscilloscopeTouch.digitalOffset || this.touchType == OscilloscopeTouch.scaling) && event.getPointerCount() == 2) {
                ScopeView.LineF line = new ScopeView.LineF(new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1)));
                if (this.touchType != OscilloscopeTouch.scaling && line.length() > 40f) {
                    // start is set after touchScaledBegin, which switches touchType to scaling;
                    // later two-finger events then go to touchScaledUpdate.
                    this.touchScaledBegin(line);
                    this.to_touch_scale.start = true;
                } else if (this.touchType == OscilloscopeTouch.scaling) {
                    this.touchScaledUpdate(line);
                }
            }
            switch (MotionEventCompat.getActionMasked(event)) {
                // Hit testing runs only when no gesture is set, so a pinch begun by this same
                // event is kept. IN_ACTION true is emitted on every press.
                case MotionEvent.ACTION_DOWN: {
                    final int ptrIndex = MotionEventCompat.getActionIndex(event);
                    final double x = MotionEventCompat.getX(event, ptrIndex);
                    final double y = MotionEventCompat.getY(event, ptrIndex);
                    this.mLastTouchX = x;
                    this.mLastTouchY = y;
                    this.mActivePointerId = MotionEventCompat.getPointerId(event, 0);
                    if (this.touchType == OscilloscopeTouch.none)
                        this.testTouch(x, y);
                    this.actionChanged(true);
                    break;
                }
                // Movement is measured from the last position. Trigger and single cursors jump to
                // the finger; the A–B pair and the pan shift by the delta converted to units.
                case MotionEvent.ACTION_MOVE: {
                    final int pointerIndex = MotionEventCompat.findPointerIndex(event, this.mActivePointerId);
                    final double x = MotionEventCompat.getX(event, pointerIndex);
                    final double y = MotionEventCompat.getY(event, pointerIndex);
                    if (Double.isNaN(this.mLastTouchX) && Double.isNaN(this.mLastTouchX)) {
                        this.mLastTouchX = x;
                        this.mLastTouchY = y;
                    }
                    final double dx = x - this.mLastTouchX;
                    final double dy = y - this.mLastTouchY;
                    if (this.touchType == OscilloscopeTouch.none)
                        this.testTouch(x, y);
                    switch (this.touchType) {
                        case scaling:
                            break;
                        case trigger:
                            // Set through set_trigger_level, so applyConstraint keeps the level
                            // inside the visible band.
                            this.set_trigger_level(this.y2volts(y));
                            break;
                        case measureA: {
                            CursorsInfo cursor = this.dvh.cursors();
                            switch (cursor.mode) {
                                case CURSOR_OFF:
                                    break;
                                case CURSOR_TIME:
                                    cursor.tA = this.x2secs(x);
                                    this.dvh.setCursorsInfo(cursor);
                                    this.cursorsInfoChanged(cursor);
                                    break;
                                case CURSOR_VOLTAGE:
                                    cursor.vA = this.y2volts(y);
                                    this.dvh.setCursorsInfo(cursor);
                                    this.cursorsInfoChanged(cursor);
                                    break;
                            }
                            break;
                        }
                        case measureB: {
                            CursorsInfo cursor = this.dvh.cursors();
                            switch (cursor.mode) {
                                case CURSOR_OFF:
                                    break;
                                case CURSOR_TIME:
                                    cursor.tB = this.x2secs(x);
                                    this.dvh.setCursorsInfo(cursor);
                                    this.cursorsInfoChanged(cursor);
                                    break;
                                case CURSOR_VOLTAGE:
                                    cursor.vB = this.y2volts(y);
                                    this.dvh.setCursorsInfo(cursor);
                                    this.cursorsInfoChanged(cursor);
                                    break;

                            }
                            break;
                        }
                        case measureAB: {
                            CursorsInfo cursor = this.dvh.cursors();
                            switch (cursor.mode) {
                                case CURSOR_OFF:
                                    break;
                                case CURSOR_TIME:
                                    cursor.tA += (this.dx_to_secs) * dx;
                                    cursor.tB += dx * (this.dx_to_secs);
                                    this.dvh.setCursorsInfo(cursor);
                                    this.cursorsInfoChanged(cursor);
                                    break;
                                case CURSOR_VOLTAGE:
                                    // Screen y grows downward, so the volt change is subtracted.
                                    cursor.vA -= (this.dy_to_volts) * dy;
                                    cursor.vB -= dy * (this.dy_to_volts);
                                    this.dvh.setCursorsInfo(cursor);
                                    this.cursorsInfoChanged(cursor);

                                    break;
                            }
                            break;
                        }
                        case digitalOffset: {
                            if (dx != 0.0) {
                                synchronized (this) {
                                    // Dragging right lowers offset_x, so the trace follows the
                                    // finger; the vertical line adds dy·dy_to_volts, which makes a
                                    // drag down raise offset_y and move the trace down.
                                    this.matrix.offset_x += -dx * (this.dx_to_secs);
                                }
                            }
                            if (dy != 0.0) {
                                synchronized (this) {
                                    this.matrix.offset_y += -dy * -(this.dy_to_volts);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Every move reapplies the constraints and redraws, whatever the gesture.
                    this.constraintEvent(this.previous_high(), true);

                    this.mLastTouchX = x;
                    this.mLastTouchY = y;
                    break;
                }
                // Ends the gesture; the NaN positions make the next move without a press start
                // from a zero delta.
                case MotionEvent.ACTION_UP: {
                    this.mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                    this.touchType = OscilloscopeTouch.none;
                    this.to_touch_scale.start = false;
                    this.mLastTouchX = Double.NaN;
                    this.mLastTouchY = Double.NaN;
                    this.actionChanged(false);
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    this.mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                    this.touchType = OscilloscopeTouch.none;
                    this.to_touch_scale.start = false;
                    this.mLastTouchX = Double.NaN;
                    this.mLastTouchY = Double.NaN;
                    this.actionChanged(false);
                    break;
                }
                // When the tracked finger lifts, tracking passes to the other one. The gesture
                // ends either way, so the remaining finger is hit-tested again on its next move.
                case MotionEvent.ACTION_POINTER_UP: {

                    final int pointerIndex = MotionEventCompat.getActionIndex(event);
                    final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

                    if (pointerId == this.mActivePointerId) {
                        final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
                        this.mLastTouchX = MotionEventCompat.getX(event, newPointerIndex);
                        this.mLastTouchY = MotionEventCompat.getY(event, newPointerIndex);
                        this.mActivePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
                    }
                    this.touchType = OscilloscopeTouch.none;
                    this.to_touch_scale.start = false;
                    this.mLastTouchX = Double.NaN;
                    this.mLastTouchY = Double.NaN;
                    break;
                }
            }
        }
        return true;
    }

    /**
     * In centered mode the finger line is moved so its centre lies on the screen position of (0 s,
     * 0 V). A line between 45° and 135° in absolute angle scales volts; anything flatter scales
     * time. Fingers at (100,500) and (300,520) give about 0.1 rad, so horizontal. The starting
     * zoom and the value under the line centre are saved for the updates.
     */
    private synchronized void touchScaledBegin(ScopeView.LineF line) {
        final MainActivity.ZoomType type = SharedPreferencesHelper.getZoomMode(this.context.get());
        switch (type) {
            case centered:
                this.to_touch_scale.center_to_origin = true;
                line.translate(new PointF((float) (this.secs2x(0) - line.center().x), (float) (this.volts2y(0) - line.center().y)));
                break;
            case touch:
                this.to_touch_scale.center_to_origin = false;
                break;
        }
        this.to_touch_scale.lineFirst = line;
        double angle = Math.abs(line.angle());
        this.to_touch_scale.mode = (angle >= Math.PI / 4 && angle <= 0.75 * Math.PI) ? ScopeView.Scale_Mode_t.SM_Ver : ScopeView.Scale_Mode_t.SM_Hor;
        switch (this.to_touch_scale.mode) {
            case SM_Hor:
                this.to_touch_scale.scale_src = this.matrix.scale_x;
                this.to_touch_scale.value_under_mouse_before = this.x2secs(line.center());
                break;
            case SM_Ver:
                this.to_touch_scale.scale_src = this.matrix.scale_y;
                this.to_touch_scale.value_under_mouse_before = this.y2volts(line.center());
                break;
        }
        this.touchType = OscilloscopeTouch.scaling;
    }

    /**
     * Zoom is the starting zoom times current spread / first spread: 200 px growing to 300 px
     * gives ratio 1.5. A 0/0 spread gives NaN and is treated as 1. Then the best base is picked
     * and constraints are applied to get the new factors.
     */
    private synchronized void touchScaledUpdate(ScopeView.LineF line) {
        double ratio = line.length() / this.to_touch_scale.lineFirst.length();
        if (Double.isNaN(ratio)) {
            ratio = 1;
        }
        ConfigurationHigh high = this.previous_high();
        ConfigurationHigh before = this.previous_high();
        switch (this.to_touch_scale.mode) {
            case SM_Hor:
                this.matrix.scale_x = (this.to_touch_scale.scale_src * ratio);
                high.set_timebase(this.bestTimeBase());
                this.applyConstraint(high);
                if (this.to_touch_scale.center_to_origin) {
                    this.matrix.offset_x = 0 - (this.to_touch_scale.lineFirst.center().x - (double) (this.width()) * 0.5f) * (this.dx_to_secs);
                } else {
                    // Keeps the value first under the fingers under their current centre: with
                    // value 0.002 s, centre x 600 on 1000 px and dx_to_secs 1e-5, offset_x = 0.002
                    // - 100 × 1e-5 = 0.001.
                    this.matrix.offset_x = this.to_touch_scale.value_under_mouse_before - (line.center().x - (double) (this.width()) * 0.5f) * (this.dx_to_secs);
                }
                // applyConstraint stored its modified copy into dvh; the config from before this
                // step is put back, so that constraintEvent finds the new base and emits it once.
                this.dvh.setHigh(before);
                high = previous_high();
                high.set_timebase(this.bestTimeBase());
                this.constraintEvent(high, true);
                break;
            case SM_Ver:
                this.matrix.scale_y = (this.to_touch_scale.scale_src * ratio);
                high.set_voltbase(this.bestVoltBase());
                this.applyConstraint(high);
                if (this.to_touch_scale.center_to_origin) {
                    // Plus rather than minus because pixel rows grow downward while volts grow
                    // upward.
                    this.matrix.offset_y = 0 + (this.to_touch_scale.lineFirst.center().y - (double) (this.height()) * 0.5f) * (this.dy_to_volts);
                } else {
                    this.matrix.offset_y = this.to_touch_scale.value_under_mouse_before + (line.center().y - (double) (this.height()) * 0.5f) * (this.dy_to_volts);
                }
                this.dvh.setHigh(before);
                high = previous_high();
                high.set_voltbase(this.bestVoltBase());
                this.constraintEvent(high, true);
                break;
        }
    }

    /**
     * Frees every drawable that exists; the null checks cover a surface that was never created.
     */
    public synchronized void destroy() {
        if (this.gridBackground != null) this.gridBackground.destroy();
        if (this.gridLines != null) this.gridLines.destroy();
        if (this.diagonalsLines != null) this.diagonalsLines.destroy();
        if (this.timeOrigin != null) this.timeOrigin.destroy();
        if (this.timeOriginTopCursor != null) this.timeOriginTopCursor.destroy();
        if (this.timeOriginBottomCursor != null) this.timeOriginBottomCursor.destroy();
        if (this.voltOrigin != null) this.voltOrigin.destroy();
        if (this.voltOriginLeftCursor != null) this.voltOriginLeftCursor.destroy();
        if (this.voltOriginRightCursor != null) this.voltOriginRightCursor.destroy();
        if (this.triggerLine != null) this.triggerLine.destroy();
        if (this.triggerBigCursor != null) this.triggerBigCursor.destroy();
        if (this.triggerSmallCursor != null) this.triggerSmallCursor.destroy();
        if (this.cursorALine != null) this.cursorALine.destroy();
        if (this.cursorBLine != null) this.cursorBLine.destroy();
        if (this.cursorABLine != null) this.cursorABLine.destroy();
        if (this.cursorABigCursor != null) this.cursorABigCursor.destroy();
        if (this.cursorASmallCursor != null) this.cursorASmallCursor.destroy();
        if (this.cursorBBigCursor != null) this.cursorBBigCursor.destroy();
        if (this.cursorBSmallCursor != null) this.cursorBSmallCursor.destroy();
        if (this.signals != null) this.signals.destroy();
    }

    private boolean is_history() {
        return this.his_enable;
    }

    /**
     * Entering history snapshots dvh and the pan/zoom into dvh_copy, then shows the record's data,
     * or nothing if it isn't loaded. In history, a new record replaces the shown one. Leaving
     * shows the passed record if loaded, with the snapshot's configuration when it has no lines;
     * otherwise the snapshot is restored. The pan/zoom is then taken from dvh, and the signals are
     * emitted after the lock is released.
     */
    public void set_history(boolean value, Record record) {
        ConfigurationHigh high = this.previous_high();
        synchronized (this) {
            this.his_record = record;
            if (!this.his_enable) {
                if (value) {
                    this.dvh_copy.set(this.dvh);
                    this.dvh_copy.offset_x = this.matrix.offset_x;
                    this.dvh_copy.offset_y = this.matrix.offset_y;
                    this.dvh_copy.scale_x = this.matrix.scale_x;
                    this.dvh_copy.scale_y = this.matrix.scale_y;
                    if (record.isLoaded()) {
                        this.dvh.set(record.dataViewHelper());
                        this.dvh.setHigh(this.dvh.lines_high(high, 0));
                        this.curr_lines.clear();
                        this.curr_lines.addAll(this.dvh.lines(0));
                    } else {
                        this.curr_lines.clear();
                    }
                }
            } else {
                if (value) {
                    if (record.isLoaded()) {
                        this.dvh.set(record.dataViewHelper());
                        this.dvh.setHigh(this.dvh.lines_high(high, 0));
                        this.curr_lines.clear();
                        this.curr_lines.addAll(this.dvh.lines(0));
                    } else {
                        this.curr_lines.clear();
                    }
                } else {
                    if (record.isLoaded()) {
                        this.dvh.set(record.dataViewHelper());
                        if (this.dvh.lines().isEmpty()) {
                            this.dvh.setHigh(this.dvh_copy.high());
                        } else {
                            this.dvh.setHigh(this.dvh.lines_high(high, 0));
                        }
                        this.curr_lines.clear();
                        this.curr_lines.addAll(this.dvh.lines(0));
                    } else {
                        this.dvh.set(this.dvh_copy);
                        this.curr_lines.clear();
                        this.curr_lines.addAll(this.dvh.lines(0));
                    }
                }
            }

            this.matrix.offset_x = this.dvh.offset_x;
            this.matrix.offset_y = this.dvh.offset_y;
            this.matrix.scale_x = this.dvh.scale_x;
            this.matrix.scale_y = this.dvh.scale_y;
            high = this.dvh.high();
            // Set last, after dvh and the lines are consistent, so the constraint pass below sees
            // the final mode.
            this.his_enable = value;
        }
        this.dataviewChanged(this.dvh);
        this.constraintEvent(high, true);
        this.configurationChanged(previous_high());
    }

    /**
     * While capturing, the coordinate and constraint ranges ignore the live lines.
     */
    public void set_capturing(boolean capturing) {
        synchronized (this) {
            this.cap = capturing;
        }
    }

    /**
     * Saves a copy of dvh as a record at most once per capture timestamp, so repeated clicks on
     * the same capture add nothing. It is emitted outside the lock.
     */
    public void on_probe_tip_click(boolean from_max) {
        if (!from_max) {
            boolean signal = false;
            DataViewHelper curr_dvh = new DataViewHelper();
            synchronized (this) {
                if (!this.curr_lines.isEmpty()) {
                    if (this.curr_lines.get(0).currentMSecsSinceEpoch() != this.his_MSecsSinceEpoch) {
                        signal = true;
                        curr_dvh.set(this.dvh);
                        this.his_MSecsSinceEpoch = this.curr_lines.get(0).currentMSecsSinceEpoch();
                    }
                }
            }
            if (signal) {
                this.record_add(curr_dvh);
            }
        }
    }

    /**
     * New data is taken only outside history: dvh appends it, free_lines trims its list, and the
     * shown lines mirror the result.
     */
    public void append_graph_data(GraphData gd, ConfigurationLow cl) {
        synchronized (this) {
            if (!this.his_enable) {
                this.dvh.append_lines(gd, cl);
                this.dvh.free_lines();
                this.curr_lines.clear();
                this.curr_lines.addAll(dvh.lines());
            }
            // Under the lock, so a base the user sets meanwhile is not overwritten by an older copy.
            this.constraintEvent(this.previous_high(), true);
        }
    }

    /**
     * Resets pan/zoom so the base's total exactly fills the screen: scale = screen /
     * width_for(base, screen, 1). With a base half the first base's total, scale_x is 2. The
     * offsets are the configuration's offsets with their sign flipped.
     */
    public void set_high(ConfigurationHigh high) {
        synchronized (this) {
            this.matrix.reset();
            this.matrix.scale_x = this.width() / this.width_for(high.timebase(), this.width(), 1.0f);
            this.matrix.scale_y = this.height() / this.height_for(high.voltbase(), this.height(), 1.0f);
            this.matrix.offset_x = -high.offset_horizontal();
            this.matrix.offset_y = -high.offset_vertical();
        }
        this.constraintEvent(high, true);
    }

    /**
     * Zoom is reset so the new base fills the screen height; the pan is kept.
     */
    public void set_voltbase(VoltBases.VoltBase_t base) {
        ConfigurationHigh high = this.previous_high();
        high.set_voltbase(base);
        synchronized (this) {
            this.matrix.scale_y = this.height() / this.height_for(base, this.height(), 1.0f);
        }
        this.constraintEvent(high, true);
    }

    /**
     * Zoom is reset so the new base fills the screen width; the pan is kept.
     */
    public void set_timebase(TimeBases.TimeBase_t base) {
        ConfigurationHigh high = this.previous_high();
        high.set_timebase(base);
        synchronized (this) {
            this.matrix.scale_x = this.width() / this.width_for(base, this.width(), 1.0f);
        }
        this.constraintEvent(high, true);
    }

    /**
     * These setters change only a configuration field and rely on constraintEvent to store and
     * announce it.
     */
    public void set_coupling(ConfigurationHigh.Coupling_t coupling) {
        ConfigurationHigh high = this.previous_high();
        high.set_coupling(coupling);
        this.constraintEvent(high, true);
    }

    public void set_trigger_mode(ConfigurationHigh.TriggerMode_t mode) {
        ConfigurationHigh high = this.previous_high();
        high.set_trigger_mode(mode);
        this.constraintEvent(high, true);
    }

    public void set_trigger_option(ConfigurationHigh.TriggerOption_t option) {
        ConfigurationHigh high = this.previous_high();
        high.set_trigger_option(option);
        this.constraintEvent(high, true);
    }

    /**
     * Used by trigger dragging; the level is clamped by applyConstraint.
     */
    private void set_trigger_level(double lvl) {
        ConfigurationHigh high = this.previous_high();
        high.set_trigger_level(lvl);
        this.constraintEvent(high, true);
    }

    public void reset_offset_horizontal() {
        // The renderer's lock, which compute and the constraints take to read the matrix.
        synchronized (this) {
            this.matrix.offset_x = 0;
        }
        this.constraintEvent(this.previous_high(), true);
    }

    public void reset_offset_vertical() {
        synchronized (this) {
            // As in reset_offset_horizontal, only the vertical offset changes under the lock
            // before constraints are reapplied.
            this.matrix.offset_y = 0;
        }
        this.constraintEvent(this.previous_high(), true);
    }

    public void reset_offsets() {
        synchronized (this) {
            this.matrix.offset_x = 0;
            this.matrix.offset_y = 0;
        }
        this.constraintEvent(this.previous_high(), true);
    }

    /**
     * notify is false, so a redraw is requested only if the configuration actually changed.
     */
    public void set_hold_off(double value) {
        ConfigurationHigh high = this.previous_high();
        high.set_hold_off(value);
        this.constraintEvent(high, false);
    }

    /**
     * Read from the stored configuration, so it reflects the value after constraints.
     */
    public double hold_off() {
        return this.previous_high().hold_off();
    }

    /**
     * Each notifier puts a Signal under "signal" plus its payload under a fixed key ("data",
     * "conf", "value", "cursors", "base" or "bitmap") and hands the Bundle to emit.
     */
    private void record_add(DataViewHelper data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        bundle.putParcelable("signal", Signal.RECORD_ADD);
        this.emit(bundle);
    }

    private void dataviewChanged(DataViewHelper data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        bundle.putParcelable("signal", Signal.DATAVIEW_CHANGED);
        this.emit(bundle);
    }


    private void configurationChanged(ConfigurationHigh high) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("conf", high);
        bundle.putParcelable("signal", Signal.CONFIGURATION_CHANGED);
        this.emit(bundle);
    }

    /**
     * The trigger level travels as a double under "value".
     */
    private void triggerLevelChanged(double value) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("signal", Signal.TRIGGER_LVL_CHANGED);
        bundle.putDouble("value", value);
        this.emit(bundle);
    }

    /**
     * The CursorsInfo object itself is parceled into the Bundle under "cursors".
     */
    private void cursorsInfoChanged(CursorsInfo cursors) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("signal", Signal.CURSORS_INFO_CHANGED);
        bundle.putParcelable("cursors", cursors);
        this.emit(bundle);
    }

    private void offsetVerticalChanged(double offset) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("signal", Signal.OFFSET_VERTICAL_CHANGED);
        bundle.putDouble("value", offset);
        this.emit(bundle);
    }

    private void offsetHorizontalChanged(double offset) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("signal", Signal.OFFSET_HORIZONTAL_CHANGED);
        bundle.putDouble("value", offset);
        this.emit(bundle);
    }

    private void timebaseChanged(TimeBases.TimeBase_t base) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("signal", Signal.TIMEBASE_CHANGED);
        bundle.putParcelable("base", base);
        this.emit(bundle);
    }

    private void voltbaseChanged(VoltBases.VoltBase_t base) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("signal", Signal.VOLTBASE_CHANGED);
        bundle.putParcelable("base", base);
        this.emit(bundle);
    }

    /**
     * Called on the GL thread from savePixels with a freshly created bitmap.
     */
    private void bitmapRendered(Bitmap bitmap) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("signal", Signal.BITMAP_RENDERED);
        bundle.putParcelable("bitmap", bitmap);

        this.emit(bundle);
    }

    /**
     * value is true when a touch starts and false when it ends or is cancelled.
     */
    private void actionChanged(boolean value) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("signal", Signal.IN_ACTION);
        bundle.putBoolean("value", value);
        this.emit(bundle);
    }

    /**
     * Needs the GL context current, which holds because it runs from onDrawFrame. GL returns rows
     * bottom-up, so setPixels starts at the last row with a negative stride to flip the image.
     */
    private void savePixels() {
        // From numpixels, create a Buffer with a size in bytes of 4 times that number of pixels(4 bytes per pixel) -> RGBA
        ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(this.width * this.height * 4);
        pixelBuffer.order(ByteOrder.nativeOrder()); // Use the platform's native byte order

        // After drawing, we retrieve the frame buffer with the GPU, without explicitly calling glFlush
        GLES20.glReadPixels(0, 0, this.width, this.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

        // From these rendered pixels, we create a Bitmap, to save them.
        int pixelsBuffer[] = new int[this.width * this.height];
        // Each RGBA pixel is read as one int in the buffer's native order.
        pixelBuffer.asIntBuffer().get(pixelsBuffer);
        Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565);


        // Offset (w·h − w) is the start of the last row, and stride −w walks upward, so GL's
        // bottom row becomes the bitmap's bottom row.
        bitmap.setPixels(pixelsBuffer, (this.width * this.height) - this.width, -this.width, 0, 0, this.width, this.height);

        short sBuffer[] = new short[this.width * this.height];
        ShortBuffer sb = ShortBuffer.wrap(sBuffer);
        bitmap.copyPixelsToBuffer(sb);

        //Making created bitmap (from OpenGL points) compatible with Android bitmap
        for (int i = 0; i < this.width * this.height; ++i) {
            short v = sBuffer[i];
            // Swaps the low 5 bits with the high 5 bits and keeps the middle 6, exchanging the two
            // 5-bit colour fields of each RGB_565 pixel; 0xF800 becomes 0x001F.
            sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
        }
        sb.rewind();
        bitmap.copyPixelsFromBuffer(sb);
        this.bitmapRendered(bitmap);

    }

    /**
     * Asks for one capture; the next onDrawFrame reads the frame back and emits BITMAP_RENDERED.
     */
    public synchronized void bitmap() {
        this.save_bitmap = true;
        this.view.requestRender();
    }

    /**
     * Gesture modes. digitalOffset pans, scaling pinches, and the measure modes drag cursor A,
     * cursor B or both.
     */
    private enum OscilloscopeTouch {
        none,
        trigger,
        measureA,
        measureB,
        measureAB,
        digitalOffset,
        scaling
    }

    /**
     * Parceled by ordinal, so the order of these constants must match on both sides of a parcel;
     * reordering or inserting constants changes what a stored ordinal means.
     */
    public enum Signal implements Parcelable {
        SIGNAL_NOT_FOUND,
        RECORD_ADD,
        DATAVIEW_CHANGED,
        VOLTAGE_DATA_OVERIDE,
        MEASURES_TEXT_CHANGED,
        CONFIGURATION_CHANGED,
        TRIGGER_LVL_CHANGED,
        CURSORS_INFO_CHANGED,
        OFFSET_VERTICAL_CHANGED,
        OFFSET_HORIZONTAL_CHANGED,
        TIMEBASE_CHANGED,
        VOLTBASE_CHANGED,
        SCALE_MODE_CHANGED,
        BITMAP_RENDERED,
        IN_ACTION;

        public static final Parcelable.Creator<Signal> CREATOR = new Parcelable.Creator<Signal>() {
            public Signal createFromParcel(Parcel in) {
                // Indexes values() with the stored ordinal; an out-of-range number throws.
                return Signal.values()[in.readInt()];
            }

            public Signal[] newArray(int size) {
                return new Signal[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(this.ordinal());
        }
    }
}
