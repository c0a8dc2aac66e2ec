/*
 * Closes the disconnect popup and leaves the connection and activity untouched.
 */
package com.dallelor.smartwear.ui.fragment

import android.view.View

class DisconnectPopDismissListener(private val fragment: T11EquipmentsFragment) : View.OnClickListener {
    /**
     * 关闭断开连接窗口
     */
    override fun onClick(view: View?) {
        fragment.mDisconnectPopup.dismiss()
    }
}
