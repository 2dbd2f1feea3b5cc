/*
 * Adapts a Kotlin function to View.OnClickListener, forwarding each clicked view to it.
 */
package com.talrerel.osmose.android.util.views

import android.view.View

internal class ClickListenerAdapter(private val listener: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        listener(v)
    }
}
