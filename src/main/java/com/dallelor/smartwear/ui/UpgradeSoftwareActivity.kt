/*
 * Runs a firmware upgrade screen. It compares the version string passed in the intent with the
 * server version in a VersionBean, downloads the new image through DownloadTask, hands the file to
 * the bound GaiaLinkService, and follows the upgrade through messages the service posts back. The
 * integer updateState chooses which layout initUiByVersion draws and what the single upgrade
 * button does when clicked. Download callbacks are turned into messages for MyHandler, which
 * applies the UI changes. Flags set by clicks and by service messages (isConnected, isCancelClick,
 * isBackPress, isUpgradeSuccess, isUpgradeError, isUpgradeDisconnect) are read together when the
 * upgrade ends. They decide whether to finish, return to MainActivity, or offer a retry.
 */
package com.dallelor.smartwear.ui

import android.annotation.SuppressLint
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
import java.io.File
import java.lang.ref.WeakReference
import vmupgrade.UpgradeError
import vmupgrade.codes.ResumePoints
import vmupgrade.codes.ReturnCodes

class UpgradeSoftwareActivity : ServiceActivity(), View.OnClickListener, DownloadCallback {
    private var version: String? = null
    private var filePath: String? = null
    /**
     * State 4 is also used: it is set after a user abort or a declined confirmation, and
     * initUiByVersion draws it with a disabled button. onClick has no branch for 4, so a click in
     * that state does nothing.
     */
    private var updateState: Int = 0 // 0-state_noNewVer,1-state_canUpgrade,2-state_cancel,3-state_upgrade
    /**
     * Stamped only by an upgrade step message for step 0 while still 0. It is reset by finish,
     * error and startUpgrade, and survives activity recreation through START_TIME_KEY.
     */
    private var mStartTime: Long = 0//The beginning of the upgrade process. 0 means the upgrade has not started.
    /**
     * Set when the service reports that the upgrade ended without a user cancel, and cleared by
     * startUpgrade. While true, a disconnect does not jump to MainActivity, and the error dialog
     * leaves the screen instead of locking the button.
     */
    private var isUpgradeDisconnect = false
    /**
     * Last resume point reported by the service. It is passed to the error dialog so the user sees
     * where the upgrade stopped.
     */
    private var step: Int = 0
    /**
     * Marks a user-initiated abort, so the following end message clears this flag instead of
     * treating the end as a disconnect.
     */
    private var isCancelClick = false
    private val TAG = "UpgradeSoftwareActivity"
    /**
     * These what codes drive MyHandler. Download progress uses the literal 4, which does not
     * collide with these three values.
     */
    private val DOWNLOADERRORS  = 1//下载失败
    private val DOWNLOADING = 2  //下载中
    private val DOWNLOADED = 3 // 下载完成

    private var versionBean: VersionBean? = null
    /**
     * Created in onCreate before downTask, so any download callback finds the handler already set.
     */
    private lateinit var handler: MyHandler

    /**
     * Starts true and changes only when a connection state message arrives. Abort, back handling
     * and the error dialog all branch on it.
     */
    private var isConnected = true
    /**
     * Set when the user confirms the back-press abort. The end message then finishes the activity.
     */
    private var isBackPress = false
    /**
     * Set by the finish message. The success dialog waits for the end message that follows.
     */
    private var isUpgradeSuccess = false
    /**
     * Set when an error dialog is dismissed while the link was not marked lost. From then on the
     * upgrade button ignores every click.
     */
    private var isUpgradeError = false
    private val START_TIME_KEY = "START_TIME"


    /**
     * Reports back through this activity's DownloadCallback methods; those only post messages to
     * handler.
     */
    lateinit var downTask : DownloadTask
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_software)
        setStatusbarTrance(window, false)
        initEvent()
        initView()
        handler = MyHandler(this)
        downTask = DownloadTask(this, this)
        // Without an intent, version and versionBean stay null, and updateState keeps its default
        // 0 without the UI being initialised.
        intent?.let{
            version = it.getStringExtra("Version")
            versionBean = it.getSerializableExtra("versionBean") as VersionBean?
            val infoStr = getString(R.string.current_ver)
            findViewById<TextView>(R.id.current_version).text = String.format(infoStr, version)
            // For a language code ending in "it" the label is shrunk to 18sp, presumably so the
            // longer text fits.
            if(language(this).endsWith("it")){
                findViewById<TextView>(R.id.current_version).setTextSize(18f)
            }
            // compareVersion is true only when the server version is newer. A null on either side
            // gives false, and so state 0.
            updateState = if (compareVersion()){
                1
            }else{
                0
            }
            // Must run after updateState is chosen, because it draws whichever state is current.
            initUiByVersion()
        }
    }

    override fun onResume() {
        super.onResume()
        if (mService != null) {
            // Re-enabled on every resume, because onPause may have released upgrade handling.
            mService.enableUpgrade(true) //确保当前活动可以管理升级事件
        }
    }

    override fun onPause() {
        super.onPause()
        // While an upgrade runs, handling stays enabled across a pause so progress and end
        // messages keep arriving here.
        if (mService != null && !mService.isUpgrading()) {
            mService.enableUpgrade(false) //当前活动将不再管理升级
        }
    }

    override fun onStop() {
        super.onStop()
        // Handling is released in onStop only when an upgrade is running and the link is down. A
        // connected upgrade keeps reporting here in the background.
        if (mService != null && mService.isUpgrading() && !isConnected) {
            mService.enableUpgrade(false) //当前活动将不再管理升级
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // A zero start time is never saved. Restore fills the field only when it is still 0, so a
        // value already stamped by a fresh service message wins.
        if (mStartTime != 0L) {
            savedInstanceState.putLong(START_TIME_KEY, mStartTime)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (mStartTime == 0L && savedInstanceState.containsKey(START_TIME_KEY)) {
            mStartTime = savedInstanceState.getLong(START_TIME_KEY)
        }
    }

    private fun initView(){
        initDialog()
        findViewById<Button>(R.id.upgradeBtn).setOnClickListener(this)
    }

    private fun initEvent(){
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.title_left).text = getString(R.string.upgrade_title)
    }

    private fun initDialog(){

    }

    override fun onClick(v: View?) {
        try {
            if(v != null) {
                // Returns early when isSingleClick rejects this view id, so repeated taps do not
                // start two downloads or aborts.
                if (!isSingleClick(v.id)) {
                    return
                }
                if (v == findViewById<ImageView>(R.id.backLeft)) {
                    onBackPressed()
                } else if (v == findViewById<Button>(R.id.upgradeBtn)) {
                    try {
                        if (isUpgradeError) {
                            return
                        }
                        when (updateState) {
                            0 -> {
                                showToastShort(this, getString(R.string.isNewVer))
                            }
                            1 -> {
                                // The download starts only after the user confirms. A null
                                // versionBean means nothing happens after confirming.
                                showDialog2Button(this, R.string.updateAsk, R.string.upgrade_title) {
                                    versionBean?.let {
                                        downTask.downFile(it.downUrl)

                                    }
                                }
                            }
                            2 -> {
                                //Abort
                                if (isConnected) {
                                    // isCancelClick must be set before aborting, so the end
                                    // message that follows counts as a cancel and not a lost
                                    // connection. State 4 then disables the button.
                                    isCancelClick = true
                                    updateState = 4
                                    abortUpgrade()
                                    initUiByVersion()
                                } else {
                                    showToastShort(
                                        this,
                                        getString(R.string.update_uncancel)
                                    )
                                }
                            }
                            3 -> {
                                // Retries the upgrade from the file kept after the last download.
                                // With no file path the click does nothing.
                                filePath?.let {
                                    startUpgrade(File(it))
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e:Exception){
            e.printStackTrace()
        }
    }
    /**
     * Guarded on a bound service with an upgrade in progress, unlike abortUpgradeVer, which calls
     * the service directly.
     */
    private fun abortUpgrade() {
        if (mService != null && mService.isUpgrading()) {
            mService.abortUpgrade()
        }
    }

    private fun startUpgrade(file: File?) {
        try {
            if (file != null) {
                // Clears the start time so the next step 0 stamps a fresh start. The UI only
                // switches to the running state after the service call returns without throwing;
                // if it throws, the catch leaves the previous state on screen.
                mStartTime = 0
                mService.startUpgrade(file)
                isUpgradeDisconnect = false
                updateState = 2
                initUiByVersion()
            } else {
                displayFileError()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Download callbacks only post messages; the UI changes happen in MyHandler.handleMessage.
     */
    override fun downloadStart() {
        sendEmptyToTarget(handler, DOWNLOADING)
        e("download", "downloadStart")
    }

    override fun downloadCompleted(filePath: String) {
        // The downloaded path travels as msg.obj; MyHandler casts it back to String and starts the
        // upgrade.
        sendToTarget(handler, DOWNLOADED, filePath)
    }

    override fun downloadError(err: String) {
        sendEmptyToTarget(handler, DOWNLOADERRORS)
        e("download", "downloadError$err")
    }
    override fun downloadProgress(progress: Float) {
        // Progress is posted with what code 4 and a Float obj. MyHandler casts it back to Float.
        sendToTarget(handler, 4, progress)
    }


    @SuppressLint("SetTextI18n")
    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            // connection state changed
            GaiaLinkService.MESSAGE_CONNECTION_STATE -> {
                // The new state is handed to onConnectionStateChanged before isConnected is
                // updated below.
                val state = msg.obj as Int
                onConnectionStateChanged(state)
                val stateString =
                    when (state) {
                        BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
                        BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
                        BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
                        BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
                        else -> "UNKNOWN"
                    }

                when (state) {
                    BluetoothProfile.STATE_CONNECTED -> isConnected = true
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        isConnected = false
                        // Leaving for MainActivity needs both no upgrade running (an unbound
                        // service counts as none) and no earlier upgrade-ended event. A drop
                        // during or right after an upgrade therefore keeps this screen.
                        if ((mService == null || !mService.isUpgrading()) && !isUpgradeDisconnect) {
                            startMainActivity()
                        }
                    }
                }
                e(TAG,
                    "Handle a message from BLE service: CONNECTION_STATE_HAS_CHANGED: $stateString"
                )
            }
            // bond state changed
            GaiaLinkService.MESSAGE_BOND_STATE -> {
                val state = msg.obj as Int
                val stateString =
                    when (state) {
                        BluetoothDevice.BOND_BONDING -> "BONDING"
                        BluetoothDevice.BOND_BONDED -> "BONDED"
                        else -> "BOND NONE"
                    }
                // Bond changes are toasted only when no upgrade is running.
                if (mService == null || !mService!!.isUpgrading()) {
                    displayLongToast(getString(R.string.toast_device_information) + stateString)
                }
                e(TAG,
                    "Handle a message from BLE service: DEVICE_BOND_STATE_HAS_CHANGED: $stateString"
                )
            }
            // Messages 2 and 5 only write a log line.
            2 -> e(TAG, "Handle a message from BLE service: GATT_SUPPORT")
            // GAIA packets are deliberately ignored on this screen.
            GaiaLinkService.MESSAGE_GAIA_PACKET -> {}
            GaiaLinkService.MESSAGE_GAIA_READY -> e(TAG, "Handle a message from BLE service: GAIA_READY")
            5 -> e(TAG, "Handle a message from BLE service: GATT_READY")
            // GATT message
            GaiaLinkService.MESSAGE_GATT -> {
                // For GATT messages, arg1 carries the event id and obj its payload; the payload
                // type depends on the id.
                val id = msg.arg1
                val gattMessage = msg.obj
                onReceiveGattMessage(id, gattMessage)
                e(TAG, "Handle a message from BLE service: GATT_MESSAGE")
            }
            // upgrade message
            GaiaLinkService.MESSAGE_UPGRADE -> {
                try{
                    // Casting errors inside onReceiveUpgradeMessage land here, so a payload of the
                    // wrong type only prints a stack trace.
                    onReceiveUpgradeMessage(msg.arg1, msg.obj)
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
            else -> e(TAG,
                "Handle a message from BLE service: UNKNOWN MESSAGE: " + msg.what
            )
        }
    }


    override  fun onServiceDisconnected() {
        mService.enableUpgrade(false)
        mService.enableDebugLogs(false)
    }

    override fun onServiceConnected() {
        // Upgrade handling is claimed as soon as the service binds. restoreUpgradeDialog then
        // picks up an upgrade already in progress, for example after the activity was recreated.
        mService.enableUpgrade(true) //当前的活动将管理升级
        mService.enableDebugLogs(false)
        restoreUpgradeDialog()
    }

    private fun onConnectionStateChanged(state: Int) {
        showUpgradingDialogs(state)
    }

    private fun restoreUpgradeDialog() {
        if (mService != null && mService.isUpgrading()) {
            showUpgradingDialogs(mService.connectionState)
        }
    }

    private fun showUpgradingDialogs(state: Int) {
        // The only visible effect is a short toast when an upgrade is running and the link reports
        // connected.
        if (mService != null && mService.isUpgrading()) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                showToastShort(this, "Device connected")
            }
        }
    }

    /**
     * The service's message code selects a branch, and data is cast to that branch's expected
     * type. A mismatch throws ClassCastException, which handleMessageFromService catches.
     */
    private fun onReceiveUpgradeMessage(message: Int, data: Any?) {
            when (message) {
                // upgrade finished
                0 -> {
                    // Only records success. The dialog and finish happen when the end message
                    // arrives afterwards.
                    mStartTime = 0
                    isUpgradeSuccess = true
                }
                // confirmation requested
                1 -> askForConfirmation(data as Int)
                // upgrade step
                2 -> {
                    val currentStep = data as Int
                    // Only the first step 0 stamps elapsedRealtime. A repeated step 0 while a time
                    // is already held keeps the original start.
                    if (currentStep == 0 && mStartTime == 0L) {
                        mStartTime = SystemClock.elapsedRealtime()
                    }
                    step = currentStep
                    val label = ResumePoints.getLabel(currentStep)
                    e("upgrade step", label)
                }
                // upgrade error
                3 -> {
                    val error = data as UpgradeError
                    mStartTime = 0
                    manageError(error)
                }
                // upgrade progress
                4 -> {
                    // The service sends a Double, which setBarProgress truncates to an int: 57.9
                    // becomes 57.
                    val progress = (data as Double).toFloat()
                    setBarProgress(progress)
                }
                // upgrade ended or disconnected
                5 -> {
                    try {
                        // A user cancel consumes isCancelClick. Any other end is recorded as a
                        // disconnect end, which changes how later disconnects and error dialogs
                        // behave.
                        if (isCancelClick) {
                            isCancelClick = false
                        } else {
                            isUpgradeDisconnect = true
                        }

                        // Success shows a dialog that finishes on OK and returns at once. A back
                        // press or an error calls finish() directly; execution then still
                        // continues to the retry check below.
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
                            } else
                                finish()
                        }
                        // When a downloaded file exists, the screen switches to the retry state 3
                        // and shows an abort toast. Without one the UI is left as it was.
                        if (filePath != null) {
                            updateState = 3
                            initUiByVersion()
                            showToastShort(this, getString(R.string.upgrade_abort))
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
    }

    private fun displayUpgradeComplete() {
        showDialogOk(this, R.string.alert_upgrade_complete_message, R.string.alert_upgrade_complete_title)
    }

    private fun askForConfirmation(confirmation: Int) {
        // Codes 1, 2 and 3 are confirmed automatically. Codes 4 and 5 ask the user through a
        // dialog, and any other code gets no reply.
        when (confirmation) {
            1, 2, 3 -> mService.sendConfirmation(confirmation, true)
            4 -> displayConfirmationDialog(confirmation, R.string.alert_upgrade_sync_id_different_title, R.string.alert_upgrade_sync_id_different_message)
            5 -> displayConfirmationDialog(confirmation, R.string.alert_upgrade_low_battery_title, R.string.alert_upgrade_low_battery_message)
            else -> {
            }
        }
    }

    private fun manageError(error: UpgradeError) {
        // The error kind picks the message. Kind 3 shows the return code's text with its hex form,
        // kind 6 shows the file error dialog, and any other kind shows nothing.
        when (error.error) {
            1 ->  showErrorDialog(getString(R.string.dialog_upgrade_error_board_not_ready), "")
            2 -> showErrorDialog(getString(R.string.dialog_upgrade_error_protocol_exception), "")
            3 -> {
                val errorMessage = ReturnCodes.getReturnCodesMessage(error.returnCode)
                val hexValue = Utils.getIntToHexadecimal(error.returnCode)
                showErrorDialog(errorMessage, hexValue)
            }
            4 -> showErrorDialog(getString(R.string.dialog_upgrade_error_exception), "")
            6 -> displayFileError()
            else -> {
            }
        }
    }

    private fun showErrorDialog(msg: String, code: String) {
        try {
            // step is passed along for display. The lambda runs when the dialog is acknowledged.
            showErrorDialog(this, msg, code, step) {
                // After an end-by-disconnect the screen is left: finish if connected again,
                // otherwise go to MainActivity. Otherwise isUpgradeError locks the upgrade button.
                if (isUpgradeDisconnect) {
                    //发生了错误,但是在此期间连接丢失。 UI不应被重置
                    if (isConnected) {
                        finish()
                    } else
                        startMainActivity()
                } else
                    isUpgradeError = true
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    private fun displayFileError() {
        showDialogOk(this, R.string.alert_file_error_message, R.string.alert_file_error_title)

    }

    private fun displayConfirmationDialog(confirmation: Int, title: Int, message: Int) {
        try {
            // Not cancelable, so the user must pick continue or abort. Continue confirms with
            // true. Abort replies false and moves to state 4, which disables the button.
            val builder = AlertDialog.Builder(this)
            builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton(R.string.button_continue) { dialog, id -> mService.sendConfirmation(confirmation, true) }
                .setNegativeButton(R.string.button_abort) { dialog, id ->
                    mService.sendConfirmation(confirmation, false)
                    updateState = 4
                    initUiByVersion()
                }
            builder.setCancelable(false)
            builder.show()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    @SuppressLint("LongLogTag")
    private fun onReceiveGattMessage(gattMessage: Int, data: Any) {
        // Ids 6 and 9 carry a Boolean and toast only when the feature is unsupported. Id 10
        // carries the new MTU as an Int. Each branch catches its own cast failure.
        when (gattMessage) {
            // RWCP support
            6 -> {
                try {
                    val rwcpSupport = data as Boolean

                    if (!rwcpSupport) {
                        Toast.makeText(this, R.string.toast_rwcp_not_supported, Toast.LENGTH_SHORT).show()
                    }

                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
            // MTU support
            9 -> {
                try {
                    val mtuSupport = data as Boolean
                    if (!mtuSupport) {
                        Toast.makeText(this, R.string.toast_mtu_not_supported, Toast.LENGTH_SHORT).show()
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
            // MTU changed
            10 -> {
                try {
                    val MTU = data as Int
                    Toast.makeText(this, getString(R.string.toast_mtu_updated) + " " + MTU, Toast.LENGTH_SHORT).show()
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
            else -> {}
        }
    }

    override fun onBackPressed() {
        try {
            // An unbound service counts as no upgrade. Upgrading and connected: confirm, then
            // abort with isBackPress set, so the end message finishes the screen. Upgrading and
            // disconnected: confirm, then open MainActivity without aborting. Not upgrading and
            // disconnected: open MainActivity. Otherwise use default back handling.
            if (mService != null && mService.isUpgrading() && isConnected) {
                showDialog2Button(this, R.string.abortMsg,R.string.abortTitle) {
                    isBackPress = true
                    abortUpgradeVer()
                }
            } else if (mService != null && mService.isUpgrading() && !isConnected) {
                showDialog2Button(this, R.string.abortMsg,R.string.abortTitle) {
                    startMainActivity()
                }
            } else if (!isConnected) {
                startMainActivity()
            } else
                super.onBackPressed()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun startMainActivity() {
        // Opens MainActivity without finishing this activity or changing any upgrade flags.
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    private fun abortUpgradeVer() {
        mService.abortUpgrade()
    }

    /**
     * @param progress         进度条进度
     */
    private fun setBarProgress(progress: Float) {
        // The Float is truncated by toInt, so 99.9 shows as 99. Both download and upgrade progress
        // go through here.
        findViewById<ContentLoadingProgressBar>(R.id.progressbar).setProgress(progress.toInt())
    }

    private fun compareVersion(): Boolean{
        try {
            // Each dot-separated part is trimmed and parsed, and blank or non-numeric parts count
            // as 0: "1.a.3" becomes [1, 0, 3]. Parts compare as numbers, not text.
            val curSplic = version?.split(".")?.map { it.trim().toIntOrNull() ?: 0 }
            val sevSplic = versionBean?.version?.split(".")?.map { it.trim().toIntOrNull() ?: 0 }
            if (curSplic != null && sevSplic != null) {
                when{
                    // With equal lengths, the first differing part decides. Example: current
                    // "1.2.3" against server "1.10.0" gives 2 < 10, so true. Equal lists give
                    // false.
                    curSplic.size == sevSplic.size -> {
                        for(i in curSplic.indices){
                            when{
                                curSplic[i].compareTo(sevSplic[i]) < 0 -> {
                                    return true
                                }
                                curSplic[i].compareTo(sevSplic[i]) > 0 -> {
                                    return false
                                }
                                else -> {

                                }
                            }
                        }
                        return false
                    }
                    curSplic.size < sevSplic.size -> {
                        for(i in curSplic.indices){
                            when{
                                curSplic[i].compareTo(sevSplic[i]) < 0 -> {
                                    return true
                                }
                                curSplic[i].compareTo(sevSplic[i]) > 0 -> {
                                    return false
                                }
                                else -> {

                                }
                            }
                        }
                        for(i in (1..sevSplic.size-curSplic.size)){
                            when{
                                sevSplic[i+curSplic.size-1].compareTo(0) > 0 -> {
                                    return true
                                }
                                else -> {
                                }
                            }
                        }
                        return false
                    }
                    // Only the shared prefix is compared and extra current parts are ignored, so
                    // "1.2.5" against "1.2" returns false.
                    curSplic.size > sevSplic.size -> {
                        for(i in sevSplic.indices){
                            when{
                                curSplic[i].compareTo(sevSplic[i]) < 0 -> {
                                    return true
                                }
                                curSplic[i].compareTo(sevSplic[i]) > 0 -> {
                                    return false
                                }
                                else -> {

                                }
                            }
                        }
                        return false
                    }
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        // Reached when either version is null or parsing threw; both cases count as not newer.
        return false
    }

    @SuppressLint("SetTextI18n")
    private fun initUiByVersion(){
        try {
            // Each branch sets the button's text, enabled state, colours and background, then the
            // hint and progress visibility. States 2 to 4 also reset the bar to 0. A value outside
            // 0 to 4 leaves the views untouched.
            when (updateState) {
                0 -> {
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = true
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.upgrade)
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(
                        resources.getColor(
                            R.color.textColorWhite100
                        )
                    )
                    findViewById<Button>(R.id.upgradeBtn)
                        .setBackgroundResource(R.drawable.login_button_bg)
                    findViewById<TextView>(R.id.versionHint).setTextColor(
                        resources.getColor(
                            R.color.textColorTitle
                        )
                    )
                    findViewById<TextView>(R.id.versionHint).text =
                        getString(R.string.isNewVer)

                    // The hint text and colour are set but then hidden, together with the version
                    // info and the bar.
                    findViewById<TextView>(R.id.versionHint).visibility = View.GONE
                    findViewById<View>(R.id.versionInfoLayout).visibility = View.GONE
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility =
                        View.GONE
                }
                1 -> {
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = true
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.upgrade)
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(
                        resources.getColor(
                            R.color.textColorWhite100
                        )
                    )
                    findViewById<Button>(R.id.upgradeBtn)
                        .setBackgroundResource(R.drawable.button_next_step_background)
                    findViewById<TextView>(R.id.versionHint).setTextColor(
                        resources.getColor(
                            R.color.textColorRed
                        )
                    )
                    findViewById<TextView>(R.id.versionHint).text =
                        getString(R.string.haveNewVer)

                    findViewById<TextView>(R.id.versionHint).visibility = View.VISIBLE
                    findViewById<View>(R.id.versionInfoLayout).visibility = View.VISIBLE
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility =
                        View.GONE

                    // Fills version, size (through the file_size format string) and the release
                    // notes chosen for the device language. It is skipped when versionBean is
                    // null.
                    versionBean?.let {
                        findViewById<TextView>(R.id.versionTxt).text = it.version
                        val fileSize = getString(R.string.file_size)
                        findViewById<TextView>(R.id.sizeTxt).text = String.format(fileSize, it.size)
                        findViewById<TextView>(R.id.discTxt).text =  getUpdateInfo()
                    }

                }
                2 -> {
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.cancel)
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(
                        resources.getColor(
                            R.color.textColorWhite100
                        )
                    )
                    findViewById<Button>(R.id.upgradeBtn)
                        .setBackgroundResource(R.drawable.login_button_bg)
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = true
                    // INVISIBLE rather than GONE keeps the hint's space, so the layout does not
                    // shift while the bar is shown.
                    findViewById<TextView>(R.id.versionHint).visibility = View.INVISIBLE
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility =
                        View.VISIBLE
                    setBarProgress(0f)
                }
                3 -> {
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.upgrade)
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = true
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(
                        resources.getColor(
                            R.color.textColorWhite100
                        )
                    )
                    findViewById<Button>(R.id.upgradeBtn)
                        .setBackgroundResource(R.drawable.button_next_step_background)
                    findViewById<TextView>(R.id.versionHint).setTextColor(
                        resources.getColor(
                            R.color.textColorRed
                        )
                    )
                    findViewById<TextView>(R.id.versionHint).text =
                        getString(R.string.haveNewVer)

                    findViewById<TextView>(R.id.versionHint).visibility = View.VISIBLE
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility =
                        View.GONE
                    setBarProgress(0f)
                }
                4 -> {
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.upgrade)
                    // The button is disabled after an abort or a declined confirmation, and no
                    // other branch re-enables it until state changes.
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = false
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(
                        resources.getColor(
                            R.color.textColorWhite100
                        )
                    )
                    findViewById<Button>(R.id.upgradeBtn)
                        .setBackgroundResource(R.drawable.login_button_bg)
                    findViewById<TextView>(R.id.versionHint).setTextColor(
                        resources.getColor(
                            R.color.textColorRed
                        )
                    )
                    findViewById<TextView>(R.id.versionHint).text =
                        getString(R.string.haveNewVer)

                    findViewById<TextView>(R.id.versionHint).visibility = View.GONE
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility =
                        View.GONE
                    setBarProgress(0f)
                }
            }
        } catch (e:Exception){
            e.printStackTrace()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setUpgradeButton(str: String,enable: Boolean){
        try {
            findViewById<Button>(R.id.upgradeBtn).text = str
            findViewById<Button>(R.id.upgradeBtn)
                .setTextColor(resources.getColor(R.color.textColorTitle))
            findViewById<Button>(R.id.upgradeBtn)
                .setBackgroundResource(R.drawable.round_conner_grey_bg)
            findViewById<Button>(R.id.upgradeBtn).isEnabled = enable
            findViewById<TextView>(R.id.versionHint).visibility = View.INVISIBLE
            findViewById<ContentLoadingProgressBar>(R.id.progressbar).visibility = View.VISIBLE
            setBarProgress(0f)
        } catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun getUpdateInfo(): String{
        // The first matching suffix of language(this) wins, and Chinese is split further by
        // isHant. A missing field, or a null versionBean, returns "" through the elvis return.
        // Unmatched languages fall back to updateinfo.
        when {
            language(this).endsWith("zh") -> {
                return when {
                    isHant(this) -> {
                        versionBean?.updateinfo_zh_Hant ?: return ""
                    }
                    else -> {
                        versionBean?.updateinfo_zh ?: return ""
                    }
                }
            }
            language(this).endsWith("fr") -> {
                return versionBean?.updateinfo_fr ?: return ""
            }
            language(this).endsWith("ja") -> {
                return versionBean?.updateinfo_ja ?: return ""
            }
            language(this).endsWith("ko") -> {
                return versionBean?.updateinfo_ko ?: return ""
            }
            language(this).endsWith("ru") -> {
                return versionBean?.updateinfo_ru ?: return ""
            }
            language(this).endsWith("es") -> {
                return versionBean?.updateinfo_es ?: return ""
            }
            language(this).endsWith("de") -> {
                return versionBean?.updateinfo_de ?: return ""
            }
            else -> {
                return versionBean?.updateinfo ?: return ""
            }
        }
    }

    /**
     * Handler() binds to the looper of the thread that builds it, which is onCreate's thread. The
     * activity is held weakly, so a message handled after it is collected is dropped by the null
     * check.
     */
    class MyHandler(activity: UpgradeSoftwareActivity): Handler(){
        private var reference = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            try {
                reference.get()?.let {
                    if(msg.what == it.DOWNLOADERRORS){
                        // A failed download returns to state 1 so the user can try again, and
                        // shows a hint toast.
                        it.updateState = 1
                        it.initUiByVersion()
                        showToastShort(it, it.getString(R.string.download_err_hint))
                    } else if(msg.what == it.DOWNLOADING){
                        it.setUpgradeButton(it.getString(R.string.downloading), false)
                    } else if(msg.what == it.DOWNLOADED){
                        val filePath: String = msg.obj as String
                        // The path is stored first so that a later end message can offer a retry
                        // (state 3). The upgrade then starts at once.
                        it.filePath = filePath
                        it.startUpgrade(File(filePath))
                        e("DOWNLOADED", filePath)
                    } else if(msg.what == 4){
                        val progress: Float = msg.obj as Float
                        it.setBarProgress(progress)
                    }
                }
            }catch (e:Exception){
                e.printStackTrace()
            }

        }
    }

    override fun connectFailed() {

    }
}
