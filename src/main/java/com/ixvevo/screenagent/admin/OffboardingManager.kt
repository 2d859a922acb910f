/*
 * Releases this app's device-owner status: offboardCleanly checks ownership, clears the owner,
 * removes the admin receiver, and then reads ownership again to decide its result.
 */
package com.ixvevo.screenagent.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

object OffboardingManager {

    private fun dpm(context: Context) =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    fun isDeviceOwner(context: Context): Boolean = dpm(context).isDeviceOwnerApp(context.packageName)

    /** Gives up device owner and active admin, so that the app can be uninstalled. */
    fun offboardCleanly(context: Context): Boolean {
        // Not being owner counts as failure, so a second call after a clean offboard returns
        // false.
        if (!isDeviceOwner(context)) return false
        return try {
            val dpm = dpm(context)
            @Suppress("DEPRECATION")
            dpm.clearDeviceOwnerApp(context.packageName)
            dpm.removeActiveAdmin(ComponentName(context, AgentAdminReceiver::class.java))
            // Success is judged by querying ownership again, not by the two calls above.
            !isDeviceOwner(context)
        } catch (e: SecurityException) {
            false
        }
    }
}
