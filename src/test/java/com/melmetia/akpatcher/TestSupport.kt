package com.melmetia.akpatcher

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app as the launcher does. Each test has its own Application, and AndroidViewModelFactory
 * keeps the first one in a static field, so that is cleared first.
 */
fun launch(): MainActivity = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
    .apply { isAccessible = true }.set(null, null).let { Robolectric.buildActivity(MainActivity::class.java,
    RuntimeEnvironment.getApplication().let { it.packageManager.getLaunchIntentForPackage(it.packageName) }).setup().get() }

/** Runs the main looper until the view model's background work has ended. */
fun MainActivity.settle() {
    val end = System.currentTimeMillis() + 30_000
    do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } while (vm.state.value!!.busy && System.currentTimeMillis() < end)
    shadowOf(Looper.getMainLooper()).idle()
}

fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
fun MainActivity.texts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }
fun MainActivity.click(label: String, index: Int = 0) = window.decorView.all().filterIsInstance<Button>().filter { it.text == label }[index].performClick()
fun MainActivity.type(hint: String, text: String) = window.decorView.all().filterIsInstance<EditText>().first { it.hint == hint }.setText(text)

/** Answers the open password prompt. */
fun enterPassword(password: String) {
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    dialog.window!!.decorView.all().filterIsInstance<EditText>().single().setText(password)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Answers the activity's last document picker with a file. */
fun MainActivity.pick(file: java.io.File) {
    val request = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(file)))
}
