/*
 * Shows an animated tutorial overlay on the splash screen and lets the user skip it.
 * showTutorialGif acts only while ready is true and the tutorial has not been skipped. On its
 * first run it binds the overlay through the private view holder. It then loads the gif asset with
 * Glide into that holder's image view and fades the overlay in. Skipping marks the tutorial
 * dismissed and fades the overlay out over 600 ms.
 */
package com.talrerel.osmose.android.activities.splashscreen

import android.net.Uri
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.ViewUtils.AnimationBuilder
import com.talrerel.osmose.android.util.ViewUtils.AnimationMode
import com.talrerel.osmose.android.util.ViewUtils.AnimationType
import com.talrerel.osmose.android.util.views.TalrerelImageView
import com.talrerel.osmose.android.util.views.ViewComponent

class SplashTutorial(private val splashScreen: SplashScreenActivity) {

    private val viewHolder = TutorialViewHolder()

    /**
     * While false, showTutorialGif does nothing, and the call is dropped rather than queued.
     */
    var ready = false
    /**
     * Once set by the skip button it never resets, so every later show request is ignored.
     */
    private var dismissed = false

    fun showTutorialGif() {
        whenReady {
            if (!dismissed) {
                // The overlay of the splash layout is bound on the first show, with its skip button.
                if (!viewHolder.isAttached) {
                    viewHolder.attach(splashScreen.findViewById(R.id.splashscreen_tutorial), null)
                    viewHolder.skipView!!.setOnClickListener(SkipClickListener())
                }
                Glide.with(splashScreen)
                     .load(Uri.parse("file:///android_asset/tuto_splashscreen.gif"))
                     .into(viewHolder.imageView!!)
                // The instant fade-out sets the overlay to zero alpha first, so each show fades in
                // over 600 ms from fully hidden.
                crossfade()
            }
        }
    }

    // Runs the action only once the tutorial is ready.
    private fun whenReady(action: () -> Unit) {
        if (ready) {
            action()
        }
    }

    inner class HideViewAction : () -> Unit {
        override fun invoke() {
            val view = viewHolder.view
            // GONE, unlike a zero-alpha fade, also takes the overlay out of layout.
            view.visibility = View.GONE
        }
    }

    inner class FadeOutAction : () -> Unit {
        override fun invoke() { fadeOut() }
    }

    inner class SkipClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            // This is set before the fade starts, so a show request arriving mid-fade cannot bring
            // the overlay back.
            dismissed = true
            fadeOut()
        }
    }

    private fun fadeOut() {
        AnimationBuilder.create(viewHolder.view, AnimationType.ALPHA_OUT)
                        .setDuration(600).start()
    }

    private fun crossfade() {
        AnimationBuilder.create(viewHolder.view, AnimationType.ALPHA_OUT)
                        .setMode(AnimationMode.INSTANT).start()
        AnimationBuilder.create(viewHolder.view, AnimationType.ALPHA_IN)
                        .setDuration(600).start()
    }

    private class TutorialViewHolder : ViewComponent() {

        var imageView: TalrerelImageView? = null
        var skipView: View? = null

        override fun onAttach(parent: View, savedInstanceState: Bundle?) {
            imageView = parent.findViewById(R.id.splashscreen_tutorial_image)
            skipView = parent.findViewById(R.id.splashscreen_tutorial_skip)
        }

        override fun onDetach() {
            imageView = null
            skipView = null
        }
    }
}
