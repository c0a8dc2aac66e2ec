/*
 * Holds the three text views of a device row, fills them in refreshValues and passes taps on to
 * IDeviceViewHolder as the row's adapter position.
 */
package com.dallelor.smartwear.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallelor.smartwear.R;

/**
 * One row of DevicesListAdapter: name, address and whether the device is connected. The row is
 * marked selected through its background, and a tap reports the row's position.
 */
public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView name;
    private final TextView address;
    private final TextView state;
    private final IDeviceViewHolder mListener;

    public DeviceViewHolder(View itemView, IDeviceViewHolder listener) {
        super(itemView);
        name = itemView.findViewById(R.id.device_name);
        address = itemView.findViewById(R.id.device_address);
        state = itemView.findViewById(R.id.device_state);
        mListener = listener;
        itemView.setOnClickListener(this);
    }

    public void refreshValues(String name, String address, int type, boolean selected, Context context, boolean isConn) {
        this.name.setText(name);
        this.address.setText(address);
        // Both branches set the text, so a recycled row that last showed a connected device does
        // not keep that label.
        state.setText(isConn ? context.getString(R.string.connected) : "");
        itemView.setSelected(selected);
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed or
        // the adapter has pending changes, so the listener can receive -1.
        mListener.onClickItem(getAdapterPosition());
    }

    public interface IDeviceViewHolder {
        void onClickItem(int position);
    }
}
