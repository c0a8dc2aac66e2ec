/*
 * Shows a support document picked by the integer "type" extra: types 0 to 4 and 6 open a
 * language-specific web page in a WebView, and type 5 downloads a PDF and shows it in a pager.
 * initBar resolves url and chooses which layout is visible, and initView reads that url with !!,
 * so url must already be set. For type 5 the download result arrives through the
 * DownloadFile.Listener callbacks, which swap the progress layout for the pager. The pager adapter
 * is closed in onDestroy.
 */
package com.dallelor.smartwear.ui

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.NewSupportDocBean
import com.dallelor.smartwear.bean.SupportDocBean
import com.dallelor.smartwear.utils.GlobalUtil
import com.dallelor.smartwear.utils.e
import com.dallelor.smartwear.utils.isHant
import com.dallelor.smartwear.utils.language
import com.dallelor.smartwear.utils.showToastShort

import es.voghdev.pdfviewpager.library.RemotePDFViewPager
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter
import es.voghdev.pdfviewpager.library.remote.DownloadFile

import kotlinx.android.synthetic.main.activity_document.*

class DocumentActivity : NoBluetoothBaseActivity(), DownloadFile.Listener {

    // Read from the "bean" extra; for type 5 its FAQ link becomes the document URL.
    var bean : NewSupportDocBean?=null
    var remotePDFViewPager: RemotePDFViewPager? = null

    var adapter: PDFPagerAdapter? = null

    // If this is null or empty after initBar, the activity finishes.
    var url: String?=null

    override fun addView(): Int {
        return R.layout.activity_document
    }

    override fun initBar() {
        try{
            backLeft.setOnClickListener { onBackPressed() }
            title_left.text=intent?.getStringExtra("titleName")
            val lainguage = language(this)
            // A missing type defaults to 0, the privacy page.
            val type = intent?.getIntExtra("type", 0)
            try{
                // A missing extra or one of another type makes the cast throw; the error is
                // swallowed and bean stays null.
                bean=(intent?.getSerializableExtra("bean") as NewSupportDocBean)
            }catch (e:Exception){

            }
            // Type 5 shows the progress layout until the PDF download ends; the other types show
            // the WebView.
            if (type==5){
                layout_progress.visibility = View.VISIBLE
                layout_webview.visibility = View.GONE
            }else{
                layout_progress.visibility = View.GONE
                layout_webview.visibility = View.VISIBLE

            }
            // Types 0 to 4 and 6 choose a URL by language. A language ending in "zh" picks
            // Chinese, and the traditional variant when isHant is true. Type 6 uses REGISTER_ZH in
            // both Chinese cases. Unknown types give "".
            url=when(type){
                0->if (lainguage.endsWith("zh")){
                    if (isHant(this)) GlobalUtil.PRIVACY_ZH_HANT else GlobalUtil.PRIVACY_ZH
                }else GlobalUtil.PRIVACY_EN
                1->if (lainguage.endsWith("zh")){
                    if (isHant(this)) GlobalUtil.DISCLAIMER_ZH_HANT else GlobalUtil.DISCLAIMER_ZH
                }else GlobalUtil.DISCLAIMER_EN
                2->if (lainguage.endsWith("zh")){
                    if (isHant(this)) GlobalUtil.LICENCE_ZH_HANT else GlobalUtil.LICENCE_ZH
                }else GlobalUtil.LICENCE_EN
                3->if (lainguage.endsWith("zh")){
                    if (isHant(this)) GlobalUtil.QSG_ZH_HANT else GlobalUtil.QSG_ZH
                }else GlobalUtil.QSG_EN
                4->if (lainguage.endsWith("zh")){
                    if (isHant(this)) GlobalUtil.MANUAL_ZH_HANT else GlobalUtil.MANUAL_ZH
                }else GlobalUtil.MANUAL_EN
                6-> if (lainguage.endsWith("zh")){
                    if (isHant(this)) GlobalUtil.REGISTER_ZH else GlobalUtil.REGISTER_ZH
                }else GlobalUtil.REGISTER_EN
                5->{
                    // Tries the NewSupportDocBean first, then reads the same extra as a
                    // SupportDocBean; if neither gives a link, url is null and the screen closes.
                    bean?.data?.android_FAQ ?: (intent?.getSerializableExtra("bean") as? SupportDocBean)?.data?.android_FAQ
                }
                else -> ""
            }
            if (url==null||url!!.isEmpty()){
                finish()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }

    }


    override fun initView() {
        try {
            // LOAD_NO_CACHE makes the page load from the network every time instead of from cache.
            docWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            // Together with overview mode, this fits the page width to the screen.
            docWebView.settings.useWideViewPort = true
            docWebView.settings.loadWithOverviewMode = true
            docWebView.settings.setSupportZoom(true);   //缩放开启
            docWebView.settings.builtInZoomControls = true;   //显示放大缩小按钮（wap网页不支持）
            docWebView.settings.displayZoomControls = false;
            // For type 5 the PDF URL is also loaded into the hidden WebView; a null url throws
            // here and is swallowed silently.
            docWebView.loadUrl(url!!)
            docWebView.setWebViewClient(object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // Runs for every page start, including redirects, and onPageFinished hides the
                    // spinner again.
                    progress.visibility = View.VISIBLE
                }

                //结束载入页面 webView  WebViewClient
                override fun onPageFinished(view: WebView?, url: String?) {
                    progress.visibility = View.GONE
                }
            })
        }catch (e:Exception){
        }
        // Only type 5 (the FAQ) is a PDF; its download result arrives in onSuccess or onFailure.
        if (intent?.getIntExtra("type", 0) == 5) remotePDFViewPager = RemotePDFViewPager(getContext(), url, this)
    }
    override fun onSuccess(url: String?, destinationPath: String?) {
        // destinationPath is the downloaded local copy that the pager renders.
        adapter = PDFPagerAdapter(this, destinationPath)
        pdfViewPager.adapter = adapter
        pdfViewPager.visibility = View.VISIBLE
        layout_progress.visibility = View.GONE
        e("hd","finish")

    }

    override fun onFailure(e: Exception?) {
        // On failure only the toast remains visible, and the activity stays open.
        pdfViewPager.visibility = View.GONE
        layout_progress.visibility = View.GONE
        showToastShort(this@DocumentActivity,getString(R.string.toast_network_error))
    }

    override fun onProgressUpdate(progress: Int, total: Int) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // The adapter is null when the download never succeeded, so nothing is closed then.
        adapter?.close()
    }
}
