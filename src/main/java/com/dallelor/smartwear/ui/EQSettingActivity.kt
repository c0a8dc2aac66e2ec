/*
 * Shows the equalizer presets from a string array as a list and keeps the highlighted row in step
 * with the headset over a GAIA link. Once the base service connects, onServiceConnected builds an
 * EqualizerGaiaManager with this activity as its listener and asks for the presets control state.
 * Packets arriving from the service are handed to that manager, and its callbacks come back here.
 * That reply chain ends in onGetPreset, which highlights the device's current row. A row click
 * either sends that preset or, for the final row, opens the ANC settings screen.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.dallelor.eqlibrary.gaiamanager.EqualizerGaiaManager
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.EQListAdapter
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.utils.e

class EQSettingActivity : ServiceActivity(), EqualizerGaiaManager.GaiaManagerListener {

    /**
     * Created only in onServiceConnected; until then, preset clicks and incoming packets are
     * dropped by the null checks.
     */
    private var mEqualizerGaiaManager: EqualizerGaiaManager? = null
    /**
     * Assigned in initListView from onCreate; setPresetUI does nothing while it is null.
     */
    private var adapter: EQListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_e_q_setting)
        initListView()
    }

    private fun initListView() {
        // The list position doubles as the preset number sent to the device, so reordering this
        // array changes which preset each row sends.
        val mList = resources.getStringArray(R.array.eq)
        adapter = EQListAdapter(this,mList)
        findViewById<ListView>(R.id.eq_list_v).adapter = adapter
        findViewById<ListView>(R.id.eq_list_v).onItemClickListener =
            object : AdapterView.OnItemClickListener{
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // With a five-entry array, position 4 opens ANC settings and positions 0 to 3
                    // are sent as presets 0 to 3.
                    adapter?.let {
                        // the last entry opens the ANC settings, the others are EQ presets
                        if(it.count-1 == position){
                            startActivity(
                                Intent(this@EQSettingActivity, ANCSettingActivity::class.java)
                            )
                        }else{
                            mEqualizerGaiaManager?.setPreset(position)
                            // The row is highlighted at once, without waiting for the device to
                            // confirm, and even when no manager exists yet to send the preset.
                            setPresetUI(position)
                        }
                    }
                }
            }
    }

    override fun handleMessageFromService(msg: Message) {
        var device_state: String
        when (msg.what) {
            // connection state changed
            GaiaLinkService.MESSAGE_CONNECTION_STATE -> {
                // msg.obj is cast without a check, so the service must post an Int for this
                // message type.
                device_state = when (msg.obj as Int) {
                    BluetoothProfile.STATE_CONNECTING ->                         //Device is connecting
                        "CONNECTING"
                    BluetoothProfile.STATE_CONNECTED ->                         //Device is connected now
                        "CONNECTED"
                    BluetoothProfile.STATE_DISCONNECTING ->                         //Device is disconnecting
                        "DISCONNECTING"
                    BluetoothProfile.STATE_DISCONNECTED ->                         //Device is disconnected
                        "DISCONNECTED"
                    else -> "UNKNOWN"
                }
                displayLongToast("Device is $device_state")
                // Only a full disconnect leaves this screen for MainActivity; the other states
                // just show the toast.
                if (msg.obj as Int == BluetoothProfile.STATE_DISCONNECTED) {
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
            // GAIA packet received
            GaiaLinkService.MESSAGE_GAIA_PACKET -> {
                val rx: ByteArray = msg.obj as ByteArray
                if (null != mEqualizerGaiaManager) {
                    mEqualizerGaiaManager!!.onReceiveGAIAPacket(rx)
                }
            }
            // bond state changed
            GaiaLinkService.MESSAGE_BOND_STATE -> {
                // Any value other than 11 or 12, including 0, is shown as BOND NONE.
                device_state = when (msg.obj as Int) {
                    11 ->                         //Device is pairing
                        "BONDING"
                    12 ->                         //Device is paired
                        "BONDED"
                    0 ->                         //Device unpaired
                        "BOND NONE"
                    else -> "BOND NONE"
                }
                displayLongToast("Device is $device_state")
            }
            // GAIA ready
            GaiaLinkService.MESSAGE_GAIA_READY -> {
                // Repeats the request once GAIA is ready, because getStateInformation does nothing
                // if onServiceConnected ran before the link was ready.
                getStateInformation()
                e("GAIA_READY", "Handle a message from BLE service: GAIA_READY")
            }
        }
    }

    override fun onServiceConnected() {
        // Transport 1 is kept and any other value becomes 0; for example, 2 is passed as 0.
        val transport = if (1 == getTransport()) 1 else 0
        mEqualizerGaiaManager = EqualizerGaiaManager(this, transport)
        getStateInformation()
    }

    override fun onServiceDisconnected() {
    }

    override fun connectFailed() {
    }

    override fun sendGAIAPacket(packet: ByteArray?): Boolean {
        // Short-circuits: with no service, or GAIA not ready, it returns false without trying to
        // send; otherwise it returns the service's own send result.
        return (null != mService && mService!!.isGaiaReady() && mService!!.sendGAIAPacket(packet))
    }

    override fun onControlNotSupported(control: Int) {
    }

    /**
     * Final step of the chain started by getStateInformation; the reported preset number is used
     * directly as the list row to highlight.
     */
    override fun onGetPreset(preset: Int) {
        setPresetUI(preset)
    }

    private fun getStateInformation() {
        if (null != mService && mService!!.isGaiaReady()) {
            // The presets control's state arrives in onGetControlActivationState, which then asks for the preset.
            mEqualizerGaiaManager?.getActivationState(3)
        }
    }

    /**
     * Only control 3 is acted on; if it reports inactive, no preset is requested and the current
     * highlight stays as it is.
     */
    override fun onGetControlActivationState(control: Int, activated: Boolean) {
        when (control) {
            // presets control
            3 -> {
                if (activated) {
                    mEqualizerGaiaManager?.getPreset()
                }
            }
        }
    }

    private fun setPresetUI(position: Int){
        adapter?.setSelected(position)
    }
}
