/*
 * Drives a firmware upgrade screen: it fetches a list of firmware files, downloads the one the
 * user picks, hands the file to the bound service mService and follows the upgrade until it
 * completes, fails or is aborted. Download callbacks arrive through the DownloadCallback methods
 * and are passed to MyHandler, whose handleMessage updates the UI and starts the upgrade once a
 * file path is known. Service events arrive through handleMessageFromService and are split into
 * connection, GATT and upgrade branches. The field updateState is the shared state: onClick reads
 * it to decide what the single button does, and initUiByVersion turns it into button text, colours
 * and visibility. A set of boolean flags records why a disconnect happened, so that the disconnect
 * message can choose between finishing, showing a dialog or offering a retry.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.widget.ContentLoadingProgressBar

import com.dallelor.eqlibrary.Utils
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.VersionBean
import com.dallelor.smartwear.bean.VersionBeanTest
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.net.CheckVersionTaskTest
import com.dallelor.smartwear.net.DownloadCallback
import com.dallelor.smartwear.net.DownloadTask
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.isZh
import com.dallelor.smartwear.utils.sendEmptyToTarget
import com.dallelor.smartwear.utils.sendToTarget
import com.dallelor.smartwear.utils.setStatusbarTrance
import com.dallelor.smartwear.utils.showDialog2Button
import com.dallelor.smartwear.utils.showDialogOKNotCancel
import com.dallelor.smartwear.utils.showDialogOk
import com.dallelor.smartwear.utils.showErrorDialog
import com.dallelor.smartwear.utils.showListDialog
import com.dallelor.smartwear.utils.showToastShort

import java.io.File
import java.lang.ref.WeakReference

import vmupgrade.UpgradeError
import vmupgrade.codes.ResumePoints
import vmupgrade.codes.ReturnCodes

class UpgradeSoftwareActivityTest : ServiceActivity(), View.OnClickListener, DownloadCallback {
    private val TAG = "UpgradeSoftwareActivity"
    /**
     * Created in onCreate with the no-argument Handler constructor, so its messages are handled on
     * the thread that ran onCreate, which is the main thread.
     */
    private lateinit var handler: MyHandler
    /**
     * Filled in later by the checkVersion callback; while it is still null, pressing the button in
     * state 1 does nothing.
     */
    private var beanTest: VersionBeanTest? = null
    /**
     * Read from the "Version" intent extra and shown as the current version; compareVersion splits
     * it on dots.
     */
    private var version: String? = null
    /**
     * Read from the intent; initUiByVersion uses its version, size and update text when
     * updateState is 1.
     */
    private var versionBean: VersionBean? = null

    /**
     * These what-codes are only for MyHandler; download progress uses the literal code 4, which is
     * distinct from these three values.
     */
    private val DOWNLOADERRORS = 1
    private val DOWNLOADING = 2
    private val DOWNLOADED = 3

    private var updateState = 0     //0：已是最新版本；1：有新版本；2：升级中；3：固件已下载；4：升级已中止

    private val START_TIME_KEY = "START_TIME"

    /**
     * Zero means no start time has been recorded. It is set by the first step-0 upgrade message
     * and reset when an upgrade starts, completes or fails. It survives recreation through the
     * saved instance state.
     */
    private var mStartTime = 0L

    /**
     * Built in onCreate; clicking in state 1 before onCreate has finished would fail because this
     * lateinit is still unset.
     */
    lateinit var downTask: DownloadTask

    /**
     * Starts as true and follows the connection-state messages from the service. Cancel, back
     * navigation and the error-dialog callback all branch on it.
     */
    private var isConnected = true
    /**
     * Set only when a download completes. Retrying in state 3 and the recovery after a disconnect
     * both do nothing while it is null.
     */
    private var filePath: String? = null
    /**
     * Set when the user confirms leaving during a connected upgrade; the later disconnect message
     * then finishes the activity.
     */
    private var isBackPress = false
    /**
     * Set by the cancel button so that the disconnect which follows the abort is consumed here and
     * not counted as an unexpected upgrade disconnect.
     */
    private var isCancelClick = false
    /**
     * Set when a disconnect message arrives without a preceding cancel; it suppresses the jump to
     * MainActivity and changes how the error dialog closes.
     */
    private var isUpgradeDisconnect = false
    private var isUpgradeSuccess = false
    /**
     * Once this is true, the upgrade button returns early on every press for the rest of the
     * activity's life.
     */
    private var isUpgradeError = false
    /**
     * The last step reported by the service; it is passed into the error dialog.
     */
    private var step = 0

    /**
     * Views and listeners are wired before the version check starts. handler and downTask are
     * created afterwards, which works because the check callback only stores beanTest.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_software)
        window.setStatusbarTrance(false)
        initEvent()
        initView()
        checkVersion()
        handler = MyHandler(this)
        downTask = DownloadTask(this, this)

        intent?.let {
            version = it.getStringExtra("Version")
            // The cast yields null when the extra is absent, so the later versionBean?.let in
            // initUiByVersion simply skips the info fields.
            versionBean = it.getSerializableExtra("versionBean") as VersionBean?
            findViewById<TextView>(R.id.current_version).text = String.format(getString(R.string.current_ver), version)
            // The screen always opens in the "new version" state; compareVersion is not consulted
            // here.
            updateState = 1
            initUiByVersion()
        }
    }

    private fun checkVersion() {
        val task = CheckVersionTaskTest(this, object : CheckVersionTaskTest.CallbackListener {
            override fun onSuccess(bean: VersionBeanTest) {
                this@UpgradeSoftwareActivityTest.beanTest = bean
            }
        })
        // Asynchronous: the result appears later in beanTest, and no UI change is made when it
        // arrives.
        task.checkVersion("testT10Version")
    }

    override fun onResume() {
        super.onResume()
        // Upgrades are enabled on the service whenever the screen is visible and the service is
        // bound.
        if (mService != null) {
            mService!!.enableUpgrade(true)
        }
    }

    override fun onPause() {
        super.onPause()
        // An upgrade that is running keeps its permission when the screen goes to the background;
        // only idle sessions are turned off.
        if (mService != null && !mService!!.isUpgrading()) {
            mService!!.enableUpgrade(false)
        }
    }

    override fun onStop() {
        super.onStop()
        // Turns upgrading off only for a running upgrade whose link has already dropped.
        if (mService != null && mService!!.isUpgrading() && !isConnected)
            mService!!.enableUpgrade(false)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Only a non-zero start time is stored, so a missing key means no upgrade step 0 was seen.
        if (mStartTime != 0L) {
            savedInstanceState.putLong(START_TIME_KEY, mStartTime)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // A start time already recorded in this instance takes priority over the saved one.
        if (mStartTime == 0L && savedInstanceState.containsKey(START_TIME_KEY)) {
            mStartTime = savedInstanceState.getLong(START_TIME_KEY)
        }
    }

    private fun initView() {
        initDialog()
        findViewById<Button>(R.id.upgradeBtn).setOnClickListener(this)
    }

    private fun initEvent() {
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.title_left).text = getString(R.string.upgrade_title)
    }

    override fun onClick(v: View?) {
        try {
            // isSingleClick filters repeated taps on the same view id, so double taps do not start
            // two downloads or two aborts.
            if (v == null || !isSingleClick(v.id))
                return
            // The branches compare the clicked view by equality against each view looked up again
            // by id.
            when (v) {
                findViewById<ImageView>(R.id.backLeft) -> {
                    onBackPressed()
                }
                findViewById<Button>(R.id.upgradeBtn) -> {
                    try {
                        if (isUpgradeError) return

                        when (updateState) {
                            1 -> {
                                if (beanTest != null) {
                                    val firmName = beanTest!!.firmName
                                    // Sorted in place before the dialog is shown, so the index
                                    // `which` returned by the list dialog points into the same
                                    // order the user saw.
                                    firmName.sort()
                                    showListDialog(this, "选择需要更新的版本", firmName) { which ->
                                        // the download host is the system property "smartwear.downloads" when set
                                        val url = System.getProperty("smartwear.downloads", "http://files.example") +
                                            "/myfiles/T10_Firmware/" + firmName[which]
                                        e("现在下载", url)
                                        downTask.downFile(url)
                                    }
                                }
                            }
                            // Retry path: reuses the already downloaded file without downloading
                            // it again.
                            3 -> {
                                filePath?.let {
                                    startUpgrade(File(it))
                                }
                            }
                            2 -> {
                                // Cancelling is only allowed while the link is up; otherwise a
                                // toast explains that it cannot be cancelled.
                                if (isConnected) {
                                    // The flag is set before the abort so that the disconnect
                                    // message which follows does not mark isUpgradeDisconnect.
                                    isCancelClick = true
                                    updateState = 4
                                    abortUpgrade()
                                    initUiByVersion()
                                } else {
                                    showToastShort(getString(R.string.update_uncancel))
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun abortUpgrade() {
        // Unlike abortUpgradeVer, this checks that the service is bound and upgrading before
        // asking it to abort.
        if (mService != null && mService!!.isUpgrading()) {
            mService!!.abortUpgrade()
        }
    }

    private fun startUpgrade(file: File?) {
        try {
            if (file != null) {
                // Cleared so that the next step-0 message records a fresh start time.
                mStartTime = 0
                // mService!! throws when the service is not bound; the catch below then moves the
                // screen to state 3.
                mService!!.startUpgrade(file)
                // Cleared before the new attempt so that an earlier disconnect does not affect how
                // this one ends.
                isUpgradeDisconnect = false
                updateState = 2
                initUiByVersion()
            } else {
                displayFileError()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Not started (service not bound or refused): the downloaded file can be tried again.
            updateState = 3
            initUiByVersion()
        }
    }

    /**
     * 现在升级， 文件开始下载改变ui
     */
    override fun downloadStart() {
        // Each download callback only posts a message; all UI work for downloads happens in
        // MyHandler.handleMessage.
        sendEmptyToTarget(handler, DOWNLOADING)
        e("download", "downloadStart")
    }

    /**
     * 下载完成，发送升级命令
     * */
    override fun downloadCompleted(filePath: String) {
        // The path travels in the message object and is cast back to String in handleMessage.
        sendToTarget(handler, DOWNLOADED, filePath)
    }

    /**
     * 下载出错
     * */
    override fun downloadError(err: String) {
        sendEmptyToTarget(handler, DOWNLOADERRORS)
        e("download", "downloadError" + err)
    }

    override fun downloadProgress(progress: Float) {
        // Code 4 carries a Float; the handler truncates it when it sets the bar, so 42.9 becomes
        // 42.
        sendToTarget(handler, 4, progress)
    }

    override fun connectFailed() {

    }

    /**
     * Keeps only a weak reference, so a pending message does not keep a finished activity alive;
     * once the activity has been collected, messages are dropped.
     */
    class MyHandler(activity: UpgradeSoftwareActivityTest) : Handler() {
        private var reference: WeakReference<UpgradeSoftwareActivityTest> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            try {
                val activity: UpgradeSoftwareActivityTest? = reference.get()
                // The codes are instance properties of the activity, so the when can only match
                // them inside this apply block on the activity.
                activity?.apply {
                    when (msg.what) {
                        DOWNLOADERRORS -> {
                            // A failed download returns to state 1 so the user can pick a file
                            // again.
                            updateState = 1
                            initUiByVersion()
                            showToastShort(getString(R.string.download_err_hint))
                        }
                        DOWNLOADING -> {
                            val progressHint = getString(R.string.downloading)
                            // The button is greyed out and disabled with the downloading text
                            // while the bar is shown at 0.
                            this.setUpgradeButton(progressHint, false)
                        }
                        DOWNLOADED -> {
                            val path = msg.obj as String
                            filePath = path
                            // The path is stored first, so a failed start or a later disconnect
                            // can fall back to state 3 and retry with the same file.
                            this.startUpgrade(File(path))
                            e("DOWNLOADED", path)
                        }
                        4 -> {
                            val values = msg.obj as Float
                            this.setBarProgress(values)

                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            GaiaLinkService.MESSAGE_CONNECTION_STATE -> {

                val state = msg.obj as Int
                // The dialog or toast logic runs before isConnected is updated below.
                onConnectionStateChanged(state)

                val stringState = when (state) {
                    BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
                    BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
                    BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
                    BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
                    else -> "UNKNOWN"
                }
                when (state) {
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        isConnected = false
                        // A drop while idle returns to MainActivity. A drop during an upgrade, or
                        // one already flagged as an upgrade disconnect, stays on this screen.
                        if ((mService == null || !mService!!.isUpgrading()) && !isUpgradeDisconnect) {
                            startMainActivity()
                        }
                    }
                    BluetoothProfile.STATE_CONNECTED -> {
                        isConnected = true
                    }
                }

                e(TAG, "Handle a message from BLE service: CONNECTION_STATE_HAS_CHANGED: $stringState")

            }
            GaiaLinkService.MESSAGE_BOND_STATE -> {

                val state = msg.obj as Int
                val stringState = when (state) {
                    BluetoothDevice.BOND_BONDED -> "BONDED"
                    BluetoothDevice.BOND_BONDING -> "BONDING"
                    else -> "BOND NONE"
                }
                // Bond changes are only announced when no upgrade is running, so the upgrade
                // screen is not interrupted.
                if (mService == null || !mService!!.isUpgrading())
                    displayLongToast(getString(R.string.toast_device_information) + stringState)
                e(TAG, "Handle a message from BLE service: DEVICE_BOND_STATE_HAS_CHANGED: $stringState")

            }
            GaiaLinkService.MESSAGE_GAIA_READY -> e(TAG, "Handle a message from BLE service: " + "GAIA_READY")
            GaiaLinkService.MESSAGE_GAIA_PACKET -> {
            }
            5 -> e(TAG, "Handle a message from BLE service: " + "GATT_READY")
            2 -> e(TAG, "Handle a message from BLE service: " + "GATT_SUPPORT")
            GaiaLinkService.MESSAGE_GATT -> {
                // arg1 carries the GATT code and obj carries its data, which onReceiveGattMessage
                // casts per code.
                onReceiveGattMessage(msg.arg1, msg.obj)
                e(TAG, "Handle a message from BLE service: " + "GATT_MESSAGE")

            }
            GaiaLinkService.MESSAGE_UPGRADE -> {
                try {
                    // The catch covers the casts in onReceiveUpgradeMessage, which throw when the
                    // payload type does not match the code.
                    onReceiveUpgradeMessage(msg.arg1, msg.obj)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else -> e(TAG, "Handle a message from BLE service: UNKNOWN MESSAGE: " + msg.what)
        }
    }


    override fun onServiceDisconnected() {
        mService!!.enableUpgrade(false)
        mService!!.enableDebugLogs(false)
    }

    override fun onServiceConnected() {
        mService!!.enableUpgrade(true)
        mService!!.enableDebugLogs(false)
        // Rebinding during a running upgrade re-checks the connection state so the user gets the
        // connected toast again.
        restoreUpgradeDialog()
    }

    private fun onConnectionStateChanged(state: Int) {
        showUpgradingDialogs(state)
    }


    private fun restoreUpgradeDialog() {
        if (mService != null && mService!!.isUpgrading())
            showUpgradingDialogs(mService!!.getConnectionState())
    }

    private fun showUpgradingDialogs(state: Int) {

        if (mService != null && mService!!.isUpgrading()) {
            // Only the connected state during an upgrade gives feedback; every other state is
            // silent.
            if (state == BluetoothProfile.STATE_CONNECTED) {
                showToastShort("Device connected")
            }
        }
    }

    /**
     * Parse a message sent from the service to extract and display the correct data in the dialogs.
     */
    private fun onReceiveUpgradeMessage(message: Int, content: Any?) {
        when (message) {
            // 升级完成
            0 -> {
                // Success is only recorded here; the completion dialog is shown when the
                // disconnect message (code 5) arrives.
                mStartTime = 0
                isUpgradeSuccess = true
            }
            // 升级错误
            3 -> {
                // The error object is cast from the payload; a wrong type throws and is caught in
                // handleMessageFromService.
                val error = content as UpgradeError
                mStartTime = 0
                manageError(error)
            }
            // 等待确认
            1 -> askForConfirmation(content as Int)
            //升级进度
            4 -> setBarProgress((content as Double).toFloat())
            //升级步骤
            2 -> {
                val currentStep = content as Int
                // Only the first step 0 of an attempt records the time, because mStartTime is
                // non-zero after that. SystemClock.elapsedRealtime keeps counting through deep
                // sleep.
                if (currentStep == 0 && mStartTime == 0L) {
                    mStartTime = SystemClock.elapsedRealtime()
                }
                step = currentStep
                e("upgrade step", ResumePoints.getLabel(currentStep))
            }
            // 升级中断开连接
            5 -> {
                try {
                    // A disconnect caused by the user's own cancel clears the flag; any other
                    // disconnect is marked as an upgrade disconnect.
                    if (isCancelClick) {
                        isCancelClick = false
                    } else {
                        isUpgradeDisconnect = true
                    }
                    if (isBackPress || isUpgradeSuccess || isUpgradeError) {
                        // After a success the activity closes only when the user confirms the
                        // dialog, and the return skips the retry step below.
                        if (isUpgradeSuccess) {
                            showDialogOKNotCancel(R.string.updateFinish, R.string.hint) {
                                finish()
                            }
                            return
                        }
                        finish()
                    }

                    // With a downloaded file, the screen moves to state 3 so the upgrade can be
                    // restarted without downloading again.
                    filePath?.let {
                        updateState = 3
                        initUiByVersion()
                        showToastShort("upgrade disconnect")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    private fun displayUpgradeComplete() {
        showDialogOk(
                R.string.alert_upgrade_complete_message,
                R.string.alert_upgrade_complete_title)
    }

    /**
     * @param confirmation which request the confirmation
     * Send a confirmation to the upgrade manager depending on the request we gave to the user.
     */
    private fun askForConfirmation(confirmation: Int) {
        // Codes 5 and 4 wait for the user's answer in a dialog, codes 1 to 3 are confirmed at
        // once, and any other code sends no confirmation.
        when (confirmation) {
            // 电量低
            5 -> displayConfirmationDialog(confirmation, R.string.alert_upgrade_low_battery_title, R.string.alert_upgrade_low_battery_message)
            // 同步 ID 不一致
            4 -> displayConfirmationDialog(confirmation, R.string.alert_upgrade_sync_id_different_title, R.string.alert_upgrade_sync_id_different_message)
            1, 2, 3 -> mService!!.sendConfirmation(confirmation, true)
        }
    }

    /**
     * @param error which contains the error information
     * Select the correct error message to display for the givent error.
     */
    private fun manageError(error: UpgradeError) {
        var title: String
        var message: String

        // Code 3 titles the dialog with the ReturnCodes message and passes the return code
        // converted by Utils.getIntToHexadecimal as its text. Code 6 shows the file error dialog,
        // and codes not listed here show nothing.
        when (error.error) {

            1 -> {
                title = getString(R.string.dialog_upgrade_error_board_not_ready)
                showErrorDialog(title, "")
            }
            2 -> {
                title = getString(R.string.dialog_upgrade_error_protocol_exception)
                showErrorDialog(title, "")
            }
            3 -> {
                title = ReturnCodes.getReturnCodesMessage(error.returnCode)
                message = Utils.getIntToHexadecimal(error.returnCode)

                showErrorDialog(title, message)
            }
            4 -> {
                title = getString(R.string.dialog_upgrade_error_exception)
                showErrorDialog(title, "")
            }
            6 -> displayFileError()
        }
    }

    private fun showErrorDialog(msg: String, code: String) {
        try {
            // The current step goes to the dialog. On close, an upgrade that had disconnected
            // leaves the screen, finishing when connected and opening MainActivity otherwise; any
            // other error locks the upgrade button through isUpgradeError.
            showErrorDialog(this, msg, code, step) {
                if (isUpgradeDisconnect) {
                    if (isConnected) {
                        finish()
                    } else {
                        startMainActivity()
                    }
                } else {
                    isUpgradeError = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun displayFileError() {
        showDialogOk(
                R.string.alert_file_error_message,
                R.string.alert_file_error_title)
    }

    private fun displayConfirmationDialog(confirmation: Int, title: Int, message: Int) {
        try {

            // The dialog cannot be cancelled, so the service always gets an explicit continue or
            // abort for this confirmation.
            val builder = AlertDialog.Builder(this)
            builder.setMessage(message)
                    .setTitle(title)
                    .setPositiveButton(R.string.button_continue) { dialog, which -> mService!!.sendConfirmation(confirmation, true) }
                    .setNegativeButton(R.string.button_abort) { dialog, which ->
                        mService!!.sendConfirmation(confirmation, false)
                        // Aborting from the dialog leaves the screen in state 4, with the button
                        // disabled and the progress bar hidden.
                        updateState = 4
                        initUiByVersion()
                    }
            builder.setCancelable(false)
            builder.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onReceiveGattMessage(gattMessage: Int, data: Any) {
        // Codes 6 and 9 carry a Boolean and toast only when it is false; code 10 carries the new
        // MTU as an Int. A wrong payload type is caught separately in each branch.
        when (gattMessage) {
            // RWCP 支持状态
            6 -> try {
                if (!(data as Boolean))
                    Toast.makeText(this, R.string.toast_rwcp_not_supported, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // MTU 支持状态
            9 -> try {
                if (!(data as Boolean))
                    Toast.makeText(this, R.string.toast_mtu_not_supported, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // MTU 已更新
            10 -> try {
                val mtu = data as Int
                Toast.makeText(this, getString(R.string.toast_mtu_updated) + " " + mtu, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onBackPressed() {
        try {
            // With a connected upgrade, confirming the dialog aborts it and sets isBackPress, so
            // the coming disconnect message finishes the screen. With a disconnected upgrade,
            // confirming only opens MainActivity. When idle and disconnected, MainActivity opens
            // at once. Otherwise the default back action runs.
            if (mService != null && mService!!.isUpgrading() && isConnected) {
                showDialog2Button(R.string.abortMsg, R.string.abortTitle) {
                    isBackPress = true
                    abortUpgradeVer()
                }
            } else if (mService != null && mService!!.isUpgrading() && !isConnected) {
                showDialog2Button(R.string.abortMsg, R.string.abortTitle) {
                    startMainActivity()
                }
            } else if (!isConnected) {
                startMainActivity()
            } else {
                super.onBackPressed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startMainActivity() {
        // This activity is not finished here; MainActivity is started on top of it.
        val intent = Intent(this@UpgradeSoftwareActivityTest, MainActivity::class.java)
        startActivity(intent)
    }

    private fun abortUpgradeVer() {
        // No isUpgrading check: it is reached only from the back dialog, which is shown only while
        // upgrading.
        mService!!.abortUpgrade()
    }

    private fun setBarProgress(progress: Float) {
        // The float is truncated to an Int, so 99.9 shows as 99.
        findViewById<ContentLoadingProgressBar>(R.id.progressbar).progress = progress.toInt()
    }

    private fun compareVersion(): Boolean {

        try {
            // Each part is trimmed and parsed, and non-numeric parts count as 0, so "1.a" compares
            // as 1.0.
            val subOld = version?.split(".")?.map { it.trim().toIntOrNull() ?: 0 }
            val subNew = versionBean?.version?.split(".")?.map { it.trim().toIntOrNull() ?: 0 }
            if (subOld != null && subNew != null) {
                // With equal lengths the first differing part decides, and fully equal versions
                // return false; for example "1.9" against "1.10" returns true because 9 < 10.
                if (subOld.size == subNew.size) {
                    for (i in 0..(subOld.size - 1)) {
                        if (subOld[i].compareTo(subNew[i]) < 0) {
                            return true//new ver lage
                        } else if (subOld[i].compareTo(subNew[i]) > 0) {
                            return false//old ver lage

                        } else if (i == subOld.size - 1) {
                            return false
                        }
                    }
                } else if (subOld.size < subNew.size) {
                    for (i in 0..(subOld.size - 1)) {
                        if (subOld[i].compareTo(subNew[i]) < 0) {
                            return true//new ver lage
                        } else if (subOld[i].compareTo(subNew[i]) > 0) {
                            return false//old ver lage
                        }
                    }
                    for (i in 1..(subNew.size - subOld.size)) {
                        if (subNew[subOld.size + i - 1].compareTo(0) > 0) {
                            return true
                        } else if (i == subNew.size - subOld.size) {
                            return false;
                        }
                    }
                } else if (subOld.size > subNew.size) {
                    for (i in 0..(subNew.size - 1)) {
                        if (subOld[i].compareTo(subNew[i]) < 0) {
                            return true//new ver lage
                        } else if (subOld[i].compareTo(subNew[i]) > 0) {
                            return false//old ver lage
                        } else if (i == subNew.size - 1) {
                            return false
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached when either version is null or an exception was caught; both cases report no
        // newer version.
        return false
    }


    private fun initDialog() {

    }


    /**
     * 根据版本状态改变UI
     * */
    private fun initUiByVersion() {
        try {
            // State 0 hides the info block and the bar. State 4 disables the button and leaves the
            // info block as it was. State 3 re-enables the button for a retry. State 1 fills in
            // the info block. State 2 turns the button into cancel and shows a bar reset to 0.
            when (updateState) {
                0 -> {
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = false
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.upgrade)
                    findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.round_conner_grey_bg)
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textColorTitle))

                    findViewById<TextView>(R.id.versionHint).setTextColor(resources.getColor(R.color.textColorTitle))
                    findViewById<TextView>(R.id.versionHint).text = getString(R.string.isNewVer)
                    findViewById<View>(R.id.versionHint).visibility = View.VISIBLE
                    findViewById<View>(R.id.versionInfoLayout).visibility = View.GONE
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility = View.GONE
                }
                4 -> {
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.upgrade)
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textColorTitle))
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = false
                    findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.round_conner_grey_bg)
                    findViewById<TextView>(R.id.versionHint).setTextColor(resources.getColor(R.color.textColorRed))
                    findViewById<TextView>(R.id.versionHint).text = getString(R.string.haveNewVer)
                    findViewById<View>(R.id.versionHint).visibility = View.GONE

                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility = View.GONE
                    this.setBarProgress(0f)

                }
                3 -> {
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.upgrade)
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textPrimary))
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = true

                    findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.button_press_background)
                    findViewById<TextView>(R.id.versionHint).setTextColor(resources.getColor(R.color.textColorRed))
                    findViewById<TextView>(R.id.versionHint).text = getString(R.string.haveNewVer)
                    findViewById<View>(R.id.versionHint).visibility = View.VISIBLE


                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility = View.GONE
                    this.setBarProgress(0f)

                }
                1 -> {
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = true
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.upgrade)
                    findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.button_press_background)
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textPrimary))
                    findViewById<TextView>(R.id.versionHint).setTextColor(resources.getColor(R.color.textColorRed))
                    findViewById<TextView>(R.id.versionHint).text = getString(R.string.haveNewVer)
                    findViewById<View>(R.id.versionHint).visibility = View.VISIBLE
                    findViewById<View>(R.id.versionInfoLayout).visibility = View.VISIBLE
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility = View.GONE

                    versionBean?.let {
                        findViewById<TextView>(R.id.versionTxt).text = it.version
                        findViewById<TextView>(R.id.sizeTxt).text = String.format(getString(R.string.file_size), it.size)
                        // isZh chooses the Chinese update text; every other locale gets the
                        // default text.
                        val info = if (isZh()) {
                            it.updateinfo_zh
                        } else {
                            it.updateinfo
                        }
                        findViewById<TextView>(R.id.discTxt).text = info
                    }

                }
                2 -> {
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.cancel)
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textPrimary))
                    findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.button_press_background)
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = true
                    findViewById<View>(R.id.versionHint).visibility = View.INVISIBLE
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility = View.VISIBLE
                    this.setBarProgress(0f)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Used while downloading: the button takes the grey look regardless of enable, and the
     * progress bar is shown starting from 0.
     */
    private fun setUpgradeButton(str: String, enable: Boolean) {
        try {
            findViewById<Button>(R.id.upgradeBtn).text = str
            findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textColorTitle))
            findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.round_conner_grey_bg)
            findViewById<Button>(R.id.upgradeBtn).isEnabled = enable
            findViewById<View>(R.id.versionHint).visibility = View.INVISIBLE
            findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility = View.VISIBLE
            this.setBarProgress(0f)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
