/*
 * Snackbar helpers on View. Every overload funnels into the four-argument String version, and
 * resource ids are resolved through the view's context first.
 */
package io.obdazo.obdazo.util

import android.support.design.widget.Snackbar
import android.view.View

fun View.showSnackbar(
        msgId: Int,
        length: Int
) = showSnackbar(context.getString(msgId), length)


fun View.showSnackbar(
        msg: String,
        length: Int
) = showSnackbar(msg, length, null) {}

fun View.showSnackbar(
        msgId: Int,
        length: Int,
        actionMessageId: Int,
        action: (View) -> Unit
) = showSnackbar(context.getString(msgId), length, context.getString(actionMessageId), action)

fun View.showSnackbar(
        msg: String,
        length: Int,
        actionMessage: CharSequence?,
        action: (View) -> Unit
) {
    val snackbar = Snackbar.make(this, msg, length)
    // With no action label, no button is set, so the empty lambda from the two-argument overload
    // is never called.
    if (actionMessage != null) {
        snackbar.setAction(actionMessage) {
            action(this)
        }
    }
    snackbar.show()
}
