/*
 * Shows a reorderable list of Wi-Fi networks, one row per WifiItemData, each with its SSID, a drag
 * handle and a delete button. The adapter works directly on the list it is given, so its moves
 * change the caller's list. A press on a handle and a tap on delete both go to the
 * OnStartDragListener. The first asks it to start a drag, which leads to onItemMove calls. The
 * second hands it the row's position to remove.
 */
package com.syrevel.ikascope.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.callback.SimpleItemTouchHelperCallback;
import com.syrevel.ikascope.model.WifiItemData;

import java.util.ArrayList;
import java.util.Collections;

public class WifiRecyclerViewAdapter extends RecyclerView.Adapter<WifiRecyclerViewAdapter.ViewHolder> implements
        SimpleItemTouchHelperCallback.ItemTouchHelperAdapter {

    /**
     * Shared with the caller, not copied; getItemCount, binding and onItemMove all read or reorder
     * this one list.
     */
    private final ArrayList<WifiItemData> wifiList;
    /**
     * Receives both drag starts and delete requests; both paths call it without a null check, so
     * it must be set.
     */
    private final OnStartDragListener dragStartListener;

    public WifiRecyclerViewAdapter(ArrayList<WifiItemData> wifiList, OnStartDragListener dragStartListener) {
        this.wifiList = wifiList;
        this.dragStartListener = dragStartListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_wifi, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.bind(wifiList.get(position), position);
        // Each bind sets a new listener that captures this holder, so a recycled row starts the
        // drag for its current holder.
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a press on the handle view starts a drag, at once; a press elsewhere on the
                // row scrolls the list.
                if (MotionEventCompat.getActionMasked(event) ==
                        MotionEvent.ACTION_DOWN) {
                    dragStartListener.onStartDrag(holder);
                }
                // Returning false leaves the event unconsumed, so the handle's normal touch
                // handling still runs after the drag is requested.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return wifiList.size();
    }

    /**
     * Moves the item with adjacent swaps, so the items in between shift by one place, as a remove
     * and insert would. Moving from 1 to 3 swaps 1↔2, then 2↔3: the item at 1 ends at 3, and the
     * items at 2 and 3 move to 1 and 2. Equal positions swap nothing.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(wifiList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(wifiList, i, i - 1);
            }
        }
        // Reported only after the list is reordered, so any row the view rebinds reads the new
        // order.
        notifyItemMoved(fromPosition, toPosition);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView ssidTextView;
        ImageView handleView;
        ImageButton deleteButton;
        View view;

        ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            ssidTextView = itemView.findViewById(R.id.ssid);
            handleView = itemView.findViewById(R.id.handle_view);
            deleteButton = itemView.findViewById(R.id.wifi_delete_button);
            deleteButton.setOnClickListener(this);
        }

        /**
         * Tints both icons on every bind, delete in the platform's dark red and the handle in the
         * app accent color, each through a wrapped drawable.
         */
        private void bind(WifiItemData data, int position) {
            // populate elements
            Drawable delete = DrawableCompat.wrap(deleteButton.getDrawable());
            int tintRed = ContextCompat.getColor(itemView.getContext(), android.R.color.holo_red_dark);
            DrawableCompat.setTint(delete, tintRed);
            deleteButton.setImageDrawable(delete);

            Drawable drg = DrawableCompat.wrap(handleView.getDrawable());
            int tintDrg = ContextCompat.getColor(itemView.getContext(), R.color.accent);
            DrawableCompat.setTint(drg, tintDrg);
            handleView.setImageDrawable(drg);

            // A recycled row is cleared when the SSID is one character or empty.
            ssidTextView.setText(data.ssid().length() > 1 ? data.ssid() : ""); // only display valid SSID
        }

        @Override
        public void onClick(View v) {
            // A row already removed, tapped again while it fades out, has no position left.
            if (v == deleteButton && getAdapterPosition() != RecyclerView.NO_POSITION) {
                // Only the position is passed on; removing the item from wifiList and notifying
                // the adapter are left to the listener.
                dragStartListener.onRemove(getAdapterPosition());
            }
        }
    }

    /**
     * Callbacks from rows to the list's owner: onStartDrag gets the holder whose handle was
     * pressed, and onRemove gets the adapter position whose delete button was tapped.
     */
    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);

        void onRemove(int position);
    }
}
