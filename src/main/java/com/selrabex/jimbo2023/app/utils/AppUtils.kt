package com.selrabex.jimbo2023.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService

/** The app's small helpers: messages to the VPN service, view lookup, window setup. */
object AppUtils {
    /** Sends message [what] (extra "key", empty "content") to the VPN service; it answers on the activity action. */
    @JvmStatic
    fun sendToVpnService(context: Context, what: Int) {
        val intent = Intent(V2RayVpnService.ACTION_SERVICE)
        intent.setPackage(context.packageName)
        intent.putExtra("key", what)
        intent.putExtra("content", "")
        context.sendBroadcast(intent)
    }

    /** Notes that the [kind] ad ("connect", "disconnect", "reward") is on screen over [activity]. */
    @JvmStatic
    fun logAdShown(activity: Activity, kind: String) {
        Log.i("AdShown", "$kind ad shown over ${activity.javaClass.simpleName}")
    }

    /** The child of [view] with [id], or null. */
    @JvmStatic
    fun findView(view: View, id: Int): View? = view.findViewById(id)

    /** Lets the content draw behind the system bars when [fitsSystemWindows] is false. */
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, fitsSystemWindows: Boolean) {
        WindowCompat.setDecorFitsSystemWindows(window, fitsSystemWindows)
    }
}
