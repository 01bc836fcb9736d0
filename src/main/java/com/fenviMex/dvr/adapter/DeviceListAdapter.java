/*
 * Shows one text row per Device with its SSID and reports taps with the device and its current
 * position. It holds the caller's list itself, so clear and setDevices change that list too.
 */
package com.fenviMex.dvr.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import dvr.oneed.com.ait_wifi_lib.bean.Device;

/**
 * The recorders found in a Wi-Fi scan, one SSID a row.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position, Device device);
    }

    private final ArrayList<Device> devices;
    private final Context context;
    private OnItemClickListener listener;

    public DeviceListAdapter(ArrayList<Device> devices, Context context) {
        this.devices = devices;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    /**
     * Passing in the adapter's own list skips the copy, since clearing first would empty the
     * source as well; either way the list redraws.
     */
    public void setDevices(ArrayList<Device> list) {
        if (list != devices) {
            devices.clear();
            devices.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The platform's simple_list_item_1 has a TextView as its root, which is why
        // onBindViewHolder casts itemView directly.
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Device device = devices.get(position);
        ((TextView) holder.itemView).setText(device.getSsid());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at tap time, not at bind time, so it follows later
                    // moves; the device is the one bound to this row.
                    listener.onItemClick(v, holder.getAdapterPosition(), device);
                }
            }
        });
    }
}
