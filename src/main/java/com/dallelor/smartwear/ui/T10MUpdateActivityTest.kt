/*
 * Runs a firmware upgrade for a left, right or paired device and shows its progress. onCreate
 * requests a list of test firmware versions and binds BluetoothServiceNew; myServiceConnection
 * then connects the service and registers a FOTA listener that shows the device's current version.
 * The user picks a side and confirms, and the service reconnects. When handleMessageFromService
 * sees the link come up with isStart set, it offers the version list, and DownloadTask fetches the
 * choice. The download callbacks go through MyHandler, which sorts the files into systemPath,
 * leftPath and rightPath and starts the transfer through LorvevelUpdateMgr. The manager takes
 * incoming packets from handleMessageFromService and sends packets through sendLorvevelData. The
 * mutable flags isStart, isCancel, isUpdating, isConnected and isFileSystem carry the run's state
 * between these callbacks.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import android.view.View

import com.lorvevel.libfota.Lorvevel1562FotaListener
import com.lorvevel.libfota.constant.FotaDualActionEnum
import com.lorvevel.libfota.constant.FotaDualInfo
import com.lorvevel.libfota.constant.FotaSingleActionEnum
import com.lorvevel.libfota.constant.FotaSingleInfo
import com.lorvevel.libbase.constant.AgentPartnerEnum
import com.lorvevel.libfota.LorvevelFotaExListener
import com.lorvevel.liblinker.model.SppLinkParam
import com.lorvevel.libfota.stage.FotaStage
import com.lorvevel.liblinker.host.HostStateListener
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.VersionBean
import com.dallelor.smartwear.bean.VersionBeanTest
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.bluetooth.lorvevel.LorvevelUpdateMgr
import com.dallelor.smartwear.bluetooth.lorvevel.Info.BluetoothServiceNew
import com.dallelor.smartwear.bluetooth.lorvevel.Info.DeviceInfoMgr
import com.dallelor.smartwear.bluetooth.lorvevel.updata.DeviceWhichOne
import com.dallelor.smartwear.bluetooth.lorvevel.updata.DownloadEnum
import com.dallelor.smartwear.bluetooth.lorvevel.updata.UpdateStep
import com.dallelor.smartwear.net.CheckVersionTaskTest
import com.dallelor.smartwear.net.DownloadCallback
import com.dallelor.smartwear.net.DownloadTask
import com.dallelor.smartwear.utils.sendEmptyToTarget
import com.dallelor.smartwear.utils.sendToTarget
import com.dallelor.smartwear.utils.language
import com.dallelor.smartwear.utils.isHant
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.setIsUpdate
import com.dallelor.smartwear.utils.setStatusbarTrance
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.utils.showDialog2Button
import com.dallelor.smartwear.utils.showListDialog

import kotlinx.android.synthetic.main.activity_t10_m_update.*

import java.io.File
import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * Implements SendListener so the update manager can send through sendLorvevelData, and
 * DownloadCallback so DownloadTask reports back here. HostStateListener is also implemented, and
 * the class registers itself with the Bluetooth service under its simple name.
 */
class T10MUpdateActivityTest : ServiceActivity(), LorvevelUpdateMgr.SendListener, View.OnClickListener,
    DownloadCallback, HostStateListener {
    var TAG = "T10MUpdateActivityTest"
    /**
     * Set only when the user confirms the abort dialog from the back button; onFailed then
     * finishes the screen instead of returning to the NewVersion state.
     */
    var isBackPress = false
    /**
     * Set by onFailed after a failed or cancelled run. While it is true, doUpdate(1) restarts at
     * once with the files already downloaded, and connected events in handleMessageFromService are
     * ignored.
     */
    var isCancel = false
    /**
     * Passed to setResult when leaving the screen; it becomes 1 once the user confirms an upgrade.
     */
    var resultCode = 0
    private var versionBean: VersionBean? = null
    private var beanTest: VersionBeanTest? = null
    var manager: LorvevelUpdateMgr? = null
    private lateinit var handler: MyHandler
    lateinit var downTask: DownloadTask
    /**
     * True from startUpgradeWhich until the second reboot or a failure. It decides which
     * back-press dialog appears, whether the cancel button is enabled after 1.5 s and whether
     * reconnects are forwarded to the manager.
     */
    var isUpdating = false
    var version: String? = null
    /**
     * Null until a radio button is checked; checkPathIsEmpty then reports true and upgradeWhichOne
     * starts nothing.
     */
    private var selectedPos: DeviceWhichOne? = null

    var deviceInfoMgr: DeviceInfoMgr? = null

    private var mServiceIntent: Intent? = null
    var mServiceConnection: myServiceConnection? = null
    /**
     * Becomes true only after the update manager is built in onServiceConnected; before that,
     * disconnect events neither notify the manager nor schedule a reconnect.
     */
    var mIsReOpen = false
    private var addressBlu: String? = null
    var mBluetoothService: BluetoothServiceNew? = null
    /**
     * True from confirming the upgrade dialog until the next connected event. In that window,
     * connection changes only relabel the button, and the connect event opens the version list.
     */
    var isStart = false
    /**
     * False during the firmware phase and true during the file system phase that follows the first
     * reboot. It picks the FOTA or ROFS progress label and decides what the next reboot does.
     */
    var isFileSystem = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_t10_m_update)
        setStatusbarTrance(window, false)
        // Cleared again in onDestroy, so the update flag covers the whole life of this screen.
        setIsUpdate(this, true)
        // The version list request starts here, but its result is read only later, when the device
        // connects after the user confirms.
        checkVersion()

        // handler is assigned only after initView, so initView must not reach it; the NewVersion
        // branch it renders never touches handler.
        initView()
        initBlueToothServiceNew()

        handler = MyHandler(this)
        // DownloadTask reports through this activity's callbacks, which post to handler, so
        // handler must already exist here.
        downTask = DownloadTask(this, this)
    }

    /**
     * Starts the service and then binds it once. The null check on mServiceConnection keeps a
     * repeat call from binding a second connection. The bound service arrives in
     * myServiceConnection.onServiceConnected.
     */
    private fun initBlueToothServiceNew() {
        mServiceIntent = Intent(this, BluetoothServiceNew::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startService(mServiceIntent)
        } else {
            startService(mServiceIntent)
        }
        if (mServiceConnection != null) return
        mServiceConnection = myServiceConnection()
        bindService(mServiceIntent, mServiceConnection!!, Context.BIND_NOT_FOREGROUND)
    }



    /**
     * The callback only stores the list. If it never arrives, the connect step shows no list and
     * nothing is downloaded.
     */
    private fun checkVersion() {
        val check = CheckVersionTaskTest(this, object : CheckVersionTaskTest.CallbackListener {
            override fun onSuccess(bean: VersionBeanTest) {
                beanTest = bean
            }
        })
        check.checkVersion("testT10MVersion")
    }

    private var mIsFileSystemNeedToUpgrade = true
    /**
     * Filled by MyHandler from the downloaded folder: systemPath for the file system image,
     * leftPath and rightPath for each side. An empty string means that file is not there yet.
     */
    private var systemPath = ""
    private var leftPath = ""
    private var rightPath = ""

    /**
     * Starts true and is set by connection state events 0 and 2. onBackPressed and
     * startUpgradeWhich read it.
     */
    private var isConnected = true

    private fun initView() {
        radioGroup.visibility = View.VISIBLE
        // Picking any side enables a disabled button. NewVersion disables the button when no files
        // exist, so a first selection lets the user start the download flow.
        radioGroup.setOnCheckedChangeListener { radioGroup, checkedId ->
            if (!upgradeBtn.isEnabled) {
                refreshUpgradeBtn(getString(R.string.upgrade), true)
            }
        }
        radioLeft.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                selectedPos = DeviceWhichOne.Left
            }
        }
        radioRight.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                selectedPos = DeviceWhichOne.Right
            }
        }
        radioDouble.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                selectedPos = DeviceWhichOne.Double
            }
        }
        upgradeBtn.setOnClickListener(this)
        backLeft.setOnClickListener(this)
        title_left.text = getString(R.string.upgrade_title)
        // Reads the Version string and the serialized VersionBean from the launching intent, then
        // renders the NewVersion state.
        val intent = intent
        if (null != intent) {
            version = intent.getStringExtra("Version")
            versionBean = intent.getSerializableExtra("versionBean") as VersionBean?
            current_version.text = ""
            updateStep = UpdateStep.NewVersion
            initUiByVersion()
        }

    }

    override fun onClick(v: View?) {
        // when compares the clicked view with the synthetic view properties, so only backLeft and
        // upgradeBtn are handled.
        when (v) {
            backLeft -> {
                onBackPressed()
            }
            upgradeBtn -> {
                // The same button starts a run in NewVersion, cancels in Updating and only shows a
                // toast in any other step.
                when (updateStep) {
                    UpdateStep.NewVersion -> {
                        doUpdate(1)
                    }
                    UpdateStep.Updating -> {
                        doUpdate(2)
                    }
                    else -> {
                        showToastShort(this, getString(R.string.isNewVer))
                    }
                }
            }
        }
    }

    /**
     * State 1 starts and state 2 cancels. A start takes one of two routes. After a failure, it
     * retries at once with the downloaded files. Otherwise it shows a confirmation dialog, sets
     * isStart and asks the service to reconnect, and the connected event continues the flow.
     */
    private fun doUpdate(state: Int) {
        when (state) {
            1 -> {
                // 2 = connected
                if (isCancel && !checkPathIsEmpty() && mService != null && mService.connectionState == 2) {
                    startUpgradeWhich()
                    isCancel = false
                    return
                }
                isCancel = false
                showDialog2Button(this, R.string.updateAsk, R.string.upgrade_title) {
                    isStart = true
                    resultCode = 1
                    mService.reconnectToDevice()
                }
            }
            2 -> {
                // The button stays disabled with the cancel text until a listener callback such as
                // onFailed redraws the screen.
                manager?.cancelUpdate()
                refreshUpgradeBtn(getString(R.string.cancel), false)
            }
        }
    }

    /**
     * Four cases. If updating and connected, the user is asked to abort, and isBackPress makes
     * onFailed finish the screen. If updating but disconnected, the user is asked and MainActivity
     * opens. If only disconnected, MainActivity opens at once. Otherwise the result code is set
     * and the screen closes normally.
     */
    override fun onBackPressed() {
        try {
            if (mService != null && isUpdating && isConnected) {
                showDialog2Button(this, R.string.abortMsg, R.string.abortTitle) {
                    isBackPress = true
                    doUpdate(2)
                }
            } else if (mService != null && isUpdating && !isConnected) {
                showDialog2Button(this, R.string.abortMsg, R.string.abortTitle) {
                    startMainActivity()
                }
            } else if (!isConnected) {
                startMainActivity()
            } else {
                setResult(resultCode)
                super.onBackPressed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only starts MainActivity; this screen is not finished here.
     */
    private fun startMainActivity() {
        val startMain = Intent(this, MainActivity::class.java)
        startActivity(startMain)
    }

    /**
     * Redraws the screen for updateStep. Any exception, such as a view not yet inflated, is only
     * printed.
     */
    private fun initUiByVersion() {
        try {
            when (updateStep) {
                UpdateStep.NewVersion -> {
                    // The button is enabled only when files for the chosen side exist. For
                    // example, with Double selected and only leftPath set, checkPathIsEmpty
                    // returns true and the button stays disabled.
                    if (!checkPathIsEmpty()) {
                        refreshUpgradeBtn(getString(R.string.upgrade), true)
                    } else {
                        refreshUpgradeBtn(getString(R.string.upgrade), false)
                    }
                    versionHint.setTextColor(resources.getColor(R.color.textColorRed))
                    versionHint.text = getString(R.string.haveNewVer)
                    versionHint.visibility = View.VISIBLE
                    versionInfoLayout.visibility = View.VISIBLE
                    progressbar.visibility = View.GONE

                    versionBean?.let {
                        versionTxt.text = it.version
                        sizeTxt.text = String.format(getString(R.string.file_size), it.size)
                        discTxt.text = getUpdateInfo()
                    }
                    setRadioGroupEnable(true)
                }

                UpdateStep.Updating -> {
                    setRadioGroupEnable(false)
                    refreshUpgradeBtn(getString(R.string.cancel), false)
                    // The cancel button is enabled 1.5 s later, and only if the run is still going
                    // by then.
                    handler.postDelayed({
                        if (isUpdating) {
                            refreshUpgradeBtn(getString(R.string.cancel), true)
                        }
                    }, 1500L)
                    versionHint.visibility = View.INVISIBLE
                    progressbar.visibility = View.VISIBLE
                    setBarProgress(0f)
                }

                UpdateStep.LastVersion -> {
                    refreshUpgradeBtn(getString(R.string.upgrade), false)
                    versionHint.setTextColor(resources.getColor(R.color.textColorTitle))
                    versionHint.text = getString(R.string.isNewVer)
                    versionHint.visibility = View.VISIBLE
                    versionInfoLayout.visibility = View.GONE
                    progressbar.visibility = View.GONE
                    // In LastVersion the group loses focus and every radio button is disabled, so
                    // no side can be picked again.
                    radioGroup.isFocusable = false
                    setRadioGroupEnable(false)
                }

                else -> {}
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Assigned in initView before the first render, and read afterwards by onClick and
     * initUiByVersion.
     */
    private lateinit var updateStep: UpdateStep

    /**
     * Can be called from any thread. The step is stored at once, while the views are redrawn on
     * the UI thread.
     */
    fun notifyRefreshUI(step: UpdateStep) {
        updateStep = step
        runOnUiThread { initUiByVersion() }
    }

    /**
     * Picks the release notes by the ending of the language tag. For example, a tag ending in fr
     * gives updateinfo_fr, and one ending in zh gives traditional or simplified text by isHant.
     * Any other tag gives updateinfo. A missing versionBean or missing text gives an empty string.
     */
    private fun getUpdateInfo(): String {
        val lang = language(this)
        val mUpdateInfo = when {
            lang.endsWith("zh") -> {
                if (isHant(this)) versionBean?.updateinfo_zh_Hant else versionBean?.updateinfo_zh
            }
            lang.endsWith("fr") -> versionBean?.updateinfo_fr
            lang.endsWith("ja") -> versionBean?.updateinfo_ja
            lang.endsWith("ko") -> versionBean?.updateinfo_ko
            lang.endsWith("ru") -> versionBean?.updateinfo_ru
            lang.endsWith("es") -> versionBean?.updateinfo_es
            lang.endsWith("de") -> versionBean?.updateinfo_de
            else -> versionBean?.updateinfo
        }
        return if (this.versionBean == null) {
            ""
        } else {
            mUpdateInfo ?: ""
        }
    }

    /**
     * Removes the FOTA listener by its TAG key. It drops pending handler work, including the 15 s
     * reconnect and the 10 s manager notice, and unbinds the service connection.
     */
    override fun onDestroy() {
        super.onDestroy()
        setIsUpdate(this, false)
        removeAllListener()
        handler.removeCallbacksAndMessages(null)
        mServiceConnection?.let { unbindService(it) }
    }

    /**
     * Handles connection state codes 0 to 3, bond state changes, GAIA ready and incoming packets
     * from the service.
     */
    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            // connection state changed
            GaiaLinkService.MESSAGE_CONNECTION_STATE -> {
                val connect = msg.obj as Int
                val text = "Device is " + when (connect) {
                    2 -> "CONNECTED"

                    1 -> "CONNECTING"

                    0 -> "DISCONNECTED"
                    3 -> "DISCONNECTING"
                    else -> "UNKNOWN"
                }
                e("connectionState", text)
                when (connect) {
                    // disconnected
                    0 -> {
                        // While isStart is set, a drop only re-enables the button so the user can
                        // confirm again.
                        isConnected = false
                        if (isStart) {
                            refreshUpgradeBtn(getString(R.string.upgrade), true)
                            return
                        }
                        refreshUpgradeBtn(getString(R.string.cancel), false)
                        if (mIsReOpen) {
                            // A drop during the commit stage of an active run schedules a
                            // reconnect after 15 s. Any other drop, once the manager exists, is
                            // reported to the manager.
                            if (FotaStage.gIsDoingCommit && isUpdating) {
                                handler.postDelayed({
                                    mService.reconnectToDevice()
                                }, 15000)
                            } else {
                                manager?.deviceDisConnected()
                            }
                        }
                    }
                    // connecting
                    1 -> {
                        if (isStart) {
                            refreshUpgradeBtn(getString(R.string.snack_bar_connecting), false)
                        }
                    }
                    // connected
                    2 -> {
                        isConnected = true
                        // After a failure, connect events do nothing until doUpdate clears
                        // isCancel.
                        if (isCancel) return
                        if (isStart) {
                            isStart = false
                            refreshUpgradeBtn(getString(R.string.upgrade), true)
                            // The names are sorted in place, so pos indexes the same sorted order
                            // the dialog shows.
                            beanTest?.let { bean ->
                                val names = bean.firmName
                                names.sort()
                                showListDialog(this, "选择需要更新的版本", names) { pos ->
                                    // the download host is the system property "smartwear.downloads" when set
                                    val path = System.getProperty("smartwear.downloads", "https://downloads.example") +
                                        "/myfiles/T10M_Firmware/" + names[pos]
                                    e("现在下载", path)
                                    downTask.downFile(path)
                                }
                            }
                            return
                        }
                        // While upgrading, the manager learns of the reconnect only after 10 s.
                        // Only leaving the screen cancels this post, not a new drop of the link.
                        if (isUpdating) {
                            handler.postDelayed({
                                manager?.deviceConnected()
                            }, 10000)
                        }
                    }
                }
            }
            // bond state changed
            GaiaLinkService.MESSAGE_BOND_STATE -> {
                val bond = msg.obj as Int
                val text = "Device is " + if (bond == BluetoothDevice.BOND_BONDING) {
                    "BONDING"
                } else if (bond == BluetoothDevice.BOND_BONDED) {
                    "BONDED"
                } else {
                    "BOND NONE"
                }
                // Bond changes are only reported to the user as a toast; they don't change the
                // upgrade state.
                displayLongToast(text)
            }
            // GAIA ready
            GaiaLinkService.MESSAGE_GAIA_READY -> {
                e("GAIA_READY", "Handle a message from BLE service: " + "GAIA_READY")
            }
            // data received
            GaiaLinkService.MESSAGE_LORVEVEL_PACKET -> {
                // Device packets feed the update manager, which answers through sendLorvevelData.
                val data = msg.obj as ByteArray
                manager?.onReceiveData(data)
            }
        }
    }

    override fun onServiceDisconnected() {
    }

    /**
     * Builds the manager for the connected device's address. If that throws, no manager exists and
     * mIsReOpen stays false, so every manager?. call later does nothing.
     */
    override fun onServiceConnected() {
        try {
            addressBlu = mService.device.address
            manager = LorvevelUpdateMgr(this, mLorvevelFotaExListener, addressBlu, this)
            mIsReOpen = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun connectFailed() {
    }

    /**
     * The outgoing path for the manager's packets. It returns the service's send result, or false
     * when no service is set.
     */
    override fun sendLorvevelData(data: ByteArray): Boolean {
        if (null != mService) {
            return mService.sendGAIAPacket(data)
        }
        return false
    }

    /**
     * The HostStateListener callbacks do nothing here; connection handling goes through
     * handleMessageFromService.
     */
    override fun onHostWaitingConnectable() {

    }

    override fun onHostConnected() {
    }

    override fun onHostInitialized() {
    }

    override fun onHostDisconnected() {
    }

    override fun onHostError(errorCode: Int) {
    }

    /**
     * Each download callback becomes a message on MyHandler, which was created on the main thread.
     * The message's what is a DownloadEnum ordinal, or 4 for progress.
     */
    override fun downloadStart() {
        sendEmptyToTarget(handler, DownloadEnum.DOWNLOADING.ordinal)
        e("download", "downloadStart")
    }

    override fun downloadCompleted(filePath: String) {
        sendToTarget(handler, DownloadEnum.DOWNLOADED.ordinal, filePath)
    }

    override fun downloadError(err: String) {
        sendEmptyToTarget(handler, DownloadEnum.DOWNLOADERRORS.ordinal)
        e("download", "downloadError" + err)
    }

    override fun downloadProgress(progress: Float) {
        // Progress uses the literal what 4, and MyHandler checks the DownloadEnum branches before
        // it.
        sendToTarget(handler, 4, progress)
    }

    /**
     * True when no side is chosen or a needed file is missing; Double needs both leftPath and
     * rightPath.
     */
    private fun checkPathIsEmpty(): Boolean {
        return when (selectedPos ?: return true) {
            DeviceWhichOne.Left -> leftPath.isEmpty()
            DeviceWhichOne.Right -> rightPath.isEmpty()
            DeviceWhichOne.Double -> leftPath.isEmpty() || rightPath.isEmpty()
        }
    }

    /**
     * Enables or disables each child button rather than the group itself, because disabling a
     * RadioGroup alone does not disable its children.
     */
    private fun setRadioGroupEnable(isEnable: Boolean) {
        val radioGroup = radioGroup
        val childCount = radioGroup.childCount
        if (childCount > 0) {
            for (x in 0 until childCount) {
                radioGroup.getChildAt(x).isEnabled = isEnable
            }
        }
    }

    /**
     * Used when a download starts: it sets the button, hides the hint and resets the bar to 0 so
     * download progress can fill it.
     */
    private fun setUpgradeButton(str: String, enable: Boolean = false) {
        try {
            refreshUpgradeBtn(str, enable)
            versionHint.visibility = View.INVISIBLE
            progressbar.visibility = View.VISIBLE
            setBarProgress(0f)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Enabled and disabled buttons differ in text color and background as well as clickability.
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
     * Set update progress
     */
    private fun setBarProgress(progress: Float) {
        // The conversion truncates, so 42.9 becomes 42.
        progressbar.progress = progress.toInt()
    }

    /**
     * Sets one image and starts the transfer over an SPP link to addressBlu, then switches to
     * Updating. With no manager, the transfer is skipped but the screen still switches.
     */
    private fun startUpgrade(filePath: String?) {
        try {
            manager?.lorvevelFotaMgrEx?.setFilePath(filePath, null)
            manager?.lorvevelFotaMgrEx?.start(SppLinkParam(addressBlu), 40, true, false, true)
            notifyRefreshUI(UpdateStep.Updating)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passes the right path first, then the left. Apart from the paths, it differs from
     * startUpgrade only in the fourth start argument, true here.
     */
    private fun startDualUpgrade(rightPath: String?, leftPath: String?) {
        try {
            manager?.lorvevelFotaMgrEx?.setFilePath(rightPath, leftPath, null)
            manager?.lorvevelFotaMgrEx?.start(SppLinkParam(addressBlu), 40, true, true, true)
            notifyRefreshUI(UpdateStep.Updating)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * isUpdating is set even when disconnected. In that case nothing starts now.
     */
    private fun startUpgradeWhich() {
        try {
            isUpdating = true
            if (isConnected) {
                upgradeWhichOne()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With no side chosen, nothing starts.
     */
    private fun upgradeWhichOne() {
        when (selectedPos) {
            DeviceWhichOne.Left -> startUpgrade(leftPath)
            DeviceWhichOne.Right -> startUpgrade(rightPath)
            DeviceWhichOne.Double -> startDualUpgrade(rightPath, leftPath)
            else -> {}
        }
    }

    /**
     * Reports progress and drives the two-phase sequence: firmware first, then the file system
     * after the device reboots.
     */
    private val mLorvevelFotaExListener: LorvevelFotaExListener =
        object : LorvevelFotaExListener() {
            // Role 0 is labelled AGENT and role 1 PARTNER. For example, role 1 at 37 during the
            // file system phase shows "PARTNER ROFS 37%". Any other role clears the text.
            override fun onProgressChanged(role: Int, progress: Int) {
                runOnUiThread {
                    if (versionHint.visibility != View.VISIBLE) versionHint?.visibility =
                        View.VISIBLE
                    val type = if (isFileSystem) "ROFS" else "FOTA"
                    versionHint?.text = when (role) {
                        0 -> AgentPartnerEnum.AGENT.name + " " + type + " " + progress + "%"
                        1 -> AgentPartnerEnum.PARTNER.name + " " + type + " " + progress + "%"
                        else -> ""
                    }
                    progressbar.progress = progress
                }
            }

            // The first reboot switches to the file system phase and sends systemPath to one side
            // or to both. The second reboot resets the phase, marks the device current, clears
            // isUpdating and runs the back-press logic.
            override fun onDeviceRebooted() {
                if (!isFileSystem) {
                    isFileSystem = true
                    if (selectedPos == DeviceWhichOne.Double) {
                        startDualUpgrade(systemPath, systemPath)
                    } else {
                        startUpgrade(systemPath)
                    }
                } else {
                    isFileSystem = false
                    showToastShort(this@T10MUpdateActivityTest, getString(R.string.updateFinish))
                    notifyRefreshUI(UpdateStep.LastVersion)
                    isUpdating = false
                    onBackPressed()
                }
            }

            override fun onTransferCompleted() {}
            override fun onCompleted() {}
            // Ignored while isStart is set. Otherwise it ends the run and sets isCancel so the
            // next tap can retry with the downloaded files. Error code 9 shows the upgrade_abort
            // message and any other code a general error.
            override fun onFailed(stageEnum: Int, errorEnum: Int) {
                runOnUiThread {
                    if (isStart) return@runOnUiThread
                    isUpdating = false
                    isCancel = true
                    // A retry starts again at the firmware phase.
                    isFileSystem = false
                    if (errorEnum == 9) {
                        showToastShort(this@T10MUpdateActivityTest, getString(R.string.upgrade_abort))
                    } else {
                        showToastShort(this@T10MUpdateActivityTest, getString(R.string.dialog_upgrade_error_exception))
                    }

                    // After a confirmed back press, the screen closes with resultCode instead of
                    // returning to NewVersion.
                    if (isBackPress) {
                        setResult(resultCode)
                        finish()
                        return@runOnUiThread
                    }
                    notifyRefreshUI(UpdateStep.NewVersion)
                }
            }

            override fun onAgentChannelReceived(isRightSide: Boolean) {}
        }
    /**
     * Registered by addAllListener under TAG. Only onSingleFotaInfoUpdated acts: it shows the
     * agent version, or "0" when that version is null.
     */
    private val mLorvevelFotaListener: Lorvevel1562FotaListener = object : Lorvevel1562FotaListener() {
        override fun notifyStatus(status: String) {}
        override fun notifyError(stageEnum: Int, errorEnum: Int, errorMsg: String) {}
        override fun onSingleFotaInfoUpdated(info: FotaSingleInfo) {
            runOnUiThread {
                version = info.agentVersion
                current_version.text = String.format(getString(R.string.current_ver), version ?: "0")
            }
        }

        override fun onAvailableSingleActionUpdated(actionEnum: FotaSingleActionEnum) {}
        override fun onDualFotaInfoUpdated(info: FotaDualInfo) {}
        override fun onAvailableDualActionUpdated(actionEnum: FotaDualActionEnum) {}
        override fun notifyCompleted(msg: String) {}
        override fun notifyInterrupted(msg: String) {}
        override fun onBatteryStatusReceived(role: Byte, percentage: Int) {}
        override fun onFileSystemTypeReceived(isNeedToUpgrade: Boolean) {}
        override fun onProgressUpdated(
            current_stage: String,
            completedStageCount: Int,
            totalStageCount: Int,
            completedTaskCount: Int,
            totalTaskCount: Int
        ) {
        }
    }

    /**
     * update UI
     */
    class MyHandler(activity: T10MUpdateActivityTest) : Handler() {
        /**
         * A weak reference, so queued messages don't keep a destroyed activity alive; messages
         * that arrive after the activity is gone are dropped.
         */
        private var reference: WeakReference<T10MUpdateActivityTest> = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            try {
                val act = reference.get()
                if (act != null) {
                    when (msg.what) {
                        DownloadEnum.DOWNLOADERRORS.ordinal -> {
                            act.notifyRefreshUI(UpdateStep.NewVersion)
                            showToastShort(act, act.getString(R.string.download_err_hint))
                        }
                        DownloadEnum.DOWNLOADING.ordinal -> {
                            act.setUpgradeButton(act.getString(R.string.downloading), false)
                        }
                        DownloadEnum.DOWNLOADED.ordinal -> {
                            val filePath = msg.obj as String
                            // filePath is listed as a folder, and listFiles returns null for a
                            // non-folder, which sets nothing. A name that matches several patterns
                            // takes the first match, in the order FS, then L, then R.
                            File(filePath).listFiles()?.forEach {
                                val name = it.name
                                if (name.contains("T10M_FS")) {
                                    act.systemPath = it.absolutePath
                                } else if (name.contains("T10M_L")) {
                                    act.leftPath = it.absolutePath
                                } else if (name.contains("T10M_R")) {
                                    act.rightPath = it.absolutePath
                                }
                            }
                            // The transfer starts straight after the download, with whichever side
                            // was selected when the dialog was answered.
                            act.startUpgradeWhich()
                        }
                        // download progress
                        4 -> {
                            act.setBarProgress(msg.obj as Float)
                        }

                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Removes the listener registered under TAG; this does nothing if the service was never bound.
     */
    fun removeAllListener() {
        mBluetoothService?.lorvevelFotaMgr?.removeListener(TAG)
    }

    /**
     * Uses the same TAG key that removeAllListener later removes.
     */
    fun addAllListener() {
        mBluetoothService?.lorvevelFotaMgr?.addListener(TAG, mLorvevelFotaListener)
    }
    /**
     * Runs once the service binds: it stores the service, connects to the saved device address,
     * registers the FOTA listener and asks for the device's version.
     */
    inner class myServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.d("TAG", "onServiceConnected")
            val binder = service as BluetoothServiceNew.LocalBinder
            mBluetoothService = binder.service
            val address = getSharedPreferences(
                "GaiaControlPreferences", Context.MODE_PRIVATE)
                .getString("Device Bluetooth address", "")

            val linkParam = com.lorvevel.liblinker.model.SppLinkParam(address)
            val key = HashMap<String, HostStateListener>()
            // The listener map keys this activity by its simple class name.
            key[T10MUpdateActivityTest::class.java.simpleName] = this@T10MUpdateActivityTest
            mBluetoothService?.connect(linkParam, key)
            addAllListener()
            // The reply arrives in mLorvevelFotaListener.onSingleFotaInfoUpdated, which was
            // registered on the line before.
            mBluetoothService?.lorvevelFotaMgr?.querySingleFotaInfo(0x00.toByte())

        }

        /**
         * Clearing mServiceConnection lets initBlueToothServiceNew bind again.
         */
        override fun onServiceDisconnected(name: ComponentName) {
            Log.d("TAG", "onServiceDisconnected")
            mServiceConnection = null
            mBluetoothService = null
        }
    }
}
