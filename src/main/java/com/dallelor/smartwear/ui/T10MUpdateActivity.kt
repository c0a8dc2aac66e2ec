/*
 * Drives a two-stage firmware update of a Bluetooth device from one screen. The current version
 * and the server's VersionBean come from the launching intent and set the starting UpdateStep.
 * Tapping upgrade asks for confirmation and reconnects, and the connected message then starts the
 * package download. Download callbacks post to MyHandler, which sorts the unpacked images by name
 * and starts the transfer through LorvevelUpdateMgr over an SPP link. The listener shows progress,
 * sends the file-system image on the first reboot and finishes on the second, while the flags
 * isStart, isCancel, isUpdating and isConnected steer each step.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View

import com.lorvevel.libbase.constant.AgentPartnerEnum
import com.lorvevel.libfota.LorvevelFotaExListener
import com.lorvevel.liblinker.model.SppLinkParam
import com.lorvevel.libfota.stage.FotaStage
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.VersionBean
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.bluetooth.lorvevel.LorvevelUpdateMgr
import com.dallelor.smartwear.bluetooth.lorvevel.updata.DeviceWhichOne
import com.dallelor.smartwear.bluetooth.lorvevel.updata.DownloadEnum
import com.dallelor.smartwear.bluetooth.lorvevel.updata.UpdateStep
import com.dallelor.smartwear.net.DownloadCallback
import com.dallelor.smartwear.net.DownloadTask
import com.dallelor.smartwear.utils.compareVersion
import com.dallelor.smartwear.utils.showDialog2Button
import com.dallelor.smartwear.utils.language
import com.dallelor.smartwear.utils.isHant
import com.dallelor.smartwear.utils.e as eLog
import com.dallelor.smartwear.utils.sendEmptyToTarget
import com.dallelor.smartwear.utils.sendToTarget
import com.dallelor.smartwear.utils.setIsUpdate
import com.dallelor.smartwear.utils.setStatusbarTrance
import com.dallelor.smartwear.utils.showToastShort

import kotlinx.android.synthetic.main.activity_t10_m_update.*

import java.io.File
import java.lang.ref.WeakReference

/**
 * 升级
 */
class T10MUpdateActivity : ServiceActivity(), LorvevelUpdateMgr.SendListener, View.OnClickListener,
    DownloadCallback {

  /**
   * Marks the app as updating, which onDestroy clears. initView runs before handler is assigned,
   * but from the intent it only reaches the NewVersion or LastVersion layouts, and neither posts
   * to the handler.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_t10_m_update)
    setStatusbarTrance(window, false)
    setIsUpdate(this, true)

    initView()

    handler = MyHandler(this)
    downTask = DownloadTask(this, this)
  }

  /**
   * Reads Version and versionBean from the intent, and compareVersion picks NewVersion when the
   * server build is newer, else LastVersion. A missing version shows as 0, and a language string
   * ending in it shrinks the version text to 18sp.
   */
  private fun initView() {
    upgradeBtn.setOnClickListener(this)
    backLeft.setOnClickListener(this)
    title_left.text = getString(R.string.upgrade_title)
    val intent = intent
    if (intent != null) {
      version = intent.getStringExtra("Version")
      versionBean = intent.getSerializableExtra("versionBean") as VersionBean?
      current_version.text = String.format(getString(R.string.current_ver), version ?: "0")
      val lang = language(this)
      if (lang.endsWith("it")) {
        current_version.textSize = 18f
      }
      updateStep = if (compareVersion(version, versionBean?.version)) UpdateStep.NewVersion else UpdateStep.LastVersion
      initUiByVersion()
    }
  }

  /**
   * The same button starts the update in NewVersion and cancels it in Updating. In any other step
   * it only shows a toast that the version is current.
   */
  override fun onClick(v: View?) {
    if (v === backLeft) {
      onBackPressed()
    } else if (v === upgradeBtn) {
      when (updateStep) {
        UpdateStep.NewVersion -> doUpdate(1)
        UpdateStep.Updating -> doUpdate(2)
        else -> showToastShort(this, getString(R.string.isNewVer))
      }
    }
  }

  /**
   * State 1 starts and state 2 cancels. A direct restart happens only after a failed run (onFailed
   * sets isCancel), when the needed images are on disk and the service reports state 2
   * (connected), so the earlier download is reused. Otherwise the user confirms, isStart is set
   * and the device is reconnected, and the connected message then begins the download.
   */
  private fun doUpdate(state: Int) {
    when (state) {
      1 -> if (isCancel && !checkPathIsEmpty() && mService != null && mService.connectionState == 2) {
        startUpgradeWhich()
        isCancel = false
      } else {
        isCancel = false
        showDialog2Button(this, R.string.updateAsk, R.string.upgrade_title) {
          isStart = true
          // Handed to setResult when the screen later closes normally, so the caller sees that an
          // update was requested.
          resultCode = 1
          mService.reconnectToDevice()
        }
      }
      // Cancelling here only disables the button. The manager's failure callback then resets the
      // flags and, after a back-key cancel, closes the screen.
      2 -> {
        manager?.cancelUpdate()
        refreshUpgradeBtn(getString(R.string.cancel), false)
      }
      else -> {
      }
    }
  }

  /**
   * Four cases. Updating and connected: after confirmation it cancels with isBackPress set, so
   * onFailed finishes the screen. Updating and disconnected: after confirmation it opens
   * MainActivity. Disconnected with no update running: it opens MainActivity at once. Otherwise it
   * returns resultCode and closes. Exceptions are only printed.
   */
  override fun onBackPressed() {
    try {
      if (mService != null && isUpdating && isConnected) {
        showDialog2Button(this, R.string.abortMsg, R.string.abortTitle) {
          // 取消升级
          isBackPress = true
          doUpdate(2)
        }
      } else if (mService != null && isUpdating && !isConnected) {
        showDialog2Button(this, R.string.abortMsg, R.string.abortTitle) {
          startMainActivity() //升级失败的时候要退出界面
        }
      } else if (!isConnected) {
        startMainActivity() //未连接上的，升级过程中断开了的时候升级失败要退出界面
      } else {
        setResult(resultCode)
        super.onBackPressed()
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  private fun startMainActivity() {
    val intent = Intent(this@T10MUpdateActivity, MainActivity::class.java)
    startActivity(intent)
  }

  /**
   * Lays out the screen for the current updateStep. Any exception is printed, so a failure partway
   * leaves a mix of old and new views.
   */
  private fun initUiByVersion() {
    try {
      when (updateStep) {
        UpdateStep.NewVersion -> {
          refreshUpgradeBtn(getString(R.string.upgrade), true)
          versionHint.setTextColor(resources.getColor(R.color.textColorRed))
          versionHint.text = getString(R.string.haveNewVer)
          versionHint.visibility = View.VISIBLE
          val info = versionInfoLayout
          info.visibility = View.VISIBLE
          progressbar.visibility = View.GONE
          val versionBean = versionBean
          if (versionBean != null) {
            versionTxt.text = versionBean.version
            sizeTxt.text = String.format(this.getString(R.string.file_size), versionBean.size)
            discTxt.text = getUpdateInfo()
          }
        }
        UpdateStep.Updating -> {
          refreshUpgradeBtn(getString(R.string.cancel), false)
          // The cancel button stays disabled for 1.5 s after the transfer starts, and is enabled
          // then only if the update is still running.
          handler.postDelayed({
            if (isUpdating) {
              refreshUpgradeBtn(getString(R.string.cancel), true)
            }
          }, 1500)
          versionHint.visibility = View.INVISIBLE
          progressbar.visibility = View.VISIBLE
          setBarProgress(0f)
        }
        UpdateStep.LastVersion -> {
          refreshUpgradeBtn(getString(R.string.upgrade), false)
          upgradeBtn.isEnabled = true
          versionHint.setTextColor(resources.getColor(R.color.textColorTitle))
          versionHint.text = getString(R.string.isNewVer)
          versionHint.visibility = View.GONE
          val info = versionInfoLayout
          info.visibility = View.GONE
          progressbar.visibility = View.GONE
        }
        else -> {
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Called from listener and handler callbacks. It stores the step at once and redraws on the UI
   * thread.
   */
  internal fun notifyRefreshUI(updateStep: UpdateStep) {
    this.updateStep = updateStep
    runOnUiThread { initUiByVersion() }
  }

  /**
   * Picks the release notes by the suffix of the language string, with traditional Chinese chosen
   * by isHant. For example, a string ending in de yields updateinfo_de, and any unlisted language
   * gets updateinfo. A missing versionBean or a null text gives an empty string.
   */
  private fun getUpdateInfo():String{
    val lang = language(this)
    val versionBean = versionBean ?: return ""
    val updateInfo = when {
      lang.endsWith("zh") ->
        if (isHant(this)) versionBean.updateinfo_zh_Hant
        else versionBean.updateinfo_zh
      lang.endsWith("fr") -> versionBean.updateinfo_fr
      lang.endsWith("ja") -> versionBean.updateinfo_ja
      lang.endsWith("ko") -> versionBean.updateinfo_ko
      lang.endsWith("ru") -> versionBean.updateinfo_ru
      lang.endsWith("es") -> versionBean.updateinfo_es
      lang.endsWith("de") -> versionBean.updateinfo_de
      else -> versionBean.updateinfo
    }
    return updateInfo ?: ""
  }

  override fun onDestroy() {
    super.onDestroy()
    // Clears the update flag set in onCreate and drops the delayed posts still pending.
    setIsUpdate(this, false)
    handler.removeCallbacksAndMessages(null)
  }

  /**
   * Connection state drives the update flow, bond state only shows a toast, and Lorvevel packets
   * are handed to the manager for the transfer.
   */
  override fun handleMessageFromService(msg: Message) {
    when (msg.what) {
      // connection state
      GaiaLinkService.MESSAGE_CONNECTION_STATE -> {
        val state = msg.obj as Int
        val stateString = "Device is " + when (state) {
          2 -> "CONNECTED"
          0 -> "DISCONNECTED"
          1 -> "CONNECTING"
          3 -> "DISCONNECTING"
          else -> "UNKNOWN"
        }
        eLog("connectionState", stateString)
        when (state) {
          // After a failed run (isCancel) nothing more happens. After the confirm dialog, the
          // download of downUrl starts once. During an update, the manager is told of the
          // reconnection 10 s later.
          2 -> {
            isConnected = true
            if (isCancel) return
            if (isStart) {
              isStart = false
              val versionBean = versionBean
              versionBean?.let { downTask.downFile(it.downUrl) }
              return
            }
            if (isUpdating) {
              handler.postDelayed({ manager?.deviceConnected() }, 10000)
            }
          }
          // Before the download starts, the Upgrade button is re-enabled so the user can retry.
          // Otherwise the button shows a disabled Cancel. Once the service has connected
          // (mIsReOpen), a drop during the commit stage of a running update gets a reconnect after
          // 15 s, and any other drop is passed to the manager.
          0 -> {
            isConnected = false
            if (isStart) {
              refreshUpgradeBtn(getString(R.string.upgrade), true)
              return
            }
            refreshUpgradeBtn(getString(R.string.cancel), false)
            if (mIsReOpen) {
              if (FotaStage.gIsDoingCommit && isUpdating) {
                handler.postDelayed({ mService.reconnectToDevice() }, 15000)
              } else {
                manager?.deviceDisConnected()
              }
            }
          }
          // Connecting is shown on the button only while waiting to start the download.
          1 ->{
            if (isStart) {
              refreshUpgradeBtn(getString(R.string.snack_bar_connecting), false)
            }
          }
          else -> {
          }
        }
      }
      // bond state
      GaiaLinkService.MESSAGE_BOND_STATE ->{
        val state = msg.obj as Int
        val stateName = when (state) {
          BluetoothDevice.BOND_BONDING -> "BONDING"
          BluetoothDevice.BOND_BONDED -> "BONDED"
          else -> "BOND NONE"
        }
        displayLongToast("Device is $stateName")
      }
      // GAIA ready
      GaiaLinkService.MESSAGE_GAIA_READY ->{
        eLog("GAIA_READY", "Handle a message from BLE service: " + "GAIA_READY")
      }
      GaiaLinkService.MESSAGE_LORVEVEL_PACKET ->{
        // 接收返回的数据
        manager?.onReceiveData(msg.obj as ByteArray)
      }
      else -> {

      }
    }
  }

  override fun connectFailed() {}

  /**
   * The manager needs the bound service, so it is built here. addressBlu is the device address
   * that startUpgrade and startDualUpgrade open the SPP link to, and mIsReOpen enables the
   * disconnect handling once this has run.
   */
  override fun onServiceConnected() {
    try {
      this.manager = LorvevelUpdateMgr(this, mLorvevelFotaExListener, this)
      mIsReOpen = true
      addressBlu = mService.device.address
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun onServiceDisconnected() {

  }

  /**
   * isStart means confirmed but the download has not begun. isCancel means the last run failed or
   * was cancelled, so a retry may reuse the images. isUpdating means a transfer is running.
   * isBackPress means the cancel came from the back key, so the failure callback closes the
   * screen.
   */
  var isStart = false
  var isCancel = false
  var isUpdating = false
  var isBackPress = false

  /**
   * Send path for LorvevelUpdateMgr: packets go out as GAIA packets, and false is returned when no
   * service is bound.
   */
  override fun sendLorvevelData(data: ByteArray): Boolean {
    return mService?.sendGAIAPacket(data) ?: false
  }

  /**
   * Each download callback only posts to MyHandler with the matching DownloadEnum ordinal, and
   * progress is posted with what 4.
   */
  override fun downloadStart() {
    sendEmptyToTarget(handler, DownloadEnum.DOWNLOADING.ordinal)
    eLog("download", "downloadStart")
  }

  override fun downloadCompleted(filePath: String) {
    sendToTarget(handler, DownloadEnum.DOWNLOADED.ordinal, filePath)
  }

  override fun downloadError(err: String) {
    sendEmptyToTarget(handler, DownloadEnum.DOWNLOADERRORS.ordinal)
    eLog("download","downloadError$err")
  }

  override fun downloadProgress(progress: Float) {
    sendToTarget(handler, 4, progress)
  }

  private var mIsFileSystemNeedToUpgrade = true
  /**
   * False during the firmware stage and true during the file-system stage. onDeviceRebooted flips
   * it, and the progress text shows which stage is running.
   */
  private var isFileSystem = false
  /**
   * Double makes checkPathIsEmpty require both side images and makes upgradeWhichOne run the dual
   * transfer.
   */
  private var selectedPos: DeviceWhichOne? = DeviceWhichOne.Double
  var manager: LorvevelUpdateMgr? = null

  private var version: String? = null
  private lateinit var downTask: DownloadTask
  private var versionBean: VersionBean? = null
  private lateinit var handler: MyHandler
  /**
   * Image paths filled by MyHandler from the unpacked download; they stay empty until then.
   */
  private var systemPath = ""
  private var leftPath = ""
  private var rightPath = ""
  var resultCode = 0
  private lateinit var updateStep: UpdateStep
  var mIsReOpen = false
  /**
   * Starts true, so a back press on a fresh screen closes it normally instead of opening
   * MainActivity.
   */
  private var isConnected = true
  private var filePath: String? = null
  private var addressBlu: String? = null

  /**
   * True when an image that selectedPos needs is missing. For example, Double with only the left
   * image found gives true, and null always gives true.
   */
  private fun checkPathIsEmpty():Boolean{
    return when(selectedPos){
      DeviceWhichOne.Left -> leftPath.isEmpty()
      DeviceWhichOne.Right ->rightPath.isEmpty()
      DeviceWhichOne.Double -> leftPath.isEmpty() || rightPath.isEmpty()
      null -> true
    }
  }

  /**
   * Switches to the progress layout at 0 for the download, with the button disabled by default.
   */
  private fun setUpgradeButton(str:String, isEnable:Boolean = false){
    try {
      refreshUpgradeBtn(str, isEnable)
      versionHint.visibility = View.INVISIBLE
      progressbar.visibility = View.VISIBLE
      setBarProgress(0f)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Only the background differs between enabled and disabled; the text colour is the same in both.
   */
  private fun refreshUpgradeBtn(str: String, isEnable: Boolean) {
    upgradeBtn.text = str
    upgradeBtn.isEnabled = isEnable
    if (isEnable) {
      upgradeBtn.setTextColor(resources.getColor(R.color.textColorWhite100))
      upgradeBtn.setBackgroundResource(R.drawable.button_next_step_background)
    } else {
      upgradeBtn.setTextColor(resources.getColor(R.color.textColorWhite100))
      upgradeBtn.setBackgroundResource(R.drawable.login_button_bg)
    }
  }

  /**
   * Drops the fraction, so 42.9 shows as 42.
   */
  private fun setBarProgress(progress: Float) {
    progressbar.progress = progress.toInt()
  }

  /**
   * Single-side transfer of one image over SPP to addressBlu, followed by the Updating layout. It
   * needs the manager that onServiceConnected creates.
   */
  private fun startUpgrade(filePath: String) {
    try {
      manager?.lorvevelFotaMgrEx?.setFilePath(filePath, null as String?)
      manager?.lorvevelFotaMgrEx?.start(SppLinkParam(addressBlu), 40, true, false, true)
      notifyRefreshUI(UpdateStep.Updating)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Both images are set right path first, then left. The start arguments differ from startUpgrade
   * only in the fourth flag.
   */
  private fun startDualUpgrade(rightP: String, leftP: String) {
    try {
      manager?.lorvevelFotaMgrEx?.setFilePath(rightP, leftP, null as String?)
      manager?.lorvevelFotaMgrEx?.start(SppLinkParam(addressBlu), 40, true, true, true)
      notifyRefreshUI(UpdateStep.Updating)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Marks the update as running before choosing the images. When disconnected nothing is sent, but
   * isUpdating stays set, so the back key treats the screen as mid-update.
   */
  private fun startUpgradeWhich() {
    try {
      isUpdating = true
      if (isConnected) {
        upgradeWhichOne()
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  private fun upgradeWhichOne() {
    when (selectedPos) {
      DeviceWhichOne.Left -> startUpgrade(leftPath)
      DeviceWhichOne.Right -> startUpgrade(rightPath)
      DeviceWhichOne.Double -> startDualUpgrade(rightPath, leftPath)
      else -> {}
    }
  }

  private fun setRadioGroupEnable(isEnable: Boolean) {

  }

  private val mLorvevelFotaExListener: LorvevelFotaExListener = object : LorvevelFotaExListener() {
    override fun onAgentChannelReceived(isRightSide: Boolean) {}
    // Runs on the UI thread. For example, role 1 at 42 during the firmware stage reads PARTNER
    // FOTA 42%. Other roles blank the text but still move the bar.
    override fun onProgressChanged(role: Int, progress: Int) {
      runOnUiThread {
        if (versionHint.visibility != View.VISIBLE) {
          versionHint.visibility = View.VISIBLE
        }
        val type = if (isFileSystem) "ROFS" else "FOTA"
        // role 0 is the agent, role 1 the partner
        versionHint.text = when (role) {
          0 -> AgentPartnerEnum.AGENT.name + " " + type + " " + progress + "%"
          1 -> AgentPartnerEnum.PARTNER.name + " " + type + " " + progress + "%"
          else -> ""
        }
        progressbar.progress = progress
      }
    }

    // The first reboot ends the firmware stage and sends systemPath, to both sides when Double.
    // The second ends the file-system stage: the screen shows LastVersion and clears isUpdating.
    // onBackPressed then closes the screen or opens MainActivity, depending on isConnected.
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
        showToastShort(this@T10MUpdateActivity, getString(R.string.updateFinish))
        notifyRefreshUI(UpdateStep.LastVersion)
        isUpdating = false
        onBackPressed()
      }
    }

    override fun onCompleted() {}
    // Ignored while waiting for the download (isStart). Otherwise the run is marked failed so the
    // next tap can reuse the images, and error 9 shows the abort message while other errors show a
    // generic one. After a back-key cancel the screen closes with resultCode; otherwise it returns
    // to NewVersion.
    override fun onFailed(stageEnum: Int, errorEnum: Int) {
      runOnUiThread {
        if (isStart) return@runOnUiThread
        isUpdating = false
        isCancel = true
        // A retry starts again at the firmware stage.
        isFileSystem = false
        if (errorEnum == 9) {
          showToastShort(this@T10MUpdateActivity, getString(R.string.upgrade_abort))
        } else {
          showToastShort(this@T10MUpdateActivity, getString(R.string.dialog_upgrade_error_exception))
        }
        if (isBackPress) {
          setResult(resultCode)
          finish()
          return@runOnUiThread
        }
        notifyRefreshUI(UpdateStep.NewVersion)
      }
    }

    override fun onTransferCompleted() {}
  }

  /**
   * Holds the activity weakly so that download messages do not keep a closed screen alive; if it
   * is gone, the message is dropped. Delayed posts are removed in onDestroy.
   */
  class MyHandler(activity: T10MUpdateActivity) : Handler() {
    private var reference: WeakReference<T10MUpdateActivity> =WeakReference(activity)

    /**
     * Each message is dropped if the activity is gone, and any exception is only printed. A
     * download error puts the screen back in NewVersion.
     */
    override fun handleMessage(msg: Message) {
      try {
        val activity = reference.get()
        if (activity != null) {
          when (msg.what) {
            DownloadEnum.DOWNLOADERRORS.ordinal -> {
              activity.notifyRefreshUI(UpdateStep.NewVersion)
              showToastShort(activity, activity.getString(R.string.download_err_hint))
            }
            DownloadEnum.DOWNLOADING.ordinal ->
              activity.setUpgradeButton(activity.getString(R.string.downloading), false)
            // obj is a directory path, and its files are sorted by name substring, with the first
            // matching token winning. So a name containing T10M_FS goes to systemPath even if it
            // also holds T10M_L. A later file with the same token overwrites an earlier one, and a
            // path that is not a directory yields no images.
            DownloadEnum.DOWNLOADED.ordinal -> {
              val filePath = msg.obj as String
              val files = File(filePath).listFiles()
              if (files != null) {
                for(file in files) {
                  val fileName = file.name
                  when {
                    fileName.contains("T10M_FS") -> activity.systemPath = file.absolutePath
                    fileName.contains("T10M_L") -> activity.leftPath = file.absolutePath
                    fileName.contains("T10M_R") -> activity.rightPath = file.absolutePath
                  }
                }
              }
              // Starts right after sorting even if an image was not found, because the path check
              // in doUpdate applies only to a retry.
              activity.startUpgradeWhich()
            }
            4 -> activity.setBarProgress(msg.obj as Float)
          }
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }
}
