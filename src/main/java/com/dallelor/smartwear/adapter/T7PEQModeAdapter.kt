/*
 * Lists EQ mode names from modeList in a RecyclerView, one eq_dialog_item row per name, with a
 * divider under every row except the last. Each MyVH records its bound position in bind and passes
 * it to onItemClick when the row is tapped. currentActiveEqIndex is fixed when the adapter is
 * built.
 */
package com.dallelor.smartwear.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dallelor.smartwear.R

class T7PEQModeAdapter(private val modeList : Array<String>, private val currentActiveEqIndex : Int, private val onItemClick:(Int)->Unit)
    : RecyclerView.Adapter<T7PEQModeAdapter.MyVH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T7PEQModeAdapter.MyVH {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.eq_dialog_item,parent,false)
            return MyVH(itemView, parent.context, onItemClick)
        }
        override fun onBindViewHolder(holder: T7PEQModeAdapter.MyVH, position: Int) {
            try {
                // getItemCount is 0 for an empty array, so this guard returns before any indexing.
                // An exception during binding is printed, and the row keeps its previous content.
                if (modeList.isEmpty()) return
                holder.bind(modeList[position], currentActiveEqIndex, position, modeList.size)
            }catch (e:Exception){
                e.printStackTrace()
            }
        }

        override fun getItemCount(): Int {
            return modeList.size
        }

    class MyVH(itemView: View,  val context: Context, private val onClick: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        private val eqName: TextView = itemView.findViewById(R.id.eq_name)
        private val line: View = itemView.findViewById(R.id.line)
        init {
            itemView.setOnClickListener {
                // Taps before the first bind are ignored, because boundPosition stays null until bind
                // stores a position.
                boundPosition?.let { onClick(it) }
            }
        }
        /**
         * This is declared after init, but it is only read inside the click lambda. That lambda
         * runs after construction, so the field is already set by then.
         */
        private var boundPosition: Int? = null

        fun bind(modeName: String, currentActiveEqIndex:Int, position: Int, size: Int) {
            try {
                boundPosition = position
                // 使用类成员 eqName 而不是 findViewById
                eqName.text = modeName
                // With size 4, positions 0 to 2 keep the divider and position 3 hides it. VISIBLE
                // is set on purpose, because a recycled former last row would otherwise stay GONE.
                if(position == size-1){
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
