/*
 * Shows a record's name, capture date and description in a dialog with Close and Edit buttons.
 * Each button dismisses the dialog and then calls the matching OnListener method. setRecord must
 * come before the dialog is created, because bind reads the record only there. The listener is
 * read only on a button click, and if it was never set, either button throws a
 * NullPointerException.
 */
package com.syrevel.ikascope.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.model.Record;
import com.syrevel.ikascope.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InfoRecordDialog extends DialogFragment {

    private OnListener listener;
    private View dialogView;
    private TextView nameView, dateView, descriptionView;
    private AlertDialog dialog;
    /**
     * Read only by bind during onCreateDialog, so changing it afterwards does not update the shown
     * text.
     */
    private Record record;

    public void setListener(OnListener listener) {
        this.listener = listener;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);

        init();
        builder.setCancelable(true);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses through the stored dialog field first, so the dialog is already
                // closing when the listener runs.
                InfoRecordDialog.this.dialog.dismiss();
                listener.close();
            }
        })
                .setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InfoRecordDialog.this.dialog.dismiss();
                        listener.edit();
                    }
                });


        dialog = builder.create();
        bind();

        return dialog;
    }

    private void init() {
        dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_info_record, null);
        nameView = dialogView.findViewById(R.id.record_name);
        dateView = dialogView.findViewById(R.id.record_date);
        descriptionView = dialogView.findViewById(R.id.record_description);
    }

    private void bind() {
        // With no record, the views keep whatever the inflated layout holds.
        if (record == null) return;

        nameView.setText(record.name());

        // The capture timestamp is taken as milliseconds since the epoch, as Date expects.
        Date date = new Date(record.getCapture_timestamp());
        // The format uses a 24-hour hour field (HH), so 3 PM shows as 15.
        SimpleDateFormat format = new SimpleDateFormat("E d M yyyy HH:mm:ss", Tools.getCurrentLocale(getContext()));
        dateView.setText(format.format(date));

        descriptionView.setText(record.getCapture_description());
    }


    public interface OnListener {
        void close();

        void edit();
    }
}
