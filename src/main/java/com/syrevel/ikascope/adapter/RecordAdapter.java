package com.syrevel.ikascope.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.model.Record;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Rows of the history: name, time and favourite star of each record, the selected one
 * highlighted. The empty view is shown instead while the list is empty.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.ViewHolder> {

    private final Context context;
    private final View emptyView;
    private final OnRecordClickListener listener;
    /**
     * Starts empty so the list can be counted before set is called.
     */
    private ArrayList<Record> records = new ArrayList<>();
    private Type_t type = Type_t.SESSIONS;
    private Record selected;
    private boolean clickable = true;

    public RecordAdapter(Context context, View emptyView, OnRecordClickListener listener) {
        this.context = context;
        this.emptyView = emptyView;
        this.listener = listener;
    }

    /**
     * The list is kept, not copied.
     */
    public void set(ArrayList<Record> records, Type_t type) {
        this.records = records;
        this.type = type;
        // The empty view is updated only here, so later changes to the kept list do not show or
        // hide it.
        emptyView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    public Record getSelected() {
        return selected;
    }

    /**
     * Rows are highlighted again on the next notifyDataSetChanged.
     */
    public void setSelected(Record record) {
        selected = record;
    }

    /**
     * While not clickable, clicks on rows are ignored.
     */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(records.get(position));
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameView;
        TextView timeView;
        ImageView favoriteView;
        // The row keeps its record rather than its position, which is not the same once section
        // headers are inserted before it.
        private Record record;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.record_name);
            timeView = itemView.findViewById(R.id.record_time);
            favoriteView = itemView.findViewById(R.id.record_favorite);
            itemView.setOnClickListener(this);
        }

        private void bind(Record record) {
            this.record = record;
            nameView.setText(record.name());
            // Only the time of day, in the device's locale. The timestamp is read as milliseconds
            // since the epoch.
            timeView.setText(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(record.getCapture_timestamp())));
            favoriteView.setImageResource(record.isFavorite() ? R.drawable.icon_favorite_on : R.drawable.icon_favorite_off);
            // Every row of the favourites is one, so the star only tells them apart in the sessions.
            favoriteView.setVisibility(type == Type_t.SESSIONS ? View.VISIBLE : View.GONE);
            // Compared with equals, and with nothing selected no row is highlighted. Both colours
            // are set so a reused row loses an old highlight.
            itemView.setBackgroundColor(record.equals(selected)
                    ? ContextCompat.getColor(context, R.color.history_selected)
                    : ContextCompat.getColor(context, android.R.color.transparent));
        }

        @Override
        public void onClick(View v) {
            // The record is the one last bound to this row.
            if (clickable)
                listener.onClick(record);
        }
    }

    public interface OnRecordClickListener {
        void onClick(Record record);
    }

    public enum Type_t {
        SESSIONS,
        FAVORITES
    }
}
