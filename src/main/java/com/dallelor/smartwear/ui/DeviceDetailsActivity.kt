/*
 * Runs the device screen for one connected Bluetooth device: two tabs, plus a progress dialog that
 * stays up until the first device state has arrived. onServiceConnected picks a set of protocol
 * managers from devType. handleMessageFromService passes incoming packets to those managers, and
 * they send requests back through sendGAIAPacket and sendLorvevelData. Their listener callbacks
 * push values into the equipments fragment and set the isGet* flags. A one-second timer checks
 * those flags, together with isConnected and isAreaChecked from the area view model, and either
 * closes the dialog or finishes the activity. The request helpers send nothing unless the service
 * is connected and GAIA is ready.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.next.easynavigation.view.EasyNavigationBar
import com.dallelor.eqlibrary.models.equalizer.gatt.GATTServices
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bluetooth.ANCGaiaManager
import com.dallelor.smartwear.bluetooth.BatteryUtil
import com.dallelor.smartwear.bluetooth.DevType
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.bluetooth.InfoGaiaManager
import com.dallelor.smartwear.bluetooth.lorvevel.LorvevelANCMgr
import com.dallelor.smartwear.bluetooth.lorvevel.LorvevelDataMgr
import com.dallelor.smartwear.bluetooth.lorvevel.LorvevelInfoMgr
import com.dallelor.smartwear.bluetooth.lorvevel.LorvevelOtherMgr
import com.dallelor.smartwear.bluetooth.t7p.T7PInfoMgr
import com.dallelor.smartwear.ui.fragment.EquipmentsFragment
import com.dallelor.smartwear.ui.fragment.MineFragment
import com.dallelor.smartwear.utils.DigitalTrans
import com.dallelor.smartwear.utils.GlobalUtil
import com.dallelor.smartwear.utils.checkDevType
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.getDevType
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.setIsUpdate
import com.dallelor.smartwear.utils.setStatusbarTrance
import com.dallelor.smartwear.utils.showDialogOKNotCancel2
import com.dallelor.smartwear.utils.showToastLong
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.view.ProgressDialogFragment
import com.dallelor.smartwear.viewmodel.DeviceAreaViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class DeviceDetailsActivity : ServiceActivity(), View.OnClickListener, ANCGaiaManager.MainGaiaManagerListener,
    LorvevelDataMgr.SendListener, LorvevelDataMgr.HandleCallBackListener,
    InfoGaiaManager.GaiaManagerListener, LorvevelInfoMgr.SendListener, LorvevelInfoMgr.HandleCallBackListener,
    LorvevelANCMgr.SendListener,LorvevelANCMgr.HandleCallBackListener, LorvevelOtherMgr.SendListener, LorvevelOtherMgr.HandleCallBackListener,
    T7PInfoMgr.SendListener, T7PInfoMgr.HandleCallBackListener {

    /**
     * Holds the two tab fragments in tab order; its order has to match tabText and the two icon
     * arrays, index by index.
     */
    lateinit var mList: ArrayList<Fragment>
    /**
     * Gets its localized titles in initNavigationBar; index i pairs with normalIcon[i] and
     * selectIcon[i].
     */
    var tabText = Array(2) { "" }
    val normalIcon = intArrayOf(
        R.mipmap.ic_equipments_nor,
        R.mipmap.ic_mine_nor
    )
    val selectIcon = intArrayOf(
        R.mipmap.ic_equipments_sel,
        R.mipmap.ic_mine_sel
    )
    /**
     * Most device callbacks write into this fragment through !!, so it has to be created in
     * initNavigationBar, which onCreate calls, before a reply that uses it arrives.
     */
    private var equipmentsFragment: EquipmentsFragment? = null
    private var mineFragment: MineFragment? = null
    /**
     * Device passed in the "bean" intent extra; getGAIAFeatures derives devType from its name. It
     * stays null if the extra is missing or is not a BluetoothBean.
     */
    private var bean: BluetoothBean? = null
    /**
     * onServiceConnected creates only the managers that match devType; the rest stay null, so the
     * ?. calls that hand each packet to every manager skip them.
     */
    private var mInfoGaiaManager: InfoGaiaManager? = null
    private var lorvevelManager: LorvevelDataMgr? = null
    private var lorvevelInfoManager: LorvevelInfoMgr? = null
    private var lorvevelANCManager: LorvevelANCMgr? = null
    private var lorvevelOtherMgr: LorvevelOtherMgr? = null
    private var mGaiaManager: ANCGaiaManager? = null
    private var t7PInfoManager: T7PInfoMgr? = null
    /**
     * Set by whichever version callback the device family triggers, and set to "0" when info code
     * 2 is reported as unsupported; only this class can write it.
     */
    var  APIVersion: String? = null
        private set
    /**
     * Once true, updateAncView ignores further ANC replies.
     */
    private var isBack = false
    private var progressDialogFragment: ProgressDialogFragment? = null
    /**
     * Becomes true on either an area result or an area error. Together with isConnected it gates
     * getANCModel, and it is part of the progress check.
     */
    private var isAreaChecked = false
    /**
     * Set on STATE_CONNECTED and also by any ANC reply in updateAncView; nothing in this class
     * sets it back to false.
     */
    private var isConnected = false
    /**
     * Progress-polling timer started in onCreate; timerCancel stops it and clears the reference.
     */
    private var timer: Timer? = null
    /**
     * First read from stored settings in initData, then recomputed from the device name in
     * getGAIAFeatures. Its value chooses both the managers and the request sequence.
     */
    private var devType = DevType.unknown
    /**
     * Each of these flags is set by the callback for its reply and never cleared, so the progress
     * check passes once every reply has been seen at least once.
     */
    private var isGetANC = false
    private var isGetListenMode = false
    private var isGetBattery = false
    private var isGetTouch = false
    private var isGetGame = false
    private var isGetEqMode = false
    /**
     * Set when the screen behind request code 153 returns result 1. The next disconnect is then
     * consumed without opening MainActivity, and the flag resets.
     */
    private var isT10MUpdateBack = false

    /**
     * Dialog shown when the area result rejects the device; onDestroy dismisses it so it does not
     * outlive the activity window.
     */
    private var areaDialog: AlertDialog? = null

    /**
     * Created on first use, which is observeDeviceArea during onCreate; the factory passes the
     * Application to the view model.
     */
    private val viewModel: DeviceAreaViewModel by lazy {
        val factory = DeviceAreaViewModel.Factory(application)
        ViewModelProvider(this, factory)[DeviceAreaViewModel::class.java]
    }

    /**
     * The order matters. initData sets devType and the pre-set flags before the timer starts
     * reading them, and initNavigationBar creates equipmentsFragment before the observers or any
     * device callback can reach it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_details)

        setStatusbarTrance(window, false)
        initData()
        initNavigationBar()
        observeDeviceArea()

        showProgress()
        timerTaskRefreshProgressBar()
    }

    /**
     * runBlocking blocks the main thread until the getDevType flow emits its first value, so
     * devType is set by the time initData returns.
     */
    private fun initData(){
        try {
            // A missing extra leaves bean null. A value of another type throws ClassCastException,
            // which the catch logs, and bean also stays null.
            val obj = intent.getSerializableExtra("bean")
            if (obj != null) {
                bean = obj as BluetoothBean
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        runBlocking {
            devType = applicationContext.getDevType().first()
            // Mark the values this device type never reports as already received
            if (devType == 1 || devType == 6) {
                isGetEqMode = true
                isGetGame = true
                isGetTouch = true
            }
            else if (devType == 10){
                isGetANC = true
                isGetListenMode = true
                isGetTouch = true
            }
        }
    }

    /**
     * Creates both fragments and keeps references to them so callbacks can reach the equipments
     * tab; the navigation bar attaches them through supportFragmentManager.
     */
    private fun initNavigationBar(){
        tabText= arrayOf(
            getString(R.string.device), getString(R.string.mine)
        )
        equipmentsFragment = EquipmentsFragment()
        mineFragment = MineFragment()
        mList = ArrayList()
        mList.add(equipmentsFragment!!)
        mList.add(mineFragment!!)
        findViewById<EasyNavigationBar>(R.id.easy_bars).titleItems(tabText)
            .fragmentList(mList)
            .fragmentManager(supportFragmentManager)
            .normalIconItems(normalIcon)
            .selectIconItems(selectIcon)
            .canScroll(false)
            .mode(0)
            .normalTextColor(Color.parseColor("#666666"))
            .selectTextColor(Color.parseColor("#FFFFFF"))
            .navigationBackground(Color.parseColor("#000000"))
            .tabTextSize(14)
            .tabTextTop(3)
            .lineHeight(0)
            .build()
    }

    override fun onClick(v: View?) {
        v?.apply {
            if (isSingleClick(id)) {
                return
            }
        }
    }

    /**
     * onPause stops the managers' battery and ANC queries, so they are requested again here.
     * Without a bound service only getANCModel runs, and it checks its own flags.
     */
    override fun onResume() {
        super.onResume()
        if (mService != null) {
            getGAIAFeatures()
        }
        getANCModel()
    }

    /**
     * Stops the battery and ANC queries the managers run and resets BatteryUtil's stored values
     * while the screen is hidden.
     */
    override fun onPause() {
        super.onPause()
        mInfoGaiaManager?.stopGetBattery()
        lorvevelInfoManager?.stopGetBattery()
        mGaiaManager?.stopGetANCModel()
        lorvevelManager?.stopGetANCModel()
        BatteryUtil.resetBatteryValue()
        t7PInfoManager?.stopGetBattery()
    }

    /**
     * Cancels the progress timer so its thread no longer calls dismissProgress or finish after the
     * activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        areaDialog?.dismiss()
        dismissProgress()
        timerCancel()
    }

    /**
     * isBack is set before going back so that ANC replies arriving during teardown leave the
     * fragment alone.
     */
    override fun onBackPressed() {
        isBack = true
        super.onBackPressed()
    }

    /**
     * With result 1 the link is dropped and reconnected, and isT10MUpdateBack is set first so that
     * this disconnect does not launch MainActivity. For request code 153 the activity goes back
     * whatever the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 153) {
            try {
                if (mService != null && resultCode == 1) {
                    isT10MUpdateBack = true
                    setIsUpdate(false)
                    mService.disconnectDevice()
                    mService.reconnectToDevice()
                }
                onBackPressed()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Dispatches service messages by what. A packet is offered to every manager of its protocol;
     * managers not created for this devType are null and are skipped.
     */
    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            // GAIA packet received
            GaiaLinkService.MESSAGE_GAIA_PACKET -> {
                val data = msg.obj as ByteArray
                mInfoGaiaManager?.onReceiveGAIAPacket(data)
                mGaiaManager?.onReceiveGAIAPacket(data)
                t7PInfoManager?.onReceiveData(data)
            }
            // connection state changed
            GaiaLinkService.MESSAGE_CONNECTION_STATE -> refreshConnectionState(msg.obj as Int, true)
            // supported GATT services
            2 -> {
                val services = msg.obj as GATTServices
                if (!services.gattServiceGaia.isSupported) {
                    displayLongToast(R.string.toast_gaia_not_supported)
                }
            }
            // GAIA ready
            GaiaLinkService.MESSAGE_GAIA_READY -> {
                getGAIAFeatures()
                getANCModel()
                e("GAIA_READY", "GAIA_READY")
            }
            // Lorvevel data received
            GaiaLinkService.MESSAGE_LORVEVEL_PACKET -> {
                val data = msg.obj as ByteArray
                lorvevelInfoManager?.onReceiveData(data)
                lorvevelManager?.onReceiveData(data)
                lorvevelANCManager?.onReceiveData(data)
                lorvevelOtherMgr?.onReceiveData(data)
            }
            // bond state changed
            GaiaLinkService.MESSAGE_BOND_STATE ->{
                // Any bond state other than BONDING or BONDED is reported as "BOND NONE".
                val status = msg.obj as Int
                val msgState = if (status == BluetoothDevice.BOND_BONDING){
                    "BONDING"
                }else if (status == BluetoothDevice.BOND_BONDED){
                    "BONDED"
                }else{
                    "BOND NONE"
                }
                showToastLong("Device is $msgState")
            }
        }
    }

    /**
     * STATE_CONNECTED marks the link as up. STATE_DISCONNECTED opens MainActivity unless it is the
     * disconnect requested after the update. Other states change nothing.
     */
    private fun refreshConnectionState(connectionState: Int, fromService: Boolean) {
        when (connectionState) {
            BluetoothAdapter.STATE_CONNECTED -> {
                isConnected = true
                // Only Lorvevel types 2 and 5 query their features on connect; the others do so when
                // GAIA becomes ready.
                if (devType == 2 || devType == 5) {
                    getGAIAFeatures()
                }
            }
            BluetoothAdapter.STATE_DISCONNECTED -> {
                if (isT10MUpdateBack){
                    isT10MUpdateBack = false
                    return
                }
                startActivity(Intent(this, MainActivity::class.java))
            }
        }
    }

    /**
     * Closes the progress dialog and leaves the screen when the connection attempt fails.
     */
    override fun connectFailed() {
        dismissProgress()
        onBackPressed()
    }

    /**
     * Creates the managers for the devType read in initData. Every branch then makes the same two
     * calls, so the branches differ only in which managers exist. Both calls send nothing until
     * the service is connected with GAIA ready, and getANCModel also waits for isConnected and
     * isAreaChecked.
     */
    override fun onServiceConnected() {
        when(devType){
            1, 6 -> {
                // Any transport value other than 1 is passed to the GAIA managers as 0.
                val gaiaTransport = if (transport == 1) 1 else 0
                mInfoGaiaManager = InfoGaiaManager(this,gaiaTransport,devType)
                mGaiaManager = ANCGaiaManager(this,gaiaTransport,devType)
                getGAIAFeatures()
                getANCModel()
            }
            2, 5 -> {
                lorvevelInfoManager = LorvevelInfoMgr(this, this)
                lorvevelManager = LorvevelDataMgr(this, this)
                lorvevelANCManager = LorvevelANCMgr(this, this)
                lorvevelOtherMgr = LorvevelOtherMgr(this, this)
                getGAIAFeatures()
                getANCModel()
            }
            10  ->{
                t7PInfoManager = T7PInfoMgr(this,this)
                getGAIAFeatures()
                getANCModel()
            }
            else->{
                getGAIAFeatures()
                getANCModel()
            }
        }

    }

    override fun onServiceDisconnected() {
    }

    /**
     * Requests the initial device state for the connected device type
     */
    private fun getGAIAFeatures() {
        // Calls made before the link is connected with GAIA ready are dropped. The
        // MESSAGE_GAIA_READY handler calls this again, so the initial requests still go out.
        if (mService != null && mService.connectionState == BluetoothGatt.STATE_CONNECTED
            && mService.isGaiaReady) {
            // Recomputing devType from the bean name here overrides the value from initData for
            // every later branch and callback. A null bean passes a null name to checkDevType.
            devType = checkDevType(bean?.name)
            if (devType == 2 || devType == 5) {
                lorvevelInfoManager?.sendLorvevelRequest(LorvevelInfoMgr.GET_BATTERY)

                // The second Lorvevel request is sent 300 ms later on a Timer thread, not back to
                // back with GET_BATTERY; the timer then ends its thread.
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        managerLorvevelEvent(LorvevelANCMgr.GET_TOUCH_TONE,-1)
                        timer.cancel()
                    }
                }, 300)
            } else if(devType == 10){
                // The four T7P requests go out back to back, without waiting for replies, unlike
                // the Lorvevel chain.
                t7PInfoManager?.sendLorvevelRequest(T7PInfoMgr.Information.GET_BATTERY)
                t7PInfoManager?.sendLorvevelRequest(T7PInfoMgr.Information.GET_FIRMWARE_VER)
                t7PInfoManager?.sendLorvevelRequest(T7PInfoMgr.Information.GET_GAME)
                t7PInfoManager?.sendLorvevelRequest(T7PInfoMgr.Information.GET_EQ)
            }
            else if (devType == 1 || devType == 6) {
                // Types 1 and 6 ask the GAIA managers for the API version, the battery and the ANC
                // loop.
                mInfoGaiaManager?.getInformation(InfoGaiaManager.Information.API_VERSION)
                mInfoGaiaManager?.getInformation(InfoGaiaManager.Information.BATTERY)
                managerAncEvent(ANCGaiaManager.Information.GET_ANC_LOOP)
            }
        }
    }

    /**
     * Both outcomes of the area lookup set isAreaChecked and retry the ANC model request, so a
     * failed lookup does not hold up the progress dialog. A result whose data is "0" also closes
     * the progress dialog and shows a hint; its OK sets GlobalUtil.isExit and goes back.
     */
    private fun observeDeviceArea(){
        viewModel.area.observe(this) {
            e("area", it.toString())
            isAreaChecked = true
            getANCModel()
            if (it.data == "0") {
                dismissProgress()
                areaDialog = showDialogOKNotCancel2(it.errorDetail ?: "", R.string.hint){
                    GlobalUtil.isExit = true
                    onBackPressed()
                }
            }

        }

        viewModel.error.observe(this){
            isAreaChecked = true
            getANCModel()
        }
    }

    /**
     * Called from resume, service connect, GAIA ready and both area observers. It sends only after
     * both the link and the area check are known, whichever of the two comes last.
     */
    private fun getANCModel(){
        if (isConnected && isAreaChecked){
            requestANCModel()
        }
    }

    /**
     * Only types 1 and 6 use this path; any running ANC model query on the GAIA manager is stopped
     * before a new one is requested.
     */
    private fun requestANCModel(){
        if (devType == 1 || devType == 6) {
            mGaiaManager?.stopGetANCModel()
            managerAncEvent(ANCGaiaManager.Information.GET_ANC_MODEL)
        }
    }

    /**
     * For SET_ANC_MODEL, currentMode is sent as a single byte, so 1 goes out as [0x01]. Any other
     * information value sends nothing.
     */
    fun managerLorvevelAnc(information: Int, currentMode: Int = 0) {
        if (mService != null && mService.connectionState == BluetoothGatt.STATE_CONNECTED
            && mService.isGaiaReady) {
            when (information) {
                LorvevelDataMgr.GET_ANC_MODEL -> {
                    lorvevelManager?.sendLorvevelRequest(LorvevelDataMgr.GET_ANC_MODEL)
                }
                LorvevelDataMgr.SET_ANC_MODEL -> {
                    lorvevelManager?.sendLorvevelRequest(LorvevelDataMgr.SET_ANC_MODEL,byteArrayOf(currentMode.toByte()))
                }
            }
        }
    }

    /**
     * currentMode defaults to -1, which toByte turns into 0xFF. Only the SET branches send it, so
     * only SET callers need to pass a real mode.
     */
    fun managerAncEvent(information: Int, currentMode: Int = -1) {
        if (mService != null && mService.connectionState == BluetoothGatt.STATE_CONNECTED
            && mService.isGaiaReady) {
            when (information) {
                ANCGaiaManager.Information.GET_ANC_MODEL -> {
                    mGaiaManager?.getANCInformation(ANCGaiaManager.Information.GET_ANC_MODEL)
                }
                ANCGaiaManager.Information.GET_ANC_LOOP -> {
                    mGaiaManager?.ancLoopHandler(ANCGaiaManager.Information.GET_ANC_LOOP,null)
                }
                ANCGaiaManager.Information.SET_ANC_LOOP -> {
                    mGaiaManager?.ancLoopHandler(ANCGaiaManager.Information.SET_ANC_LOOP,byteArrayOf(currentMode.toByte()))
                }
                ANCGaiaManager.Information.SET_ANC_MODEL->{
                    mGaiaManager?.setANCInformation(ANCGaiaManager.Information.SET_ANC_MODEL,byteArrayOf(currentMode.toByte()))
                }
            }
        }
    }

    /**
     * Transport for the GAIA managers: returns false when there is no service, and otherwise
     * whatever the service reports.
     */
    override fun sendGAIAPacket(packet: ByteArray?): Boolean {
        return mService?.sendGAIAPacket(packet) ?: false
    }

    /**
     * Only info code 2 is handled here; it records "0" as the API version.
     */
    override fun onInformationNotSupported(infoCode: Int) {
        when (infoCode) {
            2 -> {
                APIVersion = "0"
            }
        }
    }

    override fun onGetANCModel(payload: ByteArray?) {
        isGetANC = true
        updateAncView(payload)
    }

    /**
     * A non-zero status means the loop change was not applied. Re-reading the loop brings the
     * listening-mode view back in line, and a toast reports the failure.
     */
    override fun setANCLoop(packet: GaiaPacket) {
        if (packet.status != 0) {
            managerAncEvent(ANCGaiaManager.Information.GET_ANC_LOOP)
            showToastShort(getString(R.string.set_loop_failed))
        }
    }

    /**
     * The mode is the last byte of data, so the array must hold at least one byte. After the
     * fragment is updated, EQ is requested, which reaches the device only if a LorvevelOtherMgr
     * exists.
     */
    override fun getANCLoop(data: ByteArray) {
        val value = data[data.size - 1]
        isGetListenMode = true
        equipmentsFragment!!.getListeningMode(value.toInt())
        managerLorvevelEQGameEvent(LorvevelOtherMgr.GET_EQ,-1)
    }

    override fun onGetBatteryLevel(leftBattery: Int, rightBattery: Int) {
        isGetBattery = true
        changeBattery(leftBattery,rightBattery)
    }

    /**
     * For example, 1, 2 and 3 give "1.2.3".
     */
    override fun onGetAPIVersion(majorNumber: Int, minorNumber: Int, tinyNumber: Int) {
        APIVersion = "$majorNumber.$minorNumber.$tinyNumber"
        managerLorvevelEvent(LorvevelANCMgr.GET_TOUCH_TONE,-1)
        managerLorvevelAnc(LorvevelDataMgr.GET_ANC_MODEL)
    }

    override fun onGetAPIVersion(versionPart1: String) {
        APIVersion = versionPart1
    }

    /**
     * Each side is redrawn only when BatteryUtil.checkNeedChange allows it; the boolean picks left
     * (true) or right (false). Exceptions, including a null fragment, are caught and logged.
     */
    private fun changeBattery(leftBattery: Int, rightBattery: Int){
        try {
            if (BatteryUtil.checkNeedChange(leftBattery,true)){
                equipmentsFragment!!.setLeftBattery(leftBattery,resources.getDrawable(BatteryUtil.getDrawableId(true),null))
            }

            if (BatteryUtil.checkNeedChange(rightBattery,false)){
                equipmentsFragment!!.setRightBattery(rightBattery,resources.getDrawable(BatteryUtil.getDrawableId(false),null))
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Lorvevel payloads go through the same service send as GAIA packets; false means there is no
     * service.
     */
    override fun sendLorvevelData(payload: ByteArray?): Boolean {
        return mService?.sendGAIAPacket(payload)?:false
    }

    /**
     * The first three payload bytes are read as character codes, so bytes '1', '0', '2' give
     * "1.0.2". The ANC model is requested next whether or not a payload came, and status is not
     * checked.
     */
    override fun getFirmwareVerLorvevel(pkgValue: ByteArray?, status: Int) {
        if (pkgValue != null) {
            APIVersion =
                "${pkgValue[0].toInt().toChar()}.${pkgValue[1].toInt().toChar()}.${pkgValue[2].toInt().toChar()}"
        }
        managerLorvevelAnc(LorvevelDataMgr.GET_ANC_MODEL)
    }

    /**
     * Byte 0 is the left level and byte 1 the right; status is not checked here.
     */
    override fun getBatteryLorvevel(pkgValue: ByteArray?, status: Int) {
        if (pkgValue != null) {
            isGetBattery = true
            changeBattery(pkgValue[0].toInt(), pkgValue[1].toInt())
        }
    }

    override fun setANCModelLorvevel(status: Int) {
    }

    override fun getANCModelLorvevel(pkgValue: ByteArray?, status: Int) {
        isGetANC = true
        updateAncView(pkgValue)
    }

    /**
     * The last byte maps to the fragment's ANC code: 0x00 gives 1, 0x01 gives 0, 0xFF gives 2, and
     * anything else gives -5. For example, a payload ending in 0xFF reads as "ff", which
     * uppercases to "FF" and gives 2. A null payload still marks the link as connected but leaves
     * the view unchanged.
     */
    private fun updateAncView(pkgValue: ByteArray?) {
        try {
            if (isBack)
                return
            isConnected = true
            val curANC: Int
            if (pkgValue != null){
                when (intToHex(pkgValue[pkgValue.size - 1].toInt()).uppercase(Locale.ROOT)) {
                    "0" -> {
                        curANC = 1
                    }
                    "1" -> {
                        curANC = 0
                    }
                    "FF" -> {
                        curANC = 2
                    }
                    else -> curANC = -5
                }
                equipmentsFragment!!.getANCMode(curANC)
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Masking with 0xFF maps a negative byte back into 0-255, so byte -1 gives "ff" rather than
     * "ffffffff". There is no zero padding, so 0 gives "0", which is what updateAncView matches.
     */
    private fun intToHex(value: Int): String {  //0-255(h0-hFF)
        return Integer.toHexString(value and 0xFF)
    }

    /**
     * 管理Airoha 降噪模式
     * @param command Int
     */
    fun managerLorvevelEvent(command :Int,pos:Int) {
        // Requests are dropped unless the link is connected with GAIA ready. Exceptions from the
        // manager are caught and logged, including when this runs on the Timer thread started in
        // getGAIAFeatures.
        try {
            if (mService != null && mService.connectionState == BluetoothGatt.STATE_CONNECTED
                && mService.isGaiaReady) {
                when (command) {
                    LorvevelANCMgr.GET_LOOP -> {
                        lorvevelANCManager?.sendLorvevelRequest(LorvevelANCMgr.GET_LOOP)
                    }
                    LorvevelANCMgr.SET_LOOP -> {
                        // pos is sent as a single byte. GET_LOOP and GET_TOUCH_TONE ignore it, which is why
                        // callers pass -1.
                        lorvevelANCManager?.sendLorvevelRequest(LorvevelANCMgr.SET_LOOP,byteArrayOf(pos.toByte()))
                    }
                    LorvevelANCMgr.SET_TOUCH_TONE -> {
                        lorvevelANCManager?.sendLorvevelRequest(LorvevelANCMgr.SET_TOUCH_TONE,byteArrayOf(pos.toByte()))
                    }
                    LorvevelANCMgr.GET_TOUCH_TONE -> {
                        lorvevelANCManager?.sendLorvevelRequest(LorvevelANCMgr.GET_TOUCH_TONE)
                    }
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Same gating as managerLorvevelEvent. pos is sent as one byte only for SET_GAME and SET_EQ,
     * so the -1 that callers pass for the GET commands is never sent.
     */
    fun managerLorvevelEQGameEvent(command :Int,pos:Int) {
        try {
            if (mService != null && mService.connectionState == BluetoothGatt.STATE_CONNECTED
                && mService.isGaiaReady) {
                when (command) {
                    LorvevelOtherMgr.GET_GAME -> {
                        lorvevelOtherMgr?.sendLorvevelRequest(LorvevelOtherMgr.GET_GAME)
                    }
                    LorvevelOtherMgr.SET_GAME -> {
                        lorvevelOtherMgr?.sendLorvevelRequest(LorvevelOtherMgr.SET_GAME,byteArrayOf(pos.toByte()))
                    }
                    LorvevelOtherMgr.GET_EQ -> {
                        lorvevelOtherMgr?.sendLorvevelRequest(LorvevelOtherMgr.GET_EQ)
                    }
                    LorvevelOtherMgr.SET_EQ -> {
                        lorvevelOtherMgr?.sendLorvevelRequest(LorvevelOtherMgr.SET_EQ,byteArrayOf(pos.toByte()))
                    }
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Unlike getANCLoop, this path takes the mode from the first payload byte. A non-zero status
     * returns before the next link of the chain.
     */
    override fun getANCLoopLorvevel(payload: ByteArray, status: Int) {
        if (status != 0)
            return
        try {
            isGetListenMode = true
            val value = payload[0]
            equipmentsFragment!!.getListeningMode(value.toInt())
            managerLorvevelEQGameEvent(LorvevelOtherMgr.GET_EQ, -1)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * When a set is rejected, re-reading the loop sends the device's current value back to the
     * view through getANCLoopLorvevel.
     */
    override fun setANCLoopLorvevel(status: Int) {
        if (status != 0)
            managerLorvevelEvent(LorvevelANCMgr.GET_LOOP,-1)
    }

    /**
     * When a set is rejected, re-reading the touch tone lets getTouchToneLorvevel put the switch
     * back to the device's value.
     */
    override fun setTouchToneLorvevel(status: Int) {
        if (status != 0)
            managerLorvevelEvent(LorvevelANCMgr.GET_TOUCH_TONE,-1)
    }

    override fun getTouchToneLorvevel(payload: ByteArray, status: Int) {
        if (status != 0)
            return
        try {
            isGetTouch = true
            val value = payload[0]
            // If the fragment's view is not inflated yet, the !! throws and the catch logs it.
            // That also skips GET_LOOP, so the chain stops there.
            val v = equipmentsFragment!!.view?.findViewById<Switch>(R.id.touchSelected)!!
            // The switch is written only when the device value differs, with isCode set before the
            // write.
            if (v.isChecked != (value.toInt() != 0)) {
                equipmentsFragment!!.isCode = true
                equipmentsFragment!!.view?.findViewById<Switch>(R.id.touchSelected)!!.isChecked = value.toInt() != 0
                lorvevelManager?.stopGetANCModel()
            }
            // The Lorvevel queries run as a chain: each successful reply sends the next request
            // (touch tone -> ANC loop -> EQ -> game -> info request 1), so only one request is
            // pending at a time. A reply with a non-zero status breaks the chain.
            managerLorvevelEvent(LorvevelANCMgr.GET_LOOP,-1)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * When a set is rejected, the game setting is read back so getGameLorvevel can restore the
     * fragment's state.
     */
    override fun setGameLorvevel(status: Int) {
        if (status != 0)
            managerLorvevelEQGameEvent(LorvevelOtherMgr.GET_GAME,-1)
    }

    /**
     * A non-zero first byte means on. The firmware request is the last link of the chain, and its
     * reply in getFirmwareVerLorvevel asks for the ANC model.
     */
    override fun getGameLorvevel(payload: ByteArray, status: Int) {
        if (status != 0)
            return
        try {
            isGetGame = true
            val value = payload[0]
            equipmentsFragment!!.getGameMode(value.toInt() != 0)
            lorvevelInfoManager?.sendLorvevelRequest(LorvevelInfoMgr.GET_FIRMWARE_VER)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * When a set is rejected, the EQ setting is read back so getEQLorvevel can restore the
     * fragment's state.
     */
    override fun setEQLorvevel(status: Int) {
        if (status != 0)
            managerLorvevelEQGameEvent(LorvevelOtherMgr.GET_EQ,-1)
    }

    /**
     * A non-zero first byte is passed as true; the next link asks for the game setting.
     */
    override fun getEQLorvevel(payload: ByteArray, status: Int) {
        if (status != 0)
            return
        try {
            isGetEqMode = true
            val value = payload[0]
            equipmentsFragment!!.getEQMode(value.toInt() != 0)
            managerLorvevelEQGameEvent(LorvevelOtherMgr.GET_GAME,-1)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Runs every second, starting one second after onCreate, on the Timer thread rather than the
     * main thread. Once every flag holds, it dismisses the dialog and cancels itself. Otherwise
     * num counts failed checks, and on the 16th (about 16 s) the activity finishes. The timer then
     * keeps running until onDestroy calls timerCancel.
     */
    private fun timerTaskRefreshProgressBar(){
        try {
            var num = 0
            timer = Timer()
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    try {
                        if (isAreaChecked && isConnected && isGetBattery && isGetANC && isGetListenMode && isGetTouch && isGetGame && isGetEqMode) {
                            dismissProgress()
                            timerCancel()
                        } else {
                            num++
                            if (num > 15) {
                                finish()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }, 1000, 1000)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun timerCancel(){
        timer?.cancel()
        timer = null
    }

    /**
     * The dialog is created once and shown only if it is not already added, so repeated calls do
     * not stack dialogs.
     */
    private fun showProgress() {
        if (progressDialogFragment == null) {
            progressDialogFragment = ProgressDialogFragment()
        }
        if (null != progressDialogFragment && progressDialogFragment?.isAdded == false) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            progressDialogFragment?.show(fragmentTransaction, "")
        }
    }

    /**
     * Does nothing if the dialog was never created or is no longer added.
     */
    private fun dismissProgress() {
        if (null != progressDialogFragment && progressDialogFragment?.isAdded == true) {
            progressDialogFragment?.dismiss()
        }
    }

    /**
     * DigitalTrans turns the payload into a hex string and then back into text; the result becomes
     * APIVersion.
     */
    override fun getFirmwareVerInfo(payload: ByteArray?) {
        if (payload != null) APIVersion =
            DigitalTrans.hexStringToString(DigitalTrans.bytesToHexString(payload), 2)
    }

    /**
     * Byte 0 is the left level and byte 1 the right, as in getBatteryLorvevel.
     */
    override fun getBatteryInfo(payload: ByteArray?) {
        if (payload != null) {
            isGetBattery = true
            changeBattery(payload[0].toInt(), payload[1].toInt())
        }
    }

    /**
     * Only a first byte of exactly 1 turns the switch on; any other value turns it off.
     */
    override fun getGameInfo(payload: ByteArray?) {
        if (payload != null) {
            isGetGame = true
            val currentMode = (payload[0])
            equipmentsFragment!!.view?.findViewById<Switch>(R.id.selected_game_mode)!!.isChecked =
                currentMode.toInt() == 1 //true 开 false 关
        }
    }

    /**
     * value is truncated to one byte and sent with event as the T7P request code; unlike the
     * manager* helpers, this checks no connection state.
     */
    fun setGameSwitch(event: Int, value: Int) {
        t7PInfoManager?.sendLorvevelRequest(event, byteArrayOf(value.toByte()))
    }

    override fun setGameResultCallback(payload: ByteArray?) {
        if(payload != null){
            // 1 means the device accepted the change; otherwise revert the switch
            if (payload[0].toInt() != 1) {
                equipmentsFragment!!.view?.findViewById<Switch>(R.id.selected_game_mode)!!.isChecked =
                    !(equipmentsFragment!!.view?.findViewById<Switch>(R.id.selected_game_mode)!!).isChecked
            }
        }
    }

    /**
     * The fragment receives the raw mode number here, whereas the Lorvevel path passes only a
     * boolean.
     */
    override fun getEQResultCallback(payload: ByteArray?) {
        if (payload != null) {
            isGetEqMode = true
            val currentMode = (payload[0])
            equipmentsFragment!!.getT7PCurrentEQMode(currentMode.toInt())
        }
    }

    /**
     * value is truncated to one byte and sent with event as the T7P request code, with no
     * connection check.
     */
    fun setEQMode(event: Int, value: Int) {
        t7PInfoManager?.sendLorvevelRequest(event, byteArrayOf(value.toByte()))
    }

    override fun setEQResultCallback(payload: ByteArray?) {
        if(payload != null){
            // Any non-null reply, whatever it contains, triggers GET_EQ.
            t7PInfoManager?.sendLorvevelRequest(T7PInfoMgr.Information.GET_EQ)
        }
    }

    /**
     * The remaining listener callbacks have empty bodies, so these replies change nothing on this
     * screen.
     */
    override fun getConfigVersion(data: ByteArray?) {
    }

    override fun getFirmwareVersion(data: ByteArray?) {
    }

    override fun getTemp(data: ByteArray?) {
    }

    override fun onChargerConnected(isConnected: Boolean) {
    }

    override fun onGetANCGainValue(data: ByteArray?) {
    }

    override fun onGetKeyboardSet(data: ByteArray?) {
    }

    override fun setANCGainValue(data: ByteArray?) {
    }

    override fun setANCModel(data: ByteArray?) {
    }

    override fun setMuteFB(data: ByteArray?) {
    }

    override fun setMuteFF(data: ByteArray?) {
    }

    override fun writeANCGainValue(data: ByteArray?) {
    }
}
