/*
 * A settings screen for reading and changing a connected device's ANC mode, loop, gain, mute flags
 * and version info. Spinners, switches, text fields and buttons store their values in fields and
 * call managerAncEvent. That method checks the bound service before sending each request through
 * ANCGaiaManager. Incoming GAIA packets reach the manager through handleMessageFromService, and
 * the manager answers through the MainGaiaManagerListener callbacks, which fill views and show
 * toasts. The manager only exists after onServiceConnected, so requests made earlier do nothing.
 */
package com.dallelor.smartwear.ui

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText

import androidx.lifecycle.lifecycleScope

import com.google.android.material.textfield.TextInputLayout
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bluetooth.ANCGaiaManager
import com.dallelor.smartwear.bluetooth.ANCGaiaManager.Information
import com.dallelor.smartwear.bluetooth.DevType
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.utils.DigitalTrans
import com.dallelor.smartwear.utils.getDevType
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.showToastShort

import kotlinx.android.synthetic.main.activity_a_n_c_setting.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

class ANCSettingActivity : ServiceActivity(), AdapterView.OnItemSelectedListener, TextWatcher, View.OnClickListener,
    ANCGaiaManager.MainGaiaManagerListener {

	/**
	 * Mirror the two mute switches; managerAncEvent turns each into a one-byte payload, 0xFF when
	 * on and 0x00 when off.
	 */
	private var ffMuteOn = false
	private var fbMuteOn = false

	/**
	 * currentLoop is the loop spinner position, sent as one byte; currentMode is the mode byte
	 * that onItemSelected derives from the main spinner.
	 */
	private var currentLoop = 0
	private var currentMode = 0

	/**
	 * Read once in onCreate and passed to the ANCGaiaManager constructor in onServiceConnected.
	 */
	private var devType = DevType.unknown
	private var mGaiaManager :ANCGaiaManager? = null

	////////  Activity Implements
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_a_n_c_setting)
		context = this
		// Waits for the first value of the getDevType flow, so devType is set before initEvent
		// runs.
		runBlocking {
			devType = applicationContext.getDevType().first()
		}
		initEvent()

	}

	private fun initEvent() {
		// The selection is set before the listener is assigned on the next line.
		spinner.setSelection(0,true)
		spinner.onItemSelectedListener = this
		anc_loop_spinner.setSelection(0,true)
		anc_loop_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
			override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
				// Skip the callback triggered by a selection made from device data
				if (isCodeSet){
					isCodeSet = false
					return
				}
				currentLoop = position
				managerAncEvent(Information.SET_ANC_LOOP)
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {
				
			}

		}
		// All four fields share this activity as TextWatcher; onTextChanged range-checks the text
		// through checkValid.
		left_a_edit.addTextChangedListener(this)
		left_b_edit.addTextChangedListener(this)
		right_a_edit.addTextChangedListener(this)
		right_b_edit.addTextChangedListener(this)
		get_anc_xh.setOnClickListener(this)
		completed.setOnClickListener(this)
		get_mode.setOnClickListener(this)
		get_gain.setOnClickListener(this)
		write_gain.setOnClickListener(this)
		get_cv.setOnClickListener(this)
		get_fv.setOnClickListener(this)
		// writeANCGainValue unchecks these switches in code, which also runs these listeners and
		// sends mute-off.
		ff_mute.setOnCheckedChangeListener { buttonView, isChecked ->
			ffMuteOn = isChecked
			managerAncEvent(Information.MUTE_FF)
		}
		fb_mute.setOnCheckedChangeListener { buttonView, isChecked ->
			fbMuteOn = isChecked
			managerAncEvent(Information.MUTE_FB)
		}
	}

	private fun getGAIAFeatures() {
	}

	override fun onResume() {
		super.onResume()
		getGAIAFeatures()
	}

	////////  Service Callbacks

	override fun handleMessageFromService(msg: Message) {
		msg.apply {
			when (what) {
				// obj is an Int state. 2 is the value managerAncEvent requires before sending, and
				// 0 returns the user to MainActivity.
				GaiaLinkService.MESSAGE_CONNECTION_STATE -> {
					val state = obj as Int
					when (state) {
						2 -> {
							displayLongToast("Device is ${"CONNECTED"}")
						}

						1 -> displayLongToast(
							"Device is ${"CONNECTING"}")
						3 -> displayLongToast(
							"Device is ${"DISCONNECTING"}")
						0 -> {
							displayLongToast("Device is ${"DISCONNECTED"}")
							startActivity(Intent(this@ANCSettingActivity, MainActivity::class.java))
						}
						else -> displayLongToast("Device is ${"UNKNOWN"}")
					}
				}
				GaiaLinkService.MESSAGE_BOND_STATE -> {
					val bondstate = obj as Int
					when (bondstate) {
						BluetoothDevice.BOND_BONDING -> displayLongToast("Device is ${"BONDING"}")
						BluetoothDevice.BOND_BONDED -> displayLongToast("Device is ${"BONDED"}")
						else -> displayLongToast("Device is ${"BOND NONE"}")
					}
				}
				// Raw packet bytes go to the manager, which parses them and calls the listener
				// methods below.
				GaiaLinkService.MESSAGE_GAIA_PACKET -> {
					mGaiaManager?.onReceiveGAIAPacket(obj as ByteArray)
				}
				GaiaLinkService.MESSAGE_GAIA_READY -> {
					getGAIAFeatures()
					e("GAIA_READY", "Handle a message from BLE service: ${"GAIA_READY"}")
				}
			}
		}
	}


	/**
	 * Transport 1 gives type 1 and any other value gives 0.
	 */
	override fun onServiceConnected() {
		var type = 0
		if (getTransport() == 1){
			type = 1
		}
		mGaiaManager = ANCGaiaManager(this,type,devType)
		getGAIAFeatures()
	}


	override fun onServiceDisconnected() {
	}

	/**
	 * Each button maps to one Information request. Only completed runs checkValue first;
	 * write_gain relies on getInputNum alone.
	 */
	override fun onClick(v: View?){
		when(v){
			completed -> {
				if (checkValue()){
					managerAncEvent(Information.SET_ANC_GAIN)
				}
			}
			get_mode -> {
				managerAncEvent(Information.GET_ANC_MODEL)
			}
			get_gain -> {
				managerAncEvent(Information.GET_ANC_GAIN)
			}
			write_gain -> {
				managerAncEvent(Information.WRITE_ANC_GAIN)
			}
			get_cv -> {
				managerAncEvent(Information.CONFIG_VERSION)
			}
			get_fv -> {
				managerAncEvent(Information.FIRMWARE_VERSION)
			}
			get_anc_xh ->{
				managerAncEvent(Information.GET_ANC_LOOP)
			}
		}
	}

	override fun onNothingSelected(parent: AdapterView<*>?) {
		e("spinner","onNothingSelected")
	}

	/**
	 * Position 0 gives 0xff, 1 gives 0x00 and any other gives 0x01; onGetANCModel maps device
	 * values back with the same table.
	 */
	override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
		when(position){
			0 -> {
				currentMode = 0xff
			}
			1 -> {
				currentMode = 0x00
			}
			else ->{
				currentMode = 0x01
			}
		}
		managerAncEvent(Information.SET_ANC_MODEL)
	}

	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

	}

	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
		checkValid(s.toString())
	}

	override fun afterTextChanged(s: Editable?) {

	}


	/**
	 * Returns false when no service is bound.
	 */
	override fun sendGAIAPacket(packet: ByteArray?): Boolean {
		return mService?.sendGAIAPacket(packet)?:false
	}

	override fun connectFailed() {

	}

	/**
	 * Byte 0 is skipped, bytes 1..4 are the left value and 5..8 the right. Data shorter than 9
	 * bytes throws, and the exception text is shown as a toast.
	 */
	override fun getConfigVersion(data: ByteArray?) {
		try {
			val bytes = data?.copyOfRange(1,5)
			val bytes1 = data?.copyOfRange(5,9)
			val valueRight = DigitalTrans.bytesToString(bytes1)
			val valueLeft = DigitalTrans.bytesToString(bytes)
			cv_txt.text = "左: $valueLeft 右：$valueRight"
			context.showToastShort("获取ConfigVersion成功")
		}catch (e:Exception){
			context.showToastShort(e.toString())
		}
	}

	override fun getFirmwareVersion(data: ByteArray?) {
		try {
			val bytes = data?.copyOfRange(1,5)
			val b = bytes?.get(3)
			val c = bytes?.get(2)
			val d = bytes?.get(1)
			val e = bytes?.get(0)
			val bytes1 = data?.copyOfRange(5,9)
			val b1 = bytes1?.get(3)
			val c1 = bytes1?.get(2)
			val d1 = bytes1?.get(1)
			val e1 = bytes1?.get(0)
			fv_txt.text = "左: $b.$c.$d.$e 右：$b1.$c1.$d1.$e1"
		}catch (e:Exception){
			context.showToastShort(e.toString())
		}
	}

	override fun onChargerConnected(isConnected: Boolean) {
	}

	/**
	 * Masks to the low 8 bits, so -1 gives "ff".
	 */
	private fun intToHex(i:Int):String{
		return Integer.toHexString(i and 0xFF)
	}
	/**
	 * Unsigned decimal, e.g. byte -56 gives "200".
	 */
	private fun intToString(i: Byte):String{
		return "${i.toInt() and 0xff}"
	}

	/**
	 * An empty field counts as 0; non-digit text throws NumberFormatException.
	 */
	private fun getAlgorismValue(edit: EditText):Int{
		var data = edit.text.toString()
		data = if (data.isEmpty()) "0" else data
		return data.toInt(10)
	}

	/**
	 * Stops at the first failing field. Only an out-of-range value shows a toast; unparsable text
	 * returns false silently.
	 */
	private fun checkValue():Boolean{
		if (!checkInputInvalid(left_a_edit)){ return false }
		if (!checkInputInvalid(left_b_edit)){ return false }
		if (!checkInputInvalid(right_a_edit)){ return false }
		if (!checkInputInvalid(right_b_edit)){ return false }
		return true
	}

	private fun checkInputInvalid(edit: EditText):Boolean{
		return try{
			var data = edit.text.toString()
			data = if (data.isEmpty()) "0" else data
			val toInt = data.toInt()
			if (toInt < 0 || toInt > 255){
				context.showToastShort("请输入有效值")
				false
			}else{
				true
			}
		}catch (e:Exception){
			false
		}
	}

	private fun ancModeIsOn(): Boolean {
		if (spinner.selectedItemId == 0L){
			context.showToastShort("请先打开ANC模式")
			return false
		}
		return true
	}

	/**
	 * Falls back to left_a_layout when no field has focus, e.g. when onGetANCGainValue sets text.
	 */
	private fun getFocusView(): TextInputLayout {
		return if (left_a_edit.hasFocus()) left_a_layout
		else if (left_b_edit.hasFocus()) left_b_layout
		else if (right_a_edit.hasFocus()) right_a_layout
		else if (right_b_edit.hasFocus()) right_b_layout
		else left_a_layout
	}

	/**
	 * Empty text returns early. Unparsable text only prints a stack trace and leaves the previous
	 * error state.
	 */
	private fun checkValid(data:String){
		try {
			if (data.isEmpty())return
			val toInt = data.toInt()
			val focusView = getFocusView()
			if (toInt < 0 || toInt > 255){
				focusView.error = "值:0-255"
				focusView.isErrorEnabled = true
			}else{
				focusView.isErrorEnabled = false
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Null makes managerAncEvent return without sending. toByte keeps the low 8 bits, so 256 would
	 * be sent as 0.
	 */
	private fun getInputNum():ByteArray?{
		return try {
			val la = getAlgorismValue(left_a_edit)
			val lb = getAlgorismValue(left_b_edit)
			val ra = getAlgorismValue(right_a_edit)
			val rb = getAlgorismValue(right_b_edit)
			val bytes = byteArrayOf(la.toByte(), lb.toByte(), ra.toByte(), rb.toByte())
			e("设置ANC GAIN", "la:$la lb:$lb ra:$ra rb:$rb")
			bytes
		}catch (e:Exception){
			showToastShort("请输入有效值")
			null
		}
	}

	/**
	 * A nonzero status re-reads the loop, so getANCLoop moves the spinner back to the device's
	 * value.
	 */
	override fun setANCLoop(packet: GaiaPacket) {
		if (packet.status == 0){
			context.showToastShort("设置ANC 循环模式成功")
		}else{
			managerAncEvent(Information.GET_ANC_LOOP)
			context.showToastShort("设置ANC 循环模式失败，请连接双耳")
		}
	}

	/**
	 * data[1] is used directly as the spinner position.
	 */
	override fun getANCLoop(data: ByteArray) {
		val value = data[1]
		if (anc_loop_spinner.selectedItemId != value.toLong()){
			isCodeSet = true
		}
		anc_loop_spinner.setSelection(value.toInt())
		context.showToastShort("获取ANC 循环模式成功")
	}

	/**
	 * Drops the event unless the service is bound, its connectionState is 2 and GAIA is ready.
	 * Codes not listed below do nothing.
	 */
	private fun managerAncEvent(information:Int){
		if (mService == null)return
		if (mService!!.connectionState != 2) {
			return
		}
		if (mService!!.isGaiaReady) {
			when(information){
				Information.GET_ANC_MODEL ->{ mGaiaManager?.getANCInformation(Information.GET_ANC_MODEL) }
				Information.GET_ANC_GAIN ->{ mGaiaManager?.getANCInformation(Information.GET_ANC_GAIN) }
				Information.SET_ANC_MODEL ->{ mGaiaManager?.setANCInformation(Information.SET_ANC_MODEL, byteArrayOf(currentMode.toByte())) }
				Information.SET_ANC_GAIN ->{
					val inputNum = getInputNum() ?: return
					mGaiaManager?.setANCInformation(Information.SET_ANC_GAIN, inputNum) }
				Information.WRITE_ANC_GAIN ->{
					val inputNum = getInputNum() ?: return
					mGaiaManager?.setANCInformation(Information.WRITE_ANC_GAIN, inputNum) }
				Information.CONFIG_VERSION ->{ mGaiaManager?.getVersion(Information.CONFIG_VERSION) }
				Information.FIRMWARE_VERSION ->{ mGaiaManager?.getVersion(Information.FIRMWARE_VERSION) }
				Information.MUTE_FF ->{
					val bytes = byteArrayOf(0x00)
					if (ffMuteOn) bytes[0] = 0xFF.toByte()
					else bytes[0] = 0x00
					mGaiaManager?.setMute(Information.MUTE_FF,bytes)
				}
				Information.MUTE_FB ->{
					val bytes = byteArrayOf(0x00)
					if (fbMuteOn) bytes[0] = 0xFF.toByte()
					else bytes[0] = 0x00
					mGaiaManager?.setMute(Information.MUTE_FB,bytes)
				}
				Information.SET_ANC_LOOP ->{
					mGaiaManager?.ancLoopHandler(Information.SET_ANC_LOOP,byteArrayOf(currentLoop.toByte()))
				}
				Information.GET_ANC_LOOP ->{
					mGaiaManager?.ancLoopHandler(Information.GET_ANC_LOOP,null)
				}
			}
		}
		
	}


	/**
	 * Shared between getANCLoop, which sets it, and the loop spinner listener, which clears it.
	 */
	private var isCodeSet = false

	/**
	 * Assigned again in onCreate; used for all toasts.
	 */
	private var context: Context = this

	override fun onGetANCModel(data: ByteArray?) {
		if (data == null) return
		try {
			context.showToastShort("获取ANC模式成功")
			// Example: data[1] = -1 gives "ff", upper-cased to "FF", which selects position 0;
			// unknown values also select 0. Unlike getANCLoop, no isCodeSet flag is set, so a
			// changed selection reaches onItemSelected and sends SET_ANC_MODEL with the reported
			// mode.
			val value = intToHex(data[1].toInt())
			when(value.uppercase()){
				"1" ->{
					spinner.setSelection(2)
				}
				"0" ->{
					spinner.setSelection(1)
				}
				"FF" ->{
					spinner.setSelection(0)
				}
				else ->{
					spinner.setSelection(0)
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}


	override fun setANCModel(data: ByteArray?) {
		context.showToastShort("设置ANC模式成功")
	}



	override fun setANCGainValue(data: ByteArray?) {
		context.showToastShort("设置ANC GAIN成功")
	}

	/**
	 * Bytes 1..4 fill left a, left b, right a and right b, the same order getInputNum sends. Data
	 * shorter than 5 bytes throws and is only logged.
	 */
	override fun onGetANCGainValue(data: ByteArray?) {
		if (data == null) return
		try {
			context.showToastShort("获取ANC GAIN成功")
			
			val s = DigitalTrans.bytesToHexString(data)

			e("获取ANC GAIN", s)
			left_a_edit.setText(intToString(data[1]))
			left_b_edit.setText(intToString(data[2]))
			right_a_edit.setText(intToString(data[3]))
			right_b_edit.setText(intToString(data[4]))
			
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Unchecking a switch here runs its listener, which sends mute-off for that side.
	 */
	override fun writeANCGainValue(data: ByteArray?) {
		context.showToastShort("写入ANC GAIN成功")
		if (ff_mute.isChecked){
			ff_mute.isChecked = false
		}
		if (fb_mute.isChecked){
			fb_mute.isChecked = false
		}
	}

	override fun setMuteFB(data: ByteArray?) {
		context.showToastShort("设置成功")
	}

	override fun setMuteFF(data: ByteArray?) {
		context.showToastShort("设置成功")
	}

	override fun getTemp(data: ByteArray?) {
	}

	override fun onGetKeyboardSet(data: ByteArray?) {
	}
}
