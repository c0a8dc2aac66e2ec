/*
 * Shows a list of EqIndex entries in a RecyclerView through EqDialogAdapter, giving the adapter
 * the stored active index. The list and index live in fields because the RecyclerView exists only
 * after initViews runs: initViews builds an adapter from them then, and setList rebuilds one for
 * each new list. setCurrentActiveEqIndex only stores the index, so it must come before setList or
 * before the views are created to show.
 */
package com.dallelor.smartwear.popupview

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.EqDialogAdapter
import com.realsil.sdk.bbpro.equalizer.EqIndex
import com.zyyoona7.popup.BasePopup

class EQModePopup() : BasePopup<EQModePopup>(), View.OnClickListener {
    private var recyclerView: RecyclerView? = null
    private var adapter: EqDialogAdapter? = null
    private var currentActiveEqIndex = -1
    var onClickListener: ((value: String) -> Unit)? = null
    private var eqList: List<EqIndex>? = null
    private constructor(context: Context?) : this() {
        setContext(context)
    }

    override fun initViews(view: View, popup: EQModePopup) {
        //view 为当前popup对应的View
        recyclerView = findViewById(R.id.eq_list_view)
        // 创建适配器
        try {
            // Before setList has run, eqList!! throws here; the catch prints it and the list has
            // no adapter until setList supplies one.
            adapter = EqDialogAdapter(eqList!!,currentActiveEqIndex){
            }
            recyclerView?.adapter = adapter
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun initAttributes() {
        // Runs first in apply(): the content view set here is inflated before initViews.
        setContentView(R.layout.eq_mode_dialog)
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        setDimValue(0.5f)
        setFocusable(true)
        setFocusAndOutsideEnable(true)
    }

    override fun onClick(v: View?) {
        when (v?.id) {

        }
    }
    fun setList(list: List<EqIndex>){
        eqList=list
        // A fresh adapter is made each time so it reads the current active index; before
        // initViews, recyclerView is null and only the field keeps it.
        adapter = eqList?.let { EqDialogAdapter(it, currentActiveEqIndex) {} }
        recyclerView?.adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    fun setCurrentActiveEqIndex(index: Int){
        currentActiveEqIndex=index
    }
}
