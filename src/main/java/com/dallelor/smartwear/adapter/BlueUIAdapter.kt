/*
 * Renders BlueUIBean rows for a ListView, each with a name and an image showing selected or
 * unselected. The type value picks which of four flags on each bean drives that image. convertView
 * is ignored, so every row is inflated fresh and the holder is never stored on the view.
 */
package com.dallelor.smartwear.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.BlueUIBean

class BlueUIAdapter(private val context: Context,private val items:List<BlueUIBean>,
                       private val type:Int) : BaseAdapter() {
    override fun getItem(pos: Int): BlueUIBean? {
        return items[pos]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(pos: Int): Long {
        return pos.toLong()
    }

    override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
        val holder =ViewHolder()
        val view = LayoutInflater.from(context).inflate(R.layout.blue_ui_seting_item,null,false)
        holder.checkBox = view.findViewById(R.id.checkbox)
        holder.name = view.findViewById<TextView>(R.id.item_name)

        try {
            val blueUIBean = items[pos]
            holder.name?.setText(blueUIBean.name)

            // Types 1 and 2 read the left flags and types 3 and 4 the right ones; any other type
            // shows every row as unselected. For example, type 3 with isRightIsChecked1 true shows
            // selected47.
            val isChecked = when(type){
                1->blueUIBean.isLeftIsChecked1
                2->blueUIBean.isLeftIsChecked2
                3->blueUIBean.isRightIsChecked1
                4->blueUIBean.isRightIsChecked2
                else->false
            }

            if (isChecked) {
                holder.checkBox?.setBackgroundResource(R.mipmap.selected47)
            } else {
                holder.checkBox?.setBackgroundResource(R.mipmap.unselect47)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return view
    }

    inner class ViewHolder {
        var name: TextView? = null
        var checkBox: ImageView? = null
    }
}
