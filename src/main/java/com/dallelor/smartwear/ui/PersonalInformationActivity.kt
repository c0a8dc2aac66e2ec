/*
 * Lets the user edit a profile (nickname, sex, birthday, height, weight and head picture) and
 * saves it through SlideshowViewModel. Values arrive as launch intent extras and are shown in text
 * views. Wheel pickers built once in initView write each choice back into its text view. A new
 * head picture goes from camera or gallery through a square UCrop crop into resultUri, which
 * decides whether save sends a multipart upload or a plain update. Save parses height and weight
 * back out of the text views, so the "cm" and "kg" suffix format is shared by initData, the
 * pickers and onClick.
 */
package com.dallelor.smartwear.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bigkoo.pickerview.view.TimePickerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.dallelor.smartwear.R
import com.dallelor.smartwear.utils.language
import com.dallelor.smartwear.utils.SPUtils
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.viewmodel.SlideshowViewModel
import com.permissionx.guolindev.PermissionX
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import com.zyyoona7.popup.EasyPopup

import java.io.File
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_personalinformation.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class PersonalInformationActivity : BaseActivity(), View.OnClickListener {

    /**
     * All four pickers are created in initView and used with !! in onClick and in their own
     * buttons, so they must be built before any click reaches onClick.
     */
    private var pvCustomSex: OptionsPickerView<String>? = null
    private var pvCustomBirthday: TimePickerView? = null
    private var pvCustomHeight: OptionsPickerView<Int>? = null
    private var pvCustomWeight: OptionsPickerView<String>? = null
    /**
     * Assigned in initUpdateHeadPop; calling showUpdateHeadPop before that throws because the
     * lateinit is not yet set.
     */
    lateinit var mUpdateHeadPopup: EasyPopup
    /**
     * Where the camera writes its photo; set in openCamera, read by the 1001 result branch, and
     * kept across recreation by onSaveInstanceState.
     */
    private lateinit var photoUri: Uri
    /**
     * The cropped head picture; non-null makes save upload it, and a 200 response clears it so the
     * next save does not upload the same file again.
     */
    private var resultUri: Uri? = null
    private val sexList = ArrayList<String>()
    private val heightList = ArrayList<Int>()
    /**
     * Whole kilograms 10..489 as strings; the weight picker joins them with the tenths column in
     * weightBList.
     */
    private val weightAList = ArrayList<String>()
    /**
     * Tenths of a kilogram, "0".."9", the second column of the weight picker.
     */
    private val weightBList = ArrayList<String>()
    private val path = Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DCIM + File.separator
    /**
     * Built on first use with a factory that receives the application; later reads return the same
     * instance.
     */
    private val viewModel: SlideshowViewModel by lazy { ViewModelProvider(this, SlideshowViewModel.Factory(application)).get(SlideshowViewModel::class.java) }
    override fun addView() = R.layout.activity_personalinformation

    override fun initBar() {
    }

    /**
     * initData fills sexList, heightList and the weight lists before the pickers are handed those
     * lists by setPicker and setNPicker.
     */
    override fun initView() {
        initData()
        initEvent()
        observeUserInfo()
        initSexOptionPicker()
        initBirthdayOptionPicker()
        initHeightOptionPicker()
        initWeightOptionPicker()
        initUpdateHeadPop()
    }

    /**
     * Only errorCode 200 produces a toast; any other code in updateInfoLiveData is silently
     * ignored. Both the plain update and the head upload report through this LiveData.
     */
    private fun observeUserInfo() {
        viewModel.updateInfoLiveData.observe(this, Observer {
            if (it.errorCode == 200) {
                resultUri = null
                context.showToastShort(getString(R.string.toast_save_success))
            }
        })
        viewModel.verError.observe(this, Observer {
            context.showToastShort(getString(R.string.toast_network_error))
        })
    }

    fun initData() {
        // Missing string extras yield null. A missing height shows "0cm", and the float weight
        // prints with a decimal, e.g. 65.5f becomes "65.5kg", which onClick later parses back.
        val nickname = intent.getStringExtra("nickname")
        val sex = intent.getStringExtra("sex")
        val headurl = intent.getStringExtra("headurl")
        val birthday = intent.getStringExtra("birthday")
        val height = intent.getIntExtra("height", 0)
        val weight = intent.getFloatExtra("weight", 0.0f)
        edit_nickname.setText(nickname)
        tvSex.setText(sex)
        tvBirthday.setText(birthday)
        tvHeight.setText("${height}cm")
        tvWeight.setText("${weight}kg")
        Glide.with(this).load(headurl).apply(RequestOptions.bitmapTransform(CircleCrop())).into(iv_head)

        sexList.add(getString(R.string.personal_information_male))
        sexList.add(getString(R.string.personal_information_female))
        // heightList gets 49..219 inclusive, 171 entries; j starts the tenths list below.
        var i = 49
        var j = 0
        while (true) {
            heightList.add(i)
            i++
            if (i > 219) {
                break
            }
        }
        // Fills 10..489 inclusive, 480 entries, stopping after 489 is added.
        var a = 10
        while (true) {
            weightAList.add("$a")
            a++
            if (a > 489) {
                break
            }
        }
        // Fills "0".."9", ten entries.
        while (true) {
            weightBList.add("$j")
            j++
            if (j > 9) {
                break
            }
        }
    }

    fun initEvent() {
        backLeft.setOnClickListener(this)
        btn_save.setOnClickListener(this)
        tvSex.setOnClickListener(this)
        tvBirthday.setOnClickListener(this)
        tvHeight.setOnClickListener(this)
        tvWeight.setOnClickListener(this)
        tv_update_head.setOnClickListener(this)
    }
    /**
     * The select listener maps the first wheel index to sexList, so index 0 writes the male label
     * and 1 the female label.
     */
    private fun initSexOptionPicker() {
        val language: String = language(this)
        //条件选择器初始化
        pvCustomSex = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, option2, options3, v ->
            tvSex.setText(sexList.get(options1))
        })
            .setLayoutRes(R.layout.pickerview_custom_sex_options) { v: View ->
                val tvFinish = v.findViewById<TextView>(R.id.tv_finish)
                val tvCancel = v.findViewById<TextView>(R.id.tv_cancel)
                val tvTitle = v.findViewById<TextView>(R.id.tv_title)
                // When the language string ends with one of these codes, the buttons and title
                // drop to 15sp, likely so longer translated labels fit.
                if (language.endsWith("es") || language.endsWith("ru") || language.endsWith("pt") ||
                    language.endsWith("de") || language.endsWith("it")){
                    tvFinish.textSize = 15.toFloat()
                    tvCancel.textSize = 15.toFloat()
                    tvTitle.textSize = 15.toFloat()
                }
                // returnData makes the picker call the select listener with the current wheel
                // position; only then does the text view change, and dismiss closes the picker
                // afterwards.
                tvFinish.setOnClickListener { v: View? ->
                    pvCustomSex!!.returnData()
                    pvCustomSex!!.dismiss()
                }
                tvCancel.setOnClickListener { v: View? ->
                    pvCustomSex!!.dismiss()
                }
            }
            .isDialog(false) //是否显示为对话框样式
            .setOutSideCancelable(true)
            .setContentTextSize(20)
            .setLineSpacingMultiplier(2f)
            .build()
        // A single column; the second and third listener indices are unused here.
        pvCustomSex!!.setPicker(sexList)
    }

    /**
     * Birthdays range from 1 January 1900 to the moment the picker is built, and the wheels open
     * on that end date.
     */
    fun initBirthdayOptionPicker() {
        // 时间选择器初始化
        val startDate = Calendar.getInstance()
        // Indexed assignment calls Calendar.set(year, month, date); month 0 is January.
        startDate[1900, 0] = 1
        val endDate = Calendar.getInstance()
        pvCustomBirthday = TimePickerBuilder(this, OnTimeSelectListener { date, v ->
            tvBirthday.setText(getTime(date))
        }).setRangDate(startDate, endDate)
            .setDate(endDate)
            .setLayoutRes(R.layout.pickerview_custom_time) {
                val tvFinish = it.findViewById<TextView>(R.id.tv_finish)
                val tvCancel = it.findViewById<TextView>(R.id.tv_cancel)
                tvFinish.setOnClickListener {
                    pvCustomBirthday!!.returnData()
                    pvCustomBirthday!!.dismiss()
                }
                tvCancel.setOnClickListener { pvCustomBirthday!!.dismiss() }
            }.setLabel("", "", "", "", "", "").setItemVisibleCount(4)
            .setLineSpacingMultiplier(4f)
            .isDialog(false)
            .setOutSideCancelable(true)
            .setContentTextSize(22)
            .build()
    }

    /**
     * Reuses the sex picker layout. setSelectOptions(101) opens at heightList[101], i.e. 49 + 101
     * = 150 cm.
     */
    private fun initHeightOptionPicker() {
        val language: String = language(this)
        //条件选择器初始化
        pvCustomHeight = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, options2, options3, v ->
            tvHeight.setText(heightList.get(options1).toString() + "cm")
        })
            .setLayoutRes(R.layout.pickerview_custom_sex_options) { v: View ->
                val tvFinish = v.findViewById<TextView>(R.id.tv_finish)
                val tvCancel = v.findViewById<TextView>(R.id.tv_cancel)
                val tvTitle = v.findViewById<TextView>(R.id.tv_title)
                if (language.endsWith("es") || language.endsWith("ru") || language.endsWith("pt") ||
                    language.endsWith("de") || language.endsWith("it")){
                    tvFinish.textSize = 15.toFloat()
                    tvCancel.textSize = 15.toFloat()
                    tvTitle.textSize = 15.toFloat()
                }
                // Finish commits the wheel position through the select listener, which writes e.g.
                // "150cm" into tvHeight.
                tvFinish.setOnClickListener { v: View? ->
                    pvCustomHeight!!.returnData()
                    pvCustomHeight!!.dismiss()
                }
                tvCancel.setOnClickListener { v: View? ->
                    pvCustomHeight!!.dismiss()
                }
            }
            .setSelectOptions(101)
            .isDialog(false) //是否显示为对话框样式
            .setOutSideCancelable(true)
            .setContentTextSize(20) //设置滚轮文字大小
            .build()
        pvCustomHeight!!.setPicker(heightList)
    }

    private fun initWeightOptionPicker() {
        val language: String = language(this)
        //条件选择器初始化
        pvCustomWeight = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, options2, options3, v ->
            val a = BigDecimal(weightAList.get(options1))
            val b = BigDecimal(weightBList.get(options2))
            val weight: BigDecimal = a.add(b.divide(BigDecimal(10)))
            tvWeight.setText("$weight" + "kg")
        })
            .setLayoutRes(R.layout.pickerview_custom_weight_options) { v: View ->
                val tvFinish = v.findViewById<TextView>(R.id.tv_finish)
                val tvCancel = v.findViewById<TextView>(R.id.tv_cancel)
                val tvTitle = v.findViewById<TextView>(R.id.tv_title)
                if (language.endsWith("es") || language.endsWith("ru") || language.endsWith("pt") ||
                    language.endsWith("de") || language.endsWith("it")){
                    tvFinish.textSize = 15.toFloat()
                    tvCancel.textSize = 15.toFloat()
                    tvTitle.textSize = 15.toFloat()
                }
                // The wheel container inside the custom weight layout.
                val linearLayout = v.findViewById<LinearLayout>(R.id.optionspicker)
                tvFinish.setOnClickListener { v: View? ->
                    pvCustomWeight!!.returnData()
                    pvCustomWeight!!.dismiss()
                }
                tvCancel.setOnClickListener { v: View? ->
                    pvCustomWeight!!.dismiss()
                }
                // A no-op click listener makes the container clickable, so taps on it are consumed
                // there instead of passing to the views beneath.
                linearLayout.setOnClickListener {}
            }
            .isDialog(false) //是否显示为对话框样式
            .setOutSideCancelable(true)
            .setContentTextSize(20) //设置滚轮文字大小
            .setLineSpacingMultiplier(2f)
            .build()
        // Two independent columns (whole kilograms and tenths) with no third column; the choice in
        // one does not change the other.
        pvCustomWeight!!.setNPicker(weightAList, weightBList, null)
    }

    /**
     * Builds the head-picture popup once. It is dimmed to 0.5, spans the full width, and closes on
     * an outside touch; apply() must run before it can be shown.
     */
    private fun initUpdateHeadPop() {
        mUpdateHeadPopup = EasyPopup.create()
            //设置布局文件
            .setContentView(context, R.layout.popup_updatehead)
            .setFocusAndOutsideEnable(true)
            .setBackgroundDimEnable(true)
            .setFocusable(true)
            .setDimValue(0.5f)
            //设置宽高
            .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            //设置子View点击事件
            .setOnViewListener { contentView, popupWindow ->
                val iv_close = contentView.findViewById<ImageView>(R.id.iv_close)
                val cameraBtn = contentView.findViewById<TextView>(R.id.cameraBtn)
                val photoBtn = contentView.findViewById<TextView>(R.id.photoBtn)
                iv_close.setOnClickListener{
                    mUpdateHeadPopup.dismiss()
                }
                // The popup closes first. The camera opens only if camera plus both storage
                // permissions are all granted; a partial grant does nothing.
                cameraBtn.setOnClickListener{
                    mUpdateHeadPopup.dismiss()
                    PermissionX.init(this)
                        .permissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .request { allGranted, grantedList, deniedList ->
                            if (allGranted) {
                                openCamera()
                            }
                        }
                }
                // The gallery needs only the two storage permissions, with the same all-or-nothing
                // rule.
                photoBtn.setOnClickListener{
                    mUpdateHeadPopup.dismiss()
                    PermissionX.init(this)
                        .permissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE).request{
                                allGranted, grantedList, deniedList ->
                            if (allGranted){
                                openAlbum()
                            }
                        }
                }
            }
            //apply()方法调用后  popupwindow才准备就绪
            .apply()
    }

    /**
     * Shows the popup anchored to the given view with zero offsets; onClick passes the root
     * layout.
     */
    private fun showUpdateHeadPop(anchorView: View) {
        mUpdateHeadPopup.showAtAnchorView(anchorView, 0, 0)
    }

    /**
     * Produces the text sent as birthday on save, e.g. 7 May 1990 becomes "1990-05-07".
     */
    private fun getTime(date: Date): String { //可根据需要自行截取数据显示
        val format = SimpleDateFormat("yyyy-MM-dd")
        return format.format(date)
    }


    /**
     * Writes the crop to a new timestamp-named JPEG in cacheDir. The crop is fixed at 1:1 with a
     * circular dim overlay and no grid, frame or bottom controls, compressed at quality 50; the
     * result returns to onActivityResult.
     */
    private fun startUcrop(uri: Uri) {
        val destinationUri: Uri = Uri.fromFile(File(cacheDir, "${System.currentTimeMillis()}" + ".jpg"))// 真实的目标地址
        val options = UCrop.Options()
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ROTATE, UCropActivity.ALL)
        options.setHideBottomControls(true)
        options.setFreeStyleCropEnabled(false)
        options.setShowCropGrid(false)
        options.setShowCropFrame(false)
        options.setCircleDimmedLayer(true)
        options.setCompressionQuality(50)
        UCrop.of(uri, destinationUri)
            .withOptions(options)
            .withAspectRatio(1f, 1f)
            .start(this)
    }

    override fun onClick(v: View?) {
        // Clicks with no view, or those rejected by isSingleClick for this id, are dropped before
        // any branch runs.
        if (v == null || !isSingleClick(v.id)) return
        if (v == backLeft) {
            finish()
        } else if (v == tvSex) {
            pvCustomSex!!.show()
        } else if (v == tvBirthday) {
            pvCustomBirthday!!.show()
        } else if (v == tvHeight) {
            pvCustomHeight!!.show()
        } else if (v == tvWeight) {
            pvCustomWeight!!.show()
        } else if (v == tv_update_head) {
            showUpdateHeadPop(root)
        } else if (v == btn_save) {
            // The uid comes from SPUtils, defaulting to an empty string when none is stored.
            val uid: String = SPUtils.get(context, "uid", "").toString()
            val nickname: String = edit_nickname.text.toString().trim()
            val sex: String = tvSex.text.toString().trim()
            val birthday: String = tvBirthday.text.toString()
            // Parsing depends on the suffix format, e.g. "150cm" becomes 150 and "65.5kg" becomes
            // 65.5f; text not in that form throws NumberFormatException.
            val height: Int = tvHeight.text.toString().replace("cm", "").toInt()
            val weight: Float = tvWeight.text.toString().replace("kg", "").toFloat()
            // With no new crop only the text fields are sent; otherwise the cropped file goes as a
            // multipart part named "file" alongside the same fields.
            if (resultUri == null){
                viewModel.updateUserInfo(uid, nickname, sex, birthday, weight, height)
            }else{
                //                上传头像
                val file = File(resultUri!!.path!!)
                val requestBody = RequestBody.create(MediaType.parse("image/jpg"), file)
                val filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
                viewModel.updateUserHeadInfo(filePart, uid, nickname, sex, birthday, weight, height)
            }
        }
    }

    /**
     * 打开相册
     */
    fun openAlbum(){
        // Asks for any openable image through ACTION_GET_CONTENT; the picked content uri returns
        // under request code 1002.
        val innerIntent = Intent()
        innerIntent.type = "image/*"
        innerIntent.action = Intent.ACTION_GET_CONTENT
        innerIntent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(innerIntent, 1002)
    }

    /**
     * 打开照相机,  需要动态申请 Manifest.permission.WRITE_EXTERNAL_STORAGE 权限 和 Manifest.permission.CAMERA权限
     */
    fun openCamera(){
        // The target is a fresh file in the app's external pictures directory. From API 24 it is
        // passed as a content uri from the FileProvider authority; below that, a file uri goes
        // straight to the camera. Either form is stored in photoUri for cropping.
        val innerIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        photoUri = getDestinationUri()
        photoUri = if (Build.VERSION.SDK_INT >= 24) {
            FileProvider.getUriForFile(this, "com.dallelor.smartwear.fileprovider", photoUri.path?.let { File(it) }!!)
        } else {
            getDestinationUri()
        }
        innerIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        startActivityForResult(innerIntent, 1001)
    }

    // photoUri is kept across a recreation while the camera is in front, for the 1001 branch.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // photoUri is only written once openCamera has set it, since reading an unset lateinit
        // throws.
        if (::photoUri.isInitialized) outState.putParcelable("photoUri", photoUri)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState.getParcelable<Uri>("photoUri")?.let { photoUri = it }
    }

    private fun getDestinationUri(): Uri {
        // The name carries the current milliseconds, e.g. fr_crop_1700000000000.jpg, so each
        // capture gets its own file.
        val fileName = String.format("fr_crop_%s.jpg", System.currentTimeMillis())
        val externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val cameraFile = File(externalFilesDir, fileName)
        return Uri.fromFile(cameraFile)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are not RESULT_OK, including a cancelled camera, gallery or crop, match no
        // branch and are ignored.
        when {
            //照相后返回
            requestCode == 1001 && resultCode == Activity.RESULT_OK -> {
                startUcrop(photoUri)
            }
            //选择相册后返回
            requestCode == 1002 && resultCode == Activity.RESULT_OK -> {
                // The gallery returns the chosen image uri in data; a null uri fails at the !!
                // below.
                val sourceUri = data?.data
                startUcrop(sourceUri!!)
            }
            //UCrop返回
            requestCode == 69 && resultCode == Activity.RESULT_OK -> {
                // Stores the crop for upload on the next save and shows it at once, cropped to a
                // circle in iv_head.
                resultUri = UCrop.getOutput(data!!)
                Glide.with(this).load(resultUri).apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(iv_head)
            }
        }
    }


}
