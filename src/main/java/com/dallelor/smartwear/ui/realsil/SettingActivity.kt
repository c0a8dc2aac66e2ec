/*
 * Settings screen for a connected earbud: it shows the device name and logo, a menu whose rows
 * depend on the device type, left and right battery bars, a disconnect button and a background
 * firmware version check. SettingManager connects the screen to the device. Its callbacks are
 * added in onResume together with a battery request, and removed in onPause along with the battery
 * polling. initTitle has to run before initListView, because the device bean it reads from the
 * intent decides which menu rows appear. CheckVersionTask reports back through onSuccess, and the
 * result is stored for the firmware row.
 */
package com.dallelor.smartwear.ui.realsil

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.BlueSettingAdapter
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bean.VersionBean
import com.dallelor.smartwear.bluetooth.BatteryUtil
import com.dallelor.smartwear.bluetooth.realsil.SettingManager
import com.dallelor.smartwear.net.CheckVersionTask
import com.dallelor.smartwear.ui.BaseActivity
import com.dallelor.smartwear.ui.UserManualActivity
import com.dallelor.smartwear.utils.checkDevType
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.showLogoImg
import com.realsil.sdk.bbpro.model.DeviceInfo
import com.realsil.sdk.bbpro.model.RwsInfo

class SettingActivity : BaseActivity(), View.OnClickListener,
    SettingManager.ManagerListener, CheckVersionTask.CallbackListener {
    private var setMgr: SettingManager? = null
    /**
     * Filled from the "bean" extra in initTitle; when that extra is missing it stays null, and
     * checkDevType is then called on a null name.
     */
    var btBean: BluetoothBean? = null
    var versionBean: VersionBean? = null

    override fun addView(): Int {
        return R.layout.activity_blue_setting
    }

    override fun initBar() {
    }

    override fun initView() {
        setMgr = SettingManager(this, this)
        // Order matters: initTitle sets btBean, which initListView and the logo depend on.
        initTitle()
        initEvent()
        initListView()
    }

    private fun initTitle() {
        if (null != intent.getSerializableExtra("bean")) {
            btBean = intent.getSerializableExtra("bean") as BluetoothBean?
            findViewById<TextView>(R.id.titleTv).text = btBean?.name ?: ""
            // Turns the numeric device type into the model name sent to the version check. Any
            // type other than 3, 4, 7, 8 or 9 sends an empty string.
            val type = when (btBean?.name.checkDevType()) {
                4 -> {
                    "T11"
                }

                7 -> {
                    "T11P"
                }

                3 -> {
                    "T11C"
                }

                8 -> {
                    "T6P"
                }

                9 -> {
                    "T6CP"
                }

                else -> {
                    ""
                }
            }
            // The result arrives later in onSuccess. Until then versionBean is null, and a null
            // value is what the firmware update screen receives.
            chenckVersionTask(type)
        }
        findViewById<TextView>(R.id.title_left).text = getString(R.string.set_title)

        // The logo is chosen from the same device type, even when no bean was passed.
        showLogoImg(
            this,
            findViewById<ImageView>(R.id.logoImg),
            btBean?.name.checkDevType()
        )
    }

    private fun initEvent() {
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.break_conn).setOnClickListener(this)
    }

    private fun initListView() {
        try {
            // Types 4 and 7 get the blue_setting_T11 rows, and every other type, including an
            // unknown one, gets the T11C rows.
            val rows: Array<String> = when (btBean?.name.checkDevType()) {
                4, 7 -> {
                    resources.getStringArray(R.array.blue_setting_T11)
                }

                else -> {
                    resources.getStringArray(R.array.blue_setting_T11C)
                }
            }
            val adapter = BlueSettingAdapter(this, rows)
            findViewById<ListView>(R.id.listview).adapter = adapter
            findViewById<ListView>(R.id.listview)
                .onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // isSingleClick filters out rapid repeat taps on the same view id.
                    if (isSingleClick(view.id)) {
                        val row = rows[position]
                        // Rows are matched by their text against string resources, so an array
                        // entry that matches none of these strings does nothing when tapped.
                        if (row == getString(R.string.firmware_update)) {
                            val firmwareIntent = Intent(this@SettingActivity, FirmwareUpdateActivity::class.java)
                            firmwareIntent.putExtra("bean", btBean)
                            // This is null if the version check has not returned yet.
                            firmwareIntent.putExtra("versionBean", versionBean)
                            startActivity(firmwareIntent)
                        } else if (row == getString(R.string.ui)) {
                            val keyIntent = Intent(this@SettingActivity, KeySetActivity::class.java)
                            keyIntent.putExtra("bean", btBean)
                            startActivity(keyIntent)
                        } else if (row == getString(R.string.anc)) {
                            // Only the firmware and key-setting screens receive the bean; the
                            // other screens are started without extras.
                            startIntent(ListeningModeActivity::class.java)
                        } else if (row == getString(R.string.support)) {
                            startIntent(UserManualActivity::class.java)
                        } else if (row == getString(R.string.other_setting)) {
                            startIntent(T11OtherSetActivity::class.java)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        // Both buttons go through the same repeat-tap guard used by the list.
        if (null != v && isSingleClick(v.id)) {
            when (v) {
                findViewById<ImageView>(R.id.backLeft) ->
                    onBackPressed()

                findViewById<TextView>(R.id.break_conn) ->
                    disconnect()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The callback is added before the battery request, so the reply reaches mgrBatteryStatus.
        setMgr?.addCallback()
        loadBattery()
    }

    override fun onPause() {
        super.onPause()
        if (null != setMgr) {
            setMgr?.removeCallback()
            // Stops the manager's battery runnable so polling does not go on while the screen is
            // hidden.
            setMgr?.removeBatteryRun()
        }
        // BatteryUtil's stored values are reset each time this screen leaves the foreground.
        BatteryUtil.resetBatteryValue()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving this screen disconnects only for types 3, 8 and 9; other devices stay connected.
        if (btBean?.name.checkDevType() == 3) {
            disconnect()
        } else if (btBean?.name.checkDevType() == 8) {
            disconnect()
        } else if (btBean?.name.checkDevType() == 9) {
            disconnect()
        }
        setMgr = null
    }

    private fun disconnect() {
        setMgr?.disconnect()
    }

    private fun loadBattery() {
        setMgr?.getBattery()
    }

    private fun refresh(deviceInfo: DeviceInfo) {
        val tws = deviceInfo.wrapperRwsInfo()
        changeBattery(tws)
    }

    private fun changeBattery(tws: RwsInfo) {
        try {
            e("\u7535\u91cf", tws.toString())
            // A side that is not connected is reported as 0. For example, left connected at 80 and
            // right disconnected gives left = 80 and right = 0.
            val left: Int = if (tws.leftConnected) {
                tws.leftBatteryValue
            } else {
                0
            }
            // The bar is redrawn only when checkNeedChange returns true. Its progress comes from
            // BatteryUtil.currentPowerLeft rather than the raw value, and the drawable comes from
            // getDrawableId for that side.
            if (BatteryUtil.checkNeedChange(left, true)) {
                findViewById<ContentLoadingProgressBar>(R.id.left_progressbar).progress =
                    BatteryUtil.currentPowerLeft
                findViewById<ContentLoadingProgressBar>(R.id.left_progressbar).progressDrawable =
                    resources.getDrawable(BatteryUtil.getDrawableId(true), null)
            }
            val right: Int = if (tws.rightConnected) {
                tws.rightBatteryValue
            } else {
                0
            }
            if (BatteryUtil.checkNeedChange(right, false)) {
                findViewById<ContentLoadingProgressBar>(R.id.right_progressbar).progress =
                    BatteryUtil.currentPowerRight
                findViewById<ContentLoadingProgressBar>(R.id.right_progressbar).progressDrawable =
                    resources.getDrawable(BatteryUtil.getDrawableId(false), null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun mgrDisConnected() {
        startIntent(MainActivity::class.java)
    }

    override fun mgrBatteryStatus(deviceInfo: DeviceInfo) {
        // Battery reports may arrive off the main thread; the progress bars are updated on the UI
        // thread.
        runOnUiThread {
            refresh(deviceInfo)
        }
    }

    override fun mgrStatePrepared() {
        e("fun", "mgrStatePrepared")
    }

    private fun chenckVersionTask(title: String?) {
        try {
            // A null title is sent as an empty string, and any exception from starting the check
            // is only printed.
            CheckVersionTask(this, this).checkVersion(title ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSuccess(bean: VersionBean) {
        // The value kept here is what the firmware row puts into its intent.
        versionBean = bean
    }
}
