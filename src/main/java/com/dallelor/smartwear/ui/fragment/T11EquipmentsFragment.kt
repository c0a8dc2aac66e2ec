/*
 * Shows and edits the settings of one connected earbud device. It reads the device bean from the
 * host activity's intent and uses its type code to hide, relabel or add controls. User actions
 * take one of two paths. ANC and listening-mode changes go to the host T11DeviceDetailsActivity.
 * EQ, gaming, language, volume and ear-detection requests go to an OtherSettingManager created in
 * onViewCreated, whose callbacks are attached in onResume and detached in onPause. Replies come
 * back through the ManagerListener methods, which update labels on the UI thread and cache EQ
 * entries in a synchronized list. The host activity also pushes battery, ANC and listening state
 * in through the public setters.
 */
package com.dallelor.smartwear.ui.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bean.NewSupportDocBean
import com.dallelor.smartwear.bean.RealsilLanguageBean
import com.dallelor.smartwear.bean.RealsilVolumeBean
import com.dallelor.smartwear.bluetooth.realsil.OtherSettingManager
import com.dallelor.smartwear.bluetooth.realsil.OtherSettingManager.Operation
import com.dallelor.smartwear.ui.DocumentActivity
import com.dallelor.smartwear.ui.T11DeviceDetailsActivity
import com.dallelor.smartwear.ui.realsil.EqModeDialogFragment
import com.dallelor.smartwear.ui.realsil.FirmwareUpdateActivity
import com.dallelor.smartwear.ui.realsil.KeySetActivity
import com.dallelor.smartwear.ui.realsil.LanguageDialogFragment
import com.dallelor.smartwear.ui.realsil.VolumeDialogFragment
import com.dallelor.smartwear.utils.checkDevType
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.getDeviceMap
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.isZh
import com.dallelor.smartwear.utils.language
import com.dallelor.smartwear.utils.saveDeviceMap
import com.dallelor.smartwear.utils.showLogoImg
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.viewmodel.SupportDocViewModel
import com.permissionx.guolindev.PermissionX
import com.realsil.sdk.bbpro.equalizer.EqIndex
import com.zyyoona7.popup.EasyPopup
import kotlinx.android.synthetic.main.fragment_equipments.*
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

class T11EquipmentsFragment : Fragment(),
    View.OnClickListener, OtherSettingManager.ManagerListener {

    /**
     * Device record taken from the activity intent's "bean" extra. Its name's type code picks the
     * layout variant, and its address selects which saved device-map entries a rename updates.
     */
    var bean: BluetoothBean? = null
    /**
     * Latest FAQ document from the view model, or null until one arrives. The help entry passes it
     * to DocumentActivity even while it is still null.
     */
    private var docBean: NewSupportDocBean? = null
    lateinit var mDisconnectPopup: EasyPopup
    lateinit var mChangeNamePopup: EasyPopup
    /**
     * Set in onViewCreated and cleared in onDestroy. Every call goes through ?. so requests made
     * after destruction are silently dropped.
     */
    var eQGameSetMgr: OtherSettingManager? = null
    /**
     * Cache of EQ entries in arrival order. Manager callbacks append to it while updateView and
     * the dialogs read it, so writes and indexed reads lock on the list itself.
     */
    private val list: MutableList<EqIndex?> = Collections.synchronizedList(mutableListOf())
    /**
     * Stays null until mgrGetSupportedLanguages runs. The alert-sound dialog cannot open before
     * then.
     */
    private var supportedLangsList: ArrayList<RealsilLanguageBean>? = null
    lateinit var volumeList: ArrayList<RealsilVolumeBean>
    /**
     * Lazy because resources are only available once the fragment is attached. mgrGetAPTVolume
     * indexes this array with the position found in volumeList.
     */
    private val volumeNames: Array<String> by lazy {
        resources.getStringArray(R.array.t12_apt_volume)
    }
    /**
     * Built lazily with the fragment as owner, so it survives configuration changes together with
     * this fragment.
     */
    private val viewModel: SupportDocViewModel by lazy {
        ViewModelProvider(this, SupportDocViewModel.Factory(requireActivity().application))
            .get(SupportDocViewModel::class.java)
    }
    /**
     * Filled in initANCView, where types 11 and 12 switch to the t12 name set. mgrGetEqParam
     * indexes it by the group index the device reports.
     */
    lateinit var eqNames: Array<String>
    /**
     * Group index the device last reported as active, or -1 before any report. It decides which
     * cached entry labels the EQ button.
     */
    private var currentActiveEqIndex = -1
    private var eqDialogFragment: EqModeDialogFragment? = null
    private var languageDialogFragment: LanguageDialogFragment? = null
    private var volumeDialogFragment: VolumeDialogFragment? = null

    lateinit var mGameLowLatencylevelPopup: EasyPopup
    /**
     * Mirrors the enable flag from the last gaming-model reply. The "off" popup option toggles
     * only while this is true.
     */
    var isGameOpen = false
    var isGetEqMode = false
    var isGetGame = false
    var gameCheck = 0
    private var gameTimer: Timer? = null
    var etDeviceName: EditText? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_equipments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The manager must exist before initView and initData run, because the ear-detection
        // listener and onResume's queries both go through it.
        eQGameSetMgr = OtherSettingManager(requireContext(), this)
        initView()
        initData()
        initEvent()
        // Observing after initData has already started the FAQ request still works, because
        // LiveData hands its latest value to a newly active observer.
        observeSupportDoc()
        initGameLowLatencylevelPop()
    }

    private fun observeSupportDoc() {
        viewModel.supportDocData.observe(viewLifecycleOwner, Observer {
            docBean = it
        })
        viewModel.docError.observe(viewLifecycleOwner, Observer {
            showToastShort(context, getString(R.string.toast_network_error))
        })
    }

    private fun initView() {
        val language = requireContext().language()
        // Chinese, Japanese and Korean get 13sp for the mode-B hint; every other language gets
        // 9sp.
        if (requireContext().isZh() || language.endsWith("ja") || language.endsWith("ko")){
            tv_mode_b_hint.textSize=13f
        }else{
            tv_mode_b_hint.textSize=9f
        }
    }

    private fun initEvent() {
        layout_help.setOnClickListener(this)
        backLeft.setOnClickListener(this)
        layout_firmware_update.setOnClickListener(this)
        iv_disconnect.setOnClickListener(this)
        btn_anc_bridge.setOnClickListener(this)
        btn_anc_open.setOnClickListener(this)
        btn_anc_off.setOnClickListener(this)
        rb_mode_A.setOnClickListener(this)
        rb_mode_B.setOnClickListener(this)
        layout_keyset.setOnClickListener(this)

        btn_eq_sound.setOnClickListener(this)
        btn_game_mode.setOnClickListener(this)

        tv_equipment_name.setOnClickListener(this)
        iv_change_name.setOnClickListener(this)
        btn_alert_sound.setOnClickListener(this)
        btn_vocal_mode.setOnClickListener(this)
    }

    private fun initData() {
        try {
            // A missing extra leaves bean null, and a wrong type fails the cast and is caught
            // here. Either way the rest of initData still runs with a null bean.
            val data = requireActivity().intent.getSerializableExtra("bean")
            if (data != null) {
                bean = data as BluetoothBean
                viewModel.getSupportFAQDoc(bean?.name)
                tv_equipment_name.text = bean?.equipmentName ?: bean?.name
                showLogoImg(requireContext(), iv_equipment, bean?.name.checkDevType())

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Maps the type code to the variant key initANCView tests. Codes 1, 2, 5, 4, 6 and 7 (T10,
        // T10M, T11, T11P) match none of its branches, so those devices keep the layout as
        // inflated and only load the default EQ names.
        initANCView(
            when (bean?.name.checkDevType()) {
                3 -> "T11C"
                4 -> "T11"
                8 -> "T6P"
                9 -> "T6CP"
                11-> "T12"
                12-> "T25"
                1 ->  "T10"
                2,5 ->  "T10M"
                6,7 ->  "T11P"
                else -> ""
            }
        )
        // The popups are built after the bean is set, because the rename popup's view listener
        // fills its field from the bean when apply() runs.
        initDisconnectPop()
        initChangeNamePop()
        initVolumeData()
    }

    /**
     * Each entry pairs a raw level sent to the device with a label. Levels 9, 12 and 15 sit at
     * positions 0, 1 and 2, and mgrGetAPTVolume relies on those positions.
     */
    private fun initVolumeData() {
        volumeList = ArrayList()
        volumeList.add(RealsilVolumeBean(9, getString(R.string.anc_off)))
        volumeList.add(RealsilVolumeBean(12, getString(R.string.apt_voice_volume_low)))
        volumeList.add(RealsilVolumeBean(15, getString(R.string.apt_voice_volume_high)))
    }

    private fun initGameLowLatencylevelPop() {
        mGameLowLatencylevelPopup = EasyPopup.create()
            .setContentView(context, R.layout.game_lowlatencylevel_popup_layout)
            .setFocusAndOutsideEnable(true)
            .setBackgroundDimEnable(true)
            .setFocusable(true)
            .setDimValue(0f)
            .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
            .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .setOnViewListener { contentView, popup ->
                contentView.findViewById<TextView>(R.id.tv_game_off)
                    .setOnClickListener {
                        // The manager is asked to toggle the mode, not to switch it off, so
                        // sending it while the mode is already closed would turn gaming on. That
                        // is why it is gated on isGameOpen.
                        if (isGameOpen) {
                            eQGameSetMgr?.operation(OtherSettingManager.Operation.TOGGLE_GAMING_MODEL)
                        }
                        mGameLowLatencylevelPopup.dismiss()
                    }
                contentView.findViewById<TextView>(R.id.tv_game_low_latency)
                    .setOnClickListener {
                        // Level 4 is the value that mgrGetGamingModel shows as the low-latency
                        // label. Level 2 below maps to the ultra-low label.
                        eQGameSetMgr?.operation(OtherSettingManager.Operation.SET_GAMING_LATENCY_LEVEL, 4)
                        mGameLowLatencylevelPopup.dismiss()
                    }
                contentView.findViewById<TextView>(R.id.tv_game_ultra_low_latency)
                    .setOnClickListener {
                        eQGameSetMgr?.operation(OtherSettingManager.Operation.SET_GAMING_LATENCY_LEVEL, 2)
                        mGameLowLatencylevelPopup.dismiss()
                    }
            }
            .apply()
    }

    private fun showGameLowLatencylevelPop(view: View) {
        mGameLowLatencylevelPopup.showAtAnchorView(view, 2, 0)
    }

    override fun onResume() {
        super.onResume()
        // Registers this fragment for manager replies before querying. onPause removes it, so
        // replies arriving while the fragment is paused are not delivered here.
        eQGameSetMgr?.addCallback()
        // Types 11 and 12 put the manager in T12 mode, ask for gaming state at once, and ask for
        // ear detection 200 ms later. Other types wait 250 ms and then ask for gaming state and
        // TTS language back to back.
        if (bean?.name.checkDevType() == 11 || bean?.name.checkDevType() == 12 ) {
            eQGameSetMgr?.setIsT12()
            eQGameSetMgr?.operation(Operation.GET_GAMING_MODEL)
            // A Handler built without a looper uses the current thread's looper, here the main
            // thread, so the delayed request runs on the UI thread.
            Handler().postDelayed({
                eQGameSetMgr?.operation(Operation.GET_EAR_DETECTION)
            },200)

        }else {
            Handler().postDelayed({
                eQGameSetMgr?.operation(Operation.GET_GAMING_MODEL)
                eQGameSetMgr?.operation(Operation.GET_TTS_LANGUAGE)
            }, 250)
        }
    }

    override fun onPause() {
        super.onPause()
        eQGameSetMgr?.removeCallback()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the reference makes any pending delayed request or popup callback do nothing
        // through the ?. calls.
        eQGameSetMgr = null
    }

    private fun initANCView(devPram: String) {
        // Loaded before the variant checks so every device has names. T12 and T25 replace them
        // further down.
        eqNames = resources.getStringArray(R.array.eq_names)
        // Example: "T11C" hides the ANC block but keeps the alert-sound row, while "T6P" and
        // "T6CP" lose both.
        if (devPram == "T6P" || devPram == "T6CP" || devPram == "T11C") {
            layout_anc.visibility = View.GONE
        }
        if (devPram == "T6P" || devPram == "T6CP") {
            tv_alert.visibility = View.GONE
            btn_alert_sound.visibility = View.GONE
        }
        // T12 and T25 reuse the ANC buttons with other labels, swap the alert-sound row for the
        // vocal-volume and ear-detection rows, and load their own EQ name set.
        if (devPram == "T12"||devPram == "T25") {
            btn_anc_bridge.text = getString(R.string.audio_passthrough)
            btn_anc_off.text = getString(R.string.noise_reduction)
            tv_mode_b_hint.text = getString(R.string.apt_model2)
            tv_alert.visibility = View.GONE
            btn_alert_sound.visibility = View.GONE
            tv_vocal_mode.visibility = View.VISIBLE
            btn_vocal_mode.visibility = View.VISIBLE
            tv_ear_detection.visibility = View.VISIBLE
            selected_ear_detection.visibility = View.VISIBLE
            eqNames = resources.getStringArray(R.array.t12_eq_names)
            // Only a change the user pressed sends SET_EAR_DETECTION. When mgrGetEarDetection sets
            // the check state in code, isPressed is false, so a device reply is not echoed back to
            // the device.
            selected_ear_detection.setOnCheckedChangeListener { buttonView, isChecked ->
                if (!buttonView.isPressed) {
                    return@setOnCheckedChangeListener
                }
                eQGameSetMgr?.operation(Operation.SET_EAR_DETECTION)
            }
        }
    }

    /**
     * Shared launcher for document-style screens. The title, a numeric type and the optional doc
     * bean travel as extras, and a failed start is only logged.
     */
    private fun startIntent(cls:Class<*>,title:String,type:Int,bean:NewSupportDocBean?){
        try {
            val intent = Intent()
            intent.setClass(requireContext(), cls)
            intent.putExtra("titleName",title)
            intent.putExtra("type",type)
            intent.putExtra("bean",bean)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initDisconnectPop() {
        mDisconnectPopup = EasyPopup.create()
            .setContentView(context, R.layout.popup_disconnect)
            .setFocusAndOutsideEnable(true)
            .setBackgroundDimEnable(true)
            .setFocusable(true)
            .setDimValue(0.5f)
            .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .setOnViewListener { contentView, popup ->
                contentView.findViewById<TextView>(R.id.cancelBtn)
                    .setOnClickListener {
                        mDisconnectPopup.dismiss()
                    }
                contentView.findViewById<TextView>(R.id.sureBtn)
                    .setOnClickListener {
                        mDisconnectPopup.dismiss()
                        // RESULT_OK tells the calling screen that the user confirmed the
                        // disconnect. This fragment does not close the connection itself.
                        requireActivity().setResult(Activity.RESULT_OK)
                        requireActivity().finish()
                    }
            }
            .apply()
    }

    private fun showDisconnectPop(view: View) {
        mDisconnectPopup.showAtAnchorView(view, 0, 0)
    }

    private fun initChangeNamePop() {
        mChangeNamePopup = EasyPopup.create()
            .setContentView(context, R.layout.popup_change_name)
            .setFocusAndOutsideEnable(true)
            .setBackgroundDimEnable(true)
            .setFocusable(true)
            .setDimValue(0.5f)
            .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .setOnViewListener { contentView, popup ->
                etDeviceName = contentView.findViewById(R.id.et_device_name)
                // This runs only once, when apply() builds the popup. showChangeNamePop refreshes
                // the text before each showing.
                etDeviceName?.setText(bean?.equipmentName ?: bean?.name)
                etDeviceName?.hint = bean?.name
                contentView.findViewById<TextView>(R.id.cancelBtn)
                    .setOnClickListener {
                        mChangeNamePopup.dismiss()
                    }
                contentView.findViewById<TextView>(R.id.sureBtn)
                    .setOnClickListener {
                        // The text is read from the content view directly, not from etDeviceName,
                        // though both refer to the same field.
                        val equipmentName = contentView.findViewById<TextView>(R.id.et_device_name).text.toString()
                        // A non-empty entry becomes the display name, is stored on the bean, and
                        // is written to the saved device map. Emptying the field falls back to the
                        // hint, which is the device's original name.
                        if (equipmentName.isNotEmpty()) {
                            tv_equipment_name.text = equipmentName
                            bean?.equipmentName = equipmentName
                            saveDeviceMap(equipmentName)
                        } else {
                            // 名称为空时使用提示文字（设备原名）
                            val hint = etDeviceName?.hint.toString()
                            if (hint.isNotEmpty()) {
                                tv_equipment_name.text = hint
                                bean?.equipmentName = hint
                                saveDeviceMap(hint)
                            }
                        }
                        mChangeNamePopup.dismiss()
                    }
            }
            .apply()
    }

    private fun showChangeNamePop(view: View) {
        // Resets the field each time so edits typed and then cancelled earlier do not reappear.
        etDeviceName?.setText(bean?.equipmentName ?: bean?.name)
        mChangeNamePopup.showAtAnchorView(
            view,
            0, 0
        )
    }

    /**
     * The host calls this with a 0–100 level and the drawable to show. The label is the same
     * number followed by a percent sign.
     */
    fun setLeftBattery(prgress: Int, d: Drawable) {
        pg_left.progress = prgress
        pg_left.progressDrawable = d
        tv_left_value.text = "${prgress}%"
    }

    fun setRightBattery(prgress: Int, d: Drawable) {
        pg_right.progress = prgress
        pg_right.progressDrawable = d
        tv_right_value.text = "${prgress}%"
        // Types 3 and 8 also re-query the gaming state on every right-battery update.
        if (bean?.name.checkDevType() == 3 || bean?.name.checkDevType() == 8) {
            eQGameSetMgr?.operation(Operation.GET_GAMING_MODEL)
        }
    }

    /**
     * Codes 0, 1 and 2 check the bridge, open and off buttons; any other code leaves the checked
     * button unchanged. Type 11, or type 12 with bridge checked, then asks for the APT volume;
     * otherwise the vocal button shows the off label. Example: type 12 with mode 1 checks open and
     * shows "off". Gaming state is re-queried in every case.
     */
    fun getANCMode(mode: Int) {
        when (mode) {
            0 -> btn_anc_bridge.isChecked = true
            1 -> btn_anc_open.isChecked = true
            2 -> btn_anc_off.isChecked = true
        }
        if (bean?.name.checkDevType() == 11 ||
            (bean?.name.checkDevType() == 12 && btn_anc_bridge.isChecked)) {
            eQGameSetMgr?.operation(Operation.GET_APT_VOLUME)
        } else {
            btn_vocal_mode.text = getString(R.string.anc_off)
        }
        eQGameSetMgr?.operation(Operation.GET_GAMING_MODEL)

    }

    /**
     * Mode 1 checks B and shows the off button; mode 0 checks A and hides it. Other values change
     * nothing.
     */
    fun getListeningMode(mode: Int) {
        when (mode) {
            1 -> {
                rb_mode_B.isChecked = true
                btn_anc_off.visibility = View.VISIBLE
            }
            0 -> {
                rb_mode_A.isChecked = true
                btn_anc_off.visibility = View.INVISIBLE
            }
        }
    }

    override fun onClick(v: View?) {
        if (v == null) return
        // Click debounce keyed on the view id. A repeat tap rejected by isSingleClick is ignored
        // completely.
        if (!isSingleClick(v.id)) {
            return
        }

        // The branches compare the clicked view against the synthetic view properties by equality,
        // so each branch handles exactly one on-screen view.
        when (v) {
            backLeft -> requireActivity().finish()
            view?.findViewById<View>(R.id.tv_mine) -> requireActivity().finish()
            iv_disconnect -> showDisconnectPop(root)
            layout_firmware_update -> {
                // Firmware update opens only when both storage permissions are granted. A partial
                // or full denial does nothing.
                PermissionX.init(this)
                    .permissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                    .request { allGranted, _, _ ->
                        if (allGranted) {
                            val intent = Intent(context, FirmwareUpdateActivity::class.java)
                            intent.putExtra("bean", bean)
                            startActivity(intent)
                        }
                    }
            }
            layout_help -> {
                val titleName: String = getString(R.string.faq_act_title)
                // Type 5 is passed as the document type, together with whatever FAQ bean has
                // arrived so far.
                startIntent(DocumentActivity::class.java,titleName,5,docBean)
            }
            btn_anc_bridge -> setANCMode(3)
            btn_anc_open -> {
                // Types 7 and 4 use code 7 for the open mode and every other type uses 1. For off,
                // type 7 uses 4 and the rest use 6.
                if (bean?.name.checkDevType() == 7 || bean?.name.checkDevType() == 4) {
                    setANCMode(7)
                }else{
                    setANCMode(1)
                }
            }
            btn_anc_off -> {
                if (bean?.name.checkDevType() == 7) {
                    setANCMode(4)
                }else{
                    setANCMode(6)
                }
            }
            rb_mode_A -> {
                // Mode A hides the off button, so an off selection would become unreachable. If
                // off was checked, the open-mode code for this type is sent instead.
                setListenMode(0)
                btn_anc_off.visibility = View.INVISIBLE
                if (btn_anc_off.isChecked) {
                    if (bean?.name.checkDevType() == 7 || bean?.name.checkDevType() == 4) {
                        setANCMode(7)
                    } else {
                        setANCMode(1)
                    }
                }

            }
            rb_mode_B -> {
                setListenMode(1)
               btn_anc_off.visibility = View.VISIBLE
            }
            layout_keyset -> {
                val intent = Intent(context, KeySetActivity::class.java)
                intent.putExtra("bean", bean)
                startActivity(intent)
            }
            btn_eq_sound -> {
                showEqDialog(btn_eq_sound)
            }
            btn_game_mode -> {
                // Scrolls to the bottom first and waits 200 ms so the popup anchors to the button
                // at its scrolled position. The vocal-volume button does the same with its dialog.
                scrollView.fullScroll(View.FOCUS_DOWN)
                Handler().postDelayed({
                    showGameLowLatencylevelPop(btn_game_mode)
                }, 200)

            }
            tv_equipment_name, iv_change_name -> {
                showChangeNamePop(root)
            }
            btn_alert_sound -> {
                showSupportedLangsDialog(btn_alert_sound)
            }
            btn_vocal_mode->{
                scrollView.fullScroll(View.FOCUS_DOWN)
                Handler().postDelayed({
                    showVolumeDialog(btn_vocal_mode)
                }, 200)
            }
        }

    }

    /**
     * Casts the host activity, so these two helpers only work while the fragment sits in
     * T11DeviceDetailsActivity; any other host throws ClassCastException.
     */
    private fun setANCMode(mode: Int) {
        (activity as T11DeviceDetailsActivity).operation(mode)
    }

    private fun setListenMode(mode: Int) {
        (activity as T11DeviceDetailsActivity).setListeningMode(mode)
    }

    /**
     * Marks that a reply arrived, records the enable state, and counts replies in gameCheck. The
     * label uses the latency level only when the mode is enabled. Example: enabled with level 2
     * shows ultra-low, disabled with level 2 shows off, and enabled with level 3 falls to else and
     * shows off.
     */
    override fun mgrGetGamingModel(isEnable: Boolean, latencyLevel: Int) {
        e("hd", isEnable.toString())
        e("hd", latencyLevel.toString())
        isGetGame = true
        isGameOpen = isEnable
        gameCheck++
        this@T11EquipmentsFragment.requireActivity().runOnUiThread(Runnable {
            btn_game_mode.text =
                when (if (isEnable) latencyLevel else 0) {
                    0 -> getString(R.string.anc_off)
                    4 -> getString(R.string.game_low_latency)
                    2 -> getString(R.string.game_ultra_low_latency)
                    else -> getString(R.string.anc_off)
                }
        })
    }

    override fun mgrSetEqIndex(isSuccess: Boolean) {

    }

    /**
     * Appends entries until the list holds entryNum of them; later ones are ignored until
     * mgrClearList empties it. Example: with entryNum 8, a ninth entry is dropped. The entry gets
     * its display name from eqNames by its group index.
     */
    override fun mgrGetEqParam(eqIndex: EqIndex?, entryNum: Int) {
        isGetEqMode = true
        if (list.size >= entryNum) return
        synchronized(list) {
            eqIndex?.nickName = eqNames[eqIndex?.index ?: 0]
            list.add(eqIndex)

        }
        // The button is refreshed only when the entry for the active group arrives, because
        // updateView reads just that entry.
        if (eqIndex?.index == currentActiveEqIndex) {
            updateView()
        }
    }

    override fun mgrClearList() {
        synchronized(list) {
            list.clear()
        }
    }

    override fun mgrActiveEqIndex(index: Int) {
        isGetEqMode = true
        // T12 设备在 EQ 组发生变化时、T25 设备每次都把当前 EQ 组写到设备
        if (currentActiveEqIndex != index && bean?.name.checkDevType() == 11 ||
            bean?.name.checkDevType() == 12
        ) {
            // Sends the cached list entry for the reported group, once that entry has arrived.
            list.getOrNull(index)?.let { eQGameSetMgr?.setEqEntryIndexReq(it) }
        }
        // Stored before updateView and before the dialog update, so both read the new group.
        currentActiveEqIndex = index
        eqDialogFragment?.setCurrentActiveEqIndex(currentActiveEqIndex)
        // With an empty list there is nothing to show yet; mgrGetEqParam refreshes the button once
        // the active entry arrives.
        if (list.size > 0) {
            updateView()
        }
    }

    override fun mgrGetSupportedLanguages(
        supportedLangs: ArrayList<RealsilLanguageBean>,
        currentLanguage: String?
    ) {
        requireActivity().runOnUiThread {
            // 保存所有支持的语音 到列表里面 提供选择
            supportedLangsList = supportedLangs
            btn_alert_sound.text = currentLanguage
        }
    }

    override fun mgrGetAPTVolume(level: Float) {
        requireActivity().runOnUiThread {
            // The float level is truncated and matched against volumeList. Example: 12.0 gives
            // position 1 and the second name in t12_apt_volume. A level not in the list gives -1,
            // getOrNull returns null, and the label stays unchanged.
            val index = volumeList.indexOfFirst { it.volumeLevel == level.toInt() }
            volumeNames.getOrNull(index)?.let { btn_vocal_mode.text = it }
        }
    }

    override fun mgrGetEarDetection(isEnable: Boolean) {
        e("earDetection", isEnable.toString())
        requireActivity().runOnUiThread {
            selected_ear_detection.isChecked = isEnable
        }
    }

    // 从list(列表)刷新前端显示
    private fun updateView() {
        try {
            requireActivity().runOnUiThread {
                synchronized(list) {
                    // Reads list[currentActiveEqIndex] as if list position equals group index. The
                    // label therefore matches only when entries were appended in index order.
                    if (list.size > currentActiveEqIndex) {
                        val item = list[currentActiveEqIndex]
                        btn_eq_sound.text = item?.nickName.toString()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    // 显示 EQ 模式切换弹窗 window
    private fun showEqDialog(view: View) {
        try {
            // With no cached EQ entries the tap does nothing.
            if (list.size > 0) {
                // 如果 弹窗实例 null 就重新获取一次
                if (eqDialogFragment == null) {
                    // Created once and then reused. The selection callback reads
                    // currentActiveEqIndex when the user picks, not when the dialog was built, so
                    // choosing the group already in use sends nothing.
                    eqDialogFragment = EqModeDialogFragment.newInstance(view, list) {
                        // 判断一下选择的组别是不是已经是正在使用的、不是就通知设备去切换
                        if (it.index != currentActiveEqIndex) {
                            eQGameSetMgr?.setEqEntryIndex(it)
                        }
                    }
                }
                // 判断弹窗实例是否已经加入事务管理
                if (eqDialogFragment != null && !eqDialogFragment!!.isAdded) {
                    // 把 当前设备正在使用的 传递到 设置监听模式的
                    eqDialogFragment?.setCurrentActiveEqIndex(currentActiveEqIndex)
                    // 开启事务管理者
                    val transaction = requireActivity().supportFragmentManager.beginTransaction()
                    // 设置当前事务 动画过渡为
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    // 显示弹窗传递 标识
                    eqDialogFragment?.show(transaction, "eqDialog")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showSupportedLangsDialog(view: View) {
        try {
            // If no language list has arrived, the !! throws and the catch below swallows it, so
            // the tap has no effect.
            if (supportedLangsList!!.size > 0) {
                // 如果 弹窗实例 null 就重新获取一次
                if (languageDialogFragment == null) {
                    // 把 获取到的所有 支持 的 语言 通过参数传入到 选择设置 弹窗
                    languageDialogFragment =
                        LanguageDialogFragment.newInstance(view, supportedLangsList!!) {
                            // 选择了 某个 语言后，通知设备切换过去
                            eQGameSetMgr?.setLanguage(it.bud)
                        }
                }
                // 判断弹窗实例是否已经加入事务管理
                if (languageDialogFragment != null && !languageDialogFragment!!.isAdded) {
                    // 把 当前设备正在使用的 传递到 设置监听模式的
                    languageDialogFragment?.setCurrentActiveEqIndex(currentActiveEqIndex)
                    // 开启事务管理者
                    val transaction = requireActivity().supportFragmentManager.beginTransaction()
                    // 设置当前事务 动画过渡为
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    // 显示弹窗传递 标识
                    languageDialogFragment?.show(transaction, "languageDialog")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showVolumeDialog(view: View) {
        try {
            // volumeList is filled in initData, so its three entries are present by the time the
            // button can be tapped.
            if (volumeList.size > 0) {
                // 如果 弹窗实例 null 就重新获取一次
                if (volumeDialogFragment == null) {
                    // 把 音量列表 通过参数传入到 选择设置 弹窗
                    volumeDialogFragment =
                        VolumeDialogFragment.newInstance(view, volumeList) {
                            // 选择了 某个 音量后，通知设备切换过去
                            if (btn_anc_bridge.isChecked) {
                                eQGameSetMgr?.operation(
                                    9,
                                    it.volumeLevel
                                )
                            } else {
                                setANCMode(3)
                                Handler().postDelayed({
                                    eQGameSetMgr?.operation(
                                        9,
                                        it.volumeLevel
                                    )
                                }, 200)
                            }
                        }
                }
                // 判断弹窗实例是否已经加入事务管理
                if (volumeDialogFragment != null && !volumeDialogFragment!!.isAdded) {
                    // 开启事务管理者
                    val transaction = requireActivity().supportFragmentManager.beginTransaction()
                    // 设置当前事务 动画过渡为
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    // 显示弹窗传递 标识
                    volumeDialogFragment?.show(transaction, "volumeDialog")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Polls the gaming state once per second after a 1 s delay.
     */
    private fun timerTaskEQGame() {
        try {
            var checkCount = 0
            gameCheck = 0
            gameTimer = Timer()
            gameTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    checkCount++
                    if (gameCheck != 0 && checkCount > 2) {
                        isGetGame = false
                        timerCancel()
                    }
                    if (isGetGame && !isGameOpen) {
                        timerCancel()
                        return
                    }
                    eQGameSetMgr?.operation(OtherSettingManager.Operation.GET_GAMING_MODEL)
                }
            }, 1 * 1000, 1 * 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Cancels the polling timer and clears the field, so calling it again or with no timer running
     * does nothing.
     */
    fun timerCancel() {
        if (gameTimer != null) {
            gameTimer!!.cancel()
            gameTimer = null
        }
    }

    /**
     * Loads the saved device map, renames every entry whose address equals this bean's address,
     * and writes the map back. Any error is only logged.
     */
    fun saveDeviceMap(name: String) {
        try {
            val devMapStr = requireContext().getDeviceMap()
            if (devMapStr != null) {
                for (key in devMapStr.keys) {
                    if (devMapStr[key]?.address == bean?.address) {
                        devMapStr[key]?.equipmentName = name
                    }
                }
            }
            requireContext().saveDeviceMap(devMapStr)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
