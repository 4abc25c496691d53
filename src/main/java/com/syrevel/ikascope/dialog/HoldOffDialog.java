package com.syrevel.ikascope.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.ctrl.Ctrl;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Edits the trigger hold-off as a number and a unit. The value chosen, in seconds, goes to the
 * activity, which must implement OnConfigChanged.
 */
public class HoldOffDialog extends DialogFragment {

    private static final String ARG_HOLD_OFF = "hold_off";

    /**
     * Seconds per entry of the unit spinner, in the order of R.array.hold_off_units (µs, ms, s).
     */
    private static final double[] UNITS = {1.e-6, 1.e-3, 1.};

    public static HoldOffDialog newInstance(double holdOff) {
        HoldOffDialog dialog = new HoldOffDialog();
        Bundle args = new Bundle();
        args.putDouble(ARG_HOLD_OFF, holdOff);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are set only by newInstance; a dialog built otherwise has none to read.
        double holdOff = getArguments().getDouble(ARG_HOLD_OFF);

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_hold_off, null);
        final EditText valueView = dialogView.findViewById(R.id.hold_off_value);
        final Spinner unitView = dialogView.findViewById(R.id.hold_off_unit);

        // Shown in the largest unit in which it is at least 1, microseconds below that: 5e-6 reads
        // "5" µs, 0.25 reads "250" ms.
        int unit = UNITS.length - 1;
        // Zero or negative values stop at index 0, microseconds.
        while (unit > 0 && holdOff < UNITS[unit]) {
            unit--;
        }
        unitView.setSelection(unit);
        // The quotient may differ from the typed value in its last binary digits, which six
        // significant digits hide. stripTrailingZeros turns 250 into 2.5E+2, which toPlainString
        // writes back as 250.
        valueView.setText(new BigDecimal(holdOff / UNITS[unit]).round(new MathContext(6))
                .stripTrailingZeros().toPlainString());

        return new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setTitle(R.string.hold_off_title)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        double value;
                        try {
                            // The typed number is in the selected unit: 250 with ms gives 0.25 s.
                            value = Double.parseDouble(valueView.getText().toString())
                                    * UNITS[unitView.getSelectedItemPosition()];
                        } catch (NumberFormatException e) {
                            // An empty entry changes nothing.
                            return;
                        }
                        // Kept within the configuration's bounds, 0 up to hold_off_max().
                        value = Math.min(Math.max(value, 0.), Ctrl.dataViewHelper().high().hold_off_max());
                        ((OnConfigChanged) getActivity()).change_hold_off(value);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public interface OnConfigChanged {
        void change_hold_off(double hold_off);
    }
}
