/*
 * Runs the single oscilloscope screen. It binds the panels with ButterKnife, connects the OpenGL
 * surface and its renderer to one shared DataViewHelper, and reaches a scope device through Ctrl.
 * Device events arrive as messages on device_handler and renderer events on _renderer_handler, and
 * both turn them into panel renders, toolbar text and calls back into the renderer or device.
 * History mode swaps live capture for stored records: entering it writes the live view to a backup
 * file, record clicks load files into the renderer, and leaving restores and deletes the backup.
 * Connection state drives the drawer contents, a blinking menu light and an idle timer that shuts
 * the device down, and handedness mirrors every layout rule, margin and drawer side, also at
 * runtime.
 */
package com.syrevel.ikascope.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.syrevel.ikascope.BuildConfig;
import com.syrevel.ikascope.R;
import com.syrevel.ikascope.adapter.RecordAdapter;
import com.syrevel.ikascope.adapter.SimpleSectionedRecyclerViewAdapter;
import com.syrevel.ikascope.ctrl.Ctrl;
import com.syrevel.ikascope.dialog.AboutIkascopeDialog;
import com.syrevel.ikascope.dialog.HoldOffDialog;
import com.syrevel.ikascope.dialog.InfoRecordDialog;
import com.syrevel.ikascope.dialog.ParametersDialog;
import com.syrevel.ikascope.helper.FileHelper;
import com.syrevel.ikascope.helper.FirebaseAnalyticsHelper;
import com.syrevel.ikascope.helper.HandedHelper;
import com.syrevel.ikascope.helper.SharedPreferencesHelper;
import com.syrevel.ikascope.lowlevel.device.Device;
import com.syrevel.ikascope.lowlevel.device.Host_WS;
import com.syrevel.ikascope.lowlevel.frames.FrameState;
import com.syrevel.ikascope.lowlevel.scope.Calibration;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.scope.EngineeringNotation;
import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.lowlevel.scope.MeasureBases;
import com.syrevel.ikascope.lowlevel.scope.TimeBases;
import com.syrevel.ikascope.lowlevel.scope.VoltBases;
import com.syrevel.ikascope.lowlevel.socket.SocketStateData;
import com.syrevel.ikascope.model.DataViewHelper;
import com.syrevel.ikascope.model.Record;
import com.syrevel.ikascope.tools.Tools;
import com.syrevel.ikascope.tools.WifiTools;
import com.syrevel.ikascope.view.ButtonBattery;
import com.syrevel.ikascope.view.ButtonColumn;
import com.syrevel.ikascope.view.IkaButtonPanelCoupling;
import com.syrevel.ikascope.view.IkaButtonPanelCursor;
import com.syrevel.ikascope.view.IkaButtonPanelMeasure;
import com.syrevel.ikascope.view.IkaButtonPanelTrigger;
import com.syrevel.ikascope.view.MeasureEditButton;
import com.syrevel.ikascope.view.OverlayButtonGrid;
import com.syrevel.ikascope.view.opengl.GLRenderer;
import com.syrevel.ikascope.view.opengl.IkaGLSurfaceView;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Acts as its own listener for the parameters and hold-off dialogs. It also registers for
 * application-wide activity lifecycle callbacks, so onActivityResumed can reconnect after the app
 * returns from the background, and uses onTrimMemory to learn when its UI is hidden.
 */
public class MainActivity extends AppCompatActivity implements ParametersDialog.ParametersListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks2, HoldOffDialog.OnConfigChanged {

    private static final String TAG = "MainActivity";

    /**
     * Request code for the device search activity; only a RESULT_OK answer under this code starts
     * a connection in onActivityResult.
     */
    private static final int SEARCH_REQUEST = 42;
    /**
     * Permission request code used when storing a screenshot; a grant under this code reruns the
     * whole share, starting again from a new renderer bitmap.
     */
    private static final int SHARE_REQUEST = 2;
    /**
     * Permission request code whose grant deletes the session directory through FileHelper.
     */
    private static final int WRITE_REQUEST = 3;
    /**
     * Location permission request code; a denial under this code shows a dialog that asks for the
     * permission again.
     */
    private static final int LOCATION_REQUEST = 4;

    /*
     * Toolbar
     */
    @BindView(R.id.top_toolbar_text_view)
    TextView logTextView;
    @BindView(R.id.button_battery)
    ButtonBattery batteryView;
    @BindView(R.id.frame_rate)
    TextView frameRateView;

    /**
     * Items du menu Burger
     */
    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @BindView(R.id.burger_panel)
    NavigationView navigationView;
    @BindView(R.id.ikascope_name)
    TextView ikascopeName;
    @BindView(R.id.ikascope_serial)
    TextView ikascopeSerial;
    @BindView(R.id.ikascope_ssid)
    TextView ikascopeSsid;
    @BindView(R.id.button_ikascope_connect)
    Button ikascopeConnectButton;
    @BindView(R.id.button_ikascope_cancel)
    Button ikascopeCancelButton;
    @BindView(R.id.ikascope_progress)
    ProgressBar ikascopeProgress;
    @BindView(R.id.button_ikascope_info)
    Button ikascopeAboutButton;
    @BindView(R.id.button_ikascope_power)
    ImageButton ikascopePowerButton;
    @BindView(R.id.app_version)
    TextView appVersionTextView;

    /**
     * Items du menu gauche
     */
    @BindView(R.id.main_panel)
    View mainPanel;
    @BindView(R.id.button_menu)
    Button menuButton;
    @BindView(R.id.bases_layout)
    LinearLayout basesLayout;
    @BindView(R.id.volt_button)
    Button baseVoltButton;
    @BindView(R.id.time_button)
    Button baseTimeButton;
    @BindView(R.id.bases_column_zone)
    LinearLayout basesColumnLayout;
    @BindView(R.id.bases_background)
    View basesBackground;

    @Nullable @BindView(R.id.menu_panel_space)
    View spaceView;

    @BindView(R.id.button_coupling)
    IkaButtonPanelCoupling couplingButton;
    @BindView(R.id.button_trigger)
    IkaButtonPanelTrigger triggerButton;
    @BindView(R.id.button_cursor)
    IkaButtonPanelCursor cursorButton;
    @BindView(R.id.button_measure)
    IkaButtonPanelMeasure measureButton;
    @BindView(R.id.button_autoset)
    Button autosetButton;
    /**
     * Collapses the trigger panel, flips the device's autoset flag, then redraws the autoset
     * button; the redraw must follow the toggle because handleAutosetButton reads get_autoset to
     * pick the background.
     */
    @OnClick(R.id.button_autoset)
    void onAutosetButtonClick() {
        handleTriggerButton();
        Ctrl.device(this).autosetToggle();
        handleAutosetButton();
    }
    @OnClick(R.id.button_menu) void onMenuButtonClick() {
        handleTriggerButton();
        toggleBurgerPanel();
    }
    @OnClick(R.id.button_coupling) void onCouplingButtonClick() {
        handleTriggerButton();
        ConfigurationHigh conf = _dataViewHelper.high();
        // Cycles to the next coupling by ordinal and wraps around: with three coupling values,
        // ordinal 2 gives (2 + 1) % 3 = 0, the first value. The renderer receives the new value
        // and the button then redraws from the shared configuration.
        ConfigurationHigh.Coupling_t coupling = ConfigurationHigh.Coupling_t.values()[(conf.coupling().ordinal() + 1) % ConfigurationHigh.Coupling_t.values().length];
        _renderer.set_coupling(coupling);
        couplingButton.render();
    }
    /**
     * Only toggles the trigger panel open or closed; unlike the other panel buttons it does not
     * call handleTriggerButton, which would collapse the panel it is about to open.
     */
    @OnClick(R.id.button_trigger) void onTriggerButtonClick() {
        triggerButton.toggle();
        triggerButton.render(null);
        _gl_surface_view.requestRender();
    }
    /**
     * The dialog starts from the renderer's current hold-off and returns the chosen value through
     * change_hold_off; keeping it in _dialog lets a disconnection dismiss it.
     */
    @OnClick(R.id.button_holdoff) void onHoldOffButtonClick() {
        _dialog = HoldOffDialog.newInstance(_renderer.hold_off());
        _dialog.show(getSupportFragmentManager(), "Hold Off Dialog");
    }
    /**
     * Cycles the cursor type in the shared DataViewHelper, redraws the cursor panel from it, then
     * passes the high configuration to the renderer so the cursors on the graph follow the new
     * type.
     */
    @OnClick(R.id.button_cursor) void onCursorButtonClick() {
        handleTriggerButton();
        _dataViewHelper.toggleCursorType();
        cursorButton.render();
        _renderer.constraintEvent(_dataViewHelper.high(), true);
    }
    @OnClick(R.id.button_measure) void onMeasureButtonClick() {
        handleTriggerButton();
        _dataViewHelper.toggleMeasureMode();
        measureButton.render();
        _gl_surface_view.requestRender();
    }

    /**
     * PANEL D'HISTORIQUE
     */
    @BindView(R.id.history_square)
    View historicSquare;
    @BindView(R.id.button_history)
    ImageButton historyButton;
    @OnClick(R.id.button_history) void onHistoryButtonClick() {
        // Ignored while _renderer_changed is true, that is while the renderer reports IN_ACTION,
        // so live and stored data are not swapped during that time.
        if ( _renderer_changed ) return;
        handleTriggerButton();
        // toggleHistoric flips the flag and saves or restores the live view; historicPanelChange
        // must come after it because it rebuilds the widgets from that flag.
        toggleHistoric();
        historicPanelChange();
    }
    @BindView(R.id.historic_panel)
    View historicPanel;
    @BindView(R.id.button_record_name)
    Button historicName;
    @BindView(R.id.button_record_info)
    View historicInfo;
    @OnClick(R.id.button_record_name) void onRecordNameButtonClick(View v) {
        // Works as a collapse and expand toggle for the record list, swapping the tinted arrow on
        // the name button. Collapsing happens from any caller, while expanding also requires the
        // click to come from the name button itself.
        if ( historicPanel.getVisibility() == View.VISIBLE ) {
            historicPanel.setVisibility(View.GONE);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_expand);
            // mutate keeps the tint from being shared with other drawables loaded from the same
            // resource.
            drawable = DrawableCompat.wrap(drawable).mutate();
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.colorToolbarIcons));
            historicName.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else if ( v.getId() == R.id.button_record_name ) {
            historicPanel.setVisibility(View.VISIBLE);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_collapse);
            drawable = DrawableCompat.wrap(drawable).mutate();
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.colorToolbarIcons));
            historicName.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }
    @BindView(R.id.button_record_favoris)
    ImageButton favorisButton;
    @OnClick(R.id.button_record_info) void onRecordInfoButtonClick() {
        InfoRecordDialog dialog = new InfoRecordDialog();
        // The listener clears _dialog when the info dialog closes; its edit action opens a form
        // prefilled with the selected record's capture name and description, and writes both back
        // as favorite data on save.
        dialog.setListener(new InfoRecordDialog.OnListener() {
            @Override
            public void close() {
                _dialog= null;
            }

            @Override
            public void edit() {
                View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.favorite_dialog, null);
                final EditText nameView = view.findViewById(R.id.favoris_name);
                final EditText descriptionView = view.findViewById(R.id.favoris_description);
                nameView.setText(_recordAdapter.getSelected().getCapture_name());
                descriptionView.setText(_recordAdapter.getSelected().getCapture_description());
                new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogMax)
                        .setTitle(R.string.favoris_title_edit)
                        .setCancelable(false)
                        .setView(view)
                        .setPositiveButton(R.string.save, new  DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The edited name also replaces the text of the name button, and
                                // the list redraws so the entry shows it.
                                _recordAdapter.getSelected().setFavorite(MainActivity.this, nameView.getText().toString(), descriptionView.getText().toString());
                                historicName.setText(nameView.getText().toString());
                                _recordAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });

        // The dialog gets the currently selected record right after show, and is kept in _dialog
        // so a disconnection can dismiss it.
        dialog.show(getSupportFragmentManager(), "Info historique Ikascope");
        dialog.setRecord(_recordAdapter.getSelected());
        _dialog = dialog;
    }
    @OnClick(R.id.button_record_share) void onRecordShareButtonClick() {
        FirebaseAnalyticsHelper.eventShare(this);
        shareScreenShot();
    }
    @OnClick(R.id.button_record_favoris) void onRecordFavorisButtonClick() {
        // Nothing happens without a selected record. A record that is not yet a favorite gets a
        // name and description form; one that already is a favorite gets a removal confirmation
        // instead.
        final Record r = _recordAdapter.getSelected();
        if ( r == null ) return;

        if ( !r.isFavorite() ) {
            View view = LayoutInflater.from(this).inflate(R.layout.favorite_dialog, null);
            final EditText nameView = view.findViewById(R.id.favoris_name);
            final EditText descriptionView = view.findViewById(R.id.favoris_description);
            // The name field starts with the record's display name; the description field starts
            // empty.
            nameView.setText(_recordAdapter.getSelected().name());
            new AlertDialog.Builder(this, R.style.AlertDialogMax)
                    .setTitle(R.string.favoris_title)
                    .setView(view)
                    .setCancelable(false)
                    .setPositiveButton(R.string.save, new  DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            r.setFavorite(MainActivity.this, nameView.getText().toString(), descriptionView.getText().toString());
                            historicName.setText(r.name());
                            // After saving, the adapter is reloaded with the session list, the
                            // favorite icon switches to its filled, history-coloured form, and an
                            // analytics event records the new favorite.
                            _recordAdapter.set(Record.sessions(), RecordAdapter.Type_t.SESSIONS);
                            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_favorite_on);
                            drawable = DrawableCompat.wrap(drawable);
                            DrawableCompat.setTint(drawable, ContextCompat.getColor(getApplicationContext(), R.color.colorHistory));
                            favorisButton.setImageDrawable(drawable);
                            _recordAdapter.notifyDataSetChanged();
                            FirebaseAnalyticsHelper.eventAddFavorite(MainActivity.this);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .show();
        } else {
            new AlertDialog.Builder(this, R.style.AlertDialog)
                    .setCancelable(true)
                    .setTitle(R.string.favoris_remove_title)
                    .setPositiveButton(R.string.delete, new  DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // After removal the favorites list and its date sections are rebuilt.
                            // When favorites remain, the first becomes selected and is loaded into
                            // the renderer; when none remain, the name is cleared and the empty
                            // favorite icon is shown while the graph keeps its current content.
                            r.removeFavorite();
                            ArrayList<Record> lst = Record.favorites();
                            _recordAdapter.set(lst, RecordAdapter.Type_t.FAVORITES);
                            _sectionRecordAdapter.setSections(computeSections(lst));
                            if ( !lst.isEmpty() ) {
                                _recordAdapter.setSelected(lst.get(0));
                                historicName.setText(lst.get(0).name());
                                load(lst.get(0));
                            } else {
                                historicName.setText("");
                                Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_favorite_off);
                                drawable = DrawableCompat.wrap(drawable);
                                DrawableCompat.setTint(drawable, ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                                favorisButton.setImageDrawable(drawable);
                            }
                            _recordAdapter.notifyDataSetChanged();
                            _gl_surface_view.requestRender();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .show();
        }
    }
    @BindView(R.id.historic_mode)
    SwitchCompat historicSwitch;
    /**
     * Checked shows favorites with date headers through the sectioned adapter, unchecked shows
     * sessions through the plain adapter. In both cases the selection is fixed up, the name and
     * favorite icon follow it, and the selected record is loaded into the renderer.
     */
    @OnCheckedChanged(R.id.historic_mode) void onHistoricModeSwitch(CompoundButton button, boolean checked) {
        ArrayList<Record> lst = null;
        if ( checked ) {
            historicSwitch.setText(R.string.favoris);
            historicInfo.setVisibility(View.VISIBLE);
            lst = Record.favorites();
            _recordAdapter.set(lst, RecordAdapter.Type_t.FAVORITES);

            ArrayList<SimpleSectionedRecyclerViewAdapter.Section> sections = computeSections(lst);
            _sectionRecordAdapter.setSections(sections);
            historicListView.setAdapter(_sectionRecordAdapter);
            // Keeps the current selection when the favorites list contains it, otherwise falls
            // back to the first favorite, or to null for an empty list.
            if ( _recordAdapter.getSelected() == null || !lst.contains(_recordAdapter.getSelected()) )
                _recordAdapter.setSelected(!lst.isEmpty() ? lst.get(0) : null);
            else
                _recordAdapter.setSelected(lst.get(lst.indexOf(_recordAdapter.getSelected())));
        } else {
            historicSwitch.setText(R.string.session);
            historicInfo.setVisibility(View.GONE);
            lst = Record.sessions();
            _recordAdapter.set(lst, RecordAdapter.Type_t.SESSIONS);
            historicListView.setAdapter(_recordAdapter);
            // For sessions only a missing selection is replaced, so a selection carried over from
            // favorites stays selected even when the session list does not contain it.
            if ( _recordAdapter.getSelected() == null )
                _recordAdapter.setSelected(!lst.isEmpty() ? lst.get(0) : null);
        }
        historicName.setText(_recordAdapter.getSelected() == null ? "" : _recordAdapter.getSelected().name());
        Drawable drawable;
        if ( _recordAdapter.getSelected() != null && _recordAdapter.getSelected().isFavorite() ) {
            drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_favorite_on);
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getApplicationContext(), R.color.colorHistory));
        } else {
            drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_favorite_off);
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        }
        favorisButton.setImageDrawable(drawable);
        if ( _recordAdapter.getSelected() != null )
            load(_recordAdapter.getSelected());
    }

    @BindView(R.id.historic_list)
    RecyclerView historicListView;

    /**
     * Wraps _recordAdapter and inserts date headers between records; only the favorites view
     * switches the list to it.
     */
    private SimpleSectionedRecyclerViewAdapter _sectionRecordAdapter;
    /**
     * Holds the shown records and the selected one; that selection drives the name button, the
     * favorite icon and what load() puts into the renderer.
     */
    private RecordAdapter _recordAdapter;

    @BindView(R.id.grid_view_gl)
    IkaGLSurfaceView _gl_surface_view;
    /**
     * Taken from the surface view after its init; every graph setting change goes through it, and
     * its signals come back on _renderer_handler.
     */
    GLRenderer _renderer;

    /**
     * Handler driving BlinkLedRun while connecting. Replacing or nulling this field stops any
     * pending blink runnable, because each runnable compares its own handler with it.
     */
    private Handler _blink_led_timer;

    /**
     * Counts graph packets appended since the last frame-rate readout; the readout swaps it back
     * to 0 each second. It is atomic because packets are appended from separate worker threads.
     */
    private AtomicLong _graph_packets = new AtomicLong(0);

    /**
     * True while stored records are shown instead of live data; read and written only under the
     * activity's monitor through isHistoric and setHistoric.
     */
    private boolean _historic;
    /**
     * The last dialog shown from this screen; it is dismissed and cleared when the device
     * disconnects.
     */
    private DialogFragment _dialog;
    /**
     * Set when the idle timer shuts the device down, so the SUICIDE message that follows
     * reconnects instead of reporting a disconnection; cleared after that reconnection.
     */
    private boolean _search_again;
    private Toast _toast_searching;
    /**
     * Counts taps on the version label towards unlocking developer mode.
     */
    private int _dev_mode_click = 0;
    private DataViewHelper _dataViewHelper;
    /**
     * Backup of the live view taken when history mode is entered. It is non-null from save_backup
     * until load_backup ends, and while it is set the renderer's CONFIGURATION_CHANGED messages
     * are not forwarded to the device.
     */
    private Record _record;
    /**
     * Mirrors the renderer's IN_ACTION signal; while it is true the history, base and offset
     * buttons ignore clicks.
     */
    private boolean _renderer_changed;
    /**
     * Set after a device is picked in the search screen so that onResume reopens the drawer;
     * onPause resets it.
     */
    private boolean _keepMenuOpen;
    /**
     * Set when the user confirms quitting, so the disconnection that follows ends the process
     * instead of updating the screen.
     */
    private boolean _exit = false;
    /**
     * Becomes true on the first STATE_CHANGED after the device reports ready, and false again on a
     * new connection attempt or on search states other than ready; frame state updates are shown
     * only while it is true.
     */
    private boolean _connected;
    /**
     * Set when the screen turns off or the UI is hidden, just as the device is closed;
     * onActivityResumed reconnects once and clears it.
     */
    private boolean _in_background = false;
    /**
     * Idle shutdown timer; started on connection and on each live probe tip release, cancelled
     * while the probe tip is held and on disconnection.
     */
    private CountDownTimer _turn_off;

    /*
     * Bottom Toolbar
     */
    @BindView(R.id.button_voltage_offset)
    TextView voltOffsetView;
    @BindView(R.id.button_time_offset)
    TextView timeOffsetView;
    @BindView(R.id.button_time_base)
    TextView timeBaseView;
    @BindView(R.id.button_voltage_base)
    TextView voltBaseView;

    /**
     * A click asks the renderer to reset the vertical offset; the text here is updated only when
     * OFFSET_VERTICAL_CHANGED comes back.
     */
    @OnClick(R.id.button_voltage_offset) void onVoltageOffsetButtonClick() {
        if ( _renderer_changed ) return;
        handleTriggerButton();
        _renderer.reset_offset_vertical();
    }
    /**
     * Opens the base chooser for volts: shows the overlay and its header button, switches every
     * column to voltage items and fills the first column; bottomPanelDataChanged then refreshes
     * both base texts.
     */
    @OnClick(R.id.button_voltage_base) void onVoltageBaseButtonClick() {
        if ( _renderer_changed ) return;
        handleTriggerButton();
        basesBackground.setVisibility(View.VISIBLE);
        baseVoltButton.setVisibility(View.VISIBLE);
        basesColumnLayout.setVisibility(View.VISIBLE);
        for ( ButtonColumn col : _columnList )
            col.setMode(ButtonColumn.ColumnMode.Voltage);
        _columnList.get(0).fill();
        bottomPanelDataChanged();
        Logger.t("RESUME").i(Ctrl.dataViewHelper().toString());
    }
    /**
     * Same as the voltage chooser but in time mode, and here the third column, index 2, is the one
     * filled.
     */
    @OnClick(R.id.button_time_base) void onTimeBaseButtonClick() {
        if ( _renderer_changed ) return;
        handleTriggerButton();
        basesBackground.setVisibility(View.VISIBLE);
        baseTimeButton.setVisibility(View.VISIBLE);
        basesColumnLayout.setVisibility(View.VISIBLE);
        for ( ButtonColumn col : _columnList )
            col.setMode(ButtonColumn.ColumnMode.Time);
        _columnList.get(2).fill();
        bottomPanelDataChanged();
    }
    @OnClick(R.id.button_time_offset) void onTimeOffsetButtonClick() {
        if ( _renderer_changed ) return;
        handleTriggerButton();
        _renderer.reset_offset_horizontal();
    }
    /**
     * Both header buttons close the chooser, hiding the overlay, both headers, the column zone and
     * every column.
     */
    @OnClick({ R.id.volt_button, R.id.time_button }) void onCancelBaseButtonClick() {
        baseTimeButton.setVisibility(View.INVISIBLE);
        baseVoltButton.setVisibility(View.INVISIBLE);
        basesColumnLayout.setVisibility(View.INVISIBLE);
        basesBackground.setVisibility(View.INVISIBLE);
        for ( ButtonColumn col : _columnList )
            col.setVisibility(View.INVISIBLE);
    }

    /**
     * The four base selection columns, built once on the first global layout; null before that.
     */
    private ArrayList<ButtonColumn> _columnList;

    /**
     * How zooming is anchored; stored in preferences and compared with the parameters dialog's
     * centered flag.
     */
    public enum ZoomType { centered, touch };

    /**
     * Builds the screen in a fixed order. Handedness and interpolation are read before
     * setContentView because the layout resource depends on the hand; ButterKnife binding must
     * precede every panel setup; the renderer exists only after the surface view's init. It then
     * places panels for the stored hand, registers receivers, asks for location and reconnects to
     * the last device.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored handedness and interpolation settings apply from the start.
        HandedHelper.setLeftHanded(this, SharedPreferencesHelper.getLeftHandedMode(this));
        GraphData.use_interpolation.set(SharedPreferencesHelper.getInterpolation(this));

        setContentView(HandedHelper.getResourceMain());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ButterKnife.bind(this);

        // The same DataViewHelper from Ctrl is handed to the panels, the surface view and the
        // renderer, so a change made through any of them is seen by all.
        _dataViewHelper = Ctrl.dataViewHelper();
        _renderer_changed = false;

        initMainPanel();
        initBottomToolbar();
        initHistoric();
        initBurgerPanel();

        _gl_surface_view.init(_dataViewHelper);
        _renderer = _gl_surface_view.renderer();
        // From here on renderer signals arrive on _renderer_handler.
        _renderer.addHandler(_renderer_handler);
        initHelper();

        // Sizes depend on measured views, so they are applied on global layout. initBasesColumn
        // builds the columns only on the first call, while the measure column height is reapplied
        // on every layout: a graph 800 px high with a 120 px measure button gives a 680 px column.
        mainPanel.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    int h =  _gl_surface_view.getHeight() - measureButton.getHeight();

                    initBasesColumn(measureButton.getHeight(), _gl_surface_view.getHeight());

                    measureButton.setColumnHeight(h, measureButton.getHeight());
                }
            });

        if ( HandedHelper.isLeftHanded() )
            leftConf();
        else
            rightConf();

        // Start in live mode, then render every panel, the base texts and a graph frame from the
        // shared configuration.
        setHistoric(false);
        notifyDataChanged();

        getApplication().registerActivityLifecycleCallbacks(this);

        // Registered here and unregistered in onDestroy, unlike the Wi-Fi receiver, which follows
        // onResume and onPause.
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        handleDevMode();
        // From Android 8.1 the Wi-Fi name shown in the drawer needs the location permission.
        askLocationPermission();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Connects to the device stored from the last successful connection, after the one second
        // pause; nothing happens when none is stored.
        connectToLastIkascope();
    }

    /**
     * When the performance info preference is on, shows the frame-rate label and starts a loop
     * that runs once per second; otherwise hides the label. Each call creates a new handler and
     * runnable and replaces the fields.
     */
    private void handleDevMode() {
        if ( SharedPreferencesHelper.isInfoPerformancesEnable(this) ) {
            frameRateView.setVisibility(View.VISIBLE);

            _handlerFrameRate = new Handler();
            _runnableFrameRate = new Runnable() {
                @Override
                public void run() {
                    // Both counters are read and reset together, so each figure covers only the
                    // last second: 30 packets appended since the previous readout show as 30 and
                    // start again at 0.
                    long packets = _graph_packets.getAndSet(0);
                    long points = 0;
                    long signals = 0;
                    // Points and signals stay 0 until the renderer has a signal list.
                    if (_renderer.signals != null) {
                        points = _renderer.pointsToHandle.getAndSet(0);
                        signals = _renderer.signals.size();
                    }
                    frameRateView.setText(getString(R.string.fps, _renderer.frame(), packets, points, signals));
                    _handlerFrameRate.postDelayed(this, TimeUnit.SECONDS.toMillis(1));
                }
            };
            _handlerFrameRate.post(_runnableFrameRate);
        } else {
            frameRateView.setVisibility(View.GONE);
        }
    }

    /**
     * Pauses rendering, drops the drawer request and the searching toast, stops the frame-rate
     * loop and unregisters the Wi-Fi receiver registered in onResume.
     */
    @Override
    protected void onPause() {
        _gl_surface_view.onPause();
        _keepMenuOpen = false;
        _toast_searching = null;

        // The frame-rate runnable exists only if handleDevMode started it with the preference on.
        if (SharedPreferencesHelper.isInfoPerformancesEnable(this))
            _handlerFrameRate.removeCallbacks(_runnableFrameRate);

        unregisterReceiver(broadcastWifiReceiver);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        _gl_surface_view.onResume();

        // Reopens the drawer after a device was chosen in the search screen, and closes a drawer
        // left open otherwise.
        if ( _keepMenuOpen && !drawerLayout.isDrawerOpen(navigationView) )
            drawerLayout.openDrawer(navigationView);
        else if ( !_keepMenuOpen && drawerLayout.isDrawerOpen(navigationView) )
            drawerLayout.closeDrawer(navigationView);

        notifyDataChanged();

        // Removing before posting keeps a single frame-rate loop running after resume.
        if (SharedPreferencesHelper.isInfoPerformancesEnable(this)) {
            _handlerFrameRate.removeCallbacks(_runnableFrameRate);
            _handlerFrameRate.post(_runnableFrameRate);
        }

        // Lets the drawer's searching text follow network changes while the screen is in the
        // foreground.
        registerReceiver(broadcastWifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Drops the screen-off receiver and the lifecycle callbacks registered in onCreate, then
     * releases the renderer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(broadcastReceiver);
        getApplication().unregisterActivityLifecycleCallbacks(this);

        _renderer.destroy();
    }

    /**
     * Requests fine location only when it is not granted and the system does not ask for a
     * rationale; the answer arrives in onRequestPermissionsResult under LOCATION_REQUEST.
     */
    private void askLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if ( !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION ) )
                ActivityCompat.requestPermissions(MainActivity.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_REQUEST);
        }
    }

    private void askWriteExternalStoragePermission() {
    }

    /**
     * Looks up the platform's status bar height dimension by name and returns 0 when that resource
     * is absent.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if ( resourceId > 0 ) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Puts the drawer on the side opposite the hand setting, pads its content below the status bar
     * on Lollipop and later, makes the main panel slide with it, and starts it in the no-device
     * state where only the connect button shows.
     */
    private void initBurgerPanel() {
        navigationView = findViewById(R.id.burger_panel);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            navigationView.setPadding( 0 , getStatusBarHeight() , 0 , 0 );

        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) navigationView.getLayoutParams();
        // Left-handed layouts open the drawer from the end edge, right-handed ones from the start
        // edge.
        if ( HandedHelper.isLeftHanded() )
            params.gravity = Gravity.END;
        else
            params.gravity = Gravity.START;
        navigationView.setLayoutParams(params);

        // A transparent scrim leaves the graph undimmed while the drawer is open.
        drawerLayout.setScrimColor(ContextCompat.getColor(this, android.R.color.transparent));
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                // Moves the main panel with the drawer by the revealed width: slideOffset 0.5 on a
                // 300 px drawer shifts it 150 px, negative when the drawer opens from the end.
                if ( HandedHelper.isLeftHanded() )
                    mainPanel.setTranslationX(-slideOffset * drawerView.getWidth());
                else
                    mainPanel.setTranslationX(slideOffset * drawerView.getWidth());
                drawerLayout.requestLayout();
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState) {}
        });

        ikascopeName.setVisibility(View.GONE);
        ikascopeSerial.setVisibility(View.GONE);
        ikascopeSsid.setAllCaps(false);
        ikascopeSsid.setText(R.string.no_ikascope_connected);

        ikascopeProgress.setVisibility(View.GONE);
        ikascopeAboutButton.setVisibility(View.GONE);
        ikascopePowerButton.setVisibility(View.GONE);
        ikascopeConnectButton.setVisibility(View.VISIBLE);
        ikascopeCancelButton.setVisibility(View.GONE);

        // Shows the version name and code from the build configuration.
        appVersionTextView.setText(getString(R.string.app_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
    }

    /**
     * Hides the base chooser and places its layout between the toolbar buttons: the side holding
     * the main panel gets button width plus panel width as margin, the other side only the button
     * width, and the top gets the toolbar height.
     */
    private void initBottomToolbar() {
        basesColumnLayout.setVisibility(View.INVISIBLE);
        baseVoltButton.setVisibility(View.INVISIBLE);
        baseTimeButton.setVisibility(View.INVISIBLE);
        basesBackground.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(basesLayout.getLayoutParams());
        if ( HandedHelper.isLeftHanded() )
            params.setMargins((int)getResources().getDimension(R.dimen.toolbar_button_width), (int)getResources().getDimension(R.dimen.toolbar_height), (int)(getResources().getDimension(R.dimen.toolbar_button_width) + getResources().getDimension(R.dimen.main_panel_width)) , 0);
        else
            params.setMargins((int)(getResources().getDimension(R.dimen.toolbar_button_width) + getResources().getDimension(R.dimen.main_panel_width)), (int)getResources().getDimension(R.dimen.toolbar_height) , (int)getResources().getDimension(R.dimen.toolbar_button_width) , 0);
        basesLayout.setLayoutParams(params);
    }

    /**
     * Puts the menu icon and the stop light on the menu button, light first with 8 dp padding for
     * the left hand, then hands the shared DataViewHelper and their sub-layouts to the coupling,
     * trigger, cursor and measure panels.
     */
    private void initMainPanel() {
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_menu);
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.colorToolbarIcons));
        Drawable drawableLight = ContextCompat.getDrawable(this, HandedHelper.getResourceLightStop());
        if ( HandedHelper.isLeftHanded() ) {
            menuButton.setCompoundDrawablesWithIntrinsicBounds(drawableLight, null, drawable, null);
            float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            menuButton.setCompoundDrawablePadding((int) dp);
        } else
            menuButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drawableLight, null);
        menuButton.setBackgroundResource(HandedHelper.getResourceMainVertical());

        couplingButton.setDataViewHelper(_dataViewHelper);

        triggerButton.setDataViewHelper(_dataViewHelper);
        triggerButton.setOscilloLayout((LinearLayout) findViewById(R.id.trigger_panel), (LinearLayout) findViewById(R.id.holdoff_layout), _triggers_buttons_listener);
        // The first trigger render uses the stored trigger level; later renders pass null or a
        // level from TRIGGER_LVL_CHANGED.
        triggerButton.render(_dataViewHelper.high().trigger_level());

        cursorButton.setDataViewHelper(_dataViewHelper);
        cursorButton.setLayouts((LinearLayout) findViewById(R.id.cursor_panel_time), (LinearLayout) findViewById(R.id.cursor_panel_voltage));

        initMeasureButton();
    }

    /**
     * Creates two rows of measure edit buttons from the subdivision integer and sets NB_MEASURES
     * to their total. The loop advances i twice per pass, so even indices go to the top row and
     * odd ones to the bottom: with subdivision 3, buttons 0, 2 and 4 sit on top and 1, 3 and 5
     * below.
     */
    private void initMeasureButton() {
        measureButton.setDataViewHelper(_dataViewHelper);
        int buttons_per_row = getResources().getInteger(R.integer.subdivision);
        // NB_MEASURES is set on the class itself and is rewritten from the resource each time this
        // screen is created.
        DataViewHelper.NB_MEASURES = buttons_per_row * 2;
        ArrayList<MeasureEditButton> edit_list = new ArrayList<>();

        LinearLayout top_buttons = findViewById(R.id.measure_panel_buttons_1);
        LinearLayout bot_buttons = findViewById(R.id.measure_panel_buttons_2);
        // Zero width with weight 1 gives each button an equal share of its row; one params object
        // serves every button.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(0, 0, (int)getResources().getDimension(R.dimen.button_oscillo_margin), 0);

        for ( int i = 0; i < buttons_per_row * 2; i++ ) {
            edit_list.add(new MeasureEditButton(this));
            top_buttons.addView(edit_list.get(i), params);
            ++i;
            edit_list.add(new MeasureEditButton(this));
            bot_buttons.addView(edit_list.get(i), params);
        }

        measureButton.setLayout(top_buttons, bot_buttons, (OverlayButtonGrid) findViewById(R.id.overlay_gridView), edit_list);
        measureButton.setMeasureButtonListener(_measure_buttons_listener);
    }

    /**
     * A record click blocks further clicks, selects and redraws the list, updates the favorite
     * icon and the name, then loads the record; notifyRecord after a good load, or a failed load,
     * makes the list clickable again.
     */
    private void initHistoric() {
        _recordAdapter = new RecordAdapter(this, findViewById(R.id.empty_view), new RecordAdapter.OnRecordClickListener() {
            @Override
            public void onClick(Record r) {
                _recordAdapter.setClickable(false);
                _recordAdapter.setSelected(r);
                _recordAdapter.notifyDataSetChanged();
                Drawable f;
                if ( r.isFavorite() ) {
                    f = ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_favorite_on);
                    f = DrawableCompat.wrap(f);
                    DrawableCompat.setTint(f, ContextCompat.getColor(getApplicationContext(), R.color.colorHistory));
                } else {
                    f = ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_favorite_off);
                    f = DrawableCompat.wrap(f);
                    DrawableCompat.setTint(f, ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                }
                favorisButton.setImageDrawable(f);
                historicName.setText(r.name());
                load(r);
            }
        });

        // The sectioned wrapper is built over the same record adapter, so selection and data stay
        // shared between both views.
        _sectionRecordAdapter = new SimpleSectionedRecyclerViewAdapter(this,R.layout.section_adapter, R.id.title,_recordAdapter);
        
        historicListView.setAdapter(_recordAdapter);

        // Runs once here with history off, which hides every history widget.
        historicPanelChange();
    }

    /**
     * Builds four equal-width columns once, each padded on the left. By index, column 0 pairs with
     * 1 and has 2 as third, 1 pairs with 2 and has 3, 2 pairs with 1 and has 0, and 3 pairs with 2
     * and has 1.
     */
    private void initBasesColumn(int header_height, int graph_height) {
        if ( _columnList != null ) return;

        _columnList = new ArrayList<>();
        for ( int i = 0; i < 2*2; i++ ) {
            _columnList.add(new ButtonColumn(this, header_height, graph_height, ButtonColumn.ColumnMode.Time));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            _columnList.get(i).setPadding((int)getResources().getDimension(R.dimen.button_oscillo_margin), 0, 0, 0);
            basesColumnLayout.addView(_columnList.get(i), params);
        }

        // columns of the first half link to the following ones, the others to the preceding ones
        for ( int i = 0; i < _columnList.size(); i++ ) {
            if (i + 1 <= _columnList.size() / 2) {
                _columnList.get(i).setPairedColumn(_columnList.get(i + 1));
                _columnList.get(i).setThirdColumn(_columnList.get(i + 2));
            } else {
                _columnList.get(i).setPairedColumn(_columnList.get(i - 1));
                _columnList.get(i).setThirdColumn(_columnList.get(i - 2));
            }
        }

        for ( int i = 0; i < 4; i++ ) {
            _columnList.get(i).setVisibility(View.VISIBLE);
        }

        // All four columns take the measure base list and start invisible; clicks on their buttons
        // go to _base_buttons_listener.
        _columnList.get(0).setItemList(MeasureBases.instance().list());
        _columnList.get(0).setVisibility(View.INVISIBLE);
        _columnList.get(1).setItemList(MeasureBases.instance().list());
        _columnList.get(1).setVisibility(View.INVISIBLE);
        _columnList.get(2).setItemList(MeasureBases.instance().list());
        _columnList.get(2).setVisibility(View.INVISIBLE);
        _columnList.get(3).setItemList(MeasureBases.instance().list());
        _columnList.get(3).setVisibility(View.INVISIBLE);

        for (int i = 0; i < 4; i++)
            _columnList.get(i).setButtonsOnClickListener(_base_buttons_listener);
    }

    /**
     * Shows the first-run tap-target tour once. The seen flag is saved right after the tour
     * starts, so it is not shown again even when dismissed early.
     */
    private void initHelper() {
        if ( SharedPreferencesHelper.hasSeenHelp(this) )
            return;

        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        // helpBounds is 50 dp in pixels; the menu target is a square of 1.25 times that in the top
        // corner on the menu's side.
        int helpBounds = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        Rect menu = new Rect();
        if ( HandedHelper.isLeftHanded() ) {
            menu.right = width;
            menu.left = (int) (width - (helpBounds * 1.25f));
        } else {
            menu.left = 0;
            menu.right = (int) (helpBounds * 1.25f);
        }
        menu.top = 0;
        menu.bottom = (int) (helpBounds * 1.25f);

        int mainPanelWidth = (int) getResources().getDimension(R.dimen.main_panel_width);
        int buttonWidth = (int) getResources().getDimension(R.dimen.toolbar_button_width);
        // The offset target centers on the second of four equal slots of the bottom toolbar. With
        // width 1920, panel 300 and button 120, the toolbar spans 1380 px, slots are 345 px, and
        // the right-handed center is 300 + 120 + 517.5, cast to 937.
        int bottomWidth = width - mainPanelWidth - (2 * buttonWidth);
        int buttonWithMargin = bottomWidth / 4;

        Rect vertical = new Rect();
        int centerX;
        if ( HandedHelper.isLeftHanded() )
            centerX = (int)(buttonWidth + (buttonWithMargin * 1.5f));
        else
            centerX = (int)(mainPanelWidth + buttonWidth + (buttonWithMargin * 1.5f));
        vertical.left = centerX - helpBounds;
        vertical.right = centerX + helpBounds;
        // The target spans 1.25 times helpBounds up from the bottom edge and helpBounds either
        // side of that center.
        vertical.top = (int) (height - (helpBounds * 1.25f));
        vertical.bottom = height;

        new TapTargetSequence(this)
           .targets(
                    TapTarget.forBounds(menu, getString(R.string.help_main_menu), getString(R.string.help_main_menu_description)).dimColor(android.R.color.black).outerCircleColor(R.color.colorVoltage).targetCircleColor(android.R.color.black).transparentTarget(true).textColor(R.color.colorBackground).descriptionTextColor(R.color.colorBackground).descriptionTextAlpha(0.7f).targetRadius(50),
                    TapTarget.forView(batteryView, getString(R.string.help_status_icon), getString(R.string.help_status_icon_description)).dimColor(android.R.color.black).outerCircleColor(R.color.colorVoltage).targetCircleColor(android.R.color.black).transparentTarget(true).textColor(R.color.colorBackground).descriptionTextColor(R.color.colorBackground).descriptionTextAlpha(0.7f).targetRadius(50),
                    TapTarget.forBounds(vertical, getString(R.string.help_offset_button), getString(R.string.help_offset_button_description)).dimColor(android.R.color.black).outerCircleColor(R.color.colorVoltage).targetCircleColor(android.R.color.black).transparentTarget(true).tintTarget(false).textColor(R.color.colorBackground).descriptionTextColor(R.color.colorBackground).descriptionTextAlpha(0.7f).targetRadius(50),
                    TapTarget.forView(historyButton, getString(R.string.help_history_button), getString(R.string.help_history_button_description)).dimColor(android.R.color.black).outerCircleColor(R.color.colorVoltage).targetCircleColor(android.R.color.black).transparentTarget(true).textColor(R.color.colorBackground).descriptionTextColor(R.color.colorBackground).descriptionTextAlpha(0.7f).targetRadius(50))
            .considerOuterCircleCanceled(true)
           .continueOnCancel(true)
           .start();

        SharedPreferencesHelper.setSeenHelp(this, true);
    }

    /**
     * Back asks before leaving. Confirming shuts the device down, finishes the activity and sets
     * _exit, so the disconnection notice that follows ends the process.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.quit_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Ctrl.device(MainActivity.this).closeDevice(Device.ClosingMode_t.Close_and_shutdow, true);
                        Logger.t("CLOSE").i("Ikascope : " + SharedPreferencesHelper.lastConnectedIkascope(MainActivity.this));
                        finish();
                        _exit = true;
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Full refresh: every panel, the bottom base texts and a request for a new graph frame.
     */
    public void notifyDataChanged() {
        couplingButton.render();
        triggerButton.render(null);
        cursorButton.render();
        measureButton.render();

        bottomPanelDataChanged();

        _gl_surface_view.requestRender();
    }

    /**
     * Ignores null frame states and any state before the connection is confirmed; otherwise the
     * battery view gets the connection mode, charge state, battery level and signal strength.
     */
    public void notifyFrameStateChanged(FrameState fs) {
        if ((fs == null) || !_connected) {
            return;
        }

        batteryView.setConnectionMode(Ctrl.device(this).host().mode());
        batteryView.setChargingState(fs.getChargingState(), fs.getBatteryVoltage());
        batteryView.setBatteryLevel(fs.getBatteryPercentage());
        batteryView.setNetworkLevel(fs.rssi());
        batteryView.setConnected(true);
    }

    /**
     * Same panel renders as notifyDataChanged, without the base texts or a render request.
     */
    public void notifyConfigurationChanged() {
        couplingButton.render();
        triggerButton.render(null);
        cursorButton.render();
        measureButton.render();
    }

    /**
     * Posts to the UI thread so renderer and worker callbacks can call it; the texts come from the
     * shared high configuration as it is when the post runs.
     */
    private void bottomPanelDataChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeBaseView.setText(TimeBases.instance().str(_dataViewHelper.high().timebase()));
                voltBaseView.setText(VoltBases.instance().str(_dataViewHelper.high().voltbase()));
            }
        });
    }

    private void toggleBurgerPanel() {
        if (drawerLayout.isDrawerOpen(navigationView))
            drawerLayout.closeDrawer(navigationView);
        else
            drawerLayout.openDrawer(navigationView);
    }

    /**
     * Entering history saves the live view to a fixed backup file and hides the log text; leaving
     * reloads that backup and shows the log text again. The flag changes before the backup work.
     */
    private void toggleHistoric() {
        if ( isHistoric() ) {
            setHistoric(false);
            logTextView.setVisibility(View.VISIBLE);
            favorisButton.setVisibility(View.INVISIBLE);
            load_backup("historic_backup.record");
        } else {
            _recordAdapter.notifyDataSetChanged();
            setHistoric(true);
            logTextView.setVisibility(View.GONE);
            favorisButton.setVisibility(View.VISIBLE);
            save_backup("historic_backup.record");
        }
    }

    /**
     * Rebuilds the history widgets from isHistoric. In history mode favorites are shown only when
     * there are no sessions but some favorites; the first record is selected and loaded, and
     * coupling, trigger and autoset are disabled. Outside it those controls are enabled again and
     * every history widget is hidden.
     */
    private void historicPanelChange() {
        ArrayList<Record> lst = null;
        if ( isHistoric() ) { // if historic
            if ( Record.sessions().isEmpty() && !Record.favorites().isEmpty() ) {
                lst = Record.favorites();
                _recordAdapter.set(lst, RecordAdapter.Type_t.FAVORITES);
                historicSwitch.setText(R.string.favoris);
                // When this changes the switch state, onHistoricModeSwitch runs as well and
                // rebuilds the same list.
                historicSwitch.setChecked(true);
                historicInfo.setVisibility(View.VISIBLE);
            } else {
                lst = Record.sessions();
                _recordAdapter.set(lst, RecordAdapter.Type_t.SESSIONS);
                historicSwitch.setText(R.string.session);
                historicSwitch.setChecked(false);
                historicInfo.setVisibility(View.GONE);
            }

            _recordAdapter.setSelected(lst.isEmpty() ? null : lst.get(0));
            _recordAdapter.notifyDataSetChanged();

            historicSquare.setVisibility(View.VISIBLE);
            historyButton.setBackgroundResource(R.drawable.button_main_horizontal_history);
            couplingButton.setEnabled(false);
            triggerButton.setEnabled(false);
            autosetButton.setEnabled(false);
            historicPanel.setVisibility(View.VISIBLE);
            historicName.setVisibility(View.VISIBLE);

            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_collapse);
            drawable = DrawableCompat.wrap(drawable).mutate();
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.colorToolbarIcons));
            historicName.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            historicName.setText(_recordAdapter.getSelected() != null ? _recordAdapter.getSelected().name() : "");
            if ( _recordAdapter.getSelected() != null && _recordAdapter.getSelected().isFavorite() ) {
                drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_favorite_on);
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, ContextCompat.getColor(getApplicationContext(), R.color.colorHistory));
            } else {
                drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_favorite_off);
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            }
            favorisButton.setImageDrawable(drawable);
            favorisButton.setVisibility(View.VISIBLE);
            if ( _recordAdapter.getSelected() != null )
                load(_recordAdapter.getSelected());
        } else { // if !historic
            historicSquare.setVisibility(View.GONE);
            historyButton.setBackgroundResource(R.drawable.button_main_horizontal);
            couplingButton.setEnabled(true);
            triggerButton.setEnabled(true);
            autosetButton.setEnabled(true);
            historicInfo.setVisibility(View.GONE);
            historicPanel.setVisibility(View.GONE);
            historicName.setVisibility(View.GONE);
            favorisButton.setVisibility(View.GONE);
        }
    }

    /**
     * Groups records by their timeago label and returns one section per label at the adapter
     * position where that label starts. Labels keep first-seen order and their counts are summed,
     * so positions are right only when equal labels are adjacent: today, today, 1 week, 1 week
     * gives sections at 0 and 2.
     */
    private ArrayList<SimpleSectionedRecyclerViewAdapter.Section> computeSections(ArrayList<Record> lst) {
        ArrayList<SimpleSectionedRecyclerViewAdapter.Section> sections = new ArrayList<>();
        ArrayList<String> listLabel = new ArrayList<>();
        ArrayList<Integer> listCount = new ArrayList<>();
        int count = 0;

        for (Record f : lst) {
            // The day count is cast to int before it is turned into a label.
            String str = timeago((int) f.daysAgo(this));
            if (!listLabel.contains(str)) {
                listLabel.add(str);
                listCount.add(1);
            } else {
                int pos = listLabel.indexOf(str);
                listCount.set(pos, listCount.get(pos) + 1);
            }
        }

        for (int i = 0; i < listLabel.size(); i++) {
            String label = listLabel.get(i);
            int nb = listCount.get(i);

            // Every stored label has a count of at least 1, so each one gets a section.
            if (nb > 0) {
                sections.add(new SimpleSectionedRecyclerViewAdapter.Section(count, label));
            }

            count += nb;
        }

        return sections;
    }

    /**
     * Turns a day count into the largest fitting unit by integer division: 45 days gives 45 / 30 =
     * 1 month, 400 days gives 1 year, 6 days stays 6 days. Zero or negative counts give the today
     * string.
     */
    private String timeago(int d) {
        int n = 0;
        String str = "";

        if ((d / 365) > 0)
            n = 365;
        else if ((d / 30) > 0)
            n = 30;
        else if ((d / 7) > 0)
            n = 7;
        else if (d > 0)
            n = 1;

        if (n != 0)
            d /= n;

        switch (n) {
            case 365:
                str = getResources().getQuantityString(R.plurals.history_years, d, d);
                break;

            case 30:
                str = getResources().getQuantityString(R.plurals.history_months, d, d);
                break;

            case 7:
                str = getResources().getQuantityString(R.plurals.history_weeks, d, d);
                break;

            case 1:
                str = getResources().getQuantityString(R.plurals.history_days, d, d);
                break;

            default:
                str = getString(R.string.today);
                break;
        }

        return str;
    }

    /**
     * Reads the flag under the activity's monitor, the same lock save and save_backup hold.
     */
    public boolean isHistoric() {
        synchronized (this) {
            return _historic;
        }
    }

    public void setHistoric(boolean historic) {
        synchronized (this) {
            this._historic = historic;
        }
    }

    /**
     * ButterKnife setter that enables or disables each view of a list; setAutoset applies it to
     * autosetRelativesViews.
     */
    static final ButterKnife.Setter<View, Boolean> ENABLE = new ButterKnife.Setter<View, Boolean>() {
        @Override
        public void set(@NonNull View view, Boolean value, int index) {
            view.setEnabled(value);
        }
    };

    /**
     * Controls locked while autoset runs: coupling, trigger, both bases and both offsets.
     */
    @BindViews({ R.id.button_coupling, R.id.button_trigger, R.id.button_voltage_base, R.id.button_voltage_offset , R.id.button_time_base, R.id.button_time_offset })
    List<View> autosetRelativesViews;
    /**
     * Overlay shown while autoset runs.
     */
    @BindView(R.id.overlay_autoset) View autosetView;

    /**
     * Mirrors the layout for the left hand: the menu panel moves to the right edge and the
     * toolbars, graph and history square anchor to its left, while the history panel aligns with
     * the parent's left. The frame-rate label moves to the right edge with end gravity.
     */
    private void initLeftHanded() {
        View menuPanel = findViewById(R.id.menu_panel);
        View topToolbar = findViewById(R.id.top_toolbar);
        View bottomToolbar = findViewById(R.id.bottom_toolbar);
        View historicPanel = findViewById(R.id.historic_panel);
        View oscilloLayout = findViewById(R.id.oscillo_layout);
        View historicSquare = findViewById(R.id.history_square);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuPanel.getLayoutParams();
        // addRule with 0 clears a rule, so the opposite parent alignment set for the other hand
        // does not linger.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        menuPanel.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) topToolbar.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, R.id.historic_panel);
        params.addRule(RelativeLayout.LEFT_OF, R.id.menu_panel);
        topToolbar.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) bottomToolbar.getLayoutParams();
        params.addRule(RelativeLayout.LEFT_OF, R.id.menu_panel);
        params.addRule(RelativeLayout.RIGHT_OF, 0);
        bottomToolbar.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) oscilloLayout.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, 0);
        params.addRule(RelativeLayout.LEFT_OF, R.id.menu_panel);
        oscilloLayout.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) historicPanel.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.RIGHT_OF, 0);
        historicPanel.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) historicSquare.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, 0);
        params.addRule(RelativeLayout.LEFT_OF, R.id.menu_panel);
        historicSquare.setLayoutParams(params);

        // The spacer is optional in the layout and is only restyled when present.
        if (spaceView != null) {
           spaceView.setBackgroundResource(HandedHelper.getResourceMainVerticalDisabled());
        }

        params = (RelativeLayout.LayoutParams) frameRateView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        frameRateView.setLayoutParams(params);
        frameRateView.setGravity(Gravity.END);
    }

    /**
     * Restores the right-handed arrangement: menu panel on the left edge, toolbars, graph and
     * history widgets to its right, battery view at the right edge and history button at the left
     * edge.
     */
    private void initRightHanded() {
        View menuPanel = findViewById(R.id.menu_panel);
        View topToolbar = findViewById(R.id.top_toolbar);
        View bottomToolbar = findViewById(R.id.bottom_toolbar);
        View historicPanel = findViewById(R.id.historic_panel);
        View oscilloLayout = findViewById(R.id.oscillo_layout);
        View historicSquare = findViewById(R.id.history_square);
        View bottomToolbarData = findViewById(R.id.bottom_toolbar_data);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuPanel.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        menuPanel.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) topToolbar.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, R.id.historic_panel);
        params.addRule(RelativeLayout.LEFT_OF, 0);
        topToolbar.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) bottomToolbar.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, R.id.menu_panel);
        params.addRule(RelativeLayout.LEFT_OF, 0);
        bottomToolbar.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) batteryView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        batteryView.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) historyButton.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        historyButton.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) bottomToolbarData.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, R.id.button_history);
        params.addRule(RelativeLayout.LEFT_OF, R.id.button_battery);

        params = (RelativeLayout.LayoutParams) oscilloLayout.getLayoutParams();
        params.addRule(RelativeLayout.LEFT_OF, 0);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.menu_panel);
        oscilloLayout.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) historicPanel.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.menu_panel);
        historicPanel.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) historicSquare.getLayoutParams();
        params.addRule(RelativeLayout.LEFT_OF, 0);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.menu_panel);
        historicSquare.setLayoutParams(params);

        if ( spaceView != null )
        spaceView.setBackgroundResource(HandedHelper.getResourceMainVerticalDisabled());

        params = (RelativeLayout.LayoutParams) frameRateView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        frameRateView.setLayoutParams(params);
        frameRateView.setGravity(Gravity.START);
    }

    /**
     * Applies the hand-specific rules, then the menu button background for the current hand.
     */
    public void rightConf() {
        initRightHanded();
        menuButton.setBackgroundResource(HandedHelper.getResourceMainVertical());
    }

    public void leftConf() {
        initLeftHanded();
        menuButton.setBackgroundResource(HandedHelper.getResourceMainVertical());
    }

    /**
     * Switches hand at runtime: closes the drawer without animation and resets the panel slide,
     * redraws the menu light from the device's search state, mirrors the base chooser margins and
     * drawer side, lets each panel and the renderer adapt, then reapplies the layout rules.
     */
    public void changeHanded() {
        drawerLayout.closeDrawer(navigationView, false);
        mainPanel.setTranslationX(0);

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_menu);
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.colorToolbarIcons));
        Drawable drawableLight;
        // The light follows the search state: waiting while searching, waiting or stop when found
        // but not ready depending on a background search, run when ready, and stop when not found
        // or when no state exists yet.
        if ( Ctrl.device(this).state_search() != null ) {
            switch ( Ctrl.device(this).state_search() ) {
                case In_search:
                    drawableLight = ContextCompat.getDrawable(this, HandedHelper.getResourceLightWait());
                    break;

                case Find_but_not_ready_to_be_used: drawableLight = (Ctrl.device(this).state() == Device.Status_t.BackgroundSearch) ?
                        ContextCompat.getDrawable(this, HandedHelper.getResourceLightWait()) :
                        ContextCompat.getDrawable(this, HandedHelper.getResourceLightStop());
                    break;

                case Find_and_ready_to_be_used:
                    drawableLight = ContextCompat.getDrawable(this, HandedHelper.getResourceLightRun());
                    break;
                case Not_found:
                default: drawableLight = ContextCompat.getDrawable(this, HandedHelper.getResourceLightStop());
                    break;
            }
        } else
            drawableLight = ContextCompat.getDrawable(this, HandedHelper.getResourceLightStop());
        if ( HandedHelper.isLeftHanded() ) {
            menuButton.setCompoundDrawablesWithIntrinsicBounds(drawableLight, null, drawable, null);
            float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            menuButton.setCompoundDrawablePadding((int) dp);
        } else {
            menuButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drawableLight, null);
            menuButton.setCompoundDrawablePadding(0);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(basesLayout.getLayoutParams());
        if ( HandedHelper.isLeftHanded() )
            params.setMargins((int)getResources().getDimension(R.dimen.toolbar_button_width), (int)getResources().getDimension(R.dimen.toolbar_height), (int)(getResources().getDimension(R.dimen.toolbar_button_width) + getResources().getDimension(R.dimen.main_panel_width)) , 0);
        else
            params.setMargins((int)(getResources().getDimension(R.dimen.toolbar_button_width) + getResources().getDimension(R.dimen.main_panel_width)), (int)getResources().getDimension(R.dimen.toolbar_height) , (int)getResources().getDimension(R.dimen.toolbar_button_width) , 0);
        basesLayout.setLayoutParams(params);

        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) navigationView.getLayoutParams();
        if ( HandedHelper.isLeftHanded() )
            layoutParams.gravity = Gravity.END;
        else
            layoutParams.gravity = Gravity.START;
        navigationView.setLayoutParams(layoutParams);

        couplingButton.changeHanded();
        triggerButton.changeHanded();
        cursorButton.changeHanded();
        measureButton.changeHanded();
        _renderer.changedHanded();

        if ( HandedHelper.isLeftHanded() )
            leftConf();
        else
            rightConf();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a device is picked in the search screen the drawer is asked to stay open, and the
        // connection stops any running device first.
        if (requestCode == SEARCH_REQUEST && resultCode == Activity.RESULT_OK) {
            _keepMenuOpen = true;
            connectIkascope((Host_WS) data.getParcelableExtra("ARG_IKASCOPE"), true);
        }
    }

    /**
     * Stops the blinking, shows the run light, and fills the drawer with the device type, serial
     * and network name with its mode; only the about and power buttons stay. A host mode other
     * than SOFTAP and STATION leaves the network text unchanged.
     */
    private void menuBurgerConnected(Host_WS host) {
        if ( _blink_led_timer != null ) {
            _blink_led_timer.removeCallbacksAndMessages(null);
            _blink_led_timer = null;
        }

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_menu);
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.colorToolbarIcons));
        Drawable drawableLight = ContextCompat.getDrawable(this, HandedHelper.getResourceLightRun());
        if ( HandedHelper.isLeftHanded() ) {
            menuButton.setCompoundDrawablesWithIntrinsicBounds(drawableLight, null, drawable, null);
            float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            menuButton.setCompoundDrawablePadding((int) dp);
        } else {
            menuButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drawableLight, null);
            menuButton.setCompoundDrawablePadding(0);
        }

        ikascopeName.setText(getString(R.string.ikascope_name, host.type_name()));
        ikascopeSerial.setText(getString(R.string.ikascope_serial, host.serial_number()));
        ikascopeSerial.setAllCaps(true);
        switch (host.mode()) {
            case SOFTAP:
                ikascopeSsid.setText(getString(R.string.ssid_mode, WifiTools.getSSID(this), getString(R.string.ssid_mode_ap)));
                break;
            case STATION:
                ikascopeSsid.setText(getString(R.string.ssid_mode, WifiTools.getSSID(this), getString(R.string.ssid_mode_station)));
                break;
        }
        ikascopeProgress.setVisibility(View.GONE);
        ikascopeName.setVisibility(View.VISIBLE);
        ikascopeSsid.setVisibility(View.VISIBLE);
        ikascopeConnectButton.setVisibility(View.GONE);
        ikascopeCancelButton.setVisibility(View.GONE);
        ikascopeAboutButton.setVisibility(View.VISIBLE);
        ikascopePowerButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows progress, a searching text with or without a serial, and the cancel button, then
     * starts blinking the menu light every 500 ms. Replacing the handler field ends the runnable
     * of any earlier blink at its next tick.
     */
    private void menuBurgerConnecting(Host_WS host) {
        ikascopeProgress.setVisibility(View.VISIBLE);
        ikascopeName.setVisibility(View.GONE);
        ikascopeSsid.setVisibility(View.GONE);
        if ( host == null )
            ikascopeSerial.setText(getString(R.string.ikascope_searching_, WifiTools.getSSID(this)));
        else
            ikascopeSerial.setText(getString(R.string.ikascope_searching, host.serial_number(), WifiTools.getSSID(this)));
        ikascopeSerial.setAllCaps(false);
        ikascopeSerial.setVisibility(View.VISIBLE);
        ikascopeConnectButton.setVisibility(View.GONE);
        ikascopeAboutButton.setVisibility(View.GONE);
        ikascopePowerButton.setVisibility(View.GONE);
        ikascopeCancelButton.setVisibility(View.VISIBLE);

        _blink_led_timer = new Handler();
        _blink_led_timer.postDelayed(new BlinkLedRun(_blink_led_timer), 500);
    }

    /**
     * Returns the drawer to the no-device state with only the connect button, stops blinking and
     * the idle timer, shows the stop light, and marks trigger and battery as off.
     */
    private void menuBurgerDisconnected() {
        if ( _blink_led_timer != null ) {
            _blink_led_timer.removeCallbacksAndMessages(null);
            _blink_led_timer = null;
        }
        // The idle shutdown timer belongs to the connection that ended; the next one restarts it.
        if ( _turn_off != null ) {
            _turn_off.cancel();
            _turn_off = null;
        }

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_menu);
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.colorToolbarIcons));
        Drawable drawableLight = ContextCompat.getDrawable(this, HandedHelper.getResourceLightStop());
        if ( HandedHelper.isLeftHanded() ) {
            menuButton.setCompoundDrawablesWithIntrinsicBounds(drawableLight, null, drawable, null);
            float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            menuButton.setCompoundDrawablePadding((int) dp);
        } else {
            menuButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drawableLight, null);
            menuButton.setCompoundDrawablePadding(0);
        }

        ikascopeSsid.setText(R.string.no_ikascope_connected);
        ikascopeCancelButton.setVisibility(View.GONE);
        ikascopeConnectButton.setVisibility(View.VISIBLE);
        ikascopeAboutButton.setVisibility(View.GONE);
        ikascopePowerButton.setVisibility(View.GONE);
        ikascopeProgress.setVisibility(View.GONE);
        ikascopeName.setVisibility(View.GONE);
        ikascopeSerial.setVisibility(View.GONE);
        ikascopeSsid.setVisibility(View.VISIBLE);

        triggerButton.off();

        batteryView.setConnected(false);
    }

    /**
     * Only asks the renderer for a bitmap; capture, storage and sharing happen when
     * BITMAP_RENDERED comes back on _renderer_handler.
     */
    private void shareScreenShot() {
        _renderer.bitmap();
    }

    /**
     * Mode buttons set the trigger mode and slope buttons the trigger option; every click ends
     * with a trigger panel render.
     */
    private View.OnClickListener _triggers_buttons_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( v.getId() == R.id.auto_button )
                _renderer.set_trigger_mode(ConfigurationHigh.TriggerMode_t.AUTO);
            else if ( v.getId() == R.id.normal_button )
                _renderer.set_trigger_mode(ConfigurationHigh.TriggerMode_t.NORMAL);
            else if ( v.getId() == R.id.single_button )
                _renderer.set_trigger_mode(ConfigurationHigh.TriggerMode_t.SINGLE_SHOT);
            else if ( v.getId() == R.id.rising_button )
                _renderer.set_trigger_option(ConfigurationHigh.TriggerOption_t.RISING);
            else if ( v.getId() == R.id.falling_button )
                _renderer.set_trigger_option(ConfigurationHigh.TriggerOption_t.FALLING);
            else if ( v.getId() == R.id.both_button )
                _renderer.set_trigger_option(ConfigurationHigh.TriggerOption_t.BOTH);
            triggerButton.render(null);
        }
    };

    /**
     * Checked in order: an edit button sets a measure value, any other compat button restores
     * deleted measures and makes the buttons clickable, and a plain button with the cancel text
     * makes the panel clickable.
     */
    private View.OnClickListener _measure_buttons_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( v instanceof MeasureEditButton )
                measureButton.setValue(v);
            else if ( v instanceof AppCompatButton || v instanceof AppCompatImageButton) {
                measureButton.unDelete();
                measureButton.setButtonClickable(true);
            } else if ( v instanceof Button && ((Button)v).getText() == getResources().getText(R.string.cancel) )
                measureButton.setClickable(true);
        }
    };

    /**
     * Column buttons carry their base as tag. A time or volt base applies that base, refreshes the
     * bottom texts, closes the chooser and resets both offsets; clicks with any other tag do
     * nothing.
     */
    private View.OnClickListener _base_buttons_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( v.getTag() != null && v.getTag() instanceof TimeBases.TimeBase_t ) {
                TimeBases.TimeBase_t tb = (TimeBases.TimeBase_t) v.getTag();
                _renderer.set_timebase(tb);
                bottomPanelDataChanged();
                baseTimeButton.setVisibility(View.INVISIBLE);
                baseVoltButton.setVisibility(View.INVISIBLE);
                basesColumnLayout.setVisibility(View.INVISIBLE);
                basesBackground.setVisibility(View.INVISIBLE);
                for ( ButtonColumn col : _columnList )
                    col.setVisibility(View.INVISIBLE);
                _renderer.reset_offsets();
            } else if ( v.getTag() != null && v.getTag() instanceof VoltBases.VoltBase_t ) {
                VoltBases.VoltBase_t vb = (VoltBases.VoltBase_t) v.getTag();
                _renderer.set_voltbase(vb);
                bottomPanelDataChanged();
                baseTimeButton.setVisibility(View.INVISIBLE);
                baseVoltButton.setVisibility(View.INVISIBLE);
                basesColumnLayout.setVisibility(View.INVISIBLE);
                basesBackground.setVisibility(View.INVISIBLE);
                for ( ButtonColumn col : _columnList )
                    col.setVisibility(View.INVISIBLE);
                _renderer.reset_offsets();
            }
        }
    };

    /**
     * Draws the window root into a new ARGB_8888 bitmap of the root's size, with the drawing cache
     * enabled only for this draw.
     */
    public static Bitmap getScreenShot(View v) {
        v = v.getRootView();
        v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        v.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        v.setDrawingCacheEnabled(false);
        v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
        return bitmap;
    }

    /**
     * Writes the bitmap as a PNG into a screenshots folder of the app's external files area, under
     * one fixed name that each share overwrites, and returns that file or null when writing
     * throws.
     */
    public File store(Bitmap bitmap) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the write permission no file is written and null is returned, as when the write
        // fails. A grant triggers a new share through SHARE_REQUEST.
        if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                new AlertDialog.Builder(this)
                    .setTitle(R.string.need_permission_title)
                    .setMessage(R.string.need_permission_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, SHARE_REQUEST);
                        }
                    })
                    .show();
            } else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, SHARE_REQUEST);
        } else {
            File dir = new File(getExternalFilesDir(null), "screenshots"); // Dossier Android/data/com.nom.application/files/rep
            if ( !dir.exists() )
                dir.mkdirs();

            File screenshot = new File(dir, "IkaScope_Screenshot.png");

            // PNG is lossless, so the quality argument of 100 has no effect.
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return screenshot;
        }

        return null;
    }

    /**
     * Shares through a content URI from the FileProvider authority and grants the receiving app
     * read access; a toast appears when no app can take it.
     */
    private void shareImage(File screenshot) {
        Uri uri = FileProvider.getUriForFile(this, getString(R.string.authority_authorities), screenshot);
        Intent i = new Intent();
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setAction(Intent.ACTION_SEND);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            startActivity(Intent.createChooser(i, getString(R.string.share_screenshot)));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.no_app_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A SHARE_REQUEST grant restarts the share, a WRITE_REQUEST grant deletes the session
     * directory, and a LOCATION_REQUEST denial explains the need and asks again from a dialog that
     * cannot be cancelled. Empty result arrays do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case SHARE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareScreenShot();
                }
                break;
            }
            case WRITE_REQUEST: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    FileHelper.sessionDir(this).delete();
                }
                break;
            }
            case LOCATION_REQUEST: {
                if ( grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
                    builder.setCancelable(false)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.location_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_REQUEST);
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            }
        }
    }

    /**
     * Called on the first ready state: clears the searching toast, fills the drawer, starts the
     * idle timer from the stored sleep minutes, shows the connection mode and a toast, and logs a
     * connection event.
     */
    public void notifyIkascopeConnected(Host_WS host) {
        _toast_searching = null;
        menuBurgerConnected(host);
        setTimerTimeout(SharedPreferencesHelper.getSleepTime(this));
        batteryView.setConnectionMode(host.mode());
        Toast.makeText(this, getString(R.string.connected_ikascope, host.serial_number()), Toast.LENGTH_SHORT).show();
        FirebaseAnalyticsHelper.eventConnection(this, host);
    }

    /**
     * Null hosts are ignored. Otherwise the last frame state and calibration are cleared so
     * nothing from an earlier device shows, and the searching toast is created only once until a
     * connection or pause resets it.
     */
    public void notifyIkascopeConnecting(Host_WS ikascope) {
        if ( ikascope == null ) return;
        Ctrl.setFrameState(null);
        Ctrl.setCalibration(null);
        batteryView.setConnected(false);
        menuBurgerConnecting(ikascope);
        String toast = getString(R.string.connecting_ikascope, ikascope.serial_number(), WifiTools.getSSID(this));
        if ( _toast_searching == null ) {
            _toast_searching = Toast.makeText(this, toast, Toast.LENGTH_SHORT);
            _toast_searching.show();
        }
    }

    /**
     * Clears frame state and calibration. After a quit confirmation it ends the process; otherwise
     * it resets the drawer, trigger, battery and log text, and dismisses any open dialog.
     */
    public void notifyIkascopeDisconnected(SocketStateData.SuicideReason_t r) {
        Ctrl.setFrameState(null);
        Ctrl.setCalibration(null);
        if ( !_exit ) {
            Toast.makeText(this, getString(R.string.disconnected_ikascope), Toast.LENGTH_SHORT).show();
            menuBurgerDisconnected();
            logTextView.setVisibility(View.GONE);
            triggerButton.off();
            batteryView.setConnected(false);
            _toast_searching = null;
            if ( _dialog != null ) {
                _dialog.dismiss();
                _dialog = null;
            }
        } else
            System.exit(0);
    }

    /**
     * A live press clears the log, closes the drawer, locks the history button and cancels the
     * idle timer. A live release saves a record, shows the history marker for 500 ms and restarts
     * the idle timer. A press in history mode blinks the marker every 100 ms for 400 ms and leaves
     * it shown; a release there does nothing.
     */
    public void notifyProbeTip(boolean down) {
        if ( down && !isHistoric() ) {
            logTextView.setText(null);
            if ( drawerLayout.isDrawerOpen(navigationView) )
                drawerLayout.closeDrawer(navigationView);
            historyButton.setEnabled(false);
            if ( _turn_off != null ) {
                _turn_off.cancel();
                _turn_off = null;
            }
        } else if ( !down && !isHistoric() ) {
            historyButton.setEnabled(true);
            save();
            historicSquare.setVisibility(View.VISIBLE);
            historyButton.setBackgroundResource(R.drawable.button_main_horizontal_history);
            CountDownTimer cdt = new CountDownTimer(500, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    /* Nothing */
                }

                @Override
                public void onFinish() {
                    historicSquare.setVisibility(View.GONE);
                    historyButton.setBackgroundResource(R.drawable.button_main_horizontal);
                    logTextView.setText(R.string.probe_tip_push_waiting);
                }
            };
            cdt.start();
            setTimerTimeout(SharedPreferencesHelper.getSleepTime(this));
        } else if ( down && isHistoric() ) {
            CountDownTimer cdt = new CountDownTimer(400, 100) {

                public void onTick(long millisUntilFinished) {
                    if ( historicSquare.getVisibility() == View.VISIBLE )
                        historicSquare.setVisibility(View.GONE);
                    else
                        historicSquare.setVisibility(View.VISIBLE);

                }

                public void onFinish() {
                    historicSquare.setVisibility(View.VISIBLE);
                }
            };
            cdt.start();
        }
    }

    /**
     * Capturing is cleared first and set again only for a scope state with the run bits. Any state
     * but Off updates the drawer from the search state, the trigger and log from the scope state,
     * and the autoset overlay; Off shows the disconnected drawer.
     */
    public void notifyStateChanged(Device.Status_t state, Device.Status_Search_t state_search, Device.Status_Setting_t state_setting, Device.Status_Scope_t state_scope) {
        _renderer.set_capturing(false);

        if ( state != Device.Status_t.Off ) {
            switch ( state_search ) {
                case In_search:
                    _connected = false;
                    notifyIkascopeConnecting(Ctrl.ikascope());
                    batteryView.setConnected(false);
                    break;
                case Find_but_not_ready_to_be_used:
                    _connected = false;
                    // Found but not ready keeps the connecting view during a background search and
                    // shows the disconnected drawer otherwise.
                    if ( Ctrl.device(this).state() != Device.Status_t.BackgroundSearch ) {
                        menuBurgerDisconnected();
                        batteryView.setConnected(false);
                    } else {
                        notifyIkascopeConnecting(Ctrl.ikascope());
                        batteryView.setConnected(false);
                    }
                    break;
                case Find_and_ready_to_be_used:
                    break;
                case Not_found:
                    _connected = false;
                    break;
            }
            // state_scope is a bit set. Every scope state enters this switch; only values
            // containing the ScopeRun bits set capturing.
            if ( state == Device.Status_t.Scope && state_scope != null ) {
                if ( (state_scope.value & Device.Status_Scope_t.ScopeRun.value) == Device.Status_Scope_t.ScopeRun.value )
                    _renderer.set_capturing(true);
                // Named scope states set the log message and the trigger look, on when a trigger
                // happened and waiting while one is awaited; other states leave both unchanged.
                switch ( state_scope ) {
                    case ScopeStop:
                        triggerButton.off();
                        logTextView.setText(R.string.probe_tip_push_waiting);
                        break;
                    case ScopeDisable:
                        logTextView.setText(R.string.probe_tip_disabled);
                        break;
                    case ScopeDisableTemperatureTooHigh:
                        logTextView.setText(R.string.trig_temperature);
                        Toast.makeText(this, getString(R.string.trig_temperature), Toast.LENGTH_LONG).show();
                        break;

                    case ScopeRun:
                        logTextView.setText(null);
                        break;
                    case ScopeRunNormalTrigger:
                        triggerButton.on();
                        logTextView.setText(null);
                        break;
                    case ScopeRunNormalTriggerWaitingForTrigger:
                        triggerButton.waiting();
                        logTextView.setText(R.string.trig_waiting);
                        break;
                    case ScopeRunNormalTriggerSampleReceivedRecently:
                        triggerButton.on();
                        logTextView.setText(null);
                        break;
                    case ScopeRunNormalTriggerSampleNotReceivedRecently:
                        triggerButton.waiting();
                        logTextView.setText(R.string.trig_waiting);
                        break;

                    case ScopeRunAutoWithTrig:
                        triggerButton.on();
                        logTextView.setText(null);
                        break;
                    case ScopeRunAutoWithoutTrig:
                        triggerButton.waiting();
                        logTextView.setText(null);
                        break;
                    case ScopeRunSingleWaitingForTrigger:
                        triggerButton.waiting();
                        logTextView.setText(R.string.trig_waiting);
                        break;
                    case ScopeRunSingleTrigged:
                        triggerButton.on();
                        logTextView.setText(R.string.trig_rearm);
                        break;
                    case ScopeRunSingleWaitingForRearm:
                        triggerButton.on();
                        logTextView.setText(R.string.trig_rearm);
                        break;

                    case ScopeRunWaitingACstabilization:
                        logTextView.setText(R.string.ac_stabilization);
                        break;
                }
            } else {
                triggerButton.off();
            }
            // Autoset is shown from here; it ends through autosetArmedChanged(false).
            if ( state == Device.Status_t.Autoset )
                setAutoset(true);
        } else
            menuBurgerDisconnected();
    }

    /**
     * Panels and texts render from the shared configuration before the renderer receives the new
     * one.
     */
    public void applyHighConfiguration(ConfigurationHigh config) {
        notifyConfigurationChanged();
        bottomPanelDataChanged();
        _renderer.set_high(config);
    }

    /**
     * Called after a record loads: re-enables list clicks, resets the measure panel, renders
     * panels and texts, and refreshes the renderer.
     */
    public void notifyRecord() {
        _recordAdapter.setClickable(true);
        measureButton.reset();
        notifyConfigurationChanged();
        bottomPanelDataChanged();
        _renderer.update();
    }

    /**
     * Tells the user the app is older than the device and offers the store page, through the
     * market URI when an app handles it and through the web page otherwise.
     */
    public void applicationNotUpToDate() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(R.string.warning)
            .setMessage(R.string.app_not_up_to_date)
            .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ikalogic.ikascope")));
                    } catch ( ActivityNotFoundException anfe ) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ikalogic.ikascope")));
                    }
                }
            })
            .show();
    }

    public void ikascopeNotUpToDate() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(R.string.warning)
            .setMessage(R.string.ikascope_not_up_to_date)
            .setPositiveButton(R.string.ok, null)
            .show();
    }

    /**
     * The autoset button always follows the device flag; when autoset disarms, the overlay goes
     * and the locked controls return.
     */
    public void autosetArmedChanged(boolean armed) {
        handleAutosetButton();
        if ( !armed )
            setAutoset(false);
    }

    /**
     * Shows or hides the overlay and sets the related controls to the opposite enabled state;
     * ending autoset also refreshes the renderer and logs an analytics event.
     */
    private void setAutoset(boolean autoset) {
        autosetView.setVisibility(autoset ? View.VISIBLE : View.GONE);
        ButterKnife.apply(autosetRelativesViews, ENABLE, !autoset);
        if ( !autoset ) {
            _renderer.update();
            FirebaseAnalyticsHelper.eventAutoset(this);
        }
    }

    /**
     * Replaces any running idle timer with one of t minutes whose only work is at the end: shut
     * the device down and flag a reconnection. A CountDownTimer of 0 minutes finishes at once.
     */
    public void setTimerTimeout(int t) {
        if (_turn_off != null)
            _turn_off.cancel();

        _turn_off = new CountDownTimer(TimeUnit.MINUTES.toMillis(t), TimeUnit.MINUTES.toMillis(t)) {
            @Override
            public void onTick(long millisUntilFinished) {
                /* Nothing */
            }
            @Override
            public void onFinish() {
                Ctrl.device(MainActivity.this).closeDevice(Device.ClosingMode_t.Close_and_shutdow, true);
                synchronized (this) {
                    _search_again = true;
                }
            }
        };
        _turn_off.start();
    }

    /**
     * Pressed background while the device reports autoset, normal background otherwise.
     */
    private void handleAutosetButton() {
        if ( Ctrl.device(this).get_autoset() )
            autosetButton.setBackgroundResource(R.drawable.button_main_horizontal_down);
        else
            autosetButton.setBackgroundResource(R.drawable.button_main_horizontal);
    }

    /**
     * Collapses the trigger panel; most buttons call this first so the panel closes when anything
     * else is used.
     */
    private void handleTriggerButton() {
        triggerButton.setClicked(false);
        triggerButton.render(null);
    }

    /**
     * The hold-off from the dialog goes both to the renderer and to the trigger panel text.
     */
    @Override
    public void change_hold_off(double hold_off) {
        _renderer.set_hold_off(hold_off);
        triggerButton.setHoldOffValue(hold_off);
    }

    /**
     * Adds a record of the current lines for the current device; with no lines it only logs.
     */
    public void save() {
        synchronized (this) {
            if ( _dataViewHelper.lines().isEmpty() ) {
                Logger.t("MainActivity").i("No Graph Data");
                return;
            }

            Record.addRecord(this, Ctrl.ikascope(), _dataViewHelper);
        }
    }

    /**
     * Writes the live view into a record file under the internal session directory and keeps that
     * record in _record for load_backup.
     */
    public void save_backup(String name) {
        synchronized (this) {
            _record = new Record(FileHelper.internalSessionDir(this), Ctrl.ikascope(), _dataViewHelper);
            File f_session = new File(FileHelper.internalSessionDir(this), name);
            _record.setPath(f_session.getAbsolutePath());
            _record.save_file(this);
        }
    }

    public void load(Record r) {
        // The renderer switches to the record only when its file loads; otherwise the history
        // list takes clicks again.
        if ( r.load_file(this) ) {
            _renderer.set_history(true, r);
            notifyRecord();
        } else
            _recordAdapter.setClickable(true);
    }

    /**
     * Restores the live view from the named backup if the file exists, telling the renderer it is
     * not history. The file is deleted even when loading fails and _record is always cleared, so
     * each backup is used once.
     */
    public void load_backup(String name) {
        File f_session = new File(FileHelper.internalSessionDir(this), name);

        if ( f_session.exists() ) {
            if ( _record == null )
                _record = new Record();

            if ( _record.load_file(f_session) ) {
                _renderer.set_history(false, _record);
                notifyRecord();
            }
            f_session.delete();
        }

        _record = null;
    }

    /**
     * Stores every dialog setting, logs zoom and hand changes only when they differ from the
     * stored ones, switches hand at once, and stops or starts the frame-rate loop when performance
     * info changes.
     */
    @Override
    public void parametersValidation(boolean left_handed, boolean is_centered, int alive_mins, boolean interpolation, boolean retinal_persistence, boolean antialiasing, boolean performance, boolean modeDev) {
        boolean performanceWasEnabled = SharedPreferencesHelper.isInfoPerformancesEnable(this);

        SharedPreferencesHelper.setModeDev(this, modeDev);
        SharedPreferencesHelper.setInterpolation(this, interpolation);
        SharedPreferencesHelper.setSleepTime(this, alive_mins);
        if ( SharedPreferencesHelper.getZoomMode(this) != (is_centered ? ZoomType.centered : ZoomType.touch) ) {
            FirebaseAnalyticsHelper.eventChangeZoomMode(this, is_centered ? "centered" : "fingered");
            SharedPreferencesHelper.setZoomMode(this, (is_centered ? ZoomType.centered : ZoomType.touch));
        }
        SharedPreferencesHelper.setRetinalPersistence(this, retinal_persistence);
        SharedPreferencesHelper.setAntialiasing(this, antialiasing);
        SharedPreferencesHelper.enableInfoPerformances(this, performance);
        if ( left_handed != HandedHelper.isLeftHanded() ) {
            FirebaseAnalyticsHelper.eventChangeHandedMode(this, left_handed ? "left" : "right");
            HandedHelper.setLeftHanded(this, left_handed);
            changeHanded();
        }

            // Turning performance info off hides the label and removes the loop; the loop starts
            // again only when it was off before and modeDev is passed true.
            if (performanceWasEnabled && !performance) {
                handleDevMode();
                if ( _handlerFrameRate != null )
                    _handlerFrameRate.removeCallbacks(_runnableFrameRate);
            } else if (!performanceWasEnabled && modeDev) {
                handleDevMode();
            }
    }

    @Override
    public void parametersCancel() {
    }

    @OnClick(R.id.button_ikascope_connect)
    void onConnectIkascopeButtonClick() {
        // The chosen device comes back in onActivityResult under SEARCH_REQUEST.
        startActivityForResult(new Intent(this, SearchActivity.class), SEARCH_REQUEST);
    }
    @OnClick({ R.id.button_ikascope_info, R.id.button_battery })
    void onAboutIkascopeButtonClick() {
        handleTriggerButton();
        AboutIkascopeDialog dialog = new AboutIkascopeDialog();
        dialog.show(getSupportFragmentManager(), "About Ikascope");
        _dialog = dialog;
    }
    @OnClick(R.id.button_ikascope_power)
    void onPowerOffIkascopeButtonClick() {
        // Forgets the stored device so no reconnection follows, then shuts it down.
        SharedPreferencesHelper.setLastConnectedIkascope(getApplicationContext(), null);
        Ctrl.device(this).closeDevice(Device.ClosingMode_t.Close_and_shutdow, true);
    }
    @OnClick(R.id.button_ikascope_cancel)
    void onCancelConnectIkascopeButtonClick() {
        // Forgets the stored device, stops the device and shows the disconnected drawer.
        SharedPreferencesHelper.setLastConnectedIkascope(getApplicationContext(), null);
        Ctrl.device(this).stop();
        menuBurgerDisconnected();
    }

    @OnClick(R.id.button_preferences)
    void onPreferencesButtonClick() {
        // The dialog answers through parametersValidation or parametersCancel.
        ParametersDialog dialog = new ParametersDialog();
        dialog.setListener(this);
        _dialog = dialog;
        _dialog.show(getSupportFragmentManager(), "Parameters Dialog");
        FirebaseAnalyticsHelper.eventOpenPreferences(this);
    }

    @OnClick(R.id.button_feedback)
    void onFeedbackButtonClick() {
        // Prepares an email whose body holds the current date in the locale format, the app
        // version, the device make and model, and the SDK level.
        Intent it = new Intent(Intent.ACTION_SENDTO);
        it.setData(Uri.parse("mailto:" + getString(R.string.report_mail)));
        it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_subject));
        it.putExtra(Intent.EXTRA_TEXT, getString(R.string.report_text, new SimpleDateFormat(getString(R.string.report_date_format), Tools.getCurrentLocale(this)).format(new Date()), BuildConfig.VERSION_NAME, Build.MANUFACTURER + " " + Build.MODEL, String.valueOf(Build.VERSION.SDK_INT)));
        startActivity(Intent.createChooser(it, getString(R.string.report_subject)));
    }

    @OnClick(R.id.button_faq)
    void onFAQButtonClick() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://scope-vendor.example/pages/knowledge-base")));
    }

    @OnClick(R.id.button_legals)
    void onLegalsButtonClick() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://scope-vendor.example/pages/legal")));
    }

    @OnClick(R.id.app_version)
    void onAppVersionClick() {
        // Developer mode unlocks on the eighth tap. The fifth tap sees a count of 4 and shows 3
        // steps left, the seventh shows 1, and the eighth, at count 7, unlocks; once unlocked each
        // tap only says so.
        if (SharedPreferencesHelper.isModeDevUnlocked(this))
            Toast.makeText(this, getString(R.string.dev_mode_already), Toast.LENGTH_LONG).show();
        else if (_dev_mode_click >= 7) {
            Toast.makeText(this, getString(R.string.dev_mode_unlocked), Toast.LENGTH_LONG).show();
            SharedPreferencesHelper.unlockModeDev(this, true);
            FirebaseAnalyticsHelper.eventActiveModeDebug(this);
        } else {
            if (_dev_mode_click >= 4)
                Toast.makeText(this, getResources().getQuantityString(R.plurals.dev_mode_steps, 7 - _dev_mode_click, 7 - _dev_mode_click), Toast.LENGTH_LONG).show();

            ++_dev_mode_click;
        }
    }

    /**
     * Blinks the menu light between waiting and disabled every 500 ms while connecting. Each
     * runnable belongs to one handler and stops when _blink_led_timer is no longer that handler,
     * so a new attempt or a stop ends the old blink.
     */
    private class BlinkLedRun implements Runnable {
        Handler _handler;
        boolean waiting;

        BlinkLedRun(Handler h) {
            _handler = h;
            waiting = false;
        }

        @Override
        public void run() {
            if ( _handler != _blink_led_timer )
               return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Drawable drawable = ContextCompat.getDrawable(MainActivity.this, R.drawable.icon_menu);
                    drawable = DrawableCompat.wrap(drawable).mutate();
                    DrawableCompat.setTint(drawable, ContextCompat.getColor(MainActivity.this, R.color.colorToolbarIcons));
                    Drawable drawableWaiting = ContextCompat.getDrawable(MainActivity.this, HandedHelper.getResourceLightWait());
                    Drawable drawableDisabled = ContextCompat.getDrawable(MainActivity.this, HandedHelper.getResourceLightDisabled());
                    if ( HandedHelper.isLeftHanded() ) {
                        if ( waiting )
                            menuButton.setCompoundDrawablesWithIntrinsicBounds(drawableDisabled, null, drawable, null);
                        else
                            menuButton.setCompoundDrawablesWithIntrinsicBounds(drawableWaiting, null, drawable, null);
                        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                        menuButton.setCompoundDrawablePadding((int) dp);
                    } else {
                        if ( waiting )
                            menuButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drawableDisabled, null);
                        else
                            menuButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drawableWaiting, null);
                        menuButton.setCompoundDrawablePadding(0);

                    }
                    // The flag flips after the icon change, so the next tick shows the other icon.
                    waiting = !waiting;

                }
            });
            _handler.postDelayed(this, 500);
        }
    }

    private Handler _handlerFrameRate;
    private Runnable _runnableFrameRate;

    /**
     * Screen off closes the device in free mode and marks the app as in background; the flag guard
     * closes it only once until onActivityResumed reconnects.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null)
                return;

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if ( !_in_background ) {
                    _in_background = true;

                    Logger.t("RESUME").i(Ctrl.dataViewHelper().toString());
                    Ctrl.device(MainActivity.this).closeDevice(Device.ClosingMode_t.Close_and_free_device, true);
                }
            }
        }
    };

    /**
     * On a Wi-Fi connectivity change during a search, refreshes the searching text with the
     * current network name.
     */
    private BroadcastReceiver broadcastWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
            if ( activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ) {
                Host_WS host_ws = Ctrl.ikascope();
                if ( (Ctrl.device(MainActivity.this) != null)
                  && (Ctrl.device(MainActivity.this).state_search() != null)
                  && (Ctrl.device(MainActivity.this).state_search() == Device.Status_Search_t.In_search) ) {
                    if ( host_ws == null )
                        ikascopeSerial.setText(getString(R.string.ikascope_searching_, WifiTools.getSSID(MainActivity.this)));
                    else
                        ikascopeSerial.setText(getString(R.string.ikascope_searching, host_ws.serial_number(), WifiTools.getSSID(MainActivity.this)));
                }
            }
        }
    };

    /**
     * Receives device messages with a Device.Signal in the bundle; each signal updates shared Ctrl
     * state and the screen. Returning false lets the Handler's own handleMessage run as well,
     * which does nothing here.
     */
    private Handler device_handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Bundle data = message.getData();
            Device.Signal s = data.getParcelable("signal");
            if (s == null)
                return false;

            switch (s) {
                case STATE_CHANGED:
                    FrameState fs = data.getParcelable("state");
                    Ctrl.setFrameState(fs);
                    // The first ready state of a connection marks it connected, stores the device
                    // as last connected, checks its versions and sends the current high
                    // configuration to it; later states only update the battery view.
                    if ( !_connected && (Ctrl.device(MainActivity.this).state_search() == Device.Status_Search_t.Find_and_ready_to_be_used) ) {
                        _connected = true;
                        SharedPreferencesHelper.setLastConnectedIkascope(MainActivity.this, Ctrl.ikascope());
                        notifyIkascopeConnected(Ctrl.ikascope());
                        checkVersion(Ctrl.ikascope());
                        Ctrl.device(MainActivity.this).set_configuration(_dataViewHelper.high());
                    }
                    notifyFrameStateChanged(fs);
                    break;
                case CALIBRATION_CHANGED:
                    Ctrl.setCalibration((Calibration)data.getParcelable("calib"));
                    break;
                case GRAPH_DATA_RECEIVED:
                    final GraphData gd = data.getParcelable("graph");
                    final ConfigurationLow low = data.getParcelable("low");
                    // Graph data is dropped during autoset and in history mode; otherwise each
                    // packet is appended on its own new thread.
                    if ( !Ctrl.device(MainActivity.this).get_autoset() && !isHistoric() ) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if ( gd != null ) {
                                    _renderer.append_graph_data(gd, low);
                                    if ( SharedPreferencesHelper.isInfoPerformancesEnable(MainActivity.this) )
                                        _graph_packets.getAndIncrement();
                                }
                            }
                        }).start();
                    }
                    break;
                case SUICIDE:
                    SocketStateData.SuicideReason_t r = data.getParcelable("reason");
                    // The device ended the connection, so it is detached, stopped and reset. After
                    // the idle timer's shutdown or a restart reason it waits one second and
                    // reconnects to the stored device; otherwise it reports the disconnection.
                    Ctrl.device(MainActivity.this).removeHandler(device_handler);
                    Ctrl.device(MainActivity.this).stop();
                    Ctrl.resetDevice();
                    if ( _search_again || (r == SocketStateData.SuicideReason_t.RemoveWifiRestart) || (r == SocketStateData.SuicideReason_t.RestartRequest) ) {
                        try {
                            Thread.sleep(1000);
                        } catch ( InterruptedException e ) {
                            e.printStackTrace();
                        }
                        connectToLastIkascope();
                        _search_again = false;
                    } else
                        notifyIkascopeDisconnected(r);
                    break;
                case IKASCOPE_FOUND:
                    Ctrl.setIkascope((Host_WS)data.getParcelable("host"));
                    break;
                case IKASCOPE_NOT_FOUND:
                    Ctrl.setIkascope(null);
                    break;
                case PROBE_TIP_CHANGED:
                    boolean down = data.getBoolean("pushed");
                    // With normal or single-shot trigger, a live probe press clears the shown
                    // lines before the renderer and panels react to the press.
                    if ( down && !isHistoric() ) {
                        ConfigurationHigh.TriggerMode_t trig = _dataViewHelper.high().trigger_mode();
                        if ( (trig == ConfigurationHigh.TriggerMode_t.NORMAL) || (trig == ConfigurationHigh.TriggerMode_t.SINGLE_SHOT) ) {
                            _dataViewHelper.remove_lines();
                            _renderer.update();
                        }
                    }
                    _renderer.on_probe_tip_click(down);
                    notifyProbeTip(down);
                    break;
                case APPLY_HIGHCONFIGURATION_TO_SCREEN:
                    ConfigurationHigh high = data.getParcelable("conf");
                    // A configuration from the device is sent back to it, stored in the shared
                    // helper and rendered.
                    Ctrl.device(MainActivity.this).set_configuration(high);
                    _dataViewHelper.setConfigurationHigh(high);
                    applyHighConfiguration(high);
                    break;
                case REPORT:
                    notifyStateChanged(Ctrl.device(MainActivity.this).state(), Ctrl.device(MainActivity.this).state_search(), Ctrl.device(MainActivity.this).state_setting(), Ctrl.device(MainActivity.this).state_scope());
                    break;
                case AUTOSET_ARMED_CHANGED:
                    autosetArmedChanged(data.getBoolean("enable"));
                    break;
                case MONITOR_STATE_CHANGED:
                    Log.e("MainActivity", "monitor search_state : " + data.getBoolean("search_state", false));
                    break;
            }
            return false;
        }
    });

    /**
     * Receives renderer messages with a GLRenderer.Signal; text updates are posted to the UI
     * thread.
     */
    private Handler _renderer_handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Bundle data = message.getData();
            GLRenderer.Signal s = data.getParcelable("signal");
            if ( s == null )
                return false;

            switch ( s ) {
                case IN_ACTION: _renderer_changed = data.getBoolean("value");
                    break;
                case BITMAP_RENDERED:
                    Bitmap renderer_bitmap = data.getParcelable("bitmap");
                    // Composes the shared image: the renderer bitmap sits just above the bottom
                    // toolbar, at the left edge for the left hand and the right edge otherwise,
                    // then the window capture is drawn over it. With a 1080 px window, a 120 px
                    // toolbar and a 700 px graph, the graph spans 260 to 960.
                    if ( renderer_bitmap != null ) {
                        Rect origine = new Rect(0, 0, renderer_bitmap.getWidth(), renderer_bitmap.getHeight());
                        Bitmap main_bitmap = getScreenShot(MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content));
                        View bottom = findViewById(R.id.bottom_toolbar);
                        Rect dest;
                        if ( HandedHelper.isLeftHanded() ) {
                            dest = new Rect(0,
                                    main_bitmap.getHeight() - bottom.getHeight() - renderer_bitmap.getHeight(),
                                    renderer_bitmap.getWidth(),
                                    main_bitmap.getHeight() - bottom.getHeight());
                        } else {
                            dest = new Rect(main_bitmap.getWidth() - renderer_bitmap.getWidth(),
                                    main_bitmap.getHeight() - bottom.getHeight() - renderer_bitmap.getHeight(),
                                    main_bitmap.getWidth(),
                                    main_bitmap.getHeight() - bottom.getHeight());
                        }
                        Bitmap bitmap = Bitmap.createBitmap(main_bitmap.getWidth(), main_bitmap.getHeight(), main_bitmap.getConfig());
                        Canvas canvas = new Canvas(bitmap);

                        canvas.drawBitmap(renderer_bitmap, origine, dest, null);
                        canvas.drawBitmap(main_bitmap, 0.0f, 0.0f, null);

                        File file = store(bitmap);
                        if ( file != null )
                            shareImage(file);
                    }
                    break;
                case OFFSET_HORIZONTAL_CHANGED:
                    final double timeOffset = data.getDouble("value");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timeOffsetView.setText(getString(R.string.time_s, new EngineeringNotation(timeOffset, 3).text()));
                        }
                    });
                    break;
                case OFFSET_VERTICAL_CHANGED:
                    final double voltOffset = data.getDouble("value");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            voltOffsetView.setText(getString(R.string.voltage_v, new EngineeringNotation(voltOffset, 3).text()));
                        }
                    });
                    break;
                case VOLTBASE_CHANGED:
                    final VoltBases.VoltBase_t vb = data.getParcelable("base");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            voltBaseView.setText(VoltBases.instance().str(vb));
                        }
                    });
                    break;
                case TIMEBASE_CHANGED:
                    final TimeBases.TimeBase_t tb = data.getParcelable("base");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timeBaseView.setText(TimeBases.instance().str(tb));
                        }
                    });
                    break;
                case CURSORS_INFO_CHANGED:
                    cursorButton.render();
                    break;
                case TRIGGER_LVL_CHANGED:
                    triggerButton.render(data.getDouble("value"));
                    break;
                case CONFIGURATION_CHANGED:
                        // Skipped while a live backup is held, so changes made while viewing
                        // records do not reach the device.
                        if (_record != null)
                            break;

                        final ConfigurationHigh c = data.getParcelable("conf");
                        _dataViewHelper.setConfigurationHigh(c);
                        Ctrl.device(MainActivity.this).set_configuration(c);
                    break;
            }
            return false;
        }
    });

    /**
     * Only this activity's resume after a background close reconnects, once, and refreshes the
     * renderer.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if ( _in_background && (activity instanceof MainActivity) ) {
            _in_background = false;

            connectToLastIkascope();
            historyButton.setEnabled(true);
            _renderer.update();
        }
    }

    /**
     * Marks the attempt not connected, stores the host and shows connecting, stops a running
     * device when asked, then attaches device_handler and opens the host; the boolean from opening
     * is only logged.
     */
    public void connectIkascope(Host_WS host_ws, boolean stopPrevious) {
        _connected = false;
        Ctrl.setIkascope(host_ws);
        notifyIkascopeConnecting(host_ws);
        if ( stopPrevious && (Ctrl.device(MainActivity.this) != null) && Ctrl.device(MainActivity.this).isRunning() ) {
            Ctrl.device(MainActivity.this).removeHandler(device_handler);
            Ctrl.device(MainActivity.this).stop();
            Ctrl.resetDevice();
        }

        Ctrl.device(MainActivity.this).addHandler(device_handler);
        boolean ret_val = Ctrl.device(MainActivity.this).openDevice(host_ws, false);
        Log.d(TAG,"openDevice :  " + ret_val) ;

    }

    /**
     * Stores the last connected device as current, null included, and connects only when one
     * exists.
     */
    public void connectToLastIkascope() {

        Ctrl.setIkascope(SharedPreferencesHelper.lastConnectedIkascope(this));
        Logger.t("CLOSE").i("connectToLastIkascope : " + SharedPreferencesHelper.lastConnectedIkascope(this));
        if ( Ctrl.ikascope() != null )
            connectIkascope(Ctrl.ikascope(), true);
    }

    /**
     * Any version below its minimum shuts the device down and reports it outdated. Otherwise a
     * Wi-Fi version above its maximum, or an FPGA, bootloader or hardware version above the same
     * constant used as its minimum, asks for an app update, so those three must match exactly. An
     * FPGA version one above the constant passes the first test and triggers the update prompt.
     */
    private void checkVersion(Host_WS host) {
        if ( (host.version_wifi() >= BuildConfig.IKASCOPE_WIFI_VERSION_MIN)
                && (host.version_normal_domain_fpga() >= BuildConfig.IKASCOPE_FPGA_VERSION)
                && (host.version_bootloader_fpga() >= BuildConfig.IKASCOPE_BOOT_VERSION)
                && (host.version_hardware() >= BuildConfig.IKASCOPE_HARD_VERSION) ) {

            if ( !(host.version_wifi() <= BuildConfig.IKASCOPE_WIFI_VERSION_MAX)
                    || !(host.version_normal_domain_fpga() <= BuildConfig.IKASCOPE_FPGA_VERSION)
                    || !(host.version_bootloader_fpga() <= BuildConfig.IKASCOPE_BOOT_VERSION)
                    || !(host.version_hardware() <= BuildConfig.IKASCOPE_HARD_VERSION) ) {
                applicationNotUpToDate();
            }
        } else {
            Ctrl.device(MainActivity.this).closeDevice(Device.ClosingMode_t.Close_and_shutdow, true);
            ikascopeNotUpToDate();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
    }

    // Activity go to Background
    @Override
    public void onTrimMemory(int level) {
        // A hidden UI is handled like screen off: mark the app as in background and close the
        // device in free mode so onActivityResumed reconnects.
        if ( level == TRIM_MEMORY_UI_HIDDEN ) {
            _in_background = true;

            Logger.t("RESUME").i(Ctrl.dataViewHelper().toString());

            Ctrl.device(MainActivity.this).closeDevice(Device.ClosingMode_t.Close_and_free_device, true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.t("CYCLE_ACTIVITY").i("onSaveInstanceState");
    }
}
