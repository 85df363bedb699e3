/*
 * A no-argument callback whose call does nothing and returns Unit.
 */
package com.melmetia.akpatcher

internal object ArchiveDeleteCallback : () -> Unit {
    override fun invoke() = Unit
}
