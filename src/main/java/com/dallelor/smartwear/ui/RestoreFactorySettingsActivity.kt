/*
 * Screen for factory-resetting a connected device over a GAIA link, showing the device name passed
 * in the "name" extra. Once the bound service connects, it creates a ResetGaiaManager with this
 * activity as its listener. Outgoing packets go from the manager through sendGAIAPacket to the
 * service, and incoming GAIA packets flow back through handleMessageFromService into the manager.
 * The reset button opens a confirmation dialog, and only its positive button asks the manager to
 * reset. A connection-state message of 0 opens MainActivity.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.bluetooth.ResetGaiaManager
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.setStatusbarTrance

class RestoreFactorySettingsActivity : ServiceActivity(), View.OnClickListener, ResetGaiaManager.GaiaManagerListener {

    /**
     * Send path used by the ResetGaiaManager created in onServiceConnected; returns false when no
     * service is bound, so the manager sees a failed send rather than an exception.
     */
    override fun sendGAIAPacket(packet: ByteArray?): Boolean {
        return mService?.sendGAIAPacket(packet) ?: false
    }

    override fun connectFailed() {

    }

    override fun onInformationNotSupported(information: Int) {

    }

    override fun onResetResult(packet: ByteArray) {

    }
    private val TAG = "RestoreFactorySettingsActivity"
    /**
     * Stays null until onServiceConnected runs, so packets and reset requests before that point
     * are silently skipped by the safe calls below.
     */
    private var mGaiaManager: ResetGaiaManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore_factory_settings)
        setStatusbarTrance(window, false)

        initView()
    }

    private var name: String? = null

    private fun initView() {
        // The header text is only replaced when the extra is present; otherwise the layout's
        // default text stays.
        name = intent?.getStringExtra("name")
        if (name != null) {
            findViewById<TextView>(R.id.connect_txt).text = String.format(getString(R.string.pamu_slide_bluetooth_connected), name)
        }
        findViewById<TextView>(R.id.title_left).text = getString(R.string.reset)
        findViewById<Button>(R.id.reset_btn).setOnClickListener(this)
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Views are matched by identity against fresh findViewById lookups, so only the back icon
        // and the reset button react.
        if (v == findViewById<ImageView>(R.id.backLeft)) {
            onBackPressed()
        } else if (v == findViewById<Button>(R.id.reset_btn)) {
            showResetDialog()
        }
    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            GaiaLinkService.MESSAGE_CONNECTION_STATE -> {
                // msg.obj must be an Int here, or the cast throws.
                refreshConnectionState(msg.obj as Int)
            }
            GaiaLinkService.MESSAGE_BOND_STATE -> {
                val bondState = msg.obj as Int
                // Starts as "BOND NONE" so any bond value outside the three constants below still
                // logs and toasts as "BOND NONE".
                var bondStateStr = "BOND NONE"
                when (bondState) {
                    BluetoothDevice.BOND_NONE -> bondStateStr = "BOND NONE"
                    BluetoothDevice.BOND_BONDING -> bondStateStr = "BONDING"
                    BluetoothDevice.BOND_BONDED -> bondStateStr = "BONDED"
                }
                // The toast needs a bound service, but the log line below is written either way.
                if (mService != null) {
                    displayLongToast(getString(R.string.toast_device_information) + bondStateStr)
                }
                e(TAG, "Handle a message from BLE service: DEVICE_BOND_STATE_HAS_CHANGED: $bondStateStr")
            }
            2 -> e(TAG, "Handle a message from BLE service: " + "GATT_SUPPORT")
            // Incoming packets are only processed once mGaiaManager exists; earlier ones are
            // dropped.
            GaiaLinkService.MESSAGE_GAIA_PACKET -> mGaiaManager?.onReceiveGAIAPacket(msg.obj as ByteArray)
            GaiaLinkService.MESSAGE_GAIA_READY -> e(TAG, "Handle a message from BLE service: " + "GAIA_READY")
            5 -> e(TAG, "Handle a message from BLE service: " + "GATT_READY")
            GaiaLinkService.MESSAGE_GATT -> {
                val status = msg.arg1
                val data = msg.obj
                e(TAG, "Handle a message from BLE service: " + "GATT_MESSAGE")
            }
            GaiaLinkService.MESSAGE_UPGRADE -> {
            }
            else -> e(TAG, "Handle a message from BLE service: UNKNOWN MESSAGE: " + msg.what)
        }
    }

    //刷新界面连接状态
    private fun refreshConnectionState(state: Int) {
        when (state) {
            // Only state 0 is acted on, by starting MainActivity; every other state is ignored.
            0 -> {
                startActivity(Intent(this, MainActivity::class.java))
            }
        }
    }

    override fun onServiceConnected() {
        // Any transport other than 1 collapses to 0, for example getTransport() returning 2 gives
        // a manager built with 0.
        var transport = 0
        if (getTransport() == 1) {
            transport = 1
        }
        mGaiaManager = ResetGaiaManager(this,transport)
    }

    override fun onServiceDisconnected() {

    }

    private fun showResetDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.hint))
        builder.setMessage(getString(R.string.reset_msg))
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, id ->
            run {
                dialog.dismiss()
            }
        }
        builder.setPositiveButton(getString(R.string.sure)) { dialog, id ->
            run {
                // If the service has not connected yet, mGaiaManager is null, no reset is sent,
                // and the dialog still closes.
                mGaiaManager?.resetAllSetting(ResetGaiaManager.Information.RESET)
                dialog.dismiss()
            }
        }
        builder.show()
    }
}
