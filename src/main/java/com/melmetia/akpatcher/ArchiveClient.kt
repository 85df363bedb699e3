/*
 * Keeps an APK archive in one folder of one branch of a GitHub repository, using the REST and Git
 * LFS APIs. check() confirms the PAT and branch, metadata() verifies and describes a local APK,
 * listFiles() takes a snapshot of the folder, and publish() or deleteFiles() write a new commit.
 * Every write reads the branch head, builds tree entries on that head's tree, creates a commit
 * whose only parent is that head, and moves the branch without force, so a concurrent change makes
 * the update fail instead of overwriting. index.json holds one entry per APK, labels.json holds
 * per-filename overrides, and icons sit under the folder's icons directory as one PNG per package.
 */
package com.melmetia.akpatcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import com.android.apksig.ApkVerifier
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every HTTP call in this class goes through exchange. The token is sent as a Bearer header to the
 * REST API and as Basic credentials to the LFS batch endpoint.
 */
internal class ArchiveClient(
    private val context: Context,
    private val target: ArchiveTarget,
    private val token: String,
    private val exchange: (ArchiveRequest) -> ArchiveResponse = ArchiveHttp::execute,
) {
    /**
     * Result of metadata(): the index.json entry to publish, the rendered PNG icon bytes, and the
     * APK's lowercase hex SHA-256, which publish() reuses as the LFS object id.
     */
    data class Metadata(val entry: JSONObject, val icon: ByteArray, val hash: String)

    /**
     * One APK found directly in the folder. appName and version are empty, and size is -1, when
     * index.json has no entry with that name; blobSha is the Git blob stored at the path.
     */
    data class RemoteFile(
        val name: String,
        val path: String,
        val appName: String,
        val version: String,
        val size: Long,
        val blobSha: String,
    )

    /**
     * head is the branch commit the listing was read at; deleteFiles() refuses to act once the
     * branch has moved past it.
     */
    data class Snapshot(val target: ArchiveTarget, val head: String, val files: List<RemoteFile>)

    /**
     * With missing = true, a 404 becomes the marker object {"absent": true} instead of an error;
     * every other non-2xx status throws with a message from apiError().
     */
    private fun request(url: String, method: String = "GET", body: JSONObject? = null, missing: Boolean = false): JSONObject {
        // The token is only ever sent to this repository's API endpoints.
        require(url.startsWith("https://api.github.com/repos/${target.owner}/${target.repo}/") || url == target.api)
        /**
         * The no-cache header asks that no cached response be served, since head and content reads
         * must reflect the branch as it is now.
         */
        val headers = mapOf(
            "Authorization" to "Bearer $token",
            "Accept" to "application/vnd.github+json",
            "X-GitHub-Api-Version" to "2022-11-28",
            "Cache-Control" to "no-cache, no-store, max-age=0",
            "Content-Type" to "application/json",
        )
        val response = exchange(ArchiveRequest(url, method, headers, body?.toString()?.toByteArray()))
        if (missing && response.code == 404) return JSONObject().put("absent", true)
        if (response.code !in 200..299) error(apiError(response.code))
        return JSONObject(response.body)
    }

    /**
     * Turns a status into a user-facing message. 409 and 422 are reported as a concurrent change,
     * which matches a rejected non-forced ref update; any other source of those codes gets the
     * same text.
     */
    private fun apiError(status: Int) = when (status) {
        401 -> "GitHub authentication failed. Check your PAT."
        403 -> "GitHub denied access or quota exceeded. Check Contents read/write and Git LFS access."
        404 -> "GitHub repository, branch or folder not found, or PAT cannot access it."
        409, 422 -> "Archive changed while publishing. Nothing was overwritten. Refresh and retry."
        else -> "GitHub request failed (HTTP $status). Retry later."
    }

    /**
     * Returns a summary such as "owner/repo · private · main/apks". It fails on a blank token, a
     * repository the PAT cannot read, or a branch that does not resolve.
     */
    fun check(): String {
        if (token.isBlank()) throw IllegalArgumentException("Enter a GitHub PAT in Settings first.")
        val repo = request(target.api)
        // The push flag is enforced only when the response carries a permissions object; without
        // one, the check passes.
        repo.optJSONObject("permissions")?.let {
            if (!it.optBoolean("push")) throw IllegalStateException("PAT has no write access to this repository.")
        }
        // Fetched only for its status: a missing branch returns 404 and throws.
        request("${target.api}/git/ref/heads/${ArchiveTarget.encode(target.branch)}")
        return "${target.owner}/${target.repo} · ${if (repo.optBoolean("private")) "private" else "public"} · ${target.branch}/${target.folder}"
    }

    fun metadata(file: File, name: String): Metadata {
        // Ends in .apk in any case, has at most 220 characters, is not just ".apk", and has no
        // slash, backslash or control character, so it stays a single path segment inside the
        // folder.
        require(name.endsWith(".apk", true) && name.length <= 220 && name != ".apk" && name.none { it == '/' || it == '\\' || it < ' ' }) { "Choose a valid APK filename." }
        // Signature verification runs before any parsing, so an APK that fails it never produces
        // Metadata.
        val verify = ApkVerifier.Builder(file).build().verify()
        if (!verify.isVerified) throw IllegalStateException("APK signature verification failed. The file was not uploaded.")
        val info = context.packageManager.getPackageArchiveInfo(file.path, 0) ?: throw IllegalStateException("Cannot read APK metadata.")
        // Pointing sourceDir and publicSourceDir at the file lets loadIcon and loadLabel read
        // resources from an APK that is not installed.
        val app = requireNotNull(info.applicationInfo).apply { sourceDir = file.path; publicSourceDir = file.path }
        // Streams the file in 64 KiB chunks and formats the digest as 64 lowercase hex characters;
        // the value serves as both the index sha256 and the LFS oid.
        val sha = MessageDigest.getInstance("SHA-256").let { digest ->
            file.inputStream().use { input -> val buffer = ByteArray(65_536); while (true) { val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count) } }
            digest.digest().joinToString("") { "%02x".format(it) }
        }
        val packageName = info.packageName
        // Computed before the icon is rendered, so an invalid package name fails before any
        // drawing work.
        val iconPath = packageIconPath(packageName)
        // Falls back to the system default app icon if loading the APK's own icon throws.
        val drawable = runCatching { app.loadIcon(context.packageManager) }.getOrElse { context.getDrawable(android.R.drawable.sym_def_app_icon)!! }
        // Every icon is drawn into a fixed 256x256 ARGB bitmap and stored as lossless PNG,
        // whatever its source size.
        val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, 256, 256)
        Canvas(bitmap).also { drawable.draw(it) }
        val icon = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        bitmap.recycle()
        // download_url is built with target.media and iconUrl with target.raw; managedIconPath()
        // relies on the same raw prefix to recognise icons this class manages.
        val entry = JSONObject()
            .put("name", name)
            .put("path", "${target.folder}/$name")
            .put("type", "file")
            .put("size", file.length())
            .put("download_url", target.media("${target.folder}/$name"))
            .put("packageName", info.packageName)
            .put("appName", app.loadLabel(context.packageManager).toString())
            .put("versionCode", info.longVersionCode)
            .put("versionName", info.versionName ?: "")
            .put("minSdkVersion", app.minSdkVersion)
            .put("iconUrl", target.raw(iconPath))
            .put("sha256", sha)
        return Metadata(entry, icon, sha)
    }

    private fun packageIconPath(packageName: String): String {
        // Needs at least two dot-separated segments, each starting with a letter.
        // "com.example.app" gives folder/icons/com.example.app.png, while "app" or "com..app" is
        // rejected.
        require(packageName.length <= 200 && packageName.matches(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+"))) { "Invalid APK package name." }
        return "${target.folder}/icons/$packageName.png"
    }

    /**
     * Reverses target.raw for PNGs directly in the folder's icons directory and returns the
     * repository path. Any other URL, or a name with characters outside letters, digits, _, . and
     * -, gives null. Only paths returned here are ever deleted, so icons hosted elsewhere are left
     * alone.
     */
    private fun managedIconPath(url: String): String? {
        val prefix = target.raw("${target.folder}/icons/")
        if (!url.startsWith(prefix)) return null
        val file = url.removePrefix(prefix)
        return if (file.matches(Regex("[A-Za-z0-9_.-]+\\.png"))) "${target.folder}/icons/$file" else null
    }

    /**
     * Reads a JSON file as it stood at the given commit, so all reads in one operation see the
     * same revision. A missing file yields an empty array or object, and a response without base64
     * content is rejected.
     */
    private fun readJson(path: String, commit: String, array: Boolean): Any {
        val json = request("${target.api}/contents/${ArchiveTarget.encode(path)}?ref=$commit", missing = true)
        if (json.optBoolean("absent")) return if (array) JSONArray() else JSONObject()
        if (json.optString("encoding") != "base64") throw IllegalStateException("Archive metadata is too large or invalid.")
        val text = String(Base64.decode(json.getString("content"), Base64.DEFAULT))
        return if (array) JSONArray(text) else JSONObject(text)
    }

    // Uploads the APK through the Git LFS batch API before the pointer file is committed.
    private fun lfs(file: File, oid: String, progress: (String) -> Unit) {
        // The batch endpoint is on the git host rather than the REST API, so request()'s URL guard
        // does not cover it, and the PAT goes as Basic credentials with the x-access-token user.
        val batchUrl = "https://github.com/${target.owner}/${target.repo}.git/info/lfs/objects/batch"
        val payload = JSONObject()
            .put("operation", "upload")
            .put("transfers", JSONArray().put("basic"))
            .put("ref", JSONObject().put("name", "refs/heads/${target.branch}"))
            .put("objects", JSONArray().put(JSONObject().put("oid", oid).put("size", file.length())))
        val auth = "Basic " + Base64.encodeToString("x-access-token:$token".toByteArray(), Base64.NO_WRAP)
        val response = exchange(
            ArchiveRequest(
                batchUrl,
                "POST",
                mapOf(
                    "Authorization" to auth,
                    "Accept" to "application/vnd.git-lfs+json",
                    "Content-Type" to "application/vnd.git-lfs+json",
                ),
                payload.toString().toByteArray(),
            )
        )
        if (response.code !in 200..299) error(apiError(response.code))
        // Only one object was requested, so the first result is the only one.
        val item = JSONObject(response.body).getJSONArray("objects").getJSONObject(0)
        if (item.has("error")) throw IllegalStateException("Git LFS rejected the upload. Check repository quota and PAT access.")
        // No actions means the server already holds this oid, so nothing is uploaded or verified.
        val actions = item.optJSONObject("actions") ?: return
        // Upload finishes before verify runs, and progress is reported only when bytes are
        // actually sent.
        actions.optJSONObject("upload")?.let {
            progress("Uploading APK to Git LFS")
            transfer(it, "PUT", file, null)
        }
        actions.optJSONObject("verify")?.let {
            transfer(it, "POST", null, JSONObject().put("oid", oid).put("size", file.length()))
        }
    }

    /**
     * Runs one LFS action. href must be https with no user info, the action's headers are copied
     * as given, and the JSON content type is added only when a body is sent, as for verify.
     */
    private fun transfer(action: JSONObject, method: String, file: File?, body: JSONObject?) {
        val href = URL(action.getString("href"))
        require(href.protocol == "https" && href.userInfo == null)
        val headers = buildMap {
            action.optJSONObject("header")?.let { header ->
                val keys = header.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    put(key, header.getString(key))
                }
            }
            if (body != null) put("Content-Type", "application/vnd.git-lfs+json")
        }
        // When present, the file is the request body for the upload PUT.
        val response = exchange(ArchiveRequest(href.toString(), method, headers, body?.toString()?.toByteArray(), file))
        // In publish() this runs before any Git object is created, so a failure here leaves the
        // index unchanged.
        if (response.code !in 200..299) error("Git LFS transfer failed (HTTP ${response.code}). Archive index was not changed.")
    }

    /**
     * Walks down from the root tree one folder segment at a time with non-recursive reads. Only
     * the folder's own files are returned, not icons or other subfolders. A missing segment gives
     * an empty list, and a truncated listing at any level throws.
     */
    private fun folderBlobs(rootTree: String): List<JSONObject> {
        var tree = request("${target.api}/git/trees/$rootTree")
        if (tree.optBoolean("truncated")) throw IllegalStateException("Archive folder listing is too large.")
        for (part in target.folder.split('/')) {
            val child = tree.getJSONArray("tree").let { array -> List(array.length(), array::getJSONObject).firstOrNull { it.optString("path") == part && it.optString("type") == "tree" } } ?: return emptyList()
            tree = request("${target.api}/git/trees/${child.getString("sha")}")
            if (tree.optBoolean("truncated")) throw IllegalStateException("Archive folder listing is too large.")
        }
        val array = tree.getJSONArray("tree")
        return List(array.length(), array::getJSONObject).filter { it.optString("type") == "blob" }
    }

    /**
     * Reads index.json at the same head as the tree, so the metadata and the file list agree;
     * deleteFiles() later compares against the returned head.
     */
    fun listFiles(): Snapshot {
        check()
        val head = request("${target.api}/git/ref/heads/${ArchiveTarget.encode(target.branch)}").getJSONObject("object").getString("sha")
        val tree = request("${target.api}/git/commits/$head").getJSONObject("tree").getString("sha")
        val index = readJson("${target.folder}/index.json", head, true) as JSONArray
        // If index.json has two entries with the same name, associateBy keeps the last one.
        val metadata = List(index.length(), index::getJSONObject).associateBy { it.optString("name") }
        val files = folderBlobs(tree)
            .filter { validApkName(it.optString("path")) }
            .map {
                val name = it.getString("path")
                val entry = metadata[name]
                // Files present in the folder but absent from index.json still appear, with empty
                // text and size -1. Index entries without a file do not appear.
                RemoteFile(name, "${target.folder}/$name", entry?.optString("appName").orEmpty(), entry?.optString("versionName").orEmpty(), entry?.optLong("size", -1) ?: -1, it.getString("sha"))
            }
            .sortedBy { it.name.lowercase() }
        return Snapshot(target, head, files)
    }

    /**
     * Accepts 5 to 255 characters, so ".apk" alone (4) fails and "a.apk" (5) passes.
     */
    private fun validApkName(name: String) = name.length in 5..255 && name.endsWith(".apk", true) && name.none { it == '/' || it == '\\' || it < ' ' }

    /**
     * selected holds repository paths, not bare names.
     */
    fun deleteFiles(snapshot: Snapshot, selected: Set<String>): String {
        require(snapshot.target == target && selected.isNotEmpty()) { "Choose files from this Archive first." }
        val files = snapshot.files.filter { selected.contains(it.path) }
        // files.size == selected.size fails if any selected path is missing from the snapshot, and
        // each path must sit directly in the folder.
        require(files.size == selected.size && files.all { validApkName(it.name) && it.path == "${target.folder}/${it.name}" }) { "Selection contains files outside this Archive." }
        check()
        val head = request("${target.api}/git/ref/heads/${ArchiveTarget.encode(target.branch)}").getJSONObject("object").getString("sha")
        // The commit is built only against the exact head the user listed; any newer commit aborts
        // before anything is written.
        if (head != snapshot.head) throw IllegalStateException("Archive changed since loading. Refresh the file list and select again.")
        val headCommit = request("${target.api}/git/commits/$head")
        val index = readJson("${target.folder}/index.json", head, true) as JSONArray
        val labels = readJson("${target.folder}/labels.json", head, false) as JSONObject
        val deleted = files.map { it.name }.toSet()
        val kept = JSONArray()
        val obsoleteIcons = linkedSetOf<String>()
        // A deleted entry contributes its managed icon to obsoleteIcons, and every other entry is
        // copied to kept unchanged.
        for (i in 0 until index.length()) {
            val entry = index.getJSONObject(i)
            if (entry.optString("name") in deleted) managedIconPath(entry.optString("iconUrl"))?.let(obsoleteIcons::add) else kept.put(entry)
        }
        // Compared as full URLs, because iconUrl holds a URL while obsoleteIcons holds repository
        // paths.
        val remainingIcons = List(kept.length()) { kept.getJSONObject(it).optString("iconUrl") }.toSet()
        var labelsChanged = false
        // labels.json is rewritten only when at least one deleted name had a label.
        deleted.forEach { if (labels.has(it)) { labels.remove(it); labelsChanged = true } }
        // A tree entry with a null sha removes that path from the new tree.
        fun delete(path: String) = JSONObject().put("path", path).put("mode", "100644").put("type", "blob").put("sha", JSONObject.NULL)
        fun put(path: String, content: String) = JSONObject().put("path", path).put("mode", "100644").put("type", "blob").put("content", content)
        val entries = JSONArray()
        files.forEach { entries.put(delete(it.path)) }
        entries.put(put("${target.folder}/index.json", "${kept.toString(2)}\n"))
        if (labelsChanged) entries.put(put("${target.folder}/labels.json", "${labels.toString(2)}\n"))
        // Icons still referenced by remaining entries are kept.
        obsoleteIcons.forEach { path ->
            if (target.raw(path) !in remainingIcons) {
                // Only icons that exist at head are listed for removal, so a stale iconUrl adds no
                // entry for an absent path.
                val current = request("${target.api}/contents/${ArchiveTarget.encode(path)}?ref=$head", missing = true)
                if (!current.optBoolean("absent")) entries.put(delete(path))
            }
        }
        // base_tree keeps every path not listed in entries, so only the listed files change.
        val tree = request("${target.api}/git/trees", "POST", JSONObject().put("base_tree", headCommit.getJSONObject("tree").getString("sha")).put("tree", entries)).getString("sha")
        val commit = request("${target.api}/git/commits", "POST", JSONObject().put("message", "Archive: remove ${files.size} APK(s) via AKPatcher").put("tree", tree).put("parents", JSONArray().put(head))).getString("sha")
        // force=false rejects the move if the branch is no longer at head, and apiError reports
        // that as a changed archive.
        request("${target.api}/git/refs/heads/${ArchiveTarget.encode(target.branch)}", "PATCH", JSONObject().put("sha", commit).put("force", false))
        return "https://github.com/${target.owner}/${target.repo}/commit/$commit"
    }

    /**
     * Uploads the APK bytes to LFS, then commits the pointer file, the updated index.json, the
     * package icon, the .gitattributes rule if it is missing, and removal of unreferenced icons.
     * metadata.entry is changed in place. There is no snapshot check here, but the non-forced ref
     * update still fails if the branch moved after head was read.
     */
    fun publish(file: File, metadata: Metadata, progress: (String) -> Unit): String {
        check()
        progress("Reading Archive index")
        val head = request("${target.api}/git/ref/heads/${ArchiveTarget.encode(target.branch)}").getJSONObject("object").getString("sha")
        val headCommit = request("${target.api}/git/commits/$head")
        val index = readJson("${target.folder}/index.json", head, true) as JSONArray
        val labels = readJson("${target.folder}/labels.json", head, false) as JSONObject
        val name = metadata.entry.getString("name")
        val packageName = metadata.entry.getString("packageName")
        val iconPath = packageIconPath(packageName)
        val iconUrl = target.raw(iconPath)
        // Resets iconUrl to the path derived from the package name, so each package maps to
        // exactly one icon file.
        metadata.entry.put("iconUrl", iconUrl)
        val obsoleteIcons = linkedSetOf<String>()
        // Labels are keyed by filename, and only these four fields are copied, replacing the
        // values read from the APK.
        labels.optJSONObject(name)?.let { label ->
            val keys = label.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (key in setOf("appName", "actualVersionName", "description", "patched")) metadata.entry.put(key, label.get(key))
            }
        }
        val entries = JSONArray()
        for (i in 0 until index.length()) {
            val entry = index.getJSONObject(i)
            // Matches by package or filename. Example: the index holds old.apk for package p with
            // icon icons/x.png, and new.apk for p is published. old.apk stays, its iconUrl becomes
            // icons/p.png, and x.png becomes a removal candidate.
            if (entry.optString("packageName") == packageName || entry.optString("name") == name) {
                val oldIcon = entry.optString("iconUrl")
                managedIconPath(oldIcon)?.let { if (it != iconPath) obsoleteIcons.add(it) }
                if (entry.optString("packageName") == packageName) entry.put("iconUrl", iconUrl)
            }
            // The entry with the same filename is dropped here; metadata.entry takes its place at
            // the end.
            if (entry.optString("name") != name) entries.put(entry)
        }
        entries.put(metadata.entry)
        // Collected after the rewrite above, so it reflects the final index.
        val usedIcons = List(entries.length()) { entries.getJSONObject(it).optString("iconUrl") }.toSet()
        // The LFS upload runs before any Git object is written, so if it fails the branch is
        // untouched.
        lfs(file, metadata.hash, progress)
        progress("Publishing APK and Archive index")
        val attributesPath = "${target.folder}/.gitattributes"
        val currentAttributes = request("${target.api}/contents/${ArchiveTarget.encode(attributesPath)}?ref=$head", missing = true)
        // A missing .gitattributes counts as empty, and one without base64 content aborts the
        // publish.
        val attributesText = if (currentAttributes.optBoolean("absent")) "" else if (currentAttributes.optString("encoding") == "base64") String(Base64.decode(currentAttributes.getString("content"), Base64.DEFAULT)) else throw IllegalStateException("Cannot read Archive .gitattributes.")
        fun put(path: String, content: String) = JSONObject().put("path", path).put("mode", "100644").put("type", "blob").put("content", content)
        val pending = JSONArray()
        // The committed file is a Git LFS pointer holding the spec line, the sha256 oid and the
        // byte size.
        pending.put(put("${target.folder}/$name", "version https://git-lfs.github.com/spec/v1\noid sha256:${metadata.hash}\nsize ${file.length()}\n"))
        pending.put(put("${target.folder}/index.json", "${entries.toString(2)}\n"))
        // The LFS rule is appended only when no trimmed line equals it, and trimEnd keeps blank
        // lines from piling up before it.
        if (attributesText.lineSequence().none { it.trim() == "*.apk filter=lfs diff=lfs merge=lfs -text" }) pending.put(put(attributesPath, attributesText.trimEnd() + "\n*.apk filter=lfs diff=lfs merge=lfs -text\n"))
        // The PNG is binary, so it is first stored as a base64 blob and then referenced by sha
        // instead of through the text content field.
        val iconBlob = request("${target.api}/git/blobs", "POST", JSONObject().put("encoding", "base64").put("content", Base64.encodeToString(metadata.icon, Base64.NO_WRAP))).getString("sha")
        pending.put(JSONObject().put("path", iconPath).put("mode", "100644").put("type", "blob").put("sha", iconBlob))
        // An obsolete icon is skipped while any entry still uses it, and is removed only if it
        // exists at head.
        for (path in obsoleteIcons) {
            if (target.raw(path) in usedIcons) continue
            val old = request("${target.api}/contents/${ArchiveTarget.encode(path)}?ref=$head", missing = true)
            if (!old.optBoolean("absent")) pending.put(JSONObject().put("path", path).put("mode", "100644").put("type", "blob").put("sha", JSONObject.NULL))
        }
        // The tree, commit and non-forced ref update follow the same sequence as in deleteFiles().
        val tree = request("${target.api}/git/trees", "POST", JSONObject().put("base_tree", headCommit.getJSONObject("tree").getString("sha")).put("tree", pending)).getString("sha")
        val commit = request("${target.api}/git/commits", "POST", JSONObject().put("message", "Archive: add $name via AKPatcher").put("tree", tree).put("parents", JSONArray().put(head))).getString("sha")
        request("${target.api}/git/refs/heads/${ArchiveTarget.encode(target.branch)}", "PATCH", JSONObject().put("sha", commit).put("force", false))
        return "https://github.com/${target.owner}/${target.repo}/commit/$commit"
    }
}
