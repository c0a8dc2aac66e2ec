/*
 * Closes the rename popup without applying any name.
 */
package com.dallelor.smartwear.ui.fragment

import android.view.View

class ChangeNamePopDismissListener(private val fragment: T11EquipmentsFragment) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.mChangeNamePopup.dismiss()
    }
}
