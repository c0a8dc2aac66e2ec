package com.dallelor.smartwear.ui

import android.content.Context
import android.content.Intent
import backend.BackendServer
import com.dallelor.smartwear.utils.SPUtils
import com.google.gson.JsonParser
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.net.URLEncoder

/** Starts the backend replacement and points the app at it. */
fun backend(): BackendServer = BackendServer.start(0).also { System.setProperty("smartwear.backend", it.url()) }

private fun BackendServer.call(path: String) = JsonParser.parseString(URL(url() + path).readText()).asJsonObject

/** An account made on the backend as the register screens make it: a code, then register with it. */
fun BackendServer.newAccount(account: String, password: String) {
    val a = URLEncoder.encode(account, "UTF-8")
    call("/watch/isPhoneOrEmail?username=$a&language=en")
    call("/watch/register?username=$a&password=$password&language=en&myCode=${lastCode(account)}")
}

/** Whether the backend lets this account log in with this password. */
fun BackendServer.canLogIn(account: String, password: String) =
    call("/watch/login?username=${URLEncoder.encode(account, "UTF-8")}&password=$password&language=en")["errorCode"].asInt == 200

/** A new account, logged in as the login screen leaves it: userName, uid and id saved. */
fun BackendServer.signedIn(ctx: Context, account: String, password: String) {
    newAccount(account, password)
    val d = call("/watch/login?username=${URLEncoder.encode(account, "UTF-8")}&password=$password&language=en")["data"].asJsonObject
    SPUtils.put(ctx, "userName", account)
    SPUtils.put(ctx, "uid", d["uid"].asString)
    SPUtils.put(ctx, "id", d["id"].asString)
}

/** The next activity the app started for cls, past others (such as the permission request). */
fun started(cls: Class<*>) = startedWhere { it.component?.className == cls.name }

fun started(action: String) = startedWhere { it.action == action }

private fun startedWhere(p: (Intent) -> Boolean): Intent =
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.first(p)
