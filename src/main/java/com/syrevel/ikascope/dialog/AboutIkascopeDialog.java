/*
 * Shows a dialog of live details about the connected scope host: identity, network interface,
 * signal, battery, temperature, firmware version and last calibration, all read from Ctrl. bind
 * fills the views and schedules itself again a second later through myHandler, so the dialog
 * refreshes while it is shown. onPause and onDestroy cancel the pending refresh, and onResume
 * restarts it. If the host, frame state or calibration is missing, bind dismisses the dialog
 * instead. The Wi-Fi button opens the network management screen.
 */
package com.syrevel.ikascope.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.activity.ManageNetworksActivity;
import com.syrevel.ikascope.ctrl.Ctrl;
import com.syrevel.ikascope.helper.FirebaseAnalyticsHelper;
import com.syrevel.ikascope.lowlevel.device.Device;
import com.syrevel.ikascope.lowlevel.device.Host_WS;
import com.syrevel.ikascope.lowlevel.frames.FrameState;
import com.syrevel.ikascope.lowlevel.scope.Calibration;
import com.syrevel.ikascope.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutIkascopeDialog extends DialogFragment implements View.OnClickListener {

    Dialog dialog;
    private View dialogView;
    private TextView ikascopeWSTV, serialNumberTV, macAddressTV, ipTV, wifiModeTV, wifiSsidTV, wifiSignalStrengthTV;
    private TextView batteryTV, temperatureTV, versionTV;
    private TextView lastCalibrationTV;
    private ImageView wifiManagerButton;
    /**
     * Created in onCreateDialog, so the lifecycle methods check it for null before removing or
     * posting callbacks.
     */
    private Handler myHandler;
    private Device device;


    // periodically refreshes the displayed values on the UI thread
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bind();
                }
            });
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This Device from Ctrl is used only by the Wi-Fi button.
        device = Ctrl.device(getContext());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);

        init();
        builder.setCancelable(true);
        builder.setView(dialogView);

        myHandler = new Handler();

        dialog = builder.create();
        // The first bind fills the views before the dialog is shown and starts the one-second
        // refresh chain.
        bind();

        return dialog;
    }

    private void init() {
        dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_about_ikascope, null);
        ikascopeWSTV = dialogView.findViewById(R.id.ikascope_ws);
        serialNumberTV = dialogView.findViewById(R.id.serial_number);
        macAddressTV = dialogView.findViewById(R.id.mac_address);
        ipTV = dialogView.findViewById(R.id.ip);
        wifiModeTV = dialogView.findViewById(R.id.wifi_mode);
        wifiSsidTV = dialogView.findViewById(R.id.wifi_ssid);
        wifiSignalStrengthTV = dialogView.findViewById(R.id.signal_strength);
        batteryTV = dialogView.findViewById(R.id.battery);
        temperatureTV = dialogView.findViewById(R.id.temperature);
        versionTV = dialogView.findViewById(R.id.version);
        lastCalibrationTV = dialogView.findViewById(R.id.last_calibration);
        wifiManagerButton = dialogView.findViewById(R.id.wifi_manager_button);
        wifiManagerButton.setOnClickListener(this);
    }

    private void bind() {
        Host_WS host = Ctrl.ikascope();
        if (host == null) {
            dismiss();
            return; // nothing to display
        }

        FrameState frameState = Ctrl.frameState();
        Calibration calibration = Ctrl.calibration();
        if (frameState == null || calibration == null) {
            dismiss();
            return; // nothing to display
        }

        Locale currentLocale = Tools.getCurrentLocale(getContext());

        ikascopeWSTV.setText(host.type_name());
        serialNumberTV.setText(String.valueOf(host.serial_number()));
        if (host.mode() == Host_WS.Type_t.SOFTAP) { // on AP mode we need to display interface address
            macAddressTV.setText(host.hardware_address_ap());
        } else { // on station mode we use station interface
            macAddressTV.setText(host.hardware_address_sta());
        }
        ipTV.setText(host.ip_address().getHostAddress());
        wifiModeTV.setText(host.mode().name());
        wifiSsidTV.setText(host.ssid());
        if (host.mode() == Host_WS.Type_t.STATION) {
            String signalQuality;
            // Thresholds in dBm: above -67 is good, -70 to -67 is medium, below -70 is bad. So -66
            // reads good, -67 medium and -71 bad.
            if (frameState.rssi() > -67) signalQuality = getString(R.string.good);
            else if (frameState.rssi() >= -70) signalQuality = getString(R.string.medium);
            else signalQuality = getString(R.string.bad);
            wifiSignalStrengthTV.setText(String.format(currentLocale, "%1$s (%2$ddBm)", signalQuality, frameState.rssi()));
        } else { // signal strength is only shown in station mode
            wifiSignalStrengthTV.setVisibility(View.GONE);
        }
        // Percentages above 100 are capped for display, so 104 shows as 100%.
        batteryTV.setText(String.format(currentLocale, "%1$s (%2$d%%)", frameState.getChargingState(), Math.min(100, frameState.getBatteryPercentage())));
        // Fahrenheit is computed as a double and cast to int before 32 is added, which drops the
        // fraction: 21°C gives 37.8, cut to 37, so 69°F.
        temperatureTV.setText(String.format(currentLocale, "%1$d°C / %2$d°F", frameState.battery_temperature(), (int) (frameState.battery_temperature() * 1.8) + 32));
        versionTV.setText(host.version_name());

        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.report_date_format), Tools.getCurrentLocale(getContext()));
        Date calibrationDate = new Date(calibration.timestamp());
        int diffDay = (int) Tools.diffInDays(getContext(), calibrationDate, new Date(), true);
        // diffDay picks the plural form and is also the second format argument, after the
        // formatted calibration date.
        lastCalibrationTV.setText(getResources().getQuantityString(R.plurals.last_calibration, diffDay, dateFormat.format(calibrationDate), diffDay));

        // Each bind schedules the next one, and this chain stops only through removeCallbacks or
        // an early return above; onResume starts it again.
        myHandler.postDelayed(myRunnable, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myHandler != null)
            myHandler.removeCallbacks(myRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (myHandler != null)
            myHandler.removeCallbacks(myRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the refresh chain stopped in onPause, removing a pending one so only one runs.
        if (myHandler != null) {
            myHandler.removeCallbacks(myRunnable);
            myHandler.post(myRunnable);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == wifiManagerButton) {
            FirebaseAnalyticsHelper.eventOpenWifiConfiguration(getContext(), "about");
            // Calls setSettingData(true) on the shared Device from Ctrl before the network screen
            // opens.
            device.setSettingData(true);
            Intent manageIntent = new Intent(getActivity(), ManageNetworksActivity.class);
            startActivity(manageIntent);
        }
    }

}
