/*
 * Shows a small floating, undimmed popup of volume entries placed at the screen position of a
 * source view, and passes the tapped entry to a callback before closing. Only newInstance sets the
 * list and the anchor view. setCurrentIndex must run before the dialog is built, since the adapter
 * reads it only then. Android builds the dialog in onCreateDialog, then calls onCreateView, which
 * positions it, and later onResume, which sizes it.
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
import com.dallelor.smartwear.adapter.VolumeAdapter
import com.dallelor.smartwear.bean.RealsilVolumeBean
import com.dallelor.smartwear.utils.DPUtil
import com.dallelor.smartwear.utils.isZh
import com.dallelor.smartwear.utils.language
import java.util.ArrayList

/**
 * The view passed here is not stored; only newInstance sets source, so building this directly
 * leaves the dialog unpositioned. Recreated by the system (no-argument form), it has no list and
 * closes; a tap on its row opens it anew.
 */
class VolumeDialogFragment(view: View? = null, private val onItemClick: (RealsilVolumeBean) -> Unit = {}) : DialogFragment() {
    private var volumeList: ArrayList<RealsilVolumeBean>? = null
    private var source:View? = null
    // -1 marks no entry as current.
    private var currentIndex = -1
    companion object {
        @JvmStatic
        fun newInstance(view: View, list: ArrayList<RealsilVolumeBean>, onItemClick: (RealsilVolumeBean) -> Unit) = VolumeDialogFragment(view,onItemClick).apply {
            setList(list)
            setView(view)
        }
    }

    private fun setList(list: ArrayList<RealsilVolumeBean>) {
        this.volumeList = list
    }

    private fun setView(view: View) {
        this.source = view
    }

    fun setCurrentIndex(index: Int){
        currentIndex = index
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (volumeList == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Clears the window's own background, so only the inflated layout's shape shows around the
        // list.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setDialogPosition()
        // The content comes from the AlertDialog view set in onCreateDialog, so the base result is
        // returned unchanged.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        val language = requireContext().language()
        // Width is 120dp when isZh() holds or the language string ends with ja, ko or en, and
        // 140dp otherwise. Height is 150dp either way.
        if (requireContext().isZh() || language.endsWith("ja") || language.endsWith("ko")|| language.endsWith("en")) {
            dialog!!.window!!.setLayout(
                DPUtil.dip2px(getContext(), 120f),
                DPUtil.dip2px(getContext(), 150f)
            )
        } else {
            dialog!!.window!!.setLayout(
                DPUtil.dip2px(getContext(), 140f),
                DPUtil.dip2px(getContext(), 150f)
            )
        }
        val windowParams = dialog!!.window!!.attributes
        windowParams.dimAmount = 0.0f
        // Assigning flags replaces the whole set with dim-behind alone, and with dimAmount at 0
        // the screen behind is not darkened.
        windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND

        dialog!!.window!!.attributes = windowParams
    }

    private fun setDialogPosition(){
        if(source == null){
            return
        }
        val location = IntArray(2)
        // The window's top-left corner goes 10dp left of and 3dp above the source view's top-left
        // corner on screen.
        source!!.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]
        val window = dialog!!.window!!
        // With TOP|LEFT gravity, params.x and params.y count from the screen's top-left corner
        // instead of offsetting from the center.
        window.setGravity(Gravity.TOP or Gravity.LEFT);
        val params = window.attributes

        params.x = x - DPUtil.dip2px(getContext(), 10f)
        params.y = y - DPUtil.dip2px(getContext(), 3f)
        window.attributes = params
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(activity).inflate(R.layout.eq_mode_dialog, null)
        val eqListView = view.findViewById<RecyclerView>(R.id.eq_list_view)
        // Without a context the plain base dialog is returned, and the list is never shown.
        val context = context ?: return super.onCreateDialog(savedInstanceState)

        try {
            // A tap forwards the entry, then closes the popup. A null list throws here, and the
            // catch leaves the list without an adapter.
            eqListView.adapter = VolumeAdapter(volumeList!!, currentIndex){
                onItemClick(it)
                dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return AlertDialog.Builder(context)
            .setView(view).create()
    }
}
