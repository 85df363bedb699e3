/*
 * Runs actions against a profile service that Shizuku hosts in a separate process, getting
 * permission and binding on demand. use stores the action as pending, then either binds or
 * requests permission. The permission listener or the connection callback later runs that action
 * once on the UI thread and clears it. Refusals and failures clear it and call denied. close
 * unregisters the listener that init adds.
 */
package com.melmetia.akpatcher

import android.app.Activity
import android.content.ComponentName
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import rikka.shizuku.Shizuku

class ProfileManager(private val activity: Activity, private val denied: () -> Unit) {
    /**
     * Only the latest action is kept, so a second use call before the service connects replaces
     * the first.
     */
    private var pending: ((IProfileService) -> Unit)? = null
    private var binding = false
    private var service: IProfileService? = null
    private val args = Shizuku.UserServiceArgs(ComponentName(activity, ProfileService::class.java))
        .tag("profile-manager").daemon(false).processNameSuffix("profiles").version(7)
    // 701 is the request code used for the Shizuku permission prompt
    private val permission = Shizuku.OnRequestPermissionResultListener { code, result ->
        if (code != 701) return@OnRequestPermissionResultListener
        // The result may arrive off the main thread, so it is handled on the UI thread, and
        // skipped once the activity is destroyed.
        activity.runOnUiThread {
            if (activity.isDestroyed) return@runOnUiThread
            if (result == PackageManager.PERMISSION_GRANTED) bind() else {
                pending = null
                denied()
            }
        }
    }
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            activity.runOnUiThread {
                if (activity.isDestroyed) return@runOnUiThread
                service = IProfileService.Stub.asInterface(binder)
                // The action is cleared before it runs, so it runs at most once even if the
                // service reconnects.
                pending?.let {
                    pending = null
                    it(service!!)
                }
            }
        }
        override fun onServiceDisconnected(name: ComponentName) { service = null; binding = false }
    }

    init { Shizuku.addRequestPermissionResultListener(permission) }
    /**
     * Needs a reachable Shizuku at version 13 or newer, and any exception counts as unavailable.
     */
    fun available(): Boolean = runCatching { Shizuku.pingBinder() && Shizuku.getVersion() >= 13 }.getOrDefault(false)
    fun use(action: (IProfileService) -> Unit) {
        if (!available()) return denied()
        pending = action
        try {
            if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) bind() else Shizuku.requestPermission(701)
        } catch (_: RuntimeException) { pending = null; denied() }
    }
    private fun bind() {
        // A cached service whose binder is still alive runs the pending action at once, without
        // rebinding.
        if (service != null && service!!.asBinder().isBinderAlive) { pending?.let { pending = null; it(service!!) }; return }
        try { binding = true; Shizuku.bindUserService(args, connection) } catch (_: RuntimeException) { binding = false; pending = null; denied() }
    }
    fun close() {
        Shizuku.removeRequestPermissionResultListener(permission)
        if (binding) runCatching { Shizuku.unbindUserService(args, connection, true) }
        pending = null; service = null; binding = false
    }
}
