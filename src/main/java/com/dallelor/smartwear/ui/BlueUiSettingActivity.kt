/*
 * Lets the user pick the action for four earbud gestures and keeps those choices in step with the
 * connected headset. onCreate reads the device type once. onServiceConnected then builds the key
 * manager for that type, and getGAIAFeatures asks the headset for its current mapping. The reply
 * comes back through onGetKeyboardSet, keyGetLorvevel or getKeyConfigResultCallback, and each one
 * marks rows in four lists that share a single list of BlueUIBean rows. A row click stores the
 * choice in the byte array for that device type, and setUISetting sends the whole array back.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.PersonalizationAdapter
import com.dallelor.smartwear.bean.BlueUIBean
import com.dallelor.smartwear.bluetooth.DevType
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.bluetooth.KeysetGaiaManager
import com.dallelor.smartwear.bluetooth.lorvevel.LorvevelKeyMgr
import com.dallelor.smartwear.bluetooth.t7p.T7PKeyConfigSetMgr
import com.dallelor.smartwear.utils.DigitalTrans
import com.dallelor.smartwear.utils.SpaceItemDecoration
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.getDevType
import com.dallelor.smartwear.utils.setStatusbarTrance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Acts as listener and sender for the GAIA key manager, the Lorvevel manager and the T7P manager.
 * Whichever manager onServiceConnected creates reports results here and sends its bytes through
 * this activity's service.
 */
class BlueUiSettingActivity :
    ServiceActivity(), View.OnClickListener, LorvevelKeyMgr.HandleCallBackListener,
    KeysetGaiaManager.KeyManagerListener, LorvevelKeyMgr.SendListener,
    T7PKeyConfigSetMgr.HandleCallBackListener, T7PKeyConfigSetMgr.SendListener {

    /**
     * Codes passed to setPackge. The feature codes 0 to 5 are also row positions in lst, which is
     * how restoreDefault uses them.
     */
    private var LEFT_EAR = 0
    private val RIGHT_EAR = 1
    private var SINGLE_CLICK = 0
    private val DOUBLE_CLICK = 1
    private val LONG_CLICK = 2
    private var ANC_MODEL = 0
    private val SIRI = 1
    private val PRE_SING = 2
    private val DOWN_SING = 3
    private val UP_VOLUME = 4
    private val DOWN_VOLUME = 5

    private val lst: MutableList<BlueUIBean> = ArrayList()
    private var adapter: PersonalizationAdapter? = null
    private var adapter1: PersonalizationAdapter? = null
    private var adapter2: PersonalizationAdapter? = null
    private var adapter3: PersonalizationAdapter? = null
    /**
     * Row index currently checked in each of the four groups, or -1 before any row is checked.
     * setSingleGroupSelect clears the old row and stores the new index here.
     */
    private var isCheckedLeft1 = -1
    private var isCheckedLeft2 = -1
    private var isCheckedRight1 = -1
    private var isCheckedRight2 = -1
    /**
     * Outgoing key bytes for each device family. keys is used for devType 1, lorvevelKeys for 2
     * and 5, t11PKeys for 6 and t7PKeys for 10. Each array is always sent whole, so untouched
     * slots keep the value last received or set.
     */
    private val keys = ByteArray(4)
    private val lorvevelKeys = ByteArray(6)
    private val t11PKeys = ByteArray(8)
    private val t7PKeys = ByteArray(8)

    /**
     * Slot indices into lorvevelKeys. keyGetLorvevel uses them to work out the ear and the gesture
     * from a payload index.
     */
    private val leftTap = 1
    private val rightDouble = 2
    private val leftDouble = 3
    private val rightPress = 4
    private val leftPress = 5
    private var lorvevelManager: LorvevelKeyMgr? = null

    private var mGaiaManager: KeysetGaiaManager? = null
    private var devType = DevType.unknown
    private var t7PKeyConfigSetMgr: T7PKeyConfigSetMgr? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_key_setting)
        val window = window
        setStatusbarTrance(window, false)
        // runBlocking waits for the stored device type before the views are built, because the
        // click handlers and every later branch switch on devType.
        runBlocking {
            devType = applicationContext.getDevType().first()
        }
        initView()
        initTitle()
    }

    override fun onClick(v: View?) {
        if (v == findViewById<ImageView>(R.id.backLeft)) {
            onBackPressed()
        } else if (v == findViewById<ImageView>(R.id.restoreRight)) {
            restoreDefault()
        }
    }


    /**
     * Asks for the current mapping each time the screen comes back to the front.
     */
    override fun onResume() {
        super.onResume()
        getGAIAFeatures()
    }

    private fun getGAIAFeatures() {
        // A request goes out only when the service exists, connectionState equals 2 and GAIA is
        // ready. Other device types, or a missing manager, send nothing. The answer arrives later
        // through the manager's callback.
        if (mService != null && mService.connectionState == 2 && mService.isGaiaReady) {
            when (devType) {
                1 -> {
                    mGaiaManager?.getUISetting()
                }
                2, 5 -> {
                    if (lorvevelManager == null) return
                    lorvevelManager!!.sendLorvevelRequest(LorvevelKeyMgr.GET_KEY)
                }
                6->{
                    mGaiaManager?.getUISetting()
                }
                10->{
                    if (t7PKeyConfigSetMgr == null) return
                    t7PKeyConfigSetMgr!!.sendLorvevelRequest(T7PKeyConfigSetMgr.Information.GET_KEY_CONFIG)
                }
            }
        }
    }

    private fun initTitle() {
        (findViewById<TextView>(R.id.title_left)).text = getString(R.string.ui)
        (findViewById<ImageView>(R.id.backLeft)).setOnClickListener(this)
        (findViewById<ImageView>(R.id.restoreRight)).setOnClickListener(this)
        (findViewById<ImageView>(R.id.restoreRight)).visibility = View.VISIBLE
    }

    private fun initView() {
        try {
            initData()
            // All four adapters share lst. The last constructor argument matches the type later
            // passed to setSingleGroupSelect, which picks which checked flag on BlueUIBean the
            // group uses.
            adapter = PersonalizationAdapter(this, lst, 1)
            (findViewById<RecyclerView>(R.id.left_group)).adapter = adapter
            (findViewById<RecyclerView>(R.id.left_group)).addItemDecoration(
                SpaceItemDecoration()
            )
            adapter1 = PersonalizationAdapter(this, lst, 2)
            (findViewById<RecyclerView>(R.id.left_group2)).adapter = adapter1
            (findViewById<RecyclerView>(R.id.left_group2)).addItemDecoration(
                SpaceItemDecoration()
            )
            adapter2 = PersonalizationAdapter(this, lst, 3)
            (findViewById<RecyclerView>(R.id.right_group)).adapter = adapter2
            (findViewById<RecyclerView>(R.id.right_group)).addItemDecoration(
                SpaceItemDecoration()
            )
            adapter3 = PersonalizationAdapter(this, lst, 4)
            (findViewById<RecyclerView>(R.id.right_group2)).adapter = adapter3
            (findViewById<RecyclerView>(R.id.right_group2)).addItemDecoration(
                SpaceItemDecoration()
            )
            // Each row click first moves the check mark, then writes the choice into this group's
            // slot for the current device type, then sends the full array. For example, on devType
            // 6, clicking row 2 stores 3 in t11PKeys[0].
            adapter?.onItemClick = { pos ->
                setSingleGroupSelect(isCheckedLeft1, lst, pos, adapter, 1)
                when (devType) {
                    1 -> {
                        // Left ear, double click and row 2 pack to 0x00 or 0x10 or 0x02, which is
                        // 0x12.
                        keys[0] = setPackge(LEFT_EAR, DOUBLE_CLICK, pos)
                    }
                    2,5->{
                        // Lorvevel slots hold the manager's feature byte, not the position. With no
                        // manager, getFeature returns 0x94.
                        lorvevelKeys[leftDouble] = getFeature(pos)
                    }
                    6->{
                        t11PKeys[0] = (pos + 1).toByte()
                    }
                    10->{
                        t7PKeys[0]=(pos+1).toByte()
                    }
                }
                setUISetting()
            }
            adapter1?.onItemClick = { pos ->
                setSingleGroupSelect(isCheckedLeft2, lst, pos, adapter1, 2)
                when (devType) {
                    1 -> {
                        keys[1] = setPackge(LEFT_EAR, LONG_CLICK, pos)
                    }
                    2,5->{
                        lorvevelKeys[leftPress] = getFeature(pos)
                    }
                    6->{
                        t11PKeys[1] = (pos + 1).toByte()
                    }
                    10->{
                        t7PKeys[1]=(pos+1).toByte()
                    }
                }
                setUISetting()
            }
            adapter2?.onItemClick = { pos ->
                setSingleGroupSelect(isCheckedRight1, lst, pos, adapter2, 3)
                when (devType) {
                    1 -> {
                        // Right ear, double click and row 1 pack to 0x80 or 0x10 or 0x01, which is
                        // 0x91.
                        keys[2] = setPackge(RIGHT_EAR, DOUBLE_CLICK, pos)
                    }
                    2,5->{
                        lorvevelKeys[rightDouble] = getFeature(pos)
                    }
                    6->{
                        t11PKeys[4] = (pos + 1).toByte()
                    }
                    10->{
                        t7PKeys[4]=(pos+1).toByte()
                    }
                }
                setUISetting()
            }
            adapter3?.onItemClick = { pos ->
                setSingleGroupSelect(isCheckedRight2, lst, pos, adapter3, 4)
                when (devType) {
                    1 -> {
                        keys[3] = setPackge(RIGHT_EAR, LONG_CLICK, pos)
                    }
                    2,5->{
                        lorvevelKeys[rightPress] = getFeature(pos)
                    }
                    6->{
                        t11PKeys[5] = (pos + 1).toByte()
                    }
                    10->{
                        t7PKeys[5]=(pos+1).toByte()
                    }
                }
                setUISetting()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private var rightTap = 0

    /**
     * Adds one BlueUIBean per string in blue_ui_set, in array order, so a row index is a position
     * in that resource array.
     */
    private fun initData() {
        resources.getStringArray(R.array.blue_ui_set).forEach {
            val blue = BlueUIBean()
            blue.name = it
            lst.add(blue)
        }
    }

    /**
     * Clears the flag of the previously checked row, sets the flag on position for the group named
     * by type, and records position in that group's field. isCheckedPos is passed by value, so
     * callers hand in the current field. A position out of range throws after the old flag was
     * cleared; that leaves no row checked and the field unchanged. Only the adapter passed in is
     * refreshed.
     */
    private fun setSingleGroupSelect(
        isCheckedPos: Int,
        lst: List<BlueUIBean>,
        position: Int,
        adapter: PersonalizationAdapter?,
        type: Int
    ) {
        try {
            if (isCheckedPos != -1) {
                val lstBlueUIBean = lst[isCheckedPos]
                when (type) {
                    1 -> {
                        lstBlueUIBean.isLeftIsChecked1 = false
                    }
                    2 -> {
                        lstBlueUIBean.isLeftIsChecked2 = false
                    }
                    3 -> {
                        lstBlueUIBean.isRightIsChecked1 = false
                    }
                    4 -> {
                        lstBlueUIBean.isRightIsChecked2 = false

                    }
                }

            }
            val lstBlueUIBean = lst[position]
            when (type) {
                1 -> {
                    lstBlueUIBean.isLeftIsChecked1 = true
                    isCheckedLeft1 = position
                }
                2 -> {
                    lstBlueUIBean.isLeftIsChecked2 = true
                    isCheckedLeft2 = position
                }
                3 -> {
                    lstBlueUIBean.isRightIsChecked1 = true
                    isCheckedRight1 = position
                }
                4 -> {
                    lstBlueUIBean.isRightIsChecked2 = true
                    isCheckedRight2 = position
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the entire array for the current device type. Device types without a branch send
     * nothing.
     */
    private fun setUISetting() {
        try {
            when (devType) {
                1 -> {
                    mGaiaManager?.setUISetting(keys)

                }
                2, 5 -> {
                    // Slots 0 and 1 are set to 0x0A before every send, so values received in them
                    // are never sent back.
                    lorvevelKeys[0] = 0x0A
                    lorvevelKeys[1] = 0x0A
                    lorvevelManager?.sendLorvevelRequest(LorvevelKeyMgr.SET_KEY, lorvevelKeys)
                }
                6->{
                    mGaiaManager?.setUISetting(t11PKeys)
                }
                10->{
                    // Slots 2, 3, 6 and 7 have no group on this screen and are always sent as
                    // zero.
                    t7PKeys[2] = 0
                    t7PKeys[3] =0
                    t7PKeys[6] = 0
                    t7PKeys[7] =0
                    t7PKeyConfigSetMgr?.sendLorvevelRequest(T7PKeyConfigSetMgr.Information.SET_KEY_CONFIG,t7PKeys)
                }
            }
            e("选择情况", DigitalTrans.bytesToHexString(t11PKeys))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Packs one gesture into a byte. Bit 7 is the ear (0x80 for right), bits 4 to 6 are the touch
     * type (0x10 double, 0x20 long) and the low nibble is the feature. For example, right ear,
     * long press and DOWN_VOLUME give 0x80 or 0x20 or 0x05, which is 0xA5. A feature outside 0 to
     * 5 matches no branch and leaves the low nibble zero, the same as ANC_MODEL. t10GetKeySet
     * undoes this packing.
     */
    private fun setPackge(ear: Int, touchType: Int, feature: Int): Byte {
        var keyContorlByte: Byte = 0x00

        when (ear) {
            LEFT_EAR -> {
                keyContorlByte = (keyContorlByte.toInt() or 0x00).toByte()
            }
            RIGHT_EAR -> {
                keyContorlByte = (keyContorlByte.toInt() or 0x80).toByte()
            }
        }
        when (touchType) {
            SINGLE_CLICK -> {
                keyContorlByte = (keyContorlByte.toInt() or 0x00).toByte()
            }
            DOUBLE_CLICK -> {
                keyContorlByte = (keyContorlByte.toInt() or 0x10).toByte()
            }
            LONG_CLICK -> {
                keyContorlByte = (keyContorlByte.toInt() or 0x20).toByte()
            }
        }
        when (feature) {
            ANC_MODEL -> {
                keyContorlByte = (keyContorlByte.toInt() or 0x00).toByte()
            }
            SIRI -> {
                keyContorlByte = (keyContorlByte.toInt() or 0x01).toByte()
            }
            PRE_SING -> {
                keyContorlByte = (keyContorlByte.toInt() or 0x02).toByte()
            }
            DOWN_SING -> {
                keyContorlByte = (keyContorlByte.toInt() or 0x03).toByte()
            }
            UP_VOLUME -> {
                keyContorlByte = (keyContorlByte.toInt() or 0x04).toByte()
            }
            DOWN_VOLUME -> {
                keyContorlByte = (keyContorlByte.toInt() or 0x05).toByte()
            }
        }
        return keyContorlByte
    }

    /**
     * The casts on msg.obj throw if the service puts anything other than an Int or a ByteArray in
     * for these codes.
     */
    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            // Repeats the settings request, because an earlier call to getGAIAFeatures sends
            // nothing while GAIA is not ready.
            GaiaLinkService.MESSAGE_GAIA_READY -> {
                getGAIAFeatures()
                e("GAIA_READY", "GAIA_READY")
            }
            GaiaLinkService.MESSAGE_CONNECTION_STATE -> {
                val state = msg.obj as Int
                refreshConnectionState(state, true)
            }
            GaiaLinkService.MESSAGE_GAIA_PACKET -> {
                val buffer = msg.obj as ByteArray
                // onServiceConnected creates at most one of these two managers for the fixed
                // devType, so the ?. calls pass the packet only to the one that exists.
                mGaiaManager?.onReceiveGAIAPacket(buffer)
                t7PKeyConfigSetMgr?.onReceiveData(buffer)
            }
            GaiaLinkService.MESSAGE_LORVEVEL_PACKET -> {
                val bytes = msg.obj as ByteArray
                lorvevelManager?.onReceiveData(bytes)
                val result: String = DigitalTrans.bytesToHexString(bytes)
                e("receive", result)
            }
            GaiaLinkService.MESSAGE_BOND_STATE -> {
                val state = msg.obj as Int
                val name = when (state) {
                    BluetoothDevice.BOND_BONDING -> "BONDING"
                    BluetoothDevice.BOND_BONDED -> "BONDED"
                    else -> "BOND NONE"
                }
                displayLongToast("Device is $name")
            }
        }
    }

    /**
     * A state of 0 opens MainActivity. Every other state, and the notify flag, are ignored.
     */
    private fun refreshConnectionState(state: Int, notify: Boolean) {
        when (state) {
            0 -> {
                startActivity(Intent(this, MainActivity::class.java))
            }
        }
    }

    /**
     * Creates the manager for devType once the service is bound, then requests the current
     * mapping. A transport of 1 is passed as 1 and any other value as 0. Types without a manager
     * reach getGAIAFeatures, which sends nothing for them.
     */
    override fun onServiceConnected() {
        when (devType) {
            1 -> {
                val gaiaTransport = if (getTransport() == 1) 1 else 0
                mGaiaManager = KeysetGaiaManager(this, gaiaTransport, devType)
                getGAIAFeatures()
            }
            2, 5 -> {
                lorvevelManager = LorvevelKeyMgr(this,this)
                getGAIAFeatures()
            }
            6->{
                val gaiaTransport = if (getTransport() == 1) 1 else 0
                mGaiaManager = KeysetGaiaManager(this, gaiaTransport, devType)
                getGAIAFeatures()
            }
            10->{
                t7PKeyConfigSetMgr = T7PKeyConfigSetMgr(this,this)
                getGAIAFeatures()
            }
            else -> {
                getGAIAFeatures()
            }
        }

    }

    override fun onServiceDisconnected() {
    }

    /**
     * Replies are decoded as packed bytes for devType 1 and as per-slot positions for devType 6.
     * Other types ignore them.
     */
    override fun onGetKeyboardSet(data: ByteArray) {
        if (devType == 1) {
            t10GetKeySet(data)
        } else if(devType==6){
            t11PGetKeySet(data)
        }
    }

    /**
     * Each byte is unpacked the way setPackge packs it. For example, 0x92 gives ear 1, click (0x92
     * and 0x70) shr 4 = 1 and feature 2. So the right double-click group checks row 2, and keys[2]
     * is rebuilt as 0x92. Click values other than 1 and 2 are skipped.
     */
    private fun t10GetKeySet(data: ByteArray) {
        try {
            data.forEach {
                val ear = (it.toInt() and 0xFF) shr 7
                val click = (it.toInt() and 0x70) shr 4
                val feature = it.toInt() and 0x0F
                when (ear) {
                    0 -> {
                        when (click) {
                            1 -> {
                                setSingleGroupSelect(isCheckedLeft1, lst, feature, adapter, 1)
                                keys[0] = setPackge(ear, click, feature)
                            }
                            2 -> {
                                setSingleGroupSelect(isCheckedLeft2, lst, feature, adapter1, 2)
                                keys[1] =  setPackge(ear, click, feature)
                            }
                            else -> {
                            }
                        }

                    }
                    1 -> {
                        when (click) {
                            1 -> {
                                setSingleGroupSelect(isCheckedRight1, lst, feature, adapter2, 3)
                                keys[2] =  setPackge(ear, click, feature)
                            }
                            2 -> {
                                setSingleGroupSelect(isCheckedRight2, lst, feature, adapter3, 4)
                                keys[3] = setPackge(ear, click, feature)
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Each slot holds a row position plus one. Every slot is copied into t11PKeys, but only slots
     * 0, 1, 4 and 5 move a check mark; for example, data[4] = 3 checks row 2 in the third group. A
     * zero byte gives position -1, which setSingleGroupSelect's own catch absorbs. A payload
     * longer than eight bytes throws at t11PKeys[i] and ends the loop.
     */
    private fun t11PGetKeySet(data: ByteArray) {
        try {
            data.let {
                for(i in data.indices){
                    val pos=(data[i].toInt() and 0xFF)-1
                    t11PKeys[i] = data[i]
                    when(i){
                        0->{
                            setSingleGroupSelect(isCheckedLeft1, lst, pos, adapter, 1)
                        }
                        1->{
                            setSingleGroupSelect(isCheckedLeft2, lst, pos, adapter1, 2)

                        }
                        4->{
                            setSingleGroupSelect(isCheckedRight1, lst, pos, adapter2, 3)

                        }
                        5->{
                            setSingleGroupSelect(isCheckedRight2, lst, pos, adapter3, 4)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSetKeyboard(cmd: ByteArray?) {

    }

    /**
     * The payload index sets ear and gesture through the slot constants. Indices 3 and 5 are left
     * and 2 and 4 are right; 2 and 3 are double click and 4 and 5 are long press. Indices 0 and 1
     * get click 0 and change nothing. The raw byte is stored in lorvevelKeys unchanged, so the
     * next send repeats the headset's own value.
     */
    override fun keyGetLorvevel(payload: ByteArray?, state: Int) {
        payload?.forEachIndexed { index, item ->
            val ear = if (index == leftTap || index == leftDouble || index == leftPress) 0 else 1
            val click =
                if (index == leftDouble || index == rightDouble)
                    1
                else if (index == leftPress || index == rightPress)
                    2
                else
                    0
            // With no lorvevelManager the position is -1, and setSingleGroupSelect catches the
            // resulting exception.
            val pos = getPositon(item)
                when (ear) {
                    0 -> {
                        when (click) {
                            1 -> {
                                //双击
                                setSingleGroupSelect(isCheckedLeft1, lst, pos, adapter, 1)
                                lorvevelKeys[leftDouble] = item
                            }
                            2 -> {
                                //长按
                                setSingleGroupSelect(isCheckedLeft2, lst, pos, adapter1, 2)
                                lorvevelKeys[leftPress] = item

                            }
                            else -> {
                            }
                        }

                    }
                    1 -> {
                        when (click) {
                            1 -> {
                                //双击
                                setSingleGroupSelect(isCheckedRight1, lst, pos, adapter2, 3)
                                lorvevelKeys[rightDouble] = item
                            }
                            2 -> {
                                //长按
                                setSingleGroupSelect(isCheckedRight2, lst, pos, adapter3, 4)
                                lorvevelKeys[rightPress] = item
                            }
                            else -> {
                            }
                        }
                    }
                }
            e("收到的按键设置",":$ear:$click:$pos")
            }
    }

    override fun connectFailed() {

    }

    override fun keySetLorvevel(state: Int) {

    }

    /**
     * Lorvevel commands go out through the same sendGAIAPacket path as GAIA packets.
     */
    override fun sendLorvevelData(cmd: ByteArray?): Boolean {
        return mService != null && mService.sendGAIAPacket(cmd)
    }

    /**
     * Used by the managers to put a packet on the link. It returns false when there is no service
     * or the service's send fails.
     */
    override fun sendGAIAPacket(packet: ByteArray?): Boolean {
        return if (mService != null && mService.sendGAIAPacket(packet)) {
            true
        } else false
    }

    /**
     * Returns -1 when there is no Lorvevel manager. Otherwise the manager maps the feature byte to
     * a row.
     */
    private fun getPositon(feature: Byte): Int {
        return if (lorvevelManager == null) -1 else lorvevelManager!!.getPosition(feature)
    }

    private fun getFeature(pos: Int): Byte {
        return if (lorvevelManager == null) 0x94.toByte() else lorvevelManager!!.getFeature(pos)
    }

    /**
     * Resets the four groups to rows 2, 1, 3 and 0 and sends them in one call. For devType 1 these
     * pack to 0x12, 0x21, 0x93 and 0xA0; for 6 and 10 the slots get 3, 2, 4 and 1. Other device
     * types still move the check marks but send nothing.
     */
    private fun restoreDefault() {
        try {
            setSingleGroupSelect(isCheckedLeft1, lst, PRE_SING, adapter, 1)
            setSingleGroupSelect(isCheckedLeft2, lst, SIRI, adapter1, 2)
            setSingleGroupSelect(isCheckedRight1, lst, DOWN_SING, adapter2, 3)
            setSingleGroupSelect(isCheckedRight2, lst, ANC_MODEL, adapter3, 4)
            when (devType) {
                1 -> {
                    keys[0] = setPackge(LEFT_EAR, DOUBLE_CLICK, PRE_SING)
                    keys[1] = setPackge(LEFT_EAR, LONG_CLICK, SIRI)
                    keys[2] = setPackge(RIGHT_EAR, DOUBLE_CLICK, DOWN_SING)
                    keys[3] = setPackge(RIGHT_EAR, LONG_CLICK, ANC_MODEL)
                }
                2, 5 -> {
                   lorvevelKeys[leftDouble]=getFeature(PRE_SING)
                   lorvevelKeys[leftPress]=getFeature(SIRI)
                   lorvevelKeys[rightDouble]=getFeature(DOWN_SING)
                   lorvevelKeys[rightPress]=getFeature(ANC_MODEL)
                }
                6->{
                    t11PKeys[0] = (PRE_SING+1).toByte()
                    t11PKeys[1] = (SIRI+1).toByte()
                    t11PKeys[4] = (DOWN_SING+1).toByte()
                    t11PKeys[5] = (ANC_MODEL+1).toByte()
                }
                10->{
                    t7PKeys[0] = (PRE_SING+1).toByte()
                    t7PKeys[1] = (SIRI+1).toByte()
                    t7PKeys[4] = (DOWN_SING+1).toByte()
                    t7PKeys[5] = (ANC_MODEL+1).toByte()
                }
            }
            setUISetting()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the same slot layout as t11PGetKeySet but fills t7PKeys, so the next click sends the
     * headset's values for the other slots. A null payload is ignored.
     */
    override fun getKeyConfigResultCallback(payload: ByteArray?) {
        if (payload != null) {
            try {
                for(i in payload.indices){
                    val pos=(payload[i].toInt() and 0xFF)-1
                    t7PKeys[i] = payload[i]
                    when(i){
                        0->{
                            setSingleGroupSelect(isCheckedLeft1, lst, pos, adapter, 1)
                        }
                        1->{
                            setSingleGroupSelect(isCheckedLeft2, lst, pos, adapter1, 2)

                        }
                        4->{
                            setSingleGroupSelect(isCheckedRight1, lst, pos, adapter2, 3)

                        }
                        5->{
                            setSingleGroupSelect(isCheckedRight2, lst, pos, adapter3, 4)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun setKeyConfigResultCallback(payload: ByteArray?) {

    }
}
