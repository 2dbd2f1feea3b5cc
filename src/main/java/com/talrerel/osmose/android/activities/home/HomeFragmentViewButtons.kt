/*
 * Holds the home screen's two bottom button panels and a dim overlay. It looks them up on attach
 * and drops every reference on detach. A state value records which panel is open: it is restored
 * from the saved bundle on attach, and dismissDisplayed uses it to choose which panel to hide,
 * fades the dim out and resets it to the default. The show and hide methods slide a container in
 * or out and swap the button's drawable. Every method that touches views returns early when the
 * component is not attached.
 */
package com.talrerel.osmose.android.activities.home

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.ViewUtils
import com.talrerel.osmose.android.util.views.ViewComponent

class HomeFragmentViewButtons : ViewComponent() {
    var dim: View? = null
    var primaryButtonRoot: View? = null
    var primaryButton: Button? = null
    var primaryContainer: View? = null
    var secondaryButton: Button? = null
    var secondaryContainer: View? = null
    /**
     * Records which panel is open. Within this class, only onAttach and dismissDisplayed assign
     * it, and dismissDisplayed always sets it back to DEFAULT_STATE.
     */
    internal var state = HomeFragmentState.DEFAULT_STATE

    override fun onAttach(parent: View, bundle: Bundle?) {
        // When a bundle is given, it must hold a HomeFragmentState under this key, or the non-null
        // cast fails.
        state = if (bundle != null) {
            bundle.getSerializable("HOME_FRAGMENT_NAVIGATION_STATE_TAG") as HomeFragmentState
        } else {
            HomeFragmentState.DEFAULT_STATE
        }

        dim = parent.findViewById(R.id.fragment_home_dim)
        primaryButton = parent.findViewById(R.id.fragment_home_primary_button)
        primaryContainer = parent.findViewById(R.id.fragment_home_primary_container)
        secondaryButton = parent.findViewById(R.id.fragment_home_secondary_button)
        secondaryContainer = parent.findViewById(R.id.fragment_home_secondary_container)

        // The root is the primary button's direct parent, which the cast requires to be a View.
        primaryButtonRoot = primaryButton!!.parent as View
    }

    /**
     * Only the view references are cleared; state keeps its value across a detach.
     */
    override fun onDetach() {
        dim = null
        primaryButton = null
        primaryContainer = null
        secondaryButton = null
        secondaryContainer = null
        primaryButtonRoot = null
    }

    /**
     * Returns the taller of the two buttons, or 0 when not attached. For example, heights 120 and
     * 96 px give 120.
     */
    internal fun getButtonHeight(): Int {
        if (!isAttached) {
            return 0
        }
        return Math.max(primaryButton!!.height, secondaryButton!!.height)
    }

    /**
     * Hides the panel that state marks as open, using animType, then always fades the dim out with
     * ANIMATE and resets state. It returns true only when a panel was dismissed, and false when
     * not attached or already in DEFAULT_STATE.
     */
    internal fun dismissDisplayed(animType: ViewUtils.AnimationMode): Boolean {
        if (!isAttached) {
            return false
        }

        when (state) {
            HomeFragmentState.DISPLAY_SECONDARY -> {
                hideSecondary(animType)
                animateDim(false, ViewUtils.AnimationMode.ANIMATE)
                state = HomeFragmentState.DEFAULT_STATE
                return true
            }
            HomeFragmentState.DISPLAY_PRIMARY -> {
                hidePrimary(animType)
                animateDim(false, ViewUtils.AnimationMode.ANIMATE)
                state = HomeFragmentState.DEFAULT_STATE
                return true
            }
            else -> return false
        }
    }

    /**
     * Fades the dim view in or out; animType is passed to the animation builder as its mode.
     */
    internal fun animateDim(animIn: Boolean, animType: ViewUtils.AnimationMode) {
        if (!isAttached) {
            return
        }
        if (animIn) {
            ViewUtils.AnimationBuilder.create(dim, ViewUtils.AnimationType.ALPHA_IN)
                .setMode(animType)
                .start()
        } else {
            ViewUtils.AnimationBuilder.create(dim, ViewUtils.AnimationType.ALPHA_OUT)
                .setMode(animType)
                .start()
        }
    }

    fun showPrimary(animType: ViewUtils.AnimationMode) {
        if (!isAttached) {
            return
        }
        ViewUtils.AnimationBuilder.create(primaryContainer, ViewUtils.AnimationType.FROM_SIDE_VERTICAL)
                .setMode(animType)
                .start()
        // The third argument is the right-hand slot, so the primary button's drawable sits on the
        // right. hidePrimary puts ic_action_top back in the same slot.
        primaryButton!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_bottom, 0)
    }

    internal fun hidePrimary(animType: ViewUtils.AnimationMode) {
        if (!isAttached) {
            return
        }
        ViewUtils.AnimationBuilder.create(primaryContainer, ViewUtils.AnimationType.TO_THE_BOTTOM)
                .setMode(animType)
                .start()
        primaryButton!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_top, 0)
    }

    internal fun showSecondary(animType: ViewUtils.AnimationMode) {
        if (!isAttached) {
            return
        }
        ViewUtils.AnimationBuilder.create(secondaryContainer, ViewUtils.AnimationType.FROM_SIDE_VERTICAL)
                .setMode(animType)
                .start()
        // The secondary button uses the left slot instead, which hideSecondary resets to
        // ic_action_top.
        secondaryButton!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_bottom, 0, 0, 0)
    }

    fun hideSecondary(animType: ViewUtils.AnimationMode) {
        if (!isAttached) {
            return
        }
        ViewUtils.AnimationBuilder.create(secondaryContainer, ViewUtils.AnimationType.TO_THE_BOTTOM)
                .setMode(animType)
                .start()
        secondaryButton!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_top, 0, 0, 0)
    }

    /**
     * Enum values are Serializable, which lets onAttach read the state back from a Bundle.
     */
    enum class HomeFragmentState {
        DEFAULT_STATE,
        DISPLAY_PRIMARY,
        DISPLAY_SECONDARY
    }

    companion object
}
