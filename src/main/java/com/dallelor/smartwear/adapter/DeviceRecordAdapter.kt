/*
 * Lists BluetoothBean names in a ListView and reports each tap through onItemClickListener,
 * passing the name TextView and the row index. Each holder registers itself as the click listener
 * of its row view once, when that view is first inflated, and is then reused through the view's
 * tag.
 */
package com.dallelor.smartwear.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.BluetoothBean

class DeviceRecordAdapter(private val context: Context,private val list:List<BluetoothBean>) : BaseAdapter() {
    /**
     * When this is null, taps on rows are ignored.
     */
    var onItemClickListener:((textView:TextView?,pos:Int)->Unit)?=null

    override fun getItem(pos: Int): BluetoothBean? {
        return list.get(pos)
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItemId(pos: Int): Long {
        return pos.toLong()
    }

    override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
        val viewHolder: ViewHolder
        var view = convertView
        if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.device_list_item, null)
            // The holder's position is set again on every bind below, so a recycled view reports
            // the row it shows.
            viewHolder = ViewHolder(view, pos)
            view.tag = viewHolder
        } else {
            viewHolder = view.tag as ViewHolder
        }
        viewHolder.position = pos



        // The list is read at bind time, so later changes to its contents appear only after the
        // caller calls notifyDataSetChanged.
        val bluetoothBean = list[pos]
        viewHolder.name.text = bluetoothBean.name
        return view
    }

    inner class ViewHolder(view: View, var position: Int) : View.OnClickListener {
        var name: TextView = view.findViewById<TextView>(R.id.name)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Passes the index from the most recent bind rather than the index of the row that
            // first created this holder.
            onItemClickListener?.invoke(name,position)
        }
    }
}
