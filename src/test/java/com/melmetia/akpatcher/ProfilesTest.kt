/*
 * Runs the profile screen with ShizukuStub attached and a package state file read from the
 * PM_STATE environment variable. The file holds two users and two packages, each installed for
 * both users. Tests check listing and removal for one user, the refusal toast, a package shown as
 * not removable and the empty state. They also check ProfileService's confirmation and
 * package-name rules.
 */
package com.melmetia.akpatcher

import android.provider.Settings
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    /**
     * Rewritten each time an instance is created, which JUnit does for every test, so a removal in
     * one test never shows in another.
     */
    private val state = File(System.getenv("PM_STATE")).apply {
        writeText("user 0 Owner\nuser 10 Work\npackage 0 com.example.app 3\npackage 10 com.example.app 3\npackage 0 com.example.sys s\npackage 10 com.example.sys s\n")
    }

    /**
     * granted sets whether the stub allows Shizuku access; settle waits for the preview job.
     */
    private fun check(pkg: String, granted: Boolean = true) = launch().apply {
        ShizukuStub.attach(application, granted)
        type("Package name", pkg); click("Check profiles"); settle()
    }

    @Test fun checkThenRemoveFromOneProfile() {
        val activity = check("com.example.app")
        assertTrue(activity.texts().containsAll(listOf("Owner · user 0", "Work · user 10")))
        // Index 1 is the button for Work, user 10.
        activity.click("Remove from this profile", 1); activity.settle()
        assertEquals("com.example.app · user 10: Success", activity.vm.state.value!!.stage)
        // Only user 10's line is gone; user 0 still holds the app.
        assertTrue(state.readLines().contains("package 0 com.example.app 3") && "package 10 com.example.app 3" !in state.readLines())
    }

    @Test fun refusedPermissionRunsNothing() {
        val activity = check("com.example.app", granted = false)
        // With permission refused nothing runs, so profiles stays null.
        assertEquals("Shizuku is unavailable or permission was refused.", ShadowToast.getTextOfLatestToast())
        assertNull(activity.vm.profiles.value)
    }

    @Test fun systemAppIsNotRemovable() {
        val activity = check("com.example.sys")
        assertTrue("System app, not removable" in activity.texts() && "Remove from this profile" !in activity.texts())
    }

    /**
     * A package that no user holds produces the empty state.
     */
    @Test fun emptyStateOpensUserSettings() {
        val activity = check("com.example.none")
        assertTrue("No profile holds this app." in activity.texts())
        activity.click("User settings")
        assertEquals(Settings.ACTION_USER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun confirmationRules() {
        val service = ProfileService(RuntimeEnvironment.getApplication())
        fun token() = JSONObject(service.preview("com.example.app")).getString("confirmation")
        // A token that preview never issued is rejected as an argument error.
        token(); assertThrows(IllegalArgumentException::class.java) { service.remove("wrong", 0) }
        // Four minutes later the token is refused as expired.
        val expired = token(); ShadowSystemClock.advanceBy(Duration.ofMinutes(4))
        assertThrows(IllegalArgumentException::class.java) { service.remove(expired, 0) }
        val valid = token()
        assertEquals("com.example.app · user 0: Success", service.remove(valid, 0))
        // A token already used is refused, even for a different user.
        assertThrows(IllegalStateException::class.java) { service.remove(valid, 10) }
    }

    @Test fun packageNameRules() {
        assertEquals("Invalid package name.", check("example").vm.state.value!!.error)
        // Malformed names and protected apps are refused before anything is listed.
        assertEquals("Protected application.", check("com.android.settings").vm.state.value!!.error)
    }
}
