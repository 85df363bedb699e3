/*
 * The public Downloads folders that hold AKPatcher's builds.
 */
package com.melmetia.akpatcher

import android.os.Environment

object DownloadsStore {
    private val folders = listOf("AKPatches-Manager", "samplemaker/AKPatcher/build")

    /** MediaStore's RELATIVE_PATH of a build copy, such as "Download/AKPatches-Manager/". */
    fun isBuildPath(relativePath: String?) =
        relativePath?.trim('/') in folders.map { "${Environment.DIRECTORY_DOWNLOADS}/$it" }
}
