/*
 * Drives a connect screen: initView reads the device from the intent, asks ConnManager to connect,
 * starts a one-second progress timer and watches the view model's area result. The connect
 * callback and the area observers each set one flag and call setProgress, which fills the bar and
 * may forward to SettingActivity. Device state reports go through refresh and updateAncView
 * instead, which reveal the ANC list. The two flags are read on the timer's own thread and written
 * from callbacks and observers.
 */
package com.dallelor.smartwear.ui.realsil

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.ANCButtonAdapter
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bluetooth.realsil.ConnManager
import com.dallelor.smartwear.ui.BaseActivity
import com.dallelor.smartwear.utils.GlobalUtil
import com.dallelor.smartwear.utils.checkDevType
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.showDialogOKNotCancel2
import com.dallelor.smartwear.utils.showLogoImg
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.viewmodel.DeviceAreaViewModel
import com.realsil.sdk.bbpro.model.DeviceInfo
import java.util.Timer
import java.util.TimerTask

/**
 * Shows connection progress for one device, then waits for two things: the link (isConnected) and
 * the area lookup (isChecked). When both are set, the area is not refused and the type is 3, 8 or
 * 9, it opens SettingActivity and closes. Other types stay here with the ANC buttons.
 */
class DeviceConnActivity : BaseActivity(), View.OnClickListener, ConnManager.ManagerListener {

    /**
     * Created in initView with this activity as listener; cleared in onDestroy, after which every
     * rMgr call does nothing.
     */
    private var rMgr: ConnManager? = null
    /**
     * The device from the "bean" extra; stays null when the extra is missing, and connectDevice
     * then does nothing.
     */
    private var bean: BluetoothBean? = null

    /**
     * Set by rConnected or updateAncView; together with isChecked it gates setProgress and the
     * timer's failure path.
     */
    private var isConnected = false
    /**
     * Set by either area observer, success or error, so a failed lookup does not hold the screen
     * back.
     */
    private var isChecked: Boolean = false
    private var timer: Timer? = null

    /**
     * Set on back press so a later rDisConnected does not press back a second time.
     */
    private var isBackPress = false

    private var adapter: ANCButtonAdapter? = null
    /**
     * Starts at -1 so the first device report always updates the adapter's selection.
     */
    private var selectedPos = -1

    private val viewModel: DeviceAreaViewModel by lazy {
        ViewModelProvider(this, DeviceAreaViewModel.Factory(application))[DeviceAreaViewModel::class.java]
    }
    private var areaDialog: AlertDialog? = null

    override fun addView(): Int {
        return R.layout.activity_device_connect
    }

    override fun initBar() {
    }

    /**
     * Order matters: initTitle fills bean before connectDevice reads it, and the adapter exists
     * before any device report can select a row.
     */
    override fun initView() {
        rMgr = ConnManager(this, this)
        initANCRv()
        initTitle()
        initEvent()
        connectDevice()
        timerTaskRefreshProgressBar()

        observeDeviceArea()
    }

    private fun initEvent() {
        val backLeft = findViewById<ImageView>(R.id.backLeft)
        backLeft.setOnClickListener(this)

        val setBtn = findViewById<TextView>(R.id.setBtn)
        setBtn.setOnClickListener(this)
    }

    private fun initTitle() {
        try {
            val serializableExtra = intent.getSerializableExtra("bean")
            if (serializableExtra != null) {
                // A failed cast is caught below and leaves bean null.
                bean = serializableExtra as BluetoothBean
                val btName = findViewById<TextView>(R.id.bt_name)
                btName.text = bean?.name ?: ""

                val logo = findViewById<ImageView>(R.id.logo_conn)
                showLogoImg(this, logo, checkDevType(bean?.name))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initANCRv() {
        adapter = ANCButtonAdapter(this)
        val ancRecyclerV = findViewById<RecyclerView>(R.id.ancRecyclerV)
        ancRecyclerV.adapter = adapter

        // A tap selects the row at once, before the device answers; a later rRefreshView may move
        // the selection again.
        adapter?.onItemClick = { position: Int ->
            adapter?.setSelected(position)
            selectedPos = position
            when(position) {
                0 -> operation(ConnManager.Conn.ENABLE_APT)
                1 -> operation(ConnManager.Conn.SET_ANC_ON)
                2 -> operation(ConnManager.Conn.DISABLE)
            }
        }
    }

    private fun connectDevice() {
        val mBtAdapter = this.mBtAdapter
        // With Bluetooth off or no bean, no connection is tried and the timer later ends the
        // screen as failed.
        if (mBtAdapter != null && mBtAdapter.isEnabled) {
            if (bean != null) {
                val remoteDevice = mBtAdapter.getRemoteDevice(bean?.address)
                if (remoteDevice != null) {
                    val e = rMgr?.connect(remoteDevice)
                    // A null result counts as success; only a returned error with a nonzero code
                    // leaves at once.
                    if (e != null && e.code != 0) {
                        onBackPressed()
                    }
                }
            }
        }
    }

    private fun timerTaskRefreshProgressBar() {
        try {
            val timerTask = object : TimerTask() {
                // Kept on the task so each tick continues from the last value.
                var progress = 0
                var timeout = 0
                override fun run() {
                    try {
                        Log.e("timerTaskRefresh", "isChecked: $isChecked isConnected: $isConnected")
                        if (!isChecked || !isConnected) {
                            if (progress > 100) {
                                cancel()
                                backActivity()
                                return
                            } else {
                                // Trace: eight ticks reach 80, then 21 one-point ticks reach 101,
                                // so the thirtieth tick, about 30 s in, sees more than 100 and
                                // leaves as failed.
                                progress += if (progress < 80) 10 else 1
                                runOnUiThread {
                                    // 每1s进度增加10%，超过80%后每次增加1%
                                    findViewById<ContentLoadingProgressBar>(R.id.conn_progressbar)
                                        .progress = progress
                                }
                            }
                        } else {
                            // Reached only while both flags are set and the timer still runs; the
                            // ninth such tick leaves with the failure toast.
                            if (++timeout > 8) backActivity() // 超过8s，退出
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            timer = Timer().apply {
                // First tick after 1 s, then every 1 s on the Timer's own thread, which is why the
                // bar is updated through runOnUiThread.
                schedule(timerTask, 1000, 1000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun timerCancel() {
        // A cancelled Timer cannot be reused, so the field is cleared; repeat calls do nothing
        // more.
        timer?.cancel()
        timer = null
    }

    /**
     * Every timer failure path ends here; the toast and back press are posted to the UI thread
     * because the caller is the timer thread.
     */
    private fun backActivity() {
        runOnUiThread {
            showToastShort(this, getString(R.string.connect_failed))
            onBackPressed()
        }
    }

    /* 获取设备区域 */
    private fun observeDeviceArea() {
        // isChecked is set before the refusal test, so setProgress runs even for a refused area
        // and then skips SettingActivity because data is "0".
        viewModel.area.observe(this) {
            try {
                isChecked = true
                setProgress()
                // "0" marks a refused area; the dialog is kept so onDestroy can dismiss it, and
                // its confirm sets GlobalUtil.isExit and leaves.
                if (it.data == "0") {
                    areaDialog = showDialogOKNotCancel2(
                        this,
                        it.errorDetail ?: "",
                        R.string.hint
                    ) {
                        GlobalUtil.isExit = true
                        onBackPressed()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // A failed lookup counts as checked; with no area value stored, the "0" test in
        // setProgress passes.
        viewModel.error.observe(this) {
            isChecked = true
            setProgress()
        }
    }

    private fun setProgress() {
        // Whichever of the connect callback or the area result arrives second finishes the
        // progress. A refused area ("0") keeps the screen for its dialog.
        if (isConnected && isChecked) {
            val type = checkDevType(bean?.name)
            findViewById<ContentLoadingProgressBar>(R.id.conn_progressbar)
                .progress = 100
            timerCancel()
            // Example: type 3 with any area value other than "0" opens settings and closes; type 4
            // stays here at 100% with the ANC list.
            if ((type == 3 || type == 8 || type == 9) && viewModel.area.value?.data != "0") {
                toSettingActivity()
                finish()
            }
        }
    }

    private fun updateAncView(isAncState: Boolean, isPassThrough: Boolean) {
        try {
            runOnUiThread {
                // This path marks the link as up and stops the timer but does not call setProgress
                // itself.
                isConnected = true
                timerCancel()
                val progressBar = findViewById<ContentLoadingProgressBar>(R.id.conn_progressbar)
                if (progressBar.isShown) {
                    progressBar.hide()
                }
                val ancRecyclerV = findViewById<RecyclerView>(R.id.ancRecyclerV)
                if (ancRecyclerV.visibility != View.VISIBLE) {
                    ancRecyclerV.visibility = View.VISIBLE
                }

                val pos = if (isAncState) 1 else if (isPassThrough) 0 else 2 // 0：APT 1：ANC 2：OFF

                // Skips the adapter call when that row is already selected.
                if (selectedPos != pos) {
                    selectedPos = pos
                    adapter?.setSelected(pos)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun operation(type: Int) {
        // Types 1 to 5 pass through unchanged; any other value sends index 0.
        var index = 0 // 1：ANC 2：连接失败 3：APT 4：OFF 5：同步状态
        when (type) {
            1 -> index = 1
            2 -> index = 2
            3 -> index = 3
            4 -> index = 4
            5 -> index = 5
        }
        rMgr?.operation(index)
    }

    private fun toSettingActivity() {
        try {
            if (isConnected) {// 先判断跟设备是否连上，再去跳转配置页
                val intent = Intent(this, SettingActivity::class.java)
                bean?.let {
                    intent.putExtra("bean", it)
                }
                startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        if (v != null) {
            if (isSingleClick(v.id)) {
                // Compared by identity with the two views, after isSingleClick has filtered
                // repeated taps on this id.
                if (v === findViewById<ImageView>(R.id.backLeft)) {
                    onBackPressed()
                } else if (v === findViewById<TextView>(R.id.setBtn)){
                    toSettingActivity()
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
        isBackPress = true
    }

    private fun disconnect() {
        rMgr?.disconnect()
    }

    /* ======================= Realsil callback ======================= */

    override fun onResume() {
        super.onResume()
        if (rMgr != null) {
            // Paired with removeCallback in onPause, so callbacks are attached only while this
            // screen is resumed.
            rMgr?.addCallback()
        }
    }

    override fun onPause() {
        super.onPause()
        if (rMgr != null) {
            rMgr?.removeCallback()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        timerCancel()

        areaDialog?.dismiss()

        val type = checkDevType(bean?.name)
        // Only types 4 and 7 disconnect here; other types skip disconnect when the screen closes.
        if (type == 4 || type == 7) {
            disconnect()
        }
        rMgr = null
    }

    override fun rConnected() {
        // One of the two events that can complete setProgress; the other is an area observer.
        isConnected = true
        setProgress()
    }

    override fun rDisConnected() {
        runOnUiThread {
            // Ignored once back has been pressed, so the screen does not press back twice.
            if (isBackPress) {
                return@runOnUiThread
            }
            onBackPressed()
        }
    }

    override fun rStateDataPrepared() {
        val type = checkDevType(bean?.name)
        // Only types 4 and 7 query the listening mode when state data is ready.
        if (type == 4 || type == 7) {
            operation(ConnManager.Conn.QUERY_LISTENER_MODE)
        }
    }

    override fun rFailed() {
        // On failure it asks for a view refresh rather than leaving the screen.
        operation(ConnManager.Conn.REFRESH_VIEW)
    }

    override fun rRefreshView(deviceInfo: DeviceInfo?) {
        refresh(deviceInfo)
    }

    private fun refresh(deviceInfo: DeviceInfo?) {
        if (deviceInfo != null) {
            // APT is tested first, so a device reporting both APT and ANC shows the APT row.
            if (deviceInfo.isAptEnabled) {
                // 降噪-apt
                updateAncView(false, true)
            } else if (deviceInfo.isAncEnabled){
                // 降噪-anc
                updateAncView(true, false)
            } else {
                // 降噪-off
                updateAncView(false, false)
            }
        }
    }
}
