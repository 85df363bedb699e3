/*
 * Checks the created-files list and its Delete against MediaStub, which is registered under the
 * media authority. Each created item is an APK, a JSON report naming its file and public copy, and
 * a downloads row in a given folder. An APK is listed only when it has a report. Deletion must
 * remove all three parts, and it refuses both a copy outside the two build folders and a report
 * that names another APK.
 */
package com.melmetia.akpatcher

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val activity = launch()
    private val media = Robolectric.setupContentProvider(MediaStub::class.java, "media")

    /** A created APK with its report, and its public copy in the given Downloads folder. */
    private fun created(name: String, folder: String, file: String = "$name.apk"): Uri {
        // RELATIVE_PATH takes the Download/folder/ form, which DownloadsStore.isBuildPath compares
        // after trimming slashes.
        val copy = activity.contentResolver.insert(Uri.parse("content://media/external/downloads"),
            ContentValues().apply { put(MediaColumns.DISPLAY_NAME, "$name.apk"); put(MediaColumns.RELATIVE_PATH, "Download/$folder/") })!!
        File(activity.vm.outputDir.apply { mkdirs() }, "$name.apk").writeText("apk")
        File(activity.vm.outputDir, "$name.json").writeText(JSONObject().put("file", file).put("publicUri", copy).toString())
        return copy
    }

    /**
     * True while the provider still has the row.
     */
    private fun inMedia(uri: Uri) = media.query(uri, arrayOf(MediaColumns.DISPLAY_NAME), null, null, null)!!.use { it.count == 1 }

    @Test fun listCreatedFiles() {
        // Created out of order, so the result shows the list is sorted by name; lonely.apk has no
        // report and is left out.
        created("b", "AKPatches-Manager"); created("a", "samplemaker/AKPatcher/build")
        File(activity.vm.outputDir, "lonely.apk").writeText("no report")
        activity.click("Refresh")
        assertEquals(listOf("a.apk", "b.apk"), activity.vm.outputs.value!!.map { it.apk.name })
        assertTrue(activity.texts().containsAll(listOf("a.apk", "b.apk")))
    }

    @Test fun deleteCreatedFile() {
        val copy = created("a", "AKPatches-Manager")
        activity.click("Refresh"); activity.click("Delete")
        assertNull(activity.vm.state.value!!.error)
        assertEquals(emptyList<String>(), activity.vm.outputDir.list()!!.toList())
        assertFalse(inMedia(copy))
    }

    @Test fun deleteRefusesForeignFiles() {
        val copy = created("a", "Other")
        created("b", "AKPatches-Manager", file = "a.apk")
        activity.click("Refresh")
        // Sorted by name, item 0 is a, whose copy sits in Other, and item 1 is b, whose report
        // names a.apk.
        activity.click("Delete", 0)
        assertEquals("This file is outside AKPatcher Downloads.", activity.vm.state.value!!.error)
        activity.click("Delete", 1)
        assertEquals("File is outside the created-files folder.", activity.vm.state.value!!.error)
        // Neither refusal removed the media row, the APK or the report.
        assertTrue(inMedia(copy) && File(activity.vm.outputDir, "a.apk").exists() && File(activity.vm.outputDir, "b.json").exists())
    }
}
