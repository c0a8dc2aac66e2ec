/*
 * Shows a bottom-anchored dialog that finds nearby Bluetooth devices through both LE scanning and
 * classic discovery, lists the named ones, and saves the one the user picks. Scanning starts in
 * onResume and stops in onPause. Pull-to-refresh clears the list and scans again, and a handler
 * timeout ends each scan after 10 seconds. LE results arrive through the inner LeScanCallback and
 * classic results through the discovery receiver's onDeviceFound, and both feed the same adapter.
 * On connect, the choice is written to shared preferences, wrapped in a BluetoothBean and sent to
 * BlueSettingActivity, and the host is asked to dismiss the dialog.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dallelor.eqlibrary.receivers.BREDRDiscoveryReceiver
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.DevicesListAdapter
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.utils.DPUtil
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.setDevType
import com.dallelor.smartwear.utils.showToastShort
import kotlinx.coroutines.runBlocking

class DeviceScanFragment : DialogFragment(), BREDRDiscoveryReceiver.BREDRDiscoveryListener, DevicesListAdapter.IDevicesListAdapterListener, View.OnClickListener {
    private val TAG = "DeviceScanFragment"
    private var mainAct: MainActivity? = null
    private var bean: BluetoothBean? = null
    private var mDevicesListAdapter: DevicesListAdapter? = null

    /**
     * Guards scanDevices, so a start while already scanning or a stop while idle does nothing.
     */
    private var mIsScanning: Boolean = false
    /**
     * A Handler built with no Looper argument uses the creating thread's looper; it only carries
     * the stop timeout.
     */
    private val mHandler = Handler()
    private val mLeScanCallback: LeScanCallback = LeScanCallback()
    /**
     * Registered in onResume and unregistered in onPause; each ACTION_FOUND broadcast reaches
     * onDeviceFound below.
     */
    private val mDiscoveryReceiver: BREDRDiscoveryReceiver = BREDRDiscoveryReceiver(this)
    private val mStopScanRunnable = Runnable {
        stopScan()
    }

    /**
     * Set only when the host context implements ScanFragmentListener; otherwise the safe calls
     * drop dismiss requests silently.
     */
    private var listener: ScanFragmentListener? = null

    interface ScanFragmentListener {
        fun downSmoothScanFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_blue_scan, container, false)
        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        // The 572dp height is meant for a 1920-pixel-tall screen and is scaled to the real one: on
        // a 960-pixel screen heightScale is 0.5, so the dialog gets half of dip2px(572).
        val heightScale = dm.heightPixels / 1920f
        val heightPixel = DPUtil.dip2px(activity, 572f) * heightScale

        val window = dialog?.window

        //设置窗口动画
        window?.setWindowAnimations(R.style.bottom_dialog_push_anim)
        //设置窗口背景为透明色
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Clearing the decor padding lets the MATCH_PARENT width reach both screen edges.
        window?.decorView?.setPadding(0, 0, 0, 0)
        val attributes = window?.attributes
        attributes?.gravity = Gravity.BOTTOM
        attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes?.height = heightPixel.toInt()
        // Dims the content behind the dialog almost completely.
        attributes?.dimAmount = 0.9f
        window?.attributes = attributes
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initRecycleList()
        initEvent()
    }

    companion object {

        @JvmStatic
        fun newInstance(context: Context): DeviceScanFragment {
            val fragment = DeviceScanFragment()
            // mainAct is set only here, and the cast throws if the context is not a MainActivity.
            // A fragment built any other way has mainAct null, so startScan and stopScan do
            // nothing and no preferences are written.
            fragment.mainAct = context as MainActivity
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ScanFragmentListener) listener = context
    }

    override fun onResume() {
        // The receiver is registered before the scan starts, so classic discovery results are not
        // missed.
        registerReceiver()
        super.onResume()
        try {
            // Each resume begins with an empty list; any exception from reset or startScan is
            // printed and swallowed.
            mDevicesListAdapter?.reset()
            startScan()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onPause() {
        super.onPause()
        try {
            // The scan is stopped before the receiver is removed, so discovery is cancelled while
            // results can still be received.
            stopScan()
            unregisterReceiver()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 初始化扫描设备列表
     */
    private fun initRecycleList() {
        val layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rv_devices_list).layoutManager = layoutManager
        mDevicesListAdapter = DevicesListAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.rv_devices_list).adapter = mDevicesListAdapter
    }

    private fun initEvent() {
        requireView().findViewById<ImageButton>(R.id.downBtn).setOnClickListener(this)
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            // 清空列表
            mDevicesListAdapter?.reset()
            // 启动扫描设备
            startScan()
        }
        requireView().findViewById<Button>(R.id.connect_btn).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Tells the two buttons apart by comparing the clicked view with the views looked up by
        // id.
        if (v == view?.findViewById<View>(R.id.downBtn)) {
            listener?.downSmoothScanFragment()
        } else if (v == view?.findViewById<View>(R.id.connect_btn)) {
            // The scan stops even when no device is selected and only the toast follows.
            stopScan()
            val isSuccess = saveSelectedDevice()
            if (isSuccess) {
                startActivity(Intent(activity, BlueSettingActivity::class.java).putExtra("bean", bean))
                listener?.downSmoothScanFragment()
            }else{
                showToastShort(activity, getString(R.string.please_select_device))
            }
        }

    }

    /**
     * Save the selected device connection status.
     */
    private fun saveSelectedDevice(): Boolean {

        // Returns false when the adapter is missing or nothing is selected.
        val selectedBluetoothDevice = mDevicesListAdapter?.selectedItem ?: return false

        // First, get the type - Classic, LE or Dual.
        val transport = selectedBluetoothDevice.type
        // Dual-mode devices count as BR/EDR, so classic and dual give 1 and LE gives 0; an unknown
        // type keeps -1 and is still saved.
        var transportType = -1 // not a valid bt transport type
        when (transport) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> transportType = 1 // BR/EDR
            BluetoothDevice.DEVICE_TYPE_LE -> transportType = 0 // LE
            BluetoothDevice.DEVICE_TYPE_DUAL -> transportType = 1 // BR/EDR
        }

        // Get the Bluetooth address
        val address = selectedBluetoothDevice.address
        // Save into the application shared preferences.
        val preferences = mainAct?.getSharedPreferences("GaiaControlPreferences", 0)
        // Mode 0 is a private preferences file, and apply writes in the background. When mainAct
        // is null nothing is stored, but the bean is still built and true is returned.
        val editor = preferences?.edit()
        editor?.putInt("Transport type", transportType)
        editor?.putString("Device Bluetooth address", address)
        editor?.apply()
        // The device name fills both name fields of the bean and may be null.
        bean = BluetoothBean(address, selectedBluetoothDevice.name, selectedBluetoothDevice.name, transportType, false)
        // Blocks until the type is stored, so the next screen reads this device's type.
        runBlocking { setDevType(requireContext().applicationContext, selectedBluetoothDevice.name) }

        return true
    }

    private fun scanDevices(start: Boolean) {
        if (mainAct != null) {
            if (start && !mIsScanning) {
                mIsScanning = true
                // The scan ends itself after 10 seconds unless stopped sooner; the stop branch below
                // cancels this timeout.
                mHandler.postDelayed(mStopScanRunnable, 10000L)

                // Scan to discover Low Energy devices
                val resultLE = mainAct!!.mBtAdapter?.startLeScan(mLeScanCallback)

                // Scan to discover BR/EDR devices
                val resultBREDR = mainAct!!.mBtAdapter?.startDiscovery()
                // Each new scan resets the button label to the connect text.
                requireView().findViewById<Button>(R.id.connect_btn).text=getString(R.string.connect)
                e(TAG,"Start scan of LE devices: $resultLE - start discovery of BR/EDR devices: $resultBREDR")



            } else if (!start && mIsScanning) {
                mIsScanning = false
                // Drops the pending timeout, so a stale one from an earlier scan cannot cut a new
                // scan short.
                mHandler.removeCallbacks(mStopScanRunnable)

                // Stop scanning to discover Low Energy devices
                mainAct!!.mBtAdapter?.stopLeScan(mLeScanCallback)

                // Stop scanning to discover BR/EDR devices
                val resultBREDR = mainAct!!.mBtAdapter?.cancelDiscovery()
                e(TAG,"Stop scan of LE devices - stop discovery of BR/EDR devices: $resultBREDR")
            }
        }
    }

    private fun startScan() {
        // Needs a host, an adapter and Bluetooth turned on; otherwise nothing happens, not even
        // the refresh spinner.
        if (mainAct!=null&&mainAct!!.mBtAdapter!=null&&mainAct!!.mBtAdapter!!.isEnabled) {
            // The spinner stays on until stopScan clears it, by hand or through the 10-second
            // timeout.
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
            scanDevices(true)
        }

    }

    private fun stopScan() {
        if (mainAct!=null&&mainAct!!.mBtAdapter!=null&&mainAct!!.mBtAdapter!!.isEnabled) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
        }
        // The scan flag is cleared even when Bluetooth went off during the scan.
        scanDevices(false)

    }

    private fun registerReceiver() {
        // Register for broadcasts when a device is discovered
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        // The filter holds only ACTION_FOUND.
        activity?.registerReceiver(mDiscoveryReceiver, filter)
    }

    private fun unregisterReceiver() {
        activity?.unregisterReceiver(mDiscoveryReceiver)
    }

    /**
     * Inner, so it can reach the adapter. The same instance is passed to startLeScan and
     * stopLeScan, which lets the stop call match the running scan.
     */
    private inner class LeScanCallback : BluetoothAdapter.LeScanCallback {

        override fun onLeScan(bluetoothDevice: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
            // Devices with a null or empty name are left out of the list.
            if (mDevicesListAdapter != null && bluetoothDevice.name != null && bluetoothDevice.name.isNotEmpty()) {
                mDevicesListAdapter?.add(bluetoothDevice, rssi)
                Log.e(TAG,"扫描到的device:${bluetoothDevice.name}")
            }
        }
    }

    /**
     * Nothing happens on selection; the selected item is read from the adapter when connect is
     * pressed.
     */
    override fun onItemSelected(itemSelected: Boolean) {

    }


    // Interface
    override fun onDeviceDiscoveryStart() {


    }

    override fun onDeviceFound(bluetoothDevice: BluetoothDevice?) {
        // Classic discovery results carry no signal strength here, so 0 is passed as the RSSI.
        if (mDevicesListAdapter != null && bluetoothDevice?.name != null && bluetoothDevice.name?.isNotEmpty()!!) {
            mDevicesListAdapter?.add(bluetoothDevice, 0)
        }
    }

    override fun onDeviceDiscoveryFinish() {


    }
}
