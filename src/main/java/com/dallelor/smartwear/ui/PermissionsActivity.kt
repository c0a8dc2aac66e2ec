/*
 * Base activity that asks at runtime for the permissions the app declares, read from its own
 * package info at creation. On each resume on API 23 and above it collects the ones not yet
 * granted. The first time any are missing it requests them, first showing a dialog that cannot be
 * cancelled if the system says a rationale should be shown for any of them. One request is made
 * per instance, and the result is ignored. Below API 23 nothing is checked.
 */
package com.dallelor.smartwear.ui

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.dallelor.smartwear.R

/**
 * Use it when you need to request something
 *
 * 需要请求权限时使用
 */
abstract class PermissionsActivity : AppCompatActivity() {
    /**
     * Null until onCreate; an empty array when the package lookup fails or declares nothing.
     */
    private var mPermissions: Array<String?>? = null
    /**
     * Set once and never reset, so later resumes still check but no longer request.
     */
    private var isRequested = false

    override fun onResume() {
        super.onResume()
        // This runs on every resume, but missing permissions are asked for once per screen: the
        // request itself pauses and resumes the screen.
        checkPermissions()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            mPermissions = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (mPermissions == null) {
            mPermissions = arrayOf()
        }
    }

    private fun checkPermissions(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val list = ArrayList<String>()
            var needs_message = false
            mPermissions?.let {
                for (x in it) {
                    if (ActivityCompat.checkSelfPermission(this, x!!) != PackageManager.PERMISSION_GRANTED) {
                        list.add(x)
                        // One permission needing a rationale is enough to show the dialog for the
                        // whole batch.
                        if (!needs_message && ActivityCompat.shouldShowRequestPermissionRationale(this, x)) {
                            needs_message = true
                        }
                    }
                }
            }
            if (list.size > 0 && !isRequested) {
                isRequested = true
                requestPermissions(list.toTypedArray(), needs_message)
            }
            // True only when every declared permission is granted; onResume discards this value.
            return list.size == 0
        }
        return true
    }

    private fun requestPermissions(permissions: Array<String>, needsMessage: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (needsMessage) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.alert_permissions_title)
                builder.setMessage(R.string.alert_permissions_message)
                builder.setCancelable(false)
                // Request code 102 matches the case handled in onRequestPermissionsResult.
                builder.setPositiveButton("ok") { _, _ -> ActivityCompat.requestPermissions(this@PermissionsActivity, permissions, 102) }
                builder.show()
            } else {
                ActivityCompat.requestPermissions(this, permissions, 102)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // The result is not inspected and a denied permission is not asked for again.
            102 -> {}

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
