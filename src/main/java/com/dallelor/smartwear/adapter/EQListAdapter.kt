/*
 * Fills a ListView-style list with EQ names from a string array and shows a check image on at most
 * one row, the one last passed to setSelected. Row views are recycled: the holder built on first
 * inflation is stored in the view's tag and read back when convertView is reused.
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

class EQListAdapter(private val context: Context, private val list: Array<String>) : BaseAdapter() {
    /**
     * Null until setSelected is called, so no row shows the check image.
     */
    private var selectedPosition: Int? = null
     inner class ViewHolder{
         var eqName: TextView? = null
         var  selected:ImageView? = null
    }
    override fun getCount(): Int {
        return list.size
    }


    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    override fun getItem(position: Int): Any {
        // Returns an empty string instead of indexing when the array is empty.
        var item: Any = ""
        if (list.isNotEmpty()) {
            item = list[position]
        }
        return item
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var viewHolder:ViewHolder?=null
        val view: View?
        if (convertView ==null){
            viewHolder = ViewHolder()
            view = LayoutInflater.from(context).inflate(R.layout.eq_list_item, null)
            viewHolder.eqName  = view.findViewById(R.id.eq_name)
            viewHolder.selected = view.findViewById(R.id.eq_select)
            view.tag = viewHolder
        }else{
            view  = convertView
            viewHolder =  convertView.tag as ViewHolder
        }
        viewHolder.eqName?.text = list[position]
        viewHolder.selected?.visibility = if (selectedPosition!=null && position==selectedPosition) View.VISIBLE else View.GONE
        return view
    }
    fun  setSelected(position: Int){
        selectedPosition = position
        // Redraws every visible row so the old check hides and the new one shows.
        notifyDataSetChanged()
    }
}
