/*
 * Shows a list of BluetoothBean devices in a RecyclerView, one row per bean, labelling each with a
 * display name and an action text that depends on connection state. Each row's holder forwards
 * taps and long presses to two optional callbacks set on the adapter. Taps share one adapter-wide
 * timestamp, so a tap on any row blocks taps on every row for 1.5 s.
 */
package com.dallelor.smartwear.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.BluetoothBean

class DeviceRecordAdapterR(val context: Context, private val list: List<BluetoothBean>) :
    RecyclerView.Adapter<DeviceRecordAdapterR.MyViewHolder>() {


    var onItemClickListener: ((tv: TextView, position: Int) -> Unit)? = null
    var onItemLongClickListener: ((position: Int) -> Unit)? = null
    /**
     * Time in ms of the last forwarded tap; starting at 0 lets the first tap through. Example:
     * taps at t and t+1000 forward only the first, while a tap at t+1600 is forwarded.
     */
    var lastClickTime =0L
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener,View.OnLongClickListener {
        var name: TextView
        var state: TextView
        var root:LinearLayout
        init {
            name = itemView.findViewById(R.id.name)
            state = itemView.findViewById(R.id.state)
            root = itemView.findViewById(R.id.root)
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            val curr = System.currentTimeMillis()
            // Ignore clicks within 1.5 s of the last handled one
            if ((curr-lastClickTime)>1500){
                // Passes the name TextView along with the position so the callback can read or
                // change that row's label.
                onItemClickListener?.invoke(name,adapterPosition)
                lastClickTime = curr
            }

        }

        override fun onLongClick(v: View): Boolean {
            onItemLongClickListener?.invoke(adapterPosition)
            return true
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflate = LayoutInflater.from(context)
            .inflate(R.layout.device_list_item, parent, false)
        return MyViewHolder(inflate)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val bluetoothBean = list[position]
        // equipmentName is shown when it is non-null; otherwise the bean's name is used.
        holder.name.text = bluetoothBean.equipmentName?:bluetoothBean.name
        // isConnect drives both the root's selected state and the label: connected rows read
        // setup, others read connect.
        holder.root.isSelected = bluetoothBean.isConnect
        if (bluetoothBean.isConnect){
            holder.state.text = context.getString(R.string.setup)
        }else{
            holder.state.text = context.getString(R.string.connect)
        }
    }
}
