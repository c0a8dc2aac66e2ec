/*
 * Shows settings rows with a name and a Switch in a ListView-style list, taking each row's text
 * and checked state from an OtherSettingBean. Taps on either the row or its switch go to one
 * optional onItemClickListener with the row position. Row views are recycled through the view tag,
 * and the holder's position is rewritten on each getView so a reused view reports its new row.
 */
package com.dallelor.smartwear.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Switch
import android.widget.TextView

import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.OtherSettingBean

import java.util.ArrayList

const val EQ_MODEL = 0
const val GAME_MODEL = 1

class OtherSetAdapter(private val context: Context?, private val items: ArrayList<OtherSettingBean>) : BaseAdapter() {
    var onItemClickListener:((itemPosition:Int)->Unit)? =null
    private var selectedPos: Int =-1
    inner class ViewHolder(v:View, var position: Int):View.OnClickListener{
        var name:TextView = v.findViewById(R.id.name)
        var switchView:Switch = v.findViewById(R.id.selected)
        init {
            v.setOnClickListener(this)
            // The switch gets the same listener, so tapping it is reported just like a row tap.
            switchView.setOnClickListener(this)
        }
        override fun onClick(v: View) {
            onItemClickListener?.invoke(position)
        }

    }

    override fun getItem(position: Int): OtherSettingBean {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var root = convertView
        val viewHolder: ViewHolder
        if (null == root) {
            root = LayoutInflater.from(context).inflate(R.layout.other_set_bottom_item, null)
            viewHolder = ViewHolder(root, position)
            root.setTag(viewHolder)
        } else {
            viewHolder = root.getTag() as ViewHolder
        }
        viewHolder.position = position
        val otherSettingBean = items[position]
        viewHolder.name.text = otherSettingBean.name
        // Checked state is reset from isOpen on every bind, so a recycled switch never keeps
        // another row's state.
        viewHolder.switchView.isChecked = otherSettingBean.isOpen
        return root
    }

    /**
     * Stores the position, which starts at -1, and redraws all rows.
     */
    fun  setSelected(position: Int){
        selectedPos = position
        notifyDataSetChanged()
    }
}
