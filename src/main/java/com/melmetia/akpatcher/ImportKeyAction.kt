/*
 * Forwards an entered password and the stored key uri to the view model's import.
 */
package com.melmetia.akpatcher

import android.net.Uri

internal class ImportKeyAction(private val activity: MainActivity, private val uri: Uri) : (CharArray) -> Unit {
    override fun invoke(password: CharArray) {
        activity.vm.importKey(uri, password)
    }
}
