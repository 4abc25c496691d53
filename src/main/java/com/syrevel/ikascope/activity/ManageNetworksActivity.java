package com.syrevel.ikascope.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.adapter.WifiRecyclerViewAdapter;
import com.syrevel.ikascope.callback.SimpleItemTouchHelperCallback;
import com.syrevel.ikascope.ctrl.Ctrl;
import com.syrevel.ikascope.lowlevel.device.Device;
import com.syrevel.ikascope.lowlevel.frames.FrameWifiInfo;
import com.syrevel.ikascope.lowlevel.io.State_data_cmd;
import com.syrevel.ikascope.model.WifiItemData;

import java.util.ArrayList;

/**
 * Edits the networks saved on the scope while the Device is in setting mode: remove, reorder and
 * add networks and choose the favourite channel of the scope's access point. Applying hands the
 * commands to the Device, which runs them and restarts the scope; leaving any other way cancels
 * setting mode with nothing sent.
 */
public class ManageNetworksActivity extends AppCompatActivity implements WifiRecyclerViewAdapter.OnStartDragListener {

    private static final String TAG = "ManageNetworksActivity";

    /**
     * Channels offered for the scope's access point, 1 to this value.
     */
    private static final int AP_CHANNEL_COUNT = 13;

    @BindView(R.id.wifi_list)
    RecyclerView wifiListView;
    @BindView(R.id.ap_channel_spinner)
    Spinner apChannelSpinner;
    @BindView(R.id.new_wifi_ssid)
    AutoCompleteTextView newSsidView;
    @BindView(R.id.new_wifi_key)
    EditText newKeyView;

    /**
     * A network needs a name to be added; an empty key is kept as entered.
     */
    @OnClick(R.id.button_add_wifi)
    void onAddWifiButtonClick() {
        String ssid = newSsidView.getText().toString();
        if (ssid.isEmpty())
            return;
        // The new network is appended after every listed one, and the user may drag it to another
        // rank before applying.
        _wifi_list.add(new WifiItemData(ssid, newKeyView.getText().toString()));
        _wifi_adapter.notifyItemInserted(_wifi_list.size() - 1);
        newSsidView.setText("");
        newKeyView.setText("");
    }

    @OnClick(R.id.button_apply_wifi)
    void onApplyButtonClick() {
        ArrayList<State_data_cmd> cmds = commands();
        Log.d(TAG, "Apply: " + cmds);
        // With no change, leaving cancels setting mode instead of restarting the scope for nothing.
        if (!cmds.isEmpty()) {
            _device.setSettingsCommands(cmds);
            // Tells onDestroy not to cancel setting mode, since the Device now holds commands to
            // run.
            _applied = true;
        }
        finish();
    }

    @OnClick(R.id.button_cancel_wifi)
    void onCancelButtonClick() {
        finish();
    }

    private Device _device;
    private boolean _applied;

    // the networks as the user arranged them, shown by the adapter
    private ArrayList<WifiItemData> _wifi_list;
    private WifiRecyclerViewAdapter _wifi_adapter;
    private ItemTouchHelper _item_touch_helper;
    // the scope's list as last reported; the slot ids of _wifi_list refer to it
    private ArrayList<String> _wifi_reported;
    // the favourite channel as last reported, 0 while unknown
    private short _fav_ap_channel;
    // the networks the scope sees, as last reported
    private ArrayList<String> _scan_list;
    private ArrayAdapter<String> _scan_adapter;

    /**
     * Created with the activity, so the Device's signals are handled on the main thread's looper.
     */
    private Handler device_handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Bundle data = message.getData();
            Device.Signal s = data.getParcelable("signal");
            if (s == null)
                return false;

            switch (s) {
                case WIFI_INFO_CHANGED:
                    setWifiInfo((FrameWifiInfo) data.getParcelable("frame"));
                    break;
                case WIFI_SCAN_INFO_CHANGED:
                    setScanList(data.getStringArrayList("list"));
                    break;
                case FAVORITE_AP_CHANNEL_CHANGED:
                    setFavoriteAPChannel(data.getShort("channel"));
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_networks);

        ButterKnife.bind(this);

        _device = Ctrl.device(this);
        _applied = false;

        _wifi_list = new ArrayList<>();
        _wifi_adapter = new WifiRecyclerViewAdapter(_wifi_list, this);
        wifiListView.setLayoutManager(new LinearLayoutManager(this));
        wifiListView.setAdapter(_wifi_adapter);
        _item_touch_helper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(_wifi_adapter));
        _item_touch_helper.attachToRecyclerView(wifiListView);

        _scan_adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
        newSsidView.setAdapter(_scan_adapter);
        newSsidView.setThreshold(1);

        ArrayList<String> channels = new ArrayList<>();
        for (int ch = 1; ch <= AP_CHANNEL_COUNT; ch++)
            channels.add(getString(R.string.wifi_ap_channel, ch));
        ArrayAdapter<String> channelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, channels);
        channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        apChannelSpinner.setAdapter(channelAdapter);
        // The channel can only be changed once the scope has told its current one.
        apChannelSpinner.setEnabled(false);

        // What the Device already read; setting mode reports it again through the signals.
        setWifiInfo(_device.wifi_info());
        setFavoriteAPChannel(_device.favorite_AP_channel());
        // Registered after the current state is shown, so a signal repeating it finds nothing
        // changed and is ignored.
        _device.addHandler(device_handler);
    }

    @Override
    protected void onDestroy() {
        // Detached first, so signals no longer reach the views of a finishing screen.
        _device.removeHandler(device_handler);
        // Leaving without applying lets the Device out of setting mode with no command.
        if (isFinishing() && !_applied)
            _device.setSettingData(false);

        super.onDestroy();
    }

    /**
     * Shows the scope's saved networks. The scope reports its list again and again: the user's
     * changes are kept until the reported list itself changes, since the slot ids then change too.
     */
    private void setWifiInfo(FrameWifiInfo info) {
        if (info == null)
            return;
        // A frame with no list is taken as no saved networks.
        ArrayList<String> reported = (info.ssid_list() != null) ? info.ssid_list() : new ArrayList<String>();
        // On the first report _wifi_reported is null, which never equals a list, so the list is
        // always built once.
        if (reported.equals(_wifi_reported))
            return;
        _wifi_reported = reported;

        // Rebuilding drops the user's unapplied changes, which only happens when the reported list
        // differs.
        _wifi_list.clear();
        // Each network keeps its index in the reported list as its slot id.
        for (short id = 0; id < reported.size(); id++)
            _wifi_list.add(new WifiItemData(reported.get(id), id));
        _wifi_adapter.notifyDataSetChanged();
    }

    /**
     * Offers the networks the scope sees as names to add.
     */
    private void setScanList(ArrayList<String> list) {
        // A repeated scan leaves the suggestions alone, so the dropdown is not rebuilt while the
        // user types.
        if ((list == null) || list.equals(_scan_list))
            return;
        _scan_list = list;
        _scan_adapter.clear();
        _scan_adapter.addAll(list);
    }

    /**
     * Shows the reported channel; the user's choice is kept while the scope reports the same one.
     */
    private void setFavoriteAPChannel(short channel) {
        // 0 means unknown and values beyond the spinner are ignored; a repeat of the known channel
        // keeps the user's pending choice.
        if ((channel == _fav_ap_channel) || (channel < 1) || (channel > AP_CHANNEL_COUNT))
            return;
        _fav_ap_channel = channel;
        // Spinner position 0 is channel 1.
        apChannelSpinner.setSelection(channel - 1);
        apChannelSpinner.setEnabled(true);
    }

    /**
     * The commands that turn the scope's reported list into the user's one, in the order the
     * Device runs them: removals from the highest slot down, so that the slots still to remove
     * keep their ids; additions, which the scope appends; then one priority change per network
     * out of place, each moving a network to its final rank as the scope's list stands after the
     * previous ones; last the access point channel if it was changed.
     */
    private ArrayList<State_data_cmd> commands() {
        ArrayList<State_data_cmd> cmds = new ArrayList<>();
        // With nothing reported yet, no removal or move of a saved network can be sent.
        int count = (_wifi_reported != null) ? _wifi_reported.size() : 0;

        // Example: with slots 0 and 2 removed, Remove 2 is sent before Remove 0. For an empty list
        // the start is -1 and the loop does not run.
        for (short id = (short) (count - 1); id >= 0; id--) {
            if (indexOfSlot(id) < 0)
                cmds.add(new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Remove_Wifi, id));
        }

        // the scope's list as the commands leave it: the kept networks in their reported order,
        // then the added ones
        ArrayList<WifiItemData> slots = new ArrayList<>();
        // Walks slot ids, not the user's order, because the scope keeps its own order until the
        // priority commands.
        for (short id = 0; id < count; id++) {
            int index = indexOfSlot(id);
            if (index >= 0)
                slots.add(_wifi_list.get(index));
        }
        for (WifiItemData item : _wifi_list) {
            if (item.isNew()) {
                cmds.add(new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Wifi, item.ssid(), item.key()));
                slots.add(item);
            }
        }

        for (short rank = 0; rank < _wifi_list.size(); rank++) {
            WifiItemData item = _wifi_list.get(rank);
            // Example: reported A, B, C arranged as C, A, B gives one command, priority from 2 to
            // 0. The slots then read C, A, B, and A and B already sit at ranks 1 and 2.
            short current = (short) slots.indexOf(item);
            if (current != rank) {
                cmds.add(new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Wifi_Priority, current, rank));
                // A short widens to int, so this removes by index, not by object.
                slots.remove(current);
                slots.add(rank, item);
            }
        }

        // The spinner is enabled only once a valid channel was reported, so _fav_ap_channel holds
        // a real channel to compare with.
        if (apChannelSpinner.isEnabled()) {
            short channel = (short) (apChannelSpinner.getSelectedItemPosition() + 1);
            if (channel != _fav_ap_channel)
                cmds.add(new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Change_AP_channel, channel));
        }

        return cmds;
    }

    /**
     * Where the user's list holds the network of this slot of the reported list, -1 if removed.
     */
    private int indexOfSlot(short id) {
        for (int i = 0; i < _wifi_list.size(); i++)
            if (_wifi_list.get(i).id() == id) return i;
        // -1 marks a reported network the user removed.
        return -1;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Drags start only from here, since the touch helper has long press drag turned off.
        _item_touch_helper.startDrag(viewHolder);
    }

    @Override
    public void onRemove(int position) {
        // Removing a reported network here becomes a removal command only when applied.
        _wifi_list.remove(position);
        _wifi_adapter.notifyItemRemoved(position);
    }
}
