/*
 * Lists the Bluetooth devices already bonded to the phone whose names map to a known device type,
 * and opens a details screen for the one the user picks. onResume and pull-to-refresh both clear
 * the adapter and refill it from mBtAdapter's bonded set. The connect button picks the details
 * screen from the selected device's type code. saveSelectedDevice records the device in
 * preferences, its stored type and the view model, and the bean it builds travels to the next
 * screen as an extra.
 */
package com.dallelor.smartwear.ui

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.DevicesListAdapter
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bluetooth.DevType
import com.dallelor.smartwear.utils.SPUtils
import com.dallelor.smartwear.utils.checkDevType
import com.dallelor.smartwear.utils.getDeviceMap
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.setDevType
import com.dallelor.smartwear.utils.setStatusbarTrance
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.utils.toJson
import com.dallelor.smartwear.viewmodel.SlideshowViewModel
import kotlinx.android.synthetic.main.activity_add_device.*
import kotlinx.coroutines.runBlocking

class DeviceScanActivity : BluetoothActivity(),
    DevicesListAdapter.IDevicesListAdapterListener, View.OnClickListener {

    /**
     * Assigned only in saveSelectedDevice, and only when a device map could be read; otherwise it
     * keeps its earlier value, which is null on a first pick.
     */
    private var bean: BluetoothBean? = null
    private val TAG = "AddDeviceActivity"
    private var mDevicesListAdapter: DevicesListAdapter? = null
    /**
     * Built on first access, which happens in saveSelectedDevice, using a factory that receives
     * the application.
     */
    private val viewModel by lazy {
        val factory = SlideshowViewModel.Factory(application)
        ViewModelProvider(this, factory)[SlideshowViewModel::class.java]
    }

    private fun initRecycleList() {
        val manager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        rv_devices_list.layoutManager = manager
        mDevicesListAdapter = DevicesListAdapter(this)
        rv_devices_list.adapter = mDevicesListAdapter
    }

    private fun initEvent() {
        // getBondedBlue clears the refreshing indicator on every path, so the spinner stops even
        // when Bluetooth is off.
        refresh_layout.setOnRefreshListener {
            mDevicesListAdapter?.reset()
            this@DeviceScanActivity.getBondedBlue()
        }
        connect_btn.setOnClickListener(this)
    }

    private fun saveSelectedDevice(isT11: Boolean = false): Boolean {
        val item = mDevicesListAdapter?.getSelectedItem()
            ?: return false
        // Transport type: classic and dual-mode devices use 1, LE-only devices use 0
        val transportType = when (item.type) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> 1
            BluetoothDevice.DEVICE_TYPE_LE -> 0
            BluetoothDevice.DEVICE_TYPE_DUAL -> 1
            else -> -1
        }

        // An unknown device type reaches the else branch and stores -1 as the transport type.
        val settings =
            getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE)
        val editor = settings.edit()

        editor.putInt("Transport type", transportType)
        editor.putString("Device Bluetooth address", item.address)
        // 将选择的设备的信息保存为一个数组，之后就读这个数组列表
        val map = getDeviceMap(settings)?.toMutableMap()
        if (map != null) {
            bean = BluetoothBean(item.address, item.name, item.name, transportType, false)
            // The map is keyed by address, so picking the same device again replaces its entry
            // instead of adding a second one.
            map[item.address] = bean!!
            editor.putString("Device Bluetooth", map.toJson())
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads in this process already see the new values.
        editor.apply()

        // Blocks until the type is stored, so the next screen reads this device's type.
        runBlocking {
            setDevType(
                applicationContext,
                item.name
            )
        }
        // The uid falls back to an empty string when nothing is stored under that key.
        viewModel.addDevice(SPUtils.get(application, "uid", "").toString(), item.name, item.address)
        return true
    }

    /**
     * 初始化TITLE栏
     */
    private fun initTitle() {
        backLeft.setOnClickListener(this)
        title_left.text = getString(R.string.add_device)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)
        setStatusbarTrance(window, false)
        initEvent()
        initTitle()
        initRecycleList()
    }

    override fun onClick(v: View?) {
        // A click is handled only when isSingleClick accepts the view's id.
        if (null != v && isSingleClick(v.id)) {
            if (v === backLeft) {
                onBackPressed()
            } else if (v === connect_btn) {
                stopScan()
                var activity: Class<out Activity>? = null
                // Code 7, for example, falls in the list and leads to T11DeviceDetailsActivity,
                // while code 5 leads to DeviceDetailsActivity. If saving fails, activity stays
                // null and nothing happens. The toast appears only when no item is selected,
                // because the let block always returns Unit.
                mDevicesListAdapter?.getSelectedItem()?.let { device ->
                    when (device.name.checkDevType()) {
                        in listOf(3, 4, 7, 8, 9, 11, 12) -> {
                            if (saveSelectedDevice(true)) {
                                activity = T11DeviceDetailsActivity::class.java
                            }
                        }

                        else -> {
                            if (saveSelectedDevice()) {
                                activity = DeviceDetailsActivity::class.java
                            }
                        }
                    }
                    if (activity != null) {
                        val intent = Intent(this, activity!!)
                        // The details screen's result goes to whoever started this one (the home).
                        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                        intent.putExtra(
                            "bean",
                            bean
                        )
                        startActivity(
                            intent
                        )
                        // Closing this screen means pressing back on the details screen skips the
                        // device list.
                        finish()
                    }
                } ?: showToastShort(this, getString(R.string.please_select_device))

            }
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            mDevicesListAdapter?.reset()
            getBondedBlue()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            stopScan()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onItemSelected(itemSelected: Boolean) {

    }

    /**
     * Stopping consists only of clearing the refresh indicator. The safe call handles the layout
     * being unavailable.
     */
    private fun stopScan() {
        refresh_layout?.isRefreshing = false
    }


    /**
     * Returns the activity itself as its Context.
     */
    override fun getContext(): Context {
        return this
    }

    private fun getBondedBlue() {
        try {
            val myAdapter = mBtAdapter
            if (null != myAdapter && myAdapter.isEnabled) {
                val bondedDevices = myAdapter.bondedDevices
                if (bondedDevices.size > 0) {
                    for (bondedDevice in bondedDevices) {
                        // A device is shown only if its name is non-null, non-empty and
                        // checkDevType does not map it to DevType.unknown.
                        if (bondedDevice.name != null && bondedDevice.name.isNotEmpty() && bondedDevice.name.checkDevType() != DevType.unknown) {
                            // Each device is inserted at index 0, so the list shows them in
                            // reverse iteration order. Duplicates cannot build up because every
                            // caller resets the adapter first.
                            mDevicesListAdapter?.add(bondedDevice, 0)
                        }
                    }
                    // The adapter is notified once, after all insertions.
                    mDevicesListAdapter?.notifyDataSetChanged()
                }
                stopScan()
            } else {
                stopScan()
            }
        } catch (e: Exception) {
            // Errors while reading bonded devices are dropped, and the indicator is still cleared.
            stopScan()
        }
    }
}
