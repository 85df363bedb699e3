/*
 * Returns the owning activity's ViewModelStore on each call, so ViewModels are scoped to that
 * activity.
 */
package com.melmetia.akpatcher

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class DefaultViewModelStoreProvider(private val owner: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = owner.viewModelStore
}
