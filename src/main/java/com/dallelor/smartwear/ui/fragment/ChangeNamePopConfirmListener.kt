/*
 * Click handler for the rename popup's confirm button: it applies a new device name to the
 * fragment's label and bean and saves it with saveDeviceMap. The popup is closed in every case.
 */
package com.dallelor.smartwear.ui.fragment

import android.view.View
import android.widget.TextView

import com.dallelor.smartwear.R

class ChangeNamePopConfirmListener(
    private val popupView: View,
    private val fragment: T11EquipmentsFragment
) : View.OnClickListener {
    /**
     * 保存改名
     */
    override fun onClick(v: View?) {
        val deviceNameStr = popupView.findViewById<TextView>(R.id.et_device_name).text.toString()
        // The typed name wins; an empty field falls back to the hint of fragment.etDeviceName,
        // which is a separate reference from the popup's field.
        if (deviceNameStr.isNotEmpty()) {
            fragment.view!!.findViewById<TextView>(R.id.tv_equipment_name).text =
                deviceNameStr
            fragment.bean?.equipmentName = deviceNameStr

            // 记住它连上的设备
            fragment.saveDeviceMap(deviceNameStr)
        } else {
            // 未输入时使用输入框的提示文字
            val deviceName =
                (fragment.etDeviceName?.hint ?: "").toString()
            // If both the field and the hint are empty, the label, bean and saved map stay
            // unchanged.
            if (deviceName.isNotEmpty()) {
                fragment.view!!
                    .findViewById<TextView>(R.id.tv_equipment_name).text = deviceName
                fragment.bean?.equipmentName = deviceName

                // 记住它连上的设备
                fragment.saveDeviceMap(deviceName)
            }
        }
        // Runs on every branch, so the popup always closes on confirm.
        fragment.mChangeNamePopup.dismiss()
    }
}
