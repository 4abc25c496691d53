package com.syrevel.ikascope.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.Button;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.ctrl.Ctrl;
import com.syrevel.ikascope.lowlevel.scope.Measure;
import com.syrevel.ikascope.lowlevel.scope.MeasureBases;

/**
 * One measure slot under the graph. EMPTY holds no measure, SET shows its measure's title and
 * current value, and DELETE is a set slot marked for deletion by a first click in edit mode.
 */
public class MeasureEditButton extends Button {

    public enum EditButtonState { EMPTY, SET, DELETE }

    private EditButtonState state;
    private MeasureBases.Measure_t measureItem;
    private int line;
    private int column;
    private boolean editing;

    public MeasureEditButton(Context context) {
        super(context);
        setAllCaps(false);
        setPadding(0, 0, 0, 0);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Starts EMPTY and not editing, so the slot is invisible.
        toEmpty();
    }

    public EditButtonState getState() {
        return state;
    }

    /**
     * Also forgets the measure.
     */
    public void toEmpty() {
        state = EditButtonState.EMPTY;
        // None is the measure of an empty slot.
        measureItem = MeasureBases.Measure_t.None;
        refresh();
    }

    /**
     * Expects setMeasureItem to have given the measure.
     */
    public void toSet() {
        state = EditButtonState.SET;
        refresh();
    }

    public void toDelete() {
        state = EditButtonState.DELETE;
        refresh();
    }

    public void setMeasureItem(MeasureBases.Measure_t measureItem) {
        this.measureItem = measureItem;
    }

    public MeasureBases.Measure_t getMeasureItem() {
        return measureItem;
    }

    /**
     * Both 1-based: line 1 is the top row, column 1 the first pair of slots.
     */
    public void setLineColumn(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Every slot shows, an empty one as "+", and all take clicks.
     */
    public void editMode() {
        editing = true;
        setClickable(true);
        refresh();
    }

    /**
     * Only the set slots show and none takes clicks; a slot marked for deletion keeps its measure.
     */
    public void onMode() {
        editing = false;
        // Leaving edit mode cancels the deletion.
        if (state == EditButtonState.DELETE)
            state = EditButtonState.SET;
        setClickable(false);
        refresh();
    }

    /**
     * Runs every second from IkaButtonPanelMeasure, so a set slot follows its measure's value.
     */
    public void refresh() {
        // Every state is handled, so there is no default branch.
        switch (state) {
            case EMPTY:
                setText(editing ? getResources().getString(R.string.measure_add) : "");
                setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));
                setBackgroundResource(R.drawable.button_oscillo_up);
                // INVISIBLE keeps the slot's place in the grid.
                setVisibility(editing ? VISIBLE : INVISIBLE);
                break;
            case SET:
            case DELETE:
                MeasureBases bases = MeasureBases.instance();
                // The value is read at each refresh from the view Ctrl holds.
                setText(bases.title(measureItem) + "\n" + Ctrl.dataViewHelper().measureValue(measureItem));
                setTextColor(ContextCompat.getColor(getContext(),
                        bases.type(measureItem) == Measure.Type_t.VOLT ? R.color.colorVoltage : R.color.colorTime));
                setBackgroundResource(state == EditButtonState.DELETE ?
                        R.drawable.button_measure_delete : R.drawable.button_oscillo_up);
                setVisibility(VISIBLE);
                break;
        }
    }
}
