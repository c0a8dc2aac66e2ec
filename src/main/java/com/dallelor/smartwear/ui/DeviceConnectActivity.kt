/*
 * Shows a connect screen that waits for a Bluetooth link and a device-area check, then reads and
 * sets the headset's ANC mode. onServiceConnected picks a manager by devType: LorvevelDataMgr for
 * 2 and 5, ANCGaiaManager for 1 and 6. Service messages pass received packets to that manager, and
 * its replies come back through onGetANCModel or getANCModelLorvevel into updateAncView.
 * getANCModel sends a request only once both isConnected and isAreaChecked are true, so the
 * connection message and the area result may arrive in either order. A one-second timer moves the
 * progress bar and leaves the screen on timeout, and the first ANC reply cancels it.
 */
package com.dallelor.smartwear.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.dallelor.eqlibrary.models.equalizer.gatt.GATTServices
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.ANCButtonAdapter
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bluetooth.ANCGaiaManager
import com.dallelor.smartwear.bluetooth.ANCGaiaManager.Information
import com.dallelor.smartwear.bluetooth.DevType
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.bluetooth.lorvevel.LorvevelDataMgr
import com.dallelor.smartwear.utils.GlobalUtil
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.getDevType
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.showDialogOKNotCancel2
import com.dallelor.smartwear.utils.showLogoImg
import com.dallelor.smartwear.utils.setStatusbarTrance
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.viewmodel.DeviceAreaViewModel
import kotlinx.android.synthetic.main.activity_device_connect.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Implements both managers' callback interfaces; most callbacks are empty because this screen only
 * uses ANC mode replies and connection failure.
 */
class DeviceConnectActivity : ServiceActivity(), View.OnClickListener,
    ANCGaiaManager.MainGaiaManagerListener, LorvevelDataMgr.SendListener,
    LorvevelDataMgr.HandleCallBackListener {

    private val TAG = "DeviceConnectActivity"
    /**
     * Once set, updateAncView ignores late replies, so a closing screen is not redrawn.
     */
    private var isBack = false;//是否点了返回键,关闭界面
    /**
     * Set by a connection-state message or by any ANC reply; gates the settings button,
     * getANCModel and the timer's timeout branch.
     */
    private var isConnected = false;//是否连接上
    /**
     * Set by either an area result or an area error, so a failed check still lets the ANC request
     * go ahead.
     */
    private var isAreaChecked = false;//是否采集过机型
    private var adapter: ANCButtonAdapter? = null
    /**
     * Mode byte for the device: list position 0 maps to 1, 1 to 0, 2 to 0xFF and anything else to
     * -1; updateAncView maps replies back the other way.
     */
    private var currentMode = -1
    private var bean: BluetoothBean? = null
    /**
     * Created in timerTaskRefreshProgressBar and cancelled by timerCancel, which both onDestroy
     * and updateAncView call.
     */
    private var timer: Timer? = null

    /**
     * Chooses which manager is created and which request path is used; values other than 1, 2, 5
     * and 6 create no manager, so no ANC request is sent.
     */
    private var devType = DevType.unknown
    /**
     * Created on first access, which is in observeDeviceArea during init.
     */
    private val viewModel : DeviceAreaViewModel by lazy{
        ViewModelProvider(this,DeviceAreaViewModel.Factory(application)).get(DeviceAreaViewModel::class.java)
    }
    /**
     * Kept so onDestroy can dismiss a dialog still showing.
     */
    private var areaDialog : AlertDialog? = null

    /**
     * At most one of the two managers is created in onServiceConnected; the other stays null, so
     * ?. calls on it do nothing.
     */
    private var mGaiaManager: ANCGaiaManager? = null//GAIA
    private var lorvevelManager: LorvevelDataMgr? = null//lorvevel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_connect)
        setStatusbarTrance(window, false)
        init()
    }

    private fun init() {
        // Blocks until the stored device type is read, so initTitle and the service connection
        // see it.
        runBlocking {
            // first() takes only the first emitted value, so later changes to the stored type are
            // not seen by this screen.
            devType = getDevType(this@DeviceConnectActivity.applicationContext).first()
        }
        initANCRv()
        initEvent()
        initTitle()
        // Started before any connection so the bar moves, and the timeout runs, even if nothing
        // arrives.
        timerTaskRefreshProgressBar()
        observeDeviceArea()
    }

    private fun initEvent() {
        backLeft.setOnClickListener(this)
        setBtn.setOnClickListener(this)
    }

    private fun initTitle() {
        try {
            val obj = intent.getSerializableExtra("bean")
            if (null != obj) {
                bean = obj as BluetoothBean
                bt_name.text = bean?.name ?: ""
            }
            showLogoImg(this, logo_conn, devType)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initANCRv() {
        adapter = ANCButtonAdapter(this)
        ancRecyclerV.adapter = adapter
        // Example: tapping position 2 selects it, sets currentMode to 0xFF and sends that byte;
        // for a devType outside 1, 2, 5 and 6 only the selection changes.
        adapter?.onItemClick = { pos ->
            adapter?.setSelected(pos)
            when(pos){
                0-> currentMode = 1
                1-> currentMode = 0
                2-> currentMode = 0xFF
                else ->currentMode = -1
            }

            when (devType) {
                2, 5 -> {
                    managerLorvevelAnc(LorvevelDataMgr.SET_ANC_MODEL)
                }
                1, 6 -> {
                    managerAncEvent(Information.SET_ANC_MODEL)
                }
            }
        }
    }

    override fun onClick(v: View?) {
        if (null != v && isSingleClick(v.id)) {
            when (v) {
                backLeft -> {
                    onBackPressed()
                }
                setBtn -> {
                    // Before the link is up the tap is ignored.
                    if (isConnected) {
                        val intent = Intent(this, BlueSettingActivity::class.java)
                        bean?.let { intent.putExtra("bean", it) }
                        startActivity(intent)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume asks again; getANCModel does nothing until both flags are set.
        getANCModel()
    }

    override fun onPause() {
        super.onPause()
        // Stops the managers' mode polling while paused; onResume requests again.
        mGaiaManager?.stopGetANCModel()
        lorvevelManager?.stopGetANCModel()
    }

    override fun onDestroy() {
        super.onDestroy()
        timerCancel()
        areaDialog?.dismiss()
    }

    override fun onBackPressed() {
        isBack = true
        super.onBackPressed()
    }

    /**
     * msg.obj is cast to the type each message kind is expected to carry.
     */
    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            // Connection state changed.
            GaiaLinkService.MESSAGE_CONNECTION_STATE -> {
                val state = msg.obj as Int
                refreshConnectionState(state)
            }
            GaiaLinkService.MESSAGE_BOND_STATE -> {}
            // GATT services have been parsed.
            2 -> {
                val gattServices = msg.obj as GATTServices
                if (!gattServices.gattServiceGaia.isSupported()) {
                    displayLongToast(R.string.toast_gaia_not_supported)
                }
            }
            // GAIA packet for the GAIA manager.
            GaiaLinkService.MESSAGE_GAIA_PACKET ->{
                val packet = msg.obj as ByteArray
                mGaiaManager?.onReceiveGAIAPacket(packet)
            }
            GaiaLinkService.MESSAGE_GAIA_READY -> {
                // GAIA becoming ready retries the request that managerAncEvent or
                // managerLorvevelAnc drops while isGaiaReady is false.
                getANCModel()
                e(
                    TAG,
                    "Handle a message from Bluetooth service: " + "GAIA_READY"
                )
            }
            5 -> {
                e(
                    TAG,
                    "Handle a message from Bluetooth service: " + "GATT_READY"
                )
            }
            GaiaLinkService.MESSAGE_GATT -> {
                e(
                    TAG,
                    "Handle a message from Bluetooth service: GATT_MESSAGE > ${msg.arg1}"
                )
            }
            // Data for the Lorvevel manager.
            GaiaLinkService.MESSAGE_LORVEVEL_PACKET ->{
                val packet = msg.obj as ByteArray
                lorvevelManager?.onReceiveData(packet)
            }

            else -> {
                e(
                    TAG,
                    "Handle a message from Bluetooth service: UNKNOWN MESSAGE: " + msg.what
                )
            }
        }
    }

    override fun sendGAIAPacket(packet: ByteArray?): Boolean {
        // Returns false when no service is bound.
        return mService != null && mService.sendGAIAPacket(packet)
    }

    override fun setANCModel(packet: ByteArray?) {

    }

    override fun onGetANCModel(packet: ByteArray?) {
        updateAncView(packet)
    }

    override fun onGetANCGainValue(packet: ByteArray?) {

    }

    override fun setANCGainValue(packet: ByteArray?) {

    }

    override fun writeANCGainValue(packet: ByteArray?) {

    }

    override fun setANCLoop(packet: GaiaPacket?) {

    }

    override fun getANCLoop(data: ByteArray) {

    }

    /**
     * Lorvevel data goes through the same sendGAIAPacket channel as GAIA packets.
     */
    override fun sendLorvevelData(bytes: ByteArray?):Boolean {
        return mService != null && mService.sendGAIAPacket(bytes)
    }

    override fun setANCModelLorvevel(state: Int) {

    }

    override fun getANCModelLorvevel(bytes: ByteArray?, state: Int) {
        updateAncView(bytes)
    }

    override fun getConfigVersion(packet: ByteArray?) {

    }

    override fun getFirmwareVersion(packet: ByteArray?) {

    }

    override fun getTemp(packet: ByteArray?) {

    }

    override fun setMuteFB(packet: ByteArray?) {

    }

    override fun setMuteFF(packet: ByteArray?) {

    }

    override fun onGetKeyboardSet(packet: ByteArray?) {
    }

    override fun onChargerConnected(state: Boolean) {

    }

    /**
     * Leaves through onBackPressed, which sets isBack so later replies are ignored.
     */
    override fun connectFailed() {
        onBackPressed()
    }

    override fun onServiceConnected() {

        when (devType) {
            2, 5 -> {
                lorvevelManager = LorvevelDataMgr(this, this)
                // Each branch calls getANCModel in case both flags were already set before the
                // service connected.
                getANCModel()
            }
            1, 6 -> {
                var type = 0;
                if (transport == 1) {
                    type = 1
                }
                mGaiaManager = ANCGaiaManager(this, type, devType)
                getANCModel()
            }
            else -> {
                getANCModel()
            }
        }
    }

    override fun onServiceDisconnected() {

    }

    /**
     * Other state values leave isConnected unchanged; it is never reset to false here.
     */
    private fun refreshConnectionState(state: Int) {
        if (state == 0) {// 设备断开连接，返回上一界面
            onBackPressed()
        } else if (state == 2) {// 连接成功，可以收发数据
            isConnected = true
        }
    }

    /**
     * 停止轮询并请求当前ANC模式
     */
    private fun getGAIAFeatures() {
        when(devType){
            2, 5 ->{
                // The Lorvevel request is sent 500 ms later on the calling thread's looper, after
                // polling is stopped.
                Handler().postDelayed({
                    lorvevelManager?.stopGetANCModel()
                    managerLorvevelAnc(LorvevelDataMgr.GET_ANC_MODEL)
                }, 500)
            }
            1, 6 ->{
                // The GAIA path sends at once, without the delay the Lorvevel path uses.
                mGaiaManager?.stopGetANCModel()
                managerAncEvent(Information.GET_ANC_MODEL)
            }
        }
    }

    /**
     * 发送Airoha ANC请求
     */
    private fun managerLorvevelAnc(information: Int) {
        // Requests are dropped unless the service is bound, in connection state 2 and GAIA-ready;
        // a GET is retried on the GAIA-ready message, but a SET from a tap is not.
        if (mService != null) {
            if (mService.connectionState == 2 && mService.isGaiaReady) {
                when (information) {
                    LorvevelDataMgr.GET_ANC_MODEL ->{
                        lorvevelManager?.sendLorvevelRequest(LorvevelDataMgr.GET_ANC_MODEL)
                    }
                    LorvevelDataMgr.SET_ANC_MODEL -> {
                        // toByte keeps the low byte, so both 0xFF and -1 are sent as the byte
                        // 0xFF.
                        lorvevelManager?.sendLorvevelRequest(LorvevelDataMgr.SET_ANC_MODEL, byteArrayOf(currentMode.toByte()))
                    }
                }
            }
        }
    }

    private fun managerAncEvent(information: Int) {

        if (mService != null) {

            if (mService.connectionState == 2 && mService.isGaiaReady) {
                when (information) {
                    Information.GET_ANC_MODEL -> {
                        mGaiaManager?.getANCInformation(Information.GET_ANC_MODEL)
                    }
                    Information.SET_ANC_MODEL -> {
                        mGaiaManager?.setANCInformation(Information.SET_ANC_MODEL, byteArrayOf(currentMode.toByte()))
                    }
                }
            }
        }
    }

    private fun intToHex(int: Int): String {
        // Masking keeps one unsigned byte, so -1 gives "ff" and 1 gives "1" with no leading zero;
        // updateAncView matches on these forms.
        return Integer.toHexString(int and 0xFF)
    }

    /**
     * 获取机型超时直接提示连接失败
     */
    private fun timerTaskRefreshProgressBar() {
        try {
            // Runs every second on the Timer's own thread after a one-second delay; timeout and
            // progress live in this task instance.
            val timerTask = object : TimerTask() {
                var timeout = 0
                var progress = 0
                override fun run() {
                    try {
                        if (isAreaChecked && isConnected) {//已采集机型且已连接，开始计算超时
                            // With both flags set, the condition first holds on the ninth tick,
                            // about nine seconds without a reply.
                            if (++timeout > 8) {//8秒后未采集成功直接弹出获取机型异常
                                backActivity()
                            }

                        } else {
                            // Worked example: progress reaches 80 after 8 ticks, then climbs by 1
                            // to 101 at tick 29, so tick 30 (about 30 s) cancels and leaves if the
                            // flags never both became true.
                            if (progress > 100) {
                                cancel()
                                backActivity()
                                return
                            }
                            progress += if (progress < 80) 10 else 1
                            // TimerTask runs off the UI thread, so the view update is posted to
                            // it.
                            runOnUiThread { conn_progressbar.progress = progress }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            timer = Timer()
            timer?.schedule(timerTask, 1000, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun timerCancel(){
        // Nulling the field makes later calls do nothing.
        timer?.cancel()
        timer = null
    }

    private fun backActivity() {
        // Called from the timer thread, so the toast and navigation are moved to the UI thread.
        runOnUiThread {
            showToastShort(this, getString(R.string.connect_failed))
            onBackPressed()
        }
    }

    private fun updateAncView(bytes: ByteArray?) {
        try {
            if (isBack) return
            // Any ANC reply counts as proof of connection and stops the timeout.
            isConnected = true
            timerCancel()

            if (conn_progressbar.isShown) {
                conn_progressbar.hide()
            }
            ancRecyclerV.visibility = View.VISIBLE
            if (null != bytes) {
                // Only the last byte is read; for example 0xFF gives "FF" and position 2, 0x01
                // gives "1" and position 0.
                val mode = intToHex(bytes[bytes.size - 1].toInt()).uppercase(Locale.ROOT)

                // Any other byte gives -5, which is passed to setSelected as is.
                var pos = when(mode){
                    "FF" -> 2
                    "1" -> 0
                    "0" -> 1
                    else -> -5
                }

                adapter?.setSelected(pos)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * 监听机型区域检查结果
     */
    private fun observeDeviceArea() {
        // Every area result marks the check done, even a failing one; data "0" also shows a dialog
        // whose confirm sets GlobalUtil.isExit and leaves.
        viewModel.area.observe(this) {
            e("area",it.toString())
            isAreaChecked = true
            getANCModel()
            if (it.data == "0") {
                areaDialog = showDialogOKNotCancel2(this, it.errorDetail?:"",R.string.hint){
                    GlobalUtil.isExit = true
                    onBackPressed()
                }
            }
        }

        // An error counts as a finished check, so the screen does not wait for the timer.
        viewModel.error.observe(this){
            isAreaChecked = true
            getANCModel()
        }
    }

    private fun getANCModel() {
        // Called from onResume, the service callbacks and both observers; each call that finds
        // both flags true sends a new request.
        if (isConnected && isAreaChecked) {
            // Fills the bar once waiting is over; updateAncView hides it when a reply arrives.
            conn_progressbar.progress = 100
            getGAIAFeatures()
        }

    }
}
