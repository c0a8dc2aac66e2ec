/*
 * Lists nearby and paired Bluetooth devices and hands the chosen one to the connect screen.
 * Discovery broadcasts arrive through mDiscoveryReceiver, which is registered in onCreate and
 * unregistered in onDestroy. It calls back onDeviceFound and onDeviceDiscoveryFinish, which add
 * named devices to the list adapter or stop the scan. Scans start from onStart and
 * pull-to-refresh, both through checkPermission, which asks for fine location on API 23+ before
 * startScan; a grant with request code 102 resumes startScan. The connect button stops the scan,
 * saves the selection in shared preferences and opens DeviceConnectActivity with the saved bean.
 */
package com.dallelor.smartwear.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.dallelor.eqlibrary.receivers.BREDRDiscoveryReceiver
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.DevicesListAdapter
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.getDeviceMap
import com.dallelor.smartwear.utils.setDevType
import com.dallelor.smartwear.utils.setStatusbarTrance
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.utils.toJson
import kotlinx.android.synthetic.main.activity_add_device.*
import kotlinx.coroutines.runBlocking

class DeviceScanActivity2: BluetoothActivity(), DevicesListAdapter.IDevicesListAdapterListener, View.OnClickListener, BREDRDiscoveryReceiver.BREDRDiscoveryListener {

    private val TAG = "AddDeviceActivity"
    private val mHandler = Handler()
    private var mDevicesListAdapter: DevicesListAdapter? = null
    /**
     * True from a start request in scanDevices until the next stop request, so a repeated start or
     * stop does not call the adapter twice.
     */
    private var mIsScanning = false
    private val mLeScanCallback = LeScanCallback()

    private val mDiscoveryReceiver = BREDRDiscoveryReceiver(this)
    /**
     * Set only by saveSelectedDevice, and only when a stored device map exists; otherwise it keeps
     * its earlier value, which is what onClick passes on.
     */
    private var bean: BluetoothBean? = null

    private fun initRecycleList() {
        val layoutManager = LinearLayoutManager(this)
        rv_devices_list.layoutManager = layoutManager
        mDevicesListAdapter = DevicesListAdapter(this)
        rv_devices_list.adapter = mDevicesListAdapter
    }

    private fun initEvent() {
        refresh_layout.setOnRefreshListener {
            // The adapter is reset before the permission check, so the refresh rescans into the
            // reset list.
            mDevicesListAdapter?.reset()
            checkPermission()
        }
        connect_btn.setOnClickListener(this)
    }


    private fun saveSelectedDevice(): Boolean {
        val device = mDevicesListAdapter?.selectedItem ?: return false
        // Classic and dual-mode devices are saved as 1, LE-only as 0 and unknown types as -1; for
        // example, a dual-mode headset stores transport 1.
        val transport = when (device.type) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> 1

            BluetoothDevice.DEVICE_TYPE_DUAL -> 1
            BluetoothDevice.DEVICE_TYPE_LE -> 0

            else -> -1
        }
        val settings: SharedPreferences = getSharedPreferences("GaiaControlPreferences", MODE_PRIVATE)
        val editor = settings.edit()
        editor.putInt("Transport type", transport)
        editor.putString("Device Bluetooth address", device.address)
        // When getDeviceMap returns null, the "Device Bluetooth" entry is left unchanged and bean
        // is not rebuilt for this device.
        val deviceMap = settings.getDeviceMap()?.toMutableMap()
        if (null != deviceMap) {
            bean = BluetoothBean(device.address, device.name, device.name, transport, false)
            deviceMap[device.address] = bean!!
            editor.putString("Device Bluetooth", deviceMap.toJson())
        }
        // apply writes to disk in the background, but later reads through this SharedPreferences
        // object already see the new values.
        editor.apply()
        // Blocks until the type is stored, so the next screen reads this device's type.
        runBlocking { setDevType(applicationContext, device.name) }
        return true
    }

    private fun initTitle() {
        backLeft.setOnClickListener(this)
        title_left.text = getString(R.string.add_device)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)
        window.setStatusbarTrance(false)
        initEvent()
        initTitle()
        initRecycleList()
        registerReceiver()
    }

    override fun onClick(v: View?) {
        if (v == backLeft) {
            onBackPressed()
        } else if (v == connect_btn) {
            // Discovery is stopped before leaving, so it does not keep running while the next
            // screen connects.
            stopScan()
            e("stopScan","stopScan1")
            if (saveSelectedDevice()) {
                val intent = Intent(this,DeviceConnectActivity::class.java)
                intent.putExtra("bean", bean)
                startActivity(intent)
                // Finishing removes this screen from the back stack; onDestroy then stops the scan
                // again and unregisters the receiver.
                finish()
            } else {
                this.showToastShort(getString(R.string.please_select_device))
            }

        }
    }

    override fun onStart() {
        super.onStart()

        // onStart runs each time the screen becomes visible, so returning to it repeats the
        // permission check and starts a new scan.
        checkPermission()
    }


    override fun onResume() {
        super.onResume()
        try {
            // Any exception from reset is printed and ignored, so it cannot stop the screen from
            // resuming.
            mDevicesListAdapter?.reset()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // The scan is stopped before the receiver is unregistered; an exception from either
            // step, such as unregistering a receiver that is not registered, is only printed.
            stopScan()
            e("stopScan","stopScan2")
            unregisterReceiver()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun scanDevices(scan: Boolean) {
        // A start while a scan runs leaves that discovery running (it keeps filling the list);
        // only a stop request cancels it.
        if (scan && !mIsScanning) {
            mIsScanning = true
            // The boolean from startDiscovery is only logged; mIsScanning is already true whatever
            // it returns.
            e(TAG, "Start scan of LE devices:  - start discovery of BR/EDR devices: ${mBtAdapter!!.startDiscovery()}")
        } else if (!scan && mIsScanning) {
            mIsScanning = false
            e(TAG, "Stop scan of LE devices - stop discovery of BR/EDR devices: ${mBtAdapter!!.cancelDiscovery()}")

        }
    }

    private fun startScan() {
        // When the adapter is null or Bluetooth is off, nothing starts and the refresh spinner is
        // not shown.
        mBtAdapter?.let { adapter ->
            if (adapter.isEnabled) {
                refresh_layout.isRefreshing = true

                scanDevices(true)


            }
        }
    }

    private fun stopScan() {
        // The spinner and the scan flag are cleared even when Bluetooth is off.
        refresh_layout.isRefreshing = false
        scanDevices(false)
    }

    private inner class LeScanCallback : BluetoothAdapter.LeScanCallback {

        override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
            if (mDevicesListAdapter != null && null != device.name && device.name.isNotEmpty()) {
                mDevicesListAdapter?.add(device, rssi)
                e(TAG,"扫描到的device:"+device.name)
            }
        }
    }

    override fun onItemSelected(itemSelected: Boolean) {

    }

    /**
     * The receiver reports the end of discovery; because mIsScanning is still true, stopScan calls
     * cancelDiscovery and then clears the spinner and the flag.
     */
    override  fun onDeviceDiscoveryFinish() {
        stopScan()
        e("stopScan", "stopScan3")
    }

    override  fun onDeviceDiscoveryStart() {
        e("DeviceScanActivity", "扫描开始")

    }

    override  fun onDeviceFound(device: BluetoothDevice?) {
        e("device",device?.name+""+device?.address)
        // Devices with a null or empty name are skipped. RSSI is passed as 0 because this callback
        // receives only the device.
        if (mDevicesListAdapter != null && device != null && null != device.name && device.name.isNotEmpty()) {
            mDevicesListAdapter?.add(device, 0)
        }
    }

    private fun registerReceiver() {
        // The filter covers found devices, discovery start and finish, and bond-state changes, all
        // handled by mDiscoveryReceiver.
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND).apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        // Register for broadcasts when a device is discovered
        registerReceiver(mDiscoveryReceiver, filter)
    }

    private fun unregisterReceiver() {
        // Unregister broadcast listeners
        unregisterReceiver(mDiscoveryReceiver)
    }

    /**
     * Supplies this activity as the Context the discovery listener asks for.
     */
    override fun getContext(): Context {
        return this@DeviceScanActivity2
    }

    private fun getBondedBlue() {
        if (mBtAdapter != null) {
            val pairedDevices = mBtAdapter!!.bondedDevices
            if (pairedDevices.size > 0) { // 如果有配对的设备
                for (device in pairedDevices) { // 遍历设备
                    // 可以对相应的蓝牙设备包括已经连接或者没有连接的进行操作
                    if (device.name == null) {
                        continue
                    }
                    if (mDevicesListAdapter != null && null != device.name && device.name.isNotEmpty()) {
                        mDevicesListAdapter?.add(device, 0)
                    }
                }
                mDevicesListAdapter?.notifyDataSetChanged()
            }
            stopScan()
            e("stopScan","stopScan4")
        }
    }

    private fun checkPermission(){
        // Below API 23, location permission is granted at install time, so the scan starts
        // directly.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

            //check if the location permission is granted
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                // This is true when the user has denied the permission before, so the explanation
                // dialog is shown before the request.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    //If the user has denied the permission previously your code will come to this block
                    //Here you can explain why you need this permission
                    requestPermission(permissions, true)
                } else {
                    requestPermission(permissions, false)
                }
            }else{
                startScan()
            }
        }else{
            startScan()
        }
    }
    private fun requestPermission(permissions: Array<String>, needsMessage: Boolean) {
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            if (needsMessage) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.alert_permissions_title)
                builder.setMessage(R.string.alert_permissions_message)
                builder.setCancelable(false)
                // The dialog cannot be cancelled, so the only way out is "ok", which sends the
                // request with code 102.
                builder.setPositiveButton("ok"
                ) { di, i -> requestPermissions(permissions, 102) }
                builder.show()
            }else{
                requestPermissions(permissions, 102)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 102) {

            try {

                // If the request was interrupted, grantResults is empty; the index error is caught
                // and printed, and no scan starts.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScan()
                } else {
                    this.showToastShort("authorization failed")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
