package com.dallelor.smartwear.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

class MarketsUtil {
    private val appPkg = "com.dallelor.smartwear"
    private val huaweiPkg = "com.huawei.appmarket" // 华为市场的包名
    private val samsungPkg = "com.sec.android.app.samsungapps" // 三星市场包名
    private val googlePkg = "com.android.vending" // 谷歌商店包名
    private val xiaomiPkg = "com.xiaomi.market" // 小米商店包名


    /**
     * 跳转到几个可用的应用商店
     *
     * @param context
     * @param url 系统浏览器打开
     */
    fun toMarkets(context: Context, url: String?) {
        try {
            // 查询多个应用市场，哪个有安装，就跳转到哪个应用市场
            val marketPkg = getInstalledMarket(context, huaweiPkg, samsungPkg, xiaomiPkg)
            if (marketPkg.isNotEmpty()) {
                if (marketPkg.equals(samsungPkg, ignoreCase = true)) {
                    goToSamsungappsMarket(context, appPkg)
                } else {
                    openApplicationMarket(context, appPkg, marketPkg)
                }
            } else {
                openLinkBySystem(context, url)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            openLinkBySystem(context, url)
        }
    }

    /**
     * 获取手机内安装的应用商店
     *
     * @param context
     * @param appMarketPkgs 可能安装的应用市场的包名
     * @return
     */
    private fun getInstalledMarket(context: Context, vararg appMarketPkgs: String): String {
        // The outer loop runs over the installed packages, so the result follows the package list
        // order, not the argument order: if Xiaomi's store comes before Huawei's in that list, the
        // Xiaomi package is returned.
        return try {
            val pm = context.packageManager
            val pkgList = pm.getInstalledPackages(0)
            for (pi in pkgList) {
                for (appMarketPkg in appMarketPkgs) {
                    if (pi.packageName.equals(appMarketPkg, ignoreCase = true)) {
                        return appMarketPkg
                    }
                }
            }
            ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 打开应用商店
     *
     * @param context
     * @param appPkg
     * @param marketPkg
     */
    private fun openApplicationMarket(context: Context, appPkg: String, marketPkg: String) {
        val str = "market://details?id=$appPkg"
        val localIntent = Intent(Intent.ACTION_VIEW)
        // setPackage limits the view intent to the chosen store, so no chooser appears and another
        // store cannot answer it.
        localIntent.setPackage(marketPkg)
        localIntent.data = Uri.parse(str)
        localIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(localIntent)
    }

    // 三星的商店比较特殊
    private fun goToSamsungappsMarket(context: Context, appPkg: String) {
        val uri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=$appPkg")
        val intent = Intent()
        // Targets the store's Main activity by explicit class name and passes the app id in the
        // query of a web-style URI.
        intent.setClassName(samsungPkg, "$samsungPkg.Main")
        intent.data = uri
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    //使用系统浏览器打开网址
    private fun openLinkBySystem(context: Context, uri: String?) {
        try {
            // A null URL ends the fallback without starting anything, so the user stays on the
            // current screen.
            if (uri != null) {
                val targetUri = Uri.parse(uri)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = targetUri
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
