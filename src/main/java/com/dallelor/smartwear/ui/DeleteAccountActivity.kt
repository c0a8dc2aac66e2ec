/*
 * Deletes the logged-in account after the user enters a verification code and ticks a consent box.
 * Tapping the get-code text reads the stored userName, starts a 60-second countdown on that text
 * and asks SlideshowViewModel to send a code. Typing the code and checking the box switch the
 * delete button's selected state. The delete tap calls deleteUser with the userName and the
 * trimmed code. The observer on deleteUserData then clears the stored uid, userName and id,
 * returns result 100 and closes the page.
 */
package com.dallelor.smartwear.ui

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dallelor.smartwear.R
import com.dallelor.smartwear.utils.CountDownTimerUtils
import com.dallelor.smartwear.utils.KeyBoardUtil
import com.dallelor.smartwear.utils.SPUtils
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.showToastShort
import com.dallelor.smartwear.view.InputCodeView
import com.dallelor.smartwear.viewmodel.SlideshowViewModel

class DeleteAccountActivity : BaseActivity(), View.OnClickListener,
    InputCodeView.OnCodeCompleteListener {

    var countDownTimerUtils: CountDownTimerUtils? = null

    //创建viewModel
    private val viewModel: SlideshowViewModel by lazy {
        // The factory receives the Application, so the view model is built through this provider
        // rather than the default constructor.
        ViewModelProvider(this, SlideshowViewModel.Factory(application))[SlideshowViewModel::class.java]
    }

    override fun addView(): Int = R.layout.activity_deleteaccount

    override fun initBar() {
    }

    override fun initView() {
        initData()
        initEvent()
        observeDeleteUserInfo()
    }

    private fun observeDeleteUserInfo() {
        viewModel.deleteUserData.observe(this) {
            // Only an errorCode equal to 200 counts as success; any other reply shows its message
            // and leaves the stored login data in place.
            if (it.errorCode != null && it.errorCode.equals(200)) {
                showToastShort(context, it.errorMsg)
                SPUtils.remove(context, "uid")
                SPUtils.remove(context, "userName")
                SPUtils.remove(context, "id")
                // Result code 100 lets the calling screen know that the account was removed.
                this.setResult(100)
                this.finish() //退出页面
            } else {
                showToastShort(context, it.errorMsg)
            }
        }
        viewModel.sendCodeData.observe(this) {
            showToastShort(this, it)
        }
        // Every error value produces the same generic network toast; its content is not shown.
        viewModel.error.observe(this) {
            showToastShort(context, getString(R.string.toast_network_error))
        }
    }

    fun initData() {
    }

    fun initEvent() {
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<Button>(R.id.btn_delete).setOnClickListener(this)
        // While the code is only partly typed, the delete button stays unselected; once the code
        // is complete, the button's selected state follows the checkbox.
        findViewById<InputCodeView>(R.id.verification_code).setOnCodeCompleteListener(this)
        //选择同意注销我的账号
        findViewById<CheckBox>(R.id.ck_deleteTxt).setOnCheckedChangeListener { p0, p1 ->
            findViewById<Button>(R.id.btn_delete).isSelected =
                p1 && findViewById<InputCodeView>(R.id.verification_code).text.toString()
                    .trim().length == 6
        }
        //获取验证码
        findViewById<TextView>(R.id.tv_get_code).setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The countdown is cancelled so it stops ticking against the text view of a destroyed
        // activity.
        countDownTimerUtils?.cancel()
        countDownTimerUtils = null
    }

    override fun onClick(p0: View?) {
        p0?.let {
            // Taps that isSingleClick rejects for this view id are dropped before any branch runs.
            if (!isSingleClick(it.id)) {
                return
            } else if (p0 == findViewById<ImageView>(R.id.backLeft)) {
                onBackPressed()
            } else if (p0 == findViewById<Button>(R.id.btn_delete)) {
                //去删除账号
                if (findViewById<CheckBox>(R.id.ck_deleteTxt).isChecked
                    && findViewById<InputCodeView>(R.id.verification_code).text.toString().length > 0
                ) {
                    // The request is sent whenever the box is checked and the code is not empty;
                    // the button's selected state is not checked here.
                    viewModel.deleteUser(
                        SPUtils.get(this, "userName", "").toString(),
                        findViewById<InputCodeView>(R.id.verification_code).text.toString()
                            .trim()
                    )
                }
            } else if (p0 == findViewById<TextView>(R.id.tv_get_code)) {
                //去获取验证码
                this.let { context ->
                    val phone =
                        SPUtils.get(context, "userName", "").toString()
                    // An empty or blank stored userName stops here, before any countdown starts or
                    // request is sent.
                    if (phone.trim().isEmpty()) {
                        showToastShort(
                            context,
                            getString(R.string.toast_login_account_empty)
                        )
                        return
                    }
                    // 60000 ms with 1000 ms ticks gives 60 ticks. The field keeps the timer so
                    // that onDestroy can cancel it.
                    countDownTimerUtils =
                        //创建60秒倒计时函数
                        CountDownTimerUtils(
                            context,
                            findViewById<TextView>(R.id.tv_get_code),
                            60000,
                            1000
                        ).also { countDown ->
                            countDown.start()
                        }
                    //开始创建发送网络请求验证码
                    viewModel.sendDeleteCode(phone)
                }
            }
        }
    }

    /**
     * A complete code makes the button's selected state match the checkbox, and the soft keyboard
     * is then hidden.
     */
    override fun inputCodeComplete(verificationCode: String?) {
        findViewById<Button>(R.id.btn_delete).isSelected =
            findViewById<CheckBox>(R.id.ck_deleteTxt).isChecked
        KeyBoardUtil.getInstance(this).hide()
    }

    override fun inputCodeInput(verificationCode: String?) {
        // Any edit before the code is complete clears the selected state, even if the box is
        // checked.
        findViewById<Button>(R.id.btn_delete).isSelected = false
    }
}
