/*
 * Lets the user switch the 3D enhancement, bass boost and presets controls of a GAIA headset on or
 * off and pick one of the preset buttons. On service connect, on resume and when GAIA becomes
 * ready, getStateInformation disables the three switches, hides the preset table and asks the
 * device for each control's activation state. Each reply re-enables its switch and sets it. A
 * presets reply then either requests the current preset or keeps the table hidden. onGetPreset
 * shows the table when the presets switch is on and highlights the matching button. Switch changes
 * and button clicks go back to the device through the EqualizerGaiaManager, and choosing preset 1
 * also opens the customization screen.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import com.dallelor.eqlibrary.gaiamanager.EqualizerGaiaManager
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.view.PresetButton

/**
 * EqualizerBankActivity proposes to :
 * -  active or not the Equalizer
 * -  select one preset EQ
 * -  customize the EQ applied
 */
class EqualizerBankActivity : ServiceActivity(), EqualizerGaiaManager.GaiaManagerListener,
    CompoundButton.OnCheckedChangeListener,
    View.OnClickListener {
    /**
     * Indexed by preset number, so a button's slot comes from its preset value, not from its
     * layout id; slots left unfilled stay null and are skipped by the safe calls in selectPreset.
     */
    private val mPresets = arrayOfNulls<PresetButton>(7)
    private var mEqualizerGaiaManager: EqualizerGaiaManager? = null
    /**
     * -1 means nothing is highlighted yet, and selectPreset's range check then skips clearing an
     * old button.
     */
    private var mSelectedPreset = -1

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_equalizer_bank)
        initSwitch()
        initButton()
    }

    /**
     * If the service is not yet set or ready, this does nothing, and the refresh comes later from
     * onServiceConnected or the GAIA ready message.
     */
    override fun onResume() {
        super.onResume()
        /* get current state information */
        getStateInformation()
    }


    private fun initButton(){
        findViewById<PresetButton>(R.id.bt_preset_6).setOnClickListener(this)
        // Each button is stored under the index its preset property reports; for example, a button
        // whose preset is 4 lands in mPresets[4].
        mPresets[findViewById<PresetButton>(R.id.bt_preset_6).preset] = findViewById<PresetButton>(R.id.bt_preset_6)
        findViewById<PresetButton>(R.id.bt_preset_5).setOnClickListener(this)
        mPresets[findViewById<PresetButton>(R.id.bt_preset_5).preset] = findViewById<PresetButton>(R.id.bt_preset_5)
        findViewById<PresetButton>(R.id.bt_preset_2).setOnClickListener(this)
        mPresets[findViewById<PresetButton>(R.id.bt_preset_2).preset] = findViewById<PresetButton>(R.id.bt_preset_2)
        findViewById<PresetButton>(R.id.bt_preset_3).setOnClickListener(this)
        mPresets[findViewById<PresetButton>(R.id.bt_preset_3).preset] = findViewById<PresetButton>(R.id.bt_preset_3)
        findViewById<PresetButton>(R.id.bt_preset_4).setOnClickListener(this)
        mPresets[findViewById<PresetButton>(R.id.bt_preset_4).preset] = findViewById<PresetButton>(R.id.bt_preset_4)
        findViewById<PresetButton>(R.id.bt_preset_0).setOnClickListener(this)
        mPresets[findViewById<PresetButton>(R.id.bt_preset_0).preset] = findViewById<PresetButton>(R.id.bt_preset_0)
        findViewById<PresetButton>(R.id.bt_preset_1).setOnClickListener(this)
        // This button is stored at index 1 directly, while onClick still sends the button's own
        // preset value.
        mPresets[1] = findViewById<PresetButton>(R.id.bt_preset_1)
    }

    private fun initSwitch(){
        // All three switches share onCheckedChanged, which tells them apart by view id.
        findViewById<Switch>(R.id.sw_3d).setOnCheckedChangeListener(this)
        findViewById<Switch>(R.id.sw_bass).setOnCheckedChangeListener(this)
        findViewById<Switch>(R.id.sw_presets).setOnCheckedChangeListener(this)
    }

    override fun handleMessageFromService(msg: Message) {

        when (msg.what) {
            // connection state changed
            GaiaLinkService.MESSAGE_CONNECTION_STATE -> {
                // msg.obj is cast without a check, so the service must post an Int for this
                // message type.
                val device_state = when (msg.obj as Int) {
                    BluetoothProfile.STATE_CONNECTING ->
                        //Device is connecting
                        "CONNECTING"
                    BluetoothProfile.STATE_CONNECTED ->
                        //Device is connected now
                        "CONNECTED"
                    BluetoothProfile.STATE_DISCONNECTING ->
                        //Device is disconnecting
                        "DISCONNECTING"
                    BluetoothProfile.STATE_DISCONNECTED ->
                        //Device is disconnected
                        "DISCONNECTED"
                    else -> "UNKNOWN"
                }
                displayLongToast("Device is $device_state")
            }
            // GAIA packet received
            GaiaLinkService.MESSAGE_GAIA_PACKET -> {
                val rx = msg.obj as ByteArray
                // Dropped while no manager exists, that is, before onServiceConnected.
                mEqualizerGaiaManager?.onReceiveGAIAPacket(rx)


            }
            // bond state changed
            GaiaLinkService.MESSAGE_BOND_STATE -> {
                // Any value other than 11 or 12, including 0, is shown as BOND NONE.
                val device_state = when (msg.obj as Int) {
                    11 -> //Device is pairing
                        "BONDING"
                    12 -> //Device is paired
                        "BONDED"
                    0 -> //Device unpaired
                        "BOND NONE"
                    else -> "BOND NONE"
                }
                displayLongToast("Device is $device_state")
            }
            // GAIA ready
            GaiaLinkService.MESSAGE_GAIA_READY -> {
                /* get current state information */
                getStateInformation()
                e("GAIA_READY", "Handle a message from BLE service: GAIA_READY")
            }
        }
    }

    override fun onServiceConnected() {
        // Transport 1 is kept and any other value becomes 0; a new manager replaces any earlier
        // one on each reconnect.
        val transport = if (1 == getTransport()) 1 else 0
        mEqualizerGaiaManager = EqualizerGaiaManager(this, transport)
        getStateInformation()
    }

    override fun onServiceDisconnected() {

    }

    override fun connectFailed() {

    }

    override fun sendGAIAPacket(packet: ByteArray): Boolean {
        // Short-circuits: with no service, or GAIA not ready, it returns false without trying to
        // send; otherwise it returns the service's own send result.
        return (null != mService && mService!!.isGaiaReady() && mService!!.sendGAIAPacket(packet))
    }

    override fun onControlNotSupported(control: Int) {
        // A control the device rejects has its switch removed from the layout, so the user cannot
        // toggle it.
        when (control) {
            // bass boost control
            2 -> findViewById<Switch>(R.id.sw_bass).visibility =
                View.GONE

            // 3D enhancement control
            1 -> findViewById<Switch>(R.id.sw_3d).visibility =
                View.GONE

            // presets control
            3 -> {
                // Hiding the button table as well means no preset can be picked once presets are
                // unsupported.
                activatePresets(false)
                findViewById<Switch>(R.id.sw_presets)?.visibility = View.GONE
            }
        }
    }

    override fun onGetPreset(preset: Int) {
        // The table is shown only while the presets switch is on, but the button is highlighted
        // either way, so the right one is already marked if the table appears later.
        if (null != findViewById<Switch>(R.id.sw_presets) && (findViewById<Switch>(R.id.sw_presets)).isChecked) {
            // presets selected => display them
            activatePresets(true)
        }
        // select the current preset
        selectPreset(preset)
    }

    private fun getStateInformation() {
        if (null != mService && mService!!.isGaiaReady()) {
            // The switches stay disabled until their activation reply arrives, so a control whose
            // device state is unknown cannot be toggled.
            findViewById<Switch>(R.id.sw_presets)?.isEnabled = false
            findViewById<Switch>(R.id.sw_3d).isEnabled = false
            findViewById<Switch>(R.id.sw_bass).isEnabled = false

            // The table stays hidden until a presets reply reports the control as active.
            activatePresets(false)
            /* get active status of each controls: 3D enhancement, bass boost, presets */
            mEqualizerGaiaManager?.getActivationState(1)
            mEqualizerGaiaManager?.getActivationState(2)
            mEqualizerGaiaManager?.getActivationState(3)
        }
    }

    override fun onGetControlActivationState(control: Int, activated: Boolean) {
        // Control numbers other than 1, 2 and 3 are ignored.
        when (control) {
            1 -> refresh3DEnhancementDisplay(activated)
            3 -> refreshPresetsDisplay(activated)
            2 -> refreshBassBoostDisplay(activated)
        }
    }

    private fun refresh3DEnhancementDisplay(isActived: Boolean) {
        findViewById<Switch>(R.id.sw_3d).isEnabled = true
        // When this changes the checked state, Android fires onCheckedChanged, which sends the
        // same state back to the device through setActivationState.
        findViewById<Switch>(R.id.sw_3d).isChecked = isActived
    }

    private fun refreshBassBoostDisplay(isActived: Boolean) {
        findViewById<Switch>(R.id.sw_bass).isEnabled = true
        findViewById<Switch>(R.id.sw_bass).isChecked = isActived
    }

    private fun refreshPresetsDisplay(isActived: Boolean) {
        // Each step is skipped when the layout has no presets switch.
        if (null != findViewById<View>(R.id.sw_presets)) {
            findViewById<View>(R.id.sw_presets).isEnabled = true
        }
        if (null != findViewById<Switch>(R.id.sw_presets)) {
            // If the checked state changes here, onCheckedChanged also runs, sending control 3's
            // state back and, when checked, asking for the preset a second time.
            findViewById<Switch>(R.id.sw_presets).isChecked = isActived
        }
        if (isActived) {
            // presets are actived => get the current preset
            mEqualizerGaiaManager?.getPreset()
        } else {
            // presets are not actived => hide
            activatePresets(false)
        }
    }

    private fun activatePresets(isActive: Boolean) {
        // GONE also removes the table from the layout, so the space it used is taken back while
        // presets are off.
        val visibility = if (isActive) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tl_presets).visibility = visibility
    }

    private fun selectPreset(selected: Int) {
        // The old button is cleared only when the stored index is in range; starting from -1
        // nothing is cleared, and after selecting 4 the next call clears mPresets[4].
        if (0 <= mSelectedPreset && mSelectedPreset < mPresets.size) {
            val btnOld = mPresets[mSelectedPreset]
            btnOld?.selectButton(false)
        }
        // selected is used as an index without a range check, so it must lie between 0 and 6.
        mPresets[selected]?.selectButton(true)
        mSelectedPreset = selected
    }

    private fun startCustomization() {
        startActivity(Intent(this, EqualizerCustomActivity::class.java))
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Each switch maps to a fixed control number: 1 for 3D, 2 for bass and 3 for presets.
        when (buttonView.id) {
            R.id.sw_3d ->                 // sets the 3D enhancement active status
                mEqualizerGaiaManager?.setActivationState(
                    1, isChecked
                )

            R.id.sw_bass ->                 // sets the Bass boost active status
                mEqualizerGaiaManager?.setActivationState(
                    2, isChecked
                )

            R.id.sw_presets -> {
                // sets the Presets active status
                mEqualizerGaiaManager?.setActivationState(
                    3, isChecked
                )
                if (isChecked) {
                    // preset actived => get the current one
                    mEqualizerGaiaManager?.getPreset()
                } else {
                    // preset non actived => hide it
                    activatePresets(false)
                }
            }
        }
    }


    override fun onClick(v: View) {
        // v is cast to PresetButton, so only preset buttons may share this click listener.
        val selected = (v as PresetButton).preset
        // select the new preset
        selectPreset(selected)
        // The highlight is set locally before the device is told, without waiting for an
        // onGetPreset reply, and the send is dropped if no manager exists yet.
        mEqualizerGaiaManager?.setPreset(selected)
        // preset 1 is the custom one
        if (selected == 1) {
            startCustomization()
        }
    }
}
