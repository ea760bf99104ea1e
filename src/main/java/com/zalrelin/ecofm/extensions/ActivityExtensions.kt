/*
 * Shows a long toast from any thread by posting the call to the activity's UI thread.
 */
package com.zalrelin.ecofm.extensions

import android.app.Activity
import android.widget.Toast

fun Activity.presentToast(message: String) {
    runOnUiThread {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
