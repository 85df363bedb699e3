/*
 * Pairs a produced APK file with its JSON report.
 */
package com.melmetia.akpatcher

import android.net.Uri
import java.io.File
import org.json.JSONObject

data class OutputItem(
    val apk: File,
    val report: JSONObject
) {
    /**
     * Null when the report has no publicUri or its value is blank.
     */
    val publicUri: Uri?
        get() = report.optString("publicUri").takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
}
