/*
 * Shows each string of items in a user_manual_item row for a ListView. A ViewHolder kept in each
 * view's tag lets recycled rows skip findViewById.
 */
package com.dallelor.smartwear.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.dallelor.smartwear.R

/**
 * Plain text list: each row shows items[position], and the item id equals the index.
 */
class UserManualAdapter(private val context: Context?, private val items:Array<String> ) : BaseAdapter() {

    /**
     * Holds the value last passed to setSelected, starting at -1.
     */
    private var selected = -1

    override fun getItemId(position: Int) = position.toLong()
    override fun getItem(position: Int) = items[position]
    override fun getCount() = items.size


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        // A null convertView means there is no row to reuse, so one is inflated and its holder
        // attached. Otherwise the holder stored in the tag is read back.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.user_manual_item, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        holder.name.text = items[position]

        return view
    }

    /**
     * Stores the position and has all visible rows redrawn.
     */
    fun setSelected(position: Int) {
        this.selected = position
        notifyDataSetChanged()
    }

    // ViewHolder 内部类
    class ViewHolder(v: View ) {
        val name: TextView = v.findViewById(R.id.name)

    }
}
