/*
 * Shows a list of RealsilVolumeBean items as rows inflated from eq_dialog_item, each displaying
 * its volumeName, with the divider hidden under the last row. Each holder keeps the bean it last
 * bound, so tapping a row passes that bean to the click callback given to the adapter.
 * onBindViewHolder hands the holder its position and the list size, which bind needs to decide the
 * divider.
 */
package com.dallelor.smartwear.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.RealsilVolumeBean

import java.util.ArrayList

//音量等级适配器
class VolumeAdapter(
    private val volumeList: ArrayList<RealsilVolumeBean>,
    private val currentActiveEqIndex: Int,
    private val onItemClick: (RealsilVolumeBean) -> Unit
) : RecyclerView.Adapter<VolumeAdapter.MyVH>() {

    class MyVH(itemView: View,private val context: Context, private val onClick: (RealsilVolumeBean) -> Unit) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Stays null until the first bind, so a tap on an unbound row does nothing.
         */
        private var bean: RealsilVolumeBean? = null
        private val eqName: TextView = itemView.findViewById(R.id.eq_name)
        private val line: View = itemView.findViewById(R.id.line)

        init {
            itemView.setOnClickListener {
                bean?.let { onClick(it) }
            }
        }

        /**
         * 获取上下文
         */
        fun getContext(): Context {
            return context
        }

        fun bind(volume: RealsilVolumeBean, currentActiveEqIndex: Int, position: Int, size: Int){
            try {
                bean = volume
                eqName.text = volume.volumeName

                // Only the last row loses its divider: with 5 items, position 4 is GONE and 0 to 3
                // are VISIBLE. VISIBLE is set explicitly because a recycled holder may still be
                // GONE from an earlier last row.
                if (position == size - 1){
                    line.visibility = View.GONE
                } else {
                    line.visibility = View.VISIBLE
                }
            }catch (e: Exception){
                e.printStackTrace()
            }

        }
    }

    /**
     * attachToRoot is false so the row gets the parent's layout params, while RecyclerView adds it
     * to the parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VolumeAdapter.MyVH {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.eq_dialog_item, parent, false)
        return MyVH(view, parent.context, onItemClick)
    }

    override fun onBindViewHolder(holder: VolumeAdapter.MyVH, position: Int) {
        try {
            if (volumeList.size == 0){
                return
            }
            holder.bind(volumeList[position], currentActiveEqIndex, position, volumeList.size)
        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    override fun getItemCount(): Int {
        return volumeList.size
    }
}
