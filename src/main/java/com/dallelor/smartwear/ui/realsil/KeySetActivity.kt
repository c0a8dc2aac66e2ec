/*
 * Lets the user pick an action for each of four earbud buttons (left and right, double click and
 * long press) and writes the choices to the device through KeySettingManager. One shared list of
 * action items backs four RecyclerViews, and each item keeps a separate checked flag per group.
 * The manager passes the device's current settings to mgrGetMmiList, which stores each reported
 * bean in keys and checks the matching item. A click or a restore then edits that bean's mmi code,
 * marks its slot in indexChanged and sends every marked slot. mgrSetMmi counts successful writes
 * and clears the marks once every sent slot has succeeded.
 */
package com.dallelor.smartwear.ui.realsil

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.PersonalizationAdapter
import com.dallelor.smartwear.bean.BlueUIBean
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bean.RealsilKeySetBean
import com.dallelor.smartwear.bluetooth.realsil.KeySettingManager
import com.dallelor.smartwear.ui.BaseActivity
import com.dallelor.smartwear.utils.SpaceItemDecoration
import com.dallelor.smartwear.utils.checkDevType
import com.dallelor.smartwear.utils.showToastShort

class KeySetActivity :BaseActivity(),View.OnClickListener,KeySettingManager.ManagerListener {

    /**
     * Action items shown by all four groups. A position in this list is the "feature" index that
     * setPackge turns into an mmi code and that getKeyboardSet gets back from a code.
     */
    private val lst = java.util.ArrayList<BlueUIBean>()
    /**
     * adapter, adapter1, adapter2 and adapter3 show groups 1 to 4 of setSingleGroupSelect: left
     * double click, left long press, right double click and right long press.
     */
    private var adapter: PersonalizationAdapter?=null
    private var adapter1: PersonalizationAdapter?=null
    private var adapter2: PersonalizationAdapter?=null
    private var adapter3: PersonalizationAdapter?=null

    /**
     * Position in lst currently checked in each group, -1 until the device reports a setting or
     * the user picks one. Only setSingleGroupSelect updates these.
     */
    private var isCheckedLeft1 = -1
    private var isCheckedLeft2 = -1
    private var isCheckedRight1 = -1
    private var isCheckedRight2 = -1

    /**
     * bud and clickType codes as they arrive in RealsilKeySetBean.
     */
    private val LEFT_EAR = 1 //左耳
    private val RIGHT_EAR = 2 //右耳
    private val DOUBLE_CLICK = 2  //双击
    private val LONG_CLICK = 4 //长按

    /**
     * mmi action codes written to and read from the device. They are compared after masking with
     * 0xff, so values above 0x7f still match.
     */
    private val ANC_MODEL = 0xd1 //听歌降噪切换
    private val SIRI = 0x09      //唤醒siri
    private val PRE_SING = 0x35  //上一首
    private val DOWN_SING = 0x34  //下一首
    private val UP_VOLUME = 0x30
    private val DOWN_VOLUME = 0x31


    /**
     * Device-reported beans by slot: 0 left double click, 1 left long press, 2 right double click,
     * 3 right long press. setPackge edits these in place and setData sends them.
     */
    private val keys = mutableMapOf<Int, RealsilKeySetBean>()
    /**
     * Slots changed since the last fully acknowledged write. It is used as a set, since key and
     * value are always equal.
     */
    private val indexChanged = mutableMapOf<Int, Int>()
    /**
     * Successful write replies since the last setData call.
     */
    private var successCount = 0

    private var keyMgr: KeySettingManager?=null

    /**
     * Result of checkDevType on the intent's device name. 3, 8 and 9 select the shorter action
     * list and its code mapping; any other value selects the default ones.
     */
    var devType=0


    override fun onClick(v: View?) {
        when {
            // Compares the clicked view with the title icons registered in initTitle.
            v==findViewById<ImageView>(R.id.backLeft) -> {
                onBackPressed()
            }
            v==findViewById<ImageView>(R.id.restoreRight) -> {
                restoreDefault()
            }
        }
    }

    private fun initTitle(){
        findViewById<TextView>(R.id.title_left).text= getString(R.string.ui)
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<ImageView>(R.id.restoreRight).setOnClickListener(this)
        findViewById<ImageView>(R.id.restoreRight).visibility=View.VISIBLE
    }

    override fun initBar() {
        initTitle()
        // The activity is both the context and the listener that receives the mgr* callbacks.
        keyMgr= KeySettingManager(this,this)
    }

    override fun onResume() {
        super.onResume()
        // Paired with removeCallback in onPause, so the callback is attached only between resume
        // and pause.
        keyMgr?.addCallback()
    }

    override fun onPause() {
        super.onPause()
        keyMgr?.removeCallback()
    }

    override fun initView() {
        try {
            // 初始化false列表
            initData()
            // The last constructor argument is the group number, matching the type passed to
            // setSingleGroupSelect below.
            adapter = PersonalizationAdapter(this, lst, 1)
            findViewById<RecyclerView>(R.id.left_group).addItemDecoration(SpaceItemDecoration())
            findViewById<RecyclerView>(R.id.left_group).adapter = adapter

            adapter1 = PersonalizationAdapter(this, lst, 2)
            findViewById<RecyclerView>(R.id.left_group2).addItemDecoration(SpaceItemDecoration())
            findViewById<RecyclerView>(R.id.left_group2).adapter = adapter1

            adapter2 = PersonalizationAdapter(this, lst, 3)
            findViewById<RecyclerView>(R.id.right_group).addItemDecoration(SpaceItemDecoration())
            findViewById<RecyclerView>(R.id.right_group).adapter = adapter2

            adapter3 = PersonalizationAdapter(this, lst, 4)
            findViewById<RecyclerView>(R.id.right_group2).addItemDecoration(SpaceItemDecoration())
            findViewById<RecyclerView>(R.id.right_group2).adapter = adapter3



            // Each handler gets the clicked position. It moves the group's check, stores the new
            // code in that group's slot and sends all pending slots at once, so every click starts
            // a write.
            adapter?.onItemClick = {
                setSingleGroupSelect(isCheckedLeft1, lst, it, adapter , 1)
                setPackge(it,0)
                setData()
            }

            adapter1?.onItemClick = {
                setSingleGroupSelect(isCheckedLeft2, lst, it, adapter1, 2)
                setPackge(it,1)
                setData()
            }

            adapter2?.onItemClick = {
                setSingleGroupSelect(isCheckedRight1, lst, it, adapter2, 3)
                setPackge(it,2)
                setData()
            }

            adapter3?.onItemClick = {
                setSingleGroupSelect(isCheckedRight2, lst, it, adapter3, 4)
                setPackge(it,3)
                setData()
            }
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    /**
     * 初始化按键配置列表
     */
    private fun initData(){
        try {
            // devType stays 0 when the activity starts without a "bean" extra, which selects the
            // default action list.
            val bean=intent?.getSerializableExtra("bean")
            if (bean!=null){
                devType=checkDevType((bean as BluetoothBean).name)
            }
            // The array chosen here must line up with the position-to-code tables in setPackge,
            // getKeyboardSet and getDefaultIndex. For example, position 0 maps to SIRI for devType
            // 3 and to ANC_MODEL otherwise.
            val names =if (devType==3||devType==9||devType==8){
                resources.getStringArray(R.array.blue_ui_set_t11c)
            }else{
                resources.getStringArray(R.array.blue_ui_set)
            }
            for (i in names) {
                val bean = BlueUIBean()
                bean.name = i
                lst.add(bean)
            }
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    /**
     * Moves the checked mark of one button group to a new item
     *
     * @param isCheckedPos previously checked item of the group, -1 if none
     * @param lst
     * @param position newly checked item
     * @param adapter
     * @param type group: 1 left double click, 2 left long press, 3 right double click, 4 right long press
     */
    private fun setSingleGroupSelect(
        isCheckedPos: Int,
        lst: MutableList<BlueUIBean>,
        position: Int,
        adapter: PersonalizationAdapter?,
        type: Int
    ) {
        try {
            // Clears the old flag first so that one item per group stays checked. -1 means there
            // is nothing to clear.
            if (isCheckedPos != -1) {
                val bean = lst[isCheckedPos]
                when (type) {
                    1 -> {
                        bean.setLeftIsChecked1(false)
                    }
                    2 -> {
                        bean.setLeftIsChecked2(false)
                    }
                    3 -> {
                        bean.setRightIsChecked1(false)
                    }
                    4 -> {
                        bean.setRightIsChecked2(false)
                    }
                }
            }
            //设置选中的项目
            val bean = lst[position]
            // The field is written here by type, because isCheckedPos is only a copy of the
            // field's value. A position outside lst throws here, and the exception is caught
            // below.
            when (type) {
                1 -> {
                    bean.setLeftIsChecked1(true)
                    isCheckedLeft1 = position
                }
                2 -> {
                    bean.setLeftIsChecked2(true)
                    isCheckedLeft2 = position
                }
                3 -> {
                    bean.setRightIsChecked1(true)
                    isCheckedRight1 = position
                }
                4 -> {
                    bean.setRightIsChecked2(true)
                    isCheckedRight2 = position
                }
            }
            // Only the given group's adapter is refreshed, since the other groups share lst but
            // read different flags. The refresh is posted to the UI thread because the callers
            // include the manager callbacks.
            runOnUiThread { adapter?.notifyDataSetChanged() }
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    /**
     * Sends the changed key settings to the device
     */
    private fun setData() {
        try {
            // Reset before sending, so that mgrSetMmi counts only replies to this batch.
            successCount = 0
            // With nothing marked, success is reported at once and nothing is sent.
            if (indexChanged.isEmpty()) {
                showToastShort(this,getString(R.string.set_success))
                return
            }
            // Slots the device never reported have no bean and are skipped, but they stay marked.
            for ((key) in indexChanged) {
                val bean = keys[key] ?: continue
                keyMgr?.setKeyMmiMap(bean)
            }

        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }

    }

    /**
     * feature is the clicked position in lst and index is the slot from 0 to 3. Example: on a
     * default device feature 2 gives PRE_SING, while for devType 3 it gives DOWN_SING.
     */
    private fun setPackge(feature:Int,index:Int){
        try {
            val value=when(feature){
                0-> if(devType==3||devType==9||devType==8) SIRI else ANC_MODEL
                1-> if(devType==3||devType==9||devType==8) PRE_SING else SIRI
                2-> if(devType==3||devType==9||devType==8) DOWN_SING else PRE_SING
                3-> if(devType==3||devType==9||devType==8) UP_VOLUME else DOWN_SING
                4-> if(devType==3||devType==9||devType==8) DOWN_VOLUME else UP_VOLUME
                // Position 5 exists only in the default list, so it gives DOWN_VOLUME for every
                // devType.
                5-> DOWN_VOLUME
                else ->-1
            }
            // An unknown position gives -1, which is stored as the byte 0xFF. The code is written
            // only if the device has already reported this slot, but the slot is marked either
            // way.
            keys[index]?.mmi=value.toByte()
            // Marking a slot that is already marked changes nothing, so repeated clicks keep a
            // single entry.
            if (!indexChanged.containsKey(index)) {
                indexChanged[index] = index
            }
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }

    }

    /**
     * 获取获取到的数据并刷新
     */
    private fun getKeyboardSet(data: List<RealsilKeySetBean>) {
        try {
            for (bean in data){
                // Each reported entry names a button by bud and clickType and carries that
                // button's current action code.
                val bud= bean.bud.toInt()
                val clickType= bean.clickType.toInt()
                // Masking turns the signed byte into an unsigned value. For example, 0xd1 arrives
                // as -47 and becomes 209, which equals ANC_MODEL.
                val mmi= bean.mmi.toInt() and 0xff
                // Inverse of setPackge: the code becomes a position in the list that devType
                // selected. For example, PRE_SING is position 1 for devType 3, 8 or 9 and position
                // 2 otherwise.
                val mmiIndex=when(mmi){
                    ANC_MODEL-> if (devType==3||devType==9||devType==8) 0 else 0
                    SIRI-> if (devType==3||devType==9||devType==8) 0 else 1
                    PRE_SING-> if (devType==3||devType==9||devType==8) 1 else 2
                    DOWN_SING-> if (devType==3||devType==9||devType==8) 2 else 3
                    UP_VOLUME-> if (devType==3||devType==9||devType==8) 3 else 4
                    DOWN_VOLUME-> if (devType==3||devType==9||devType==8) 4 else 5
                    else -> -1
                }
                // entries matching no known button are not stored
                var keyIndex = -1
                // Only the four bud and clickType pairs update a group; any other pair leaves
                // keyIndex at -1.
                when(bud){
                    LEFT_EAR->{
                        when(clickType){
                            DOUBLE_CLICK->{
                                setSingleGroupSelect(isCheckedLeft1, lst, mmiIndex, adapter , 1)
                                keyIndex=0
                            }
                            LONG_CLICK->{
                                setSingleGroupSelect(isCheckedLeft2, lst, mmiIndex, adapter1 , 2)
                                keyIndex=1
                            }
                        }
                    }
                    RIGHT_EAR->{
                        when(clickType){
                            DOUBLE_CLICK->{
                                setSingleGroupSelect(isCheckedRight1, lst, mmiIndex, adapter2 , 3)
                                keyIndex=2
                            }
                            LONG_CLICK->{
                                setSingleGroupSelect(isCheckedRight2, lst, mmiIndex, adapter3 , 4)
                                keyIndex=3
                            }
                        }
                    }
                }
                // Storing the bean lets setPackge edit it later and setData send it back with the
                // same bud and clickType.
                if (keyIndex >= 0) keys[keyIndex]=bean
            }
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    /**
     * 恢复默认设置
     */
    private fun restoreDefault() {
        try {
            // Checks the preset position in each group, then writes the matching codes and sends
            // all four slots in one batch.
            setSingleGroupSelect(isCheckedLeft1, lst, getDefaultIndex(1), adapter, 1)
            setSingleGroupSelect(isCheckedLeft2, lst, getDefaultIndex(2), adapter1, 2)
            setSingleGroupSelect(isCheckedRight1, lst, getDefaultIndex(3), adapter2, 3)
            setSingleGroupSelect(isCheckedRight2, lst, getDefaultIndex(4), adapter3, 4)
            setPackge(getDefaultIndex(1),0)
            setPackge(getDefaultIndex(2),1)
            setPackge(getDefaultIndex(3),2)
            setPackge(getDefaultIndex(4),3)
            setData()
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    /**
     * 预设初始值形象
     */
    private fun getDefaultIndex(value:Int):Int{
        // Returns a position in lst for group 1 to 4. Example: with the default list group 1 gets
        // 2 (PRE_SING) and group 4 gets 0 (ANC_MODEL); for devType 3, 8 or 9 group 2 gets 4
        // (DOWN_VOLUME).
        return when(value){
            //左耳双击
            1-> if (devType==3||devType==9||devType==8) 0 else 2
            //左耳长按
            2-> if (devType==3||devType==9||devType==8) 4 else 1
            //右耳双击
            3-> if (devType==3||devType==9||devType==8) 2 else 3
            //右耳长按
            4->if (devType==3||devType==9||devType==8) 3 else 0
            //默认
            else -> 0
        }
    }


    override fun addView(): Int {
        return R.layout.activity_key_setting
    }

    override fun mgrStatePrepared() {

    }

    override fun mgrDisConnected() {
        // Opens MainActivity when the manager reports a disconnect.
        startActivity(Intent(this,MainActivity::class.java))
    }

    override fun mgrGetMmiList(list: List<RealsilKeySetBean>) {
        getKeyboardSet(list)
    }

    /**
     * 收到配置返回值
     */
    override fun mgrSetMmi(isSuccess: Boolean) {
        try {
            if (isSuccess){
                // Counts replies toward the batch that the last setData sent.
                successCount++
                // Only buttons the device reported were written by setData.
                if (successCount == indexChanged.keys.count { keys[it] != null }) {
                    runOnUiThread {
                        indexChanged.clear()
                    }

                }
            }else{
                // A failed write changes nothing here. successCount then stays below the total,
                // the marks remain, and the next setData sends those slots again.
                runOnUiThread {
                }
            }
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
    }
}
