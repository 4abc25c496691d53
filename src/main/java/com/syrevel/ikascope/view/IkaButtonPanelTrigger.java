/*
 * Builds the trigger control of the scope panel. The collapsed button shows the trigger slope
 * icon, voltage and mode. The expanded area holds mode, slope and hold-off buttons, which
 * setOscilloLayout wires in from the surrounding layout. render reads the current trigger settings
 * from dataViewHelper.high() and repaints every piece on the UI thread. A small state machine (on,
 * off, waiting) drives the status light: waiting starts a Handler loop that blinks it until on or
 * off cancels it. rightConf and leftConf rebuild the spacer grid for the current hand and replay
 * the last state.
 */
package com.syrevel.ikascope.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.Space;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.helper.HandedHelper;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.EngineeringNotation;

public class IkaButtonPanelTrigger extends IkaButtonPanel {
    @SuppressWarnings("unused")
    private static final String TAG = "IkaButtonPanelTrigger";
    /**
     * Holds the last light state asked for. It stays null until on, off or waiting is first
     * called, and rightConf and leftConf treat null as OFF.
     */
    private enum State {ON, WAITING, OFF};

    private TextView valueView;
    /**
     * Whether the panel is expanded. render shows the oscillo and hold-off controls only when this
     * is true and the view is enabled. Changing it does not repaint until render is called.
     */
    private boolean clicked;
    private State state;

    private LinearLayout oscilloLayout;
    private LinearLayout holdoffLayout;
    private Button autoButton;
    private Button normalButton;
    private Button singleButton;
    private ImageButton risingButton;
    private ImageButton fallingButton;
    private ImageButton bothButton;
    private LinearLayout holdOffButton;
    private TextView holdOffValue;

    /**
     * The current blink loop, or null when no blink runs. BlinkLedRun compares its own handler
     * with this field, so setting the field to null or to a new Handler ends an older loop.
     */
    private Handler blinkLedTimer;
    /**
     * Blink phase: false means the next tick shows the wait light, true means it shows the
     * disabled light.
     */
    private boolean tilt;


    public IkaButtonPanelTrigger(Context context) {
        super(context, HandedHelper.getResourceTriggerItem());
        init();
    }

    public IkaButtonPanelTrigger(Context context, AttributeSet attrs) {
        super(context, attrs, HandedHelper.getResourceTriggerItem());
        init();
    }

    public IkaButtonPanelTrigger(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, HandedHelper.getResourceTriggerItem());
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public IkaButtonPanelTrigger(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes, HandedHelper.getResourceTriggerItem());
        init();
    }

    /**
     * Runs after the superclass has inflated the item layout into view, which is where the value
     * text is looked up. The light starts as disabled until setEnabled, on or off changes it.
     */
    private void init() {
        valueView = view.findViewById(R.id.value);
        clicked = false;
        lightView.setVisibility(VISIBLE);
        valueView.setVisibility(VISIBLE);
        lightView.setImageResource(HandedHelper.getResourceLightDisabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        valueView.setEnabled(enabled);
        lightView.setEnabled(enabled);
        // Posted so the image change runs on the UI thread. An enabled panel shows the stop light
        // here until on, off or a blink tick replaces it.
        post(new Runnable() {
            @Override
            public void run() {
                if (enabled)
                    lightView.setImageResource(HandedHelper.getResourceLightStop());
                else
                    lightView.setImageResource(HandedHelper.getResourceLightDisabled());
            }
        });
        // render reads isEnabled when its posted runnable runs, so the new flag is already in
        // place for the text color and the expanded or collapsed look.
        render(null);
    }

    /**
     * Only stores the flag; callers call render afterwards to show or hide the controls.
     */
    public void setClicked(boolean clicked){
        this.clicked = clicked;
    }

    public void toggle(){
        setClicked(!clicked);
    }

    // Toggles the light every 500 ms until the timer it belongs to is replaced or cleared.
    private class BlinkLedRun implements Runnable{
        Handler handler;

        BlinkLedRun(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Stops the loop once its handler is no longer the current timer, so a tick already
            // running when on or off cleared the field does not queue itself again.
            if(handler == blinkLedTimer){
                // Trace from waiting: tilt false shows the wait light and becomes true; 500 ms
                // later tilt true shows the disabled light and becomes false, and so on.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if(!tilt){
                            lightView.setImageResource(HandedHelper.getResourceLightWait());
                        }else{
                            lightView.setImageResource(HandedHelper.getResourceLightDisabled());
                        }
                        tilt = !tilt;
                    }
                });
                // Reschedules on its own handler rather than on the view, so
                // removeCallbacksAndMessages on that handler cancels the pending tick.
                handler.postDelayed(this,500);
            }
        }
    }

    /**
     * Repaints the whole panel from the stored configuration on the UI thread, so it may be called
     * from any thread. A null trigger keeps the voltage text already shown. The posted code uses
     * the buttons found by setOscilloLayout, so that method must have run before the runnable
     * executes.
     */
    public void render(final Double trigger){
        post(new Runnable() {
            @Override
            public void run() {
                int color;
                // Text and slope icon are tinted with the voltage color when enabled and with the
                // disabled text color otherwise.
                if(isEnabled())
                    color = ContextCompat.getColor(getContext(), R.color.colorVoltage);
                else
                    color = ContextCompat.getColor(getContext(),R.color.colorDisabledText);
                ConfigurationHigh high = dataViewHelper.high();
                switch (high.trigger_option()){
                    case RISING:
                        // mutate gives this drawable its own state, so the tint does not change
                        // other users of the same icon resource.
                        Drawable risingDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.icon_slope_rising_small)).mutate();
                        DrawableCompat.setTint(risingDrawable, color);
                        valueView.setCompoundDrawablesWithIntrinsicBounds(risingDrawable,null,null,null);
                        // Of the three slope buttons, the selected one gets the down background
                        // and the others the up one. The mode buttons below follow the same rule
                        // and also swap text colors.
                        risingButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_down,null));
                        fallingButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_up,null));
                        bothButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_up,null));
                        break;
                    case FALLING:
                        Drawable fallingDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.icon_slope_falling_small)).mutate();
                        DrawableCompat.setTint(fallingDrawable, color);
                        valueView.setCompoundDrawablesWithIntrinsicBounds(fallingDrawable,null,null,null);
                        risingButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_up,null));
                        fallingButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_down,null));
                        bothButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_up,null));
                        break;
                    case BOTH:
                        Drawable bothDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.icon_slope_both_small)).mutate();
                        DrawableCompat.setTint(bothDrawable, color);
                        valueView.setCompoundDrawablesWithIntrinsicBounds(bothDrawable,null,null,null);
                        risingButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_up,null));
                        fallingButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_up,null));
                        bothButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_down,null));
                        break;
                    // Any other option leaves the icon and the button backgrounds as they were.
                    default :
                        break;
                }
                if(trigger != null) {
                    valueView.setText(getContext().getString(R.string.voltage_v, (new EngineeringNotation(trigger, 3).text())));
                }

                switch (high.trigger_mode()){
                    case AUTO:
                        mainTextView.setText(getResources().getText(R.string.auto));
                        autoButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_down,null));
                        normalButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_up,null));
                        singleButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_up,null));
                        autoButton.setTextColor(ContextCompat.getColor(getContext(),R.color.colorTrigger));
                        normalButton.setTextColor(ContextCompat.getColor(getContext(),R.color.colorAccent));
                        singleButton.setTextColor(ContextCompat.getColor(getContext(),R.color.colorAccent));
                        break;
                    case NORMAL:
                        mainTextView.setText(getResources().getText(R.string.normal));
                        autoButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_up,null));
                        normalButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_down,null));
                        singleButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_up,null));
                        autoButton.setTextColor(ContextCompat.getColor(getContext(),R.color.colorAccent));
                        normalButton.setTextColor(ContextCompat.getColor(getContext(),R.color.colorTrigger));
                        singleButton.setTextColor(ContextCompat.getColor(getContext(),R.color.colorAccent));
                        break;
                    case SINGLE_SHOT:
                        mainTextView.setText(getResources().getText(R.string.single));
                        autoButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_up,null));
                        normalButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_up,null));
                        singleButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_oscillo_down,null));
                        autoButton.setTextColor(ContextCompat.getColor(getContext(),R.color.colorAccent));
                        normalButton.setTextColor(ContextCompat.getColor(getContext(),R.color.colorAccent));
                        singleButton.setTextColor(ContextCompat.getColor(getContext(),R.color.colorTrigger));
                        break;
                    default:
                        break;
                }

                // Disabled wins over clicked: a disabled panel keeps the expanded controls hidden
                // even if clicked is true.
                if(!isEnabled()){
                    setBackgroundResource(HandedHelper.getResourceMainVerticalDisabled());
                    oscilloLayout.setVisibility(INVISIBLE);
                    holdOffButton.setVisibility(INVISIBLE);
                }else if(clicked){
                    setBackgroundResource(HandedHelper.getResourceMainVerticalDown());
                    oscilloLayout.setVisibility(VISIBLE);
                    holdOffButton.setVisibility(VISIBLE);
                }else{
                    setBackgroundResource(HandedHelper.getResourceMainVerticalUp());
                    oscilloLayout.setVisibility(INVISIBLE);
                    holdOffButton.setVisibility(INVISIBLE);
                }
                // The hold-off text is always rewritten from the configuration, replacing any
                // value set by setHoldOffValue.
                holdOffValue.setText(getContext().getString(R.string.time_s, (new EngineeringNotation(high.hold_off(), 3).text())));
            }
        });
    }

    /**
     * Mode and slope buttons are searched from the window root of oscilloLayout, so they may sit
     * anywhere in that hierarchy, while the hold-off button must be inside holdoffLayout. All six
     * buttons share one listener, which has to tell them apart by view; the hold-off button gets
     * no listener here.
     */
    public void setOscilloLayout(LinearLayout oscilloLayout, LinearLayout holdoffLayout, OnClickListener listener){
        this.oscilloLayout = oscilloLayout;
        this.oscilloLayout.setVisibility(INVISIBLE);
        this.holdoffLayout = holdoffLayout;
        View root = this.oscilloLayout.getRootView();
        autoButton = root.findViewById(R.id.auto_button);
        normalButton = root.findViewById(R.id.normal_button);
        singleButton = root.findViewById(R.id.single_button);
        risingButton = root.findViewById(R.id.rising_button);
        fallingButton = root.findViewById(R.id.falling_button);
        bothButton = root.findViewById(R.id.both_button);
        holdOffButton = this.holdoffLayout.findViewById(R.id.button_holdoff);
        holdOffValue = holdOffButton.findViewById(R.id.holdoff_value);
        // initLayouts needs holdOffButton and both layouts, and render needs every button, so both
        // calls come after the lookups.
        initLayouts();
        render(null);
        autoButton.setOnClickListener(listener);
        normalButton.setOnClickListener(listener);
        singleButton.setOnClickListener(listener);
        risingButton.setOnClickListener(listener);
        fallingButton.setOnClickListener(listener);
        bothButton.setOnClickListener(listener);
    }

    /**
     * Repeated calls while already waiting do nothing, and a running blink timer is reused. new
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
     * normally the UI thread.
     */
    public void waiting(){
        if(state != State.WAITING){
            state = State.WAITING;
            if(blinkLedTimer == null){
                tilt = false;
                blinkLedTimer = new Handler();
                // The first tick comes 500 ms later; until then the light keeps its previous
                // image.
                blinkLedTimer.postDelayed(new BlinkLedRun(blinkLedTimer),500);
            }
        }
    }

    /**
     * Cancels any blink loop before drawing the run light. Unlike render, this touches lightView
     * directly, so it belongs on the UI thread.
     */
    public void on(){
        state = State.ON;
        if(blinkLedTimer != null){
            blinkLedTimer.removeCallbacksAndMessages(null);
            blinkLedTimer = null;
        }
        if(isEnabled()){
            lightView.setImageResource(HandedHelper.getResourceLightRun());
        }else{
            lightView.setImageResource(HandedHelper.getResourceLightDisabled());
        }
    }

    /**
     * Same steps as on, but shows the stop light when enabled.
     */
    public void off(){
        state = State.OFF;
        if(blinkLedTimer != null){
            blinkLedTimer.removeCallbacksAndMessages(null);
            blinkLedTimer = null;
        }
        if(isEnabled()){
            lightView.setImageResource(HandedHelper.getResourceLightStop());
        }else{
            lightView.setImageResource(HandedHelper.getResourceLightDisabled());
        }
    }

    @Override
    public void rightConf() {
        super.rightConf();
        initLayouts();
        render(null);
        // Replays the last state so the light is redrawn with the resources for the new hand. A
        // WAITING state leaves the running blink loop as it is, since waiting ignores a repeat
        // call.
        if(state != null){
            switch (state){
                case ON:
                    on();
                    break;
                case OFF:
                    off();
                    break;
                case WAITING:
                    waiting();
                    break;
                default:
                    break;
            }
        }else{
            off();
        }
    }

    @Override
    public void leftConf() {
        super.leftConf();
        initLayouts();
        render(null);
        // Same replay as in rightConf; with no state yet, the panel is shown as OFF.
        if(state != null){
            switch (state){
                case ON:
                    on();
                    break;
                case OFF:
                    off();
                    break;
                case WAITING:
                    waiting();
                    break;
                default:
                    break;
            }
        }else{
            off();
        }
    }

    /**
     * Lays out the expanded area as a grid of subdivision cells. With a subdivision of 7 in
     * right-hand mode, each row keeps its 3 buttons and gets 4 spacers appended after them. The
     * hold-off row then gets left weight 3 and right weight 3, with the margin on the button's
     * left.
     */
    private void initLayouts() {
        // One params object with weight 1 is shared by every spacer added below, so each spacer
        // gets the same weight.
        LinearLayout.LayoutParams weightXB = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        LinearLayout oscilloFirst = (LinearLayout) oscilloLayout.getChildAt(0);
        LinearLayout oscilloSecond = (LinearLayout) oscilloLayout.getChildAt(1);
        int subdivision = getResources().getInteger(R.integer.subdivision);
        Space holdoffleft = holdoffLayout.findViewById(R.id.holdoff_button_left);
        Space holdoffRight = holdoffLayout.findViewById(R.id.holdoff_button_right);
        LinearLayout.LayoutParams holdoffbutParam = (LinearLayout.LayoutParams) holdOffButton.getLayoutParams();
        LinearLayout.LayoutParams holdofflparam = (LinearLayout.LayoutParams) holdoffleft.getLayoutParams();
        LinearLayout.LayoutParams holdoffrparam = (LinearLayout.LayoutParams) holdoffRight.getLayoutParams();
        // Three times the button margin. It is placed only on the side of the hold-off button that
        // faces the spacer weighted 3.
        int margin = (int) (3*getResources().getDimension(R.dimen.button_oscillo_margin));
        // Keep the three buttons of each row and pad the rest of the subdivision grid with
        // spacer views on the side opposite to the hand in use.
        // Spacers from an earlier call are dropped first, from the end that holds them.
        removeSpacers(oscilloFirst, 3);
        removeSpacers(oscilloSecond, 3);
        if (HandedHelper.isLeftHanded()) {
            for (int i = 0; i < subdivision - 3; i++) {
                // Inserting at index 0 puts the spacers ahead of the buttons, so the buttons end
                // up at the far end of each row.
                oscilloFirst.addView(new View(getContext()), 0, weightXB);
                oscilloSecond.addView(new View(getContext()), 0, weightXB);
            }
            holdoffrparam.weight = 3;
            holdofflparam.weight = subdivision - 4;
            holdoffbutParam.leftMargin = 0;
            holdoffbutParam.rightMargin = margin;
        }else{
            for (int i = 0; i < subdivision - 3; i++) {
                oscilloFirst.addView(new View(getContext()), weightXB);
                oscilloSecond.addView(new View(getContext()), weightXB);
            }
            holdoffrparam.weight = subdivision - 4;
            holdofflparam.weight = 3;
            holdoffbutParam.leftMargin = margin;
            holdoffbutParam.rightMargin = 0;
        }
        // Setting the params back makes the changed weights and margins take effect on the next
        // layout pass.
        holdOffButton.setLayoutParams(holdoffbutParam);
        holdoffleft.setLayoutParams(holdofflparam);
        holdoffRight.setLayoutParams(holdoffrparam);
    }

    /**
     * Updates only the hold-off text, directly and without post, so call it on the UI thread. The
     * next render replaces it with the configured value.
     */
    public void setHoldOffValue(double holdOff) {
        holdOffValue.setText(getContext().getString(R.string.time_s, (new EngineeringNotation(holdOff, 3).text())));
    }

}
