/*
 * Immutable snapshot of patch state: busy flag, progress, stage text and an optional error.
 */
package com.melmetia.akpatcher

data class PatchUi(
    val busy: Boolean = false,
    val progress: Int = 0,
    val stage: String = "",
    val error: String? = null
)
