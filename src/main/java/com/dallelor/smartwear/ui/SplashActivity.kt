/*
 * Drives the launch screen. On first run it shows a privacy popup: accepting enables JIGUANG data
 * collection and starts the logo GIF, while rejecting disables it and ends the process. When a
 * privacy marker is already stored, it goes straight to the GIF. Once Glide reports the GIF ready,
 * it waits two seconds and opens MainActivity if both the "uid" and "id" preferences are
 * non-empty, otherwise LoginActivity. A version-check path compares the build's version name with
 * the server's and can offer a dialog that downloads and installs an APK or continues to the same
 * timer. One Handler created in onCreate carries every delayed step.
 */
package com.dallelor.smartwear.ui

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dallelor.smartwear.BuildConfig
import com.dallelor.smartwear.MainActivity
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.AppVersionBean
import com.dallelor.smartwear.clickablespan.TextAgreementClick
import com.dallelor.smartwear.clickablespan.TextPrivacyClick
import com.dallelor.smartwear.net.AppCheckVersionTask
import com.dallelor.smartwear.net.DownloadApkTask
import com.dallelor.smartwear.net.DownloadCallback
import com.dallelor.smartwear.utils.DPUtil
import com.dallelor.smartwear.utils.SPUtils
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.isZh
import com.dallelor.smartwear.utils.showDialogAppUpdate
import com.dallelor.smartwear.utils.showDialogDownErr
import com.dallelor.smartwear.utils.showProgressDialog
import com.zyyoona7.popup.EasyPopup

import cn.jiguang.api.utils.JCollectionAuth

import java.io.File

import kotlin.system.exitProcess

class SplashActivity : AppCompatActivity() {

    /**
     * Built in onCreate by initPrivacyTxtPop before any call to showPrivacyTxtPop, which relies on
     * it being initialized.
     */
    lateinit var mPrivacyTxtPopup: EasyPopup
    /**
     * Milliseconds initEvent waits, counted from the moment the GIF is ready, before leaving this
     * screen.
     */
    private val SPLASH_DISPLAY_LENGHT = 2000
    private var nextIntent: Intent? = null
    /**
     * Created on the main thread in onCreate, so runnables posted through it run on the main
     * thread; the safe calls skip posting while it is still null.
     */
    private var handler: Handler? = null
    /**
     * Assigned when a download starts and dismissed on completion or error; null until the first
     * download starts.
     */
    var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // When this activity is not the root of its task and was started as the launcher entry
            // (MAIN action with LAUNCHER category), the app is already running beneath it, so it
            // finishes at once and the existing task returns to the front instead of replaying the
            // splash.
            if (!isTaskRoot) {
                val intentAction = intent.action
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(
                        Intent.ACTION_MAIN
                    )
                ) {
                    finish()
                    return
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        setContentView(R.layout.activity_splash)
        handler = Handler()
        initPrivacyTxtPop()
        // A non-empty value under "initprivacy" counts as earlier consent and skips the popup;
        // otherwise the popup is posted one second later, after the layout is set and the root
        // view can serve as its anchor.
        if (SPUtils.get(this, "initprivacy", "").toString().length > 0) {
            loadAnimation()
        } else {
            handler?.postDelayed({
                showPrivacyTxtPop(findViewById<RelativeLayout>(R.id.root))
            }, 1000)
        }
    }

    /**
     * Chooses the destination from stored login data, then loads the logo GIF; the navigation
     * itself is scheduled from the Glide listener, not here.
     */
    fun loadAnimation() {
        // 登录状态判断
        nextIntent = if (SPUtils.get(
                this,
                "uid",
                ""
            ).toString().length > 0 &&
            SPUtils.get(this, "id", "").toString().length > 0
        ) {
            Intent(this, MainActivity::class.java)
        } else {
            Intent(this, LoginActivity::class.java)
        }

        Glide.with(this)
            .asGif()
            .load(R.drawable.logo_dallelor)
            .listener(object : RequestListener<GifDrawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<GifDrawable?>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide handle the failure itself; initEvent is scheduled
                    // only from onResourceReady, so nothing here starts the navigation timer.
                    return false
                }

                override fun onResourceReady(
                    resource: GifDrawable?,
                    model: Any?,
                    target: Target<GifDrawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Playing the GIF once and then starting the two-second timer lets the logo
                    // animation run before the next screen opens; returning false lets Glide still
                    // place the drawable into the ImageView.
                    resource?.setLoopCount(1)
                    initEvent()
                    return false
                }
            })
            .into(findViewById<ImageView>(R.id.logo_img))
    }

    private fun initEvent() {
        // The destination is read again when the timer fires, so the stored login data at that
        // moment decides between MainActivity and LoginActivity; finishing afterwards removes the
        // splash from the back stack.
        handler?.postDelayed({
            nextIntent = if (SPUtils.get(
                    this,
                    "uid",
                    ""
                ).toString().length > 0 &&
                SPUtils.get(this, "id", "").toString().length > 0
            ) {
                Intent(this, MainActivity::class.java)
            } else {
                Intent(this, LoginActivity::class.java)
            }
            startActivity(nextIntent)
            finish()
        }, SPLASH_DISPLAY_LENGHT.toLong())
    }


    /**
     * 检车新版本 获取中
     */
    private fun initCheckVersion() {
        // The server answer leads to three outcomes: a failed request or no newer version goes
        // straight to initEvent, and a newer version shows the update dialog.
        val appCheckVersionTask =
            AppCheckVersionTask(this, object : AppCheckVersionTask.CallbackListener {
                override fun onSuccess(bean: AppVersionBean) {

                    val checkVesionStr = bean.version_android

                    e("do", BuildConfig.VERSION_NAME + "  " + checkVesionStr)
                    var isUpdate = compareVersion(BuildConfig.VERSION_NAME, checkVesionStr!!)

                    if (isUpdate) {
                        var btnTextId = 0
                        //判断是强制更新[还是不、更新可以进入到app里面。
                        var status = isNeedForce(bean)
                        // A forced update labels the second button update_cancel and an optional
                        // one update_next; either way that button leads to nextOrCancel, which
                        // decides whether to leave or continue.
                        if (status) {
                            btnTextId = R.string.update_cancel
                        } else {
                            btnTextId = R.string.update_next
                        }



                        showDialogAppUpdate(
                            this@SplashActivity,
                            btnTextId,
                            R.string.update_msg,
                            R.string.update_title
                        ) {
                            // true means the user chose to update now; the other choice goes to
                            // nextOrCancel.
                            if (it) {
                                //true   现在更新
                                nowDownload(bean)
                            } else {
                                nextOrCancel(bean)
                            }
                        }

                    } else {
                        initEvent()

                    }


                }

                override fun onFailure() {
                    initEvent()
                }
            })

        appCheckVersionTask.checkVersion()
    }


    /**
     * 判断强制更新 isEnforce
     */
    private fun isNeedForce(bean: AppVersionBean): Boolean {


        //isEnforce标示是不是强制
        val isEnforce = bean.status_android

        // "1" marks a forced update; "0" and every other value count as optional.
        if (isEnforce.equals("0")) {
            //不是强制
            return false
        } else if (isEnforce.equals("1")) {
            //是强制
            return true
        }

        return false

    }


    /**
     * 判断版本是否相同
     * 1.0.1  1.0.2
     * 1.0.2 2.0.1   1.0.2 3.0.1  1.0.2 1.3.2 1.0.2 1.0.1....
     * true 不相同 apk开始下载     false应用继续进
     */
    private fun compareVersion(curVersion: String, serVersion: String): Boolean {
        // Returns true only when the server version is newer. Parts are split on dots, compared as
        // integers from left to right, and the first differing part decides: "1.0.2" vs "1.0.3"
        // gives true at the third part, while "1.1.0" vs "1.0.9" gives false at the second.
        try {
            val versionArr1 = curVersion.split(".")
            val versionArr2 = serVersion.split(".")
            var oLength = 0
            if (versionArr1.size == versionArr2.size) {
                oLength = versionArr1.size
                for (i in versionArr1.indices) {
                    if (versionArr1[i].toInt().compareTo(versionArr2[i].toInt()) < 0) {
                        return true
                    } else if (versionArr1[i].toInt().compareTo(versionArr2[i].toInt()) > 0) {
                        return false
                    } else if (i + 1 > oLength - 1) {
                        return false
                    }
                }
            } else if (versionArr1.size < versionArr2.size) {
                oLength = versionArr1.size
                for (i in versionArr1.indices) {
                    if (versionArr1[i].toInt().compareTo(versionArr2[i].toInt()) < 0) {
                        return true
                    } else if (versionArr1[i].toInt().compareTo(versionArr2[i].toInt()) > 0) {
                        return false
                    } else if (i + 1 > oLength - 1) {
                        // 前面部分相同时，服务器版本多出的部分大于0则需要更新
                        val endLength = versionArr2.size - versionArr1.size
                        // Example: for "1.2" vs "1.2.1" both shared parts match, endLength is 1,
                        // and versionArr2[2] = 1 > 0 returns true; "1.2" vs "1.2.0" returns false
                        // because the extra part is zero.
                        for (k in 1..endLength) {
                            if (versionArr2[versionArr1.size + k - 1].toInt() > 0) {
                                return true
                            } else if (k == endLength) {
                                return false
                            }
                        }
                        return false
                    }
                }
            } else if (versionArr1.size > versionArr2.size) {
                // When the current version has more parts, only the server's parts are compared,
                // so "1.2.1" vs "1.2" gives false.
                oLength = versionArr2.size
                for (i in versionArr2.indices) {
                    if (versionArr1[i].toInt().compareTo(versionArr2[i].toInt()) < 0) {
                        return true
                    } else if (versionArr1[i].toInt().compareTo(versionArr2[i].toInt()) > 0) {
                        return false
                    } else if (i + 1 > oLength - 1) {
                        //如果版本号都包含，而且前面版本号都相同
                        return false
                    }

                }
            }
        } catch (e: java.lang.Exception) {
            // A part that is not an integer, such as "1.0-beta", makes toInt throw
            // NumberFormatException; it lands here and the method falls through to false, so no
            // update is offered.
            e.printStackTrace()
        }
        return false
    }


    /**
     * Each call builds a new DownloadApkTask, and the retry in the error dialog calls this method
     * again with the same bean.
     */
    fun  nowDownload(bean: AppVersionBean) {

        val downloadTask =
            DownloadApkTask(this, object : DownloadCallback {
                override fun downloadStart() {
                    e("do", "downloadStart")
                    progressDialog = showProgressDialog(this@SplashActivity)
                }

                override fun downloadCompleted(filePath: String) {
                    e("do", "downloadCompleted")
                    progressDialog?.dismiss()
                    // Installation is handed to the system installer, and this activity then
                    // finishes without running initEvent.
                    installApk(File(filePath))
                    finish()
                }

                override fun downloadError(err: String) {
                    // The error dialog appears a second later on the main thread, after the
                    // progress dialog is dismissed; retry restarts the download, and the other
                    // choice goes to nextOrCancel.
                    handler?.postDelayed({
                        runOnUiThread {
                            progressDialog?.dismiss()
                            showDialogDownErr(
                                this@SplashActivity, R.string.update_down_errmsg,
                                R.string.update_down_errtitle
                            ) {
                                if (it) {
                                    //true   现在更新
                                    nowDownload(bean)
                                } else {
                                    nextOrCancel(bean)

                                }
                            }
                        }
                    }, 1000)

                    e("do", err)
                }

                override fun downloadProgress(progress: Float) {
                    // The float is truncated, so 42.9 shows as 42.
                    progressDialog?.progress = progress.toInt()
                    
                }
            })
        downloadTask.downFile(bean.downUrl_android)
    }

    fun nextOrCancel( bean: AppVersionBean) {
        // A declined forced update ends this activity without opening another screen; an optional
        // one continues to the normal navigation timer.
        if (isNeedForce(bean)) {
            //是强制   
            finish()

        } else {
            initEvent()
        }
    }


    /**
     * 安装apk 下载完成  安装apk
     */
    private fun installApk(apkFile: File) {

        var cmd = Intent(Intent.ACTION_VIEW)
        var apkUri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //判读版本是否在7.0以上
            cmd.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            apkUri = FileProvider.getUriForFile(
                this,
                "com.dallelor.smartwear.fileprovider",
                apkFile
            )
        } else {
            apkUri = Uri.parse("file://$apkFile")
        }
        cmd.setDataAndType(apkUri, "application/vnd.android.package-archive")
        startActivity(cmd)
    }





    private fun initPrivacyTxtPop() {
        //获取屏幕的高度
        val screenHeight = DPUtil.getScreenHeight(this)
        // The popup is full width and 60% of the screen height, so a 2000-pixel screen gives 1200;
        // focus and outside taps are enabled and the background is dimmed by half.
        mPrivacyTxtPopup = EasyPopup.create()
            .setContentView(this, R.layout.popup_privacytxt)
            .setFocusAndOutsideEnable(true)
            .setBackgroundDimEnable(true)
            .setFocusable(true)
            .setDimValue(0.5f)
            .setWidth(WindowManager.LayoutParams.MATCH_PARENT)
            .setHeight((screenHeight * 0.6).toInt())
            .setOnViewListener { view, easyPopup ->

                val txt = getString(R.string.privacy_txt)

                val spannableString = SpannableStringBuilder(txt)

                // The span offsets are fixed character positions inside the privacy_txt text for
                // the current language, so editing that string moves the links, and an end past
                // its length makes setSpan throw IndexOutOfBoundsException.
                if (isZh(this)) {
                    view.findViewById<TextView>(R.id.tv_popup_title).textSize = 17f
                    view.findViewById<TextView>(R.id.tv_popup_content).textSize = 16f
                    spannableString.setSpan(
                        TextAgreementClick(this@SplashActivity),
                        87,
                        93,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    spannableString.setSpan(
                        TextPrivacyClick(this@SplashActivity),
                        96,
                        102,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                } else {
                    view.findViewById<TextView>(R.id.tv_popup_title).textSize = 17f
                    view.findViewById<TextView>(R.id.tv_popup_content).textSize = 16f
                    spannableString.setSpan(
                        TextAgreementClick(this@SplashActivity),
                        336,
                        353,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    spannableString.setSpan(
                        TextPrivacyClick(this@SplashActivity),
                        358,
                        374,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }


                //设置点击事件，加上这句话才有效果
                view.findViewById<TextView>(R.id.tv_popup_content).movementMethod =
                    LinkMovementMethod.getInstance()
                view.findViewById<TextView>(R.id.tv_popup_content).text = spannableString
                // A transparent highlight keeps a pressed link from being painted over with the
                // default highlight color.
                view.findViewById<TextView>(R.id.tv_popup_content).highlightColor =
                    Color.TRANSPARENT

                view.findViewById<TextView>(R.id.cancelBtn).setOnClickListener {
                    // Rejecting switches off JIGUANG collection, then ends the whole process with
                    // exit code 0, so no further screen opens.
                    JCollectionAuth.setAuth(this@SplashActivity, false)
                    mPrivacyTxtPopup.dismiss()
                    exitProcess(0)
                }
                view.findViewById<TextView>(R.id.sureBtn).setOnClickListener {
                    mPrivacyTxtPopup.dismiss()
                    // Accepting switches collection on before the logo animation and the
                    // navigation timer start.
                    JCollectionAuth.setAuth(this@SplashActivity, true)
                    loadAnimation()
                }
            }.apply()
    }

    private fun showPrivacyTxtPop(view: View) {
        // Shown against the root layout with zero offsets.
        mPrivacyTxtPopup.showAtAnchorView(view, 0, 0)
    }


}
