package com.talrerel.osmose.android.activities.recap

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Resources
import android.view.View
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.AppPreferences
import com.talrerel.osmose.android.util.DirectSender
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonContainer
import com.talrerel.osmose.core.db.Accessors
import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.model.configuration.ModelConfiguration
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d

/**
 * Holds the click listener, animation helpers and predicates that decide whether each configurator
 * button is shown; each predicate takes Resources even when it reads only stored configuration.
 */
class ButtonManager {
    /**
     * Actions to perform when a button is clicked.
     */
    internal class ButtonClickListener(private val buttonKey: ButtonKey) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Every button forwards only its key's input to the controller, so the behaviour of a
            // click lives there, not here.
            ConfiguratorController.getInstance().onButtonInput(buttonKey.buttonInput)
        }
    }

    private class RunnableAction(private val runnable: Runnable) : () -> Unit {
        override operator fun invoke() {
            runnable.run()
        }
    }

    /**
     * Actions to perform at the end of the button layout animation.
     */
    private class AnimationEndListener(private val buttonManager: ButtonManager,
                                       private val container: TalrerelButtonContainer,
                                       private val mode3d: Mode3d, private val action: () -> Unit) : AnimatorListenerAdapter() {

        /**
         * The container is reconfigured for the new mode before the follow-up action runs, so the
         * action sees the final layout.
         */
        override fun onAnimationEnd(animation: Animator) {
            buttonManager.configureContainer(container, mode3d)
            action()
        }
    }

    /**
     * Updates the layouts of the container, then runs the given actions.
     */
    private class AnimatedButtonsAction(private val buttonManager: ButtonManager,
                                        private val container: TalrerelButtonContainer,
                                        private val animate: Boolean,
                                        private vararg val actions: Action) : () -> Unit {

        /**
         * Layouts start animating first, then the actions run in the order given; with no actions
         * only the animation happens.
         */
        override operator fun invoke() {
            buttonManager.animateLayouts(container, animate)
            for (action in actions) {
                action.run()
            }
        }
    }

    fun ConfiguratorFlagResource() : (resources: Resources) -> Boolean {
        return object : (resources: Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                return Accessors.version().flag()
            }
        }
    }

    fun ConfiguratorFlagResourceL() : (resources: Resources) -> Boolean {
        return object : (resources: Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                return Accessors.version().flags()
            }
        }
    }

    fun ConfiguratorFlagResourceM() : (resources: Resources) -> Boolean {
        return object : (resources: Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                return Accessors.version().flags()
            }
        }
    }

    fun BookmarksEnabledResource() : (resources: Resources) -> Boolean {
        return object : (resources: Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                // The version is read for its side effects only; the result is ignored and the
                // answer comes from the static ModelConfiguration flag.
                Accessors.version()
                return ModelConfiguration.enableConfiguratorBookmarks
            }
        }
    }

    fun DatasheetEnabledResource() : (resources: Resources) -> Boolean {
        return object : (resources: Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                Accessors.version()
                return ModelConfiguration.enableConfiguratorDatasheet
            }
        }
    }

    fun MultiSelectionEnabledResource() : (resources: Resources) -> Boolean {
        return object : (resources: Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                // Both the server configuration and the local ModelConfiguration flag must allow
                // multi-selection; either one being false hides the button.
                return Accessors.version().configuration().enableMultimeuble && ModelConfiguration.enableMultiSelection
            }
        }
    }

    fun PriceToggleResource() : (resources: Resources) -> Boolean {
        return object : (resources: Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                // Unlike the version-based predicates, this one is decided only by a boolean app
                // resource.
                return resources.getBoolean(R.bool.enable_configurator_price_toggle)
            }
        }
    }

    fun ResetEnabledResource() : (resources: Resources) -> Boolean {
        return object : (resources: Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                return resources.getBoolean(R.bool.enable_configurator_reset)
            }
        }
    }

    class SwitchViewerModeResource(internal val context: Context) : (resources: Resources) -> Boolean {
        override fun invoke(resources: Resources): Boolean {
            // Disable switch mode button if it's disabled in options
            if (!resources.getBoolean(R.bool.enable_configurator_switch)) {
                return false
            }

            // Disable switch mode button if the viewer mode isn't available
            val availableModes = AppPreferences.getAvailableModes(context)
            // Only VIEWER matters; other available modes leave the button hidden.
            return availableModes.contains(Mode3d.VIEWER)
        }
    }

    fun UserCapturesEnabledResource() : (resources: Resources) -> Boolean {
        return object : (resources: Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                return Accessors.version().configuration().enableUserCaptures
            }
        }
    }

    fun DisplayWebLinkIn3dResource() : (resources: Resources) -> Boolean {
        return object : (resources: Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                return Accessors.version().configuration().displayWebLinkIn3d
            }
        }
    }

    class ToolbarResourceFromContext(internal val context: Context) : (resources: Resources) -> Boolean {
        override fun invoke(resources: Resources): Boolean {
            // Visibility follows DirectSender's per-context setting, which is why this class keeps
            // the context.
            return DirectSender.isEnabled(context)
        }
    }
}
