/*
 * Shows the listening modes (ANC) as a list, reads the device's current mode when the screen
 * resumes and writes a new mode when a row is tapped. ListeningModeManager is created in initView
 * with this activity as its listener. Its callbacks are added in onResume and removed in onPause,
 * so the current mode is requested again every time the screen comes back. Mode reports arrive
 * through rListeningMode, which picks a row in the adapter, and a disconnect sends the user to
 * MainActivity.
 */
package com.dallelor.smartwear.ui.realsil

import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.AncModelAdapter
import com.dallelor.smartwear.bluetooth.realsil.ListeningModeManager
import com.dallelor.smartwear.ui.BaseActivity
import com.realsil.sdk.bbpro.model.DeviceInfo

class ListeningModeActivity : BaseActivity(), View.OnClickListener,
    ListeningModeManager.ManagerListener {
    private var adapter: AncModelAdapter? = null
    private var modeMgr: ListeningModeManager? = null

    override fun addView(): Int {
        return R.layout.activity_a_n_c_mode_switch
    }

    override fun initBar() {
    }

    override fun initView() {
        try {
            // The manager is created first; if anything in this block throws, the title and the
            // list are left uninitialised.
            modeMgr = ListeningModeManager(this, this)
            initTitle()
            initListView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initTitle() {
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.title_left).setText(getString(R.string.anc))
    }

    private fun initListView() {
        try {
            val titles: Array<String> = resources.getStringArray(R.array.rs_anc_loop)
            val descriptions: Array<String> = resources.getStringArray(R.array.rs_anc_loop_dis)
            adapter = AncModelAdapter(context, titles, descriptions)
            findViewById<ListView>(R.id.ancListView).adapter = adapter
            // The tapped position goes to the manager before the write request, so the SET
            // operation carries the newly chosen row.
            adapter?.onItemClickListener = {
                modeMgr?.setPosition(it)
                // 2: write the selected mode
                operation(ListeningModeManager.LMC.SET_LISTENING_MODE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        try {
            when (v) {
                findViewById<ImageView>(R.id.backLeft) ->
                    onBackPressed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // The callback is registered before the read, so the reply to GET_LISTENING_MODE has a
            // listener.
            modeMgr?.addCallback()
            // 1: read the current mode
            operation(ListeningModeManager.LMC.GET_LISTENING_MODE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // While paused, no mode reports are delivered; the next onResume reads the mode again.
            modeMgr?.removeCallback()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        modeMgr = null
    }

    private fun operation(op: Int) {
        modeMgr?.operation(op)
    }

    override fun rDisConnected() {
        // A dropped connection leaves this screen for MainActivity.
        startIntent(MainActivity::class.java)
    }

    override fun rStateDataPrepared() {
    }

    override fun rConnected() {
    }

    override fun rListeningMode(deviceInfo: DeviceInfo) {
        try {
            // Only two rows are handled: a listeningModeCycle byte of 2 selects row 0, and any
            // other value selects row 1.
            val mode = deviceInfo.listeningModeCycle.toByte() == 2.toByte()
            val pos = if (mode) 0 else 1
            // The manager callback may come in off the main thread, so the adapter change is
            // posted to the UI thread.
            runOnUiThread {
                adapter?.setSelected(pos)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
