/*
 * Confirms a disconnect by closing the popup, then ending the host activity with RESULT_OK for its
 * caller.
 */
package com.dallelor.smartwear.ui.fragment

import android.app.Activity
import android.view.View

class DisconnectPopConfirmListener(private val fragment: T11EquipmentsFragment) : View.OnClickListener {
    /**
     * 断开连接
     */
    override fun onClick(view: View?) {
        // Dismissed before finish so the popup is not left open on a finishing activity.
        fragment.mDisconnectPopup.dismiss()
        fragment.requireActivity().setResult(Activity.RESULT_OK)
        fragment.requireActivity().finish()
    }
}
