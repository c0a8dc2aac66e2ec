/*
 * Settings screen for a connected headset whose behaviour depends on a saved device type read
 * synchronously in `onCreate`. That type picks the menu list, the logo, the version-check name
 * and, once the service connects, which manager is created: `InfoGaiaManager` for 1 and 6,
 * `LorvevelInfoMgr` for 2 and 5. Service messages are routed to that manager, and its callbacks
 * fill `APIVersion` and redraw the left and right battery bars. `versionBean` from
 * `CheckVersionTask` and `APIVersion` are handed to the firmware update screen. A disconnect opens
 * `MainActivity`, except for the one disconnect that follows a successful T10M update result.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.lifecycleScope

import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.BlueSettingAdapter
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bean.VersionBean
import com.dallelor.smartwear.bluetooth.BatteryUtil
import com.dallelor.smartwear.bluetooth.DevType
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.bluetooth.InfoGaiaManager
import com.dallelor.smartwear.bluetooth.InfoGaiaManager.Information
import com.dallelor.smartwear.bluetooth.lorvevel.LorvevelInfoMgr
import com.dallelor.smartwear.net.CheckVersionTask
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.getDevType
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.setIsUpdate
import com.dallelor.smartwear.utils.setStatusbarTrance
import com.dallelor.smartwear.utils.showLogoImg
import com.dallelor.smartwear.utils.showToastLong

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import me.jessyan.autosize.internal.CustomAdapt

import java.util.Timer
import java.util.TimerTask

class BlueSettingActivity : ServiceActivity(), View.OnClickListener, CustomAdapt,
    InfoGaiaManager.GaiaManagerListener, CheckVersionTask.CallbackListener,
    LorvevelInfoMgr.SendListener, LorvevelInfoMgr.HandleCallBackListener {
    /**
     * Read from the "bean" extra in `initTitle` and forwarded unchanged to `UserManualActivity`.
     */
    var bean: BluetoothBean? = null

    /**
     * Created in `onServiceConnected` only for device types 1 and 6. For other types it stays
     * null, so the safe calls that use it do nothing.
     */
    private var mGaiaManager: InfoGaiaManager? = null
    /**
     * Created in `onServiceConnected` only for device types 2 and 5.
     */
    private var lorvevelManager: LorvevelInfoMgr? = null

    /**
     * Null until `CheckVersionTask` reports success through `onSuccess`, so an early tap on
     * firmware update passes null.
     */
    var versionBean: VersionBean? = null
    /**
     * Takes the form "major.minor.patch" from the GAIA or Lorvevel callbacks, or "0" when the
     * device reports the API version as unsupported.
     */
    var APIVersion: String? = null
    var devType = DevType.unknown

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blue_setting)
        window.setStatusbarTrance(false)
        // 读取保存的设备类型
        runBlocking {
            // `runBlocking` holds the main thread until the stored device type flow emits its
            // first value, so everything after this sees the saved type.
            devType = applicationContext.getDevType().first()
        }
        initTitle()
        initListView()
        initEvent()
        // Type 1 maps to "T10", types 2 and 5 to "T10M", type 6 to "T11P", and any other type to
        // an empty string.
        chenckVersionTask(
            when (devType) {
                1 -> "T10"
                2, 5 -> "T10M"
                6 -> "T11P"
                else -> ""
            }
        )

    }

    /**
     * 标题
     */
    private fun initTitle() {
        // The cast throws `ClassCastException` if the extra exists but is not a `BluetoothBean`.
        // The outer try is in `initListView`, not here.
        with(intent.getSerializableExtra("bean")) {
            if (this != null) {
                bean = this as BluetoothBean
                findViewById<TextView>(R.id.titleTv).text = bean!!.name ?: ""
            }
        }
        findViewById<TextView>(R.id.title_left).text = getString(R.string.set_title)
        showLogoImg(this, findViewById<ImageView>(R.id.logoImg), devType)
    }

    /**
     * 事件
     */
    private fun initEvent() {
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.break_conn).setOnClickListener(this)
    }

    /**
     * 适配器
     */
    private fun initListView() {
        try {
            when (devType) {
                2, 5 -> resources.getStringArray(R.array.blue_setting_T10M)
                else -> resources.getStringArray(R.array.blue_setting)
            }.let {
                with(BlueSettingAdapter(this, it)) {
                    findViewById<ListView>(R.id.listview).adapter = this
                }
                findViewById<ListView>(R.id.listview).onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                        if (view.id.isSingleClick()) {
                            // Rows are matched by their displayed text, so each entry of the
                            // string array must equal the string resource exactly. A row whose
                            // text matches nothing does nothing.
                            var string = it[position]
                            when {
                                //固件升级
                                string == getString(R.string.firmware_update) -> {
                                    var c: Class<*> = when (devType) {
                                        2, 5 -> T10MUpdateActivity::class.java
                                        6 -> UpgradeSoftwareT11PActivity::class.java
                                        else  -> UpgradeSoftwareActivity::class.java
                                    }
                                    val intent = Intent(this@BlueSettingActivity, c)
                                    intent.apply {
                                        putExtra("Version", APIVersion)
                                        putExtra("versionBean", versionBean)
                                    }

                                    // Only types 2 and 5 wait for a result under 0x99, which
                                    // `onActivityResult` uses to reconnect.
                                    if (devType == 2 || devType == 5) {
                                        startActivityForResult(intent, 0x99)
                                    } else {
                                        startActivity(intent)
                                    }
                                }

                                //UI
                                string == getString(R.string.ui) -> startActivity(Intent(this@BlueSettingActivity, BlueUiSettingActivity::class.java))

                                //降噪模式切换
                                string == getString(R.string.anc) -> startActivity(Intent(this@BlueSettingActivity,ANCModeSwitchActivity::class.java))

                                //手册、支持
                                string == getString(R.string.support) -> with(Intent(this@BlueSettingActivity, UserManualActivity::class.java)) {
                                    putExtra("bean", bean)
                                    startActivity(this)
                                }
                                //温度获取页面
                                string == "温度获取" -> startActivity(Intent(this@BlueSettingActivity, TempActivity::class.java))
                                //其他设置
                                string == getString(R.string.other_setting) -> startActivity(Intent(this@BlueSettingActivity, OtherSettingActivity::class.java))
                            }
                        }
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        if (v != null) {
            if (v.id.isSingleClick()) {
                // The clicked view is compared against the views looked up by id, so only these
                // two views trigger an action.
                when (v) {
                    //返回
                    findViewById<ImageView>(R.id.backLeft) -> onBackPressed()
                    //断开连接
                    findViewById<TextView>(R.id.break_conn) -> mService.disconnectDevice()
                }

            }
        }
    }

    override fun onResume() {
        super.onResume()
        // If the service is not bound yet, `onServiceConnected` issues the same queries later.
        if (null != mService) {
            getGAIAFeatures()
        }
    }

    override fun onPause() {
        super.onPause()
        // Polling stops while the screen is hidden, and `onResume` starts it again through
        // `getGAIAFeatures`.
        mGaiaManager?.stopGetBattery()
        lorvevelManager?.stopGetBattery()
        BatteryUtil.resetBatteryValue()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            0x99 -> {
                try {
                    // Result code 0x01 sets `isT10MUpdateBack` before disconnecting. That way the
                    // state-0 message from this disconnect is consumed in `refreshConnectionState`
                    // instead of opening `MainActivity`.
                    if (null != mService && resultCode == 0x01) {
                        isT10MUpdateBack = true
                        setIsUpdate(false)
                        mService.disconnectDevice()
                        mService.reconnectToDevice()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    private var isT10MUpdateBack = false//更新返回isT10MUpdateBack设置true，断开连接不走mainactivity界面

    private fun getGAIAFeatures() {
        // Nothing is sent unless the connection state is 2 and GAIA is ready. A later GAIA_READY
        // message, or state 2 for types 2 and 5, calls this again.
        if (null != mService && mService.connectionState == 2
            && mService.isGaiaReady) {

            when (devType) {
                1, 6 -> {

                    // Results come back through `onGetAPIVersion` (or `onInformationNotSupported`)
                    // and `onGetBatteryLevel`.
                    mGaiaManager?.getInformation(Information.API_VERSION)
                    mGaiaManager?.getInformation(Information.BATTERY)
                }

                2, 5 -> {
                    lorvevelManager?.sendLorvevelRequest(LorvevelInfoMgr.GET_BATTERY)
                    // GET_FIRMWARE_VER goes out 500 ms after GET_BATTERY, on the Timer's thread.
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            lorvevelManager?.sendLorvevelRequest(LorvevelInfoMgr.GET_FIRMWARE_VER)
                        }
                    }, 500)
                }

            }

        }
    }

    /**
     * msg.what codes: 0 connection state, 1 bond state, 3 GAIA packet, 4 GAIA ready, 8 Lorvevel
     * data. obj is cast to the matching type and throws if it differs.
     */
    override fun handleMessageFromService(msg: android.os.Message) {
        when (msg.what) {
            GaiaLinkService.MESSAGE_CONNECTION_STATE -> refreshConnectionState(msg.obj as Int, true)
            GaiaLinkService.MESSAGE_BOND_STATE -> {
                val ibondState = msg.obj as Int
                val statusInfo = if (ibondState == BluetoothDevice.BOND_BONDING) {
                    "BONDING"
                } else if (ibondState == BluetoothDevice.BOND_BONDED) {
                    "BONDED"
                } else {
                    "BOND NONE"
                }
                showToastLong(this, "Device is $statusInfo")
            }

            // For types 2 and 5 `mGaiaManager` is null, so GAIA packets are dropped here.
            GaiaLinkService.MESSAGE_GAIA_PACKET -> mGaiaManager?.onReceiveGAIAPacket(msg.obj as ByteArray)
            GaiaLinkService.MESSAGE_GAIA_READY -> {
                getGAIAFeatures()
                e("GAIA_READY","GAIA_READY")
            }
            GaiaLinkService.MESSAGE_LORVEVEL_PACKET -> lorvevelManager?.onReceiveData(msg.obj as ByteArray)
        }
    }

    override fun onServiceConnected() {
        when (devType) {
            1, 6 -> {
                // A transport value of 1 passes 1, and every other value passes 0.
                mGaiaManager =
                    InfoGaiaManager(this, if (transport == 1) 1 else 0, devType)
                getGAIAFeatures()
            }

            2, 5 -> {
                lorvevelManager = LorvevelInfoMgr(this, this)
                getGAIAFeatures()
            }

            else -> getGAIAFeatures()
        }
    }

    override fun onServiceDisconnected() {
    }

    override fun connectFailed() {
        // A failed connection closes this screen through the normal back handling.
        onBackPressed()
    }

    override fun sendGAIAPacket(packet: ByteArray?): Boolean {
        // Returns false when there is no service, and otherwise returns whatever the service's
        // send reports.
        return null != mService && mService.sendGAIAPacket(packet)
    }

    override fun onInformationNotSupported(information: Int) {
        if (information == Information.API_VERSION) {
            // With API_VERSION unsupported, APIVersion becomes "0" instead of staying null when
            // it is passed to the update screen.
            APIVersion = "0"
        }
    }

    override fun onChargerConnected(isConnected: Boolean) {
    }


    override fun onGetBatteryLevel(left: Int, right: Int) {
        changeBattery(left, right)
    }


    override fun onGetAPIVersion(majorVersion: Int, minorVersion: Int, patchVersion: Int) {
        // For example, the values 1, 4 and 2 give "1.4.2".
        APIVersion = "$majorVersion.$minorVersion.$patchVersion"
    }

    override fun onGetAPIVersion(versionPart1: String) {
        APIVersion = versionPart1
    }

    private fun refreshConnectionState(connectionState: Int, notify: Boolean) {
        when (connectionState) {
            // On reconnect only types 2 and 5 re-query here; types 1 and 6 wait for the GAIA_READY
            // message instead.
            2 -> {
                when (devType) {
                    2, 5 -> getGAIAFeatures()
                }
            }

            0 -> {
                if (isT10MUpdateBack) {
                    isT10MUpdateBack = false
                } else {
                    // `MainActivity` is started without finishing this activity.
                    startActivity(Intent(this@BlueSettingActivity, MainActivity::class.java))
                }
            }

        }
    }

    /**
     * 检查版本
     */
    private fun chenckVersionTask(type: String) {
        try {
            // This activity acts as both the context and the callback listener, so the result
            // arrives in `onSuccess`.
            with(CheckVersionTask(this, this)) {
                checkVersion(type)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onSuccess(bean: VersionBean) {
        versionBean = bean
    }


    override fun sendLorvevelData(data: ByteArray?): Boolean {
        // Lorvevel requests travel over the same service send method as GAIA packets.
        return null != mService && mService.sendGAIAPacket(data)
    }


    override fun getFirmwareVerLorvevel(payload: ByteArray?, status: Int) {
        payload?.let {
            // The first three payload bytes are each turned into a character, so bytes 0x31, 0x32,
            // 0x33 give "1.2.3". A payload shorter than three bytes throws.
            APIVersion = (payload[0].toInt().toChar()).toString() + "." + payload[1].toChar() + "." + payload[2].toChar()
        }
    }

    override fun getBatteryLorvevel(payload: ByteArray?, status: Int) {
        payload?.let {
            // Byte 0 is the left level and byte 1 the right. Bytes are signed, so a raw value
            // above 127 arrives as a negative int.
            changeBattery(payload[0].toInt(),payload[1].toInt())
        }
    }

    private fun changeBattery(leftPower :Int,rightPower :Int){
        try {
            // A bar's progress and drawable change only when `checkNeedChange` returns true for
            // that side; the boolean selects left (true) or right (false).
            if (BatteryUtil.checkNeedChange(leftPower, true)) {
                findViewById<ContentLoadingProgressBar>(R.id.left_progressbar).progress = BatteryUtil.currentPowerLeft
                findViewById<ContentLoadingProgressBar>(R.id.left_progressbar).apply {
                    progressDrawable = this@BlueSettingActivity.resources.getDrawable(BatteryUtil.getDrawableId(true), null)
                }
            }
            if (BatteryUtil.checkNeedChange(rightPower, false)) {
                findViewById<ContentLoadingProgressBar>(R.id.right_progressbar).progress = BatteryUtil.currentPowerRight
                findViewById<ContentLoadingProgressBar>(R.id.right_progressbar).apply {
                    progressDrawable = this@BlueSettingActivity.resources.getDrawable(BatteryUtil.getDrawableId(false), null)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //计算电池的电量
    private fun calculateBattery(battery :Int):Double{
        // Divides the input by 1000 and maps 3 to 4.2 onto 0 to 100. For example, 3600 gives (3.6
        // − 3) / 1.2 × 100 = 50.0 and 4200 gives 100.0; inputs below 3000 give negative values.
        return  (battery.toFloat()/1000 -3) / (4.2 - 3) * 100
    }

    override fun getSizeInDp(): Float {
        // With `isBaseOnWidth` false, AutoSize scales this screen as if its height were 640 dp.
        return 640F
    }

    override fun isBaseOnWidth(): Boolean {
        return false
    }
}
