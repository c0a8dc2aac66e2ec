/*
 * Shows the signed-in user's profile page. It reads a stored uid, asks SlideshowViewModel for user
 * info and app version info, and fills the views when the LiveData values arrive. onViewCreated
 * sets up click handlers, builds two EasyPopup dialogs and then registers observers. onResume
 * repeats the user-info request every time the fragment resumes. The fields keep the first
 * UserInfo record so the profile tap can pass it on to PersonalInformationActivity. Logout and a
 * result code of 100 both set result 101 on the host activity and finish it.
 */
package com.dallelor.smartwear.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.dallelor.smartwear.BuildConfig
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.UserInfo
import com.dallelor.smartwear.ui.DeleteAccountActivity
import com.dallelor.smartwear.ui.DocumentActivity
import com.dallelor.smartwear.ui.PersonalInformationActivity
import com.dallelor.smartwear.utils.CacheDataManager
import com.dallelor.smartwear.utils.SPUtils
import com.dallelor.smartwear.utils.showClearCacheDialog
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.viewmodel.SlideshowViewModel
import com.zyyoona7.popup.EasyPopup

class MineFragment : Fragment(), View.OnClickListener {

    /**
     * Lazy, so the ViewModel is created on first use, which is the first getData call. It is
     * scoped to this fragment, and its factory needs the application; requireActivity throws if
     * this is touched before the fragment is attached.
     */
    private val viewModel by lazy {
        ViewModelProvider(
            this,
            SlideshowViewModel.Factory(requireActivity().application)
        ).get(SlideshowViewModel::class.java)
    }
    /**
     * Both popups are assigned in initLogoutPop and initMorePop from onViewCreated, so showing
     * either before then throws UninitializedPropertyAccessException.
     */
    lateinit var mLogoutPopup: EasyPopup
    lateinit var mMorePopup: EasyPopup


    /**
     * 个人信息参数
     */
    var nickname: String? = null
    /**
     * These fields are copied from the first user-info record in setData and stay 0 or null until
     * a response arrives; onClick sends them as extras to PersonalInformationActivity.
     */
    var height = 0
    var weight = 0f
    var sex: String? = null
    var birthday: String? = null
    var headurl: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // There is no view binding; later methods look views up by id through requireView.
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    /**
     * Listeners and popups are built before the observers. LiveData hands its latest value to a
     * new observer, so a result posted before observeAppInfo still reaches setData.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initData()
        initEvent()
        initLogoutPop()
        initMorePop()
        observeAppInfo()
    }

    private fun initData(){
        getData()
    }

    private fun getData() {
        // SPUtils.get falls back to an empty string. An empty uid means nobody is signed in, so no
        // request is sent.
        val uid=SPUtils.get(context, "uid", "").toString()
        if (uid.isNotEmpty()) {
            viewModel.getUserInfo(uid)
        }
    }

    override fun onResume() {
        super.onResume()
        // On first display this runs after onViewCreated, so getUserInfo is requested twice: once
        // here and once from initData.
        val uid=SPUtils.get(context, "uid", "").toString()
        if (uid.isNotEmpty()) {
            viewModel.getUserInfo(uid)
        }
    }

    private fun initEvent(){
        // Every view listed here shares this fragment as its listener, and onClick tells them
        // apart by comparing the view instance.
        requireView().findViewById<ConstraintLayout>(R.id.userinfo)!!.setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.logout_btn)!!.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_mine)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.backLeft)!!.setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.clear_cache)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.more_btn)!!.setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.check_update)!!.setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.delete_account)!!.setOnClickListener(this)
    }

    private fun observeAppInfo() {
        // This fires after the check_update tap calls getAPPInfo. The map must contain a numeric
        // androidversionCode: if data or the key is null, !! throws NullPointerException, and a
        // non-numeric value makes toInt throw NumberFormatException.
        viewModel.appInfoLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            // A remote androidversionCode at or below this app's VERSION_CODE counts as current and only shows a toast.
            // Only a higher value goes on to open the market link.
            if (it.data?.get("androidversionCode")!!.toInt() <= BuildConfig.VERSION_CODE) {
                showToastShort(context, getString(R.string.isNewVer))
            } else {
                //需要更新
                val url = it.data?.get("androidUrl")
                // If androidUrl is missing or empty while an update exists, nothing happens and no
                // message is shown.
                if (url != null && url.isNotEmpty()) {
                    viewModel.toMarkets(requireContext(), url)//跳转应用市场
                }
            }

        })

        viewModel.userInfoLiveData.observe(viewLifecycleOwner, Observer {
            // A null list leaves the fields and views as they were.
            val dataBean=it.data
            setData(dataBean)
        })

        // Every verError emission shows the same network-error toast, whatever value it carries.
        viewModel.verError.observe(viewLifecycleOwner, Observer {
            showToastShort(context, getString(R.string.toast_network_error))
        })
    }

    /**
     * 设置个人数据
     */
    private fun setData(dataBean: ArrayList<UserInfo>?) {
        // Only index 0 is read, so a non-null but empty list throws IndexOutOfBoundsException.
        if (dataBean != null) {
            nickname = dataBean[0].nickname
            height = dataBean[0].height
            weight = dataBean[0].weight
            sex = dataBean[0].sex
            birthday = dataBean[0].birthday
            headurl=dataBean[0].headurl
            requireView().findViewById<TextView>(R.id.tv_username).text = nickname
            // height is an Int and weight is a Float, so the two format strings need an integer
            // and a floating-point specifier. A mismatched specifier makes String.format throw
            // IllegalFormatConversionException.
            requireView().findViewById<TextView>(R.id.tv_height).text = String.format(getString(R.string.mine_height),height)
            requireView().findViewById<TextView>(R.id.tv_weight).text = String.format(getString(R.string.mine_weight),weight)
            // This compares the stored text with the localized male label. Any other value,
            // including null or the label of another locale, shows the female icon.
            if (sex == getString(R.string.personal_information_male)) {
                requireView().findViewById<ImageView>(R.id.iv_sex).setImageResource(R.mipmap.ic_my_man)
            } else {
                requireView().findViewById<ImageView>(R.id.iv_sex).setImageResource(R.mipmap.ic_my_female)
            }

            // Glide.with(this) ties the load to the fragment's lifecycle, and CircleCrop draws the
            // avatar as a circle; a null headurl is passed straight to load.
            Glide.with(this)
                .load(headurl)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(requireView().findViewById<ImageView>(R.id.iv_head))
        }
    }

    /**
     * 初始化注销弹框
     */
    private fun initLogoutPop() {
        // The popup spans the full width and dims the screen behind it to 50 percent; tapping
        // outside closes it.
        mLogoutPopup = EasyPopup.create()
            .setContentView(context, R.layout.popup_logout)
            .setFocusAndOutsideEnable(true)
            .setBackgroundDimEnable(true)
            .setFocusable(true)
            .setDimValue(0.5f)
            .setWidth(ConstraintLayout.LayoutParams.MATCH_PARENT)
            .setHeight(ConstraintLayout.LayoutParams.WRAP_CONTENT)
            .setOnViewListener { view, popup ->
                view.findViewById<TextView>(R.id.cancelBtn).setOnClickListener {
                    mLogoutPopup.dismiss()
                }
                view.findViewById<TextView>(R.id.sureBtn).setOnClickListener {
                    mLogoutPopup.dismiss()
                    // With the uid removed, getData and onResume stop requesting user info. The
                    // host then gets result code 101 before it finishes, the same code used by the
                    // deletion path in onActivityResult.
                    SPUtils.remove(context, "uid")
                    activity?.setResult(101)
                    activity?.finish()
                }
            }
            .apply()
    }

    /**
     * 更多弹框
     */
    private fun initMorePop() {
        // Unlike the logout popup, this one uses its content width and is shown next to the tapped
        // button.
        mMorePopup = EasyPopup.create()
            .setContentView(context, R.layout.popup_more)
            .setFocusAndOutsideEnable(true)
            .setBackgroundDimEnable(true)
            .setFocusable(true)
            .setDimValue(0.5f)
            .setWidth(ConstraintLayout.LayoutParams.WRAP_CONTENT)
            .setHeight(ConstraintLayout.LayoutParams.WRAP_CONTENT)
            .setOnViewListener { view, popup ->
                view.findViewById<TextView>(R.id.tv_appVersion)
                    .setOnClickListener {
                        mMorePopup.dismiss()
                        showToastShort(context, "V" + BuildConfig.VERSION_NAME)
                    }
                view.findViewById<TextView>(R.id.tv_softwareTxt)
                    .setOnClickListener {
                        mMorePopup.dismiss()
                        // The type extra tells DocumentActivity which text to show: 2 for the
                        // licence, 0 for privacy.
                        startIntent(DocumentActivity::class.java, getString(R.string.licence), 2)
                    }

                view.findViewById<TextView>(R.id.tv_privacyTxt)
                    .setOnClickListener {
                        mMorePopup.dismiss()
                        startIntent(DocumentActivity::class.java,  getString(R.string.privacy), 0)
                    }
            }
            .apply()
    }

    private fun showLogoutPop(view: View) {
        mLogoutPopup.showAtAnchorView(view, 0, 0)
    }

    private fun showMorePop(view: View) {
        mMorePopup.showAtAnchorView(view, 2, 0)
    }

    /**
     * 统一的跳转
     */
    fun startIntent(curClass: Class<*>, title: String, type: Int) {
        // Any exception from building or starting the intent is caught and printed, so a failed
        // launch leaves the user on this screen.
        try {
            val intent = Intent()
            intent.setClass(requireContext(), curClass)

            intent.putExtra("titleName", title)
            intent.putExtra("type", type)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(view: View?) {
        // isSingleClick filters repeated taps per view id; a null view is ignored.
        if ( view!= null && isSingleClick(view.id)) {
            // Each branch runs a fresh findViewById and compares it with the clicked view. View
            // does not override equals, so a branch matches only the same instance.
            when (view) {
                requireView().findViewById<ConstraintLayout>(R.id.userinfo) -> {
                    val intent= Intent(context, PersonalInformationActivity::class.java)
                    intent.putExtra("nickname", nickname)
                    intent.putExtra("height", height)
                    intent.putExtra("weight", weight)
                    intent.putExtra("birthday",birthday)
                    intent.putExtra("sex", sex)
                    intent.putExtra("headurl",headurl)
                    startActivity(intent)
                }
                requireView().findViewById<LinearLayout>(R.id.logout_btn) -> {
                    // The popup is anchored to the root layout, not to the tapped button.
                    showLogoutPop(requireView().findViewById(R.id.root))
                }
                requireView().findViewById<TextView>(R.id.tv_mine) -> {
                    activity?.finish()
                }
                requireView().findViewById<ImageView>(R.id.backLeft) -> {
                    activity?.finish()
                }
                requireView().findViewById<ConstraintLayout>(R.id.clear_cache) -> {
                    // The callback runs clearAllCache and picks the success or failure toast from
                    // its Boolean result.
                    showClearCacheDialog(
                        requireContext(),
                        R.string.clearCacheMsg,
                        R.string.clearCacheTitle
                    ) {
                        if (CacheDataManager.clearAllCache(context)) {
                            showToastShort(
                                context,
                                getString(R.string.toast_clean_success)
                            )
                        } else {
                            showToastShort(
                                context,
                                getString(R.string.toast_clean_fail)
                            )
                        }
                    }
                }
                requireView().findViewById<ImageView>(R.id.more_btn) -> {
                    showMorePop(view)
                }

                requireView().findViewById<ConstraintLayout>(R.id.check_update) -> {
                    viewModel.getAPPInfo()
                }

                requireView().findViewById<ConstraintLayout>(R.id.delete_account) -> {
                    // The request code 100 is never checked; onActivityResult acts on the result
                    // code only.
                    startActivityForResult(Intent(context, DeleteAccountActivity::class.java), 100)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only resultCode 100 is handled, from any activity started for a result. It sets 101 on
        // the host and closes it, for example when DeleteAccountActivity returns 100 after a
        // deletion.
        when(resultCode){
            100->{
                activity?.setResult(101)
                activity?.finish()
            }
        }

    }
}
