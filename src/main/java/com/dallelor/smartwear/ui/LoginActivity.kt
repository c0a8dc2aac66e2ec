/*
 * Drives the login screen. It restores the last saved account name, keeps the login button's
 * selected state in step with the two fields, and requires the privacy checkbox before login,
 * registration, password recovery and the social buttons. initView wires everything in order:
 * listeners, text watchers, the privacy popup that showPrivacyTxtPop later shows, then the
 * LiveData observers. Google and Facebook sign-in go through ShareSDK in anotherLogin, whose
 * callback parses the profile according to loginType and forwards it to thirdPartLogin. A result
 * with errorCode 200 from either path stores uid and id in SPUtils, closes this screen and opens
 * MainActivity.
 */
package com.dallelor.smartwear.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.Spanned
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import cn.jpush.android.api.JPushInterface
import cn.sharesdk.facebook.Facebook
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.google.GooglePlus
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.mob.MobSDK
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.clickablespan.TextAgreementClick
import com.dallelor.smartwear.clickablespan.TextPrivacyClick
import com.dallelor.smartwear.utils.DPUtil
import com.dallelor.smartwear.utils.KeyBoardUtil
import com.dallelor.smartwear.utils.SPUtils
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.isZh
import com.dallelor.smartwear.utils.isZhCN
import com.dallelor.smartwear.utils.language
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.view.ProgressDialogFragment
import com.dallelor.smartwear.viewmodel.LoginViewModel
import com.zyyoona7.popup.EasyPopup
import kotlinx.android.synthetic.main.activity_login.*

/*
用户登录模块页面
*/
class LoginActivity : BaseActivity(), View.OnClickListener {
    // Created on the first showProgress and reused after that; while it is null, dismissProgress
    // does nothing.
    private var progressDialogFragment: ProgressDialogFragment? = null
    // Read inside the ShareSDK onComplete callback to choose how profile data is parsed; the
    // Facebook and Google buttons assign it right before calling anotherLogin.
    private var loginType = "google"
    // Assigned once by initPrivacyTxtPop during initView; lateinit, so showPrivacyTxtPop and the
    // popup buttons rely on that call having run.
    lateinit var mPrivacyTxtPopup: EasyPopup//隐私政策弹窗

    // Resolved on first access through the factory with the application, scoped to this activity
    // as ViewModelStoreOwner.
    private val viewModel: LoginViewModel by lazy {
        ViewModelProvider(
            this,
            LoginViewModel.Factory(application)
        ).get(LoginViewModel::class.java)
    }

    override fun addView(): Int {
        return R.layout.activity_login
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initView() {
        // Reports consent to MobSDK, with no callback, before any ShareSDK platform is used in
        // anotherLogin.
        MobSDK.submitPolicyGrantResult(true,null)
        //首次进入时初始化推送
        if (SPUtils[this, "initprivacy", ""].toString().isEmpty()) {
            JPushInterface.setDebugMode(true)
            JPushInterface.init(this)
            SPUtils.put(this, "initprivacy", "init")
        }

//        add data
        val userName = SPUtils[this, "userName", ""].toString()
        // Prefills the account field with the name saved by the last successful password login.
        if (userName.isNotEmpty()) {
            edit_phone.setText(userName)
        }
        // Starts the password hidden; the eye toggle in onClick switches between this and a
        // visible type.
        edit_password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // INVISIBLE hides the third-party buttons but keeps their layout space when isZhCN reports
        // true.
        if (isZhCN(getContext()!!)) {
            layout_third_login.visibility=View.INVISIBLE
        } else {
            layout_third_login.visibility=View.VISIBLE
        }

        //西语、俄语、葡语、德语、意语大段文字改变字体大小
        val appLanguage = language(this)
        // Matches on the suffix of the language value, so any value ending in one of these five
        // codes gets the smaller hint and text sizes.
        if (appLanguage.endsWith("es") || appLanguage.endsWith("ru") || appLanguage.endsWith("pt") || appLanguage.endsWith("de") || appLanguage.endsWith("it")){
            var accountHint = SpannableString(getString(R.string.login_account_hint))//定义hint的值
            var passwordHint = SpannableString(getString(R.string.login_password_hint))//定义hint的值
            // One 9 sp span covers each hint string from index 0 to its full length.
            val hintSize = AbsoluteSizeSpan(9, true)//设置字体大小 true表示单位是sp
            accountHint.setSpan(hintSize, 0, accountHint.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            passwordHint.setSpan(hintSize, 0, passwordHint.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            //三、设置提示文字
            edit_phone.hint = SpannedString(accountHint)
            edit_password.hint = SpannedString(passwordHint)
            tv_title.textSize = 18f
            tv_forget_password.textSize = 10f
            tv_register.textSize = 10f
            ck_privacyTxt.textSize = 10f
            tv_privacyTxt.textSize = 10f
        }

        // All listeners and the popup exist before the view model is observed, so any click or
        // result finds mPrivacyTxtPopup ready.
        initEvent()
        initTextWatcher()
        initPrivacyTxtPop()
        observelivedata()
    }

    /**
     * 等待登录回调
     */
    fun observelivedata() {
        // Handles the account/password result: errorCode 200 counts as success, and any other code
        // shows errorMsg.
        viewModel.loginData.observe(this@LoginActivity, Observer {
            if (it.errorCode == 200) {

                val uid = it.data?.get("uid")
                // Stores the typed account name, not a server value; initView reads it back to
                // prefill the field.
                SPUtils.put(this@LoginActivity, "userName", edit_phone.text.toString().trim())
                // uid and id are each written only when present in data, so a missing key causes
                // no SPUtils write for it.
                if (uid!=null) {
                    SPUtils.put(this@LoginActivity, "uid", uid)
                }
                val id = it.data?.get("id")
                if (id!=null) {
                    SPUtils.put(this@LoginActivity, "id", id)
                }

                // The intent is still launched after finish, and the login screen is not left
                // behind it in the back stack.
                finish()
                startActivity(
                    Intent(
                        this@LoginActivity,
                        MainActivity::class.java
                    )
                )
            } else {
                showToastShort(this@LoginActivity, it.errorMsg)
            }
        })
        // Differs from password login: the account name is not saved, and the progress dialog
        // opened by anotherLogin is dismissed on both branches.
        viewModel.thirdPartLoginData.observe(this@LoginActivity, Observer {
            if (it.errorCode == 200) {
                val uid = it.data?.get("uid")
                if (uid!=null) {
                    SPUtils.put(this@LoginActivity, "uid", uid)
                }
                val id = it.data?.get("id")
                if (id!=null) {
                    SPUtils.put(this@LoginActivity, "id", id)
                }
                dismissProgress()
                finish()
                startActivity(
                    Intent(
                        this@LoginActivity,
                        MainActivity::class.java
                    )
                )
            } else {
                dismissProgress()
                showToastShort(this@LoginActivity, it.errorMsg)
            }
        })

        // Every error emission is shown as a network failure; the emitted value is ignored, and
        // the progress dialog is closed.
        viewModel.error.observe(this@LoginActivity, Observer {
            dismissProgress()
            showToastShort(getContext(),getString(R.string.toast_network_error))
        })
    }

    override fun initBar() {
    }

    /**
     * 输入框值监听，账号和密码都不为空时选中登录按钮
     */
    private fun initTextWatcher() {
        // Both watchers compute the same condition over both fields, so a change in either one
        // updates the button; isSelected does not block clicks, and onClick checks emptiness
        // again.
        edit_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Example: an account of two spaces trims to empty, so the button stays unselected
                // even when a password is typed.
                btn_login.isSelected =
                    edit_phone.text.toString().trim().isNotEmpty() && edit_password.text.toString().trim().isNotEmpty()
            }
        })
        edit_password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                btn_login.isSelected =
                    edit_phone.text.toString().trim().isNotEmpty() && edit_password.text.toString().trim().isNotEmpty()
            }
        })
    }

    /**
     * 事件绑定
     */
    fun initEvent() {
        // Every target shares this activity as listener, and onClick dispatches by comparing the
        // clicked view with each synthetic property.
        btn_google.setOnClickListener(this)
        btn_facebook.setOnClickListener(this)
        btn_twitter.setOnClickListener(this)
        iv_switch_password_visible.setOnClickListener(this)
        btn_login.setOnClickListener(this)
        tv_forget_password.setOnClickListener(this)
        tv_register.setOnClickListener(this)
        tv_privacyTxt.setOnClickListener(this)
    }

    /**
     * 点击事件
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onClick(v: View?) {
        v?.let {
            // Returns early when isSingleClick reports false for this id, so no branch below runs
            // for that click.
            if (!isSingleClick(v.id)) return
            when (v) {
                iv_switch_password_visible -> {
                    // Flips the eye icon's selected state, and the input type is then derived from
                    // the new state.
                    iv_switch_password_visible.isSelected = iv_switch_password_visible.isSelected.not()
                    if (iv_switch_password_visible.isSelected) {
                        edit_password.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    } else {
                        edit_password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    }
                    // Puts the cursor back at the end of the current text after the input type
                    // changes.
                    edit_password.setSelection(edit_password.text.toString().length)
                }
                btn_login -> {
                    val phone = edit_phone.text.toString().trim()
                    val password = edit_password.text.toString().trim()
                    // Checks run in the order account, password, consent; each failure returns
                    // before viewModel.login, so one click yields one toast or the popup.
                    if (phone.isEmpty()) {
                        showToastShort(getContext(), getString(R.string.toast_login_account_empty))
                        return
                    }
                    if (password.isEmpty()) {
                        showToastShort(getContext(), getString(R.string.toast_login_password_empty))
                        return
                    }
                    if (ck_privacyTxt.isChecked.not()){
                        // The popup is anchored to the layout view with id root.
                        showPrivacyTxtPop(root)
                        return
                    }
                    viewModel.login(phone, password)
                }
                tv_privacyTxt ->{//隐私政策
                    val name = getString(R.string.privacy)

                    // Opens DocumentActivity with the privacy title and 0; unlike the other
                    // actions, this one does not require the checkbox.
                    startIntent(DocumentActivity::class.java,name, 0)
                }
                tv_register -> {
                    if (ck_privacyTxt.isChecked.not()){
                        showPrivacyTxtPop(root)
                        return
                    }
                    startActivity(
                        Intent(
                            this,
                            RegisterActivity::class.java
                        )
                    )
                }
                tv_forget_password -> {
                    if (ck_privacyTxt.isChecked.not()){
                        showPrivacyTxtPop(root)
                        return
                    }
                    startActivity(
                        Intent(
                            this,
                            ForgetPasswordActivity::class.java
                        )
                    )
                }
                btn_facebook -> {
                    if (ck_privacyTxt.isChecked.not()){
                        showPrivacyTxtPop(root)
                        return
                    }
                    loginType = "facebook"
                    anotherLogin(Facebook.NAME)
                }
                btn_twitter -> {
                    if (ck_privacyTxt.isChecked.not()){
                        showPrivacyTxtPop(root)
                        return
                    }
                    loginType = "twitter"
                }
                btn_google -> {
                    if (ck_privacyTxt.isChecked.not()){
                        showPrivacyTxtPop(root)
                        return
                    }
                    loginType = "google"
                    anotherLogin(GooglePlus.NAME)
                }
            }
        }
    }

    /**
     * 隐私政策弹窗
     */
    private fun initPrivacyTxtPop() {
        // The popup height is 60% of the screen height; for a screen height of 2000 that gives
        // 1200.
        val height = DPUtil.getScreenHeight(this)
        mPrivacyTxtPopup = EasyPopup.create()
            .setContentView(this, R.layout.popup_privacytxt)
            .setFocusAndOutsideEnable(true)
            .setBackgroundDimEnable(true)
            .setFocusable(true)
            .setDimValue(0.5f)
            .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setHeight((height*0.6).toInt())
            .setOnViewListener { view, popup ->
                val targetText: String = getString(R.string.privacy_txt)

                // The span ranges below are fixed character offsets into privacy_txt, so editing
                // that string in either language means updating these numbers; an end past the
                // text length makes setSpan throw.
                val spannableString = SpannableStringBuilder(targetText)
                //协议文字的可点击区域按语言使用固定下标
                if (isZh(context!!)) {
                    // Chinese text: 87 to 93 opens the agreement and 96 to 102 the privacy policy;
                    // ends are exclusive, so each link covers six characters.
                    spannableString.setSpan(
                        TextAgreementClick(context!!), 87, 93,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // INCLUSIVE_EXCLUSIVE would let text inserted at the start of this range join
                    // the span; the builder is not edited afterwards.
                    spannableString.setSpan(
                        TextPrivacyClick(context!!), 96, 102,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                } else {
                    // Other languages get larger title and body text, with link offsets 336 to 353
                    // and 358 to 374, covering 17 and 16 characters.
                    view.findViewById<TextView>(R.id.tv_popup_title).textSize = 17f
                    view.findViewById<TextView>(R.id.tv_popup_content).textSize = 16f
                    spannableString.setSpan(
                        TextAgreementClick(context!!), 336, 353,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableString.setSpan(
                        TextPrivacyClick(context!!), 358, 374,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
                //设置点击事件，加上这句话才有效果
                view.findViewById<TextView>(R.id.tv_popup_content).movementMethod =
                    LinkMovementMethod.getInstance()
                // LinkMovementMethod makes the spans react to taps, and the transparent highlight
                // hides the background a tap would otherwise draw.
                view.findViewById<TextView>(R.id.tv_popup_content).text = spannableString
                view.findViewById<TextView>(R.id.tv_popup_content).highlightColor = Color.TRANSPARENT
                //不同意弹窗
                view.findViewById<TextView>(R.id.cancelBtn).setOnClickListener(View.OnClickListener {
                    // Declining only closes the popup and leaves the checkbox unticked, so the
                    // action that opened it stays blocked.
                    mPrivacyTxtPopup.dismiss()
                })
                view.findViewById<TextView>(R.id.sureBtn).setOnClickListener(View.OnClickListener {
                    // Agreeing ticks the checkbox but does not repeat the action that opened the
                    // popup; the user has to click that action again.
                    if (ck_privacyTxt.isChecked.not()) {
                        ck_privacyTxt.isChecked = true
                    }
                    mPrivacyTxtPopup.dismiss()
                })
            }
            .apply()
    }
    private fun showPrivacyTxtPop(v:View) {
        // Hides the keyboard first, then waits 200 ms on the main looper before showing the popup
        // at offset 0,0 on v.
        KeyBoardUtil.getInstance(this).hide()
        Handler().postDelayed({
            mPrivacyTxtPopup.showAtAnchorView(v, 0, 0)
        }, 200)
    }
    private fun anotherLogin(name: String) {
        // The dialog shown here is closed by onError, onCancel, either branch of the
        // thirdPartLoginData observer, the error observer, or the early return for an empty Google
        // profile.
        showProgress()
        val platform: Platform = ShareSDK.getPlatform(name)
        // ShareSDK gets this activity before the listener is attached and showUser starts the
        // request.
        ShareSDK.setActivity(this)
        platform.apply {
            setPlatformActionListener(object :
                PlatformActionListener {
                override fun onError(platform: Platform, action: Int, throwable: Throwable) {
                    dismissProgress()
                    showToastShort(getContext(),getString(R.string.toast_login_fail))
                }

                override fun onComplete(
                    platform: Platform,
                    action: Int,
                    data: HashMap<String, Any>
                ) {
                    platform.db.exportData()
                    for ((key, value) in data) {
                        e("hd", "$key : $value")
                    }
                    var userId: String
                    when (loginType) {
                        "twitter" -> {

                        }
                        "google" -> {
                            // The stored "isSigin" value picks between reading saved profile
                            // fields and verifying the id_token; toBoolean is true only for "true"
                            // in any letter case, so any other value takes the token path.
                            val isSiginStr = platform.db.get("isSigin")
                            if (isSiginStr.toBoolean()) {
                                //第一次登录
                                val nickname = platform.db.get("nickname")
                                val userID = platform.db.get("userID")
                                val headPortrait = platform.db.get("picture")
                                // The attempt is dropped and the account removed only when both
                                // nickname and userID are empty; one non-empty value is enough to
                                // continue.
                                if (nickname.isEmpty() && userID.isEmpty()) {
                                    platform.removeAccount(true)
                                    dismissProgress()
                                    return
                                }
                                viewModel.thirdPartLogin(
                                    userID,
                                    loginType,
                                    headPortrait,
                                    nickname
                                )
                            } else {
                                // Builds a verifier that accepts only tokens whose audience
                                // matches the configured client id and whose issuer is the Google
                                // accounts issuer.
                                val provider =
                                    GoogleIdTokenVerifier.Builder(NetHttpTransport(), GsonFactory())
                                        .setAudience(listOf("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"))
                                        .setIssuer("https://accounts.google.com")
                                        .build()
                                val jwt = platform.db.get("id_token")
                                // verify checks the token against Google's public keys, fetched
                                // over the network, and returns null when the token does not
                                // verify, which skips the login call.
                                val googleIdToken = provider.verify(jwt)
                                if (googleIdToken != null) {
                                    val playload = googleIdToken.payload
                                    // The token's subject becomes the user id, and its picture and
                                    // name claims become the avatar and nickname.
                                    userId = playload.subject
                                    val headPortrait = playload["picture"].toString()
                                    val nickname = playload["name"].toString()
                                    viewModel.thirdPartLogin(
                                        userId,
                                        loginType,
                                        headPortrait,
                                        nickname
                                    )
                                }
                            }
                        }
                        "facebook" -> {
                            var nameStr = ""
                            var pictureStr = ""
                            var thumbnailStr = ""
                            var idStr = ""
                            // Only the id, name and picture keys are read; since data is a map,
                            // each key yields at most one value.
                            for ((key, value) in data) {
                                if (key == "id") {
                                    idStr = value.toString()
                                }
                                if (key == "name") {
                                    nameStr = value.toString()
                                }
                                if (key == "picture") {
                                    pictureStr = value.toString()
                                }
                            }
                            try {
                                // Takes the text between "url=" and the last comma of picture's
                                // string form. For "{data={height=50, url=abc, width=50}}" the
                                // start is just after "url=" and the end is the comma after "abc",
                                // giving "abc". A reversed range throws, the catch swallows it,
                                // and thumbnailStr stays empty.
                                thumbnailStr = pictureStr.substring(
                                    pictureStr.indexOf("url=") + 4,
                                    pictureStr.lastIndexOf(",")
                                )
                            } catch (e: Exception) {
                            }
                            // Facebook login is sent when either the id or the name is non-empty.
                            if (idStr.isNotEmpty() || nameStr.isNotEmpty()) {
                                viewModel.thirdPartLogin(idStr, loginType, thumbnailStr, nameStr)
                            }
                        }

                    }
                    //用完移除授权账号，否则无法切换账号登录
                    platform.removeAccount(true)
                }

                // Cancelling closes the dialog and only logs the platform; no toast is shown.
                override fun onCancel(platform: Platform, action: Int) {
                    dismissProgress()
                    e("hd", "" + platform)
                }
            })
            // showUser(null) starts the request only after the listener is in place, so every
            // outcome reaches the callbacks above.
            showUser(null)
        }
    }

    /**
     * 显示加载条
     */
    private fun showProgress() {
        // One dialog instance is created and reused, and the isAdded check avoids showing it again
        // while it is already attached.
        if (progressDialogFragment == null) {
            progressDialogFragment = ProgressDialogFragment()
        }
        progressDialogFragment?.let {
            if (!it.isAdded) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                it.show(transaction, "")
            }
        }
    }

    /**
     * 隐藏加载条
     */
    private fun dismissProgress() {
        // Does nothing when no dialog exists or it is not added, so several callbacks can each
        // call it in turn.
        progressDialogFragment?.let {
            if (it.isAdded) {
                it.dismiss()
            }
        }
    }
}
