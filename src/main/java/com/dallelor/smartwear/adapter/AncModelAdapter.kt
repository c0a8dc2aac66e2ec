/*
 * Lists names with their matching descriptions in a ListView and marks one row's checkbox as
 * selected. A tap on the row or on its checkbox sets the selection, passes the position to
 * onItemClickListener and rebinds the list. The caller can also change the selection from outside
 * through setSelected.
 */
package com.dallelor.smartwear.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView
import com.dallelor.smartwear.R

/**
 * Row count comes from names, so descriptions must have at least as many entries or getView throws.
 */
class AncModelAdapter(private val context: Context?, private val names: Array<String>, private val descriptions: Array<String>) : BaseAdapter() {
    /**
     * -1 matches no position, so no row is checked until the first tap or setSelected call.
     */
    private var selected = -1
    var onItemClickListener:((pos:Int)->Unit) ?= null

    override fun getCount(): Int {
        return names.size
    }

    override fun getItem(pos: Int): String {
        return names[pos]
    }

    override fun getItemId(pos: Int): Long {
        return pos.toLong()
    }

    override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        var view = convertView
        if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.anc_mode_item, null)
            holder = ViewHolder(view, pos)
            view.setTag(holder)
        } else {
            holder = view.tag as ViewHolder
        }
        // Refreshed on every bind because a reused convertView carries the position of whichever
        // row first created its holder.
        holder.position = pos
        holder.name.text = names[pos]
        // Recomputed from selected on each bind, so when a tap toggles the CheckBox on its own,
        // the rebind in onClick sets it back to match selected.
        holder.checkBox.isChecked = pos == selected
        holder.description.text = descriptions[pos]
        return view
    }

    fun setSelected(pos: Int) {
        selected = pos
        notifyDataSetChanged()
    }

    inner class ViewHolder(v: View, var position: Int) : View.OnClickListener {
        var name: TextView = v.findViewById(R.id.name)
        var checkBox: CheckBox = v.findViewById(R.id.selected)
        var description: TextView = v.findViewById(R.id.dis)


        init {
            v.setOnClickListener(this)
            checkBox.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            selected = position
            onItemClickListener?.invoke(position)
            this@AncModelAdapter.notifyDataSetChanged()
        }
    }
}
