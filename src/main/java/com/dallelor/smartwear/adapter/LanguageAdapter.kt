/*
 * Lists RealsilLanguageBean entries in a RecyclerView and reports the tapped one through the
 * onItemClick callback given at construction, reusing the eq_dialog_item row layout. Each holder
 * stores the bean it was last bound to, and its click listener, set once at creation, reads that
 * field, so recycled rows report their current language. Rows show the bean's name and a divider
 * under every row except the last.
 */
package com.dallelor.smartwear.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.RealsilLanguageBean

import java.util.ArrayList

class LanguageAdapter(
    private val supportedLangsList: ArrayList<RealsilLanguageBean>,
    private val currentActiveEqIndex: Int,
    private val onItemClick: (RealsilLanguageBean) -> Unit
) : RecyclerView.Adapter<LanguageAdapter.MyVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyVH {
        return MyVH(
            LayoutInflater.from(parent.context).inflate(R.layout.eq_dialog_item, parent, false),
            parent.context, onItemClick
        )
    }

    override fun onBindViewHolder(holder: MyVH, position: Int) {
        try {
            if (supportedLangsList.size == 0) {
                return
            }
            // Any exception from binding, such as a bad resource id, is printed and swallowed.
            holder.bind(supportedLangsList[position], currentActiveEqIndex, position, supportedLangsList.size)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int = supportedLangsList.size

    class MyVH(itemView: View, val context: Context, private val onClick: (RealsilLanguageBean) -> Unit) :
        RecyclerView.ViewHolder(itemView) {
        private val eqName: TextView = itemView.findViewById(R.id.eq_name)
        private val line: View = itemView.findViewById(R.id.line)

        private var language: RealsilLanguageBean? = null

        init {
            itemView.setOnClickListener {
                // Taps before the first bind find language null and do nothing.
                language?.let { onClick(it) }
            }
        }

        fun bind(language: RealsilLanguageBean,currentActiveEqIndex: Int, position: Int, size: Int) {
            try {
                this.language = language

                // languageName is a string resource id, resolved with the holder's context.
                eqName.text = context.getString(language.languageName)

                // Example: with 2 languages, position 1 hides the divider and position 0 shows it.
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
