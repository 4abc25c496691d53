package com.syrevel.ikascope.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.lowlevel.device.DeviceMonitor;
import com.syrevel.ikascope.lowlevel.device.Host_WS;

import java.util.ArrayList;

/**
 * Lists the scopes found on the network by a DeviceMonitor of its own, and hands the chosen one
 * back to the caller as "ARG_IKASCOPE". A scope already used by another phone is listed but cannot
 * be chosen. Backing out leaves the result as RESULT_CANCELED.
 */
public class SearchActivity extends AppCompatActivity {

    private static final String TAG = "SearchActivity";

    private static final String ARG_IKASCOPE = "ARG_IKASCOPE";

    @BindView(R.id.search_list)
    RecyclerView searchList;
    @BindView(R.id.search_progress)
    ProgressBar searchProgress;
    @BindView(R.id.search_empty)
    TextView searchEmpty;

    private DeviceMonitor _monitor;
    private HostAdapter _adapter;

    /**
     * Created with the activity, so the monitor's signals are handled on the main thread's looper.
     */
    private Handler monitorHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle b = msg.getData();
            DeviceMonitor.Signal signal = b.getParcelable("signal");

            if (signal == null)
                return false;

            switch (signal) {
                case STATE_CHANGED:
                    // The progress bar shows only while the monitor reports that it is searching.
                    searchProgress.setVisibility(b.getBoolean("search_state") ? View.VISIBLE : View.GONE);
                    break;

                case HOST_FOUND:
                case HOST_EDIT:
                case HOST_LIST_CHANGED:
                    // Found, edited and listed hosts all go through put, which adds a row or
                    // refreshes the existing one.
                    _adapter.put((Host_WS) b.getParcelable("host"));
                    break;

                case HOST_LOST:
                    // A host not in the list is ignored.
                    _adapter.remove((Host_WS) b.getParcelable("host"));
                    break;

                default:
                    break;
            }
            // Rechecked after every signal, so the empty text follows the list.
            searchEmpty.setVisibility(_adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        ButterKnife.bind(this);

        _adapter = new HostAdapter();
        searchList.setLayoutManager(new LinearLayoutManager(this));
        searchList.setAdapter(_adapter);
        searchList.setItemAnimator(null); // its add and change fades would set a busy row's alpha back to 1

        // The monitor runs until the screen goes away; with no timeout it keeps probing.
        _monitor = new DeviceMonitor(this);
        // Added before discovered() so that signals from the start of the search reach this
        // screen.
        _monitor.addHandler(monitorHandler);
        _monitor.discovered();
    }

    @Override
    protected void onDestroy() {
        // Detached before the monitor stops, so its last signals no longer reach this screen's
        // views.
        _monitor.removeHandler(monitorHandler);
        _monitor.abort(true);

        super.onDestroy();
    }

    /**
     * Busy rows stay clickable; this check is what refuses them.
     */
    private void onHostClick(Host_WS host) {
        // A scope with a client is in use by another phone.
        if (host.clients_number() > 0)
            return;

        Log.d(TAG, "Chosen: " + host.serial_number());
        Intent result = new Intent();
        // The host goes back as a Parcelable extra under ARG_IKASCOPE.
        result.putExtra(ARG_IKASCOPE, host);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The scopes found, sorted by serial number as the monitor keeps them. Hosts are equal when
     * their serial numbers are, so an update replaces the row of the same scope.
     */
    private class HostAdapter extends RecyclerView.Adapter<HostAdapter.ViewHolder> {

        private final ArrayList<Host_WS> hosts = new ArrayList<>();

        void put(Host_WS host) {
            int index = hosts.indexOf(host);
            if (index >= 0) {
                // Replaced in place, without sorting again.
                hosts.set(index, host);
                notifyItemChanged(index);
            } else {
                // The new host goes after every host with a lower or equal serial: with serials 3
                // and 7, a new 5 lands at index 1.
                index = 0;
                while ((index < hosts.size()) && (hosts.get(index).serial_number() <= host.serial_number())) index++;
                hosts.add(index, host);
                notifyItemInserted(index);
            }
        }

        void remove(Host_WS host) {
            int index = hosts.indexOf(host);
            if (index >= 0) {
                hosts.remove(index);
                notifyItemRemoved(index);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_host, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(hosts.get(position));
        }

        @Override
        public int getItemCount() {
            return hosts.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView nameTextView;
            TextView serialTextView;
            TextView modeTextView;
            TextView busyTextView;

            ViewHolder(View itemView) {
                super(itemView);
                nameTextView = itemView.findViewById(R.id.host_name);
                serialTextView = itemView.findViewById(R.id.host_serial);
                modeTextView = itemView.findViewById(R.id.host_mode);
                busyTextView = itemView.findViewById(R.id.host_busy);
                itemView.setOnClickListener(this);
            }

            void bind(Host_WS host) {
                nameTextView.setText(host.type_name());
                serialTextView.setText(getString(R.string.search_serial, String.valueOf(host.serial_number())));
                if (host.mode() == Host_WS.Type_t.SOFTAP) { // the scope's own network
                    modeTextView.setText(getString(R.string.search_mode_ap, host.ssid()));
                } else { // joined to a network, reached at its address there
                    modeTextView.setText(getString(R.string.search_mode_station, host.ip_address().getHostAddress()));
                }
                // Any connected client marks the scope busy, the same test onHostClick uses.
                boolean busy = host.clients_number() > 0;
                busyTextView.setVisibility(busy ? View.VISIBLE : View.GONE);
                // Set on every bind, since a row view is reused between busy and free hosts.
                itemView.setAlpha(busy ? 0.5f : 1f);
            }

            @Override
            public void onClick(View v) {
                // NO_POSITION comes when the row was removed while its view is still shown, and
                // the click is then dropped.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION)
                    onHostClick(hosts.get(position));
            }
        }
    }
}
