/*
 * Lists Bluetooth devices in a RecyclerView and tracks at most one selected row by its position.
 * add wraps a device with its connection state and appends it unless an equal bean is already
 * listed. reset and setListDevices replace the whole list and redraw every row. Each
 * DeviceViewHolder reports clicks back through onClickItem, which toggles the selection, redraws
 * the affected rows and tells the listener whether anything is selected. The listener also
 * supplies the Context used when binding.
 */
package com.dallelor.smartwear.adapter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallelor.smartwear.R;
import com.dallelor.smartwear.bean.BluetoothConnBean;
import com.dallelor.smartwear.holder.DeviceViewHolder;
import com.dallelor.smartwear.utils.BluetoothUtilKt;

import java.util.ArrayList;
import java.util.List;

public class DevicesListAdapter extends RecyclerView.Adapter<DeviceViewHolder> implements DeviceViewHolder.IDeviceViewHolder {
    private final List<BluetoothConnBean> mDevices = new ArrayList<>();
    /**
     * Position of the selected row in mDevices, or ITEM_NULL (-1) when nothing is selected.
     */
    private int mSelectedItem = ITEM_NULL;

    private static final int ITEM_NULL = -1;

    private final IDevicesListAdapterListener mListener;

    public DevicesListAdapter(IDevicesListAdapterListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_devices_item, parent, false);
        return new DeviceViewHolder(itemView, this);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        BluetoothConnBean bluetoothConnBean = mDevices.get(position);
        BluetoothDevice device = bluetoothConnBean.getDevice();
        @SuppressLint({"NewApi", "LocalSuppress"}) String name = device.getName();
        // A null or empty name is shown as "Unknown", so the row never gets a blank title.
        if (name == null || name.length() < 1) {
            name = "Unknown";
        }
        boolean isSelected = mSelectedItem == position;
        int type = device.getType();
        holder.refreshValues(name, device.getAddress(), type,
                    isSelected, mListener.getContext(),bluetoothConnBean.isConn());

    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    @Override
    public void onClickItem(int position) {
        // A second click on the selected row clears the selection. A click on any other row moves
        // the selection there and redraws the previously selected row to drop its highlight.
        if(mSelectedItem == position){
            mSelectedItem = ITEM_NULL;
        }
        else {
            int oldSelectedItem = mSelectedItem;
            mSelectedItem = position;
            notifyItemChanged(oldSelectedItem);
        }
        notifyItemChanged(position);

        mListener.onItemSelected(hasSelection());
    }

    public void add(BluetoothDevice device, int scanResultRssi) {
        // Connection state is read once, when the device is added, and this adapter does not
        // refresh it.
        boolean isConn = BluetoothUtilKt.bluetoothIsConnected(device);
        BluetoothConnBean bluetoothConnBean = new BluetoothConnBean(device,isConn);

        synchronized (mDevices) {
            // Duplicates are judged by BluetoothConnBean's equals, so a bean equal to one already
            // listed adds no row.
            if (!mDevices.contains(bluetoothConnBean)) {
                mDevices.add(bluetoothConnBean);
                notifyItemInserted(mDevices.size() - 1);
            }
        }
    }

    public void reset(){
        mDevices.clear();
        mSelectedItem = ITEM_NULL;
        notifyDataSetChanged();
    }

    public boolean hasSelection(){
        // The index must also lie inside the current list. If row 3 was selected and
        // setListDevices then loads 2 devices, this returns false and getSelectedItem returns
        // null.
        return mSelectedItem >= 0 && mSelectedItem < mDevices.size();
    }

    public BluetoothDevice getSelectedItem(){
        if(hasSelection()){
            return mDevices.get(mSelectedItem).getDevice();
        }
        else {
            return null;
        }
    }

    public void setListDevices(ArrayList<BluetoothConnBean> devices){
        mDevices.clear();
        this.mDevices.addAll(devices);
        notifyDataSetChanged();
    }

    public interface IDevicesListAdapterListener {
        void onItemSelected(boolean hasSelection);
        Context getContext();
    }
}
