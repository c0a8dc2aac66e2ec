/*
 * Lists the ANC loop modes and, for device types 2 and 5, a touch-tone switch, and syncs both with
 * the headset. The device type is read once at creation and picks the manager: ANCGaiaManager for
 * types 1 and 6, LorvevelANCMgr for 2 and 5. Service messages arrive in handleMessageFromService,
 * which forwards raw packets to that manager; it calls back here to update the list or switch, and
 * to send bytes through the service. State is queried on resume, on service connection and on GAIA
 * ready; every request is dropped unless the service is connected and GAIA is ready.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.AncModelAdapter
import com.dallelor.smartwear.bluetooth.ANCGaiaManager
import com.dallelor.smartwear.bluetooth.ANCGaiaManager.Information
import com.dallelor.smartwear.bluetooth.DevType
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.bluetooth.lorvevel.LorvevelANCMgr
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.getDevType
import com.dallelor.smartwear.utils.setStatusbarTrance
import com.dallelor.smartwear.utils.showToastShort

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ANCModeSwitchActivity : ServiceActivity(), ANCGaiaManager.MainGaiaManagerListener,
    View.OnClickListener, LorvevelANCMgr.SendListener, LorvevelANCMgr.HandleCallBackListener {
    private lateinit var context: Context
    private var adapter:  AncModelAdapter?=null
    /**
     * Last tapped row, -1 before any tap; SET_ANC_LOOP reads it as its one-byte payload, so it is
     * set before the request is sent.
     */
    private var currentLoop = -1
    /**
     * Raised just before the switch is changed from device data, so the listener skips that one
     * callback instead of sending SET_TOUCH_TONE back.
     */
    private var isCode = false
    private var mGaiaManager: ANCGaiaManager? = null
    private var lorvevelManager: LorvevelANCMgr? = null
    /**
     * Set once in onCreate; types other than 1, 2, 5 and 6 create no manager and send no requests.
     */
    private var devType : Int = DevType.unknown
    /**
     * For types 2 and 5 the touch-tone query goes out 500 ms after the loop query on a one-shot
     * Timer thread, which cancels itself after firing, so the two requests are not sent back to
     * back.
     */
    private fun getGAIAFeatures(){
        when(devType) {
            1 -> managerAncEvent(Information.GET_ANC_LOOP)
            2 -> {
                managerLorvevelEvent(LorvevelANCMgr.GET_LOOP,-1)
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        managerLorvevelEvent(LorvevelANCMgr.GET_TOUCH_TONE,-1)
                        timer.cancel()
                    }
                }, 500L)
            }
            5 -> {
                managerLorvevelEvent(LorvevelANCMgr.GET_LOOP,-1)
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        managerLorvevelEvent(LorvevelANCMgr.GET_TOUCH_TONE,-1)
                        timer.cancel()
                    }
                }, 500L)
            }
            6 -> managerAncEvent(Information.GET_ANC_LOOP)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_a_n_c_mode_switch)
        setStatusbarTrance(window, false)
        context=this
        // Blocks the main thread until the device-type flow emits its first value, so devType is
        // known before initListView decides on the footer.
        runBlocking {
            devType=getDevType(applicationContext).first()
        }
        initTitle()
        initListView()

    }
    override fun onResume() {
        super.onResume()
        try{

            getGAIAFeatures()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        try{
            // only the back button uses this listener
            onBackPressed()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
    private fun initTitle(){
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.title_left).text=getString(R.string.anc)
    }
    private fun initListView(){
        // Adapter positions double as the loop values sent to and read from the device, so the
        // array order must match the device's numbering.
        val mItem = this.resources.getStringArray(R.array.anc_loop)
        val mItemDis = this.resources.getStringArray(R.array.anc_loop_dis)
        adapter = AncModelAdapter(context, mItem,mItemDis)
        findViewById<ListView>(R.id.ancListView).adapter=adapter
        if (devType== 2 || devType==5) {
            val view = LayoutInflater.from(this).inflate(R.layout.anc_mode_bottom_item, null)
            findViewById<ListView>(R.id.ancListView).addFooterView(view)
            initSwitch()
        }
        // Tapping a row stores its position and sends it as the new loop; the device's replies
        // later move the selection through setSelected.
        adapter?.onItemClickListener = { position: Int ->
            currentLoop=position
            when(devType) {
                1 -> managerAncEvent(Information.SET_ANC_LOOP)
                2 -> managerLorvevelEvent(LorvevelANCMgr.SET_LOOP,position)
                5 -> managerLorvevelEvent(LorvevelANCMgr.SET_LOOP,position)
                6-> managerAncEvent(Information.SET_ANC_LOOP)
            }
        }

    }
    private fun initSwitch(){
        findViewById<Switch>(R.id.touchSelected).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // ignore the change made when syncing the state from the device
                if (isCode){
                    isCode=false
                    return
                }
                // The payload byte is 1 for on and 0 for off, carried in managerLorvevelEvent's
                // position argument.
                managerLorvevelEvent(LorvevelANCMgr.SET_TOUCH_TONE,if (isChecked) 1 else 0)
            }
        })
    }
    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            GaiaLinkService.MESSAGE_CONNECTION_STATE->{
                when (msg.obj ) {
                    // msg.obj is compared as an object, so this matches only a boxed Int 0;
                    // MainActivity is then started.
                    0->startActivity(Intent(this,MainActivity::class.java))
                }
            }
            GaiaLinkService.MESSAGE_GAIA_READY->{
                getGAIAFeatures()
                e("GAIA_READY","Handle a message from BLE service: " + "GAIA_READY")
            }
            GaiaLinkService.MESSAGE_GAIA_PACKET->{
                // Raw packets go to whichever manager exists for the device type; with no manager
                // they are dropped.
                mGaiaManager?.onReceiveGAIAPacket(msg.obj as ByteArray)
            }
            GaiaLinkService.MESSAGE_BOND_STATE->{
                when(msg.obj as Int) {
                    BluetoothDevice.BOND_BONDING ->  displayLongToast("Device is BONDING")
                    BluetoothDevice.BOND_BONDED -> displayLongToast("Device is BONDED")
                    else -> displayLongToast("Device is BOND NONE")
                }
            }
            GaiaLinkService.MESSAGE_LORVEVEL_PACKET->{
                lorvevelManager?.onReceiveData(msg.obj as ByteArray)
            }
        }
    }

    override fun connectFailed() {

    }

    override fun onServiceConnected() {
        // Each branch creates its manager before querying, since getGAIAFeatures sends through the
        // manager and does nothing while it is null.
        when(devType){
            2, 5 -> {
                lorvevelManager= LorvevelANCMgr(this,this)
                getGAIAFeatures()
            }
            1 -> {
                mGaiaManager = ANCGaiaManager(this, if (getTransport()==1) 1 else 0,devType)
                getGAIAFeatures()
            }
            6 -> {
                mGaiaManager = ANCGaiaManager(this, if (getTransport()==1) 1 else 0,devType)
                getGAIAFeatures()
            }
            else ->  getGAIAFeatures()
        }
    }

    override fun onServiceDisconnected() {

    }

    override fun getFirmwareVersion(data: ByteArray?) {

    }

    override fun getConfigVersion(data: ByteArray?) {

    }

    override fun getTemp(data: ByteArray?) {

    }

    override fun onGetANCModel(data: ByteArray?) {
    }

    override fun onGetANCGainValue(data: ByteArray?) {

    }

    override fun onChargerConnected(isConnected: Boolean) {

    }

    override fun setANCGainValue(data: ByteArray?) {

    }

    override fun setANCModel(data: ByteArray?) {

    }

    override fun onGetKeyboardSet(data: ByteArray?) {

    }

    override fun writeANCGainValue(data: ByteArray?) {

    }

    override fun setMuteFF(data: ByteArray?) {

    }

    override fun setMuteFB(data: ByteArray?) {

    }

    override fun sendGAIAPacket(packet: ByteArray?): Boolean {
        // True only when the service exists and accepted the packet; a null service counts as
        // failure.
        if (mService?.sendGAIAPacket(packet) == true) { return true
        }
        return false
    }

    override fun setANCLoop(packet: GaiaPacket) {
        // A nonzero status means the set was rejected, so the loop is read again to move the list
        // back to the device's mode, and a toast reports it.
        if (packet.status!=0) {
            managerAncEvent(Information.GET_ANC_LOOP)
            showToastShort(context,getString(R.string.set_loop_failed))
        }
    }

    override fun getANCLoop(data: ByteArray) {
        // The mode is the payload's last byte, e.g. a payload ending in 0x02 selects row 2.
        val position=data[data.size-1]
        adapter?.setSelected(position.toInt())
    }
    private fun managerAncEvent(information: Int){
        // Drops the request silently unless connected and GAIA-ready; the GAIA_READY message calls
        // getGAIAFeatures again, so the first query is repeated once ready.
        if (mService?.connectionState!=BluetoothProfile.STATE_CONNECTED || mService?.isGaiaReady()!=true) return
        when(information){

            Information.GET_ANC_LOOP-> { mGaiaManager?.ancLoopHandler(Information.GET_ANC_LOOP,null) }
            // The tapped position is narrowed to one byte, e.g. row 3 sends 0x03.
            Information.SET_ANC_LOOP->{  mGaiaManager?.ancLoopHandler(Information.SET_ANC_LOOP,byteArrayOf(currentLoop.toByte()) ) }
        }
    }

    override fun sendLorvevelData(data: ByteArray?): Boolean {
        // Lorvevel data goes out through the same service send method as GAIA packets.
        if (mService?.sendGAIAPacket(data)==true) {
            return true
        }
        return false
    }

    override fun getANCLoopLorvevel(payload: ByteArray, state: Int) {
        // Only state 0 carries a usable payload, whose first byte is the loop position.
        if (state!= 0)
            return
        try{
            val position=payload[0]
            adapter?.setSelected(position.toInt())
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun setANCLoopLorvevel( state: Int) {
        // Unlike the getters, state 0 here means the set succeeded and needs nothing more; any
        // other state re-reads the loop so the list shows the device's actual mode.
        if (state== 0)
            return
        managerLorvevelEvent(LorvevelANCMgr.GET_LOOP,-1)
    }

    override fun setTouchToneLorvevel( state: Int) {
        // As for the loop: a nonzero state re-reads the touch tone so the switch returns to the
        // device's value.
        if (state== 0)
            return
        managerLorvevelEvent(LorvevelANCMgr.GET_TOUCH_TONE,-1)
    }

    override fun getTouchToneLorvevel(payload: ByteArray, state: Int) {
        if (state!= 0)
            return
        try{
            val flag=payload[0]
            // The switch is changed only when it differs from the device value, because only the
            // listener clears isCode and an unchanged switch fires no callback; setting isCode
            // then would swallow the user's next toggle.
            if(findViewById<Switch>(R.id.touchSelected).isChecked!=(flag!=(0).toByte())) {
                isCode=true
                findViewById<Switch>(R.id.touchSelected).isChecked  = flag.toInt()!=0
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    private fun managerLorvevelEvent(info: Int,position: Int){
        try{
            // Same connected-and-ready check as managerAncEvent; exceptions from the manager are
            // printed and swallowed.
            if (mService?.connectionState!=BluetoothProfile.STATE_CONNECTED || mService?.isGaiaReady()!=true) return
            when(info){
                LorvevelANCMgr.GET_LOOP-> lorvevelManager?.sendLorvevelRequest(LorvevelANCMgr.GET_LOOP)
                LorvevelANCMgr.SET_LOOP-> lorvevelManager?.sendLorvevelRequest(LorvevelANCMgr.SET_LOOP, byteArrayOf(position.toByte()) )
                LorvevelANCMgr.SET_TOUCH_TONE-> lorvevelManager?.sendLorvevelRequest(LorvevelANCMgr.SET_TOUCH_TONE, byteArrayOf(position.toByte()) )
                LorvevelANCMgr.GET_TOUCH_TONE-> lorvevelManager?.sendLorvevelRequest(LorvevelANCMgr.GET_TOUCH_TONE)
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
}
