/*
 * Holds the screen's PatchUi state and runs each job off the main thread: the archive (check, list,
 * delete, publish), the created files, the signing key and the profiles found through ProfileService.
 */
package com.melmetia.akpatcher

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Each job goes through run, which publishes PatchUi states. Data for lists and dialogs goes out
 * through separate LiveData fields that MainActivity observes.
 */
class MainViewModel(private val app: Application) : AndroidViewModel(app) {
    val state = MutableLiveData(PatchUi())
    internal val snapshot = MutableLiveData<ArchiveClient.Snapshot?>()
    val outputs = MutableLiveData<List<OutputItem>>(emptyList())
    val profiles = MutableLiveData<JSONObject?>()
    /**
     * Holds the url and pat keys, which the activity writes and client reads.
     */
    val prefs = app.getSharedPreferences("archive", Context.MODE_PRIVATE)
    /**
     * Each created APK here is paired with a JSON report of the same base name.
     */
    val outputDir = File(app.filesDir, "output")
    /**
     * The kept key is stored under the alias signing with an empty password; the user's password
     * protects only imported and exported files.
     */
    private val keyFile = File(app.filesDir, "signing-key.p12")
    /**
     * exportKey reads it and clears it, and Cancel in askPassword also clears it.
     */
    var pendingKeyPassword: CharArray? = null

    /** Runs work in the background; its returned text becomes the stage, a failure the error. */
    private fun run(stage: String, work: ((String) -> Unit) -> String) {
        // Set synchronously, so the main-thread caller sees busy before the thread starts.
        state.value = PatchUi(busy = true, stage = stage)
        thread {
            var progress = 0
            // Each report adds 30 to progress, capped at 90, so the steps read 30, 60, 90, 90, and
            // each reported text becomes the stage. This is the background thread, so postValue is
            // needed.
            val result = runCatching { work { state.postValue(PatchUi(true, minOf(progress + 30, 90).also { progress = it }, it)) } }
            // Posted after every progress post, so it is the value that finally shows. Success
            // gives progress 100 with the returned text; failure gives the message or, when there
            // is none, the exception's text.
            state.postValue(result.fold({ PatchUi(progress = 100, stage = it) }, { PatchUi(error = it.message ?: it.toString()) }))
        }
    }

    /**
     * Built inside each job from the saved preferences, so a bad URL or an empty PAT fails as that
     * job's error.
     */
    private fun client() = ArchiveClient(app, ArchiveTarget.parse(prefs.getString("url", "").orEmpty()),
        prefs.getString("pat", "").orEmpty())

    fun checkArchive() = run(app.t("Đang kiểm tra Archive", "Checking Archive")) { client().check() }

    /**
     * Posts the snapshot for the file dialog; the stage is the count, such as 3 APK.
     */
    fun listArchive() = run(app.t("Đang tải danh sách", "Loading file list")) {
        client().listFiles().also { snapshot.postValue(it) }.files.size.toString() + " APK"
    }

    /**
     * done runs only after deleteFiles returns, and the commit link it returns becomes the stage.
     */
    internal fun deleteArchiveFiles(snapshot: ArchiveClient.Snapshot, paths: Set<String>, done: () -> Unit) =
        run(app.t("Đang xoá", "Deleting")) { client().deleteFiles(snapshot, paths).also { done() } }

    fun refreshOutputs() {
        // Runs on the caller's thread. Only APKs with a same-named .json report are listed, sorted
        // by name.
        outputs.value = outputDir.listFiles { file -> file.extension == "apk" }.orEmpty().sortedBy { it.name }.mapNotNull { apk ->
            File(outputDir, "${apk.nameWithoutExtension}.json").takeIf { it.isFile }?.let { OutputItem(apk, JSONObject(it.readText())) }
        }
    }

    fun publish(item: OutputItem) = run(app.t("Đang kiểm tra APK", "Verifying APK")) { progress ->
        val client = client()
        client.publish(item.apk, client.metadata(item.apk, item.apk.name), progress)
    }

    /**
     * Runs synchronously; the list is reloaded whether the delete worked or not.
     */
    fun deleteOutput(item: OutputItem) {
        runCatching { CreatedFiles.delete(app, outputDir, item) }
            .onFailure { state.value = PatchUi(error = it.message ?: it.toString()) }
            .onSuccess { state.value = PatchUi(stage = app.t("Đã xoá ${item.apk.name}", "Deleted ${item.apk.name}")) }
        refreshOutputs()
    }

    /**
     * A wrong password makes load throw. keyFile is written only after every step succeeds, so the
     * earlier key stays.
     */
    fun importKey(uri: Uri, password: CharArray) = run(app.t("Đang nhập khoá", "Importing key")) {
        val store = KeyStore.getInstance("PKCS12")
        app.contentResolver.openInputStream(uri)!!.use { store.load(it, password) }
        // Picks the first alias that holds a key with a certificate and skips the rest.
        val alias = store.aliases().toList().firstOrNull { store.isKeyEntry(it) && store.getCertificate(it) != null }
            ?: error(app.t("Tệp không chứa khoá ký", "The file holds no signing key."))
        // load(null, null) makes the empty store that receives the copy.
        val kept = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        kept.setKeyEntry("signing", store.getKey(alias, password), CharArray(0), store.getCertificateChain(alias))
        keyFile.outputStream().use { kept.store(it, CharArray(0)) }
        app.t("Đã nhập khoá ký", "Signing key imported")
    }

    fun exportKey(uri: Uri?) {
        // The password is taken and cleared before the Uri check, so a cancelled picker drops it
        // as well.
        val password = pendingKeyPassword ?: return
        pendingKeyPassword = null
        if (uri == null) return
        if (!keyFile.isFile) { state.value = PatchUi(error = app.t("Chưa có khoá ký", "No signing key is kept.")); return }
        run(app.t("Đang xuất khoá", "Exporting key")) {
            val kept = KeyStore.getInstance("PKCS12").apply { keyFile.inputStream().use { load(it, CharArray(0)) } }
            val out = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            // Re-protects the kept key and its chain with the user's password, still under the
            // alias signing.
            out.setKeyEntry("signing", kept.getKey("signing", CharArray(0)) as PrivateKey, password, kept.getCertificateChain("signing"))
            app.contentResolver.openOutputStream(uri)!!.use { out.store(it, password) }
            app.t("Đã xuất khoá ký", "Signing key exported")
        }
    }

    /**
     * preview's JSON text goes to profiles for the activity, and the package name becomes the
     * stage.
     */
    fun inspectProfiles(service: IProfileService, pkg: String) = run(app.t("Đang kiểm tra hồ sơ", "Checking profiles")) {
        profiles.postValue(JSONObject(service.preview(pkg)))
        pkg
    }

    /**
     * confirmation comes from the preview JSON. ProfilesTest shows that a wrong, reused or expired
     * one is refused, and that success returns text such as com.example.app · user 10: Success.
     */
    fun removeProfileApp(service: IProfileService, confirmation: String, userId: Int) =
        run(app.t("Đang gỡ ứng dụng", "Removing app")) { service.remove(confirmation, userId) }
}
