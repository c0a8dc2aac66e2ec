/*
 * Lists equalizer entries in a dialog's RecyclerView and reports the tapped entry through the
 * onItemClick callback given at construction. Each holder keeps the EqIndex it was last bound to,
 * so its click listener, set once at creation, reports the current entry after recycling. Rows
 * show the entry's nickName and a divider line below every row except the last.
 */
package com.dallelor.smartwear.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dallelor.smartwear.R
import com.realsil.sdk.bbpro.equalizer.EqIndex

class EqDialogAdapter(
    private val list: List<EqIndex?>,
    private val currentActiveEqIndex: Int,
    private val onItemClick: (EqIndex) -> Unit
) : RecyclerView.Adapter<EqDialogAdapter.MyVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyVH {
        return MyVH(
            LayoutInflater.from(parent.context).inflate(R.layout.eq_dialog_item, parent, false),
            parent.context, onItemClick
        )
    }

    override fun onBindViewHolder(holder: MyVH, position: Int) {
        try {
            if (list.size == 0) {
                return
            }
            // Errors while binding are printed and swallowed, leaving the row as it was.
            holder.bind(list[position], currentActiveEqIndex, position, list.size)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int = list.size

    class MyVH(itemView: View, val context: Context, private val onClick: (EqIndex) -> Unit) :
        RecyclerView.ViewHolder(itemView) {
        private val eqName: TextView = itemView.findViewById(R.id.eq_name)
        private val line: View = itemView.findViewById(R.id.line)

        private var eqIndex: EqIndex? = null

        init {
            itemView.setOnClickListener {
                // A null entry, or a holder not yet bound, ignores taps.
                eqIndex?.let { onClick(it) }
            }
        }

        fun bind(eqIndex: EqIndex?,currentActiveEqIndex: Int, position: Int, size: Int) {
            try {
                this.eqIndex = eqIndex

                eqName.text = eqIndex?.nickName?:""

                // Example: with 4 entries, position 3 hides the divider and positions 0 to 2 show
                // it.
                if (position == size - 1) {
                    line.visibility = View.GONE
                } else {
                    line.visibility = View.VISIBLE
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}
