package com.syrevel.ikascope.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.ctrl.Ctrl;
import com.syrevel.ikascope.helper.HandedHelper;
import com.syrevel.ikascope.lowlevel.scope.Measure;
import com.syrevel.ikascope.lowlevel.scope.MeasureBases;

import java.util.ArrayList;

/**
 * Grid of the measures offered for an empty measure slot, each at its menu cell (MeasureBases row
 * and column), with a Cancel button on a last row. The cells follow the subdivision grid of the
 * panels and are mirrored for the left hand. Hidden until a slot is clicked.
 */
public class OverlayButtonGrid extends LinearLayout {

    private ArrayList<MeasureBases.Measure_t> itemList;
    // One button per entry of itemList, in the same order
    private final ArrayList<Button> itemButtons = new ArrayList<>();
    private Button cancelButton;
    private OnClickListener listener;
    private int columnHeight;
    private int buttonHeight;

    public OverlayButtonGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(INVISIBLE);
    }

    /**
     * Rows are as high as a button, or share the column height when they do not all fit in it.
     * Called on every layout pass, so the grid is only built again when a height changes.
     */
    public void initColumn(int columnHeight, int buttonHeight) {
        // The grid is rebuilt only when one of the heights changes. A first call with both heights
        // at 0 builds nothing here.
        if (columnHeight == this.columnHeight && buttonHeight == this.buttonHeight)
            return;
        this.columnHeight = columnHeight;
        this.buttonHeight = buttonHeight;
        build();
    }

    public void setItemList(ArrayList<MeasureBases.Measure_t> list) {
        // On the first call itemList is null, so equals is false and the grid is built.
        if (list.equals(itemList))
            return;
        // A copy is kept, so later changes to the caller's list are not shared with this grid and
        // are caught by the next comparison.
        itemList = new ArrayList<>(list);
        build();
    }

    /**
     * The listener gets the clicks of the measure buttons and of the Cancel button alike.
     */
    public void setCancelButtonListOnClickListener(OnClickListener listener) {
        this.listener = listener;
        // Buttons that already exist take the new listener. Buttons built later get it in
        // newButton.
        for (Button button : itemButtons) {
            button.setOnClickListener(listener);
        }
        if (cancelButton != null)
            cancelButton.setOnClickListener(listener);
    }

    /**
     * Shows the grid for the slot at line and column. The panel keeps that slot and places the
     * measure chosen; here the measures already in another slot are greyed out, as a measure
     * shows once.
     */
    public void clicked(int line, int column, MeasureEditButton button) {
        // itemButtons holds the buttons in itemList order, so index i names the same measure in
        // both. With no list built, the loop does nothing.
        for (int i = 0; i < itemButtons.size(); i++) {
            boolean free = !Ctrl.dataViewHelper().measureIsUsed(itemList.get(i));
            itemButtons.get(i).setEnabled(free);
            itemButtons.get(i).setTextColor(free ? itemColor(itemList.get(i))
                    : ContextCompat.getColor(getContext(), R.color.colorDisabledText));
        }
        setVisibility(VISIBLE);
    }

    /**
     * The grid is rebuilt because the cell order of every row depends on the hand.
     */
    public void changedHanded() {
        build();
    }

    private void build() {
        removeAllViews();
        itemButtons.clear();
        cancelButton = null;
        // Without a list the grid stays empty. Heights given before the list take effect when
        // setItemList builds.
        if (itemList == null)
            return;

        MeasureBases bases = MeasureBases.instance();
        int rows = 0;
        // There are at least as many columns as the panel subdivision, so the cells line up with
        // the panels even when the menu uses fewer columns.
        int columns = getResources().getInteger(R.integer.subdivision);
        for (MeasureBases.Measure_t item : itemList) {
            // The row count is the highest row plus one. For example, items on rows 0 and 2 give 3
            // rows, plus the Cancel row.
            rows = Math.max(rows, bases.row(item) + 1);
            columns = Math.max(columns, bases.col(item) + 1);
        }

        // One more row for Cancel, in its first cell
        Button[][] cells = new Button[rows + 1][columns];
        for (MeasureBases.Measure_t item : itemList) {
            Button button = newButton(bases.title(item), itemColor(item), R.drawable.button_oscillo_up);
            itemButtons.add(button);
            cells[bases.row(item)][bases.col(item)] = button;
        }
        cancelButton = newButton(getResources().getString(R.string.cancel),
                ContextCompat.getColor(getContext(), R.color.colorText), R.drawable.button_oscillo_down);
        cells[rows][0] = cancelButton;

        // The row count includes Cancel, so the divisor is never 0. For example, a column of 600
        // with 5 rows gives 120, and a button height of 100 then wins.
        int rowHeight = Math.min(buttonHeight, columnHeight / (rows + 1));
        int margin = (int) getResources().getDimension(R.dimen.button_oscillo_margin);
        for (Button[] row : cells) {
            LinearLayout line = new LinearLayout(getContext());
            line.setOrientation(HORIZONTAL);
            for (int c = 0; c < columns; c++) {
                // Left-handed, the cells run from the right edge
                Button button = row[HandedHelper.isLeftHanded() ? columns - 1 - c : c];
                // A width of 0 with weight 1 gives every column an equal share. Empty cells get a
                // blank View, so the columns stay aligned across rows.
                LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                params.setMargins(0, 0, margin, 0);
                line.addView(button != null ? button : new View(getContext()), params);
            }
            // The bottom margin is taken from the row, so a row plus its margin fills rowHeight.
            // The height is held at 0 when the margin is larger.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(0, rowHeight - margin));
            params.setMargins(0, 0, 0, margin);
            addView(line, params);
        }
    }

    private Button newButton(String text, int color, int background) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setTextColor(color);
        button.setBackgroundResource(background);
        // The listener may still be null here. Setting it later reaches this button through
        // setCancelButtonListOnClickListener.
        button.setOnClickListener(listener);
        return button;
    }

    private int itemColor(MeasureBases.Measure_t item) {
        return ContextCompat.getColor(getContext(), MeasureBases.instance().type(item) == Measure.Type_t.VOLT ?
                R.color.colorVoltage : R.color.colorTime);
    }
}
