/*
 * The launcher activity. It builds its screen in code: the PatchUi state, the archive settings and
 * files, the created files, the signing key and the profiles holding a package.
 */
package com.melmetia.akpatcher

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelLazy
import org.json.JSONObject

/** Vietnamese when the device language is vi, else English. */
fun Context.t(vi: String, en: String) = if (resources.configuration.locales[0].language == "vi") vi else en

/**
 * Every view is made in onCreate and added to one vertical root inside a ScrollView, so the order
 * of calls is the order on screen. Each status or list area is an observer on vm that redraws
 * itself on each new value.
 */
class MainActivity : ComponentActivity() {
    /**
     * Created on first read of vm, which first happens when onCreate observes state. The three
     * providers supply the store, the factory and the extras that ViewModelLazy asks for.
     */
    val vm: MainViewModel by ViewModelLazy(MainViewModel::class, DefaultViewModelStoreProvider(this),
        DefaultViewModelFactoryProvider(this), DefaultViewModelExtrasProvider(null, this))
    /**
     * Registered as a field so it exists before the activity starts, as result launchers must. A
     * cancelled picker gives a null Uri, and vm.exportKey answers that by dropping the pending
     * password.
     */
    val exportKey = registerForActivityResult(ActivityResultContracts.CreateDocument("application/x-pkcs12")) { vm.exportKey(it) }
    /**
     * A cancelled picker gives null and nothing follows. Otherwise the password prompt opens, and
     * ImportKeyAction gets the chosen Uri together with the typed password.
     */
    private val importKey = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { askPassword(ImportKeyAction(this, it)) }
    }
    /**
     * Made in onCreate, where the activity can be passed in, and closed in onDestroy; each profile
     * action goes through its use call.
     */
    private lateinit var profileManager: ProfileManager
    private lateinit var root: LinearLayout

    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback's toast is the message ProfilesTest expects when Shizuku permission is
        // refused.
        profileManager = ProfileManager(this) { toast(t("Shizuku không có hoặc bị từ chối.", "Shizuku is unavailable or permission was refused.")) }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(root) })

        // Max 100 matches the view model's scale: a job steps through 30, 60 and 90, then ends at
        // 100.
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val stage = TextView(this)
        val error = TextView(this).apply { setTextColor(0xFFC62828.toInt()) }
        listOf(progress, stage, error).forEach(root::addView)
        // Redraws the three status views from each PatchUi; a null error shows as empty text, so
        // an earlier error is cleared.
        vm.state.observe(this, ObserverAdapter { value ->
            val ui = value as PatchUi
            // Hidden unless a job is busy, so a finished job leaves only its stage text or its
            // error.
            progress.visibility = if (ui.busy) View.VISIBLE else View.GONE
            progress.progress = ui.progress
            stage.text = ui.stage
            error.text = ui.error.orEmpty()
        })

        section("Archive")
        val url = field(t("URL thư mục GitHub", "GitHub folder URL"), vm.prefs.getString("url", ""))
        val pat = field("PAT", vm.prefs.getString("pat", ""), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // Trims both fields. apply updates the preferences in memory at once, so the client built
        // by the next call reads the new values even before the disk write ends.
        fun save() = vm.prefs.edit().putString("url", url.text.toString().trim()).putString("pat", pat.text.toString().trim()).apply()
        // save runs first in both buttons because the view model builds its client from the
        // preferences, not from these fields.
        root.addView(button(t("Lưu và kiểm tra", "Save and check")) { save(); vm.checkArchive() })
        root.addView(button(t("Tệp trong Archive", "Archive files")) { save(); vm.listArchive() })
        // Clears snapshot before opening the dialog, so a later redelivery of the last value, such
        // as to a new observer, does not reopen it. The let skips the null this sets.
        vm.snapshot.observe(this, ObserverAdapter { value -> (value as ArchiveClient.Snapshot?)?.let { vm.snapshot.value = null; chooseFiles(it) } })

        section(t("Tệp đã tạo", "Created files"))
        root.addView(button(t("Làm mới", "Refresh")) { vm.refreshOutputs() })
        val outputs = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also(root::addView)
        // Rebuilds the whole list on each value: a name line, then Publish and Delete buttons for
        // that item.
        vm.outputs.observe(this, ObserverAdapter { value ->
            outputs.removeAllViews()
            @Suppress("UNCHECKED_CAST") (value as List<OutputItem>).forEach { item ->
                outputs.addView(TextView(this).apply { text = item.apk.name })
                outputs.addView(row(t("Đăng lên Archive", "Publish") to { vm.publish(item) }, t("Xoá", "Delete") to { vm.deleteOutput(item) }))
            }
        })
        // Fills the list once at start; after that, only Refresh and deleteOutput reload it.
        vm.refreshOutputs()

        section(t("Khoá ký", "Signing key"))
        // Import accepts any MIME type. Export asks for the new password before its picker opens.
        root.addView(row(t("Nhập khoá", "Import key") to { importKey.launch(arrayOf("*/*")) },
            t("Xuất khoá", "Export key") to { askPassword(ExportKeyAction(this)) }))

        section(t("Hồ sơ người dùng", "User profiles"))
        val pkg = field(t("Tên gói", "Package name"), "")
        // The package name is trimmed; the result arrives later through vm.profiles.
        root.addView(button(t("Kiểm tra hồ sơ", "Check profiles")) { profileManager.use(InspectProfilesAction(this, pkg.text.toString().trim())) })
        val found = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also(root::addView)
        // Always empties the area first, so a null value leaves it blank.
        vm.profiles.observe(this, ObserverAdapter { value -> found.removeAllViews(); (value as JSONObject?)?.let { showProfiles(found, it) } })
    }

    override fun onDestroy() {
        profileManager.close()
        super.onDestroy()
    }

    /**
     * Reads info's users array of objects with name, id and removable. An empty array shows the
     * no-profile message with a shortcut to the system user settings, and the loop then adds
     * nothing.
     */
    private fun showProfiles(found: LinearLayout, info: JSONObject) {
        val users = info.getJSONArray("users")
        if (users.length() == 0) {
            val emptyState = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            emptyState.addView(TextView(this).apply { text = t("Không hồ sơ nào có ứng dụng này.", "No profile holds this app.") })
            emptyState.addView(button(t("Cài đặt người dùng", "User settings")) { UserSettingsShortcut(this)() })
            found.addView(emptyState)
        }
        for (i in 0 until users.length()) {
            val user = users.getJSONObject(i)
            found.addView(TextView(this).apply { text = "${user.getString("name")} · user ${user.getInt("id")}" })
            // Only removable users get a button. It hands RemoveProfileAction both this user and
            // the whole info, which carries the preview's confirmation.
            if (user.getBoolean("removable")) found.addView(button(t("Gỡ khỏi hồ sơ này", "Remove from this profile")) {
                profileManager.use(RemoveProfileAction(this, info, user))
            }) else found.addView(TextView(this).apply { text = t("Ứng dụng hệ thống, không gỡ được", "System app, not removable") })
        }
    }

    /**
     * chosen is indexed like snapshot.files, so the labels, the ticks and the paths stay aligned.
     * Ticking the first and third items yields only those two entries' paths.
     */
    private fun chooseFiles(snapshot: ArchiveClient.Snapshot) {
        val chosen = BooleanArray(snapshot.files.size)
        AlertDialog.Builder(this).setTitle(t("Tệp trong Archive", "Archive files"))
            .setMultiChoiceItems(snapshot.files.map(RemoteFileNameSelector).toTypedArray(), chosen) { _, i, on -> chosen[i] = on }
            .setPositiveButton(t("Xoá", "Delete")) { _, _ ->
                val paths = snapshot.files.filterIndexed { i, _ -> chosen[i] }.map { it.path }.toSet()
                // Nothing runs when no file is ticked. The snapshot goes along so the delete can
                // refuse if the archive changed after it was listed.
                if (paths.isNotEmpty()) vm.deleteArchiveFiles(snapshot, paths, ArchiveDeleteCallback)
            }
            .setNegativeButton(t("Đóng", "Close"), null).show()
    }

    /**
     * The typed password reaches action as a CharArray; Cancel drops any password the view model
     * is holding for an export.
     */
    private fun askPassword(action: (CharArray) -> Unit) {
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        AlertDialog.Builder(this).setTitle(t("Mật khẩu khoá", "Key password")).setView(input)
            .setPositiveButton("OK") { _, _ -> action(input.text.toString().toCharArray()) }
            .setNegativeButton(t("Huỷ", "Cancel")) { _, _ -> vm.pendingKeyPassword = null }.show()
    }

    private fun section(title: String) = root.addView(TextView(this).apply { text = title; textSize = 20f; setPadding(0, 32, 0, 8) })

    /**
     * Adds the EditText to root as it is made and returns it, so callers can read its text later;
     * tests find it by its hint.
     */
    private fun field(hint: String, value: String?, type: Int = InputType.TYPE_CLASS_TEXT) =
        EditText(this).apply { this.hint = hint; inputType = type; setText(value) }.also(root::addView)

    /**
     * Only builds the button; the caller places it, either directly or through row.
     */
    private fun button(label: String, click: () -> Unit) = Button(this).apply { text = label; setOnClickListener { click() } }

    /**
     * LinearLayout's default orientation is horizontal, so these buttons sit side by side.
     */
    private fun row(vararg buttons: Pair<String, () -> Unit>) = LinearLayout(this).apply {
        buttons.forEach { (label, click) -> addView(button(label, click)) }
    }
}
