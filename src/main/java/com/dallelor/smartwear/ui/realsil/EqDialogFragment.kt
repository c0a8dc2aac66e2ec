/*
 * Builds a dialog holding a RecyclerView of EQ entries with dividers. newInstance stores the list
 * and callback, setCurrentActiveEqIndex may mark an entry, and onCreateDialog hands both to
 * EqDialogAdapter, whose tap handler forwards the entry and closes. onCreate ends the fragment
 * early when no list was stored.
 */
package com.dallelor.smartwear.ui.realsil

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.EqDialogAdapter
import com.realsil.sdk.bbpro.equalizer.EqIndex

/**
 * Lists EQ entries. A tap reports the chosen entry to onItemClick and then closes the dialog.
 * Recreated by the system (no-argument form), it has no list and closes; a tap on its row opens it anew.
 */
class EqDialogFragment(private val onItemClick: (eqIndex: EqIndex) -> Unit = {}) : DialogFragment() {

    // Set only through newInstance; null in an instance the system recreates, which onCreate then
    // dismisses.
    private var eqList: List<EqIndex?>? = null
    // Read only in onCreateDialog, so it must be set before the dialog is shown; -1 is passed on
    // when never set.
    private var currentActiveEqIndex = -1

    companion object {
        @JvmStatic
        fun newInstance(list: List<EqIndex?>, onItemClick: (eqIndex: EqIndex) -> Unit): EqDialogFragment {
            val dialog = EqDialogFragment(onItemClick)
            dialog.setList(list)
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (eqList == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(activity).inflate(R.layout.eq_dialog_layout, null)
        val listView = view.findViewById<RecyclerView>(R.id.eq_list_view)
        // Without a context it falls back to the default dialog, without the list.
        val context = context ?: return super.onCreateDialog(savedInstanceState)

        try {
            val verticalDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            val drawable = ContextCompat.getDrawable(context, R.drawable.divider_horizontal)
            // A missing drawable throws here and only the divider is skipped.
            verticalDecoration.setDrawable(drawable!!)
            listView.addItemDecoration(verticalDecoration)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // A null list throws inside this try and leaves the list empty; onCreate has already
            // asked to dismiss in that case.
            listView.adapter = EqDialogAdapter(
                eqList!!,
                currentActiveEqIndex
            ) { eqIndex: EqIndex ->
                onItemClick(eqIndex)
                dismiss()
            }
        } catch (e :Exception) {
            e.printStackTrace()
        }

        return AlertDialog.Builder(context)
            .setView(view)
            .create()
    }

    private fun setList(list: List<EqIndex?>) {
        eqList = list
    }

    // Has effect only before onCreateDialog runs, since the value is read there once.
    fun setCurrentActiveEqIndex(index: Int) {
        currentActiveEqIndex = index
    }
}
