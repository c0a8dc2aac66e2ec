/*
 * Shows one connected earphone's detail screen inside DeviceDetailsActivity and turns taps into
 * commands that the activity sends to the device. The device comes from the activity's "bean"
 * extra, and its type number from checkDevType picks which controls are shown, which update screen
 * opens and which command family is used. Values reported back by the device arrive through the
 * public get and set methods, which only update views. The fragment keeps bean, the switch list
 * and the version and FAQ results as shared state. onViewCreated must fill that state and build
 * both popups before any click listener is attached.
 */
package com.dallelor.smartwear.ui.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.SoundGameSwitchAdapter
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bean.NewSupportDocBean
import com.dallelor.smartwear.bean.OtherSettingBean
import com.dallelor.smartwear.bean.VersionBean
import com.dallelor.smartwear.bluetooth.ANCGaiaManager
import com.dallelor.smartwear.bluetooth.lorvevel.LorvevelANCMgr
import com.dallelor.smartwear.bluetooth.lorvevel.LorvevelDataMgr
import com.dallelor.smartwear.bluetooth.lorvevel.LorvevelOtherMgr
import com.dallelor.smartwear.bluetooth.t7p.T7PEQModeDialogFragment
import com.dallelor.smartwear.bluetooth.t7p.T7PInfoMgr
import com.dallelor.smartwear.net.CheckVersionTask
import com.dallelor.smartwear.ui.BlueUiSettingActivity
import com.dallelor.smartwear.ui.DeviceDetailsActivity
import com.dallelor.smartwear.ui.DocumentActivity
import com.dallelor.smartwear.ui.T10MUpdateActivity
import com.dallelor.smartwear.ui.UpgradeSoftwareActivity
import com.dallelor.smartwear.ui.UpgradeSoftwareT11PActivity
import com.dallelor.smartwear.utils.checkDevType
import com.dallelor.smartwear.utils.getDeviceMap
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.isZh
import com.dallelor.smartwear.utils.language
import com.dallelor.smartwear.utils.saveDeviceMap
import com.dallelor.smartwear.utils.showLogoImg
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.view.NoScrollListView
import com.dallelor.smartwear.viewmodel.SupportDocViewModel
import com.zyyoona7.popup.EasyPopup

class EquipmentsFragment : Fragment(), View.OnClickListener, CheckVersionTask.CallbackListener {

    /**
     * Built by initDisconnectPop during initData, and that must run before the first tap on
     * iv_disconnect. Touching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mDisconnectPopup: EasyPopup
    /**
     * Built by initChangeNamePop, and the same ordering rule as the disconnect popup applies.
     */
    lateinit var mChangeNamePopup: EasyPopup
    /**
     * Stays null until CheckVersionTask calls onSuccess. Until then the update screens receive a
     * null "versionBean" extra.
     */
    private var versionBean: VersionBean? = null
    /**
     * When true, the next checked change of the T10M touch switch only clears the flag and sends
     * nothing. Setting it before changing that switch from code keeps the change from being echoed
     * back to the device.
     */
    var isCode: Boolean = false
    private var bean: BluetoothBean? = null
    /**
     * Rows for the T10M list. Row 0 is the EQ switch and row 1 is the game switch, and the index
     * is what maps a row to a command. The list is empty for other devices.
     */
    private val beans = ArrayList<OtherSettingBean>()
    private var adapter: SoundGameSwitchAdapter? = null
    /**
     * Null until the support-doc LiveData delivers, so an early tap on help passes null to
     * DocumentActivity.
     */
    private var docBean: NewSupportDocBean? = null
    private var etDeviceName: EditText? = null
    /**
     * Index i is the name of device EQ mode i. The same array feeds the picker dialog and
     * getT7PCurrentEQMode.
     */
    private val t7pEqNames: Array<String> by lazy { resources.getStringArray(R.array.t7p_eq_names) }
    /**
     * Created on the first EQ tap and reused afterwards, so its callback captures this fragment's
     * activity.
     */
    private var t7pEQModeDialogFragment: T7PEQModeDialogFragment? = null
    /**
     * Lazy, so the ViewModel is first obtained in observeSupportDoc or initData, after the
     * fragment is attached and requireActivity can succeed.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, SupportDocViewModel.Factory(requireActivity().application)).get(SupportDocViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_equipments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The order matters. initData sets bean and builds the popups, and initEvent attaches the
        // listeners that use them.
        initView()
        initData()
        initEvent()
        observeSupportDoc()
    }

    private fun observeSupportDoc() {
        // Tied to viewLifecycleOwner, so the observers stop when the view is destroyed and are
        // added again if it is recreated.
        viewModel.supportDocData.observe(viewLifecycleOwner) {
            docBean = it
        }
        viewModel.docError.observe(viewLifecycleOwner) {
            showToastShort(context, getString(R.string.toast_network_error))
        }
    }

    private fun initView() {
        val language = language(requireContext())
        // A language code ending in "ja" or "ko", or Chinese, gets the larger 14sp hint text.
        // Every other language gets 10sp.
        if (requireContext().isZh() || language.endsWith("ja") || language.endsWith("ko")) {
            requireView().findViewById<TextView>(R.id.tv_mode_b_hint).setTextSize(14.0f)
        } else {
            requireView().findViewById<TextView>(R.id.tv_mode_b_hint).setTextSize(10.0f)
        }
    }

    private fun initEvent() {
        requireView().findViewById<ConstraintLayout>(R.id.layout_help).setOnClickListener(this)//帮助与反馈
        requireView().findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)//返回
        requireView().findViewById<ConstraintLayout>(R.id.layout_firmware_update).setOnClickListener(this)//固件更新
        requireView().findViewById<ImageView>(R.id.iv_disconnect).setOnClickListener(this)//断开连接
        requireView().findViewById<RadioButton>(R.id.btn_anc_bridge).setOnClickListener(this)//通畅
        requireView().findViewById<RadioButton>(R.id.btn_anc_open).setOnClickListener(this)//降噪
        requireView().findViewById<RadioButton>(R.id.btn_anc_off).setOnClickListener(this)//关闭
        requireView().findViewById<RadioButton>(R.id.rb_mode_A).setOnClickListener(this)//正常
        requireView().findViewById<RadioButton>(R.id.rb_mode_B).setOnClickListener(this)//增强
        requireView().findViewById<ConstraintLayout>(R.id.layout_keyset).setOnClickListener(this)//对讲
        requireView().findViewById<TextView>(R.id.tv_equipment_name).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_change_name).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btn_eq_sound).setOnClickListener(this)
    }

    private fun initData() {
        try {
            // If the extra is missing or the cast fails, bean stays null. Setup below still runs
            // with checkDevType(null).
            val extra = requireActivity().intent.getSerializableExtra("bean")
            if (extra != null) {
                bean = extra as BluetoothBean
                // Starts the FAQ fetch keyed by the raw Bluetooth name. The result lands in
                // docBean through observeSupportDoc.
                viewModel.getSupportFAQDoc(bean?.name)
                requireView().findViewById<TextView>(R.id.tv_equipment_name).text =
                    bean?.equipmentName ?: bean?.name
                showLogoImg(requireContext(), requireView().findViewById(R.id.iv_equipment), checkDevType(bean?.name))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 设备类型编号转换为型号名称
        val mDeviceType = checkDevType(bean?.name)
        // For example, type 6 gives "T11P", which then picks the version query and the views to
        // show. An unknown type gives "", which matches no branch in the init methods and is
        // passed to checkVersion as is.
        val mDevParam = when (mDeviceType) {
            1 -> "T10"
            2, 5 -> "T10M"
            3 -> "T11C"
            4 -> "T11"
            6, 7 -> "T11P"
            8 -> "T6P"
            9 -> "T6CP"
            10 -> "T7P"
            else -> ""
        }
        initSoundAndGameView(mDevParam)
        // Runs asynchronously. Its result reaches onSuccess only if the check succeeds.
        chenckVersionTask(mDevParam)
        initSwitch(mDevParam)
        initDisconnectPop()
        initChangeNamePop()

    }

    /**
     *对讲和游戏切换开关初始化
     */
    private fun initSoundAndGameView(devPram: String) {
        // Only "T10" and "T7P" change views here. Every other model keeps the layout's default
        // visibility.
        when (devPram) {
            "T10" -> {
                requireView().findViewById<ConstraintLayout>(R.id.layout_sound).visibility = View.GONE//主动降噪
            }
            "T7P" -> {
                requireView().findViewById<ConstraintLayout>(R.id.layout_anc).visibility = View.GONE//主动降噪帮助文字
                requireView().findViewById<TextView>(R.id.btn_game_mode).visibility = View.GONE//游戏模式
                requireView().findViewById<TextView>(R.id.tv_alert).visibility = View.GONE//环境音提示
                requireView().findViewById<TextView>(R.id.btn_alert_sound).visibility = View.GONE//环境音提示帮助文字
                requireView().findViewById<Switch>(R.id.selected_game_mode).visibility = View.VISIBLE//游戏模式开关
                // The device gets 0x01 when the switch is checked and 0x00 when it is cleared. A
                // change made from code is also sent, because this branch has no isCode guard.
                requireView().findViewById<Switch>(R.id.selected_game_mode).setOnCheckedChangeListener { p0, p1 ->
                    (activity as DeviceDetailsActivity).setGameSwitch(T7PInfoMgr.Information.SET_GAME,if(p1) 0x01 else 0x00)
                }//游戏模式开关
            }
            else -> {
            }
        }
    }

    private fun initSwitch(devPram: String) {
        // Only T10M has a branch, so the touch switch and the list rows exist only for that model.
        when (devPram) {
            "T10M" -> {
                requireView().findViewById<ConstraintLayout>(R.id.layout_sound).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tv_sound).visibility = View.VISIBLE
                requireView().findViewById<Switch>(R.id.touchSelected).visibility = View.VISIBLE//多点触控开关
                requireView().findViewById<ConstraintLayout>(R.id.layout_sound2).visibility = View.VISIBLE//多功能键
                requireView().findViewById<Switch>(R.id.touchSelected).setOnCheckedChangeListener { p0, p1 ->
                    if (isCode) {
                        isCode = false
                    } else {
                        (activity as DeviceDetailsActivity).managerLorvevelEvent(LorvevelANCMgr.SET_TOUCH_TONE, if (p1) 1 else 0)
                    }
                }//多点触控开关
                initSwitchData()//初始化开关数据
            }
        }
    }

    /**
     * Every entry starts closed (false). The device's real state comes later through getEQMode and
     * getGameMode.
     */
    private fun initSwitchData() {
        val other_set = resources.getStringArray(R.array.other_set)
        // Clearing first keeps the rows from doubling if this runs again on a recreated view.
        beans.clear()
        for (str in other_set) {
            val bean = OtherSettingBean(str, false)
            beans.add(bean)
        }
        initListView()
    }

    private fun initListView() {
        adapter = SoundGameSwitchAdapter(context, beans)
        requireView().findViewById<NoScrollListView>(R.id.lv_sound).setAdapter(adapter)
        // The row flips and redraws before the command is sent, so the UI shows the new state even
        // if the device never confirms it.
        adapter?.onItemClickListener = { position ->
            val setOtherBean = beans.get(position)
            setOtherBean.isOpen = !setOtherBean.isOpen
            adapter?.notifyDataSetChanged()
            val detailsActivity = activity as DeviceDetailsActivity
            when (position) {
                // 1 is sent for open and 0 for closed. Positions other than 0 and 1 only flip the
                // row locally.
                0 -> {
                    detailsActivity.managerLorvevelEQGameEvent(LorvevelOtherMgr.SET_EQ, if (setOtherBean.isOpen) 1 else 0)
                }
                1 -> {
                    detailsActivity.managerLorvevelEQGameEvent(LorvevelOtherMgr.SET_GAME, if (setOtherBean.isOpen) 1 else 0)
                }
            }
        }
    }

    private fun startIntent(cls: Class<*>, msg: String, type: Int, bean: NewSupportDocBean?) {
        // A failure to start the activity is only logged, so the tap has no visible effect.
        try {
            val intent = Intent()
            intent.setClass(requireContext(), cls)
            intent.putExtra("titleName", msg)
            intent.putExtra("type", type)
            // Passes the FAQ data under the same "bean" key that this fragment's own activity uses
            // for the Bluetooth device.
            intent.putExtra("bean", bean)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun chenckVersionTask(type: String) {
        try {
            // The model string comes from initData, for example "T10M" for types 2 and 5.
            CheckVersionTask(requireContext(), this).checkVersion(type)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onSuccess(bean: VersionBean) {
        this.versionBean = bean
    }

    private fun initDisconnectPop() {
        // The popup is built once here and kept, so the listeners set in setOnViewListener stay
        // attached for every later show.
        mDisconnectPopup = EasyPopup.create()
            .setContentView(context, R.layout.popup_disconnect)
            .setFocusAndOutsideEnable(true)
            .setBackgroundDimEnable(true)
            .setFocusable(true)
            .setDimValue(0.5f)
            .setWidth(WindowManager.LayoutParams.MATCH_PARENT)
            .setHeight(WindowManager.LayoutParams.WRAP_CONTENT)
            .setOnViewListener { view, popup ->
                view.findViewById<TextView>(R.id.cancelBtn).setOnClickListener {
                    mDisconnectPopup.dismiss()
                }
                view.findViewById<TextView>(R.id.sureBtn).setOnClickListener {
                    mDisconnectPopup.dismiss()
                    // RESULT_OK before finish tells the caller that the user chose to disconnect.
                    // Cancel only closes the popup.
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
            .setWidth(WindowManager.LayoutParams.MATCH_PARENT)
            .setHeight(WindowManager.LayoutParams.WRAP_CONTENT)
            .setOnViewListener { view, popup ->
                etDeviceName = view.findViewById(R.id.et_device_name)
                // Fills the field with the saved name, or the Bluetooth name, or "" when bean or
                // its name is null.
                etDeviceName?.setText(
                    bean?.equipmentName
                        ?: if (bean != null && bean!!.name != null) bean?.name else ""
                )
                // The hint keeps the Bluetooth name, and an empty submission falls back to it.
                etDeviceName?.hint = bean?.name
                view.findViewById<TextView>(R.id.cancelBtn).setOnClickListener {
                    mChangeNamePopup.dismiss()
                }
                view.findViewById<TextView>(R.id.sureBtn).setOnClickListener {
                    // Reads the field again instead of using etDeviceName, and both refer to the
                    // same et_device_name view.
                    val deviceName = view.findViewById<TextView>(R.id.et_device_name).text.toString()
                    // A name entered by the user is shown, stored on bean and written to the saved
                    // device map.
                    if (deviceName.isNotEmpty()) {
                        requireView().findViewById<TextView>(R.id.tv_equipment_name).text = deviceName
                        bean?.equipmentName = deviceName
                        saveDeviceMap(deviceName)
                    } else {
                        // With an empty field, the hint (the Bluetooth name) is used. If that is
                        // empty too, nothing changes and the popup just closes.
                        val deviceName = (etDeviceName?.hint ?: "").toString()
                        if (deviceName.isNotEmpty()) {
                            requireView().findViewById<TextView>(R.id.tv_equipment_name).text = deviceName
                            bean?.equipmentName = deviceName
                            saveDeviceMap(deviceName)
                        }
                    }
                    mChangeNamePopup.dismiss()
                }
            }
            .apply()
    }

    private fun showChangeNamePop(view: View) {
        // Refills the field on every show, so text left from a cancelled edit is dropped. Before
        // etDeviceName is set in the popup's view callback, this does nothing.
        etDeviceName?.setText(
            bean?.equipmentName
                ?: if (bean != null && bean!!.name != null) bean?.name else ""
        )
        mChangeNamePopup.showAtAnchorView(view, 0, 0)
    }

    /**
     * prgress is both the bar value and the label text, so 80 shows as "80%". The drawable lets
     * the caller colour the bar.
     */
    fun setLeftBattery(prgress: Int, d: Drawable) {
        requireView().findViewById<ContentLoadingProgressBar>(R.id.pg_left).progress = prgress
        requireView().findViewById<ContentLoadingProgressBar>(R.id.pg_left).progressDrawable = d
        requireView().findViewById<TextView>(R.id.tv_left_value).text = "$prgress%"
    }

    fun setRightBattery(prgress: Int, d: Drawable) {
        requireView().findViewById<ContentLoadingProgressBar>(R.id.pg_right).progress = prgress
        requireView().findViewById<ContentLoadingProgressBar>(R.id.pg_right).progressDrawable = d
        requireView().findViewById<TextView>(R.id.tv_right_value).text = "$prgress%"
    }

    /**
     * Only updates the radio buttons and sends nothing. Codes other than 0x00, 0x01 and 0x02 leave
     * the selection unchanged.
     */
    fun getANCMode(mode: Int) {
        when (mode) {
            0x00 -> {
                requireView().findViewById<RadioButton>(R.id.btn_anc_bridge).isChecked = true
            }
            0x01 -> {
                requireView().findViewById<RadioButton>(R.id.btn_anc_open).isChecked = true
            }
            0x02 -> {
                requireView().findViewById<RadioButton>(R.id.btn_anc_off).isChecked = true
            }
        }
    }

    /**
     * Mirrors the rb_mode_A and rb_mode_B click logic. Mode 0 hides btn_anc_off and mode 1 shows
     * it, and no command is sent.
     */
    fun getListeningMode(mode: Int) {
        when (mode) {
            0 -> {
                requireView().findViewById<RadioButton>(R.id.rb_mode_A).isChecked = true
                requireView().findViewById<RadioButton>(R.id.btn_anc_off).visibility = View.INVISIBLE
            }
            1 -> {
                requireView().findViewById<RadioButton>(R.id.rb_mode_B).isChecked = true
                requireView().findViewById<RadioButton>(R.id.btn_anc_off).visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    /**
     * Index 0 requires the list filled by initSwitchData, which is built only for T10M. With an
     * empty list this throws IndexOutOfBoundsException.
     */
    fun getEQMode(isopen:Boolean){
        val beaninfo = beans[0]
        beaninfo.isOpen = isopen
        adapter?.notifyDataSetChanged()
    }

    /**
     * Index 1 has the same precondition as getEQMode.
     */
    fun getGameMode(isopen:Boolean){
        val beaninfo = beans[1]
        beaninfo.isOpen = isopen
        adapter?.notifyDataSetChanged()
    }

    fun getT7PCurrentEQMode(mode:Int){
        // mode must be a valid index into t7pEqNames, or the lookup throws.
        requireView().findViewById<TextView>(R.id.btn_eq_sound).setText(t7pEqNames[mode])
    }

    override fun onClick(v: View?) {
        // A tap is handled only if isSingleClick accepts that view id. Each branch then matches
        // the view by looking it up again by id.
        if (null != v && isSingleClick(v.id)) {
            if (v == view?.findViewById<View>(R.id.backLeft)) {
                requireActivity().finish()
            } else if (v == view?.findViewById<View>(R.id.tv_mine)) {
                requireActivity().finish()
            } else if (v == view?.findViewById<View>(R.id.iv_disconnect)) {
                showDisconnectPop(requireView().findViewById(R.id.root))
            } else if (v == view?.findViewById<View>(R.id.layout_firmware_update)) {
                // The device type decides the update screen. Type 7, although named "T11P" in
                // initData, takes the last branch.
                val mDeviceType = checkDevType(bean?.name)
                // 2、5 为 T10M，6 为 T11P，10 为 T7P
                if (mDeviceType == 2 || mDeviceType == 5) {
                    val intent = Intent(context, T10MUpdateActivity::class.java)
                    intent.putExtra("Version", (activity as DeviceDetailsActivity).APIVersion)
                    // Carries the cached check result, which is null if onSuccess has not run yet.
                    intent.putExtra("versionBean", versionBean)
                    // Only the T10M path starts for a result, with request code 153, which the
                    // activity handles. The other update screens are started without one.
                    requireActivity().startActivityForResult(intent, 153)
                } else if (mDeviceType == 6 || mDeviceType == 10) {
                    val intent = Intent(context, UpgradeSoftwareT11PActivity::class.java)
                    intent.putExtra("Version", (activity as DeviceDetailsActivity).APIVersion)
                    intent.putExtra("versionBean", versionBean)
                    startActivity(intent)
                } else {
                    val intent = Intent(context, UpgradeSoftwareActivity::class.java)
                    intent.putExtra("Version", (activity as DeviceDetailsActivity).APIVersion)
                    intent.putExtra("versionBean", versionBean)
                    startActivity(intent)
                }
            } else if (v == view?.findViewById<View>(R.id.layout_help)) {
                val msg = getString(R.string.faq_act_title)
                // Type 5 tells DocumentActivity what to show, and docBean may still be null here.
                startIntent(DocumentActivity::class.java, msg, 5, docBean)
            } else if (v == view?.findViewById<View>(R.id.btn_anc_bridge)) {
                // The codes sent differ from the codes getANCMode reads. The bridge button sends
                // 0x01, the open button 0x00 and the off button 0xFF.
                setANCMode(0x01)
            } else if (v == view?.findViewById<View>(R.id.btn_anc_open)) {
                setANCMode(0x00)
            } else if (v == view?.findViewById<View>(R.id.btn_anc_off)) {
                setANCMode(0xFF)
            } else if (v == view?.findViewById<View>(R.id.rb_mode_A)) {
                setListenMode(0)
                // In mode A the off option is hidden. If it was selected, ANC is moved to 0x00 so
                // the device is not left in a mode the UI can no longer show.
                requireView().findViewById<RadioButton>(R.id.btn_anc_off).visibility = View.INVISIBLE
                if (requireView().findViewById<RadioButton>(R.id.btn_anc_off).isChecked) {
                    setANCMode(0x00)
                }
            } else if (v == view?.findViewById<View>(R.id.rb_mode_B)) {
                setListenMode(1)
                requireView().findViewById<RadioButton>(R.id.btn_anc_off).visibility = View.VISIBLE
            } else if (v == view?.findViewById<View>(R.id.layout_keyset)) {
                startActivity(Intent(context, BlueUiSettingActivity::class.java))
            } else if (v == view?.findViewById<View>(R.id.tv_equipment_name) || v == view?.findViewById<View>(R.id.iv_change_name)) {
                // Both the name text and the pencil icon open the same rename popup, anchored on
                // the root view.
                showChangeNamePop(requireView().findViewById(R.id.root))
            } else if (v == view?.findViewById<View>(R.id.btn_eq_sound)){
                val mDeviceType = checkDevType(bean?.name)
                // Only type 10 has the EQ picker. On other types the tap does nothing.
                if (mDeviceType == 10) {
                    showT7PEQModeDialog(requireView().findViewById<View>(R.id.btn_eq_sound))
                }
            }
        }
    }

    private fun showT7PEQModeDialog(view: View) {
        try {
            // An empty name array would leave nothing to pick, so no dialog is shown.
            if(t7pEqNames.isNotEmpty()){
                if (null == t7pEQModeDialogFragment) {
                    t7pEQModeDialogFragment =
                        T7PEQModeDialogFragment.newInstance(view, t7pEqNames) {
                            (activity as DeviceDetailsActivity).setEQMode(T7PInfoMgr.Information.SET_EQ, it)
                        }
                }
                // The isAdded check stops a second tap from adding the same dialog again while it
                // is showing.
                if (null != t7pEQModeDialogFragment && !t7pEQModeDialogFragment!!.isAdded) {
                    val transaction = requireActivity().supportFragmentManager.beginTransaction()
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    // Shown through the activity's fragment manager, so the dialog is not a child
                    // of this fragment.
                    t7pEQModeDialogFragment?.show(transaction, "t7pEQModeDialog")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private fun setANCMode(currentMode: Int) {
        // The cast throws if this fragment sits in any other activity. Every command path here
        // assumes DeviceDetailsActivity.
        val detailsActivity = activity as DeviceDetailsActivity
        // Only types 1 and 6 go through managerAncEvent, and 2 and 5 through managerLorvevelAnc. For
        // any other type the call does nothing.
        when (checkDevType(bean?.name)) {
            1, 6 -> detailsActivity.managerAncEvent(
                ANCGaiaManager.Information.SET_ANC_MODEL,
                currentMode
            )
            2, 5 -> detailsActivity.managerLorvevelAnc(LorvevelDataMgr.SET_ANC_MODEL, currentMode)
        }
    }

    /**
     * Uses the same type split as setANCMode: the loop command for types 1 and 6, the Lorvevel
     * loop for 2 and 5, and nothing for other types.
     */
    private fun setListenMode(mode: Int) {
        val detailsActivity = activity as DeviceDetailsActivity
        when (checkDevType(bean?.name)) {
            1, 6 -> detailsActivity.managerAncEvent(
                ANCGaiaManager.Information.SET_ANC_LOOP,
                mode
            )
            2, 5 -> detailsActivity.managerLorvevelEvent(LorvevelANCMgr.SET_LOOP, mode)
        }
    }

    /**
     * Public and overloaded. The two-argument call below resolves to the imported utility, not to
     * this method.
     */
    fun saveDeviceMap(equipmentName: String) {
        try {
            // Reads the whole stored map, edits matching entries in memory, then writes the map
            // back in one call.
            val deviceMap = getDeviceMap(requireContext())
            deviceMap?.let {
                val iterator: Iterator<Map.Entry<String, BluetoothBean>> =
                    deviceMap.iterator()
                while (iterator.hasNext()) {
                    val entry: Map.Entry<String, BluetoothBean> = iterator.next()
                    val bean = entry.value
                    val address = bean.address
                    // Matches on address, so every stored entry with the current device's address
                    // is renamed.
                    if (address == this.bean?.address) {
                        bean.equipmentName = equipmentName
                    }
                }
            }
            // Runs even when the map is null, so this passes null to the utility. Any exception is
            // only logged, leaving the on-screen name changed but not saved.
            saveDeviceMap(requireContext(), deviceMap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
