/*
 * Launches MainActivity under Robolectric and checks three things: a PatchUi value reaches the
 * progress bar and the texts, a PKCS12 key imports and then exports under a new password, and a
 * wrong password leaves the kept key file as it was. The shared helpers answer the pickers and
 * prompts in the order the screen asks for them: click, pick, enterPassword, then settle.
 */
package com.melmetia.akpatcher

import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.Lifecycle
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Sets state directly, with no job running, so only the observer in onCreate is exercised.
     */
    @Test fun startShowsState() {
        val activity = launch()
        assertEquals(MainActivity::class.java.name, activity.intent.component!!.className)
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        activity.vm.state.value = PatchUi(busy = true, progress = 40, stage = "Reading Archive index", error = "Broken")
        val bar = activity.window.decorView.all().filterIsInstance<ProgressBar>().single()
        assertEquals(View.VISIBLE, bar.visibility); assertEquals(40, bar.progress)
        assertTrue(activity.texts().containsAll(listOf("Reading Archive index", "Broken")))
    }

    /**
     * Path comes from the sample.key system property; the file opens with password android and
     * holds the alias sample.
     */
    private val sample = File(System.getProperty("sample.key"))

    /**
     * The picker's result opens the password prompt, so pick must come before enterPassword, and
     * settle then waits for the import job.
     */
    private fun MainActivity.importKey(password: String) {
        click("Import key"); pick(sample); enterPassword(password); settle()
    }

    @Test fun importThenExportKey() {
        val activity = launch()
        activity.importKey("android")
        assertEquals("Signing key imported", activity.vm.state.value!!.stage)
        val out = File.createTempFile("exported", ".p12")
        // Export asks for the password before its picker opens, so here enterPassword comes before
        // pick.
        activity.click("Export key"); enterPassword("fresh"); activity.pick(out); activity.settle()
        assertEquals(null, activity.vm.pendingKeyPassword)
        val exported = KeyStore.getInstance("PKCS12").apply { out.inputStream().use { load(it, "fresh".toCharArray()) } }
        val original = KeyStore.getInstance("PKCS12").apply { sample.inputStream().use { load(it, "android".toCharArray()) } }
        // The certificate is the same, though the exported alias is signing rather than sample.
        assertEquals(original.getCertificate("sample"), exported.getCertificate("signing"))
    }

    @Test fun wrongKeyPasswordKeepsEarlierKey() {
        val activity = launch()
        activity.importKey("android")
        val kept = File(activity.filesDir, "signing-key.p12").readBytes()
        activity.importKey("wrong")
        assertTrue(activity.vm.state.value!!.error!!.contains("password"))
        // The failed import left the kept key file byte for byte unchanged.
        assertArrayEquals(kept, File(activity.filesDir, "signing-key.p12").readBytes())
    }
}
