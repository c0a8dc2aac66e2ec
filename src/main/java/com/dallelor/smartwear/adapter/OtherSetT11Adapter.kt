/*
 * Binds OtherSettingBean entries to other_set_bottom_item rows and reuses recycled rows through a
 * ViewHolder kept in each view's tag. Row 0 shows a marker and no switch, and every later row
 * shows a switch set from isOpen. A tap on a row or on its switch sends the row index to
 * onItemClickListener. Beans are not changed here, so the next bind puts the switch back to isOpen
 * unless the caller updates the bean.
 */
package com.dallelor.smartwear.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.OtherSettingBean

/**
 * Row adapter over items. Item id equals the list index, and the count always matches items' current
 * size.
 */
class OtherSetT11Adapter(
    private val context: Context?,
    private val items: ArrayList<OtherSettingBean>
) : BaseAdapter() {

    private var selectedPos: Int = -1

    override fun getItemId(position: Int) = position.toLong()
    override fun getItem(position: Int): OtherSettingBean = items[position]
    override fun getCount() = items.size

    /**
     * Receives the index of the tapped row; while null, taps do nothing.
     */
    var onItemClickListener: ((Int) -> Unit)? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.other_set_bottom_item, null)
            holder = ViewHolder(view, position)
            view.tag = holder // 这里是赋值，不需要 as
        } else {
            view = convertView
            holder = view.tag as ViewHolder // 这里是取值，需要 as ViewHolder
        }
        // A recycled view keeps the holder built for an earlier row, so the position is refreshed
        // on every bind; without this a click would report a stale index.
        holder.position = position

        val bean = items[position]
        holder.name.text = bean.name
        // 第一项显示标记并隐藏开关
        if (position == 0) {
            holder.marker.visibility = View.VISIBLE
            // INVISIBLE keeps the switch's space in row 0, while the marker on other rows uses
            // GONE and takes no space.
            holder.switchView.visibility = View.INVISIBLE
        } else {
            holder.marker.visibility = View.GONE
            holder.switchView.visibility = View.VISIBLE
            // The state is set on every bind because a recycled switch keeps whatever a previous
            // row or a tap left on it.
            holder.switchView.isChecked = bean.isOpen
        }

        return view
    }

    /**
     * Stores the position and has every visible row redrawn.
     */
    fun setSelected(position: Int) {
        selectedPos = position
        notifyDataSetChanged()
    }

    // ViewHolder 内部类
    inner class ViewHolder(v: View, var position: Int) : View.OnClickListener {
        var name: TextView = v.findViewById(R.id.name)
        var marker: ImageView = v.findViewById(R.id.marker)
        var switchView: Switch = v.findViewById(R.id.selected)

        init {
            // The row and its switch share one listener, so either tap reports the same index.
            v.setOnClickListener(this)
            switchView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            onItemClickListener?.invoke(position)
        }
    }
}
