/*
 * Maps a remote archive file to its name for text display.
 */
package com.melmetia.akpatcher

internal object RemoteFileNameSelector : (ArchiveClient.RemoteFile) -> CharSequence {
    override fun invoke(value: ArchiveClient.RemoteFile): CharSequence = value.name
}
