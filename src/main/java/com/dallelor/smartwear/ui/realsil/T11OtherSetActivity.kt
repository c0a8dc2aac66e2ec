/*
 * Shows the T11 earbud's extra settings as a list. The first row picks an EQ preset and the second
 * toggles gaming mode. Rows come from the other_set string array and are drawn by
 * OtherSetT11Adapter. A tap either opens EqDialogFragment or sends an operation through
 * OtherSettingManager. The manager answers through the ManagerListener callbacks, which fill the
 * EQ list, record the active preset and the gaming state, and refresh the rows on the UI thread
 * through updateView. The manager's callback is added in onResume and removed in onPause.
 */
package com.dallelor.smartwear.ui.realsil

import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.OtherSetT11Adapter
import com.dallelor.smartwear.bean.OtherSettingBean
import com.dallelor.smartwear.bean.RealsilLanguageBean
import com.dallelor.smartwear.bluetooth.realsil.OtherSettingManager
import com.dallelor.smartwear.ui.BaseActivity
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.showToastShort
import com.realsil.sdk.bbpro.equalizer.EqIndex
import java.util.ArrayList
import java.util.Collections

class T11OtherSetActivity : BaseActivity(), View.OnClickListener, OtherSettingManager.ManagerListener {

    /** 获取到的EQ音效队列 */
    private val list: MutableList<EqIndex?> = Collections.synchronizedList(ArrayList())

    /** Lv格式音效的队列 */
    private val lvList: MutableList<EqIndex?> = Collections.synchronizedList(ArrayList())

    private val eqNames: Array<out String> by lazy {
        resources.getStringArray(R.array.eq_names)
    }

    private val eqLvNames: Array<out String> by lazy {
        resources.getStringArray(R.array.eq_lv_names)
    }


    /**
     * Created in initView with this activity as both context and listener, and set to null in
     * onDestroy; every use goes through ?., so later calls do nothing.
     */
    private var otherSetMgr: OtherSettingManager? = null

    /** 当前eq索引 */
    private var currentActiveEqIndex: Int = -1

    /** 当前Lv音效索引 */
    private var currentActiveEqLvIndex: Int = -1

    /**
     * Holds one row per entry of R.array.other_set; position 0 is the EQ row and position 1 the
     * gaming-mode row, matching the branches in the click handler and updateView.
     */
    private val beans = ArrayList<OtherSettingBean>()
    private var adapter: OtherSetT11Adapter? = null
    /**
     * Built on first use and then reused, so it keeps the list and selection callback it was
     * created with; reopening only refreshes the highlighted index.
     */
    private var eqDialogFragment: EqDialogFragment? = null

    override fun addView(): Int {
        return R.layout.activity_other_setting
    }

    override fun initView() {

        otherSetMgr = OtherSettingManager(this, this)

        initTitle()

        initListView()
    }

    override fun initBar() {

    }

    private fun initTitle() {
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.title_left).text = getString(R.string.other_setting)
    }

    private fun initListView() {
        initSwitchData()
        adapter = OtherSetT11Adapter(this, beans)
        findViewById<ListView>(R.id.otherSetList).adapter = adapter
        // The row's isOpen is flipped locally before acting. For the gaming row, the reply in
        // mgrGetGamingModel then replaces it with the reported state. For the EQ row, updateView
        // later sets it back to false.
        adapter?.onItemClickListener = {
            val bean = beans[it]
            bean.isOpen = !bean.isOpen
            when (it) {
                0 -> {
                    showEqDialog()
                }
                1 -> {
                    operation(1)
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v) {
            // The branch compares v with itself, so any view that uses this listener, here only
            // backLeft, leads back.
            v -> {
                onBackPressed()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with removeCallback in onPause; the manager is created once, but its callback is
        // attached again on every resume.
        otherSetMgr?.addCallback()
    }

    override fun onPause() {
        super.onPause()
        otherSetMgr?.removeCallback()
    }

    override fun onDestroy() {
        super.onDestroy()
        otherSetMgr = null
    }

    private fun initSwitchData() {
        val stringArray = resources.getStringArray(R.array.other_set)
        beans.clear()
        // Every row starts closed; the real states arrive later through the manager callbacks.
        for (s in stringArray) {
            val bean = OtherSettingBean(s, false)
            beans.add(bean)
        }
    }

    /**
     * Eq Picker
     */
    private fun showEqDialog() {
        try {
            // Nothing opens until mgrGetEqParam has added at least one entry. The isAdded check
            // stops a repeated tap from showing the same fragment twice. The chosen index goes to
            // setEqEntryIndex, and the result comes back in mgrSetEqIndex.
            if (list.size > 0) {
                if (eqDialogFragment == null)
                    eqDialogFragment = EqDialogFragment.newInstance(list) {
                        otherSetMgr?.setEqEntryIndex(it)
                    }
                if (eqDialogFragment != null && !eqDialogFragment!!.isAdded) {
                    eqDialogFragment!!.setCurrentActiveEqIndex(currentActiveEqIndex)
                    val ft = supportFragmentManager.beginTransaction()
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    eqDialogFragment!!.show(ft, "eqDialog")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Eq Lv Picker
     */
    private fun showEqLvDialog() {
        // Follows the same steps as showEqDialog, using lvList and currentActiveEqLvIndex but the
        // same cached eqDialogFragment and setEqEntryIndex callback.
        try {
            if (lvList.size > 0) {
                if (eqDialogFragment == null)
                    eqDialogFragment = EqDialogFragment.newInstance(lvList) {
                        otherSetMgr?.setEqEntryIndex(it)
                    }
                if (eqDialogFragment != null && !eqDialogFragment!!.isAdded) {
                    eqDialogFragment!!.setCurrentActiveEqIndex(currentActiveEqLvIndex)
                    val ft = supportFragmentManager.beginTransaction()
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    eqDialogFragment!!.show(ft, "eqDialog")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     *
     *  开启游戏模式
     */
    private fun operation(pos: Int) {
        // Only position 1 maps to an operation; the new state is not set here but arrives through
        // mgrGetGamingModel.
        otherSetMgr?.run {
            when (pos) {
                1 -> {
                    operation(OtherSettingManager.Operation.TOGGLE_GAMING_MODEL)
                }
            }
        }
    }


    override fun mgrGetSupportedLanguages(supportedLangs: ArrayList<RealsilLanguageBean>, currentLanguage: String?) {

    }

    /**
     * Only enable is used; it becomes the gaming row's isOpen and replaces the local toggle made
     * by the click handler.
     */
    override fun mgrGetGamingModel(enable: Boolean, latencyLevel: Int) {
        e("hd", enable.toString())
        updateView(1, enable)
    }

    override fun mgrGetEarDetection(enable: Boolean) {

    }

    override fun mgrGetAPTVolume(level: Float) {

    }

    override fun mgrGetEqParam(eqIndex: EqIndex?, total: Int) {
        // Entries beyond the count the device announced are dropped, so repeated reports cannot grow the list.
        if (list.size >= total) return
        synchronized(list) {
            // The device's index picks the display name, so index 2 gets eq_names[2]; a null entry
            // is still appended.
            eqIndex?.nickName = eqNames[eqIndex?.index ?: 0]
            list.add(eqIndex)
        }
        // Refreshes the EQ row title when the active preset's own entry arrives, which covers
        // mgrActiveEqIndex having arrived earlier.
        if (eqIndex?.index == currentActiveEqIndex) {
            updateView(0, false)
        }
    }

    override fun mgrClearList() {
        synchronized(list) {
            list.clear()
        }
    }

    /**
     * The index is stored even while list is empty; the title is refreshed here only if entries
     * exist, and otherwise mgrGetEqParam refreshes it when the matching entry arrives.
     */
    override fun mgrActiveEqIndex(eqIndex: Int) {
        currentActiveEqIndex = eqIndex

        eqDialogFragment?.setCurrentActiveEqIndex(eqIndex)
        if (list.size > 0) {
            updateView(0, false)
        }
    }

    override fun mgrSetEqIndex(success: Boolean) {
        runOnUiThread {
            showToastShort(this, getString(R.string.set_success))
        }
    }


    /**
     * For row 0 the title is rebuilt from the active entry: with active index 1 whose nickname is
     * X, it becomes the eq_model text plus " (X)". The switch state is set for every row, and the
     * EQ callers pass false.
     */
    private fun updateView(pos: Int, isEnable: Boolean) {
        try {
            runOnUiThread {
                val bean = beans[pos]
                when (pos) {
                    0 -> {
                        synchronized(list) {
                            // Keeps the old title until enough entries have arrived: with active
                            // index 3 and only 2 entries, nothing changes.
                            if (list.size > currentActiveEqIndex) {
                                bean.name =
                                    getString(R.string.eq_model) + " (" + list[currentActiveEqIndex]?.nickName + ')'
                            }
                        }
                    }
                }
                bean.isOpen = isEnable

                adapter?.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Same flow as updateView, but it picks the entry by currentActiveEqLvIndex.
     */
    private fun updateLvView(pos: Int, isEnable: Boolean) {
        try {
            runOnUiThread {
                val bean = beans[pos]
                when (pos) {
                    0 -> {
                        synchronized(list) {
                            if (list.size > currentActiveEqLvIndex) {
                                bean.name =
                                    getString(R.string.eq_model) + " (" + list[currentActiveEqLvIndex]?.nickName + ')'
                            }
                        }
                    }
                }
                bean.isOpen = isEnable

                adapter?.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
