package com.syrevel.ikascope.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.lowlevel.device.Host_WS;
import com.syrevel.ikascope.lowlevel.frames.FrameState;

/**
 * Toolbar status of the probe, drawn in three zones from left to right: its Wi-Fi mode (AP or
 * station), its signal as three bars and its battery with the level filled in. Everything is grey
 * while no probe is connected; the last values stay until new ones arrive.
 */
public class ButtonBattery extends View {

    private Host_WS.Type_t mode;
    private FrameState.ChargingState_t chargingState;
    /**
     * Only the upper bound is clamped. A negative value is kept and drawn as empty.
     */
    private short batteryLevel;
    // Signal bars, 0 to 3
    private int networkLevel;
    private boolean connected;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public ButtonBattery(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These defaults show in grey until the probe connects.
        mode = Host_WS.Type_t.SOFTAP;
        chargingState = FrameState.ChargingState_t.DISCHARGING;
        connected = false;
        setClickable(true);
        // Sets the content description at creation too.
        changed();
    }

    public void setConnectionMode(Host_WS.Type_t mode) {
        this.mode = mode;
        changed();
    }

    /**
     * The voltage is not drawn: the battery level the probe reports already stands for it.
     */
    public void setChargingState(FrameState.ChargingState_t chargingState, int voltage) {
        this.chargingState = chargingState;
        changed();
    }

    /**
     * Percentage; above 100 is shown as full.
     */
    public void setBatteryLevel(short level) {
        batteryLevel = (short) Math.min(100, level);
        changed();
    }

    /**
     * RSSI in dBm, with the thresholds of the probe info: above -67 is good (3 bars), -67 to -70
     * medium (2 bars), below -70 bad (1 bar).
     */
    public void setNetworkLevel(short rssi) {
        // For example, -66 gives 3 bars, -67 and -70 give 2, and -71 gives 1.
        if (rssi > -67)
            networkLevel = 3;
        else if (rssi >= -70)
            networkLevel = 2;
        else
            networkLevel = 1;
        changed();
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        changed();
    }

    /**
     * Redraws, and says in words what the view shows (its content description).
     */
    private void changed() {
        if (connected)
            setContentDescription(getResources().getString(R.string.battery_description,
                    getResources().getString(mode == Host_WS.Type_t.STATION ? R.string.battery_mode_station : R.string.battery_mode_ap),
                    networkLevel, batteryLevel, chargingState.name().toLowerCase()));
        else
            setContentDescription(getResources().getString(R.string.battery_not_connected));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize lets an exact or at-most size from the parent override the dimension.
        setMeasuredDimension(
                resolveSize((int) getResources().getDimension(R.dimen.button_battery_width), widthMeasureSpec),
                resolveSize((int) getResources().getDimension(R.dimen.button_battery_height), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Three equal zones: a 120 px content width gives 40 px each.
        float zone = (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
        int color = ContextCompat.getColor(getContext(), connected ? R.color.colorText : R.color.colorDisabledText);

        paint.setColor(color);
        // At least 1 px, so outlines stay visible on a short view.
        paint.setStrokeWidth(Math.max(1f, height * 0.04f));

        // Wi-Fi mode, centred in the first zone
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(height * 0.35f);
        paint.setTextAlign(Paint.Align.CENTER);
        String text = getResources().getString(mode == Host_WS.Type_t.STATION ?
                R.string.battery_mode_station : R.string.battery_mode_ap);
        // Ascent is negative, so this baseline centres the text vertically in the zone.
        canvas.drawText(text, left + zone / 2, top + height / 2 - (paint.descent() + paint.ascent()) / 2, paint);

        // Signal: three bars growing to the right, those above the level drawn hollow
        float x = left + zone;
        float bottom = top + height * 0.75f;
        for (int i = 0; i < 3; i++) {
            // Each bar is 0.18 of a zone wide with gaps of 0.07. Heights are 0.2, 0.35 and 0.5 of
            // the view, all standing on 75 % of the height.
            rect.set(x + zone * (0.15f + 0.25f * i), bottom - height * (0.2f + 0.15f * i),
                    x + zone * (0.33f + 0.25f * i), bottom);
            paint.setStyle(i < networkLevel ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawRect(rect, paint);
        }

        // Battery: body and terminal outlined, the level filled from the left. Charging or full
        // fills green, below 20 % red; an error shows the outline red and no level.
        x = left + 2 * zone;
        // The fill defaults to the text colour. ERROR recolours the paint instead, so the outline
        // and terminal are red.
        int fill = color;
        if (connected) {
            switch (chargingState) {
                case CHARGING:
                case FULL:
                    fill = ContextCompat.getColor(getContext(), R.color.colorBatteryCharging);
                    break;
                case ERROR:
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.colorBatteryLow));
                    break;
                default:
                    if (batteryLevel < 20)
                        fill = ContextCompat.getColor(getContext(), R.color.colorBatteryLow);
                    break;
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        rect.set(x + zone * 0.05f, top + height * 0.3f, x + zone * 0.85f, top + height * 0.7f);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x + zone * 0.85f, top + height * 0.42f, x + zone * 0.93f, top + height * 0.58f, paint);
        // While disconnected the level is drawn in grey even in the ERROR state.
        if (chargingState != FrameState.ChargingState_t.ERROR || !connected) {
            // FULL draws a full level whatever the probe reported.
            float level = chargingState == FrameState.ChargingState_t.FULL ? 100 : Math.max(0, batteryLevel);
            // The stroke is centred on the edge, so half of it lies inside. 1.5 stroke widths
            // leaves a gap of one stroke between outline and fill.
            float inset = paint.getStrokeWidth() * 1.5f;
            paint.setColor(fill);
            canvas.drawRect(rect.left + inset, rect.top + inset,
                    rect.left + inset + (rect.width() - 2 * inset) * level / 100f, rect.bottom - inset, paint);
        }
    }
}
