/*
 * Shows a settings dialog whose switches and seek bar start from the values stored through
 * SharedPreferencesHelper, with each text label kept in step with its switch as the user toggles
 * it. Nothing is written to preferences here. On OK, the current values go to the registered
 * ParametersListener in a single call; Cancel calls parametersCancel instead. Dev options are
 * shown, and reported as true, only when dev mode is both unlocked in preferences and switched on.
 * setListener must be called before either button is pressed, because both handlers call the
 * listener directly.
 */
package com.syrevel.ikascope.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.activity.MainActivity;
import com.syrevel.ikascope.helper.SharedPreferencesHelper;

/**
 * Builds its whole UI in onCreateDialog. The five layout fields are the only view references kept
 * after that method returns, so that handleDevMode can reach them.
 */
public class ParametersDialog extends DialogFragment {

    /**
     * Set only through setListener and never checked for null. Both dialog buttons call it
     * directly, so it must be assigned before the dialog is used.
     */
    private ParametersListener listener;

    /**
     * These rows are assigned in onCreateDialog before handleDevMode first runs; calling
     * handleDevMode earlier would touch null fields.
     */
    private View devModeLayout;
    private View retinalPersistanceLayout;
    private View antialiasingLayout;
    private View interpolationLayout;
    private View infoPerfLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout and captures its views. It then wires the buttons, seeds every control
     * from stored preferences and sets the initial labels. The change listeners are attached last,
     * so the seeding calls do not run them.
     */
    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        alertDialog.setTitle(R.string.settings);
        // The layout is inflated without a parent, because the AlertDialog builder hosts it
        // through setView.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_preferences, null);

        devModeLayout = dialogView.findViewById(R.id.dev_layout);
        retinalPersistanceLayout = dialogView.findViewById(R.id.retinal_persistence_layout);
        antialiasingLayout = dialogView.findViewById(R.id.antialiasing_layout);
        interpolationLayout = dialogView.findViewById(R.id.interpolation_layout);
        infoPerfLayout = dialogView.findViewById(R.id.draw_info_layout);

        // The locals are final so that the anonymous button and click listeners below can capture
        // them.
        final Switch interpolationSwitch = dialogView.findViewById(R.id.interpolation_switch);
        final Switch zoomSwitch = dialogView.findViewById(R.id.zoom_mode_switch);
        final Switch leftHandedSwitch = dialogView.findViewById(R.id.left_handed_switch);
        final Switch antialiasingSwitch = dialogView.findViewById(R.id.antialiasing_switch);
        final Switch retinalPersistanceSwitch = dialogView.findViewById(R.id.retinal_persistence_switch);
        final Switch devModSwitch = dialogView.findViewById(R.id.dev_switch);
        final Switch infoPerfSwitch = dialogView.findViewById(R.id.draw_info_switch);

        final TextView interpolationTextView = dialogView.findViewById(R.id.interpolation_textView);
        final TextView zoomTextView = dialogView.findViewById(R.id.zoom_mode_textView);
        final TextView leftHandedTextView = dialogView.findViewById(R.id.left_handed_textView);
        final TextView sleepTimeTextView = dialogView.findViewById(R.id.sleep_time_textView);
        // The seek bar is zero-based while the sleep time is one-based. Progress p stands for
        // sleep time p + 1, both here and in the value reported on OK.
        final SeekBar sleepTimeSeekBar = dialogView.findViewById(R.id.sleep_time_seekBar);
        final TextView antialiasingTextView = dialogView.findViewById(R.id.antialiasing_textView);
        final TextView retinalPersistanceTextView = dialogView.findViewById(R.id.retinal_persistence_textView);
        final TextView devTextView = dialogView.findViewById(R.id.dev_textView);
        final TextView infoPerfTextView = dialogView.findViewById(R.id.draw_info_textView);

        // Not cancelable, so back or an outside tap cannot close it; the only exits are OK and
        // Cancel, which always reach the listener. The fragment's own flag is the one applied.
        setCancelable(false);
        alertDialog.setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Dev values count only if the switch is on and dev mode is unlocked. For
                        // example, with the switch on but unlock false, validDev is false, so
                        // retinal persistence, antialiasing and performance info are all reported
                        // as false whatever their switches show.
                        boolean validDev = (devModSwitch.isChecked() && SharedPreferencesHelper.isModeDevUnlocked(getContext()));

                        // Arguments follow the ParametersListener order. For example, progress 4
                        // is sent as sleep time 5. Interpolation is not gated by validDev and is
                        // sent as the switch shows it.
                        listener.parametersValidation(
                                leftHandedSwitch.isChecked(),
                                zoomSwitch.isChecked(),
                                sleepTimeSeekBar.getProgress() + 1,
                                interpolationSwitch.isChecked(),
                                validDev && retinalPersistanceSwitch.isChecked(),
                                validDev && antialiasingSwitch.isChecked(),
                                validDev && infoPerfSwitch.isChecked(),
                                validDev
                        );
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Only the cancel callback runs; none of the edited values are passed on.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        listener.parametersCancel();
                    }
                });

        // Applies row visibility from the stored dev flag. This needs the layout fields assigned
        // above.
        handleDevMode(SharedPreferencesHelper.modeDevEnable(getContext()));
        // The switch is on only for the centered zoom type; any other stored type shows as off.
        zoomSwitch.setChecked((SharedPreferencesHelper.getZoomMode(getContext()) == MainActivity.ZoomType.centered));
        leftHandedSwitch.setChecked(SharedPreferencesHelper.getLeftHandedMode(getContext()));
        interpolationSwitch.setChecked(SharedPreferencesHelper.getInterpolation(getContext()));
        antialiasingSwitch.setChecked(SharedPreferencesHelper.getAntialiasing(getContext()));
        boolean retinalPersistence = SharedPreferencesHelper.getRetinalPersistence(getContext());
        retinalPersistanceSwitch.setChecked(retinalPersistence);

        boolean modeDevEnable = SharedPreferencesHelper.modeDevEnable(getContext());
        devModSwitch.setChecked(modeDevEnable);

        boolean infoPerformancesEnable = SharedPreferencesHelper.isInfoPerformancesEnable(getContext());
        infoPerfSwitch.setChecked(infoPerformancesEnable);

        // The label is set before the seek bar listener exists. For example, a stored 3 shows 3
        // and sets progress to 2.
        int sleepTime = SharedPreferencesHelper.getSleepTime(getContext());

        sleepTimeTextView.setText(
                getString(
                        R.string.sleep_time_title,
                        sleepTime
                )
        );
        sleepTimeSeekBar.setProgress(sleepTime - 1);

        // The initial label for each switch reads enabled or disabled from its seeded state. The
        // click listeners below repeat the same choice on every toggle.
        if (interpolationSwitch.isChecked()) {
            interpolationTextView.setText(getString(R.string.enabled));
        } else {
            interpolationTextView.setText(getString(R.string.disabled));
        }

        if (zoomSwitch.isChecked()) {
            zoomTextView.setText(getString(R.string.enabled));
        } else {
            zoomTextView.setText(getString(R.string.disabled));
        }

        if (antialiasingSwitch.isChecked()) {
            antialiasingTextView.setText(getString(R.string.enabled));
        } else {
            antialiasingTextView.setText(getString(R.string.disabled));
        }

        if (retinalPersistanceSwitch.isChecked()) {
            retinalPersistanceTextView.setText(getString(R.string.enabled));
        } else {
            retinalPersistanceTextView.setText(getString(R.string.disabled));
        }

        if (leftHandedSwitch.isChecked()) {
            leftHandedTextView.setText(getString(R.string.enabled));
        } else {
            leftHandedTextView.setText(getString(R.string.disabled));
        }

        if (devModSwitch.isChecked()) {
            devTextView.setText(getString(R.string.enabled));
        } else {
            devTextView.setText(getString(R.string.disabled));
        }

        if (infoPerfSwitch.isChecked()) {
            infoPerfTextView.setText(getString(R.string.enabled));
        } else {
            infoPerfTextView.setText(getString(R.string.disabled));
        }

        // Click listeners run after a Switch has toggled itself, so isChecked already returns the
        // new state.
        interpolationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (interpolationSwitch.isChecked()) {
                    interpolationTextView.setText(getString(R.string.enabled));
                } else {
                    interpolationTextView.setText(getString(R.string.disabled));
                }
            }
        });

        zoomSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (zoomSwitch.isChecked()) {
                    zoomTextView.setText(getString(R.string.enabled));
                } else {
                    zoomTextView.setText(getString(R.string.disabled));
                }
            }
        });

        leftHandedSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (leftHandedSwitch.isChecked()) {
                    leftHandedTextView.setText(getString(R.string.enabled));
                } else {
                    leftHandedTextView.setText(getString(R.string.disabled));
                }
            }
        });

        sleepTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Shows the one-based value live while dragging, for example 5 when i is 4.
                sleepTimeTextView.setText(getString(R.string.sleep_time_title, i + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        antialiasingSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (antialiasingSwitch.isChecked()) {
                    antialiasingTextView.setText(getString(R.string.enabled));
                } else {
                    antialiasingTextView.setText(getString(R.string.disabled));
                }
            }
        });

        retinalPersistanceSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (retinalPersistanceSwitch.isChecked()) {
                    retinalPersistanceTextView.setText(getString(R.string.enabled));
                } else {
                    retinalPersistanceTextView.setText(getString(R.string.disabled));
                }
            }
        });

        // Toggling the dev switch shows or hides the dev rows and updates its label; their values
        // are still sent and gated by validDev on OK.
        devModSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the new switch state so the dev rows appear or disappear at once, without
                // waiting for OK.
                handleDevMode(devModSwitch.isChecked());
                if (devModSwitch.isChecked()) {
                    devTextView.setText(getString(R.string.enabled));
                } else {
                    devTextView.setText(getString(R.string.disabled));
                }
            }
        });

        infoPerfSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infoPerfSwitch.isChecked()) {
                    infoPerfTextView.setText(getString(R.string.enabled));
                } else {
                    infoPerfTextView.setText(getString(R.string.disabled));
                }
            }
        });

        return alertDialog.create();
    }

    /**
     * Dev rows can appear only when dev mode is unlocked; otherwise the dev row and every dev
     * option are hidden whatever visible is. The interpolation row stays visible in all branches.
     * For example, if dev mode is unlocked and visible is false, the dev switch row shows while
     * retinal persistence, antialiasing and performance info are hidden.
     */
    private void handleDevMode(boolean visible) {
        if (SharedPreferencesHelper.isModeDevUnlocked(getContext())) {
            devModeLayout.setVisibility(View.VISIBLE);

            if (visible) {
                retinalPersistanceLayout.setVisibility(View.VISIBLE);
                antialiasingLayout.setVisibility(View.VISIBLE);
                interpolationLayout.setVisibility(View.VISIBLE);
                infoPerfLayout.setVisibility(View.VISIBLE);
            } else {
                retinalPersistanceLayout.setVisibility(View.GONE);
                antialiasingLayout.setVisibility(View.GONE);
                interpolationLayout.setVisibility(View.VISIBLE);
                infoPerfLayout.setVisibility(View.GONE);
            }
        } else {
            devModeLayout.setVisibility(View.GONE);
            retinalPersistanceLayout.setVisibility(View.GONE);
            antialiasingLayout.setVisibility(View.GONE);
            interpolationLayout.setVisibility(View.VISIBLE);
            infoPerfLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Must be called before the user presses OK or Cancel.
     */
    public void setListener(ParametersListener listener) {
        this.listener = listener;
    }

    /**
     * parametersValidation receives a sleep time of at least 1. Its retinal persistence,
     * antialiasing and performance info values are true only when devEnable is true.
     * parametersCancel is called with no values when the user backs out.
     */
    public interface ParametersListener {
        void parametersValidation(boolean leftHandedMode, boolean zoomCentered, int sleepTime, boolean interpolation, boolean retinalPersistence, boolean antialiasing, boolean infoPerformances, boolean devEnable);

        void parametersCancel();
    }
}
