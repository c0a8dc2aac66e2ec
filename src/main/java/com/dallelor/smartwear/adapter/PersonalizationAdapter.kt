/*
 * Lists BlueUIBean names in a RecyclerView and shows a selected or unselected icon on each row.
 * The type given at construction picks which of four flags in each bean drives the icon. Taps go
 * out by adapter position to onItemClick, and the caller acts on them.
 */
package com.dallelor.smartwear.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.BlueUIBean

class PersonalizationAdapter(
    val context: Context,
    private val items: List<BlueUIBean>,
    private val type:Int
) : RecyclerView.Adapter<PersonalizationAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.blue_ui_seting_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = items[position]
        holder.name.text = bean.name
        //选中
        val isChecked = when(type){
            1 -> bean.isLeftIsChecked1
            2 -> bean.isLeftIsChecked2
            3 -> bean.isRightIsChecked1
            4 -> bean.isRightIsChecked2
            else -> false
        }
        if (isChecked) {
            holder.checkBox.setBackgroundResource(R.mipmap.selected47)
        } else {
            holder.checkBox.setBackgroundResource(R.mipmap.unselect47)
        }
    }

    override fun getItemCount(): Int {
        return items.size;
    }
    /**
     * Receives the tapped row's adapter position; while null, taps are ignored.
     */
    var onItemClick: ((Int) -> Unit)? = null

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.item_name)
        val checkBox: ImageView = itemView.findViewById(R.id.checkbox)

        init {
            // adapterPosition is read at tap time, so it follows row moves. It is
            // RecyclerView.NO_POSITION (-1) while a row is being removed.
            itemView.setOnClickListener {
                // 点击时，把当前 position 传出去
                onItemClick?.invoke(adapterPosition)
            }
        }
    }
}
