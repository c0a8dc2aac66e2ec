/*
 * Feeds a ListView one text row per string in items and reuses convertView together with its
 * tagged holder when the list recycles a row.
 */
package com.dallelor.smartwear.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.dallelor.smartwear.R

class BlueSettingAdapter(private val context: Context, private val items: Array<String>) : BaseAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(pos: Int): String? {
        return items[pos]
    }

    override fun getItemId(pos: Int): Long {
        return pos.toLong()
    }

    override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val holder: ViewHolder
        if (null == view) {

            val li = LayoutInflater.from(context)
            view = li.inflate(R.layout.blue_setting_item, null)
            holder = ViewHolder(view)
            view.setTag(holder)
        } else {
            holder = view.tag as ViewHolder
        }

        // titleTxt is null if the inflated layout has no blue_set_name view, and the safe call
        // then leaves the row without a title.
        holder.titleTxt?.setText(items[pos])
        return view
    }

    inner class ViewHolder(view: View) {
        val titleTxt:TextView? = view.findViewById<TextView>(R.id.blue_set_name)

    }
}
