/*
 * Screen for resetting a forgotten password: the user enters an account, asks for a verification
 * code, types the code and a new password twice, and confirms. Clicks from five views all reach
 * onClick, which drops repeated taps with isSingleClick and then finds the clicked view by
 * comparing it with findViewById lookups. Requests go to ForgetPasswordViewModel, and its LiveData
 * results come back through the observers registered in observelivedata, where they are shown as
 * short toasts. Each code request starts a 60-second countdown on the get-code label, and
 * onDestroy cancels it.
 */
package com.dallelor.smartwear.ui

import android.text.InputType
import android.text.SpannableString
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.dallelor.smartwear.R
import com.dallelor.smartwear.utils.CountDownTimerUtils
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.language
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.view.InputCodeView
import com.dallelor.smartwear.viewmodel.ForgetPasswordViewModel

/**
 * @description: 忘记密码
 *
 */
class ForgetPasswordActivity : BaseActivity(), View.OnClickListener,
    InputCodeView.OnCodeCompleteListener {
    /**
     * Holds the most recent countdown so that onDestroy can cancel it; each get-code click assigns
     * a new one.
     */
    var countDownTimerUtils: CountDownTimerUtils? = null
    /**
     * Lazy, so the view model is first fetched when initView registers observers, once the
     * activity and its application exist.
     */
    private val viewModel by lazy {
        ViewModelProvider(
            this,
            ForgetPasswordViewModel.Factory(application)
        ).get(
            ForgetPasswordViewModel::class.java
        )
    }

    override fun addView(): Int = R.layout.activity_forgetpassword

    override fun initBar() {

    }

    override fun initView() {
        // Both password fields start masked; the eye toggles in onClick switch them between this
        // type and the visible type.
        findViewById<EditText>(R.id.edit_password).inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        findViewById<EditText>(R.id.edit_password_again).inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val languageCode = language(this)
        // Matching by suffix means any language code whose last two characters are es, ru, pt, de
        // or it takes the smaller-text path.
        if (languageCode.endsWith("es") || languageCode.endsWith("ru") || languageCode.endsWith("pt") || languageCode.endsWith(
                "de"
            ) || languageCode.endsWith("it")
        ) {// 俄语、德语、意大利语、西班牙语、葡萄牙语需要设置成小字
            // AbsoluteSizeSpan with dip set to true makes the whole hint 8dp. This shrinks only
            // the hint, not the text the user types.
            val ssb = SpannableString(getString(R.string.login_account_hint))
            ssb.setSpan(
                AbsoluteSizeSpan(
                    8, true
                ), 0, ssb.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            findViewById<EditText>(R.id.edit_phone).hint = SpannedString(ssb)
            // TextView.setTextSize(float) uses sp units, so both labels become 10sp.
            findViewById<TextView>(R.id.tv_get_code).textSize = 10f
            findViewById<TextView>(R.id.tv_code).textSize = 10f
        }
        initEvent()
        // The observers are bound to this activity's lifecycle, so they stop receiving results
        // once it is destroyed.
        observelivedata()
    }

    private fun observelivedata() {
        viewModel.sendCodeData.observe(this, Observer { string ->
            showToastShort(this, string)
        })
        // The server message is toasted in every case, but the screen closes only when errorCode
        // is 200.
        viewModel.resetPwdData.observe(this, Observer { aDBean ->
            showToastShort(this, aDBean.errorMsg)
            if (aDBean.errorCode == 200)
                onBackPressed()
        })
        // Every error value produces the same generic network toast, and its payload is ignored.
        viewModel.error.observe(this, Observer {
            showToastShort(context, getString(R.string.toast_network_error))
        })
    }


    /**
     * Both code callbacks do nothing; the code is read from InputCodeView's text only when confirm
     * is pressed.
     */
    override fun inputCodeInput(verificationCode: String?) {}

    override fun inputCodeComplete(verificationCode: String?) {

    }

    fun initEvent() {
        findViewById<TextView>(R.id.tv_get_code).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_switch_password_visible).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_switch_again_password_visible).setOnClickListener(this)
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops the ticks from updating the label after the activity is gone.
        countDownTimerUtils?.let {
            it.cancel()
            countDownTimerUtils = null
        }
    }

    override fun onClick(v: View?) {
        // A null view, or a click that isSingleClick rejects for this id, is ignored.
        if (v == null || !isSingleClick(v.id)) {
            return
        }
        if (v == findViewById<TextView>(R.id.tv_get_code)) {//Access verification code
            val account = findViewById<EditText>(R.id.edit_phone).text.toString()
            // A blank account returns before the timer is created, so no countdown starts for
            // invalid input.
            if (account.trim().isEmpty()) {
                showToastShort(this, getString(R.string.toast_login_account_empty))
                return
            }
            // 1000 * 60 gives 60000 ms in total with a 1000 ms interval, so the countdown lasts 60
            // seconds. It starts before the request is sent, whatever the request's outcome.
            countDownTimerUtils = CountDownTimerUtils(
                this, findViewById<TextView>(R.id.tv_get_code), 1000 * 60, 1000
            )
            countDownTimerUtils!!.start()
            viewModel.sendResetPwdCode(account.trim())
        } else if (v == findViewById<ImageView>(R.id.iv_switch_password_visible)) {//Password show and hide
            // The icon's selected state acts as the visibility flag: selected means the password
            // is shown.
            findViewById<ImageView>(R.id.iv_switch_password_visible).isSelected =
                !findViewById<ImageView>(R.id.iv_switch_password_visible).isSelected
            if (findViewById<ImageView>(R.id.iv_switch_password_visible).isSelected) {
                findViewById<EditText>(R.id.edit_password).inputType =
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                findViewById<EditText>(R.id.edit_password).inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Moves the cursor back to the end of the text after the input type change.
            findViewById<EditText>(R.id.edit_password).setSelection(findViewById<EditText>(R.id.edit_password).text.toString().length)
        } else if (v == findViewById<ImageView>(R.id.iv_switch_again_password_visible)) {//Repeated password show and hide
            findViewById<ImageView>(R.id.iv_switch_again_password_visible).isSelected =
                !findViewById<ImageView>(R.id.iv_switch_again_password_visible).isSelected
            if (findViewById<ImageView>(R.id.iv_switch_again_password_visible).isSelected) {
                findViewById<EditText>(R.id.edit_password_again).inputType =
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                findViewById<EditText>(R.id.edit_password_again).inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            findViewById<EditText>(R.id.edit_password_again).setSelection(
                findViewById<EditText>(R.id.edit_password_again).text.toString().length
            )
        } else if (v == findViewById<ImageView>(R.id.backLeft)) {
            onBackPressed()
        } else if (v == findViewById<Button>(R.id.btn_confirm)) {//Reset the password
            // Every field is trimmed before it is checked, so text made only of spaces counts as
            // empty and outer spaces are dropped from the password that is sent.
            val account = findViewById<EditText>(R.id.edit_phone).text.toString().trim()
            val code =
                findViewById<InputCodeView>(R.id.verification_code).text.toString().trim()
            val password = findViewById<EditText>(R.id.edit_password).text.toString().trim()
            val rePassword = findViewById<EditText>(R.id.edit_password_again).text.toString().trim()
            if (account.isEmpty()) {
                showToastShort(this, getString(R.string.toast_login_account_empty))
                return
            }
            // Any code shorter than 6 characters is rejected, for example "12345", while longer
            // codes pass this check.
            if (code.isEmpty() || code.length < 6) {
                showToastShort(this, getString(R.string.toast_forgetpassword_verificationcode))
                return
            }
            // On these non-null strings isNullOrEmpty amounts to isEmpty.
            if (password.isNullOrEmpty() || rePassword.isNullOrEmpty()) {
                showToastShort(this, getString(R.string.toast_login_password_empty))
                return
            }
            // The comparison happens after trimming, so "abc " and "abc" count as equal.
            if (password != rePassword) {
                showToastShort(
                    this, getString(R.string.toast_forgetpassword_password_inconsistent)
                )
                return
            }
            // The outcome arrives through the resetPwdData observer, not through a return value.
            viewModel.resetPassword(
                account, password, rePassword, code
            )
        }
    }
}
