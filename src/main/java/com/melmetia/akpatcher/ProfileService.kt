/*
 * Runs the package manager command line to find which user profiles hold an app and to uninstall
 * it from one chosen profile. preview reads `pm list users`, checks each profile for the package
 * and stores a single-use plan holding a random token, the removable user ids and a deadline.
 * remove must present that token and one of those ids. Both are synchronized, so only one call at
 * a time reads or replaces the plan.
 */
package com.melmetia.akpatcher

import android.content.Context
import android.os.Binder
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

class ProfileService() : IProfileService.Stub() {
    private data class Plan(val token: String, val pkg: String, val users: Set<Int>, val expires: Long)
    private var plan: Plan? = null
    /**
     * With the no-argument constructor this stays -1, so caller rejects every request.
     */
    private var ownerUid = -1
    constructor(context: Context) : this() { ownerUid = context.applicationInfo.uid }

    private fun caller() { if (ownerUid < 0 || Binder.getCallingUid() != ownerUid) error("Untrusted caller.") }
    /**
     * Output is drained on a daemon thread while waitFor runs, and stderr is merged into it; the
     * finally block kills the process and the reader even on timeout.
     */
    private fun command(vararg args: String): String {
        val process = ProcessBuilder(listOf("/system/bin/pm") + args).redirectErrorStream(true).start()
        val out = FutureTask { process.inputStream.bufferedReader().use { it.readText() } }
        Thread(out, "profile-output").apply { isDaemon = true }.start()
        try {
            check(process.waitFor(25, TimeUnit.SECONDS)) { "Android package manager timed out." }
            val text = out.get(2, TimeUnit.SECONDS)
            check(process.exitValue() == 0) { "Android denied this operation. Check Shizuku and profile policy." }
            return text
        } finally { process.destroy(); out.cancel(true) }
    }
    /**
     * An exact line comparison stops a hit such as com.example.app2 from counting for
     * com.example.app.
     */
    private fun installed(pkg: String, user: Int, thirdParty: Boolean = false) = command(
        *(if (thirdParty) arrayOf("list", "packages", "-3") else arrayOf("list", "packages")),
        "--user", user.toString(), pkg
    ).lineSequence().any { it.trim() == "package:$pkg" }

    @Synchronized override fun preview(packageName: String): String {
        caller(); validatePackage(packageName); plan = null
        val users = JSONArray(); val removable = mutableSetOf<Int>()
        // Each profile line of `pm list users` looks like UserInfo{id:name:flags}
        Regex("""UserInfo\{(\d+):(.+):[0-9a-fA-F]+}""").findAll(command("list", "users")).forEach {
            val id = it.groupValues[1].toInt()
            if (installed(packageName, id)) {
                // The -3 listing holds only third-party packages, so a system app is shown but
                // never marked removable.
                val canRemove = installed(packageName, id, true); if (canRemove) removable += id
                users.put(JSONObject().put("id", id).put("name", it.groupValues[2]).put("removable", canRemove))
            }
        }
        // 180_000 ms on the monotonic clock gives three minutes, unaffected by wall-clock changes.
        val token = UUID.randomUUID().toString(); plan = Plan(token, packageName, removable, SystemClock.elapsedRealtime() + 180_000)
        return JSONObject().put("packageName", packageName).put("users", users).put("confirmation", token).toString()
    }

    @Synchronized override fun remove(confirmation: String, userId: Int): String {
        // The plan is cleared before any check, so a wrong token or failed uninstall still uses it
        // up.
        caller(); val p = plan ?: error("Check profiles again before removing."); plan = null
        require(p.token == confirmation && p.expires >= SystemClock.elapsedRealtime() && userId in p.users) {
            "Confirmation expired or profile was not selected from the preview."
        }
        check(installed(p.pkg, userId, true)) { "Application is no longer removable in this profile." }
        // Success needs both the literal output and the package gone from the full listing.
        check(command("uninstall", "--user", userId.toString(), p.pkg).trim() == "Success" && !installed(p.pkg, userId)) {
            "Android did not remove the app. Review profile restrictions."
        }
        return "${p.pkg} · user $userId: Success"
    }

    override fun destroy() = exitProcess(0)

    companion object {
        // Needs at least two dot-separated parts, each starting with a letter: "com.example"
        // passes, "example" fails.
        fun validatePackage(pkg: String) {
            require(pkg.length <= 200 && Regex("""[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)+""").matches(pkg)) {
                "Invalid package name."
            }
            require(pkg != "android" && !pkg.startsWith("com.android.") && pkg != "com.melmetia.akpatcher" && pkg != "moe.shizuku.privileged.api") {
                "Protected application."
            }
        }
    }
}
