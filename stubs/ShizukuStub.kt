/*
 * Stand-in for the Shizuku server, for tests: an IShizukuService in the test JVM, handed to the app as
 * the Shizuku app does (Shizuku.onBinderReceived). It reports version 13, grants or refuses permission
 * by `granted`, and on addUserService builds the named class with its (Context) constructor and
 * connects it. It never sends the destroy transaction. Members that nothing calls only throw.
 */
package com.melmetia.akpatcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku

class ShizukuStub(private val context: Context, private val granted: Boolean) : IShizukuService.Stub() {
    private var application: IShizukuApplication? = null

    companion object {
        fun attach(context: Context, granted: Boolean) = ShizukuStub(context, granted).also { Shizuku.onBinderReceived(it, context.packageName) }
    }

    override fun getVersion() = 13
    /**
     * Reports the test process's uid, whereas the real Shizuku server reports the shell or root
     * uid it runs as.
     */
    override fun getUid() = Process.myUid()
    override fun checkSelfPermission() = granted
    /**
     * Answers at once according to granted, with no confirmation dialog such as the Shizuku app
     * shows.
     */
    override fun requestPermission(requestCode: Int) = application!!.dispatchRequestPermissionResult(requestCode,
        Bundle().apply { putBoolean("shizuku:request-permission-reply-allowed", granted) })
    override fun attachApplication(application: IShizukuApplication, args: Bundle) {
        this.application = application
        application.bindApplication(Bundle().apply {
            putInt("shizuku:attach-reply-version", 13); putInt("shizuku:attach-reply-uid", Process.myUid())
            putBoolean("shizuku:attach-reply-permission-granted", granted)
        })
    }
    override fun addUserService(conn: IShizukuServiceConnection, args: Bundle): Int {
        @Suppress("DEPRECATION") val component = args.getParcelable<ComponentName>("shizuku:user-service-arg-component")!!
        // Builds the service inside the test process, whereas Shizuku starts it in a separate
        // process.
        conn.connected(Class.forName(component.className).getConstructor(Context::class.java).newInstance(context) as IBinder)
        return 0
    }
    override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle) = 0

    override fun checkPermission(permission: String?): Int = throw UnsupportedOperationException()
    override fun newProcess(cmd: Array<String>?, env: Array<String>?, dir: String?) = throw UnsupportedOperationException()
    override fun getSELinuxContext(): String = throw UnsupportedOperationException()
    override fun getSystemProperty(name: String?, defaultValue: String?): String = throw UnsupportedOperationException()
    override fun setSystemProperty(name: String?, value: String?) = throw UnsupportedOperationException()
    override fun shouldShowRequestPermissionRationale(): Boolean = throw UnsupportedOperationException()
    override fun exit() = throw UnsupportedOperationException()
    override fun attachUserService(binder: IBinder?, options: Bundle?) = throw UnsupportedOperationException()
    override fun dispatchPackageChanged(intent: Intent?) = throw UnsupportedOperationException()
    override fun isHidden(uid: Int): Boolean = throw UnsupportedOperationException()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = throw UnsupportedOperationException()
    override fun getFlagsForUid(uid: Int, mask: Int): Int = throw UnsupportedOperationException()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = throw UnsupportedOperationException()
}
