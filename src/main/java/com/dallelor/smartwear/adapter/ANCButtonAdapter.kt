/*
 * Shows the anc_btn string array as buttons in a RecyclerView and highlights the button at one
 * selected index. A click passes the holder's adapter position to onItemClick but does not move
 * the highlight itself. The caller has to call setSelected to do that, which rebinds every row.
 */
package com.dallelor.smartwear.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dallelor.smartwear.R

class ANCButtonAdapter(val context: Context) : RecyclerView.Adapter<ANCButtonAdapter.ANCViewHolder>() {

    private val arr: Array<String>
    /**
     * Starts at index 2, so the third entry is highlighted before any setSelected call; with fewer
     * than three entries, no button is highlighted.
     */
    private var selected = 2
    var onItemClick:((selected:Int)->Unit)? =null

    init {
        arr = context.resources.getStringArray(R.array.anc_btn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ANCViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.anc_recycler_item, parent, false)
        return ANCViewHolder(view)
    }

    /**
     * Both branches set the text size, color and background, so a recycled holder never keeps the
     * style of the row it showed before.
     */
    override fun onBindViewHolder(holder: ANCViewHolder, pos: Int) {
        holder.ancText.text = arr[pos]
        if (selected == pos) {
            holder.ancText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            holder.ancText.setTextColor(context.resources.getColor(R.color.textColorWhite80))
            holder.itemView.setBackgroundResource(R.mipmap.button_selected)
        } else {
            holder.ancText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            holder.ancText.setTextColor(context.resources.getColor(R.color.textColorWhite40))
            holder.itemView.setBackgroundResource(android.R.color.transparent)
        }
    }

    override fun getItemCount(): Int {
        return arr.size
    }

    fun setSelected(selected: Int) {
        // Skips the full rebind when the index has not changed.
        if (selected != this.selected) {
            this.selected = selected
            notifyDataSetChanged()
        }
    }

    inner class ANCViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ancText: TextView

        init {
            ancText = itemView.findViewById(R.id.ancModeTxt)
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // adapterPosition can be RecyclerView.NO_POSITION while the item is being
                    // removed or a layout is pending, and the callback receives it unchanged.
                    onItemClick?.invoke( adapterPosition)

                }
            })
        }
    }
}
