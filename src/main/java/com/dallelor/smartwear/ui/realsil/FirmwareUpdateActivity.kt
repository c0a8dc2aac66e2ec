/*
 * Upgrades a Bluetooth device's firmware through the Realsil SDK's SPP DFU adapter and a server
 * version check. The adapter callback posts handler messages. One state makes MyHandler connect to
 * btBean's address. A later state reads the device's current version and starts CheckVersionTask,
 * whose onSuccess sets updateStep by comparing that version with the server's. A confirmed tap on
 * upgrade downloads the file through DownloadTask; the download callbacks also pass through
 * MyHandler, which sets the file path and starts OTA. updateStep drives initUiByVersion, and
 * needWaiting blocks leaving the screen for 20 seconds after process state 258.
 */
package com.dallelor.smartwear.ui.realsil

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bean.VersionBean
import com.dallelor.smartwear.bluetooth.lorvevel.updata.UpdateStep
import com.dallelor.smartwear.net.CheckVersionTask
import com.dallelor.smartwear.net.DownloadCallback
import com.dallelor.smartwear.net.DownloadTask
import com.dallelor.smartwear.ui.BaseActivity
import com.dallelor.smartwear.utils.checkDevType
import com.dallelor.smartwear.utils.compareVersion
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.isHant
import com.dallelor.smartwear.utils.language
import com.dallelor.smartwear.utils.sendEmptyToTarget
import com.dallelor.smartwear.utils.sendToTarget
import com.dallelor.smartwear.utils.showDialog2Button
import com.dallelor.smartwear.utils.showToastShort
import com.realsil.sdk.dfu.model.DfuConfig
import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.model.OtaDeviceInfo
import com.realsil.sdk.dfu.model.Throughput
import com.realsil.sdk.dfu.support.DfuHelperImpl
import com.realsil.sdk.dfu.utils.ConnectParams
import com.realsil.sdk.dfu.utils.DfuAdapter
import com.realsil.sdk.dfu.utils.SppDfuAdapter
import kotlinx.android.synthetic.main.activity_upgrade_software.*
import java.lang.ref.WeakReference
import kotlin.math.min

// ui处理
private const val MSG_OTA_START_FAILED = 1
/**
 * Message codes for MyHandler, which dispatches on msg.what alone, so every value must stay
 * distinct.
 */
private const val MSG_OTA_INIT_OK = 2
private const val MSG_OTA_PREPARED = 3
private const val MSG_OTA_PROGRESS_CHANGE = 4
private const val MSG_TARGET_INFO_CHANGED = 6
private const val MSG_CONNECTING_DEVICE = 7
private const val DOWNLOADERRORS = 8
private const val DOWNLOADING = 9
private const val DOWNLOADED = 16
private const val UPDATE_PROGRESS = 17

class FirmwareUpdateActivity : BaseActivity(), CheckVersionTask.CallbackListener, DownloadCallback {

    /**
     * Created on first use and bound to the main looper, so SDK and download callbacks reach the
     * views through it on the UI thread.
     */
    private val handler: MyHandler by lazy { MyHandler(this) }

    /**
     * Starts from the intent extra and is replaced by the server result in onSuccess.
     */
    var versionBean: VersionBean? = null
    /**
     * Set true only when startOtaProcedure returns true; cleared by onError, a failed start, or
     * the delayed block after state 258. While true, MSG_OTA_PREPARED leaves the work mode alone.
     */
    var isOtaProcessing = false

    private var mDfuAdapter: SppDfuAdapter? = null

    private lateinit var mDfuConfig: DfuConfig
    private var btBean: BluetoothBean? = null

    /**
     * While true, onBackPressed returns without leaving, and the upgrade button in Updating does
     * nothing.
     */
    var needWaiting = false

    private var otaDeviceInfo: OtaDeviceInfo? = null
    private var appUiParamVer: String? = null
    lateinit var downTask: DownloadTask
    private lateinit var updateStep: UpdateStep

    /**
     * A missing bean extra leaves btBean null: MSG_OTA_INIT_OK then connects nothing, and the DFU
     * address becomes an empty string.
     */
    override fun initBar() {
        if (intent != null) {
            val beanIntent = intent.getSerializableExtra("bean")
            if (beanIntent != null) {
                btBean = beanIntent as BluetoothBean
            }
            versionBean = intent.getSerializableExtra("versionBean") as VersionBean?
        }
    }

    override fun addView(): Int {
        return R.layout.activity_upgrade_software
    }

    /**
     * updateStep and mDfuConfig are lateinit, so initDfuAdapter and the updateStep assignment must
     * come before anything that reads them, such as initUiByVersion.
     */
    override fun initView() {
        initEvent()
        initDfuAdapter()
        downTask = DownloadTask(this, this)
        updateStep = UpdateStep.LastVersion
        initUiByVersion()
    }

    private fun initDfuAdapter() {
        // The callback is registered before mDfuConfig exists; initDfuConfig reads btBean's
        // address at this moment.
        mDfuAdapter = SppDfuAdapter.getInstance(this)
        mDfuAdapter?.initialize(mDfuAdapterCallback)
        initDfuConfig()
    }


    private fun initEvent() {

        upgradeBtn.setOnClickListener {
            // NewVersion confirms, then downloads; Updating behaves like back; any other step only
            // shows the up-to-date toast.
            when (updateStep) {
                UpdateStep.NewVersion -> {
                    showDialog2Button(
                        this,
                        R.string.updateAsk,
                        R.string.upgrade_title
                    ) {
                        // With no versionBean, confirming does nothing.
                        versionBean?.let {
                            downTask.downFile(it.downUrl)
                        }
                    }
                }

                UpdateStep.Updating -> {
                    onBackPressed()
                }

                else -> {
                    showToastShort(this, getString(R.string.isNewVer))
                }
            }
        }


        backLeft.setOnClickListener { onBackPressed() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Abort and destroy release the SDK adapter; nulling it turns later mDfuAdapter?. calls
        // into no-ops.
        mDfuAdapter?.abort()
        mDfuAdapter?.destroy()
        mDfuAdapter = null
    }

    override fun onBackPressed() {
        try {
            // Exceptions from the base back handling are caught and printed, so back never crashes
            // the screen.
            if (needWaiting) {
                return
            }
            super.onBackPressed()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun connectRemoteDevice(devMac: String) {
        // The result is not returned; it arrives later through onStateChanged as adapter states.
        mDfuAdapter?.connectDevice(
            ConnectParams.Builder()
                .address(devMac)
                .reconnectTimes(3)
                .build()
        )
    }

    /**
     * Holds the fixed settings for the next startOtaProcedure. Work mode, file path and protocol
     * type are filled in later by autoSelectWorkMode, setFilePath and startOta.
     */
    private fun initDfuConfig() {
        mDfuConfig = DfuConfig()
        mDfuConfig.setAutomaticActiveEnabled(true)
        mDfuConfig.setBatteryCheckEnabled(true)
        //设置进入DFU升级状态时，电池电量最低阈值
        mDfuConfig.setLowBatteryThreshold(30)
        //设置待升级文件集合在列表中的索引
        mDfuConfig.setFileIndicator(-1)
        //设置升级时数据通道类型
        mDfuConfig.setChannelType(1)
        //设置目标设备地址
        mDfuConfig.setAddress(btBean?.address ?: "")
        //设置升级时可传输最大的数据量
        mDfuConfig.setMaxPacketSize(256)
        //设置断点续传开关
        mDfuConfig.setBreakpointResumeEnabled(false)
        //设置升级完成后的版本号比较开关
        mDfuConfig.setVersionCheckEnabled(false)
        //设置升级前的IC检测开关
        mDfuConfig.setIcCheckEnabled(false)
    }

    private fun autoSelectWorkMode() {
        // Uses the first supported mode; a null or empty list falls back to work mode 0.
        val supportedModes = mDfuAdapter?.supportedModes
        if (supportedModes.isNullOrEmpty()) {
            changeWorkMode(0)
        } else {
            changeWorkMode(supportedModes[0].workmode)
        }
    }

    private fun changeWorkMode(workMode: Int) {
        mDfuConfig.setOtaWorkMode(workMode)
    }

    private fun setFilePath(mFilePath: String) {
        mDfuConfig.setFilePath(mFilePath)
    }

    private fun startOta() {
        //判断OTA协议类型
        otaDeviceInfo?.let {
            // If MSG_OTA_PREPARED was never handled, otaDeviceInfo is null and protocol type 0 is
            // used.
            mDfuConfig.setProtocolType(it.protocolType)
        } ?: mDfuConfig.setProtocolType(0)
        val otaRet = mDfuAdapter?.startOtaProcedure(otaDeviceInfo, mDfuConfig)
        // A null result means the adapter is gone; neither isOtaProcessing nor updateStep changes.
        otaRet ?: return
        // false returns the screen to NewVersion so the user can retry; true switches to Updating.
        if (!otaRet) {
            isOtaProcessing = false
            showToastShort(this, "startOtaProcess failed")
            updateStep = UpdateStep.NewVersion
            initUiByVersion()
        } else {
            isOtaProcessing = true
            updateStep = UpdateStep.Updating
            initUiByVersion()
        }
    }

    private fun setCurVersion() {
        // Caches the device info that startOta later passes to the SDK with the config.
        otaDeviceInfo = mDfuAdapter?.otaDeviceInfo
        val appUiPramWrapper = otaDeviceInfo?.appUiParameterVersion
        appUiParamVer = appUiPramWrapper?.formatedVersion
        current_version.text = String.format(getString(R.string.current_ver, appUiParamVer))
        language(this)
        current_version.textSize = 18f
        e("onStateChanged", "STATE_PREPARED  appUiParamVer:$appUiParamVer")

        // Every prepared event triggers another server check with the version just read.
        chenckVersionTask(appUiParamVer)
    }

    private val mDfuAdapterCallback: DfuAdapter.DfuHelperCallback =
        object : DfuAdapter.DfuHelperCallback() {

            /**
             * 属性变更时的回调,这里的属性表示设备的属性
             *
             * @param state 设备的状态，监听的是这里的PREPARED状态
             */

            override fun onStateChanged(state: Int) {
                super.onStateChanged(state)

                when (state) {
                    // Only these states lead to work; 258 and 527 are handed to MyHandler instead
                    // of touching views from the callback.
                    258 -> {
                        sendEmptyToTarget(handler, MSG_OTA_INIT_OK)
                        e("onStateChanged", "STATE_INIT_OK")
                    }

                    4097 -> e("onStateChanged", "STATE_DISCONNECTED")

                    527 -> {
                        sendEmptyToTarget(handler, MSG_OTA_PREPARED)
                    }

                    else -> {
                        e("onStateChanged", "else")
                    }
                }

            }

            /**
             * 每次DFU状态变更时的回调，这里重点监听UPGRADE_COMPLETE，除此之外的其他状态都是为此服务
             * @param state 升级状态
             */
            override fun onProcessStateChanged(state: Int, throughput: Throughput?) {
                super.onProcessStateChanged(state, throughput)
                try {
                    // The state text is used only in the log lines below; any exception here,
                    // including from the button update, is caught and printed.
                    getString(DfuHelperImpl.getStateResId(state)).apply {
                        when (state) {
                            258 -> {
                                // needWaiting holds the user on this screen. After 20000 ms the
                                // block clears the flags, shows the finish toast and leaves
                                // through onBackPressed, which now passes because needWaiting was
                                // reset first.
                                needWaiting = true
                                refreshUpgradeBtn(getString(R.string.cancel), false)
                                handler.postDelayed({
                                    isOtaProcessing = false
                                    runOnUiThread {
                                        showToastShort(
                                            this@FirmwareUpdateActivity,
                                            getString(R.string.updateFinish)
                                        )
                                    }
                                    needWaiting = false
                                    onBackPressed()
                                }, (20000).toLong())
                            }

                            514 -> {
                                e("onProcessStateChanged", "$state $this")
                            }

                            521 -> {
                                e("onProcessStateChanged", "$state $this")
                            }

                            523 -> {
                                e("onProcessStateChanged", "$state $this")
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            /**
             * 升级过程中的进度变化
             * @param progressInfo 进度回调，这里主要是监听总进度的变化，在UI上显示升级状态
             */
            override fun onProgressChanged(progressInfo: DfuProgressInfo?) {
                super.onProgressChanged(progressInfo)
                e("onProgressChanged", progressInfo.toString())
                // A null progress is dropped; non-null progress goes through the handler so the
                // bar updates on the main thread.
                progressInfo?.let { sendToTarget(handler, MSG_OTA_PROGRESS_CHANGE, progressInfo) }
            }

            /**
             * 每当升级发生异常时的回调
             * @param type 升级错误类型/阶段
             * @param code 错误码
             */
            override fun onError(type: Int, code: Int) {
                // Any error resets the screen to NewVersion so the download and upgrade can be
                // started again.
                try {
                    isOtaProcessing = false
                    val errorMsg = DfuHelperImpl.parseError(this@FirmwareUpdateActivity, type, code)

                    e(
                        "onError",
                        Thread.currentThread().name + errorMsg + "   " + type + " "
                    )

                    updateStep = UpdateStep.NewVersion
                    initUiByVersion()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    /**
     * Maps checkDevType's result to the product id sent to the server; an unmatched type leaves
     * productId empty. A null version makes version!! throw, the catch prints it, and no check is
     * sent.
     */
    private fun chenckVersionTask(version: String?) {
        try {
            var productId = ""
            when (checkDevType(btBean?.name)) {
                2, 5 -> {
                    productId = "T10M"
                }

                3 -> {
                    productId = "T11C"
                }

                6, 7 -> {
                    productId = "T11P"
                }

                8 -> {
                    productId = "T6P"
                }

                1 -> {
                    productId = "T10"
                }

                11 -> {
                    productId = "T12"
                }

                9 -> {
                    productId = "T6CP"
                }

                4 -> {
                    productId = "T11"
                }
            }
            // The activity is the listener, so onSuccess above receives the result.
            val mCheckVersionTask = CheckVersionTask(this, this)
            mCheckVersionTask.checkVersionNew(productId, version!!)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun progressChange(progressInfo: DfuProgressInfo?) {
        progressInfo?.let {
            // totalProgress drives the bar. The file index is capped at maxFileCount: with 3
            // files, index 1 gives 2 and index 3 gives 3.
            updateProcessValue(it.totalProgress.toFloat())
            getString(
                R.string.rtk_dfu_state_ota_send_file,
                min(it.currentFileIndex + 1, it.maxFileCount),
                it.maxFileCount
            )
        } ?: updateProcessValue(-1f)
    }

    /**
     * The value is truncated to an int, so 42.9 shows as 42; -1 comes from a null progress.
     */
    private fun updateProcessValue(processValue: Float) {
        progressbar?.apply {
            progress = processValue.toInt()
        }
    }

    /**
     * All view updates are inside the try, so an exception only prints a trace and leaves the rest
     * of that branch undone.
     */
    private fun initUiByVersion() {

        try {
            when (updateStep) {
                UpdateStep.NewVersion -> {
                    refreshUpgradeBtn(getString(R.string.upgrade), true)
                    versionHint.setTextColor(resources.getColor(R.color.textColorRed))
                    versionHint.text = getString(R.string.haveNewVer)
                    versionHint.visibility = View.VISIBLE
                    versionInfoLayout.visibility = View.VISIBLE
                    progressbar.visibility = View.GONE

                    // Without versionBean, the version, size and notes keep their previous text.
                    versionBean ?: return

                    versionTxt.text = versionBean!!.version
                    val fileSize = versionBean!!.size
                    sizeTxt.text = String.format(getString(R.string.file_size), fileSize)
                    discTxt.text = getUpdateInfo()

                }

                UpdateStep.LastVersion -> {
                    // The button is styled as disabled, then re-enabled on the next line, so taps
                    // reach the up-to-date toast in initEvent.
                    refreshUpgradeBtn(getString(R.string.upgrade), false)
                    upgradeBtn.isEnabled = true
                    versionHint.setTextColor(resources.getColor(R.color.textColorTitle))
                    versionHint.text = getString(R.string.isNewVer)
                    versionHint.visibility = View.GONE
                    versionInfoLayout.visibility = View.GONE
                    progressbar.visibility = View.GONE
                }

                UpdateStep.Updating -> {
                    refreshUpgradeBtn(getString(R.string.cancel), false)
                    // Cancel becomes tappable only after 1500 ms, and only if the OTA is still
                    // running by then.
                    handler.postDelayed({
                        if (isOtaProcessing) {
                            refreshUpgradeBtn(getString(R.string.cancel), true)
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
     * Enabled and disabled share the text color and differ only in background.
     */
    private fun refreshUpgradeBtn(btnText: String, enable: Boolean) {
        upgradeBtn.text = btnText
        upgradeBtn.isEnabled = enable
        if (enable) {
            upgradeBtn.setTextColor(resources.getColor(R.color.textColorWhite100))
            upgradeBtn.setBackgroundResource(R.drawable.button_next_step_background)
        } else {
            upgradeBtn.setTextColor(resources.getColor(R.color.textColorWhite100))
            upgradeBtn.setBackgroundResource(R.drawable.login_button_bg)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setUpgradeButton(btnText: String, enable: Boolean) {
        try {
            upgradeBtn.text = btnText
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
     * Chooses the release note by the suffix of the app language; zh also splits on isHant.
     * Unmatched languages use updateinfo, and a null field or versionBean gives an empty string.
     */
    private fun getUpdateInfo(): String {
        val lang = language(this)
        return when {
            lang.endsWith("zh") -> {
                if (isHant(this)) {
                    versionBean?.updateinfo_zh_Hant ?: ""
                } else {
                    versionBean?.updateinfo_zh ?: ""
                }
            }

            lang.endsWith("fr") -> {
                versionBean?.updateinfo_fr ?: ""
            }

            lang.endsWith("ja") -> {
                versionBean?.updateinfo_ja ?: ""
            }

            lang.endsWith("ko") -> {
                versionBean?.updateinfo_ko ?: ""
            }

            lang.endsWith("ru") -> {
                versionBean?.updateinfo_ru ?: ""
            }

            lang.endsWith("es") -> {
                versionBean?.updateinfo_es ?: ""
            }

            lang.endsWith("de") -> {
                versionBean?.updateinfo_de ?: ""
            }

            lang.endsWith("pt") -> {
                versionBean?.updateinfo_pt ?: ""
            }

            else -> {
                versionBean?.updateinfo ?: ""
            }
        }
    }

    /**
     * Each download callback only posts to MyHandler, so the UI work runs on the main thread
     * whichever thread calls it.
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

    override fun onSuccess(bean: VersionBean) {
        versionBean = bean
        // compareVersion gets the device version from setCurVersion and the server version; its
        // result alone picks NewVersion or LastVersion.
        updateStep = if (compareVersion(appUiParamVer, bean.version)) {
            UpdateStep.NewVersion
        } else {
            UpdateStep.LastVersion
        }
        initUiByVersion()
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a finished activity alive;
     * messages arriving after it is collected are ignored.
     */
    private class MyHandler(activity: FirmwareUpdateActivity) : Handler(Looper.getMainLooper()) {

        private val weakRf: WeakReference<FirmwareUpdateActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val activity = weakRf.get()
            if (activity != null) {
                when (msg.what) {
                    MSG_OTA_INIT_OK -> {
                        activity.btBean?.let { activity.connectRemoteDevice(it.address) }
                    }

                    MSG_OTA_PREPARED -> {

                        // A prepared event during an upgrade keeps the current work mode.
                        if (!activity.isOtaProcessing) {
                            activity.autoSelectWorkMode()
                        }

                        activity.setCurVersion()
                    }

                    MSG_OTA_PROGRESS_CHANGE -> {
                        activity.progressChange(msg.obj as DfuProgressInfo)
                    }

                    DOWNLOADERRORS -> {
                        activity.updateStep = UpdateStep.NewVersion
                        activity.initUiByVersion()
                        showToastShort(activity, activity.getString(R.string.download_err_hint))
                    }

                    DOWNLOADING -> {
                        activity.setUpgradeButton(activity.getString(R.string.downloading), false)
                    }

                    DOWNLOADED -> {
                        val path = msg.obj as String
                        // The file path must be in mDfuConfig before startOta hands the config to
                        // the adapter.
                        activity.setFilePath(path)
                        //开始OTA
                        activity.startOta()
                        e("DOWNLOADED", path)
                    }

                    UPDATE_PROGRESS -> {
                        activity.updateProcessValue(msg.obj as Float)
                    }

                    else -> {
                    }
                }
            }
        }

    }

}
