/*
 * Lets the user pick a firmware build by name and flash it through the Realsil SDK's SPP DFU
 * adapter. initBar reads the extras and launches a coroutine that waits for the stored device
 * type, then calls CheckVersionTaskTest with a path chosen from it and keeps the result in
 * beanTest. The adapter callback posts messages to MyHandler: one state connects to btBean, a
 * later one shows the current version and sets NewVersion directly. Tapping upgrade opens a sorted
 * list of firmware names and downloads the chosen file, whose completion sets the path and starts
 * OTA. After process state 258, needWaiting keeps the screen open for 20 seconds.
 */
package com.dallelor.smartwear.ui.realsil

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bean.VersionBean
import com.dallelor.smartwear.bean.VersionBeanTest
import com.dallelor.smartwear.bluetooth.lorvevel.updata.UpdateStep
import com.dallelor.smartwear.net.CheckVersionTaskTest
import com.dallelor.smartwear.net.DownloadCallback
import com.dallelor.smartwear.net.DownloadTask
import com.dallelor.smartwear.ui.BaseActivity
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.getDevType
import com.dallelor.smartwear.utils.isHant
import com.dallelor.smartwear.utils.language
import com.dallelor.smartwear.utils.sendEmptyToTarget
import com.dallelor.smartwear.utils.sendToTarget
import com.dallelor.smartwear.utils.showListDialog
import com.dallelor.smartwear.utils.showToastShort
import com.realsil.sdk.dfu.model.DfuConfig
import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.model.OtaDeviceInfo
import com.realsil.sdk.dfu.model.Throughput
import com.realsil.sdk.dfu.support.DfuHelperImpl
import com.realsil.sdk.dfu.utils.ConnectParams
import com.realsil.sdk.dfu.utils.DfuAdapter
import com.realsil.sdk.dfu.utils.SppDfuAdapter
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.activity_upgrade_software.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Message codes for MyHandler, which dispatches on msg.what alone, so each must stay distinct.
 */
private const val MSG_CONNECTING_DEVICE = 7

// ui处理
private const val MSG_OTA_START_FAILED = 1
private const val MSG_OTA_INIT_OK = 2
private const val MSG_OTA_PREPARED = 3
private const val MSG_OTA_PROGRESS_CHANGE = 4
private const val MSG_TARGET_INFO_CHANGED = 6
private const val DOWNLOADERRORS = 8
private const val DOWNLOADING = 9
private const val DOWNLOADED = 16
private const val UPDATE_PROGRESS = 17

class FirmwareUpdateTestActivity : BaseActivity(), DownloadCallback {
    /**
     * Filled asynchronously by checkVersion; until it arrives, tapping upgrade in NewVersion does
     * nothing.
     */
    private var beanTest: VersionBeanTest? = null

    internal var needWaiting = false
    internal var isOtaProcessing = false
    private lateinit var updateStep: UpdateStep
    private lateinit var mDfuConfig: DfuConfig
    private var mDfuAdapter: SppDfuAdapter? = null

    private var otaDeviceInfo: OtaDeviceInfo? = null
    private var btBean: BluetoothBean? = null
    private var versionBean: VersionBean? = null
    private lateinit var downTask: DownloadTask
    /**
     * Used until the first value from getDevType arrives; an unmatched value selects the
     * testT11CVersion path.
     */
    private var devType = 153
    private val handler by lazy { MyHandler(this) }

    override fun initBar() {

        intent?.let {
            versionBean = it.getSerializableExtra("versionBean") as VersionBean?
            btBean = it.getSerializableExtra("bean") as BluetoothBean?
        }

        // Runs in lifecycleScope, so it is cancelled with the activity. checkVersion runs only
        // after first() yields a device type.
        lifecycleScope.launch {
            devType = applicationContext.getDevType().first()
            checkVersion()
        }

    }

    override fun initView() {
        initEvent()
        initDfuAdapter()
        downTask = DownloadTask(this, this)
        updateStep = UpdateStep.LastVersion
        initUiByVersion()
    }

    private fun initDfuAdapter() {
        mDfuAdapter = SppDfuAdapter.getInstance(this)
        // Registers mDfuAdapterCallback; mDfuConfig is created right after and reads btBean's
        // address at that moment.
        mDfuAdapter?.apply {
            initialize(mDfuAdapterCallback)
        }
        initDfuConfig()
    }

    /**
     * Only onSuccess is handled, so a failed request leaves beanTest null. Types 4 and 7 pick
     * testT11Version, 8 and 9 pick testT6PVersion, and any other type picks testT11CVersion.
     */
    private fun checkVersion() {
        val task = CheckVersionTaskTest(this, object : CheckVersionTaskTest.CallbackListener {
            override fun onSuccess(bean: VersionBeanTest) {
                beanTest = bean
            }
        })
        val path = when (devType) {
            4, 7 -> "testT11Version"
            8, 9 -> "testT6PVersion"
            else -> "testT11CVersion"
        }
        task.checkVersion(path)
    }

    private fun initEvent() {
        upgradeBtn.setOnClickListener {
            when (updateStep) {
                UpdateStep.NewVersion -> beanTest?.let { bean ->
                    val nameList = bean.firmName
                    // sort() reorders firmName in place, so the index returned by the dialog
                    // refers to the same sorted order it showed.
                    nameList.sort()
                    showListDialog("选择需要更新的版本", nameList) { which ->
                        val url = bean.downLoadUrl + nameList[which]
                        e("现在下载", url)
                        downTask.downFile(url)
                    }
                }
                UpdateStep.Updating -> {
                    onBackPressed()
                }
                else -> {
                    showToastShort(getString(R.string.isNewVer))
                }
            }
        }

        backLeft.setOnClickListener { onBackPressed() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Abort and destroy release the SDK adapter; nulling it makes later mDfuAdapter?. calls
        // no-ops.
        mDfuAdapter?.abort()
        mDfuAdapter?.destroy()
        mDfuAdapter = null
    }

    override fun onBackPressed() {
        try {
            // While needWaiting is true, back and the Updating button both stay on this screen.
            if (needWaiting) {
                return
            }
            super.onBackPressed()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun connectRemoteDevice(devMac: String) {
        val builder = ConnectParams.Builder()
            .address(devMac)
            .reconnectTimes(3)
        // The outcome arrives later through onStateChanged.
        mDfuAdapter?.connectDevice(builder.build())
    }

    private class MyHandler(activity: FirmwareUpdateTestActivity) : Handler(Looper.getMainLooper()) {
        /**
         * A weak reference, so queued messages do not keep a finished activity alive; messages
         * after collection are dropped.
         */
        private val weakRf: WeakReference<FirmwareUpdateTestActivity> = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            val activity = weakRf.get()
            if (activity != null) {
                when (msg.what) {
                    MSG_OTA_INIT_OK -> {
                        activity.btBean?.let { activity.connectRemoteDevice(it.address) }
                    }
                    MSG_OTA_PREPARED -> {
                        // The work mode changes only while no OTA is running.
                        if (!activity.isOtaProcessing) {
                            activity.autoSelectWorkMode()
                        }
                        // Each prepared event moves the screen to NewVersion through
                        // setCurVersion.
                        activity.setCurVersion()
                    }
                    MSG_OTA_PROGRESS_CHANGE -> {
                        activity.progressChange(msg.obj as DfuProgressInfo)
                    }
                    DOWNLOADING -> {
                        activity.setUpgradeButton(activity.getString(R.string.downloading), false)
                    }
                    DOWNLOADED -> {
                        val filePath = msg.obj as String
                        // The path must be in mDfuConfig before startOta passes it to the adapter.
                        activity.setFilePath(filePath)
                        activity.startOta()
                        e("DOWNLOADED", filePath)
                    }
                    DOWNLOADERRORS -> {
                        activity.updateStep = UpdateStep.NewVersion
                        activity.initUiByVersion()
                        activity.showToastShort(activity.getString(R.string.download_err_hint))
                    }

                    UPDATE_PROGRESS -> {
                        activity.updateProcessValue(msg.obj as Float)
                    }
                }
            }
        }

    }

    private fun setFilePath(mFilePath: String) {
        mDfuConfig.filePath = mFilePath
    }

    /**
     * Protocol type comes from otaDeviceInfo once the device is prepared, otherwise 0.
     */
    private fun startOta() {
        otaDeviceInfo?.apply {
            mDfuConfig.protocolType = protocolType
        } ?: run {
            mDfuConfig.protocolType = 0
        }

        val b = mDfuAdapter?.startOtaProcess(mDfuConfig)
        // A null result means the adapter is gone, so nothing changes.
        if (b == null) {

        } else if (!b) {
            isOtaProcessing = false
            e("startOta", "startOtaProcess failed")
            updateStep = UpdateStep.NewVersion
            initUiByVersion()
        } else {
            isOtaProcessing = true
            updateStep = UpdateStep.Updating
            initUiByVersion()
        }
    }
    /**
     * Fixed settings for the next startOtaProcess; work mode, file path and protocol type are
     * filled in later.
     */
    private fun initDfuConfig() {
        mDfuConfig = DfuConfig()
        mDfuConfig.automaticActiveEnabled = true
        //如果开启电池检测，OTA前需保证手机电量和IC电量均高于最低电量阈值
        mDfuConfig.batteryCheckEnabled = true
        mDfuConfig.lowBatteryThreshold = 30
        mDfuConfig.fileIndicator = -1
        //要连接的BT信道类型
        mDfuConfig.channelType = 1
        //要连接的设备BT Address
        mDfuConfig.address = this.btBean?.address ?: ""
        mDfuConfig.maxPacketSize = 256
        mDfuConfig.breakpointResumeEnabled = false
        mDfuConfig.versionCheckEnabled = false
        mDfuConfig.icCheckEnabled = false
    }

    /**
     * Uses the first supported mode; a null or empty list falls back to work mode 0.
     */
    private fun autoSelectWorkMode() {
        val supportedModes = mDfuAdapter?.supportedModes
        if (supportedModes == null || supportedModes.isEmpty()) {
            changeWorkMode(0)
            return
        }
        val modeInfo = supportedModes[0]
        changeWorkMode(modeInfo.workmode)
    }

    private fun changeWorkMode(
        workMode: Int,
    ) {
        mDfuConfig.otaWorkMode = workMode
    }


    /**
     * Converts SDK callbacks into handler messages or state changes; the view updates it makes
     * directly are wrapped in try blocks.
     */
    private val mDfuAdapterCallback: DfuAdapter.DfuHelperCallback = object : DfuAdapter.DfuHelperCallback() {
        override fun onStateChanged(state: Int) {
            super.onStateChanged(state)
            when (state) {
                258 -> {
                    // Starts the connection to btBean through MyHandler.
                    sendEmptyToTarget(handler, MSG_OTA_INIT_OK)
                    e("onStateChanged", "STATE_INIT_OK  $state")
                }
                527 -> {
                    // Leads to reading the device version and, when idle, choosing the work mode.
                    sendEmptyToTarget(handler, MSG_OTA_PREPARED)
                }
                4097 -> {
                    e("onStateChanged", "STATE_DISCONNECTED $state")
                }
                else -> {
                    e("onStateChanged", "else $state")
                }
            }
        }


        override fun onProgressChanged(dfuProgressInfo: DfuProgressInfo?) {
            super.onProgressChanged(dfuProgressInfo)
            e("onProgressChanged", dfuProgressInfo.toString())
            // A null progress is dropped; the rest goes through the handler so the bar updates on
            // the main thread.
            dfuProgressInfo?.let {
                sendToTarget(handler, MSG_OTA_PROGRESS_CHANGE, dfuProgressInfo)
            }

        }

        override fun onProcessStateChanged(state: Int, throughput: Throughput?) {
            super.onProcessStateChanged(state, throughput)
            try {
                // Resolved only for the log lines; an exception here or from the button update is
                // caught below.
                val txt = getString(DfuHelperImpl.getStateResId(state))
                when (state) {
                    258 -> {
                        e("onProcessStateChanged", "$state $txt")
                        // needWaiting holds the screen. After 20000 ms the block clears both
                        // flags, shows the finish toast and leaves; needWaiting is reset before
                        // onBackPressed so back is not blocked.
                        needWaiting = true
                        refreshUpgradeBtn(getString(R.string.cancel), false)
                        handler.postDelayed({
                            isOtaProcessing = false
                            runOnUiThread {
                                showToastShort(getString(R.string.updateFinish))
                            }
                            needWaiting = false
                            onBackPressed()
                        }, 20000)
                    }
                    514, 521, 523 -> {
                        e("onProcessStateChanged", "$state $txt")
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(type: Int, code: Int) {
            try {
                // Any error sends the screen back to NewVersion so another build can be chosen.
                isOtaProcessing = false
                val desc =
                    DfuHelperImpl.parseError(this@FirmwareUpdateTestActivity, type, code)
                e("onError", "${Thread.currentThread().name}${desc}   $type ")

                updateStep = UpdateStep.NewVersion
                initUiByVersion()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * No version comparison is made: the current version is only displayed, and the screen always
     * offers the upgrade.
     */
    private fun setCurVersion() {
        otaDeviceInfo = mDfuAdapter?.otaDeviceInfo
        val appUiParamVer = otaDeviceInfo?.appUiParameterVersion?.formatedVersion
        val txt = getString(R.string.current_ver, appUiParamVer)
        current_version.text = String.format(txt)
        e("onStateChanged", "STATE_PREPARED  appUiParamVer:$appUiParamVer")

        updateStep = UpdateStep.NewVersion
        initUiByVersion()
    }

    private fun progressChange(dfuProgressInfo: DfuProgressInfo?) {
        if (dfuProgressInfo != null) {
            // totalProgress drives the bar. The file index is capped at maxFileCount: with 3
            // files, index 1 gives 2 and index 3 gives 3.
            updateProcessValue(dfuProgressInfo.totalProgress.toFloat())
            getString(
                    R.string.rtk_dfu_state_ota_send_file,
                    minOf(dfuProgressInfo.currentFileIndex + 1, dfuProgressInfo.maxFileCount),
                    dfuProgressInfo.maxFileCount
            )
        } else {
            updateProcessValue(-1f)
        }
    }

    private fun updateProcessValue(value: Float) {
        // The value is truncated to an int, so 42.9 shows as 42; -1 comes from a null progress.
        progressbar?.let {
            progressbar.progress = value.toInt()
        }
    }

    private fun initUiByVersion() {
        // All view updates are inside the try, so an exception only prints a trace and leaves the
        // rest of that branch undone.
        try {
            when (updateStep) {
                UpdateStep.NewVersion -> {
                    refreshUpgradeBtn(getString(R.string.upgrade), true)
                    versionHint.setTextColor(resources.getColor(R.color.textColorRed))
                    versionHint.text = getString(R.string.haveNewVer)
                    versionHint.visibility = View.VISIBLE
                    versionInfoLayout.visibility = View.VISIBLE
                    progressbar.visibility = View.GONE

                    // versionBean comes only from the intent here; without it the version, size
                    // and notes keep their previous text.
                    versionBean?.let {
                        versionTxt.text = it.version
                        sizeTxt.text = String.format(getString(R.string.file_size), it.size)
                        discTxt.text = getUpdateInfo()
                    }
                }
                UpdateStep.LastVersion -> {
                    // The up-to-date hint is shown with the upgrade button disabled.
                    refreshUpgradeBtn(getString(R.string.upgrade), false)
                    versionHint.setTextColor(resources.getColor(R.color.textColorTitle))
                    versionHint.text = getString(R.string.isNewVer)
                    versionHint.visibility = View.VISIBLE
                    versionInfoLayout.visibility = View.GONE
                    progressbar.visibility = View.GONE
                }
                UpdateStep.Updating -> {
                    //cancel waiting,canCancel
                    refreshUpgradeBtn(getString(R.string.cancel), false)
                    // Cancel becomes tappable only after 1500 ms, and only if the OTA is still
                    // running then.
                    handler.postDelayed({
                        run {
                            if (isOtaProcessing) {
                                refreshUpgradeBtn(getString(R.string.cancel), true)
                            }
                        }
                    }, 1500)
                    versionHint.visibility = View.INVISIBLE
                    progressbar.visibility = View.VISIBLE
                    updateProcessValue(0f)
                }
                else -> {
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Enabled and disabled differ in both text color and background.
     */
    private fun refreshUpgradeBtn(str: String, enable: Boolean) {
        upgradeBtn.text = str
        upgradeBtn.isEnabled = enable
        if (enable) {
            upgradeBtn.setTextColor(resources.getColor(R.color.textPrimary))
            upgradeBtn.setBackgroundResource(R.drawable.button_press_background)
        } else {
            upgradeBtn.setTextColor(resources.getColor(R.color.textColorTitle))
            upgradeBtn.setBackgroundResource(R.drawable.round_conner_grey_bg)
        }
    }


    /**
     * Used while downloading: grey button, hint hidden, progress bar reset to 0.
     */
    private fun setUpgradeButton(str: String, enable: Boolean) {
        try {
            upgradeBtn.text = str
            upgradeBtn.setTextColor(resources.getColor(R.color.textColorTitle))
            upgradeBtn.setBackgroundResource(R.drawable.round_conner_grey_bg)
            upgradeBtn.isEnabled = enable
            versionHint.visibility = View.INVISIBLE
            progressbar.visibility = View.VISIBLE
            updateProcessValue(0f)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Picks the note by the suffix of the app language, and zh also splits on isHant. There is no
     * pt branch, so pt falls to updateinfo; a null note or versionBean gives an empty string.
     */
    private fun getUpdateInfo(): String {
        val lang = this.language()
        versionBean?.let {
            return when {
                lang.endsWith("zh") -> if (isHant()) it.updateinfo_zh_Hant else it.updateinfo_zh
                lang.endsWith("fr") -> it.updateinfo_fr
                lang.endsWith("ja") -> it.updateinfo_ja
                lang.endsWith("ko") -> it.updateinfo_ko
                lang.endsWith("ru") -> it.updateinfo_ru
                lang.endsWith("es") -> it.updateinfo_es
                lang.endsWith("de") -> it.updateinfo_de
                else -> it.updateinfo
            } ?: ""
        }
        return ""
    }

    override fun addView(): Int {
        return R.layout.activity_upgrade_software
    }

    /**
     * Each download callback only posts to MyHandler, so UI work runs on the main thread whichever
     * thread calls it.
     */
    override fun downloadStart() {
        sendEmptyToTarget(handler, DOWNLOADING)
    }

    override fun downloadCompleted(filePath: String) {
        sendToTarget(handler, DOWNLOADED, filePath)
    }

    override fun downloadError(err: String) {
        sendEmptyToTarget(handler, DOWNLOADERRORS)
    }

    override fun downloadProgress(progress: Float) {
        sendToTarget(handler, UPDATE_PROGRESS, progress)
    }
}
