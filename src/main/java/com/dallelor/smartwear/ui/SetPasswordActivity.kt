/*
 * Screen for the password step of registration, using the phone number and verification code
 * passed in the "account" and "verification_code" extras. initView masks both fields, wires the
 * click handlers, reads the extras and starts observing RegisterViewModel, in that order. On
 * confirm, the two trimmed entries must match before register is called. A registerData result
 * always shows its message, and only errorCode 200 returns RESULT_OK and closes the screen. Any
 * value on the error LiveData shows a generic network toast.
 */
package com.dallelor.smartwear.ui

import android.app.Activity
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.ADBean
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.viewmodel.RegisterViewModel
import kotlinx.android.synthetic.main.activity_setpassword.*

class SetPasswordActivity : BaseActivity(), View.OnClickListener {

    var phone: String? = null
    var verificationCode: String? = null
    override fun initBar() {}

    override fun addView(): Int {
        return R.layout.activity_setpassword
    }

    override fun initView() {
        // Combining the password variation with TYPE_CLASS_TEXT makes both fields start masked;
        // the eye icons switch between this and the visible variation.
        findViewById<EditText>(R.id.edit_password).inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        findViewById<EditText>(R.id.edit_password_again).inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        initEvent()
        initData()
        observelivedata()
    }

    fun initData() {
        // Both extras must be present, because the confirm handler passes them to register with
        // !!.
        phone = intent.getStringExtra("account")
        verificationCode = intent.getStringExtra("verification_code")
    }

    fun initEvent() {
        findViewById<ImageView>(R.id.iv_switch_password_visible).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_switch_again_password_visible).setOnClickListener(this)
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(this)
    }

    // Created on first access, which is observelivedata during initView, with the Factory given
    // the application.
    private val viewModel: RegisterViewModel by lazy {
        ViewModelProvider(this, RegisterViewModel.Factory(this.application)).get(RegisterViewModel::class.java)
    }


    fun observelivedata() {
        // The server message is shown for every result, success or not; a non-200 code leaves the
        // user on this screen to retry.
        viewModel.registerData.observe(this, Observer<ADBean> {
            showToastShort(this, it.errorMsg)
            if (it.errorCode == 200) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
        viewModel.error.observe(this, Observer {
            showToastShort(getContext(), getString(R.string.toast_network_error))
        })
    }

    override fun onClick(v: View?) {
        if (v != null) {
            // A click that isSingleClick rejects for this view id does nothing; a null view skips
            // the check and matches no branch below.
            if (!isSingleClick(v.id)) return
        }
        if (v == iv_switch_password_visible) {
            // The icon's selected flag is the only record of whether the first field is visible;
            // it is flipped first and then used to pick the input type.
            iv_switch_password_visible.isSelected = !iv_switch_password_visible.isSelected
            if (iv_switch_password_visible.isSelected) {
                //显示密码
                edit_password.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
            } else {
                //隐藏密码
                edit_password.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            }
            //光标置为末尾
            edit_password.setSelection(edit_password.text.toString().length)
        } else if (v == iv_switch_again_password_visible) {
            // Same toggle for the second field, tracked by its own icon's selected flag.
            iv_switch_again_password_visible.isSelected = !iv_switch_again_password_visible.isSelected
            if (iv_switch_again_password_visible.isSelected) {
                //显示密码
                edit_password_again.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
            } else {
                //隐藏密码
                edit_password_again.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            }
            // Changing the input type can move the cursor, so it is put back after the existing
            // text.
            edit_password_again.setSelection(edit_password_again.text.toString().length)
        } else if (v == backLeft) {
            onBackPressed()
        } else if (v == btn_confirm) {
            // Both entries are trimmed before comparing, so "abc " and "abc" count as equal and
            // "abc" is what gets sent.
            val password = edit_password.text.toString().trim()
            val againpassword = edit_password_again.text.toString().trim()
            // Equality is the only check here, so two empty fields pass.
            if (password != againpassword) {
                showToastShort(getContext(), getString(R.string.toast_forgetpassword_password_inconsistent))
                return
            }

            viewModel.register(phone!!, password, verificationCode!!)

        }
    }

}
