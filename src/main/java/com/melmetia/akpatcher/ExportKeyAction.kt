/*
 * Stores the password in the view model, then launches key export with a default file name.
 */
package com.melmetia.akpatcher

internal class ExportKeyAction(private val activity: MainActivity) : (CharArray) -> Unit {
    override fun invoke(password: CharArray) {
        activity.vm.pendingKeyPassword = password
        activity.exportKey.launch("AKPatcher-signing-key.p12")
    }
}
