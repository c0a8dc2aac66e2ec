package com.dallelor.smartwear

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.dallelor.smartwear.adapter.DeviceRecordAdapterR
import com.dallelor.smartwear.adapter.ViewPager2Adapter
import com.dallelor.smartwear.adapter.ZoomOutPageTransformer
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bean.SlideUrlBean
import com.dallelor.smartwear.ui.BluetoothActivity
import com.dallelor.smartwear.ui.DeviceDetailsActivity
import com.dallelor.smartwear.ui.DeviceScanActivity
import com.dallelor.smartwear.ui.DeviceScanFragment
import com.dallelor.smartwear.ui.LoginActivity
import com.dallelor.smartwear.ui.ServiceActivity
import com.dallelor.smartwear.ui.T11DeviceDetailsActivity
import com.dallelor.smartwear.utils.GlobalUtil
import com.dallelor.smartwear.utils.SPUtils
import com.dallelor.smartwear.utils.bluetoothIsConnected
import com.dallelor.smartwear.utils.checkDevType
import com.dallelor.smartwear.utils.getDeviceMap
import com.dallelor.smartwear.utils.saveDeviceMap
import com.dallelor.smartwear.utils.setDevType
import com.dallelor.smartwear.utils.setStatusbarTrance
import com.dallelor.smartwear.utils.showADDialog
import com.dallelor.smartwear.utils.showDialogCustom2Button
import com.dallelor.smartwear.viewmodel.SlideshowViewModel
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.runBlocking

/**
 * The home: the banner, the ad and the update prompt that SlideshowViewModel loads, the remembered
 * earbuds (the device map the pickers save) with their connected state, "Add device" and the scan
 * dialog. Device screens are started for a result: 101 (logged out or account deleted) opens
 * LoginActivity; after RESULT_OK (disconnected) onResume redraws the states; GlobalUtil.isExit (a
 * refused sales area) closes the home.
 */
class MainActivity : BluetoothActivity(), DeviceScanFragment.ScanFragmentListener {
    private val viewModel by lazy {
        ViewModelProvider(this, SlideshowViewModel.Factory(application))[SlideshowViewModel::class.java]
    }
    private val devices = ArrayList<BluetoothBean>()
    private var scanFragment: DeviceScanFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setStatusbarTrance(window, false)
        vp_banner.setPageTransformer(ZoomOutPageTransformer())
        rv_devices.layoutManager = LinearLayoutManager(this)
        rv_devices.adapter = DeviceRecordAdapterR(this, devices).apply {
            onItemClickListener = { _, pos -> openDevice(devices[pos]) }
            onItemLongClickListener = { pos -> unbindDevice(devices[pos]) }
        }
        add_device.setOnClickListener { startActivityForResult(Intent(this, DeviceScanActivity::class.java), 1) }
        scan_device.setOnClickListener {
            scanFragment = DeviceScanFragment.newInstance(this).also { it.show(supportFragmentManager, "scan") }
        }
        // The slides' map holds imgUrl1, linkUrl1, imgUrl2, ...; the ad's holds "imgUrl" and "linkUrl".
        viewModel.slideData.observe(this) { bean ->
            val d = bean.data ?: hashMapOf()
            vp_banner.adapter = ViewPager2Adapter(this, (1..d.size).mapNotNull { i -> d["imgUrl$i"]?.let { SlideUrlBean(it, d["linkUrl$i"] ?: "") } })
        }
        viewModel.adLiveData.observe(this) { bean ->
            bean.data?.get("imgUrl")?.let { showADDialog(this, it, bean.data?.get("linkUrl")) }
        }
        // A version code above this app's VERSION_CODE offers the store, unless "no reminders" was chosen.
        viewModel.verLiveData.observe(this) { bean ->
            val url = bean.data?.get("androidUrl")
            if ((bean.data?.get("androidversionCode")?.toIntOrNull() ?: 0) > BuildConfig.VERSION_CODE && !url.isNullOrEmpty()
                && SPUtils.get(this, "needShowUpdate", true) != false) {
                showDialogCustom2Button(this, 0, R.string.update_message, getString(R.string.update_title)) {
                    viewModel.toMarkets(this, url)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (GlobalUtil.isExit) {
            GlobalUtil.isExit = false
            finish()
            return
        }
        refreshDevices()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 101) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    override fun downSmoothScanFragment() {
        scanFragment?.dismiss()
    }

    private fun refreshDevices() {
        devices.clear()
        getDeviceMap(this)?.values?.let { devices.addAll(it) }
        mBtAdapter?.let { adapter ->
            devices.forEach {
                it.isConnect = try { bluetoothIsConnected(adapter.getRemoteDevice(it.address)) } catch (e: Exception) { false }
            }
        }
        rv_devices.adapter?.notifyDataSetChanged()
    }

    /**
     * Stores the device as DeviceScanActivity does (address, transport, type, written before the
     * next screen reads them) and opens the screen of its family.
     */
    private fun openDevice(bean: BluetoothBean) {
        getSharedPreferences(ServiceActivity.PREFERENCES, MODE_PRIVATE).edit()
            .putInt(ServiceActivity.KEY_TRANSPORT, bean.transport).putString(ServiceActivity.KEY_ADDRESS, bean.address).apply()
        runBlocking { setDevType(applicationContext, bean.name) }
        val cls = if (checkDevType(bean.name) in listOf(3, 4, 7, 8, 9, 11, 12)) T11DeviceDetailsActivity::class.java
        else DeviceDetailsActivity::class.java
        startActivityForResult(Intent(this, cls).putExtra("bean", bean), 1)
    }

    private fun unbindDevice(bean: BluetoothBean) {
        viewModel.unbindDevice(SPUtils.get(this, "uid", "").toString(), bean.address)
        saveDeviceMap(this, getDeviceMap(this)?.minus(bean.address))
        refreshDevices()
    }
}
