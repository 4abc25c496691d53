/*
 * Drives a panel that switches measurement display between off, edit and on modes and manages a
 * grid of measure slot buttons laid out in two rows. render reads the mode from dataViewHelper and
 * shows or hides the rows, labels the panel and puts every slot button into edit or on mode. In
 * edit mode, setValue moves a tapped slot through EMPTY, SET and DELETE; an empty slot opens
 * overlayGrid, and the overlay's button then reaches onClick, which stores the chosen measure.
 * setLayout must be called before onSizeChanged, which assigns rows and columns, listeners and the
 * first render.
 */
package com.syrevel.ikascope.view;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.helper.HandedHelper;
import com.syrevel.ikascope.lowlevel.scope.MeasureBases;
import com.syrevel.ikascope.model.DataViewHelper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class IkaButtonPanelMeasure extends IkaButtonPanel implements View.OnClickListener {
    private ArrayList<MeasureEditButton> editButtonList;
    private LinearLayout measureEditButtonLine1;
    private LinearLayout measureEditButtonLine2;
    private OverlayButtonGrid overlayGrid;
    private View.OnClickListener measureButtonListener;
    private CountDownTimer pass_on;
    /**
     * Posts a refresh of every slot button once a second; it is rebuilt on each init.
     */
    private Handler handlerRefresh;
    /**
     * Row and column of the empty slot that opened the overlay, read back in onClick to know which
     * slot gets the chosen measure.
     */
    private int lastClickedLine;
    private int lastClickedColumn;

    public IkaButtonPanelMeasure(Context context) {
        super(context, HandedHelper.getResourceMeasureItem());
        init();
    }

    public IkaButtonPanelMeasure(Context context, AttributeSet attrs) {
        super(context, attrs, HandedHelper.getResourceMeasureItem());
        init();
    }

    public IkaButtonPanelMeasure(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, HandedHelper.getResourceMeasureItem());
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public IkaButtonPanelMeasure(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes, HandedHelper.getResourceMeasureItem());
        init();
    }

    /**
     * Starts the one-second refresh loop and builds the inactivity timer; the constructors run it
     * before setLayout, so the loop must allow editButtonList to still be null.
     */
    private void init() {
        // onSizeChanged runs this again: the loop and timer of the earlier call end here, so
        // only one of each runs.
        if (handlerRefresh != null) handlerRefresh.removeCallbacksAndMessages(null);
        if (pass_on != null) pass_on.cancel();
        handlerRefresh = new Handler();
        handlerRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (editButtonList != null) {
                    for (MeasureEditButton button : editButtonList) {
                        button.refresh();
                    }
                }
                handlerRefresh.postDelayed(this, TimeUnit.SECONDS.toMillis(1));
            }
        });

        // Leaves edit mode automatically after a period without interaction
        pass_on = new CountDownTimer(TimeUnit.SECONDS.toMillis(10), TimeUnit.SECONDS.toMillis(10)) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if(dataViewHelper.getMeasureState() == DataViewHelper.MeasureMode_t.MEASURE_EDIT){
                    dataViewHelper.setMeasureState(DataViewHelper.MeasureMode_t.MEASURE_ON);
                    setEnabled(true);
                    render();
                }
            }
        };
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Stores the two row layouts, the overlay and the slot buttons; until this runs, onSizeChanged
     * skips its setup and render leaves the rows alone.
     */
    public void setLayout(LinearLayout measureLayout1,LinearLayout measureLayout2,
            OverlayButtonGrid overlayGrid, ArrayList<MeasureEditButton> editButtonList) {
        measureEditButtonLine1 = measureLayout1;
        measureEditButtonLine2 = measureLayout2;
        this.editButtonList = editButtonList;
        this.overlayGrid = overlayGrid;
    }

    public void setMeasureButtonListener(View.OnClickListener listener) {
        measureButtonListener = listener;
    }

    public void initMeasureButtonListener() {
        for (MeasureEditButton button : editButtonList) {
            button.setOnClickListener(measureButtonListener);
        }
    }

    /**
     * post queues the work on this view's message queue, so calls made from the timer or from
     * click handlers update the views in order.
     */
    public void render() {
        post(new Runnable() {
            @Override
            public void run() {
                switch (dataViewHelper.measureMode()) {
                case MEASURE_OFF:
                    mainTextView.setText(getResources().getString(R.string.off));
                    setBackgroundResource(HandedHelper.getResourceMainVerticalUp());
                    if(measureEditButtonLine1 != null && measureEditButtonLine2 != null) {
                        measureEditButtonLine1.setVisibility(INVISIBLE);
                        measureEditButtonLine2.setVisibility(INVISIBLE);
                    }
                    break;
                case MEASURE_EDIT:
                    mainTextView.setText(getResources().getString(R.string.edit));
                    setBackgroundResource(HandedHelper.getResourceMainVerticalDown());
                    if(measureEditButtonLine1 != null && measureEditButtonLine2 != null) {
                        measureEditButtonLine1.setVisibility(VISIBLE);
                        measureEditButtonLine2.setVisibility(VISIBLE);
                    }
                    // Edit mode starts the inactivity countdown; on mode cancels it, and off mode
                    // touches neither the timer nor the overlay.
                    buttonsEditMode();
                    pass_on.start();
                    break;
                case MEASURE_ON:
                    if(measureEditButtonLine1 != null && measureEditButtonLine2 != null) {
                        measureEditButtonLine1.setVisibility(VISIBLE);
                        measureEditButtonLine2.setVisibility(VISIBLE);
                    }
                    mainTextView.setText(getResources().getString(R.string.on));
                    setBackgroundResource(HandedHelper.getResourceMainVerticalDown());
                    buttonsOnMode();
                    // Unlike the row layouts, overlayGrid is used here without a null check, so
                    // setLayout must have run before the mode becomes MEASURE_ON.
                    overlayGrid.setVisibility(INVISIBLE);
                    pass_on.cancel();
                    break;
                }
            }
        });
    }

    /**
     * Empties every slot, then fills slot i from dataViewHelper.measure_at(i); slots whose measure
     * is None stay empty.
     */
    public void reset() {
        for (MeasureEditButton button : editButtonList) {
            button.toEmpty();
        }
        for (int i = 0; i < editButtonList.size(); i++) {
            MeasureBases.Measure_t measure = dataViewHelper.measure_at(i);
            if (measure != MeasureBases.Measure_t.None) {
                editButtonList.get(i).setMeasureItem(measure);
                editButtonList.get(i).toSet();
            }
        }
    }

    private void buttonsOnMode() {
        for (MeasureEditButton button : editButtonList) {
            button.onMode();
        }
    }

    private void buttonsEditMode() {
        for (MeasureEditButton button : editButtonList) {
            button.editMode();
        }
    }

    /**
     * Handles a tap on a slot button; a view that is not in editButtonList matches nothing and
     * only the mode is read.
     */
    public void setValue(View view) {
        DataViewHelper.MeasureMode_t mode = dataViewHelper.measureMode();
        MeasureEditButton measureEditButton = null;

        for (MeasureEditButton button : editButtonList) {
            if (view == button) {
                // All slots stop taking clicks while the tap is processed; the SET and DELETE
                // branches turn them back on, while EMPTY leaves them off until onClick.
                setButtonClickable(false);
                measureEditButton = button;
                break;
            }
        }

        // Tapping any slot that is not already marked for deletion clears other DELETE marks, so
        // at most one slot waits for a confirming second tap.
        if(measureEditButton != null && mode == DataViewHelper.MeasureMode_t.MEASURE_EDIT
                && measureEditButton.getState() != MeasureEditButton.EditButtonState.DELETE){
            for (MeasureEditButton button : editButtonList) {
                if(button.getState() == MeasureEditButton.EditButtonState.DELETE){
                    button.toSet();
                }
            }
        }

        if (measureEditButton != null && mode == DataViewHelper.MeasureMode_t.MEASURE_EDIT) {
            pass_on.start();
            // Two taps delete a measure: the first turns SET into DELETE, the second removes it
            // from dataViewHelper and empties the slot.
            switch (measureEditButton.getState()) {
            case EMPTY:
                setClickable(false);
                setButtonClickable(false);
                lastClickedLine = measureEditButton.getLine();
                lastClickedColumn = measureEditButton.getColumn();
                overlayGrid.clicked(measureEditButton.getLine(), measureEditButton.getColumn(),
                                    measureEditButton);
                unDelete();
                break;
            case SET:
                measureEditButton.toDelete();
                setButtonClickable(true);
                break;
            case DELETE:
                dataViewHelper.remove_measure(measureEditButton.getMeasureItem());
                measureEditButton.toEmpty();
                setButtonClickable(true);
                break;
            }
        }
    }

    /**
     * Sizes one overlay column, loads every measure from MeasureBases into it and routes the
     * overlay's buttons, cancel included, to onClick.
     */
    public void setColumnHeight(int column, int height) {
        overlayGrid.initColumn(column, height);
        overlayGrid.setItemList(MeasureBases.instance().list());
        overlayGrid.setCancelButtonListOnClickListener(this);
    }

    public void setButtonClickable(boolean set) {
        for (MeasureEditButton button : editButtonList) {
            button.setClickable(set);
        }
    }

    public void initLineColumn() {
        for (int i = 1, column = 1; i <= editButtonList.size(); i++, column++) {
            editButtonList.get(i - 1).setLineColumn(1, column);
            editButtonList.get(i).setLineColumn(2, column);
            // Together with the loop's own i++ this advances i by two per column.
            i++;
        }
    }

    public void unDelete() {
        for (MeasureEditButton button : editButtonList) {
            if (button.getState() == MeasureEditButton.EditButtonState.DELETE) {
                button.toSet();
            }
        }
    }

    /**
     * Receives the overlay choice; the cancel button is told apart only by its text matching
     * R.string.cancel.
     */
    @Override
    public void onClick(View view) {
        Button clickedButton = (Button) view;
        setButtonClickable(true);
        pass_on.start();
        if (!clickedButton.getText().toString().equals(getResources().getString(R.string.cancel))) {
            for (MeasureEditButton editButton : editButtonList) {
                if (editButton.getColumn() == lastClickedColumn
                    && editButton.getLine() == lastClickedLine) {
                    MeasureBases bases = MeasureBases.instance();
                    for (MeasureBases.Measure_t item : MeasureBases.instance().list()) {
                        // Matches the button text against each measure title; the matching measure
                        // is stored and the slot becomes SET even if no title matched.
                        if (bases.title(item).equals(clickedButton.getText())) {
                            int measureCol = (lastClickedColumn - 1) * 2 + (lastClickedLine - 1);
                            dataViewHelper.add_measure(item, measureCol);
                            editButton.setMeasureItem(item);
                        }
                    }
                    editButton.toSet();
                    overlayGrid.setVisibility(INVISIBLE);
                    setButtonClickable(true);
                    setClickable(true);
                    break;
                }
            }
        } else {
            overlayGrid.setVisibility(INVISIBLE);
            setButtonClickable(true);
            setClickable(true);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (overlayGrid != null) {
            init();
            initLineColumn();
            buttonsEditMode();
            initMeasureButtonListener();
            render();
        }
    }

    @Override
    public void rightConf() {
        super.rightConf();
        render();
    }

    @Override
    public void leftConf() {
        super.leftConf();
        render();
    }

    /**
     * The overlay is flipped first, then the panel's handed layout, which also re-renders the
     * current mode.
     */
    @Override public void changeHanded(){
        overlayGrid.changedHanded();
        if(HandedHelper.isLeftHanded())
            leftConf();
        else
            rightConf();
    }
}
