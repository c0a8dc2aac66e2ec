/*
 * Runs the details screen for one earbud device. It reads the selected BluetoothBean from the
 * intent and connects to it through ConnManager. SettingManager and ListeningModeManager supply
 * battery and listening-mode data, and DeviceAreaViewModel checks whether the device may be used
 * in the current region. The three managers call back into this activity, which pushes ANC,
 * battery and listening-mode values into T11EquipmentsFragment on the UI thread. A progress dialog
 * stays up until a one-second Timer finds every readiness flag set, and the screen closes if that
 * never happens.
 */
package com.dallelor.smartwear.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.next.easynavigation.view.EasyNavigationBar
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bluetooth.BatteryUtil
import com.dallelor.smartwear.bluetooth.DevType
import com.dallelor.smartwear.bluetooth.realsil.ConnManager
import com.dallelor.smartwear.bluetooth.realsil.ListeningModeManager
import com.dallelor.smartwear.bluetooth.realsil.SettingManager
import com.dallelor.smartwear.ui.fragment.MineFragment
import com.dallelor.smartwear.ui.fragment.T11EquipmentsFragment
import com.dallelor.smartwear.utils.GlobalUtil
import com.dallelor.smartwear.utils.checkDevType
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.getDevType
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.showDialogOKNotCancel2
import com.dallelor.smartwear.view.ProgressDialogFragment
import com.dallelor.smartwear.viewmodel.DeviceAreaViewModel
import com.realsil.sdk.bbpro.equalizer.EqIndex
import com.realsil.sdk.bbpro.model.DeviceInfo
import com.realsil.sdk.bbpro.model.RwsInfo
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * T11 设备详情页
 */
class T11DeviceDetailsActivity : BaseActivity(), View.OnClickListener,
        ConnManager.ManagerListener,
        ListeningModeManager.ManagerListener,
        SettingManager.ManagerListener {

    private val eqNames: Array<String> by lazy {
        resources.getStringArray(R.array.eq_names)
    }

    private val list: MutableList<EqIndex> = Collections.synchronizedList(mutableListOf())

    private val viewModel: DeviceAreaViewModel by lazy {
        ViewModelProvider(
            this,
            DeviceAreaViewModel.Factory(application)
        )
            .get(DeviceAreaViewModel::class.java)
    }

    /**
     * Stays unknown until the coroutine in initData reads the stored type, so code running before
     * that sees DevType.unknown.
     */
    private var devType = DevType.unknown
    /**
     * 蓝牙管理类
     */
    private var rMgr: ConnManager? = null
    private var setMgr: SettingManager? = null
    private var modeMgr: ListeningModeManager? = null

    /**
     * 选中的蓝牙设备
     */
    private var bean: BluetoothBean? = null

    /**
     * 当前连接的设备的 sdk版本
     */
    private var APIVersion: String? = null
    /**
     * These readiness flags are polled by the progress timer. Each is set by the callback that
     * delivers its data, and the dialog closes only when all of them and the fragment's game and
     * EQ flags are true.
     */
    private var isAreaChecked = false
    private var isConnected = false
    private var isGetBattery = false
    private var isGetANC = false
    private var isGetListenMode = false
    /**
     * Set once back navigation has started, so rDisConnected does not navigate back a second time.
     */
    private var isBackPress = false
    private var timer: Timer? = null
    /**
     * Kept so onDestroy can dismiss the region dialog if it is still showing.
     */
    private var areaDialog: AlertDialog? = null
    private var progressDialogFragment: ProgressDialogFragment? = null

    override fun addView() = R.layout.activity_device_details

    /**
     * Each manager takes this activity as its listener and must exist before connectDevice runs.
     * initData must also run first, because connectDevice needs bean.
     */
    override fun initView() {
        rMgr = ConnManager(this, this)
        setMgr = SettingManager(this, this)
        modeMgr = ListeningModeManager(this, this)
        initData()
        initNavigationBar()
        connectDevice()
        observeDeviceArea()
        showProgress()
        timerTaskRefreshProgressBar()
    }

    override fun initBar() {

    }

    @SuppressLint("Recycle")
    private fun initData() {
        try {
            // If the extra is missing or the cast fails, bean stays null and connectDevice makes
            // no connection attempt.
            val extra = intent.getSerializableExtra("bean")
            if (null != extra) {
                bean = extra as BluetoothBean
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        lifecycleScope.launch {
            // first() suspends until the flow emits once, so the flags below are set some time
            // after initView returns.
            devType = getDevType(applicationContext).first()
            if (devType == 3 || devType == 9 ||
                    devType == 8) {//这几个型号不支持查询
                // Pre-setting these flags keeps the progress timer from waiting on replies for
                // these device types.
                isGetANC = true
                isGetListenMode = true
            }
        }
    }

    private fun initNavigationBar() {
        tabText = arrayOf(getString(R.string.device), getString(R.string.mine))
        equipmentsFragment = T11EquipmentsFragment()
        mineFragment = MineFragment()
        mList = arrayListOf()
        mList.add(equipmentsFragment!!)
        mList.add(mineFragment!!)
        // tabText, mList, normalIcon and selectIcon are matched by index: 0 is the device tab with
        // T11EquipmentsFragment and 1 is the mine tab.
        findViewById<EasyNavigationBar>(R.id.easy_bars).titleItems(tabText).navigationHeight(45).fragmentList(mList)
                .fragmentManager(supportFragmentManager).normalIconItems(normalIcon)
                .selectIconItems(selectIcon).canScroll(false).mode(0)
                .normalTextColor(Color.parseColor("#666666"))
                .selectTextColor(Color.parseColor("#FFFFFF")).navigationBackground(Color.parseColor("#000000")).tabTextSize(14).tabTextTop(3)
                .lineHeight(0).build()
    }

    private fun observeDeviceArea() {
        // Both an area result and an error mark the area check as done, so the progress timer is
        // not blocked on it. Only a result whose data is "0" stops the flow with a dialog.
        viewModel.area.observe(this) {
            try {
                isAreaChecked = true
                if (it.data == "0") {//不能在该区域使用，提示用户不能在该国家地区使用该产品
                    dismissProgress()
                    areaDialog =
                            showDialogOKNotCancel2(this, it.errorDetail ?: "", R.string.hint) {
                                // Confirming the dialog sets the global exit flag before
                                // navigating back.
                                GlobalUtil.isExit = true
                                onBackPressed()
                            }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        viewModel.error.observe(this) {
            isAreaChecked = true
        }
    }

    private var equipmentsFragment: T11EquipmentsFragment? = null
    private var mineFragment: MineFragment? = null
    lateinit var mList: ArrayList<Fragment>
    var tabText = arrayOf("", "")
    val normalIcon = intArrayOf(
            R.mipmap.ic_equipments_nor,
            R.mipmap.ic_mine_nor
    )
    val selectIcon = intArrayOf(
            R.mipmap.ic_equipments_sel,
            R.mipmap.ic_mine_sel
    )

    override fun onClick(v: View?) {
        // Repeated clicks are filtered by isSingleClick, and no per-view action follows.
        if (v == null || !isSingleClick(v.id)) {
            return
        }
    }


    private fun connectDevice() {
        // A non-null result with a non-zero code counts as a failed connect and leaves the screen.
        // A null result, or a disabled adapter, leaves the progress timer to time out instead.
        mBtAdapter?.also { adapter ->
            if (adapter.isEnabled && bean != null) {
                adapter.getRemoteDevice(bean?.address)?.also { device ->
                    val result = rMgr?.connect(device)
                    if (null != result && result.code != 0) {
                        dismissProgress()
                        onBackPressed()
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The flag is set only after super returns, so a disconnect arriving during
        // super.onBackPressed still sees it as false.
        isBackPress = true
    }

    override fun onResume() {
        super.onResume()
        // Callbacks are registered before the listening-mode request and the battery request, so
        // their replies reach rListeningMode and mgrBatteryStatus.
        rMgr?.addCallback()
        setMgr?.addCallback()
        modeMgr?.addCallback()
        modeOperation(ListeningModeManager.LMC.GET_LISTENING_MODE)
        if (checkDevType(bean?.name) != 11 || checkDevType(bean?.name) != 12) {
            loadBattery()
        }
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onResume: the listeners and the pending battery runnable are removed, and
        // BatteryUtil's stored value is reset so the next reading is applied again.
        rMgr?.removeCallback()
        setMgr?.apply {
            removeCallback()
            removeBatteryRun()
        }
        modeMgr?.removeCallback()
        BatteryUtil.resetBatteryValue()
    }


    override fun onDestroy() {
        super.onDestroy()
        areaDialog?.dismiss()
        dismissProgress()
        timerCancel()
        // For these device types the connection is closed explicitly before the managers are
        // released. For any other type the managers are only dropped.
        when (checkDevType(bean?.name)) {
            4, 7,
            3, 8,
            9, 11, 12 -> {
                disconnect()
                rMgr = null
                setMgr = null
                modeMgr = null
            }
            else -> {
                rMgr = null
                setMgr = null
                modeMgr = null
            }
        }
    }

    private fun disconnect() {
        rMgr?.disconnect()
        setMgr?.disconnect()
    }

    private fun loadBattery() {
        setMgr?.getBattery()
    }

    //region 连接监听
    override fun rConnected() {
        isConnected = true
    }

    override fun rDisConnected() {
        // Manager callbacks may arrive off the main thread, so the back navigation is posted to
        // the UI thread.
        this@T11DeviceDetailsActivity.runOnUiThread {
            if (isBackPress) return@runOnUiThread
            onBackPressed()
        }
    }

    override fun rStateDataPrepared() {
        when (checkDevType(bean?.name)) {
            // For these device types, operation 5 is sent once the connection's state data is
            // ready.
            4, 7, 11, 12 -> operation(
                5
            )
        }
    }

    override fun rFailed() {
        operation(2)
    }

    override fun rRefreshView(deviceInfo: DeviceInfo?) {
        refreshANC(deviceInfo)
    }

    private fun refreshANC(deviceInfo: DeviceInfo?) {
        deviceInfo ?: return
        isGetANC = true
        // Pass-through is checked first, so a device reporting both APT and ANC enabled is shown
        // as pass-through (mode 0).
        if (deviceInfo.isAptEnabled) {
            updateAncView(false, true)
        } else if (deviceInfo.isAncEnabled) {
            updateAncView(true, false)
        } else {
            updateAncView(false, false)
        }
    }

    /**
     *
     * ANC模式改变
     * @param isAncState  是否开启ANC
     * @param isPassThrough 是否开启aptt
     */
    private fun updateAncView(isAncState: Boolean, isPassThrough: Boolean) {
        try {
            runOnUiThread {
                // Any ANC update also marks the device as connected for the progress timer.
                isConnected = true
                // Mode codes sent to the fragment: ANC on gives 1, pass-through gives 0, and
                // neither gives 2.
                equipmentsFragment!!.getANCMode(
                        if (isAncState) 1
                        else {
                            if (isPassThrough) 0
                            else 2
                        }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun operation(type: Int) {
        // Types 1 to 7 are passed unchanged. Anything else, for example 0 or 9, is sent as 0.
        rMgr?.operation(
                when (type) {
                    1 -> 1
                    2 -> 2
                    3 -> 3
                    4 -> 4
                    5 -> 5
                    6 -> 6
                    7 -> 7
                    else -> 0
                }
        )
    }

    private fun modeOperation(operation: Int) {
        modeMgr?.operation(operation)
    }
    //endregion

    //region SettingManager.ManagerListener
    override fun mgrDisConnected() {
        // Returns to MainActivity when the setting manager reports a disconnect.
        startIntent(MainActivity::class.java)
    }

    override fun mgrStatePrepared() {
        e("fun", "mgrStatePrepared")
        when (checkDevType(bean?.name)) {
            // Types 11 and 12 request the battery again once the setting manager is ready, because
            // the onResume request may have been sent before it was ready.
            11, 12 -> loadBattery()
        }
    }

    override fun mgrBatteryStatus(deviceInfo: DeviceInfo) {
        // The flag is set at once and the fragment update is posted to the UI thread.
        isGetBattery = true
        runOnUiThread {
            refresh(deviceInfo)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun refresh(deviceInfo: DeviceInfo) {
        // wrapperRwsInfo gives the left and right battery values that changeBattery needs.
        changeBattery(deviceInfo.wrapperRwsInfo())
    }

    @SuppressLint("UseCompatLoadingForDrawables", "SetTextI18n")
    private fun changeBattery(info: RwsInfo) {
        try {
            e("电量", info.toString())
            // Each side is updated only when BatteryUtil.checkNeedChange returns true for that
            // side: the flag is true for the left side and false for the right.
            if (BatteryUtil.checkNeedChange(info.leftBatteryValue, true)) equipmentsFragment!!.setLeftBattery(
                    info.leftBatteryValue,
                    resources.getDrawable(BatteryUtil.getDrawableId(true), null)
            )
            if (BatteryUtil.checkNeedChange(
                            info.rightBatteryValue,
                            false
                    )
            ) equipmentsFragment!!.setRightBattery(
                    info.rightBatteryValue,
                    resources.getDrawable(BatteryUtil.getDrawableId(false), null)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun rListeningMode(deviceInfo: DeviceInfo) {
        try {
            isGetListenMode = true
            // A listeningModeCycle of 2 selects position 0; any other value, such as 1 or 3,
            // selects position 1.
            val pos = if (deviceInfo.listeningModeCycle.toInt() == 2) 0 else 1//这个模式是01，0 单 ，1双
            runOnUiThread {
                equipmentsFragment!!.getListeningMode(pos)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    //endregion

    fun setListeningMode(listeningMode: Int) {
        // The position must be stored before SET_LISTENING_MODE sends it.
        modeMgr?.setPosition(listeningMode)
        modeOperation(ListeningModeManager.LMC.SET_LISTENING_MODE)
    }

    /**
     * The timer runs on its own background thread, so the flags are read there while the callbacks
     * write them on other threads.
     */
    private fun timerTaskRefreshProgressBar() {
        try {
            var timeout = 0
            timer = Timer()
            val timerTask: TimerTask = object : TimerTask() {
                override fun run() {
                    try {
                        if (isAreaChecked && isConnected && isGetBattery && isGetANC && isGetListenMode
                                && equipmentsFragment!!.isGetGame && equipmentsFragment!!.isGetEqMode) {
                            dismissProgress()
                            timerCancel()
                        } else {
                            timeout++
                            if (timeout > 15) {
                                // The seven flags are logged in the same order as the readiness
                                // check, with no separators.
                                e(
                                        "fail",
                                        "$isAreaChecked$isConnected$isGetBattery$isGetANC$isGetListenMode${equipmentsFragment!!.isGetGame}${equipmentsFragment!!.isGetEqMode}" +
                                                ""
                                )
                                finish()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // The task first runs after a 1000 ms delay and then every 1000 ms.
            timer?.schedule(timerTask, 1000, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun timerCancel() {
        // The timer is set to null after cancel, so a later call from onDestroy does nothing.
        timer?.cancel()
        timer = null
    }

    private fun showProgress() {
        // The existing dialog fragment is reused, and it is shown only if it is not already added,
        // so it is never added twice.
        if (progressDialogFragment == null) {
            progressDialogFragment = ProgressDialogFragment()
        }
        if (null != progressDialogFragment && !progressDialogFragment?.isAdded!!) {
            supportFragmentManager
                    .beginTransaction()
                    .let {
                        it.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        progressDialogFragment?.show(it, "")
                    }
        }
    }

    private fun dismissProgress() {
        // dismiss is called only while the dialog is added, so calls from several paths before or
        // after it shows do nothing extra.
        if (null != progressDialogFragment && progressDialogFragment?.isAdded!!) {
            progressDialogFragment?.dismiss()
        }
    }
}
