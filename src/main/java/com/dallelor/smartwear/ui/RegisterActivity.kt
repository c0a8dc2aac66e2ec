/*
 * Runs a registration screen that collects an account and a verification code, then hands both to
 * SetPasswordActivity. initView first adjusts text sizes for some languages. It then wires the
 * click listeners, builds the privacy popup and subscribes to the view model, so all of these
 * exist before any tap. Tapping the get-code view starts a countdown and asks RegisterViewModel to
 * send a code, and the view model's LiveData replies appear as toasts. A RESULT_OK reply to
 * request 200 from the password screen closes this screen too.
 */
package com.dallelor.smartwear.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dallelor.smartwear.R
import com.dallelor.smartwear.clickablespan.TextAgreementClick
import com.dallelor.smartwear.clickablespan.TextPrivacyClick
import com.dallelor.smartwear.utils.CountDownTimerUtils
import com.dallelor.smartwear.utils.DPUtil
import com.dallelor.smartwear.utils.KeyBoardUtil
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.isZh
import com.dallelor.smartwear.utils.language
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.view.InputCodeView
import com.dallelor.smartwear.viewmodel.RegisterViewModel
import com.zyyoona7.popup.EasyPopup
import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : BaseActivity(), OnClickListener, InputCodeView.OnCodeCompleteListener {
    // Built on first access, which happens in observeLiveData during initView; the factory is
    // given the application, not the activity.
    private val viewModel by lazy {
        ViewModelProvider(this, RegisterViewModel.Factory(application)).get(RegisterViewModel::class.java)
    }
    // Holds the countdown from the most recent get-code tap so onDestroy can cancel it; each later
    // tap assigns a new instance here.
    var countDownTimerUtils: CountDownTimerUtils? = null
    // Assigned in initPrivacyTxtPop; showPrivacyTxtPop and the popup's buttons depend on that
    // having run first.
    lateinit var mPrivacyTxtPopup: EasyPopup
    override fun addView(): Int {
        return R.layout.activity_register
    }

    override fun initView() {
        val language = language(this)
        // Any language value ending in one of these five codes, such as one ending in "de", gets
        // an 8 dp hint and smaller title, code and privacy texts; every other value keeps the
        // layout's sizes.
        if (language.endsWith("es") || language.endsWith("ru") || language.endsWith("pt") || language.endsWith("de") || language.endsWith("it")) {
            val spannableString = SpannableString(getString(R.string.login_account_hint))
            // The true flag makes 8 a dp value, and the span covers the whole hint, from 0 to its
            // length.
            spannableString.setSpan(AbsoluteSizeSpan(8, true), 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            edit_phone.hint = SpannedString(spannableString)
            tv_title.textSize = 20f
            tv_get_code.textSize = 10f
            tv_code.textSize = 10f
            ck_privacyTxt.textSize = 10f
            tv_privacyTxt.textSize = 10f
        }
        initEvent()
        initPrivacyTxtPop()
        observeLiveData()
    }

    override fun initBar() {
    }

    fun initEvent() {
        verification_code.setOnCodeCompleteListener(this)
        tv_get_code.setOnClickListener(this)
        backLeft.setOnClickListener(this)
        tv_privacyTxt.setOnClickListener(this)
        btn_next_step.setOnClickListener(this)
    }

    fun observeLiveData() {
        // Each message from the send-code request is shown exactly as received.
        viewModel.sendVerificationCodeData.observe(this, object : Observer<String> {
            override fun onChanged(message: String) {
                showToastShort(this@RegisterActivity, message)
            }
        })
        viewModel.error.observe(this, object : Observer<String> {
            override fun onChanged(t: String) {
                // The error text itself is ignored, so every error shows the same network toast.
                showToastShort(context, getString(R.string.toast_network_error))
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the last countdown started is cancelled, and then the reference is dropped.
        if (countDownTimerUtils != null) {
            countDownTimerUtils!!.cancel()
            countDownTimerUtils = null
        }
    }

    override fun onClick(v: View?) {
        // A tap goes on only when the view is non-null and isSingleClick accepts its id; otherwise
        // nothing happens.
        if (v != null && isSingleClick(v.id)) {
            if (v == tv_privacyTxt) {
                val title = getString(R.string.privacy)
                startIntent(DocumentActivity::class.java, title, 0)
            } else if (v == backLeft) {
                onBackPressed()
            } else if (v == tv_get_code) {
                // An empty or all-space account returns early, so no countdown starts and no code
                // is requested.
                if (edit_phone.text.toString().trim().isEmpty()) {
                    showToastShort(this, getString(R.string.toast_login_account_empty))
                    return
                }
                // The countdown gets tv_get_code, 60000 and 1000, and it starts before the request
                // is sent, so it runs whether or not the request succeeds.
                countDownTimerUtils = CountDownTimerUtils(this, tv_get_code, 60000, 1000)
                countDownTimerUtils!!.start()
                viewModel.sendVerificationCode(edit_phone.text.toString().trim())
            } else if (v == btn_next_step) {
                // The checks run in order and stop at the first failure: account, then code, then
                // the privacy checkbox.
                KeyBoardUtil.getInstance(this).hide()
                if (edit_phone.text.toString().trim().isEmpty()) {
                    showToastShort(context, getString(R.string.toast_login_account_empty))
                } else if (verification_code.text.toString().trim().isEmpty() || verification_code.text.toString().length < 6) {
                    showToastShort(context, getString(R.string.toast_forgetpassword_verificationcode))
                } else if (!ck_privacyTxt.isChecked) {
                    // The popup is anchored to the root layout. Confirming it does not continue
                    // the flow, so the user must tap next again.
                    showPrivacyTxtPop(root)
                } else {
                    val intent = Intent(this, SetPasswordActivity::class.java)
                    intent.putExtra("account", edit_phone.text.toString().trim())
                    intent.putExtra("verification_code", verification_code.text.toString().trim())
                    // Request code 200 must match the check in onActivityResult.
                    startActivityForResult(intent, 200)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a password screen that does not return RESULT_OK, leaves this
        // screen open.
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {
            onBackPressed()
        }
    }

    // Both code-view callbacks are empty; the entered code is read only when next is tapped.
    override fun inputCodeComplete(verificationCode: String) {
    }

    override fun inputCodeInput(verificationCode: String) {
    }

    private fun initPrivacyTxtPop() {
        // The popup fills the screen width and 60 percent of its height, for example 1200 px on a
        // 2000 px tall screen.
        val displayHeight = DPUtil.getScreenHeight(this)
        mPrivacyTxtPopup = EasyPopup.create()
            .setContentView(this, R.layout.popup_privacytxt)
            .setFocusAndOutsideEnable(true)
            .setBackgroundDimEnable(true)
            .setFocusable(true)
            .setDimValue(0.5f)
            .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setHeight((displayHeight * 0.6).toInt())
            .setOnViewListener(object : EasyPopup.OnViewListener {
                override fun initViews(view: View, popup: EasyPopup) {
                    val privacy = getString(R.string.privacy_txt)
                    val spannableString = SpannableStringBuilder(privacy)
                    // The span offsets are fixed character indexes into privacy_txt: 87 to 93 and
                    // 96 to 102 for Chinese, and 336 to 353 and 358 to 374 otherwise. The string
                    // must reach each end index or setSpan throws, and any change to the text must
                    // move these numbers.
                    if (isZh(context!!)) {
                        spannableString.setSpan(
                            TextAgreementClick(context!!), 87, 93,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spannableString.setSpan(
                            TextPrivacyClick(context!!), 96, 102,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    } else {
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
                    // Needed for the clickable spans to react to taps
                    view.findViewById<TextView>(R.id.tv_popup_content).movementMethod =
                        LinkMovementMethod.getInstance()
                    view.findViewById<TextView>(R.id.tv_popup_content).text = spannableString
                    // A transparent highlight keeps a tapped link from showing a colored
                    // background.
                    view.findViewById<TextView>(R.id.tv_popup_content).highlightColor =
                        Color.TRANSPARENT

                    view.findViewById<TextView>(R.id.cancelBtn)
                        .setOnClickListener(object : OnClickListener {
                            override fun onClick(v: View?) {
                                mPrivacyTxtPopup.dismiss()
                            }
                        })
                    view.findViewById<TextView>(R.id.sureBtn)
                        .setOnClickListener(object : OnClickListener {
                            override fun onClick(v: View?) {
                                // Confirming ticks the checkbox and closes the popup, while
                                // cancelling only closes it.
                                if (!ck_privacyTxt.isChecked) {
                                    ck_privacyTxt.isChecked = true
                                }
                                mPrivacyTxtPopup.dismiss()
                            }
                        })
                }

            })
            .apply()
    }

    private fun showPrivacyTxtPop(v: View) {
        // The popup is shown 200 ms after this call, posted on a Handler that uses the calling
        // thread's looper.
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                mPrivacyTxtPopup.showAtAnchorView(v, 0, 0)
            }

        }, 200)
    }

}
