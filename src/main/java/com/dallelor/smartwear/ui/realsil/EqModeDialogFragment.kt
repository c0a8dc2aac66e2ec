/*
 * Shows a small popup list of EqIndex choices placed next to an anchor view. newInstance stores
 * the list and the anchor through private setters. onCreateDialog wraps an inflated RecyclerView
 * in an AlertDialog and gives EqDialogAdapter the list and the active index; a row click forwards
 * the item to onItemClick and then dismisses. onCreateView clears the window background and places
 * the window from the anchor's screen position, and onResume sizes it and turns off dimming. The
 * adapter reads currentActiveEqIndex once, in onCreateDialog, so setCurrentActiveEqIndex must be
 * called before that to affect the highlight.
 */
package com.dallelor.smartwear.ui.realsil

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.EqDialogAdapter
import com.dallelor.smartwear.utils.DPUtil
import com.realsil.sdk.bbpro.equalizer.EqIndex

/**
 * The view parameter is not stored by the constructor; source is filled only through setView,
 * which newInstance calls.
 */
class EqModeDialogFragment(
    view: View? = null,
    private val onItemClick: (EqIndex) -> Unit = {}
) : DialogFragment() {

    private var eqList: List<EqIndex?>? = null
    private var source: View? = null
    // Stays -1 until setCurrentActiveEqIndex is called, and is handed to EqDialogAdapter as it
    // stands.
    private var currentActiveEqIndex: Int = -1  // 当前激活项

    // 设置当前激活的EQ模式
    fun setCurrentActiveEqIndex(index: Int) {
        currentActiveEqIndex = index
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system without newInstance's list and callback: closed, not shown empty.
        if (eqList == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Clears the default dialog background so only the inflated layout is drawn.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setDialogPosition()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    @SuppressLint("MissingInflatedId")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(activity)
        val dialogView = inflater.inflate(R.layout.eq_mode_dialog, null)
        val recyclerView: RecyclerView = dialogView.findViewById(R.id.eq_list_view)
        // With no context the base DialogFragment dialog is returned, and the list view inflated
        // above is not shown.
        val activity = context ?: return super.onCreateDialog(savedInstanceState)
        try {
            // eqList!! throws if no list was set; the catch prints it, and the dialog is still
            // built with no adapter on the list.
            recyclerView.adapter = EqDialogAdapter(eqList!!, currentActiveEqIndex) { item ->
                onItemClick(item)
                dismiss()  // 点击后立即关闭弹窗
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return activity.let { AlertDialog.Builder(it).setView(dialogView).create() }
    }

    override fun onResume() {
        super.onResume()
        // Fixed window size of 110 dp by 180 dp, converted to pixels through DPUtil.
        dialog!!.window!!.setLayout(
            DPUtil.dip2px(context, 110f),
            DPUtil.dip2px(context, 180f)
        )
        val window = dialog!!.window!!
        val windowParams = window.attributes
        windowParams.dimAmount = 0.00f
        // Assigning flags replaces every window flag with FLAG_DIM_BEHIND alone; with dimAmount 0
        // the content behind is not darkened.
        windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        window.attributes = windowParams
    }

    private fun setList(list: List<EqIndex?>) {
        eqList = list
    }

    private fun setView(view: View) {
        source = view
    }

    private fun setDialogPosition() {
        // With no anchor, the window keeps its default gravity and position.
        if (source == null) return
        val location = IntArray(2)
        source?.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]
        val window = dialog!!.window!!
        // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner. For
        // example, an anchor at (300, 500) at density 3 gives x 300-30=270 and y 500-9=491, so the
        // popup sits 10 dp left of and 3 dp above the anchor's corner.
        window.setGravity(Gravity.TOP or Gravity.LEFT)
        val layoutParams = window.attributes
        layoutParams.x = x - DPUtil.dip2px(context, 10f)
        layoutParams.y = y - DPUtil.dip2px(context, 3f)
        window.attributes = layoutParams
    }

    companion object {
        @JvmStatic
        fun newInstance(
            view: View,
            list: List<EqIndex?>,
            onItemClick: (EqIndex) -> Unit
        ): EqModeDialogFragment {
            // The view goes to the constructor and also to setView, because only setView keeps it
            // as the anchor.
            val dialog = EqModeDialogFragment(view, onItemClick)
            dialog.setList(list)
            dialog.setView(view)
            return dialog
        }
    }
}
