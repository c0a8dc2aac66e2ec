/*
 * Drives the custom equalizer preset over the GAIA link held by ServiceActivity. An
 * EqualizerGaiaManager is created once the service binds and dropped when the service goes away.
 * Service messages carry GAIA packets into the manager; it sends through sendGAIAPacket and
 * answers through the listener methods. Pressing apply sets preset 1 and then reads the preset
 * back, so the shown text always comes from the device's reply in onGetPreset.
 */
package com.dallelor.smartwear.ui

import android.os.Bundle
import android.os.Message
import android.widget.Button
import android.widget.TextView
import com.dallelor.eqlibrary.gaiamanager.EqualizerGaiaManager
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bluetooth.GaiaLinkService

/**
 * The custom preset (preset 1) opened from EqualizerBankActivity: it shows the device's current
 * preset and switches the device to the custom one.
 */
class EqualizerCustomActivity : ServiceActivity(), EqualizerGaiaManager.GaiaManagerListener {

    private var mEqualizerGaiaManager: EqualizerGaiaManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_equalizer_custom)
        findViewById<TextView>(R.id.title_left).setText(R.string.eq_preset_1)
        findViewById<android.view.View>(R.id.backLeft).setOnClickListener { finish() }
        // The manager is null until the service binds, so a tap before then sends nothing.
        findViewById<Button>(R.id.bt_custom_apply).setOnClickListener {
            mEqualizerGaiaManager?.setPreset(1)
            mEqualizerGaiaManager?.getPreset()
        }
    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            GaiaLinkService.MESSAGE_GAIA_PACKET -> mEqualizerGaiaManager?.onReceiveGAIAPacket(msg.obj as ByteArray)
            GaiaLinkService.MESSAGE_GAIA_READY -> mEqualizerGaiaManager?.getPreset()
        }
    }

    override fun onServiceConnected() {
        // Only a stored transport of 1 maps to 1; both 0 and an unknown -1 give 0.
        mEqualizerGaiaManager = EqualizerGaiaManager(this, if (1 == getTransport()) 1 else 0)
        // The link may already be ready when this screen binds, so the preset is asked for now
        // rather than waiting for MESSAGE_GAIA_READY.
        if (mService.isGaiaReady) mEqualizerGaiaManager?.getPreset()
    }

    override fun onServiceDisconnected() {
        mEqualizerGaiaManager = null
    }

    override fun connectFailed() {
        finish()
    }

    override fun sendGAIAPacket(packet: ByteArray): Boolean =
        null != mService && mService.isGaiaReady && mService.sendGAIAPacket(packet)

    override fun onControlNotSupported(control: Int) {
        findViewById<Button>(R.id.bt_custom_apply).isEnabled = false
    }

    override fun onGetPreset(preset: Int) {
        findViewById<TextView>(R.id.tv_custom_preset).text = getString(R.string.eq_custom_preset, preset)
    }

    override fun onGetControlActivationState(control: Int, activated: Boolean) {}
}
