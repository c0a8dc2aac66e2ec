/*
 * Runs a firmware update screen for a connected Bluetooth device: it downloads an update file
 * described by a VersionBean from the launching intent, then passes the file's bytes and MD5 to
 * the bound GaiaLinkService to start the upgrade. Download callbacks come in through
 * DownloadCallback and are re-posted to MyHandler, while service events arrive in
 * handleMessageFromService and are routed to connection, GATT and upgrade handlers. An integer
 * updateState (0 up to date, 1 update offered, 2 upgrading, 3 file downloaded but upgrade stopped,
 * 4 aborted) decides both what the upgrade button does in onClick and how initUiByVersion draws
 * the screen, and each assignment to it is followed by an initUiByVersion call. Flags such as
 * isCancelClick, isBackPress, isUpgradeSuccess and isUpgradeDisconnect record why an abort
 * happened, so the abort message can choose between finishing, offering a retry or staying put.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import com.dallelor.eqlibrary.Utils
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.VersionBean
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.net.DownloadCallback
import com.dallelor.smartwear.net.DownloadTask
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.isHant
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.language
import com.dallelor.smartwear.utils.sendEmptyToTarget
import com.dallelor.smartwear.utils.sendToTarget
import com.dallelor.smartwear.utils.setStatusbarTrance
import com.dallelor.smartwear.utils.showDialog2Button
import com.dallelor.smartwear.utils.showDialogOKNotCancel
import com.dallelor.smartwear.utils.showDialogOk
import com.dallelor.smartwear.utils.showErrorDialog
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.viewmodel.UpgradeViewModel
import com.qualcomm.qti.gaiaclient.core.utils.BytesUtils
import com.qualcomm.qti.libraries.upgrade.data.ResumePoint
import java.io.File
import java.lang.ref.WeakReference
import vmupgrade.UpgradeError
import vmupgrade.codes.ReturnCodes

/**
 * mService and the handleMessageFromService, onServiceConnected, onServiceDisconnected and
 * connectFailed hooks are inherited from ServiceActivity; this class only reacts to them and never
 * binds the service itself.
 */
class UpgradeSoftwareT11PActivity : ServiceActivity(), View.OnClickListener, DownloadCallback {
    private val TAG = "UpgradeSoftwareActivity"
    /**
     * Set when the user confirms leaving during a connected upgrade; when the abort message then
     * arrives, the activity finishes instead of only offering a retry.
     */
    private var isBackPress = false

    /**
     * Must exist before any download starts, because every DownloadCallback method posts to it.
     */
    private lateinit var handler: MyHandler
    /**
     * These codes are read back by MyHandler through its activity reference; progress uses the
     * literal 4 on both the sending and receiving side, so a new code must not reuse 1 to 4.
     */
    private val DOWNLOADERRORS = 1
    private val DOWNLOADING = 2
    private val DOWNLOADED = 3
    /**
     * Current firmware version taken from the "Version" extra; it fills the current_version label
     * and is the string split by compareVersion.
     */
    private var version: String? = null

    /**
     * Ordinal of the last ResumePoint reported by the service; it is handed to the error dialog
     * together with the message.
     */
    private var step = 0
    /**
     * Stays 0 only if onCreate finds no intent; otherwise it starts at 1.
     */
    private var updateState = 0
    /**
     * Starts true and follows connection-state messages; it decides whether cancel is allowed and
     * where back navigation leads.
     */
    private var isConnected = true
    /**
     * Marks an abort requested with the cancel button, so the next abort message is not taken for
     * a disconnect; that message clears it again.
     */
    private var isCancelClick = false
    /**
     * Set by the upgrade-finished message; the abort message that follows then shows the finish
     * dialog.
     */
    private var isUpgradeSuccess = false
    /**
     * Set when an abort message arrives without a cancel click; it changes what dismissing an
     * error dialog does and stops the disconnect handler from leaving the screen.
     */
    private var isUpgradeDisconnect = false
    /**
     * Set when an error dialog is dismissed during a connected, non-aborted upgrade; from then on
     * onClick ignores the upgrade button.
     */
    private var isUpgradeError = false
    private val START_TIME_KEY = "START_TIME"
    /**
     * Zero means "not set"; it is reset to 0 when an upgrade starts, finishes or fails, and
     * survives activity recreation through the saved instance state.
     */
    private var mStartTime:Long = 0
    /**
     * Path of the downloaded file, set when the DOWNLOADED message is handled; while non-null, an
     * aborted upgrade can be retried from state 3 without downloading again.
     */
    private var filePath: String? = null
    lateinit var downTask: DownloadTask
    private var versionBean: VersionBean? = null

    /**
     * Built on first access only, through UpgradeViewModel.Factory with the application instance,
     * and scoped to this activity.
     */
    private val viewModel: UpgradeViewModel by lazy {
        ViewModelProvider(this, UpgradeViewModel.Factory(application))
                .get(UpgradeViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_software)
        val window = window
        setStatusbarTrance(window, false)
        initEvent()
        initView()
        handler = MyHandler(this)
        // Both handler and downTask are created here, so they exist before the upgrade button can
        // start a download.
        downTask = DownloadTask(this, this)
        val intent = intent
        if (intent != null) {
            version = intent.getStringExtra("Version")
            // getSerializableExtra yields null when the extra is missing, and the nullable cast
            // keeps it null, in which case the download prompt in onClick does nothing.
            versionBean = intent.getSerializableExtra("versionBean") as VersionBean?
            val currentVersion = findViewById<TextView>(R.id.current_version)
            currentVersion.text = String.format(getString(R.string.current_ver), version)
            val lang = language(this)
            // Languages whose code ends in "it" get the version label set to 18sp, the unit
            // TextView.setTextSize(float) uses.
            if (lang.endsWith("it")) {
                findViewById<TextView>(R.id.current_version).textSize = 18f
            }
            // Arriving with an intent means an update is offered, so state 1 shows the version
            // details and enables the upgrade button.
            updateState = 1
            initUiByVersion()
        }
    }

    override fun onResume() {
        super.onResume()
        // Turns on T11P upgrade handling in the service each time the screen comes to the
        // foreground.
        if(mService != null) {
            mService.enableUpgradeT11P(true)
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen turns it off again unless an upgrade is running, so a started upgrade
        // keeps going while paused.
        if(mService != null&&!mService.isUpgrading) {
            mService.enableUpgradeT11P(false)
        }
    }
    override fun onStop() {
        super.onStop()
        // Once stopped, a running upgrade on a disconnected device has its T11P handling switched
        // off.
        if(mService != null&&mService.isUpgrading&&!isConnected){
            mService.enableUpgradeT11P(false)
        }
    }
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // A zero start time is not written, so a restored activity keeps its default of 0.
        if (mStartTime != 0L) {
            savedInstanceState.putLong(START_TIME_KEY, mStartTime)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Only fills mStartTime if nothing set it yet, so a value assigned earlier in the new
        // instance is not overwritten.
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

    private fun initDialog() {
    }

    override fun onClick(v: View?) {
        try{
            // A click goes further only when isSingleClick accepts the view id; each branch
            // compares v with the view found again by id.
            if (v != null && isSingleClick(v.id)) {
                if (v == findViewById<ImageView>(R.id.backLeft)) {
                    onBackPressed()
                } else if (v == findViewById<Button>(R.id.upgradeBtn)) {
                    try {
                        // After an error dialog has set isUpgradeError, the button stays inert for
                        // the life of this activity.
                        if (isUpgradeError) {
                            return
                        }
                        when (updateState) {
                            0 ->{
                                showToastShort(this, getString(R.string.isNewVer))
                            }
                            1 -> {
                                // Downloading starts only after the user confirms; success or
                                // failure comes back through the DownloadCallback methods and
                                // MyHandler.
                                showDialog2Button(this, R.string.updateAsk, R.string.upgrade_title) {
                                    if (versionBean != null) {
                                        downTask.downFile(versionBean!!.downUrl)
                                    }
                                }
                            }
                            2 -> {
                                // isCancelClick is set before aborting, so the resulting abort
                                // message is read as a user cancel rather than a disconnect; state
                                // 4 then disables the button.
                                if (isConnected) {
                                    isCancelClick = true
                                    updateState = 4
                                    abortUpgrade()
                                    initUiByVersion()
                                } else {
                                    showToastShort(this, getString(R.string.update_uncancel))
                                }
                            }
                            3 -> {
                                // Copied into a local val so the null check smart-casts; state 3
                                // retries with the file that is already downloaded.
                                val path = filePath
                                if (path != null) {
                                    startUpgrade(File(path))
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    private fun abortUpgrade() {
        // Only aborts while the service reports an upgrade in progress, so a late cancel does
        // nothing.
        if (mService != null && mService.isUpgrading) {
            mService.abortUpgradeT11P()
        }
    }

    private fun startUpgrade(file: File?) {
        try {
            if (file != null) {
                mStartTime = 0
                // The whole file is read into memory and hashed before the service call; any
                // exception from reading or starting jumps to the catch, which returns the screen
                // to state 1 and shows the file error.
                val binData = BytesUtils.getBytesFromUri(this, Uri.fromFile(file))
                val md5 = BytesUtils.getMD5FromUri(this, Uri.fromFile(file))
                mService.startUpgradeT11P(binData, md5)
                // Cleared so a fresh upgrade is not treated as one that already ended in a
                // disconnect.
                isUpgradeDisconnect = false
                updateState = 2
                initUiByVersion()
            } else {
                displayFileError()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            updateState = 1
            initUiByVersion()
            displayFileError()
        }
    }

    override fun downloadStart() {
        // Each download callback only posts to handler, so every UI change happens inside
        // MyHandler on its looper thread.
        sendEmptyToTarget(handler, DOWNLOADING)
        e("download", "downloadStart")
    }

    override fun downloadCompleted(filePath: String) {
        sendToTarget(handler, DOWNLOADED, filePath)
    }

    override fun downloadError(err: String) {
        sendEmptyToTarget(handler, DOWNLOADERRORS)
        e("download", "downloadError$err")
    }

    override fun downloadProgress(progress: Float) {
        // The literal 4 carries a boxed Float, which MyHandler casts back to Float before updating
        // the bar.
        sendToTarget(handler, 4, progress)
    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            // connection state changed
            GaiaLinkService.MESSAGE_CONNECTION_STATE -> {
                val state = msg.obj as Int
                onConnectionStateChanged(state)
                // The label is used only in the log line below; behaviour depends on the numeric
                // state.
                val stateString: String = when (state) {
                    0 -> "DISCONNECTED"
                    1 -> "CONNECTING"
                    2 -> "CONNECTED"
                    3 -> "DISCONNECTING"
                    else -> "UNKNOWN"
                }
                when (state) {
                    0 -> {
                        isConnected = false
                        // A disconnect with no upgrade running and no earlier abort-by-disconnect
                        // sends the user back to MainActivity; during an upgrade the screen stays
                        // so the abort and error messages can still be shown.
                        if ((mService == null || !mService.isUpgrading) && !isUpgradeDisconnect) {
                            startMainActivity()
                        }
                    }
                    2 ->
                        isConnected = true
                    else ->{

                    }
                }
                e(TAG, "Handle a message from BLE service: CONNECTION_STATE_HAS_CHANGED: $stateString")
            }
            // bond state changed
            GaiaLinkService.MESSAGE_BOND_STATE -> {
                val bondStateString: String
                val bondedState = msg.obj as Int
                bondStateString = when (bondedState) {
                    BluetoothDevice.BOND_BONDED -> "BONDED"
                    BluetoothDevice.BOND_BONDING -> "BONDING"
                    else -> "BOND NONE"
                }
                // Bond-state toasts are suppressed while an upgrade runs, so they do not cover
                // upgrade feedback.
                if (mService == null || !mService.isUpgrading) {
                    displayLongToast(getString(R.string.toast_device_information) + bondStateString)
                }
                e(TAG, "Handle a message from BLE service: DEVICE_BOND_STATE_HAS_CHANGED: $bondStateString")
            }
            GaiaLinkService.MESSAGE_GAIA_READY -> e(TAG, "Handle a message from BLE service: " + "GAIA_READY")
            GaiaLinkService.MESSAGE_GATT -> {
                val type = msg.arg1
                val content = msg.obj
                onReceiveGattMessage(type, content)
                e(TAG, "Handle a message from BLE service: " + "GATT_MESSAGE")
            }
            // These literal codes sit in the same when as the GaiaLinkService constants; Kotlin
            // takes the first matching branch, so if a constant above has the same value, its
            // branch wins.
            5 -> e(TAG, "Handle a message from BLE service: " + "GATT_READY")
            2 -> e(TAG, "Handle a message from BLE service: " + "GATT_SUPPORT")
            GaiaLinkService.MESSAGE_GAIA_PACKET -> {
            }
            // upgrade message
            GaiaLinkService.MESSAGE_UPGRADE -> try {
                // Wrapped in try so a wrong payload type in any upgrade message is logged instead
                // of escaping the service message dispatch.
                onReceiveUpgradeMessage(msg.arg1, msg.obj)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            else -> e(TAG, "Handle a message from BLE service: UNKNOWN MESSAGE: " + msg.what)
        }
    }
    override fun onServiceDisconnected() {
        // With the service gone, T11P upgrade handling is switched off to match onPause.
        mService.enableUpgradeT11P(false)
    }

    override fun onServiceConnected() {
        // On (re)binding, upgrade handling is switched on and the upgrade feedback is brought back
        // if one is already running.
        mService.enableUpgradeT11P(true)
        restoreUpgradeDialog()
    }


    private fun onConnectionStateChanged(state: Int) {
        showUpgradingDialogs(state)
    }

    private fun restoreUpgradeDialog() {
        if (mService != null && mService.isUpgrading) {
            // Uses the service's current connection state, so rebinding during an upgrade gives
            // the same feedback as a live connection change.
            showUpgradingDialogs(mService.connectionState)
        }
    }

    private fun showUpgradingDialogs(state: Int) {
        // Feedback is shown only while an upgrade runs; outside an upgrade, connection changes
        // produce no toast here.
        if (mService != null && mService.isUpgrading) {
            // 2 = connected
            if (state == 2) {
                showToastShort(this, "Device connected")
            }
        }
    }

    private fun onReceiveUpgradeMessage(message: Int, content: Any?) {
        when (message) {
            // upgrade finished
            0 -> {
                // Success is only recorded here; the dialog is shown when the abort message that
                // follows is handled.
                mStartTime = 0
                isUpgradeSuccess = true
            }
            // confirmation requested
            1 -> askForConfirmation(content as Int)
            // resume point update
            2 -> {
                val point = content as ResumePoint
                // Only the ordinal is kept for the error dialog; the name goes to the log.
                step = point.ordinal
                e("upgrade step", point.name)
            }
            // upgrade error
            3 -> {
                mStartTime = 0
                manageError(content as UpgradeError)
            }
            // progress
            4 -> setBarProgress((content as Double).toFloat())
            // upgrade aborted
            5 -> try {
                // The cancel flag is consumed so it applies to one abort only; any other abort is
                // recorded as a disconnect.
                if (isCancelClick) {
                    isCancelClick = false
                } else {
                    isUpgradeDisconnect = true
                }
                // Success shows the finish dialog and returns, leaving finish() to its OK button;
                // back press or an error finishes at once.
                if (isBackPress || isUpgradeSuccess || isUpgradeError) {
                    if (isUpgradeSuccess) {
                        showDialogOKNotCancel(
                            this,
                            R.string.updateFinish,
                            R.string.hint
                        ) {
                            finish()
                        }
                        return
                    }
                    finish()
                }
                // With a downloaded file available, state 3 turns the button back into a retry
                // that reuses that file.
                if (filePath != null) {
                    updateState = 3
                    initUiByVersion()
                    showToastShort(this, getString(R.string.upgrade_abort))
                }
            }catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun displayUpgradeComplete() {
        showDialogOk(this, R.string.alert_upgrade_complete_message, R.string.alert_upgrade_complete_title)
    }


    private fun askForConfirmation(confirmation: Int) {
        // Values 1 to 3 are confirmed with true without asking; 4 and 5 wait for the user's
        // choice; any other value gets no reply.
        if (confirmation == 1) {
            mService.sendConfirmation(confirmation, true)
        } else if (confirmation == 2) {
            mService.sendConfirmation(confirmation, true)
        } else if (confirmation == 3) {
            mService.sendConfirmation(confirmation, true)
        } else if (confirmation == 4) {
            displayConfirmationDialog(
                confirmation,
                R.string.alert_upgrade_sync_id_different_title,
                R.string.alert_upgrade_sync_id_different_message
            )
        } else if (confirmation == 5) {
            displayConfirmationDialog(
                confirmation,
                R.string.alert_upgrade_low_battery_title,
                R.string.alert_upgrade_low_battery_message
            )
        }
    }

    private fun manageError(error: UpgradeError) {
        val content: String
        val extra: String
        val code = error.error
        // Code 3 is the only case that fills the extra text, from the device return code in
        // hexadecimal; code 6 shows the file error dialog, and any other code shows nothing.
        when (code) {
            1 -> {
                content = getString(R.string.dialog_upgrade_error_board_not_ready)
                extra = ""
                showErrorDialog(content, extra)
            }
            2 -> {
                content = getString(R.string.dialog_upgrade_error_protocol_exception)
                extra = ""
                showErrorDialog(content, extra)
            }
            3 -> {
                content = ReturnCodes.getReturnCodesMessage(error.returnCode)
                extra = Utils.getIntToHexadecimal(error.returnCode)
                showErrorDialog(content, extra)
            }
            4 -> {
                content = getString(R.string.dialog_upgrade_error_exception)
                extra = ""
                showErrorDialog(content, extra)
            }
            6 -> {
                displayFileError()
            }
            else -> {
            }
        }
    }

    /**
     * The five-argument call below resolves to the imported top-level showErrorDialog, not to this
     * two-argument member, so it does not recurse.
     */
    private fun showErrorDialog(msg: String, code: String) {
        try {
            showErrorDialog(this, msg, code, step) {
                // On dismissal, an upgrade that ended in a disconnect closes the screen, or
                // returns to MainActivity if the device is still disconnected; otherwise the error
                // is recorded and the upgrade button goes inert.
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
        }catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun displayFileError() {
        showDialogOk(this, R.string.alert_file_error_message, R.string.alert_file_error_title)
    }

    /**
     * The dialog cannot be dismissed without a choice: Continue confirms with true, Abort replies
     * false and moves the screen to state 4.
     */
    private fun displayConfirmationDialog(confirmation: Int, title: Int, message: Int) {
        try {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setMessage(message).setTitle(title)
                .setPositiveButton(
                    R.string.button_continue
                ) { dialog, which -> mService.sendConfirmation(confirmation, true) }
                .setNegativeButton(
                    R.string.button_abort
                ) { dialog, which ->
                    mService.sendConfirmation(confirmation, false)
                    updateState = 4
                    initUiByVersion()
                }
            alertDialog.setCancelable(false)
            alertDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onReceiveGattMessage(gattMessage: Int, data: Any) {
        // Each payload cast sits inside its own try, so a payload of the wrong type is logged
        // instead of crashing; unlisted message codes are ignored.
        when (gattMessage) {
            // MTU support result
            9 -> try {
                if (!(data as Boolean)) {
                    Toast.makeText(this, R.string.toast_mtu_not_supported, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // RWCP support result
            6 -> try {
                if (!(data as Boolean)) {
                    Toast.makeText(this, R.string.toast_rwcp_not_supported, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // MTU changed
            10 -> try {
                val newMtu = data as Int
                Toast.makeText(this, getString(R.string.toast_mtu_updated) + " " + newMtu, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    override fun onBackPressed() {
        try {
            // During a connected upgrade, leaving needs confirmation; the upgrade is then aborted
            // and the abort message finishes the activity through isBackPress.
            if (mService != null && mService.isUpgrading && isConnected) {
                showDialog2Button(this, R.string.abortMsg, R.string.abortTitle) {
                    isBackPress = true
                    abortUpgradeVer()
                }
            } else if (mService != null && mService.isUpgrading && !isConnected) {
                showDialog2Button(this, R.string.abortMsg, R.string.abortTitle) { startMainActivity() }
            } else if (!isConnected) {
                startMainActivity()
            } else {
                super.onBackPressed()
            }
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
    }
    private fun startMainActivity(){
        // Starts MainActivity without finishing this activity.
        startActivity(Intent(this,MainActivity::class.java))
    }
    private fun abortUpgradeVer() {
        // Unlike abortUpgrade, this does not check isUpgrading; it is reached only from the
        // confirmation shown while an upgrade runs.
        mService.abortUpgradeT11P()
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it, the main thread
     * here since it is built in onCreate; the WeakReference lets the activity be collected while
     * messages are queued, and messages for a collected activity are dropped.
     */
    class MyHandler(activity: UpgradeSoftwareT11PActivity) : Handler() {
        private val reference: WeakReference<UpgradeSoftwareT11PActivity>
        override fun handleMessage(msg: Message) {
            try{
                val activity = reference.get()
                if (activity != null) {
                    if (msg.what == activity.DOWNLOADERRORS) {
                        activity.updateState = 1
                        activity.initUiByVersion()
                        showToastShort(activity,activity.getString(R.string.download_err_hint))
                    } else if (msg.what == activity.DOWNLOADING) {
                        activity.setUpgradeButton(activity.getString(R.string.downloading), false)
                    } else if (msg.what == activity.DOWNLOADED) {
                        // The upgrade starts right after the download, with no second prompt, and
                        // the path is kept so an aborted upgrade can be retried.
                        val filePath = msg.obj as String
                        activity.filePath = filePath
                        activity.startUpgrade(File(filePath))
                        e("DOWNLOADED", filePath)
                    } else if (msg.what == 4) {
                        val progress = msg.obj as Float
                        activity.setBarProgress(progress)
                    }
                }
            }catch (e:java.lang.Exception){
                e.printStackTrace()
            }
        }

        init {
            reference = WeakReference(activity)
        }
    }
    override fun connectFailed() {

    }

    private fun setBarProgress(progress: Float) {
        // The float is truncated toward zero, so 99.9 draws as 99.
        findViewById<ContentLoadingProgressBar>(R.id.progressbar).progress = progress.toInt()
    }

    /**
     * Splits both version strings on "." and compares segments with String.compareTo, which is
     * lexicographic, so "9" ranks above "10". Returns true at the first segment where the old list
     * is lower and false where it is higher; equal lists of the same length give false.
     */
    private fun compareVersion(): Boolean {
        try {
            val oldVers: List<String>? = this.version?.split(".")
            val currentVers: List<String>? = this.version?.split(".")
            if (oldVers != null && currentVers != null) {
                if (oldVers.size == currentVers.size) {
                    var i = 0
                    while (i < oldVers.size) {
                        when {
                            oldVers[i].compareTo(currentVers[i]) < 0 -> {
                                return true
                            }
                            oldVers[i].compareTo(currentVers[i]) > 0 -> {
                                return false
                            }
                        }
                        i++
                    }
                } else if (oldVers.size < currentVers.size) {
                    var i = 0
                    while (i < oldVers.size) {
                        when {
                            oldVers[i].compareTo(currentVers[i]) < 0 -> {
                                return true
                            }
                            oldVers[i].compareTo(currentVers[i]) > 0 -> {
                                return false
                            }
                        }
                        i++
                    }
                    // When the current list is longer and the shared prefix is equal, any extra
                    // segment above "0" means newer: "1.2" against "1.2.1" reaches index 2, finds
                    // "1", and returns true.
                    for (i in 1..(currentVers.size - oldVers.size)) {
                        when {
                            currentVers[i + oldVers.size - 1].compareTo("0") > 0 -> return true
                        }
                    }
                } else if (oldVers.size > currentVers.size) {
                    // When the old list is longer and the shared prefix is equal, its extra
                    // segments are not examined and the result falls through to false.
                    var i = 0
                    while (i < currentVers.size) {
                        when {
                            oldVers[i].compareTo(currentVers[i]) < 0 -> {
                                return true
                            }
                            oldVers[i].compareTo(currentVers[i]) > 0 -> {
                                return false
                            }
                        }
                        i++
                    }
                }
            }
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
        return false
    }
    private fun initUiByVersion() {
        try {
            // Values outside 0 to 4 leave the screen as it is.
            when (updateState) {
                0 -> {
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = true
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.upgrade)
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textColorWhite100))
                    findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.login_button_bg)
                    findViewById<TextView>(R.id.versionHint).setTextColor(resources.getColor(R.color.textColorTitle))
                    findViewById<TextView>(R.id.versionHint).text = getString(R.string.isNewVer)
                    // State 0 sets the "newest version" text but keeps the hint, version details
                    // and progress bar hidden.
                    findViewById<TextView>(R.id.versionHint).visibility = View.GONE
                    findViewById<View>(R.id.versionInfoLayout).visibility = View.GONE
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility = View.GONE
                }
                1 -> {
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = true
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.upgrade)
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textColorWhite100))
                    findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.button_next_step_background)
                    findViewById<TextView>(R.id.versionHint).setTextColor(resources.getColor(R.color.textColorRed))
                    findViewById<TextView>(R.id.versionHint).text = getString(R.string.haveNewVer)
                    findViewById<TextView>(R.id.versionHint).visibility = View.VISIBLE
                    findViewById<View>(R.id.versionInfoLayout).visibility = View.VISIBLE
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility = View.GONE
                    // The version details are filled only when a bean arrived; otherwise the
                    // layout shows whatever it already contains.
                    if (versionBean != null) {
                        findViewById<TextView>(R.id.versionTxt).text = versionBean!!.version
                        findViewById<TextView>(R.id.sizeTxt).text = String.format(getString(R.string.file_size), versionBean!!.size)
                        findViewById<TextView>(R.id.discTxt).text = updateInfo
                    }
                }
                2 -> {
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.cancel)
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textColorWhite100))
                    findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.login_button_bg)
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = true
                    // INVISIBLE keeps the hint's space in the layout, unlike GONE, so the progress
                    // bar does not shift other views.
                    findViewById<TextView>(R.id.versionHint).visibility = View.INVISIBLE
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility = View.VISIBLE
                    setBarProgress(0f)
                }
                3 -> {
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.upgrade)
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = true
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textColorWhite100))
                    findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.button_next_step_background)
                    findViewById<TextView>(R.id.versionHint).setTextColor(resources.getColor(R.color.textColorRed))
                    findViewById<TextView>(R.id.versionHint).text = getString(R.string.haveNewVer)
                    findViewById<TextView>(R.id.versionHint).visibility = View.VISIBLE
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility = View.GONE
                    setBarProgress(0f)
                }
                4 -> {
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.upgrade)
                    // The button stays disabled until another state is drawn, for example state 3
                    // when an abort message arrives after a file was downloaded.
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = false
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textColorWhite100))
                    findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.login_button_bg)
                    findViewById<TextView>(R.id.versionHint).setTextColor(resources.getColor(R.color.textColorRed))
                    findViewById<TextView>(R.id.versionHint).text = getString(R.string.haveNewVer)
                    findViewById<TextView>(R.id.versionHint).visibility = View.GONE
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility = View.GONE
                    setBarProgress(0f)
                }
            }
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    /**
     * Used for the downloading state with enable false, so the button cannot start a second
     * download; the bar resets to 0 so download progress starts from empty.
     */
    private fun setUpgradeButton(text: String, enable: Boolean) {
        try {
            findViewById<Button>(R.id.upgradeBtn).text = text
            findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textColorWhite100))
            findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.login_button_bg)
            findViewById<Button>(R.id.upgradeBtn).isEnabled = enable
            findViewById<TextView>(R.id.versionHint).visibility = View.INVISIBLE
            findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility = View.VISIBLE
            setBarProgress(0f)
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    /**
     * Chooses the update notes by the ending of the language code, checked in order, with Chinese
     * split by isHant; unmatched languages use updateinfo, and a null result becomes "" so discTxt
     * never shows "null". For a code ending in "fr" the notes come from updateinfo_fr.
     */
    private val updateInfo: String
        get() {
            val lang = language(this)
            return when {
                lang.endsWith("zh") -> {
                    if (isHant(this)) {
                        versionBean?.updateinfo_zh_Hant
                    } else {
                        versionBean?.updateinfo_zh
                    }
                }
                lang.endsWith("fr") -> {
                    versionBean?.updateinfo_fr
                }
                lang.endsWith("ja") -> {
                    versionBean?.updateinfo_ja
                }
                lang.endsWith("ko") -> {
                    versionBean?.updateinfo_ko
                }
                lang.endsWith("ru") -> {
                    versionBean?.updateinfo_ru
                }
                lang.endsWith("es") -> {
                    versionBean?.updateinfo_es
                }
                lang.endsWith("de") -> {
                    versionBean?.updateinfo_de
                }
                else -> {
                    versionBean?.updateinfo
                }
            } ?: ""
        }


}
