/*
 * Opens the system user settings screen, and shows a toast in the activity instead if that screen
 * cannot be started.
 */
package com.melmetia.akpatcher

import android.content.Intent
import android.provider.Settings

internal class UserSettingsShortcut(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Any failure, such as no activity handling the intent, leads to the toast instead of a
        // crash.
        runCatching { activity.startActivity(Intent(Settings.ACTION_USER_SETTINGS)) }
            .onFailure {
                activity.toast(
                    activity.t(
                        "Máy không cung cấp trang hồ sơ. Mở Cài đặt Android để chuyển hồ sơ.",
                        "This device has no profile settings shortcut. Open Android Settings to switch profiles."
                    )
                )
            }
    }
}
