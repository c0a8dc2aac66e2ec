/*
 * Shows left and right temperature readings from a connected device by polling it over a GAIA
 * link. The stored device type is read once during creation and later passed to the ANCGaiaManager
 * that is built when the service connects. A repeating timer, started on resume or when GAIA
 * becomes ready, asks the manager for the temperature. Incoming GAIA packets are forwarded to the
 * manager, and the getTemp listener callback writes bytes 1 and 2 to the screen and flashes them
 * red for 500 ms.
 */
package com.dallelor.smartwear.ui

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bluetooth.ANCGaiaManager
import com.dallelor.smartwear.bluetooth.DevType
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.getDevType
import com.dallelor.smartwear.utils.showToastShort
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

class TempActivity : ServiceActivity(), ANCGaiaManager.MainGaiaManagerListener {
    private var mGaiaManager: ANCGaiaManager? = null
    private var timer : Timer? = null;
    /**
     * Default type used until the stored type is read.
     */
    private var devType: Int = DevType.unknown;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_temp)

        // runBlocking holds the main thread until the first stored value arrives, so devType is
        // set before onCreate returns.
        runBlocking {
            devType = getDevType(applicationContext).first();
        }
    }

    override fun onResume() {
        super.onResume()
        timerGetTemp()
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
    }

    override fun onServiceConnected() {
        // A transport of 1 passes 1, and any other value passes 0.
        mGaiaManager = ANCGaiaManager(this, if (transport == 1) 1 else 0, devType)
    }

    override fun onServiceDisconnected() {

    }

    override fun connectFailed() {

    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            GaiaLinkService.MESSAGE_CONNECTION_STATE -> {
                // States 0 to 3 get names and any other code shows UNKNOWN; state 0 sends the user
                // back to MainActivity.
                val state = msg.obj as Int
                val stateName = when (state) {
                    0 -> "DISCONNECTED"
                    1 -> "CONNECTING"
                    2 -> "CONNECTED"
                    3 -> "DISCONNECTING"
                    else -> "UNKNOWN"
                }
                displayLongToast("Device is " + stateName)
                if (state == 0) {
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
            GaiaLinkService.MESSAGE_BOND_STATE -> {
                val bondState = msg.obj as Int
                val bondName = when (bondState) {
                    // Only 11 and 12 are named, so any other code, 10 included, shows BOND NONE.
                    11 -> "BONDING"
                    12 -> "BONDED"
                    else -> "BOND NONE"
                }
                displayLongToast("Device is " + bondName)
            }
            GaiaLinkService.MESSAGE_GAIA_PACKET -> {
                val data = msg.obj as ByteArray
                // Until onServiceConnected has built the manager, mGaiaManager is null and packets
                // are dropped.
                mGaiaManager?.onReceiveGAIAPacket(data)
            }
            GaiaLinkService.MESSAGE_GAIA_READY -> {
                // timerGetTemp only creates a timer when none exists, so calling it both here and
                // in onResume starts at most one.
                timerGetTemp();
                e("GAIA_READY", "Handle a message from " + "BLE service: " + "GAIA_READY")
            }
        }
    }

    override fun sendGAIAPacket(packet: ByteArray): Boolean {
        // A null service and a failed send both return false.
        return mService?.sendGAIAPacket(packet) == true;
    }

    override fun onChargerConnected(isConnected: Boolean) {}

    override fun getConfigVersion(data: ByteArray) {}

    override fun getFirmwareVersion(data: ByteArray) {}

    override fun setMuteFF(isMuted: ByteArray) {}

    override fun setMuteFB(isMuted: ByteArray) {}

    override fun setANCLoop(packet: GaiaPacket) {}

    override fun getANCLoop(data: ByteArray) {}

    override fun setANCGainValue(data: ByteArray) {}

    override fun onGetANCModel(data: ByteArray) {}

    override fun onGetANCGainValue(data: ByteArray) {}

    override fun setANCModel(data: ByteArray) {}

    override fun onGetKeyboardSet(data: ByteArray) {}

    override fun writeANCGainValue(data: ByteArray) {}

    override fun getTemp(data: ByteArray) {
        try {
            // The readings are signed bytes, so 0xC8 would show as -56; an array shorter than 3
            // throws, shows a toast and returns before the colour flash.
            val leftTemp = data[1]
            val rightTemp = data[2]
            findViewById<TextView>(R.id.left_value).text = leftTemp.toString();
            findViewById<TextView>(R.id.right_value).text = rightTemp.toString();
        }catch (e: Exception) {
            showToastShort(this, e.toString())
            return
        }

        try {
            // The text turns red here, and setColorChange turns it back after 500 ms.
            findViewById<TextView>(R.id.left_value).setTextColor(resources.getColor(R.color.textColorRed))
            findViewById<TextView>(R.id.right_value).setTextColor(resources.getColor(R.color.textColorRed))
            setColorChange()
        }catch (e: Exception) {

        }
    }

    private fun getGAIAFeatures() {
        // A poll only sends a request when the connection state is 2 and GAIA is ready; otherwise
        // that tick does nothing.
        if (mService?.getConnectionState() == 2) {
            if (mService?.isGaiaReady() == true) {
                mGaiaManager?.getTemp(ANCGaiaManager.Information.GET_TEMP)
            }
        }
    }

    private fun timerGetTemp() {
        if(timer == null){
            timer = Timer()
            val task : TimerTask = object : TimerTask(){
                override fun run() {
                    getGAIAFeatures()
                }
            }
            // The first poll runs after 1000 ms and then every 10000 ms on the timer's own thread,
            // not the main thread.
            timer?.schedule(task, 1000, 10000)
        }
    }

    private fun setColorChange() {
        var timerColor: Timer? = null
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                // Views are changed on the main thread only.
                runOnUiThread {
                    findViewById<TextView>(R.id.left_value).setTextColor(resources.getColor(R.color.textColorPrimary))
                    findViewById<TextView>(R.id.right_value).setTextColor(resources.getColor(R.color.textColorPrimary))
                }
                // The one-shot timer cancels itself after its single run.
                timerColor?.cancel()
            }
        }
        // Each reading creates its own one-shot Timer, whose thread ends after its one run.
        timerColor = Timer()
        timerColor.schedule(task, 500) //restore the normal colour once, after 500 ms
    }
}
