/*
 * Drives the archive features against GitHubStub, which is reset before each test to three APK
 * entries with their index, labels and icons. Some tests click through MainActivity and wait with
 * settle; others call ArchiveClient directly. They cover the summary and the listed names, and
 * deleting chosen files along with their index, label and icon entries. They also cover which
 * folder URLs ArchiveTarget.parse accepts, refusal when the branch moved or the token is bad, and
 * publishing through LFS.
 */
package com.melmetia.akpatcher

import android.app.AlertDialog
import android.os.Looper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ArchiveTest {
    private val url = "https://github.com/${GitHubStub.OWNER}/${GitHubStub.REPO}/tree/main/apks"
    private val icon = "https://raw.githubusercontent.com/${GitHubStub.OWNER}/${GitHubStub.REPO}/refs/heads/main/apks/icons"
    /**
     * Builds one index entry whose iconUrl points into the icons folder, named after the package.
     */
    private fun entry(name: String, pkg: String) =
        JSONObject().put("name", name).put("packageName", pkg).put("appName", name).put("iconUrl", "$icon/$pkg.png")
    /**
     * labels.json has entries for a.apk and c.apk only, so a deletion has to handle an APK with no
     * label.
     */
    private val seeded = mapOf(
        "apks/a.apk" to "lfs a", "apks/b.apk" to "lfs b", "apks/c.apk" to "lfs c",
        "apks/index.json" to JSONArray().put(entry("a.apk", "com.a")).put(entry("b.apk", "com.b")).put(entry("c.apk", "com.c")).toString(),
        "apks/labels.json" to JSONObject().put("a.apk", JSONObject().put("appName", "A")).put("c.apk", JSONObject()).toString(),
        "apks/icons/com.a.png" to "a", "apks/icons/com.b.png" to "b", "apks/icons/com.c.png" to "c",
    )

    /**
     * start then reset, so each test begins with exactly the seeded files.
     */
    @Before fun seed() { GitHubStub.start(); GitHubStub.reset(seeded) }

    /**
     * Fields are found by their hint; the typed values are saved only when Save and check or
     * Archive files is clicked.
     */
    private fun open() = launch().apply { type("GitHub folder URL", url); type("PAT", "secret") }
    private fun client(token: String = "secret") = ArchiveClient(RuntimeEnvironment.getApplication(), ArchiveTarget.parse(url), token)

    @Test fun checkShowsSummary() {
        val activity = open()
        activity.click("Save and check"); activity.settle()
        // The summary reads owner/repo, then visibility, then branch/path; the typed URL has also
        // been saved.
        assertEquals("${GitHubStub.OWNER}/${GitHubStub.REPO} · private · main/apks", activity.vm.state.value!!.stage)
        assertEquals(url, activity.vm.prefs.getString("url", null))
    }

    /**
     * The dialog opens from the snapshot observer once the list job has ended.
     */
    private fun MainActivity.listed(): AlertDialog {
        click("Archive files"); settle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test fun listShowsNames() {
        val list = open().listed().listView
        assertEquals(listOf("a.apk", "b.apk", "c.apk"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
    }

    @Test fun deleteChosenFiles() {
        val activity = open()
        val dialog = activity.listed()
        // Idles the looper so the dialog's list has child views before they are clicked.
        shadowOf(Looper.getMainLooper()).idle()
        // Ticks a.apk and b.apk.
        dialog.listView.apply { performItemClick(getChildAt(0), 0, 0); performItemClick(getChildAt(1), 1, 1) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.settle()
        assertTrue(activity.vm.state.value!!.stage.startsWith("https://github.com/${GitHubStub.OWNER}/${GitHubStub.REPO}/commit/"))
        val files = GitHubStub.files()
        // Only c.apk, its icon and the two JSON files remain; the index and labels are rewritten
        // to match.
        assertEquals(setOf("apks/c.apk", "apks/index.json", "apks/labels.json", "apks/icons/com.c.png"), files.keys)
        assertEquals(listOf("c.apk"), JSONArray(files["apks/index.json"]).let { a -> List(a.length()) { a.getJSONObject(it).getString("name") } })
        assertEquals(listOf("c.apk"), JSONObject(files["apks/labels.json"]!!).keys().asSequence().toList())
    }

    /**
     * The tree URL and both raw forms give the same target. The rejected list covers http, a blob
     * link, another host, an owner starting with a hyphen, an encoded space and a dot-dot segment.
     */
    @Test fun parseAcceptsFolderUrlsOnly() {
        val target = ArchiveTarget("melmetia", "archive", "main", "apks/v1")
        assertEquals(target, ArchiveTarget.parse("https://github.com/melmetia/archive/tree/main/apks/v1"))
        assertEquals(target, ArchiveTarget.parse("https://raw.githubusercontent.com/melmetia/archive/main/apks/v1"))
        assertEquals(target, ArchiveTarget.parse("https://raw.githubusercontent.com/melmetia/archive/refs/heads/main/apks/v1"))
        listOf("http://github.com/melmetia/archive/tree/main/apks", "https://github.com/melmetia/archive/blob/main/apks",
            "https://gitlab.com/melmetia/archive/tree/main/apks", "https://github.com/-bad/archive/tree/main/apks",
            "https://github.com/melmetia/arch%20ive/tree/main/apks", "https://github.com/melmetia/archive/tree/main/../x",
        ).forEach { assertThrows(it, RuntimeException::class.java) { ArchiveTarget.parse(it) } }
    }

    /**
     * A commit made after listing moves the branch, so the delete built on the older snapshot
     * throws and the stub's files stay unchanged.
     */
    @Test fun deleteAfterBranchMovedWritesNothing() {
        val snapshot = client().listFiles()
        GitHubStub.commit(mapOf("apks/d.apk" to "lfs d"))
        val before = GitHubStub.files()
        val error = assertThrows(IllegalStateException::class.java) { client().deleteFiles(snapshot, setOf("apks/a.apk")) }
        assertTrue(error.message!!.startsWith("Archive changed since loading"))
        assertEquals(before, GitHubStub.files())
    }

    /**
     * A refused token and a blank one fail with different exception types and messages.
     */
    @Test fun refusedTokens() {
        assertEquals("GitHub authentication failed. Check your PAT.", assertThrows(IllegalStateException::class.java) { client("wrong").check() }.message)
        assertEquals("Enter a GitHub PAT in Settings first.", assertThrows(IllegalArgumentException::class.java) { client(" ").check() }.message)
    }

    /**
     * Puts the APK and a minimal report into outputDir. Save and check stores the typed URL and
     * PAT, so Publish can use them, and Refresh then lists the item.
     */
    private fun MainActivity.created(apk: String): OutputItem {
        val file = File(vm.outputDir.apply { mkdirs() }, "sample.apk")
        File(apk).copyTo(file, true)
        File(vm.outputDir, "sample.json").writeText(JSONObject().put("file", "sample.apk").toString())
        click("Save and check"); click("Refresh"); settle()
        return vm.outputs.value!!.single()
    }

    @Test fun publishCreatedApk() {
        val activity = open()
        activity.created(System.getProperty("sample.apk"))
        activity.click("Publish"); activity.settle()
        assertTrue(activity.vm.state.value!!.stage.startsWith("https://github.com/${GitHubStub.OWNER}/${GitHubStub.REPO}/commit/"))
        val files = GitHubStub.files()
        val oid = GitHubStub.lfs.keys.single()
        // The repository holds only an LFS pointer with the sha256 and the byte size; the object
        // itself is in lfs.
        assertEquals("version https://git-lfs.github.com/spec/v1\noid sha256:$oid\nsize ${File(System.getProperty("sample.apk")).length()}\n", files["apks/sample.apk"])
        // Index 3 is the first entry after the three seeded ones.
        val entry = JSONArray(files["apks/index.json"]).getJSONObject(3)
        assertEquals(listOf("sample.apk", "com.example.sample", "1.7", 7L), listOf(entry["name"], entry["packageName"], entry["versionName"], entry.getLong("versionCode")))
        assertTrue("apks/icons/com.example.sample.png" in files)
        assertTrue(files["apks/.gitattributes"]!!.lines().contains("*.apk filter=lfs diff=lfs merge=lfs -text"))
    }

    @Test fun unsignedApkRefused() {
        val activity = open()
        activity.created(System.getProperty("unsigned.apk"))
        activity.click("Publish"); activity.settle()
        assertEquals("APK signature verification failed. The file was not uploaded.", activity.vm.state.value!!.error)
        // Verification comes before upload, so no LFS object was stored.
        assertTrue(GitHubStub.lfs.isEmpty())
    }

    @Test fun republishKeepsOneEntryAndIcon() {
        val apk = File(System.getProperty("sample.apk"))
        // Publishing the same APK twice replaces its entry and its icon rather than adding new
        // ones.
        repeat(2) { client().let { it.publish(apk, it.metadata(apk, "sample.apk"), {}) } }
        val files = GitHubStub.files()
        assertEquals(1, JSONArray(files["apks/index.json"]).let { a -> (0 until a.length()).count { a.getJSONObject(it).getString("name") == "sample.apk" } })
        // Four icons: the three seeded ones plus one for the sample.
        assertEquals(4, files.keys.count { it.startsWith("apks/icons/") })
    }
}
