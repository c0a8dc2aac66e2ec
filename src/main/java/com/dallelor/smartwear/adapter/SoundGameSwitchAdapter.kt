/*
 * Shows each OtherSettingBean as a name with a switch set from isOpen, using sound_game_item rows.
 * Recycled rows are reused through a ViewHolder kept in the view tag. A tap on a row or its switch
 * reports the row index to onItemClickListener. The bean is not changed here, so the next bind
 * puts the switch back to isOpen unless the caller updates the bean.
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

class SoundGameSwitchAdapter(
    private val context: Context?,
    private val items: ArrayList<OtherSettingBean>
) : BaseAdapter() {

    private var selectedPos: Int = -1

    override fun getItemId(position: Int) = position.toLong()
    override fun getItem(position: Int): OtherSettingBean = items[position]
    override fun getCount() = items.size

    var onItemClickListener: ((Int) -> Unit)? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.sound_game_item, null)
            holder = ViewHolder(view, position)
            view.tag = holder // 这里是赋值，不需要 as
        } else {
            view = convertView
            holder = view.tag as ViewHolder // 这里是取值，需要 as ViewHolder
        }
        // A reused holder still carries the index of the row it was built for, so the index is
        // reset before any click can read it.
        holder.position = position

        val bean = items[position]
        holder.name.text = bean.name
        // Set on every bind because a recycled switch keeps its last state.
        holder.switchView.isChecked = bean.isOpen

        return view
    }

    /**
     * Stores the position and redraws all rows.
     */
    fun setSelected(position: Int) {
        selectedPos = position
        notifyDataSetChanged()
    }

    // ViewHolder 内部类
    inner class ViewHolder(v: View, var position: Int) : View.OnClickListener {
        var name: TextView = v.findViewById(R.id.name)
        var switchView: Switch = v.findViewById(R.id.selected)

        init {
            v.setOnClickListener(this)
            // The row and its switch share one listener, so both report the same index.
            switchView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            onItemClickListener?.invoke(position)
        }
    }
}
