package com.syrevel.ikascope.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.lowlevel.scope.MeasureBases;
import com.syrevel.ikascope.lowlevel.scope.TimeBases;
import com.syrevel.ikascope.lowlevel.scope.VoltBases;

import java.util.ArrayList;
import java.util.List;

/**
 * One column of base buttons under the bottom toolbar. Each button is as high as the panel header
 * and carries its TimeBase_t or VoltBase_t as tag. A column holds as many buttons as fit in the
 * graph height; the bases left over go on into the paired column, then into the third one. When
 * the bases do not all fit in those three columns, the buttons are made lower so that they do.
 */
public class ButtonColumn extends LinearLayout {

    public enum ColumnMode { Time, Voltage }

    private final int headerHeight;
    private final int graphHeight;
    private ColumnMode mode;

    private ButtonColumn pairedColumn;
    private ButtonColumn thirdColumn;
    private ArrayList<MeasureBases.Measure_t> itemList;
    private OnClickListener buttonsListener;

    public ButtonColumn(Context context, int headerHeight, int graphHeight, ColumnMode mode) {
        super(context);
        setOrientation(VERTICAL);
        this.headerHeight = headerHeight;
        this.graphHeight = graphHeight;
        this.mode = mode;
    }

    /**
     * Empties the column; its buttons come back with the next fill.
     */
    public void setMode(ColumnMode mode) {
        this.mode = mode;
        // removeAllViews.
        removeAllViews();
    }

    public void setPairedColumn(ButtonColumn column) {
        pairedColumn = column;
    }

    public void setThirdColumn(ButtonColumn column) {
        thirdColumn = column;
    }

    public void setItemList(ArrayList<MeasureBases.Measure_t> list) {
        itemList = list;
    }

    /**
     * Also given to the buttons already in the column.
     */
    public void setButtonsOnClickListener(OnClickListener listener) {
        buttonsListener = listener;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(listener);
        }
    }

    /**
     * Lays out every base of the mode from this column on, fastest or smallest first.
     */
    public void fill() {
        List<Object> bases = new ArrayList<>();
        if (mode == ColumnMode.Time)
            bases.addAll(TimeBases.instance().list());
        else
            bases.addAll(VoltBases.instance().list());

        // Each column starts at the first base the previous column left over.
        int next = fill(bases, 0);
        if (pairedColumn != null)
            next = pairedColumn.fill(bases, next);
        if (thirdColumn != null)
            thirdColumn.fill(bases, next);
    }

    /**
     * Puts the bases from index "from" into this column, as many as fit, and returns the index of
     * the first one left over. A column that gets none stays hidden.
     */
    private int fill(List<Object> bases, int from) {
        removeAllViews();

        int margin = (int) getResources().getDimension(R.dimen.button_oscillo_margin);
        // At least a third of the bases, rounded up, so three columns always hold them all; the
        // divisor is kept at 1 or more. Example: 20 bases, graph 600, header 40, margin 10 gives
        // max(7, 12) = 12.
        int capacity = Math.max((bases.size() + 2) / 3, graphHeight / Math.max(1, headerHeight + margin));
        // Buttons shrink only when the capacity exceeds what fits at header height. Example: 40
        // bases gives capacity 14, so 600 / 14 - 10 = 32 px.
        int height = Math.min(headerHeight, graphHeight / capacity - margin);
        int to = Math.min(bases.size(), from + capacity);

        for (int i = from; i < to; i++) {
            Object base = bases.get(i);
            Button button = new Button(getContext());
            // The click listener reads the base back from this tag.
            button.setTag(base);
            button.setGravity(Gravity.CENTER);
            button.setPadding(0, 0, 0, 0);
            button.setAllCaps(false);
            button.setBackgroundResource(R.drawable.button_oscillo_up);
            if (base instanceof TimeBases.TimeBase_t) {
                button.setText(TimeBases.instance().str((TimeBases.TimeBase_t) base));
                button.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTime));
            } else {
                button.setText(VoltBases.instance().str((VoltBases.VoltBase_t) base));
                button.setTextColor(ContextCompat.getColor(getContext(), R.color.colorVoltage));
            }
            // May be null here. setButtonsOnClickListener later reaches these buttons too.
            button.setOnClickListener(buttonsListener);

            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height);
            params.setMargins(0, 0, 0, margin);
            addView(button, params);
        }

        // INVISIBLE, not GONE, so an empty column keeps its place in the layout.
        setVisibility(to > from ? VISIBLE : INVISIBLE);
        return to;
    }
}
