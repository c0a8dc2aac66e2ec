/*
 * Shows two on/off switches, built from the other_set string array, and keeps them in step with a
 * connected device through the bound GAIA service. Tapping a row flips its bean and sends a set
 * request through LorvevelOtherMgr: row 0 maps to EQ and row 1 to game mode. When the service
 * connects, the manager is created and both states are read. Incoming packets go to the manager,
 * whose callbacks write the reply byte into the beans and refresh the list. Requests leave only
 * while the device is connected and GAIA is ready; sendLorvevelData is the manager's path out to
 * the service.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.OtherSetAdapter
import com.dallelor.smartwear.bean.OtherSettingBean
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.bluetooth.lorvevel.LorvevelOtherMgr
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.setStatusbarTrance

import java.util.Timer
import java.util.TimerTask

class OtherSettingActivity : ServiceActivity(), View.OnClickListener, LorvevelOtherMgr.SendListener, LorvevelOtherMgr.HandleCallBackListener {
    private val beans = ArrayList<OtherSettingBean>()
    private var adapter: OtherSetAdapter? = null

    private var lorvevelOtherMgr: LorvevelOtherMgr? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_setting)
        setStatusbarTrance(window, false)

        initTitle()
        initListView()
    }

    private fun initTitle() {
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.title_left).text = getString(R.string.other_setting)
    }

    private fun initListView() {
        initSwitchData()
        adapter = OtherSetAdapter(this, beans)
        findViewById<ListView>(R.id.otherSetList).adapter = adapter
        // The switch flips locally before the request is checked for a connection, so it can show
        // the new state even when nothing was sent, until a later read overwrites it; for example,
        // tapping row 1 while it is off sets isOpen true and sends SET_GAME with the payload byte
        // 1.
        adapter?.onItemClickListener = {
            val bean = beans[it]
            bean.isOpen = !bean.isOpen
            adapter?.notifyDataSetChanged()
            when(it){
                0 -> managerLorvevelEvent(LorvevelOtherMgr.SET_EQ, if (bean.isOpen) 1 else 0)
                1 -> managerLorvevelEvent(LorvevelOtherMgr.SET_GAME, if (bean.isOpen) 1 else 0)
            }
        }
    }

    private fun initSwitchData() {
        // One bean per string, each starting off; the array's order decides which row is EQ (index
        // 0) and which is game mode (index 1).
        val items = resources.getStringArray(R.array.other_set)
        beans.clear()
        items.forEach {
            beans.add(OtherSettingBean(it, false))
        }
    }

    override fun onClick(v: View?) {
        when(v){
            // The branch compares v with itself, so every click that reaches here goes back; only
            // backLeft registers this listener.
            v -> onBackPressed()
        }
    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            // GAIA ready
            GaiaLinkService.MESSAGE_GAIA_READY -> {
                // Requests made before GAIA was ready were dropped by the check in
                // managerLorvevelEvent, so both states are read again here.
                getGAIAFeatures()
                e("GAIA_READY", "Handle a message from BLE service: GAIA_READY")
            }
            // connection state changed
            GaiaLinkService.MESSAGE_CONNECTION_STATE -> {
                val state = msg.obj as Int
                val sb = "Device is " + when (state) {
                    BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
                    BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
                    BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
                    BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
                    else -> "UNKNOWN"
                }
                displayLongToast(sb)
                // MainActivity is started on top; this screen is not finished here.
                if(state == BluetoothProfile.STATE_DISCONNECTED){
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
            // bond state changed
            GaiaLinkService.MESSAGE_BOND_STATE -> {
                val state = msg.obj as Int
                val sb = "Device is " + when (state) {
                    BluetoothDevice.BOND_BONDING -> "BONDING"
                    BluetoothDevice.BOND_BONDED -> "BONDED"
                    else -> "BOND NONE"
                }
                displayLongToast(sb)
            }
            // data received
            GaiaLinkService.MESSAGE_LORVEVEL_PACKET -> {
                val value = msg.obj as ByteArray
                // The manager is null until onServiceConnected, so packets arriving earlier are
                // dropped.
                lorvevelOtherMgr?.onReceiveData(value)
            }
        }
    }

    override fun onServiceConnected() {
        // The activity serves as both the sender and the callback listener for the manager.
        lorvevelOtherMgr = LorvevelOtherMgr(this, this)
        getGAIAFeatures()
    }

    override fun onServiceDisconnected() {}

    override fun connectFailed() {}

    override fun sendLorvevelData(data: ByteArray): Boolean {
        mService?.let {
            // Returns the service's send result; false also when no service is bound.
            return if(it.sendGAIAPacket(data)){
                true
            } else {
                false
            }
        }
        return false
    }

    private fun getGAIAFeatures() {
        // Game mode is read now and EQ 500 ms later, on a Timer thread rather than the main
        // thread; the timer then ends its thread.
        managerLorvevelEvent(LorvevelOtherMgr.GET_GAME, -1)
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                managerLorvevelEvent(LorvevelOtherMgr.GET_EQ, -1)
                timer.cancel()
            }
        }, 500)
    }

    /**
     * State 0 is taken as success; any other state triggers a fresh read so the switch reflects
     * the device.
     */
    override fun setGameLorvevel(state: Int) {
        when (state) {
            0 -> {
            }
            else -> {
                managerLorvevelEvent(LorvevelOtherMgr.GET_GAME, -1)
            }
        }
    }

    /**
     * A state-0 reply's first payload byte decides the game switch: nonzero means on. An empty
     * payload throws, is caught, and leaves the switch unchanged.
     */
    override fun getGameLorvevel(payload: ByteArray, state: Int) {
        when (state) {
            0 -> {
                try {
                    val gameState = payload[0]
                    beans[1].isOpen =  gameState.toInt() != 0
                    adapter?.notifyDataSetChanged()
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
            else -> {}
        }
    }

    override fun setEQLorvevel(state: Int) {
        when (state) {
            0 -> {
            }
            else -> {
                managerLorvevelEvent(LorvevelOtherMgr.GET_EQ, -1)
            }
        }
    }

    /**
     * Same handling as for game mode, but the result goes to the row 0 EQ bean.
     */
    override fun getEQLorvevel(payload: ByteArray, state: Int) {
        when (state) {
            0 -> {
                try {
                    val gameState = payload[0]
                    beans[0].isOpen =  gameState.toInt() != 0
                    adapter?.notifyDataSetChanged()
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
            else -> {
            }
        }
    }

    // info: 1 read game mode, 2 set game mode, 3 read EQ, 4 set EQ
    private fun managerLorvevelEvent(info: Int, position: Int) {
        // The position value becomes the single payload byte for set requests; get requests pass
        // -1, which is not used.
        try{
            mService?.let {
                if (it.connectionState == BluetoothProfile.STATE_CONNECTED && it.isGaiaReady) {
                    when (info) {
                        LorvevelOtherMgr.GET_GAME -> {
                            lorvevelOtherMgr?.sendLorvevelRequest(LorvevelOtherMgr.GET_GAME)
                        }
                        LorvevelOtherMgr.SET_GAME -> {
                            lorvevelOtherMgr?.sendLorvevelRequest(LorvevelOtherMgr.SET_GAME, byteArrayOf(position.toByte()))
                        }
                        LorvevelOtherMgr.GET_EQ -> {
                            lorvevelOtherMgr?.sendLorvevelRequest(LorvevelOtherMgr.GET_EQ)
                        }
                        LorvevelOtherMgr.SET_EQ -> {
                            lorvevelOtherMgr?.sendLorvevelRequest(LorvevelOtherMgr.SET_EQ, byteArrayOf(position.toByte()))
                        }
                    }
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
}
