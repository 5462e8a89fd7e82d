// Stand-in for Anko, not the real library: the alert builder (on android.app.AlertDialog) and the intent helpers the app calls.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent

class AlertBuilder<D : DialogInterface>(private val ctx: Context, message: String, title: String) {
    private val b = AlertDialog.Builder(ctx).setMessage(message).setTitle(title)

    fun positiveButton(text: String, onClicked: (DialogInterface) -> Unit) {
        b.setPositiveButton(text) { d, _ -> onClicked(d) }
    }

    fun positiveButton(textRes: Int, onClicked: (DialogInterface) -> Unit) = positiveButton(ctx.getString(textRes), onClicked)

    fun negativeButton(text: String, onClicked: (DialogInterface) -> Unit) {
        b.setNegativeButton(text) { d, _ -> onClicked(d) }
    }

    fun show(): AlertDialog = b.show()
}

fun Context.alert(message: String, title: String, init: AlertBuilder<DialogInterface>.() -> Unit) =
    AlertBuilder<DialogInterface>(this, message, title).apply(init)

// Extras may be String, Int or Boolean.
inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any>): Intent {
    val i = Intent(this, T::class.java)
    // Values of other types are skipped without error here, while Anko accepts more types and
    // throws on unsupported ones.
    for ((k, v) in params) when (v) {
        is String -> i.putExtra(k, v)
        is Int -> i.putExtra(k, v)
        is Boolean -> i.putExtra(k, v)
    }
    return i
}

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any>) = startActivity(intentFor<T>(*params))
