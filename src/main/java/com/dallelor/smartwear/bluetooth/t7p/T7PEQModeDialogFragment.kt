/*
 * Shows a small list of EQ mode names next to a source view and reports the row the user taps.
 * newInstance stores the names, the anchor view and the click callback. setCurrentActiveEqIndex
 * must be called before the dialog is built, because onCreateDialog hands the index to the adapter
 * only once. The adapter's row callback passes a position to onItemClick and then dismisses the
 * dialog. onCreateView clears the window background and moves the window to the anchor, and
 * onResume sets a 110 by 150 dp size with no dimming.
 */
package com.dallelor.smartwear.bluetooth.t7p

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
import com.dallelor.smartwear.adapter.T7PEQModeAdapter
import com.dallelor.smartwear.utils.DPUtil

class T7PEQModeDialogFragment(view: View? = null, private val onItemClick: (Int) -> Unit = {}) : DialogFragment() {
    private var modeList: Array<String>? = null
    private var source: View? = null
    private var currentActiveEqIndex: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (rotation, process restore) without newInstance's list and
        // callback: closed rather than shown empty.
        if (modeList == null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // DialogFragment builds the dialog in onCreateDialog before onCreateView runs, so dialog
        // is already set here.
        val window = dialog!!.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) // transparent background
        setDialogPosition()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(activity).inflate(R.layout.eq_mode_dialog, null)
        val eqListView = view.findViewById<RecyclerView>(R.id.eq_list_view)
        val context = context
        if (context == null) {
            return super.onCreateDialog(savedInstanceState)
        }
        // modeList is only set through newInstance; a recreated dialog without it is dismissed in
        // onCreate.
        try {
            eqListView.adapter = T7PEQModeAdapter(modeList!!, currentActiveEqIndex) { position ->
                onItemClick(position)
                dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return AlertDialog.Builder(context).setView(view).create()
    }

    override fun onResume() {
        super.onResume()

        // set size
        dialog!!.window!!.setLayout(DPUtil.dip2px(context, 110f), DPUtil.dip2px(context, 150f))
        val params = dialog!!.window!!.attributes
        params.dimAmount = 0.0f
        // This assignment replaces all window flags with this one, and with dimAmount 0 the area
        // behind the dialog is not darkened.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        dialog!!.window!!.attributes = params
    }

    private fun setList(list: Array<String>) {
        modeList = list
    }

    private fun setView(view: View) {
        source = view
    }

    fun setCurrentActiveEqIndex(index: Int) {
        currentActiveEqIndex = index
    }

    companion object {
        @JvmStatic
        fun newInstance(view: View, list: Array<String>, onItemClick: (Int) -> Unit): T7PEQModeDialogFragment {
            val fragment = T7PEQModeDialogFragment(view, onItemClick)
            fragment.setList(list)
            fragment.setView(view)
            return fragment
        }
    }

    private fun setDialogPosition() {
        // With no anchor view, the window keeps its default placement.
        val view = source ?: return
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]
        
        val window = dialog!!.window!!
        // With TOP and LEFT gravity, x and y are offsets from the top-left corner of the screen,
        // so the dialog sits 10 dp left of the anchor and 3 dp above it; if dip2px turns 10f into
        // 20 px, an anchor at x=200 gives params.x=180.
        window.setGravity(Gravity.TOP or Gravity.LEFT)
        val params = window.attributes
        params.x = x - DPUtil.dip2px(context, 10f)
        params.y = y - DPUtil.dip2px(context, 3f)
        window.attributes = params
    }
}
