/*
 * Shows the supported languages in a small popup placed next to a source view; tapping an item
 * passes its bean to the callback and closes the popup. newInstance hands over the list and source
 * view, and onCreateDialog builds an AlertDialog around a RecyclerView fed by LanguageAdapter.
 * onCreateView then clears the window background and moves the window to the source's screen
 * position, and onResume sizes it by how many items the list holds. setCurrentActiveEqIndex
 * reaches the adapter only if it is called before onCreateDialog runs.
 */
package com.dallelor.smartwear.ui.realsil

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
import com.dallelor.smartwear.adapter.LanguageAdapter
import com.dallelor.smartwear.bean.RealsilLanguageBean
import com.dallelor.smartwear.utils.DPUtil

/**
 * Create through newInstance: the list and the source view are set only there, and onCreateDialog
 * and onResume read the list with !!. Recreated by the system without them, it closes in onCreate.
 */
class LanguageDialogFragment(v: View? = null, private val onItemClick: (RealsilLanguageBean) -> Unit = {}) : DialogFragment() {
    private var supportedLangsList: ArrayList<RealsilLanguageBean>? = null
    // Read once, when the adapter is built in onCreateDialog; later changes do not reach an
    // adapter that already exists. The default -1 is passed through as is.
    private var currentActiveEqIndex = -1  // index of the currently selected item
    // When this is null, setDialogPosition returns at once and the window keeps its default
    // placement.
    private var source: View? = null

    companion object {
        @JvmStatic
        fun newInstance(view: View, list: ArrayList<RealsilLanguageBean>, onItemClick: (RealsilLanguageBean) -> Unit): LanguageDialogFragment {
            val eqDialogFragment = LanguageDialogFragment(view, onItemClick)
            eqDialogFragment.supportedLangsList = list
            eqDialogFragment.source = view
            return eqDialogFragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportedLangsList == null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // onCreateView runs after onCreateDialog, so dialog is already built here; with a
        // transparent window only the inflated layout's own background is visible.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setDialogPosition()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.eq_mode_dialog, null)

        val eqModeListView = view.findViewById<RecyclerView>(R.id.eq_list_view)

        // Without a context, a plain default dialog without the language list is returned.
        val ctx = context ?: return super.onCreateDialog(savedInstanceState)

        try {
            // An exception while building the adapter is only printed, so the dialog still opens
            // with an unfilled list.
            val eqModeAdapter = LanguageAdapter(supportedLangsList!!, currentActiveEqIndex) { index ->
                onItemClick(index)
                dismiss()  // close the dialog once an item is chosen
            }
            eqModeListView.adapter = eqModeAdapter
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val dialogBuilder = AlertDialog.Builder(ctx)
        dialogBuilder.setView(view)
        val alert = dialogBuilder.create()
        return alert
    }

    override fun onResume() {
        super.onResume()
        when {
            // Width stays at 110dp and the height follows the item count: one item gives 70dp, two
            // give 110dp, and three or more give 150dp.
            supportedLangsList!!.size == 1 -> {
                dialog!!.window!!.setLayout(DPUtil.dip2px(context, 110f), DPUtil.dip2px(context, 70f))
            }

            supportedLangsList!!.size == 2 -> {
                dialog!!.window!!.setLayout(DPUtil.dip2px(context, 110f), DPUtil.dip2px(context, 110f))
            }

            else -> {
                dialog!!.window!!.setLayout(DPUtil.dip2px(context, 110f), DPUtil.dip2px(context, 150f))
            }
        }
        // Window attributes: no dimming of the background
        val windowParams = dialog!!.window!!.attributes
        windowParams.dimAmount = 0f
        // Assigning the flags replaces every flag set earlier instead of adding one; with
        // dimAmount 0 the dim flag darkens nothing.
        windowParams.flags =
            WindowManager.LayoutParams.FLAG_DIM_BEHIND
        dialog!!.window!!.attributes = windowParams
    }

    private fun setDialogPosition() {
        val source = source ?: return
        val loc = IntArray(2)
        source.getLocationOnScreen(loc)
        // Get the position of the source
        val x = loc[0]  // same x as source
        val y = loc[1]  // same y as source

        // Setting the position
        val windowParams = dialog!!.window!!
        // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner, so raw
        // screen coordinates line up with the source. At density 3, a source at (400, 900) gives x
        // = 400 - 30 = 370 and y = 900 - 9 = 891.
        windowParams.setGravity(Gravity.TOP or Gravity.LEFT)
        val layoutParams = windowParams.attributes
        layoutParams.x = x - DPUtil.dip2px(context, 10f)
        layoutParams.y = y - DPUtil.dip2px(context, 3f)
        // Applying the layout parameters
        windowParams.attributes = layoutParams
    }

    // Has to be called before the dialog is shown, because onCreateDialog reads the value only
    // once.
    fun setCurrentActiveEqIndex(index: Int) {
        currentActiveEqIndex = index
    }
}
