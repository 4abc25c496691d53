/*
 * A button panel for the cursor mode. It names the current mode in its main text and shows one of
 * two external readout layouts, one for time values and one for voltage values, which are attached
 * through setLayouts. render reads a CursorsInfo from dataViewHelper, sets the mode text, colour
 * and background, shows the matching layout, and writes all seven formatted values. initLayouts
 * pads each readout row with weighted spacer views on the side given by the hand setting. It runs
 * from setLayouts and again from each hand hook, after removeSpacers has cleared the earlier pass.
 */
package com.syrevel.ikascope.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.helper.HandedHelper;
import com.syrevel.ikascope.lowlevel.scope.EngineeringNotation;
import com.syrevel.ikascope.model.CursorsInfo;

public class IkaButtonPanelCursor extends IkaButtonPanel {

    /**
     * These layouts are not part of the inflated panel; they and the value views inside them stay
     * null until setLayouts is called.
     */
    private LinearLayout timeLayout;
    private TextView timeAView;
    private TextView timeBView;
    private TextView timeDeltaView;
    private TextView timeFrequencyView;

    private LinearLayout voltageLayout;
    private TextView voltageAView;
    private TextView voltageBView;
    private TextView voltageDeltaView;

    /**
     * No constructor calls setLayouts, so render, leftConf and rightConf need it first:
     * initLayouts and the value updates dereference these fields without null checks.
     */
    public IkaButtonPanelCursor(Context context) {
        super(context, HandedHelper.getResourceCursorItem());
    }

    public IkaButtonPanelCursor(Context context, AttributeSet attrs) {
        super(context, attrs, HandedHelper.getResourceCursorItem());
    }

    public IkaButtonPanelCursor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, HandedHelper.getResourceCursorItem());
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public IkaButtonPanelCursor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes, HandedHelper.getResourceCursorItem());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Each layout's first two children must be LinearLayout rows, because initLayouts casts and
     * pads getChildAt(0) and getChildAt(1).
     */
    public void setLayouts(LinearLayout timeLayout, LinearLayout voltageLayout) {
        this.timeLayout = timeLayout;
        this.voltageLayout = voltageLayout;

        timeAView = this.timeLayout.findViewById(R.id.time_a_value);
        timeBView = this.timeLayout.findViewById(R.id.time_b_value);
        timeDeltaView = this.timeLayout.findViewById(R.id.time_delta_value);
        timeFrequencyView = this.timeLayout.findViewById(R.id.time_frequency_value);

        voltageAView = this.voltageLayout.findViewById(R.id.voltage_a_value);
        voltageBView = this.voltageLayout.findViewById(R.id.voltage_b_value);
        voltageDeltaView = this.voltageLayout.findViewById(R.id.voltage_delta_value);

        initLayouts();
    }


    /**
     * The update runs on the UI thread through post, and dataViewHelper must already be set by
     * then.
     */
    public void render() {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    CursorsInfo info = dataViewHelper.cursors();
                    // OFF uses the "up" background and hides both readouts; TIME and VOLTAGE use
                    // the "down" background and show only their own layout.
                    switch (info.mode) {
                        case CURSOR_OFF:
                            mainTextView.setText(getResources().getString(R.string.off));
                            mainTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));

                            setBackgroundResource(HandedHelper.getResourceMainVerticalUp());

                            if (null != voltageLayout) {
                                // INVISIBLE rather than GONE keeps the hidden readout's space in
                                // the parent layout.
                                voltageLayout.setVisibility(View.INVISIBLE);
                            }
                            if (null != timeLayout) {
                                timeLayout.setVisibility(View.INVISIBLE);
                            }
                            break;
                        case CURSOR_TIME:
                            mainTextView.setText(getResources().getString(R.string.time));
                            mainTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTime));

                            setBackgroundResource(HandedHelper.getResourceMainVerticalDown());
                            if (null != timeLayout) {
                                timeLayout.setVisibility(View.VISIBLE);
                            }
                            if (null != voltageLayout) {
                                voltageLayout.setVisibility(View.INVISIBLE);
                            }
                            break;
                        case CURSOR_VOLTAGE:
                            mainTextView.setText(getResources().getString(R.string.voltage));
                            mainTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorVoltage));

                            setBackgroundResource(HandedHelper.getResourceMainVerticalDown());
                            if (null != voltageLayout) {
                                voltageLayout.setVisibility(View.VISIBLE);
                            }
                            if (null != timeLayout) {
                                timeLayout.setVisibility(View.INVISIBLE);
                            }
                            break;
                    }

                    // The values are written in every mode, OFF included, so a readout shows
                    // current numbers as soon as it becomes visible.
                    timeAView.setText(getContext().getString(R.string.time_s,
                            new EngineeringNotation(info.tA, 3).text()));
                    timeBView.setText(getContext().getString(R.string.time_s,
                            new EngineeringNotation(info.tB, 3).text()));
                    timeDeltaView.setText(getContext().getString(R.string.time_s,
                            new EngineeringNotation(info.delta_t(), 3).text()));
                    timeFrequencyView.setText(getContext().getString(R.string.frequency_hz,
                            new EngineeringNotation(info.freq(), 3).text()));

                    voltageAView.setText(getContext().getString(R.string.voltage_v,
                            new EngineeringNotation(info.vA, 3).text()));
                    voltageBView.setText(getContext().getString(R.string.voltage_v,
                            new EngineeringNotation(info.vB, 3).text()));
                    voltageDeltaView.setText(getContext().getString(R.string.voltage_v,
                            new EngineeringNotation(info.delta_v(), 3).text()));
                }
            }
        });
    }

    /**
     * Spacers must move to the other side after a hand change, and render then puts back the
     * mode's background and visibility.
     */
    @Override
    public void rightConf() {
        super.rightConf();
        initLayouts();
        render();
    }

    @Override
    public void leftConf() {
        super.leftConf();
        initLayouts();
        render();
    }

    private void initLayouts() {
        // A single LayoutParams instance is shared by every spacer; each spacer gets weight 1, and
        // the height fills the row.
        LinearLayout.LayoutParams params
                = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f);
        // Each row ends with this many children in total.
        int divisions = getResources().getInteger(R.integer.subdivision);

        // The spacers of an earlier pass are stripped first, whichever hand laid them out.
        removeSpacers((LinearLayout) timeLayout.getChildAt(0), 2);
        removeSpacers((LinearLayout) timeLayout.getChildAt(1), 2);
        // The voltage row at index 0 keeps only one real child, so it is stripped down to 1.
        removeSpacers((LinearLayout) voltageLayout.getChildAt(0), 1);
        removeSpacers((LinearLayout) voltageLayout.getChildAt(1), 2);

        // Left-handed: spacers are inserted at index 0, which pushes the real children to the end
        // of the row.
        if (HandedHelper.isLeftHanded()) {
            // Each row gets divisions - 2 spacers, and the voltage row at index 0 gets one more to
            // make up for its single kept child. With divisions 10, every row ends with 8 spacers
            // plus 2 kept children, or 9 spacers plus 1, giving 10 in all. If divisions is below 2
            // the loop adds nothing, but that extra spacer is still added.
            for (int i = 0; i < divisions - 2; i += 1) {
                ((LinearLayout) timeLayout.getChildAt(0)).addView(
                        new View(getContext()), 0, params);
                ((LinearLayout) timeLayout.getChildAt(1)).addView(
                        new View(getContext()), 0, params);
                ((LinearLayout) voltageLayout.getChildAt(0)).addView(
                        new View(getContext()), 0, params);
                ((LinearLayout) voltageLayout.getChildAt(1)).addView(
                        new View(getContext()), 0, params);
            }
            ((LinearLayout) voltageLayout.getChildAt(0)).addView(new View(getContext()), 0, params);
        } else {
            // Right-handed: the mirror case. New spacers are appended after the real children.
            for (int i = 0; i < divisions - 2; i += 1) {
                ((LinearLayout) timeLayout.getChildAt(0)).addView(new View(getContext()), params);
                ((LinearLayout) timeLayout.getChildAt(1)).addView(new View(getContext()), params);
                ((LinearLayout) voltageLayout.getChildAt(0)).addView(new View(getContext()), params);
                ((LinearLayout) voltageLayout.getChildAt(1)).addView(new View(getContext()), params);
            }
            ((LinearLayout) voltageLayout.getChildAt(0)).addView(new View(getContext()), params);
        }
    }
}
