/*
 * Top-level helpers that build Android dialogs from a Context and report user choices through
 * callbacks: confirmation and info dialogs, custom-layout update, error and advert dialogs, a list
 * picker and a download progress bar. Most builders call show() first and only then resize the
 * dialog's window, because findViewById and window attributes need the shown dialog.
 * setDialogCenter gives the common look of 95% display width, centred, at 80% opacity, while some
 * dialogs use their own width and height ratios. Confirmation dialogs turn off back-key and
 * outside-touch cancelling, so only their buttons close them. The @JvmName extension forms
 * delegate to the Context-first functions.
 */
package com.dallelor.smartwear.utils

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.dallelor.smartwear.R

/**
 * Uses string arguments that default to empty. Unlike the resource-id overload, it never calls
 * setDialogCenter, so the window keeps its default size and opacity; the OK button has a null
 * listener and only closes the dialog.
 */
fun showDialogOk(context: Context, msg: String = "", title: String = "") {
    val builder =
        AlertDialog.Builder(context).setMessage(msg).setTitle(title).setPositiveButton(R.string.ok,
            null)
    builder.show()
}

/**
 * Resource-id overload. It shows the dialog and then resizes it through setDialogCenter.
 */
fun showDialogOk(context: Context, msg: Int, title: Int) {
    val builder =
        AlertDialog.Builder(context).setMessage(msg).setTitle(title).setPositiveButton(R.string.ok,
            null)
    val dialog = builder.show()
    setDialogCenter(dialog)
}
/**
 * The JvmName is needed because this extension and the top-level overload above would otherwise
 * compile to the same JVM signature, showDialogOk(Context, int, int).
 */
@JvmName("showDialogOkOf") fun Context.showDialogOk(msg: Int, title: Int) = showDialogOk(this, msg, title)

/**
 * Runs action only when the user confirms; cancel just closes. The Boolean result is always true
 * whichever button is pressed, so it reports nothing about the user's choice.
 */
fun showDialog2Button(context: Context, msg: Int, title: Int, action: () -> Unit): Boolean {
    val builder = AlertDialog.Builder(context).setMessage(msg).setTitle(title)
        .setPositiveButton(R.string.sure) { dialog, _ ->
            action()
            dialog.dismiss()
        }
        .setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.dismiss()
        }
    val dialog = builder.show()
    // These flags are applied to the dialog that is already showing, so back presses and outside
    // taps cannot close it and one of the two buttons must be used.
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)
    setDialogCenter(dialog)

    return true
}
@JvmName("showDialog2ButtonOf") fun Context.showDialog2Button(msg: Int, title: Int, action: () -> Unit) = showDialog2Button(this, msg, title, action)

/**
 * Same confirm-or-cancel flow as showDialog2Button, but with a clean label and
 * setClearCacheDialogStyle sizing in place of setDialogCenter.
 */
fun showClearCacheDialog(
    context: Context,
    msg: Int,
    title: Int,
    action: () -> Unit
): Boolean {
    val builder = AlertDialog.Builder(context).setMessage(msg).setTitle(title)
        .setPositiveButton(R.string.clean) { dialog, _ ->
            action()
            dialog.dismiss()
        }
        .setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.dismiss()
        }
    val dialog = builder.show()
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)
    setClearCacheDialogStyle(dialog)

    return true
}

/**
 * Update prompt built from dialog_update_layout with title as a String and msg as a resource id.
 * The buttons are plain layout views, not AlertDialog buttons, so nothing closes the dialog unless
 * a listener calls dismiss.
 */
fun showDialogCustom2Button(context: Context, needUpdate: Int, msg: Int, title: String, action: () -> Unit): Boolean {
    val builder = AlertDialog.Builder(context).setView(R.layout.dialog_update_layout)
    val ad = builder.show()
    // Lookups use safe calls, so an id missing from the layout is skipped instead of crashing.
    val titleDialog = ad.findViewById<TextView>(R.id.titleDialog)
    val msgDialog = ad.findViewById<TextView>(R.id.msgDialog)
    titleDialog?.text = title
    msgDialog?.setText(msg)
    // 强制更新时的处理，隐藏取消和不再提示，且背景为填充
    if (needUpdate == 1) {
        // With needUpdate == 1 the cancel and no-remind buttons and their guideline views are
        // hidden, leaving only the sure button, which gets the full-width background.
        ad.findViewById<TextView>(R.id.cancelBtn)?.visibility = View.GONE
        ad.findViewById<TextView>(R.id.guideline2)?.visibility = View.GONE
        ad.findViewById<TextView>(R.id.noremindersBtn)?.visibility = View.GONE
        ad.findViewById<TextView>(R.id.guideline3)?.visibility = View.GONE
        ad.findViewById<TextView>(R.id.sureBtn)?.background = context.resources.getDrawable(R.drawable.dialog_sure_all_bg)
    }

    ad.findViewById<TextView>(R.id.cancelBtn)?.setOnClickListener {
        ad.dismiss()
    }
    // Stores false under "needShowUpdate" through SPUtils before closing.
    ad.findViewById<TextView>(R.id.noremindersBtn)?.setOnClickListener {
        SPUtils.put(context, "needShowUpdate", false)
        ad.dismiss()
    }
    // Unlike the other buttons, this one does not dismiss, so the dialog stays on screen after
    // action runs; the only other way out is cancelBtn or noremindersBtn, which are hidden when
    // needUpdate == 1.
    ad.findViewById<TextView>(R.id.sureBtn)?.setOnClickListener {
        action()
    }
    ad.setCanceledOnTouchOutside(false)
    ad.setCancelable(false)

    val window = ad.window
    window?.run {
        // A transparent window background lets the layout's own drawables set the visible shape.
        setBackgroundDrawableResource(android.R.color.transparent)

        val wm = windowManager
        val display = wm?.defaultDisplay
        val point = Point()
        display?.getSize(point)
        val width = point.x

        val lp = attributes
        lp?.run {
            // Width is 75% of the display width: 1080 px wide gives 810 px.
            this.width = (width * 0.75).toInt()
            lp.gravity = Gravity.CENTER
            // The modified attributes must be assigned back to the window for the size and gravity
            // to take effect.
            window.attributes = lp
        }
    }

    return true
}

fun showDialogOKNotCancel(
    context: Context,
    msg: Int,
    title: Int,
    action: () -> Unit
): AlertDialog? {
    // Kept outside the try so the caller still gets whatever was assigned if a later step throws;
    // it stays null if show() itself fails.
    var dialog: AlertDialog? = null
    try {
        val builder = AlertDialog.Builder(context).setMessage(msg).setTitle(title)
            .setPositiveButton(R.string.sure) { dialog, _ ->
                action()
                dialog.dismiss()
            }

        dialog = builder.show()
        dialog?.run {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }

        setDialogCenter(dialog)
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return dialog
}
@JvmName("showDialogOKNotCancelOf") fun Context.showDialogOKNotCancel(msg: Int, title: Int, action: () -> Unit) = showDialogOKNotCancel(this, msg, title, action)

/**
 * Same as showDialogOKNotCancel, but the message is a ready-made String.
 */
fun showDialogOKNotCancel2(
    context: Context,
    msg: String,
    title: Int,
    action: () -> Unit
): AlertDialog? {
    var dialog: AlertDialog? = null
    try {
        val builder = AlertDialog.Builder(context).setMessage(msg).setTitle(title)
            .setPositiveButton(R.string.sure) { dialog, _ ->
                action()
                dialog.dismiss()
            }

        dialog = builder.show()
        dialog?.run {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }

        setDialogCenter(dialog)
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return dialog
}
@JvmName("showDialogOKNotCancel2Of") fun Context.showDialogOKNotCancel2(msg: String, title: Int, action: () -> Unit) = showDialogOKNotCancel2(this, msg, title, action)

/**
 * action(true) runs on confirm and action(false) on cancel, so the caller learns the choice
 * through the callback and not through the always-true return.
 */
fun showDialogSureOrNot(
    context: Context,
    msg: Int,
    title: Int,
    action: (Boolean) -> Unit
): Boolean {
    val builder = AlertDialog.Builder(context).setMessage(msg).setTitle(title)
        .setPositiveButton(R.string.sure) { dialog, _ ->
            action(true)
            dialog.dismiss()
        }
        .setNegativeButton(R.string.cancel) { dialog, _ ->
            action(false)
            dialog.dismiss()

        }
    val dialog = builder.show()
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)
    setDialogCenter(dialog)

    return true
}

fun showDialogInstallApk(
    context: Context,
    msg: Int,
    title: Int,
    action: (Boolean) -> Unit
): Boolean {
    // The install button calls action(true) without an explicit dismiss, while cancel calls
    // action(false) and dismisses.
    val builder = AlertDialog.Builder(context).setMessage(msg).setTitle(title)
        .setPositiveButton(R.string.install) { _, _ ->
            action(true)
        }
        .setNegativeButton(R.string.cancel) { dialog, _ ->
            action(false)
            dialog.dismiss()
        }
    val dialog = builder.show()
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)

    setDialogCenter(dialog)

    return true
}

fun showDialogDownErr(
    context: Context,
    msg: Int,
    title: Int,
    action: (Boolean) -> Unit
) {
    // Yes or no dialog with an update_restart button. It returns nothing, so the choice reaches
    // the caller only through action.
    val builder = AlertDialog.Builder(context).setMessage(msg).setTitle(title)
        .setPositiveButton(R.string.update_restart) { dialog, _ ->
            action(true)
            dialog.dismiss()
        }
        .setNegativeButton(R.string.cancel) { dialog, _ ->
            action(false)
            dialog.dismiss()
        }
    val dialog = builder.show()
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)

    setDialogCenter(dialog)
}

fun showDialogAppUpdate(
    context: Context,
    cancel: Int,
    msg: Int,
    title: Int,
    action: (Boolean) -> Unit
): Boolean {
    // The caller supplies the negative button's label as the cancel resource id, while the
    // positive label is fixed to update_now.
    val builder = AlertDialog.Builder(context).setMessage(msg).setTitle(title)
        .setPositiveButton(R.string.update_now) { dialog, _ ->
            action(true)
            dialog.dismiss()
        }
        .setNegativeButton(cancel) { dialog, _ ->
            action(false)
            dialog.dismiss()
        }
    val dialog = builder.show()
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)

    setDialogCenter(dialog)

    return true
}


/**
 * Shared styling that gives a shown dialog 95% of the display width, centres it and sets window
 * alpha to 0.8, which makes the whole window, text included, partly see-through. A null dialog or
 * window does nothing, and any exception is printed and ignored.
 */
private fun setDialogCenter(ad: AlertDialog?) {
    try {
        ad?.run {
            val window = getWindow()
            window?.run {
                val wm = windowManager
                val display = wm?.defaultDisplay
                val point = Point()
                // If defaultDisplay is null, point stays (0, 0) and the computed width becomes 0.
                display?.getSize(point)
                val width = point.x
                val lp = attributes
                lp?.run {
                    // For example, a 1080 px wide display gives 1026 px.
                    this.width = (width * 0.95).toInt()
                    gravity = Gravity.CENTER

                    lp.alpha = 0.8F
                    window.attributes = lp
                }
            }
        }

    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Sets a fixed height as well as width: a 1080 × 1920 display gives 864 × 480 px, whatever the
 * message length.
 */
private fun setClearCacheDialogStyle(ad: AlertDialog?) {
    try {
        ad?.run {
            val window = getWindow()
            window?.run {
                val wm = windowManager
                val display = wm?.defaultDisplay
                val point = Point()
                display?.getSize(point)
                val width = point.x
                val height = point.y

                val lp = attributes
                lp?.run {
                    this.height = (height * 0.25).toInt()
                    this.width = (width * 0.8).toInt()
                    lp.gravity = Gravity.CENTER
                    window.attributes = lp
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Despite the name, it only creates the dialog with the inflated layout; the caller must call
 * show() and keeps the returned reference to find views or dismiss it.
 */
fun showDialogByView(context: Context, title:Int ,layout:Int): AlertDialog{
    var builder = AlertDialog.Builder(context)
    builder.setTitle(title)
    builder.setView(LayoutInflater.from(context).inflate(layout,null,false))
    builder.setCancelable(false)
    return   builder.create()
}

/**
 * The layout is inflated and its views are found before the dialog exists, so the plain
 * findViewById calls work on the view itself. ok dismisses first and then runs action.
 */
fun showErrorDialog(
    context: Context,
    message: String,
    errorCode: String?,
    step: Int,
    action: () -> Unit
) {
    val builder = AlertDialog.Builder(context)
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_upgrade_error, null)
    val ok = view.findViewById<TextView>(R.id.ok)
    val tvStep = view.findViewById<TextView>(R.id.tv_step)
    val layoutError = view.findViewById<RelativeLayout>(R.id.layout_error)
    val tvError = view.findViewById<TextView>(R.id.tv_upgrade_error_message)
    val tvCode = view.findViewById<TextView>(R.id.tv_upgrade_error_code)
    val tvMessage = view.findViewById<TextView>(R.id.tv_upgrade_error_code_message)

    // The heading names the upgrade step that failed, mapped by getLabel.
    tvStep.text = getLabel(context, step)
    // With no error code, message itself is the error text and both code lines are hidden. Otherwise
    // a generic error line, the code, and message (only if non-empty) are shown.
    if (errorCode.isNullOrEmpty()) {
        layoutError.visibility = View.VISIBLE
        tvCode.visibility = View.GONE
        tvMessage.visibility = View.GONE
        tvError.text = message
    } else {
        layoutError.visibility = View.VISIBLE
        tvError.text = context.getString(R.string.error_occurred)
        tvCode.visibility = View.VISIBLE
        tvCode.text = errorCode
        if (message.isNotEmpty()) {
            tvMessage.visibility = View.VISIBLE
            tvMessage.text = message
        } else {
            tvMessage.visibility = View.GONE
        }
    }

    builder.setView(view)
    val ad = builder.show()
    ad.setCanceledOnTouchOutside(false)
    ad.setCancelable(false)

    ok.setOnClickListener {
        ad.dismiss()
        action()
    }
    setDialogCenter(ad)
}

/**
 * Maps step numbers 0 to 4 to stage labels, and any other value, negative ones included, falls
 * back to init. For example, step 2 gives transfer_complete and step 7 gives init.
 */
fun getLabel(context: Context, step: Int): String {
    var str = context.getString(R.string.init)
    when (step) {
        0 -> {
            str = context.getString(R.string.data_transfer)
        }
        1 -> {
            str = context.getString(R.string.data_validation)
        }
        2 -> {
            str = context.getString(R.string.transfer_complete)
        }
        3 -> {
            str = context.getString(R.string.upgrade_progress)
        }
        4 -> {
            str = context.getString(R.string.upgrade_commit)
        }
    }
    return str
}

/**
 * 选择框
 */
fun showListDialog(c: Context, title: String, strs: Array<String>?, action: (Int) -> Unit) {
    // action gets which, the zero-based index of the tapped entry in strs, before the dialog
    // closes. Any exception while building or showing is swallowed without logging.
    try {
        val builder = AlertDialog.Builder(c)
        builder.setTitle(title)
        /**
         * 列表数组
         */
        builder.setItems(
            strs
        ) { dialog, which ->
            action(which)
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    } catch (e: Exception) {
    }
}
@JvmName("showListDialogOf") fun Context.showListDialog(title: String, strs: Array<String>?, action: (Int) -> Unit) = showListDialog(this, title, strs, action)

//显示进度条
fun showProgressDialog(context: Context): ProgressDialog {
    // Horizontal bar with max 100, so callers pass progress as a percentage. It cannot be
    // cancelled and is shown before its window is sized like setDialogCenter; the caller keeps the
    // returned dialog to update progress and dismiss it.
    var pd =  ProgressDialog(context)
    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
    pd.setTitle(context.getString(R.string.update_down_title))
    pd.setMessage(context.getString(R.string.update_downing))
    pd.setIcon(R.mipmap.ic_launcher)
    pd.max = 100
    pd.setCancelable(false)
    pd.setCanceledOnTouchOutside(false)
    pd.show()
    val window = pd.window
    window?.run {
        val wm = windowManager
        val display = wm?.defaultDisplay
        val point = Point()
        display?.getSize(point)
        val width = point.x
        val lp = attributes
        lp?.run {
            this.width = (width * 0.95).toInt()
            gravity = Gravity.CENTER
            lp.alpha = 0.8F
            window.attributes = lp
        }
    }
    return pd
}

//显示广告弹框
fun showADDialog(context: Context, imgUrl: String,contentUrl: String?) {
    // Advert dialog. Tapping the image opens contentUrl when it is non-empty and then closes.
    // Failures are printed and not rethrown.
    try {
        val builder = AlertDialog.Builder(context).setView(R.layout.dialog_ad_layout)
        val ad = builder.show()
        ad.findViewById<TextView>(R.id.closeImg)?.setOnClickListener {
            ad.dismiss()
        }
        var msgImg = ad.findViewById<ImageView>(R.id.msgImg)
        msgImg?.setOnClickListener {
            if(!contentUrl.isNullOrEmpty())
                knowProduct(context,contentUrl)
            ad.dismiss()
        }
        val window = ad.window
        window?.run {
            setBackgroundDrawableResource(android.R.color.transparent)

            val wm = windowManager
            val display = wm?.defaultDisplay
            val point = Point()
            display?.getSize(point)
            val width = point.x

            val lp = attributes
            lp?.run {
                this.width = (width * 0.8).toInt()
                // Height is the image height, width / 0.85, plus whatever pixel value
                // DPUtil.dip2px returns for 82 dp. At 1080 px display width: width 864, and 864 /
                // 0.85 ≈ 1016 px plus that value.
                this.height = (this.width / 0.85 + DPUtil.dip2px(context, 82f)).toInt()
                lp.gravity = Gravity.CENTER
                window.attributes = lp

                //image
                setImg(context, msgImg, imgUrl, this)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Resizes the image view to the window width by width / 0.85 and loads imgUrl with Glide at that
 * size with a cross-fade. Disk and memory caching are both turned off, so every call fetches the
 * image again.
 */
private fun setImg(context: Context, msgImg: ImageView?, imgUrl: String, lp: WindowManager.LayoutParams) {
    try {
        msgImg?.run {
            // Writes into the view's existing layoutParams; if they are null, the exception is
            // caught and the image is not loaded.
            this.layoutParams.width = lp.width
            this.layoutParams.height = (lp.width/0.85).toInt()
            val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .override(lp.width,(lp.width/0.85).toInt())
            Glide.with(context).load(imgUrl).transition(DrawableTransitionOptions.withCrossFade()).apply(options).into(msgImg)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

//通过系统 Intent 打开链接
private fun knowProduct(context: Context,contentUrl: String) {
    // Fires a VIEW intent for the parsed URL. If no activity can handle it, or the start fails for
    // another reason, the exception is printed and nothing opens.
    try {
        val intent = Intent("android.intent.action.VIEW")
        val uri = Uri.parse(contentUrl)
        intent.data = uri
        context.startActivity(intent)
    } catch(e: Exception) {
        e.printStackTrace()
    }
}
