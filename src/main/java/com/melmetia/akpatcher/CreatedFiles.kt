/*
 * Deletes a created APK together with its JSON report. The delete function first validates the
 * item through reportFile, so a rejected item throws before anything is removed. It then removes
 * the public copy by a route that depends on the Android version and the authority of publicUri,
 * and only afterwards removes the local report and the private APK copy. A file that is already
 * missing counts as deleted; any other failure throws.
 */
package com.melmetia.akpatcher

import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import org.json.JSONException

object CreatedFiles {
    @Throws(IOException::class, JSONException::class)
    fun reportFile(outputDir: File, item: OutputItem): File {
        // Only APKs directly inside outputDir whose report names them are accepted.
        require(item.apk.parentFile?.canonicalFile == outputDir.canonicalFile &&
            item.apk.extension == "apk" &&
            item.report.getString("file") == item.apk.name) { "File is outside the created-files folder." }
        // The report sits beside the APK and shares its base name, e.g. "app.apk" maps to
        // "app.json".
        return File(outputDir, "${item.apk.nameWithoutExtension}.json")
    }

    fun delete(context: Context, outputDir: File, item: OutputItem) {
        val report = reportFile(outputDir, item)
        val uri = item.publicUri
        // Without a public URI only the private APK exists, so it is the only file removed here.
        if (uri == null) check(!item.apk.exists() || item.apk.delete()) { "Cannot delete this APK." }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.authority == "media") {
            val resolver = context.contentResolver
            // A null cursor or an empty result leaves found not true, and the MediaStore delete is
            // skipped as if the entry were already gone.
            val found = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH),
                null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use false
                // Throws rather than deleting when the entry's display name or relative path does
                // not match the created APK.
                require(cursor.getString(0) == item.apk.name && DownloadsStore.isBuildPath(cursor.getString(1))) {
                    "This file is outside AKPatcher Downloads."
                }
                true
            }
            // The entry is deleted only after the cursor has been closed.
            if (found == true) check(resolver.delete(uri, null, null) == 1) { "Android did not delete this APK." }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            uri.authority == context.packageName + ".files") {
            val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The folder is chosen from the URI path: paths under "/downloads/" map to one
            // Downloads subfolder, and all others map to the build folder.
            val folder = File(root, if (uri.path?.startsWith("/downloads/") == true) "AKPatches-Manager"
                else "samplemaker/AKPatcher/build")
            val local = File(folder, item.apk.name)
            // Keeps the target a direct child of the chosen folder after canonical resolution.
            require(local.parentFile?.canonicalFile == folder.canonicalFile)
            check(!local.exists() || local.delete()) { "Allow storage access to delete this APK." }
        } else error("Delete this file from Android's Files app; its storage owner is different.")
        // The report goes only after the public copy has been removed, so a failed public delete
        // leaves the report in place.
        check(!report.exists() || report.delete()) { "APK removed; could not remove its local report." }
        check(!item.apk.exists() || item.apk.delete()) { "Could not clean up the private temporary copy." }
    }
}
