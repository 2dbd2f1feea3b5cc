/*
 * Builds, tracks and rearranges the button rows shown on the four sides of a
 * TalrerelButtonContainer for each 3D mode. The build*Groups methods choose button keys from
 * resource booleans, version settings and ModelConfiguration flags. addButton and addMenu turn
 * those keys into MenuItemGroup entries through inflateButton, which keeps one ButtonInstance per
 * ButtonKey in buttons, and every group is then recorded in buttonGroups under its key. In the
 * companion, configureLayouts empties the layouts and animateLayouts refills all four and fades
 * the new buttons in, while replaceButton, replaceGroup and removeGroup locate a group's layout
 * with findLayoutOf and swap its row. Clicks reach the app only through ButtonClickListener, which
 * dispatches the key's action.
 */
package com.talrerel.osmose.android.activities.recap

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Resources
import android.view.View
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.Preferences
import com.talrerel.osmose.android.util.DirectSender
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonContainer
import com.talrerel.osmose.core.db.DataLayer.Accessors
import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.model.configuration.ModelConfiguration
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.talrerel.osmose.android.util.ResourceUtils
import com.talrerel.osmose.android.util.ViewUtils
import com.talrerel.osmose.android.util.views.TalrerelButton
import com.talrerel.osmose.android.util.views.TalrerelImageButton
import com.talrerel.osmose.android.util.views.TalrerelImageView
import com.talrerel.osmose.android.util.views.Tintable
import com.talrerel.osmose.android.util.views.MarkerImageButton
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout
import com.talrerel.osmose.core.base.ErrorReport
import com.talrerel.osmose.core.listener.ActionListener
import com.talrerel.osmose.core.mapping.ProjectState
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.function.Consumer
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class ButtonManager {
    /**
     * Actions to perform when a button is clicked.
     */
    internal class ButtonClickListener(private val buttonKey: ButtonKey) : View.OnClickListener {
        /**
         * inflateButton attaches one of these to the root view of every button. A click does
         * nothing locally and only hands the key's buttonInput to the price service's dispatch, so
         * the ActionListener.Action in the ButtonKey entry defines what the button does. Keys that
         * share an action dispatch the same thing: SWITCH_AR and SWITCH_360 both carry SWITCH_3D.
         */
        override fun onClick(v: View?) {
            ConfiguratorController.getPriceService().dispatch(buttonKey.buttonInput)
        }
    }

    /**
     * Adapts a Runnable to a Kotlin () -> Unit so it can be passed where a function value is
     * expected. Each invoke runs the wrapped runnable once, on the calling thread.
     */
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
         * configureContainer runs first because it removes every view from the four layouts and
         * resets their distribution. The action therefore sees empty, freshly configured layouts;
         * if the action ran first, configureContainer would wipe whatever the action added.
         */
        override fun onAnimationEnd(animation: Animator) {
            configureContainer(buttonManager, container, mode3d)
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
         * Rebuilds all four layouts through animateLayouts, then runs each Action in the order
         * given. The fade in animateLayouts always plays. The animate flag only reaches the build
         * methods, as their isOpened argument, so it decides which button set each mode shows.
         */
        override operator fun invoke() {
            animateLayouts(buttonManager, container, animate)
            for (action in actions) {
                action.run()
            }
        }
    }

    /**
     * Each factory below returns a new predicate for addIfEnabled. This one ignores its Resources
     * argument and reads the cart flag from Accessors.version() each time it is invoked, so the
     * answer follows the version data at build time, not at the moment the predicate was created.
     */
    fun ConfiguratorFlagResource() : (Resources) -> Boolean {
        return object : (Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                return Accessors.version().isCartEnabled()
            }
        }
    }

    /**
     * Gives the same projects-displayed answer as ConfiguratorFlagResourceM. This one gates the
     * defaultButtonKey project button in FREEZE mode, both on the left side and in the end-actions
     * menu.
     */
    fun ConfiguratorFlagResourceL() : (Resources) -> Boolean {
        return object : (Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                return Accessors.version().isProjectsDisplayed()
            }
        }
    }

    /**
     * Returns the same answer as ConfiguratorFlagResourceL. addProjectButtons uses it as the
     * fallback condition for PROJECT_CREATE_ROOM when user captures are off.
     */
    fun ConfiguratorFlagResourceM() : (Resources) -> Boolean {
        return object : (Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                return Accessors.version().isProjectsDisplayed()
            }
        }
    }

    /**
     * The value of Accessors.version() is discarded. The answer comes only from the static
     * ModelConfiguration.enableConfiguratorBookmarks flag, and the Resources argument is ignored.
     */
    fun BookmarksEnabledResource() : (Resources) -> Boolean {
        return object : (Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                Accessors.version()
                return ModelConfiguration.enableConfiguratorBookmarks
            }
        }
    }

    /**
     * As in BookmarksEnabledResource, the version call is made, but only
     * ModelConfiguration.enableConfiguratorDatasheet decides the result.
     */
    fun DatasheetEnabledResource() : (Resources) -> Boolean {
        return object : (Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                Accessors.version()
                return ModelConfiguration.enableConfiguratorDatasheet
            }
        }
    }

    /**
     * Both conditions must hold: the version must enable multiple furniture and ModelConfiguration
     * must enable multi-selection. If either is false, MULTI_SELECTION is left out, and
     * buildGeneralButtons then leaves its activation flag untouched.
     */
    fun MultiSelectionEnabledResource() : (Resources) -> Boolean {
        return object : (Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                return Accessors.version().getVersion().enableMultimeuble && ModelConfiguration.enableMultiSelection
            }
        }
    }

    /**
     * Unlike the version-based predicates, this reads a boolean resource from the Resources that
     * addIfEnabled passes in, so the answer follows the current resource configuration.
     */
    fun PriceToggleResource() : (Resources) -> Boolean {
        return object : (Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                return resources.getBoolean(R.bool.enable_configurator_price_toggle)
            }
        }
    }

    /**
     * The same boolean resource gates both RESET and RESET_AR, whichever key addIfEnabled was
     * given.
     */
    fun ResetEnabledResource() : (Resources) -> Boolean {
        return object : (Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                return resources.getBoolean(R.bool.enable_configurator_reset)
            }
        }
    }

    /**
     * Keeps the Context because the available-mode lookup in Preferences needs it; the Resources
     * argument only supplies the switch option. Both checks must pass. When the option is off, the
     * result is false without reading preferences.
     */
    class SwitchViewerModeResource(internal val context: Context) : (Resources) -> Boolean {
        override fun invoke(resources: Resources): Boolean {
            // Disable switch mode button if it's disabled in options
            if (!resources.getBoolean(R.bool.enable_configurator_switch)) {
                return false
            }

            // Disable switch mode button if the viewer mode isn't available
            val availableModes = Preferences.getAvailableModes(context)
            return availableModes.contains(Mode3d.VIEWER)
        }
    }

    /**
     * True when the version enables user captures. addProjectButtons uses it to choose between
     * PROJECT_CREATE_CAPTURE and the room fallback. It also gates PROJECT_CREATE_ROOM in the
     * freeze-precomputed, freeze-white-page and viewer button sets.
     */
    fun UserCapturesEnabledResource() : (Resources) -> Boolean {
        return object : (Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                return Accessors.version().getVersion().enableUserCaptures
            }
        }
    }

    /**
     * Gates the WEB button on the version's displayWebLinkIn3d setting and ignores Resources.
     */
    fun DisplayWebLinkIn3dResource() : (Resources) -> Boolean {
        return object : (Resources) -> Boolean {
            override fun invoke(resources: Resources): Boolean {
                return Accessors.version().getVersion().displayWebLinkIn3d
            }
        }
    }

    /**
     * Ignores the Resources argument and asks DirectSender, with the stored Context, whether
     * direct sending is enabled. It gates every DIRECT_SEND button.
     */
    class ToolbarResourceFromContext(internal val context: Context) : (Resources) -> Boolean {
        override fun invoke(resources: Resources): Boolean {
            return DirectSender.isEnabled(context)
        }
    }

    /**
     * Minimal callback type taken by AnimatedButtonsAction, which calls run on each one after the
     * layouts are rebuilt.
     */
    interface Action {
        fun run()
    }

    /**
     * Number of text lines given to every button label through setLines in inflateButton. A new
     * value only affects buttons inflated afterwards, and labels keep that height even when their
     * text is shorter or hidden.
     */
    @JvmField
    var lineCount: Int = 2

    /**
     * Maps each group's key to its group. Every build method and replaceGroup write here, and a
     * later group with the same key overwrites the earlier one. No entry is ever removed, so a
     * group whose row was dropped can still be looked up by its key.
     */
    @JvmField
    val buttonGroups: HashMap<ButtonKey, MenuItemGroup> = Maps.newHashMap()
    /**
     * Holds one ButtonInstance per ButtonKey, created the first time the key is inflated and
     * reused afterwards; each re-inflation points the instance at the newest views. addMenu
     * consults this map to drop keys that are known and inactive. replaceButton is the only place
     * that removes an entry.
     */
    @JvmField
    val buttons: HashMap<ButtonKey, ButtonInstance> = Maps.newHashMap()

    /**
     * Only toggles the enabled flag of the stored view. Keys never inflated are silently ignored,
     * and visibility is not changed.
     */
    fun setButtonEnabled(button: ButtonKey, isEnabled: Boolean) {
        val instance = buttons[button]
        instance?.view?.isEnabled = isEnabled
    }

    fun replaceButton(
        container: TalrerelButtonContainer,
        buttonKey: ButtonKey,
        replacement: ButtonKey,
        isEnabled: Boolean,
    ) {
        // The old key is taken out of buttons before the other lookups, so it is gone from the map
        // even when one of the next two lines returns early.
        val instance = buttons.remove(buttonKey) ?: return
        // The group is found through the group key recorded on the instance, and its layout
        // through the group's own key. findLayoutOf returns null when no side holds that row.
        val oldGroup = buttonGroups[instance.groupKey] ?: return
        val layout = findLayoutOf(container, oldGroup.key) ?: return
        // The group performs the swap itself, using the lambda to inflate the replacement into the
        // same layout, which gives the replacement its own ButtonInstance. A null result leaves
        // nothing to enable.
        val newChild = oldGroup.replaceButton(
            buttonKey, replacement,
            { inflateButton(it, layout) }
        )
        newChild?.setEnabled(isEnabled)
        // The row under the same group key is replaced by a row rebuilt from the updated group;
        // null means no completion callback.
        layout.replaceRow(instance.groupKey, oldGroup.toLayout(), null)
    }

    /**
     * Rebuilds a whole row under the old group's key. Example: replacements [A, B, C] give a new
     * group whose main button is A, with B and C added as children, stored in buttonGroups over
     * the old group. An empty list passes a null row to replaceRow, and the old group stays in
     * buttonGroups.
     */
    fun replaceGroup(
        container: TalrerelButtonContainer,
        groupKey: ButtonKey,
        replacements: List<ButtonKey>,
    ) {
        val oldGroup = buttonGroups[groupKey] ?: return
        val layout = findLayoutOf(container, oldGroup.key) ?: return
        val row = if (!replacements.isEmpty()) {
            val newKey = replacements[0]
            val newGroup = MenuItemGroup(
                oldGroup.key, inflateButton(
                    newKey, layout
                )
            )
            var index = 1
            val size = replacements.size
            while (index < size) {
                newGroup.addChild(inflateButton(replacements[index], layout))
                index++
            }
            // refresh runs only once every child has been added, and before toLayout turns the
            // group into a row.
            newGroup.refresh()
            buttonGroups[newGroup.key] = newGroup
            newGroup.toLayout()
        } else {
            null
        }
        layout.replaceRow(oldGroup.key, row, null as Runnable?)
    }

    /**
     * Every early exit still runs the callback, so callers get it even when the button, group or
     * layout was not found. With animate, the other opened groups in the same layout are toggled
     * first, then this group. Without animate, the group's buttons are re-inflated through
     * remapButtons and its row is replaced without toggling.
     */
    fun removeGroup(
        container: TalrerelButtonContainer,
        mainButtonKey: ButtonKey,
        animate: Boolean,
        callback: (() -> Unit)?,
    ) {
        val instance = buttons[mainButtonKey]
        if (instance == null) {
            callback?.invoke()
            return
        }
        val group = buttonGroups[instance.groupKey]
        if (group == null) {
            callback?.invoke()
            return
        }
        val layout = findLayoutOf(container, group.key)
        if (layout == null) {
            callback?.invoke()
            return
        }
        if (animate) {
            // Every other group that is opened and has a row in this layout is toggled first. The
            // callback is attached only to this group's row replacement, not to theirs.
            removeOtherGroups(layout, group)
            applyGroup(layout, group, callback)
        } else {
            // remapButtons gets an inflater bound to this layout, so any button it re-creates
            // belongs to the same side as the row being replaced.
            group.remapButtons { inflateButton(it, layout) }
            layout.replaceRow(
                group.key,
                group.toLayout(),
                if (callback != null) Runnable(callback) else null
            )
        }
    }

    /**
     * Toggles every registered group, other than currentGroup, that reports itself opened and has
     * a row in parent, and returns true if at least one was toggled. A null currentGroup excludes
     * nothing. Groups are compared with ==, so the equality that MenuItemGroup defines decides
     * which group is skipped.
     */
    fun removeOtherGroups(
        parent: TalrerelButtonLayout,
        currentGroup: MenuItemGroup?,
    ): Boolean {
        var didRemoveSomething = false
        for (group in buttonGroups.values) {
            if (group == currentGroup) continue

            if (group.isOpened() && parent.hasRow(group.key)) {
                didRemoveSomething = true
                applyGroup(parent, group, null)
            }
        }
        return didRemoveSomething
    }

    /**
     * The group's toggle runs with a lambda that inflates into parentLayout. The row under the
     * group's key is then replaced by the group's new layout, and the action, if any, is handed to
     * replaceRow as a Runnable.
     */
    private fun applyGroup(
        parentLayout: TalrerelButtonLayout,
        group: MenuItemGroup,
        action: (() -> Unit)?,
    ) {
        group.toggle { inflateButton(it, parentLayout) }
        parentLayout.replaceRow(
            group.key,
            group.toLayout(),
            if (action != null) Runnable(action) else null
        )
    }

    /**
     * Inflates the layout of the key's style without attaching it; rows are attached later through
     * addRow or replaceRow. For each style the method assigns four roles: the main view stored on
     * the ButtonInstance, an optional label, the view that takes the background tint and the view
     * that takes the icon tint. The root view gets the click listener and is stored as the
     * secondary view.
     */
    private fun inflateButton(
        key: ButtonKey,
        parent: TalrerelButtonLayout,
    ): ButtonInstance {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val buttonView = inflater.inflate(key.type.layoutId, parent as ViewGroup, false)

        var bottomLine: TextView? = null
        var tintableButton: Tintable? = null
        var icon: Tintable? = null

        // Styles differ in which child plays each role. BASIC uses the root for everything.
        // BASIC_COUNT and ROUND_COUNTER require the root to implement Tintable and put the icon on
        // an inner image view. ROUND_BIG_ICON and ROUND_COUNTER have no label, so their buttonText
        // is never read.
        val instance: View = when (key.type) {
            ButtonStyle.BASIC -> {
                val button = buttonView as TalrerelButton
                bottomLine = button
                tintableButton = button
                // The arguments are the left, top, right and bottom drawable resource ids, so the
                // icon sits above the text. An id of 0 sets no drawable in that position, which is
                // why SETTINGS, whose buttonIcon is 0, shows text only.
                button.setCompoundDrawablesWithIntrinsicBounds(0, key.buttonIcon, 0, 0)
                icon = tintableButton
                button
            }

            ButtonStyle.BASIC_COUNT -> {
                // If the count layout has no text child, bottomLine stays null and the label step
                // below is skipped.
                bottomLine = buttonView.findViewById(R.id.fragment_visualization_controls_text)
                val countIcon = buttonView
                    .findViewById<TalrerelImageView>(R.id.fragment_visualization_controls_icon)!!
                countIcon.setImageResource(key.buttonIcon)
                tintableButton = buttonView as Tintable
                icon = countIcon
                buttonView
            }

            ButtonStyle.ICON, ButtonStyle.ICON_EMPHASIS -> {
                bottomLine = buttonView.findViewById(R.id.fragment_visualization_controls_text)
                val imageButton = buttonView
                    .findViewById<TalrerelImageButton>(R.id.fragment_visualization_controls_main)!!
                tintableButton = imageButton
                imageButton.setImageResource(key.buttonIcon)
                icon = tintableButton
                imageButton
            }

            ButtonStyle.ROUND_BIG_ICON -> {
                val roundButton = buttonView
                    .findViewById<TalrerelImageButton>(R.id.fragment_visualization_controls_main)!!
                tintableButton = roundButton
                roundButton.setImageResource(key.buttonIcon)
                // The same pixel offset, read from a dimension resource, is applied to all four
                // sides.
                val padding = context.resources.getDimensionPixelOffset(R.dimen.visualization_round_big_icon_buttons_padding)
                roundButton.setPadding(padding, padding, padding, padding)
                icon = tintableButton
                roundButton
            }

            ButtonStyle.ROUND_COUNTER -> {
                val counterIcon = buttonView
                    .findViewById<TalrerelImageView>(R.id.fragment_visualization_controls_main)!!
                icon = counterIcon
                tintableButton = buttonView as Tintable
                counterIcon.setImageResource(key.buttonIcon)
                buttonView
            }

            ButtonStyle.TRACKING_BUTTON -> {
                bottomLine = buttonView.findViewById(R.id.fragment_visualization_controls_text)
                val markerButton = buttonView
                    .findViewById<MarkerImageButton>(R.id.fragment_visualization_controls_main)!!
                tintableButton = markerButton
                markerButton.setImageResource(key.buttonIcon)
                icon = tintableButton
                markerButton
            }
        }

        // Label handling only applies to styles that found a text view. Example:
        // WHITEPAGE_TAKE_PHOTO has buttonText -1 but uses ROUND_BIG_ICON, so getString is never
        // called with -1.
        if (bottomLine != null) {
            // The text is upper-cased with the default locale. Hidden labels use INVISIBLE rather
            // than GONE, so they still take up their space in the layout.
            if (context.resources.getBoolean(R.bool.display_configurator_button_texts)) {
                bottomLine.visibility = View.VISIBLE
                bottomLine.text = context.getString(key.buttonText)
                    .uppercase(Locale.getDefault())
            } else {
                bottomLine.visibility = View.INVISIBLE
            }
            // Applied in both branches, so every label is exactly lineCount lines tall.
            bottomLine.setLines(lineCount)
        }

        // Each inflation sets a new listener carrying the key whose action is dispatched.
        buttonView.setOnClickListener(ButtonClickListener(key))

        // The existing instance is reused so that whatever it holds survives re-inflation; only
        // its view references are replaced below.
        var buttonInstance = buttons[key]
        if (buttonInstance == null) {
            buttonInstance = ButtonInstance(key)
            buttons[key] = buttonInstance
            key.defaultState
        }

        buttonInstance.view = instance
        buttonInstance.secondaryView = buttonView

        // A negative override, -1 by default, keeps whatever tint the inflated layout defines.
        // Example: PROJECT_CREATE_CAPTURE sets both overrides, so both its background and its icon
        // are tinted, while MULTI_SELECTION overrides only the icon tint.
        if (tintableButton != null && key.backgroundTintOverride >= 0) {
            tintableButton.setBackgroundTint(
                ResourceUtils.getColorStateListCompat(
                    context,
                    key.backgroundTintOverride
                )
            )
        }

        if (icon != null && key.drawableTintOverride >= 0) {
            icon.setDrawableTint(
                ResourceUtils.getColorStateListCompat(
                    context,
                    key.drawableTintOverride
                )
            )
        }

        // Visibility comes from the instance's isEnabled, and INVISIBLE keeps the slot occupied.
        // isActivated is copied from the key's mutable flag, which buildGeneralButtons may have
        // set for PRICE_TOGGLE and MULTI_SELECTION before this inflation.
        buttonView.visibility = if (buttonInstance.isEnabled()) View.VISIBLE else View.INVISIBLE
        buttonView.isActivated = key.isActivated

        return buttonInstance
    }

    /**
     * Does nothing when parentLayout is null. For each group, the row is built, each of its
     * buttons is made fully transparent and given an alpha animator, and the row is appended to
     * the layout. The start value is read after alpha is set to 0, so every fade runs from 0 to 1.
     * The animators are only collected here; the caller starts them.
     */
    private fun collectGroupAnimations(
        animators: MutableCollection<Animator>,
        parentLayout: TalrerelButtonLayout?,
        groups: List<MenuItemGroup>,
    ) {
        if (parentLayout != null) {
            for (group in groups) {
                val layout = group.toLayout()

                for (instance in layout.getButtons()) {
                    val view = instance.view
                    view.alpha = 0f
                    animators.add(
                        ObjectAnimator.ofFloat(
                            instance.view, "alpha", instance.view.alpha, 1f
                        )
                    )
                }
                parentLayout.addRow(layout)
            }
        }
    }

    /**
     * In the viewing modes (FREEZE, FREEZE_PRECOMPUTED, FREEZE_WHITE_PAGE, AR, VIEWER), left
     * buttons exist only when isOpened is true; the editor modes add their buttons regardless. The
     * screenshot tools button comes first whenever its resource is on, in every mode. Each add
     * call appends at most one group, so the list follows call order, and all groups are
     * registered in buttonGroups at the end.
     */
    internal fun buildLeftGroups(
        parent: TalrerelButtonLayout,
        mode: Mode3d,
        isOpened: Boolean,
    ): MutableList<MenuItemGroup> {
        val context: Context = parent.getContext()
        val resources: Resources = context.getResources()

        val groups: MutableList<MenuItemGroup> = ArrayList<MenuItemGroup>(4)

        if (resources.getBoolean(R.bool.use_screenshot_generation)) {
            addButton(parent, groups, ButtonKey.SCREENSHOTATOR_TOOLS, null)
        }

        val cameraMode = mode

        when (cameraMode) {
            Mode3d.FREEZE -> {
                if (isOpened) {
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.PRICE_TOGGLE, null,
                        PriceToggleResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null,
                        ButtonKey.MULTI_SELECTION, null, MultiSelectionEnabledResource()
                    )
                    addButton(parent, groups, ButtonKey.SWITCH_AR, null)
                    addButton(parent, groups, ButtonKey.PHOTO, null)
                    addIfEnabled(
                        context, parent, groups, null,
                        ButtonKey.DIRECT_SEND, null, ToolbarResourceFromContext(context)
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.CART, null,
                        ConfiguratorFlagResource()
                    )
                    // The button's key comes from defaultButtonKey, but the group is stored under
                    // PROJECT_EDIT. Example: with automatic project saving off, the button is
                    // PROJECT_SAVE, yet buttonGroups records it under PROJECT_EDIT.
                    addIfEnabled(
                        context, parent, groups, null, defaultButtonKey(), ButtonKey.PROJECT_EDIT,
                        ConfiguratorFlagResourceL()
                    )
                }
            }

            Mode3d.FREEZE_PRECOMPUTED -> {
                if (isOpened) {
                    addIfEnabled(
                        context, parent, groups, null,
                        ButtonKey.MULTI_SELECTION, null, MultiSelectionEnabledResource()
                    )
                    addButton(parent, groups, ButtonKey.PHOTO, null)
                    addIfEnabled(
                        context, parent, groups, null,
                        ButtonKey.DIRECT_SEND, null, ToolbarResourceFromContext(context)
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.CART, null,
                        ConfiguratorFlagResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.PROJECT_CREATE_ROOM, ButtonKey.PROJECT_EDIT,
                        UserCapturesEnabledResource()
                    )
                }
            }

            Mode3d.FREEZE_WHITE_PAGE -> {
                if (isOpened) {
                    addIfEnabled(
                        context, parent, groups, null,
                        ButtonKey.MULTI_SELECTION, null, MultiSelectionEnabledResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.SWITCH_360, null,
                        SwitchViewerModeResource(context)
                    )
                    addButton(parent, groups, ButtonKey.PHOTO, null)
                    addIfEnabled(
                        context, parent, groups, null,
                        ButtonKey.DIRECT_SEND, null, ToolbarResourceFromContext(context)
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.CART, null,
                        ConfiguratorFlagResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.PROJECT_CREATE_ROOM, ButtonKey.PROJECT_EDIT,
                        UserCapturesEnabledResource()
                    )
                }
            }

            Mode3d.AR -> {
                if (isOpened) {
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.PRICE_TOGGLE, null,
                        PriceToggleResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null,
                        ButtonKey.MULTI_SELECTION, null, MultiSelectionEnabledResource()
                    )
                    // Inside this branch mode is always AR, so the key is RESET_AR, which uses the
                    // TRACKING_BUTTON style.
                    addIfEnabled(
                        context,
                        parent,
                        groups,
                        null,
                        if (mode == Mode3d.AR) ButtonKey.RESET_AR else ButtonKey.RESET,
                        null,
                        ResetEnabledResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.SWITCH_360, null,
                        SwitchViewerModeResource(context)
                    )
                    addButton(parent, groups, ButtonKey.PHOTO, null)
                    addIfEnabled(
                        context, parent, groups, null,
                        ButtonKey.DIRECT_SEND, null, ToolbarResourceFromContext(
                            context
                        )
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.WEB, null,
                        DisplayWebLinkIn3dResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null,
                        ButtonKey.BOOKMARKS, null, BookmarksEnabledResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null,
                        ButtonKey.DATASHEET, null, DatasheetEnabledResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.CART, null,
                        ConfiguratorFlagResource()
                    )
                    // Adds PROJECT_CREATE_CAPTURE when user captures are enabled, otherwise
                    // PROJECT_CREATE_ROOM when projects are displayed. Either one is grouped under
                    // PROJECT_EDIT.
                    addProjectButtons(context, parent, groups, null)
                }
            }

            Mode3d.VIEWER -> {
                if (isOpened) {
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.PRICE_TOGGLE, null,
                        PriceToggleResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null,
                        ButtonKey.MULTI_SELECTION, null, MultiSelectionEnabledResource()
                    )
                    // Here mode is VIEWER, so the plain RESET key with the ICON style is used.
                    addIfEnabled(
                        context,
                        parent,
                        groups,
                        null,
                        if (mode == Mode3d.AR) ButtonKey.RESET_AR else ButtonKey.RESET,
                        null,
                        ResetEnabledResource()
                    )
                    // VIEWER is the only mode that puts the camera-modes menu on the left.
                    // Depending on how many camera switches addMenu finds, it becomes a menu, a
                    // single button or nothing.
                    addMenu(
                        parent, groups, mode, ButtonKey.CAMERA_MODES, ButtonKey.CAMERA_MODES_OPENED
                    )
                    addButton(parent, groups, ButtonKey.PHOTO, null)
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.DIRECT_SEND, null,
                        ToolbarResourceFromContext(context)
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.WEB, null,
                        DisplayWebLinkIn3dResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.BOOKMARKS, null,
                        BookmarksEnabledResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.DATASHEET, null,
                        DatasheetEnabledResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.CART, null,
                        ConfiguratorFlagResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.PROJECT_CREATE_ROOM, ButtonKey.PROJECT_EDIT,
                        UserCapturesEnabledResource()
                    )
                }
            }

            // The white-page modes get only a cancel button on the left, and VERTICALITY gets
            // none. Any mode without a branch is reported silently through the options' onReport
            // and leaves the list empty instead of throwing.
            Mode3d.WHITEPAGE_CAMERA, Mode3d.WHITEPAGE_EDITOR -> addButton(
                parent,
                groups, ButtonKey.WHITEPAGE_CANCEL, null
            )

            Mode3d.VERTICALITY -> {}
            Mode3d.LINE_EDITOR -> addButton(parent, groups, ButtonKey.LINE_EDITOR_CLEAR, null)
            Mode3d.MASK_EDITOR -> {
                addButton(parent, groups, ButtonKey.DRAWING_CLEAR, null)
                addButton(parent, groups, ButtonKey.DRAWING_UNDO, null)
                addButton(parent, groups, ButtonKey.DRAWING_REDO, null)
            }

            Mode3d.EXPOSURE_FIX -> addButton(
                parent, groups, ButtonKey.EXPOSURE_CORRECTION_CANCEL,
                null
            )

            Mode3d.ERASER -> addButton(parent, groups, ButtonKey.ERASER_CORRECTION_CANCEL, null)
            else -> ConfiguratorController.getOptions().onReport(
                ErrorReport.silent(IllegalStateException("Unknown 3D  mode")).report
            )
        }

        // Registration happens after all groups are built, so a key already in buttonGroups from
        // an earlier build is overwritten by this build's group.
        for (group in groups) {
            buttonGroups[group.key] = group
        }
        return groups
    }

    /**
     * Follows the same pattern as buildLeftGroups. The viewing modes add POII, POIC, THEMES and
     * ADD_FURNITURE only when isOpened is true, each behind its own version or ModelConfiguration
     * flag. The editor modes add their reset, apply and validate buttons regardless. Version data
     * is read through DataLayer here rather than Accessors.
     */
    internal fun buildRightGroups(
        parent: TalrerelButtonLayout,
        mode: Mode3d,
        isOpened: Boolean,
    ): MutableList<MenuItemGroup> {
        val groups: MutableList<MenuItemGroup> = ArrayList<MenuItemGroup>(4)

        when (mode) {
            Mode3d.FREEZE, Mode3d.FREEZE_WHITE_PAGE, Mode3d.FREEZE_PRECOMPUTED -> {
                if (isOpened) {
                    if (DataLayer.version().getVersion().displayPoii
                    ) addButton(parent, groups, ButtonKey.POII, null)
                    if (DataLayer.version().isPoicDisplayed()
                    ) addButton(parent, groups, ButtonKey.POIC, null)
                    DataLayer.version()
                    if (ModelConfiguration.enableThemeButton) addButton(
                        parent, groups, ButtonKey.THEMES, null
                    )
                    if (DataLayer.version().getVersion().enableMultimeuble
                    ) addButton(parent, groups, ButtonKey.ADD_FURNITURE, null)
                }
            }

            // WHITEPAGE_CAMERA gets only the round take-photo button on this side.
            Mode3d.WHITEPAGE_CAMERA -> addButton(
                parent, groups, ButtonKey.WHITEPAGE_TAKE_PHOTO,
                null
            )

            Mode3d.WHITEPAGE_EDITOR -> {}
            Mode3d.AR -> if (isOpened) {
                if (DataLayer.version().getVersion().displayPoii
                ) addButton(parent, groups, ButtonKey.POII, null)
                if (DataLayer.version().isPoicDisplayed()
                ) addButton(parent, groups, ButtonKey.POIC, null)
                DataLayer.version()
                if (ModelConfiguration.enableThemeButton) addButton(
                    parent, groups, ButtonKey.THEMES, null
                )
                if (DataLayer.version().getVersion().enableMultimeuble
                ) addButton(parent, groups, ButtonKey.ADD_FURNITURE, null)
            }

            Mode3d.VIEWER -> if (isOpened) {
                if (DataLayer.version().getVersion().displayPoii
                ) addButton(parent, groups, ButtonKey.POII, null)
                if (DataLayer.version().isPoicDisplayed()
                ) addButton(parent, groups, ButtonKey.POIC, null)
                DataLayer.version()
                if (ModelConfiguration.enableThemeButton) addButton(
                    parent, groups, ButtonKey.THEMES, null
                )
                if (DataLayer.version().getVersion().enableMultimeuble
                ) addButton(parent, groups, ButtonKey.ADD_FURNITURE, null)
            }

            Mode3d.VERTICALITY -> {
                addButton(parent, groups, ButtonKey.RESET, null)
                addButton(parent, groups, ButtonKey.VERTICALITY_VALIDATE, null)
            }

            Mode3d.LINE_EDITOR -> addButton(parent, groups, ButtonKey.LINE_EDITOR_VALIDATE_RESULT, null)
            Mode3d.MASK_EDITOR -> addButton(parent, groups, ButtonKey.DRAWING_VALIDATE, null)
            Mode3d.EXPOSURE_FIX -> {
                addButton(parent, groups, ButtonKey.EXPOSURE_CORRECTION_RESET, null)
                addButton(parent, groups, ButtonKey.EXPOSURE_CORRECTION_APPLY, null)
                addButton(parent, groups, ButtonKey.EXPOSURE_CORRECTION_VALIDATE, null)
            }

            Mode3d.ERASER -> {
                addButton(parent, groups, ButtonKey.ERASER_CORRECTION_RESET, null)
                addButton(parent, groups, ButtonKey.ERASER_CORRECTION_APPLY, null)
                addButton(parent, groups, ButtonKey.ERASER_CORRECTION_VALIDATE, null)
            }

            else -> ConfiguratorController.getOptions().onReport(
                ErrorReport.silent(IllegalStateException("Unknown 3D  mode")).report
            )
        }

        for (group in groups) {
            buttonGroups[group.key] = group
        }
        return groups
    }

    /**
     * No branch adds a group, so the list is always empty and the registration loop never runs;
     * animateLayouts therefore adds nothing to the top layout. Unknown modes are still reported
     * silently.
     */
    internal fun buildTopGroups(mode: Mode3d): MutableList<MenuItemGroup> {
        val groups: MutableList<MenuItemGroup> = ArrayList<MenuItemGroup>(1)

        when (mode) {
            Mode3d.FREEZE, Mode3d.FREEZE_PRECOMPUTED, Mode3d.FREEZE_WHITE_PAGE, Mode3d.AR, Mode3d.VIEWER -> {
                // Advanced settings currently add no top buttons.
                if (DataLayer
                        .version()
                        .getVersion().displayAdvancedSettings
                ) {
                }
            }

            Mode3d.LINE_EDITOR, Mode3d.MASK_EDITOR, Mode3d.VERTICALITY, Mode3d.EXPOSURE_FIX, Mode3d.ERASER, Mode3d.WHITEPAGE_CAMERA, Mode3d.WHITEPAGE_EDITOR -> {}
            else -> ConfiguratorController.getOptions().onReport(
                ErrorReport.silent(
                    IllegalStateException("Unknown 3D  mode")
                ).report
            )
        }

        for (group in groups) {
            buttonGroups[group.key] = group
        }
        return groups
    }

    /**
     * Works the reverse way from left and right: the viewing modes fill the bottom only when
     * isOpened is false, mixing single buttons with menus. After building, the visible buttons are
     * counted, and if there are few enough, every menu is flattened into plain buttons before
     * registration.
     */
    internal fun buildBottomGroups(
        parent: TalrerelButtonLayout,
        mode: Mode3d,
        isOpened: Boolean,
    ): MutableList<MenuItemGroup> {
        val context = parent.getContext()

        var groups: MutableList<MenuItemGroup> = ArrayList<MenuItemGroup>(1)
        var shouldExpand = true

        when (mode) {
            Mode3d.FREEZE -> {
                if (!isOpened) {
                    if (DataLayer.version().getVersion().enableMultimeuble
                    ) addButton(parent, groups, ButtonKey.ADD_FURNITURE, null)
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.BOOKMARKS, null,
                        BookmarksEnabledResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.DATASHEET, null,
                        DatasheetEnabledResource()
                    )
                    addMenu(
                        parent, groups, mode,
                        ButtonKey.MENU_CONFIGURATOR, ButtonKey.MENU_CONFIGURATOR_OPENED
                    )
                    addButton(parent, groups, ButtonKey.SWITCH_AR, null)
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.DIRECT_SEND, null,
                        ToolbarResourceFromContext(context)
                    )
                    addMenu(
                        parent, groups, mode,
                        ButtonKey.MENU_END_ACTIONS, ButtonKey.MENU_END_ACTIONS_OPENED
                    )
                    addMenu(
                        parent, groups, mode,
                        ButtonKey.MENU_GENERAL, ButtonKey.MENU_GENERAL_OPENED
                    )
                }
            }

            Mode3d.FREEZE_PRECOMPUTED -> {
                if (!isOpened) {
                    if (DataLayer.version().getVersion().enableMultimeuble
                    ) addButton(parent, groups, ButtonKey.ADD_FURNITURE, null)
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.BOOKMARKS, null,
                        BookmarksEnabledResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.DATASHEET, null,
                        DatasheetEnabledResource()
                    )
                    addMenu(
                        parent, groups, mode,
                        ButtonKey.MENU_CONFIGURATOR, ButtonKey.MENU_CONFIGURATOR_OPENED
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.DIRECT_SEND, null,
                        ToolbarResourceFromContext(context)
                    )
                    addMenu(
                        parent, groups, mode,
                        ButtonKey.MENU_END_ACTIONS, ButtonKey.MENU_END_ACTIONS_OPENED
                    )
                    addMenu(
                        parent, groups, mode,
                        ButtonKey.MENU_GENERAL, ButtonKey.MENU_GENERAL_OPENED
                    )
                }
            }

            Mode3d.FREEZE_WHITE_PAGE -> {
                if (!isOpened) {
                    if (DataLayer.version().getVersion().enableMultimeuble
                    ) addButton(parent, groups, ButtonKey.ADD_FURNITURE, null)
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.BOOKMARKS, null,
                        BookmarksEnabledResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.DATASHEET, null,
                        DatasheetEnabledResource()
                    )
                    addMenu(
                        parent, groups, mode,
                        ButtonKey.MENU_CONFIGURATOR, ButtonKey.MENU_CONFIGURATOR_OPENED
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.SWITCH_360, null,
                        SwitchViewerModeResource(context)
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.DIRECT_SEND, null,
                        ToolbarResourceFromContext(context)
                    )
                    addMenu(
                        parent, groups, mode,
                        ButtonKey.MENU_END_ACTIONS, ButtonKey.MENU_END_ACTIONS_OPENED
                    )
                    addMenu(
                        parent, groups, mode,
                        ButtonKey.MENU_GENERAL, ButtonKey.MENU_GENERAL_OPENED
                    )
                }
            }

            Mode3d.AR -> {
                if (!isOpened) {
                    if (DataLayer.version().getVersion().enableMultimeuble
                    ) addButton(parent, groups, ButtonKey.ADD_FURNITURE, null)
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.BOOKMARKS, null,
                        BookmarksEnabledResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.DATASHEET, null,
                        DatasheetEnabledResource()
                    )
                    addMenu(
                        parent, groups, mode,
                        ButtonKey.MENU_CONFIGURATOR, ButtonKey.MENU_CONFIGURATOR_OPENED
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.SWITCH_360, null,
                        SwitchViewerModeResource(context)
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.DIRECT_SEND, null,
                        ToolbarResourceFromContext(context)
                    )
                    addMenu(
                        parent, groups, mode,
                        ButtonKey.MENU_END_ACTIONS, ButtonKey.MENU_END_ACTIONS_OPENED
                    )
                    addMenu(
                        parent, groups, mode,
                        ButtonKey.MENU_GENERAL, ButtonKey.MENU_GENERAL_OPENED
                    )
                }
            }

            Mode3d.VIEWER -> {
                if (!isOpened) {
                    if (DataLayer.version().getVersion().enableMultimeuble
                    ) addButton(parent, groups, ButtonKey.ADD_FURNITURE, null)
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.BOOKMARKS, null,
                        BookmarksEnabledResource()
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.DATASHEET, null,
                        DatasheetEnabledResource()
                    )
                    addMenu(
                        parent,
                        groups,
                        mode,
                        ButtonKey.MENU_CONFIGURATOR,
                        ButtonKey.MENU_CONFIGURATOR_OPENED
                    )
                    addMenu(
                        parent,
                        groups,
                        mode,
                        ButtonKey.CAMERA_MODES,
                        ButtonKey.CAMERA_MODES_OPENED
                    )
                    addIfEnabled(
                        context, parent, groups, null, ButtonKey.DIRECT_SEND, null,
                        ToolbarResourceFromContext(context)
                    )
                    addMenu(
                        parent, groups, mode,
                        ButtonKey.MENU_END_ACTIONS, ButtonKey.MENU_END_ACTIONS_OPENED
                    )
                    addMenu(
                        parent, groups, mode,
                        ButtonKey.MENU_GENERAL, ButtonKey.MENU_GENERAL_OPENED
                    )
                }
            }

            Mode3d.LINE_EDITOR, Mode3d.MASK_EDITOR, Mode3d.VERTICALITY, Mode3d.EXPOSURE_FIX, Mode3d.WHITEPAGE_CAMERA, Mode3d.WHITEPAGE_EDITOR, Mode3d.ERASER -> {}
            else -> ConfiguratorController.getOptions().onReport(
                ErrorReport.silent(
                    IllegalStateException("Unknown 3D  mode")
                ).report
            )
        }

        // The running total stops at the first group that pushes it past 4. Example: visible
        // counts 1, 1, 2 sum to 4, so the menus are expanded; 1, 1, 2, 1 reaches 5 on the fourth
        // group and expansion is cancelled.
        var totalVisibleButtons = 0
        for (i in groups.indices) {
            totalVisibleButtons += groups[i].visibleCount

            if (totalVisibleButtons > 4) {
                shouldExpand = false
                break
            }
        }

        // Few enough buttons: show every item of every menu directly.
        if (shouldExpand) {
            // totalVisibleButtons is only the initial capacity. Each item of each group is
            // re-added as its own single-button group through addButton, which re-inflates the key
            // and repoints its ButtonInstance at the new view. The original group is then
            // collapsed.
            val newButtons: MutableList<MenuItemGroup> = ArrayList<MenuItemGroup>(totalVisibleButtons)

            for (m in groups) {
                for (instance in m.getItems(false)) {
                    addButton(parent, newButtons, instance.key, null)
                }
                m.collapse()
            }
            // Only the flattened groups are registered below, so in this case the original menu
            // groups never reach buttonGroups.
            groups = newButtons
        }

        for (i in groups.indices) {
            buttonGroups[groups[i].key] = groups[i]
        }
        return groups
    }

    /**
     * Produces keys only: addIfEnabled gets a null layout and null groups, so nothing is inflated
     * here. For AR and VIEWER it also writes the activated flags of PRICE_TOGGLE and
     * MULTI_SELECTION from the current project state. Enum constants are shared, so the new values
     * apply to every later inflation of those keys.
     */
    private fun buildGeneralButtons(
        context: Context,
        mode: Mode3d,
    ): MutableList<ButtonKey> {

        val buttons: MutableList<ButtonKey> = Lists.newArrayList<ButtonKey>()

        when (mode) {
            // FREEZE offers the price toggle without reading the project state, so PRICE_TOGGLE
            // keeps whatever activation it last had.
            Mode3d.FREEZE -> {
                addIfEnabled(
                    context, null, null, buttons, ButtonKey.PRICE_TOGGLE, null,
                    PriceToggleResource()
                )
                buttons.add(ButtonKey.PHOTO)
            }

            Mode3d.FREEZE_PRECOMPUTED -> buttons.add(ButtonKey.PHOTO)
            Mode3d.FREEZE_WHITE_PAGE -> buttons.add(ButtonKey.PHOTO)

            Mode3d.AR, Mode3d.VIEWER -> {
                // The project state is read once from the scene controller, before any key is
                // added, and is used only for the two activation flags.
                val state: ProjectState = ConfiguratorController
                    .getPriceService()
                    .getSceneController()
                    .currentChange
                addIfEnabled(
                    context,
                    null,
                    null,
                    buttons,
                    if (mode == Mode3d.AR) ButtonKey.RESET_AR else ButtonKey.RESET,
                    null,
                    ResetEnabledResource()
                )
                buttons.add(ButtonKey.PHOTO)
                addIfEnabled(
                    context, null, null, buttons, ButtonKey.WEB, null,
                    DisplayWebLinkIn3dResource()
                )
                // The flag is written only when the button is actually enabled; otherwise
                // PRICE_TOGGLE keeps its previous activated value.
                if (addIfEnabled(
                        context, null, null, buttons, ButtonKey.PRICE_TOGGLE, null,
                        PriceToggleResource()
                    )
                ) {
                    // Activated means prices are shown, so a state with hidden prices leaves the
                    // toggle inactive.
                    ButtonKey.PRICE_TOGGLE.isActivated = !state.isPriceHidden()
                }

                // POII is added from the version flag alone, with no predicate and no activation
                // change.
                if (DataLayer.version().getVersion().displayPoii
                ) buttons.add(ButtonKey.POII)
                if (addIfEnabled(
                        context, null, null, buttons,
                        ButtonKey.MULTI_SELECTION, null, MultiSelectionEnabledResource()
                    )
                ) {
                    // Activated only when the multi-selection state is exactly ENABLED.
                    ButtonKey.MULTI_SELECTION.isActivated =
                        state.multiSelectionState == ProjectState.MultiSelectionState.ENABLED
                }
            }

            Mode3d.WHITEPAGE_CAMERA, Mode3d.WHITEPAGE_EDITOR, Mode3d.VERTICALITY, Mode3d.LINE_EDITOR, Mode3d.MASK_EDITOR, Mode3d.EXPOSURE_FIX, Mode3d.ERASER -> {}
            else -> ConfiguratorController.getOptions().onReport(
                ErrorReport.silent(
                    IllegalStateException("Unknown 3D  mode")
                ).report
            )
        }

        return buttons
    }

    /**
     * Returns the keys for the end-actions menu, making the same per-mode cart and project choices
     * as the left side. Editor modes return an empty list, which addMenu turns into no menu at
     * all.
     */
    private fun buildEndActionButtons(context: Context, mode: Mode3d): MutableList<ButtonKey> {

        val buttons: MutableList<ButtonKey> = Lists.newArrayList<ButtonKey>()
        val cameraMode = mode
        when (cameraMode) {
            Mode3d.AR -> {
                addIfEnabled(
                    context, null, null, buttons, ButtonKey.CART, null,
                    ConfiguratorFlagResource()
                )
                addProjectButtons(context, null, null, buttons)
            }

            Mode3d.FREEZE -> {
                addIfEnabled(
                    context, null, null, buttons, ButtonKey.CART, null,
                    ConfiguratorFlagResource()
                )
                addIfEnabled(
                    context, null, null, buttons, defaultButtonKey(), ButtonKey.PROJECT_EDIT,
                    ConfiguratorFlagResourceL()
                )
            }

            Mode3d.FREEZE_PRECOMPUTED, Mode3d.FREEZE_WHITE_PAGE -> {
                addIfEnabled(
                    context, null, null, buttons, ButtonKey.CART, null,
                    ConfiguratorFlagResource()
                )
                addIfEnabled(
                    context, null, null, buttons, ButtonKey.PROJECT_CREATE_ROOM, ButtonKey.PROJECT_EDIT,
                    UserCapturesEnabledResource()
                )
            }

            Mode3d.VIEWER -> {
                addIfEnabled(
                    context, null, null, buttons, ButtonKey.CART, null,
                    ConfiguratorFlagResource()
                )
                addIfEnabled(
                    context, null, null, buttons, ButtonKey.PROJECT_CREATE_ROOM, ButtonKey.PROJECT_EDIT,
                    UserCapturesEnabledResource()
                )
            }

            Mode3d.WHITEPAGE_CAMERA, Mode3d.WHITEPAGE_EDITOR, Mode3d.VERTICALITY, Mode3d.LINE_EDITOR, Mode3d.MASK_EDITOR, Mode3d.EXPOSURE_FIX, Mode3d.ERASER -> {}

            else -> ConfiguratorController.getOptions().onReport(
                ErrorReport.silent(
                    IllegalStateException("Unknown 3D  mode")
                ).report
            )
        }

        return buttons
    }

    /**
     * Adds at most one project button: PROJECT_CREATE_CAPTURE when user captures are enabled,
     * otherwise PROJECT_CREATE_ROOM when projects are displayed. Both are grouped under
     * PROJECT_EDIT when inflated.
     */
    private fun addProjectButtons(
        context: Context,
        layout: TalrerelButtonLayout?,
        groups: MutableList<MenuItemGroup>?,
        keys: MutableList<ButtonKey>?,
    ): Boolean {
        if (!addIfEnabled(
                context, layout, groups, keys, ButtonKey.PROJECT_CREATE_CAPTURE, ButtonKey.PROJECT_EDIT,
                UserCapturesEnabledResource()
            )
        ) {
            return addIfEnabled(
                context, layout, groups, keys, ButtonKey.PROJECT_CREATE_ROOM, ButtonKey.PROJECT_EDIT,
                ConfiguratorFlagResourceM()
            )
        }
        return false
    }

    /**
     * Serves both building paths. With a layout and a group list, the button is inflated as a
     * group; with a key list, the key is appended; if all three are given, both happen. The return
     * value is the predicate's result, even when neither output was supplied. groupKey only
     * affects the inflated group.
     */
    private fun addIfEnabled(
        context: Context,
        layout: TalrerelButtonLayout?,
        groups: MutableList<MenuItemGroup>?,
        keys: MutableList<ButtonKey>?,
        key: ButtonKey,
        groupKey: ButtonKey?,
        isEnabled: (Resources) -> Boolean,
    ): Boolean {
        val resources = context.resources
        if (isEnabled(resources)) {
            if (layout != null && groups != null) {
                addButton(layout, groups, key, groupKey)
            }
            keys?.add(key)
            return true
        }
        return false
    }

    /**
     * The layout is forced non-null, so passing null throws. Each call creates a single-button
     * group keyed by groupKey, or by the button's own key when groupKey is null.
     */
    private fun addButton(
        layout: TalrerelButtonLayout?,
        groups: MutableList<MenuItemGroup>,
        key: ButtonKey,
        groupKey: ButtonKey?,
    ) {
        val instance = inflateButton(key, layout!!)
        groups.add(MenuItemGroup(groupKey ?: key, instance))
    }

    /**
     * Builds one menu. The menu key picks which items are offered, and items whose key already has
     * an inactive ButtonInstance are dropped. One remaining item is added as a plain button;
     * several become a group made of the key's button and the opened key's button plus one child
     * per item; none adds nothing. Any other menu key throws IllegalArgumentException.
     */
    private fun addMenu(
        layout: TalrerelButtonLayout,
        groups: MutableList<MenuItemGroup>,
        mode: Mode3d,
        key: ButtonKey,
        openedKey: ButtonKey,
    ) {
        val context = layout.context
        val items: MutableList<ButtonKey> = when (key) {
            ButtonKey.CAMERA_MODES -> {
                // Both camera entries need the configurator switch option. White page also needs
                // its own resource, and AR needs AR among the modes Preferences allows.
                val configuratorSwitch = context.resources.getBoolean(R.bool.enable_configurator_switch)
                val hasWhitepage = configuratorSwitch && context.resources.getBoolean(R.bool.enable_whitepage)
                val hasAr = configuratorSwitch && Preferences.getAvailableModes(context).contains(Mode3d.AR)
                val camButtons: MutableList<ButtonKey> = Lists.newArrayList<ButtonKey>()
                if (hasAr) {
                    if (hasWhitepage) {
                        // The label change is a write to a shared enum constant. It lasts for the
                        // rest of the process, applies to every later inflation of that key, and
                        // nothing here reverts it when only one item is offered later.
                        ButtonKey.SWITCH_AR.buttonText = R.string.marker
                    }
                    camButtons.add(ButtonKey.SWITCH_AR)
                }
                if (hasWhitepage) {
                    if (hasAr) {
                        ButtonKey.WHITEPAGE_OPEN_CAMERA.buttonText = R.string.whitepage
                    }
                    camButtons.add(ButtonKey.WHITEPAGE_OPEN_CAMERA)
                }
                camButtons
            }

            ButtonKey.MENU_CONFIGURATOR -> {
                val configuratorButtons: MutableList<ButtonKey> = Lists.newArrayList<ButtonKey>()
                when (mode) {
                    Mode3d.AR, Mode3d.VIEWER, Mode3d.FREEZE, Mode3d.FREEZE_WHITE_PAGE, Mode3d.FREEZE_PRECOMPUTED -> {
                        if (DataLayer.version().isPoicDisplayed()) {
                            configuratorButtons.add(ButtonKey.POIC)
                        }
                        DataLayer.version()
                        if (ModelConfiguration.enableThemeButton) {
                            configuratorButtons.add(ButtonKey.THEMES)
                        }
                    }

                    Mode3d.ERASER, Mode3d.EXPOSURE_FIX, Mode3d.LINE_EDITOR, Mode3d.MASK_EDITOR, Mode3d.VERTICALITY, Mode3d.WHITEPAGE_CAMERA, Mode3d.WHITEPAGE_EDITOR -> {}
                    else -> ConfiguratorController.getOptions().onReport(
                        ErrorReport.silent(
                            IllegalStateException("Unknown 3D  mode")
                        ).report
                    )
                }
                configuratorButtons
            }

            ButtonKey.MENU_END_ACTIONS -> {
                // With merged submenus, the end-actions menu is empty, so addMenu adds nothing for
                // it, and its buttons appear at the start of the general menu instead.
                if (context.resources.getBoolean(R.bool.configurator_project_merge_submenus)) {
                    ArrayList<ButtonKey>()
                } else {
                    buildEndActionButtons(context, mode)
                }
            }

            ButtonKey.MENU_GENERAL -> {
                if (context.resources.getBoolean(R.bool.configurator_project_merge_submenus)) {
                    // End actions come first, followed by the general buttons, in one list.
                    val merged = buildEndActionButtons(context, mode)
                    merged.addAll(buildGeneralButtons(context, mode))
                    merged
                } else {
                    buildGeneralButtons(context, mode)
                }
            }

            else -> throw IllegalArgumentException("Unsupported menu : $key")
        }

        // Drop the buttons that are already known and not available.
        val iterator = items.iterator()
        // Only keys that were inflated before can be dropped; a key that was never inflated is
        // always kept.
        while (iterator.hasNext()) {
            val button = iterator.next()
            if (buttons.containsKey(button)) {
                val existing = buttons[button]!!
                if (!existing.isActive()) {
                    iterator.remove()
                }
            }
        }

        // A single item is added as a plain button with no menu, grouped under its own key.
        // Example: with AR available but white page off, the camera-modes menu becomes a single
        // SWITCH_AR button.
        if (items.size == 1) {
            addButton(layout, groups, items[0], null)
            return
        }
        if (items.size > 1) {
            // The menu itself takes two inflations, the menu key's button and the opened key's
            // button, followed by one child per remaining item in list order.
            val group = MenuItemGroup(key, inflateButton(key, layout), inflateButton(openedKey, layout))
            for (item in items) {
                group.addChild(inflateButton(item, layout))
            }
            groups.add(group)
        }
    }

    /**
     * Checks LEFT, TOP, RIGHT and BOTTOM in that order and returns the first layout holding a row
     * for the key, or null if none does. A key present on two sides resolves to the first side
     * checked.
     */
    fun findLayoutOf(
        container: TalrerelButtonContainer,
        key: ButtonKey?,
    ): TalrerelButtonLayout? {
        if (container.findLayout(TalrerelButtonLayout.Position.LEFT).hasRow(key)) return container.findLayout(
            TalrerelButtonLayout.Position.LEFT
        )
        if (container.findLayout(TalrerelButtonLayout.Position.TOP).hasRow(key)) return container.findLayout(
            TalrerelButtonLayout.Position.TOP
        )
        if (container.findLayout(TalrerelButtonLayout.Position.RIGHT).hasRow(key)) return container.findLayout(
            TalrerelButtonLayout.Position.RIGHT
        )
        if (container.findLayout(TalrerelButtonLayout.Position.BOTTOM).hasRow(key)) return container.findLayout(
            TalrerelButtonLayout.Position.BOTTOM
        )
        return null
    }

    /**
     * Maps each style to the layout resource that inflateButton inflates. inflateButton uses a
     * when over the style as an expression, which must be exhaustive, so adding a style requires a
     * branch there too.
     */
    internal enum class ButtonStyle(internal val layoutId: Int) {
        BASIC(R.layout.fragment_visualization_controls_basic),
        BASIC_COUNT(R.layout.fragment_visualization_controls_count),

        ICON(R.layout.fragment_visualization_controls_icon),
        ICON_EMPHASIS(R.layout.fragment_visualization_controls_icon_emphasis),

        ROUND_BIG_ICON(R.layout.fragment_visualization_controls_round),
        ROUND_COUNTER(R.layout.fragment_visualization_controls_round_counter),
        TRACKING_BUTTON(R.layout.fragment_visualization_controls_trackingbutton);
    }

    /**
     * Static description of each button. buttonText and isActivated are vars that addMenu and
     * buildGeneralButtons change at runtime, and because enum constants are singletons those
     * changes are visible to every ButtonManager. A tint override of -1 means none. The trailing
     * constructor arguments are positional: drawable tint, background tint, then defaultState.
     */
    enum class ButtonKey(
        internal val type: ButtonStyle,
        internal var buttonText: Int,
        internal val buttonIcon: Int,
        internal val buttonInput: ActionListener.Action?,
        internal val drawableTintOverride: Int = -1,
        internal val backgroundTintOverride: Int = -1,
        internal val defaultState: Boolean = true,
        var isActivated: Boolean = false,
    ) {

        ADD_FURNITURE(ButtonStyle.ICON, R.string.products, R.drawable.ic_add, ActionListener.Action.ADD_FURNITURE),
        BOOKMARKS(ButtonStyle.ICON, R.string.bookmarks, R.drawable.ic_bookmarks_toggle, ActionListener.Action.BOOKMARKS),
        CART(ButtonStyle.ICON_EMPHASIS, R.string.cart, R.drawable.ic_cart, ActionListener.Action.CART),
        CAPTURE_EDIT(ButtonStyle.ICON, R.string.edit, R.drawable.ic_edit, ActionListener.Action.EDIT_CAPTURE),
        DATASHEET(ButtonStyle.ICON, R.string.datasheet, R.drawable.ic_datasheet, ActionListener.Action.DATASHEET),
        DIRECT_SEND(
            ButtonStyle.ICON_EMPHASIS, R.string.send_from_3D, R.drawable.ic_send,
            ActionListener.Action.DIRECT_SEND
        ),

        DRAWING_CLEAR(ButtonStyle.ICON, R.string.delete, R.drawable.ic_delete, ActionListener.Action.DRAWING_CLEAR),
        DRAWING_VALIDATE(ButtonStyle.ICON, android.R.string.ok, R.drawable.ic_save, ActionListener.Action.DRAWING_VALIDATE),
        DRAWING_REDO(ButtonStyle.ICON, R.string.redo, R.drawable.ic_redo, ActionListener.Action.DRAWING_REDO),
        DRAWING_UNDO(ButtonStyle.ICON, android.R.string.cancel, R.drawable.ic_undo, ActionListener.Action.DRAWING_UNDO),

        ERASER_CORRECTION_APPLY(ButtonStyle.ICON, R.string.erase, R.drawable.ic_eraser, ActionListener.Action.ERASER_FIX_APPLY),
        ERASER_CORRECTION_CANCEL(ButtonStyle.ICON, android.R.string.cancel, R.drawable.ic_delete, ActionListener.Action.ERASER_FIX_CANCEL),
        ERASER_CORRECTION_RESET(ButtonStyle.ICON, R.string.reset, R.drawable.ic_track, ActionListener.Action.ERASER_FIX_RESET),
        ERASER_CORRECTION_VALIDATE(ButtonStyle.ICON, R.string.save, R.drawable.ic_save, ActionListener.Action.ERASER_FIX_VALIDATE),

        EXPOSURE_CORRECTION_APPLY(ButtonStyle.ICON, R.string.backlight, R.drawable.ic_exposure, ActionListener.Action.EXPOSURE_FIX_APPLY),
        EXPOSURE_CORRECTION_CANCEL(ButtonStyle.ICON, android.R.string.cancel, R.drawable.ic_delete, ActionListener.Action.EXPOSURE_FIX_CANCEL),
        EXPOSURE_CORRECTION_RESET(ButtonStyle.ICON, R.string.reset, R.drawable.ic_track, ActionListener.Action.EXPOSURE_FIX_RESET),
        EXPOSURE_CORRECTION_VALIDATE(ButtonStyle.ICON, R.string.save, R.drawable.ic_save, ActionListener.Action.EXPOSURE_FIX_VALIDATE),

        LINE_EDITOR_CLEAR(ButtonStyle.ICON, R.string.delete, R.drawable.ic_delete, ActionListener.Action.LINE_EDITOR_CLEAR),
        LINE_EDITOR_VALIDATE_RESULT(
            ButtonStyle.ICON, android.R.string.ok, R.drawable.ic_save,
            ActionListener.Action.LINE_EDITOR_VALIDATE_RESULT
        ),

        MENU_CONFIGURATOR(ButtonStyle.ICON, R.string.configure, R.drawable.ic_top_tiny, ActionListener.Action.MENU_CONFIGURATOR),
        MENU_CONFIGURATOR_OPENED(ButtonStyle.ICON, R.string.configure, R.drawable.ic_bottom_tiny, ActionListener.Action.MENU_CONFIGURATOR),
        MENU_END_ACTIONS(ButtonStyle.ICON, R.string.finish, R.drawable.ic_top_tiny, ActionListener.Action.MENU_END_ACTIONS),
        MENU_END_ACTIONS_OPENED(
            ButtonStyle.ICON, R.string.finish, R.drawable.ic_bottom_tiny,
            ActionListener.Action.MENU_END_ACTIONS
        ),
        MENU_GENERAL(ButtonStyle.ICON, R.string.actions, R.drawable.ic_tools, ActionListener.Action.MENU_GENERAL),
        MENU_GENERAL_OPENED(ButtonStyle.ICON, R.string.actions, R.drawable.ic_close, ActionListener.Action.MENU_GENERAL),
        /**
         * Overrides only the icon tint; the -1 keeps the layout's background tint.
         */
        MULTI_SELECTION(
            ButtonStyle.ICON, R.string.multi_selection_two_lines, R.drawable.ic_multiselection_toggle,
            ActionListener.Action.PROJECT_TOP_MULTISELECTION, R.color.icons_tint_darker_nothing, -1, true
        ),
        POIC(
            ButtonStyle.ICON, R.string.customize, R.drawable.ic_config_accessories,
            ActionListener.Action.POIC, R.color.icons_tint_darker_no_pressed, -1, true
        ),
        POII(
            ButtonStyle.ICON, R.string.info, R.drawable.ic_poii, ActionListener.Action.POII,
            R.color.icons_tint_darker_no_pressed, -1, true
        ),

        SCREENSHOTATOR_TOOLS(
            ButtonStyle.ICON, R.string.tools, R.drawable.ic_edit,
            ActionListener.Action.SCREENSHOTATOR_TOOLS_OPENING
        ),

        PRICE_TOGGLE(
            ButtonStyle.ICON, R.string.prices, R.drawable.ic_price_toggle,
            ActionListener.Action.PRICE_TOGGLE, R.color.icons_tint_darker_nothing, -1, true
        ),
        PROJECT_CREATE_CAPTURE(
            ButtonStyle.ICON, R.string.projects, R.drawable.ic_action_pause,
            ActionListener.Action.PROJECT_CREATE, R.color.icons_tint_themable_neutral,
            R.color.buttons_themable_neutral_background, true
        ),
        PROJECT_CREATE_ROOM(
            ButtonStyle.ICON, R.string.projects, R.drawable.ic_action_save,
            ActionListener.Action.PROJECT_CREATE, -1, -1, true
        ),
        PROJECT_EDIT(
            ButtonStyle.ICON, R.string.projects, R.drawable.ic_action_edit,
            ActionListener.Action.PROJECT_EDIT, -1, -1, true
        ),
        PROJECT_SAVE(ButtonStyle.ICON, R.string.save, R.drawable.ic_action_save, ActionListener.Action.PROJECT_SAVE, -1, -1, true),
        REMOVE_FURNITURE(
            ButtonStyle.ICON, R.string.delete, R.drawable.ic_action_remove,
            ActionListener.Action.REMOVE_FURNITURE, R.color.icons_tint_cancel,
            R.color.buttons_background_cancel, true
        ),
        REPLACE_FURNITURE(
            ButtonStyle.ICON, R.string.replace, R.drawable.ic_action_replace,
            ActionListener.Action.REPLACE_FURNITURE, R.color.icons_tint_themable_neutral,
            R.color.buttons_themable_neutral_background, true
        ),

        RESET(ButtonStyle.ICON, R.string.front_view, R.drawable.ic_track, ActionListener.Action.RESET),
        RESET_AR(ButtonStyle.TRACKING_BUTTON, R.string.reset_camera, R.drawable.ic_track, ActionListener.Action.RESET),

        /**
         * The only BASIC entry; its icon id 0 leaves the text without a drawable.
         */
        SETTINGS(ButtonStyle.BASIC, R.string.settings, 0, ActionListener.Action.SETTINGS),

        CAMERA_MODES(ButtonStyle.ICON, R.string.see_at_home, R.drawable.ic_switch_cam, ActionListener.Action.CAMERA_MODES),
        CAMERA_MODES_OPENED(ButtonStyle.ICON, R.string.see_at_home, R.drawable.ic_previous_item, ActionListener.Action.CAMERA_MODES),

        SWITCH_360(ButtonStyle.ICON, R.string.switch_to_3D, R.drawable.ic_switch_360, ActionListener.Action.SWITCH_3D),
        /**
         * Shares SWITCH_3D with SWITCH_360, and addMenu may rewrite its label when white page is
         * also offered.
         */
        SWITCH_AR(ButtonStyle.ICON, R.string.see_at_home, R.drawable.ic_switch_cam, ActionListener.Action.SWITCH_3D),

        THEMES(ButtonStyle.ICON, R.string.shades, R.drawable.ic_config_shades, ActionListener.Action.THEMES),

        PHOTO(ButtonStyle.ICON, R.string.picture, R.drawable.ic_photo, ActionListener.Action.PHOTO),

        VERTICALITY_VALIDATE(ButtonStyle.ICON, android.R.string.ok, R.drawable.ic_save, ActionListener.Action.VERTICALITY_VALIDATE),

        WEB(ButtonStyle.ICON, R.string.website, R.drawable.ic_web, ActionListener.Action.WEB),

        WHITEPAGE_OPEN_CAMERA(
            ButtonStyle.ICON, R.string.see_at_home, R.drawable.ic_whitepage,
            ActionListener.Action.WHITEPAGE_OPEN_CAMERA
        ),
        /**
         * buttonText -1 is never looked up, because ROUND_BIG_ICON has no label view.
         */
        WHITEPAGE_TAKE_PHOTO(
            ButtonStyle.ROUND_BIG_ICON, -1, R.drawable.ic_photo,
            ActionListener.Action.WHITEPAGE_TAKE_PHOTO, -1, R.color.buttons_background_opaque, true
        ),
        WHITEPAGE_CANCEL(
            ButtonStyle.ICON, android.R.string.cancel, R.drawable.ic_action_close,
            ActionListener.Action.WHITEPAGE_CANCEL, R.color.button_cancel_stronger_top_color,
            R.color.buttons_background_cancel_stronger, true
        );

        /**
         * Writes the same property that the isActivated setter writes.
         */
        fun setIsActivated(isActivated: Boolean) {
            this.isActivated = isActivated
        }
    }

    companion object {
        /**
         * Forwards the container and mode to configureLayouts. AnimationEndListener calls it when
         * the layout animation ends.
         */
        fun configureContainer(
            manager: ButtonManager,
            buttons: TalrerelButtonContainer,
            mode: Mode3d,
        ) {
            configureLayouts(buttons, mode)
        }

        /**
         * Each side that exists is emptied and given its distribution and expand policy; a missing
         * side is skipped. Left and right are end-aligned, except right, which is spread evenly in
         * WHITEPAGE_CAMERA, and both stretch only in MASK_EDITOR. Top and bottom are always even
         * and classic.
         */
        fun configureLayouts(
            containers: TalrerelButtonContainer,
            camera: Mode3d,
        ) {
            val left =
                containers.findLayout(TalrerelButtonLayout.Position.LEFT)
            val right =
                containers.findLayout(TalrerelButtonLayout.Position.RIGHT)
            val top =
                containers.findLayout(TalrerelButtonLayout.Position.TOP)
            val bottom =
                containers.findLayout(TalrerelButtonLayout.Position.BOTTOM)
            if (left != null) {
                left.removeAllViews()
                left.setRepartition(TalrerelButtonLayout.Repartition.END)
                left.setExpandPolicy(
                    if (camera != Mode3d.MASK_EDITOR) TalrerelButtonLayout.ExpandPolicy.CLASSIC else TalrerelButtonLayout.ExpandPolicy.STRECH
                )
            }
            if (right != null) {
                right.removeAllViews()
                if (camera == Mode3d.WHITEPAGE_CAMERA) {
                    right.setRepartition(TalrerelButtonLayout.Repartition.EVEN)
                } else {
                    right.setRepartition(TalrerelButtonLayout.Repartition.END)
                }
                right.setExpandPolicy(
                    if (camera != Mode3d.MASK_EDITOR) TalrerelButtonLayout.ExpandPolicy.CLASSIC else TalrerelButtonLayout.ExpandPolicy.STRECH
                )
            }
            if (top != null) {
                top.removeAllViews()
                top.setRepartition(TalrerelButtonLayout.Repartition.EVEN)
                top.setExpandPolicy(TalrerelButtonLayout.ExpandPolicy.CLASSIC)
            }
            if (bottom != null) {
                bottom.removeAllViews()
                bottom.setRepartition(TalrerelButtonLayout.Repartition.EVEN)
                bottom.setExpandPolicy(TalrerelButtonLayout.ExpandPolicy.CLASSIC)
            }
        }

        /**
         * Queues one fade per direct child, from its current alpha to 0. Grandchildren are not
         * animated, nothing is started here, and a null group adds nothing. The range 0..<count is
         * half-open, covering indices 0 to count minus 1.
         */
        fun fadeOutChildren(
            animators: MutableCollection<Animator>,
            group: ViewGroup?,
        ) {
            if (group == null) return

            for (i in 0..<group.getChildCount()) {
                val child = group.getChildAt(i)
                animators.add(
                    ObjectAnimator.ofFloat(
                        child,
                        "alpha",
                        child.getAlpha(),
                        0f
                    )
                )
            }
        }

        /**
         * Takes the mode from the scene controller, not from a parameter, builds all four sides
         * through the manager and plays every fade together. Rows are appended with addRow and
         * nothing here removes earlier rows; configureLayouts is what empties the layouts.
         */
        fun animateLayouts(
            manager: ButtonManager,
            containers: TalrerelButtonContainer,
            animate: Boolean,
        ) {
            val set = AnimatorSet()
            val animations = ArrayList<Animator>()

            val mode = ConfiguratorController.getPriceService().getSceneController().mode

            val left = containers.findLayout(TalrerelButtonLayout.Position.LEFT)
            val right =
                containers.findLayout(TalrerelButtonLayout.Position.RIGHT)
            val top = containers.findLayout(TalrerelButtonLayout.Position.TOP)
            val bottom =
                containers.findLayout(TalrerelButtonLayout.Position.BOTTOM)

            manager.collectGroupAnimations(animations, left, manager.buildLeftGroups(left, mode, animate))
            manager.collectGroupAnimations(animations, right, manager.buildRightGroups(right, mode, animate))
            manager.collectGroupAnimations(animations, top, manager.buildTopGroups(mode))
            manager.collectGroupAnimations(animations, bottom, manager.buildBottomGroups(bottom, mode, animate))

            // The set's duration overrides each child animator's, so every fade lasts 200 ms.
            set.setDuration(200)
            set.playTogether(animations)
            set.start()
        }

        /**
         * Returns PROJECT_EDIT when automatic project saving is enabled and PROJECT_SAVE
         * otherwise; the version() result is discarded.
         */
        @JvmStatic
        fun defaultButtonKey(): ButtonKey {
            DataLayer.version()
            if (ModelConfiguration.enableAutomaticProjectSaving) {
                return ButtonKey.PROJECT_EDIT
            }

            return ButtonKey.PROJECT_SAVE
        }

        /**
         * Forwards the help target and the view creator to the container's show.
         */
        fun addButtonView(
            containers: TalrerelButtonContainer,
            target: TalrerelButtonContainer.HelpConfig,
            viewCreation: Consumer<View>,
        ) {
            containers.show(target, viewCreation)
        }

        fun clearContainer(containers: TalrerelButtonContainer) {
            containers.hide()
        }

        /**
         * Moves each side off screen by its measured size relative to its parent, over 200 ms with
         * deceleration. Left moves by minus its width, right by plus its width, top by minus its
         * height and bottom by plus its height. The translations are relative, so a second call
         * before applyLayoutAnimation pushes the sides further out.
         */
        fun slideOutLayouts(containers: TalrerelButtonContainer) {
            val left =
                containers.findLayout(TalrerelButtonLayout.Position.LEFT)
            val right =
                containers.findLayout(TalrerelButtonLayout.Position.RIGHT)
            val top = containers.findLayout(TalrerelButtonLayout.Position.TOP)
            val bottom =
                containers.findLayout(TalrerelButtonLayout.Position.BOTTOM)

            val decelerate = DecelerateInterpolator(1.4f)

            left
                .animate()
                .setInterpolator(decelerate)
                .translationXBy(
                    -ViewUtils.measureWidth(
                        left as View, (left.getParent() as View)
                    ).toFloat()
                )
                .setDuration(200)
                .start()

            right
                .animate()
                .setInterpolator(decelerate)
                .translationXBy(
                    ViewUtils.measureWidth(
                        right as View, (right.getParent() as View)
                    ).toFloat()
                )
                .setDuration(200)
                .start()

            top
                .animate()
                .setInterpolator(decelerate)
                .translationYBy(
                    -ViewUtils.measureHeight(
                        top as View, (top.getParent() as View)
                    ).toFloat()
                )
                .setDuration(200)
                .start()

            bottom
                .animate()
                .setInterpolator(decelerate)
                .translationYBy(
                    ViewUtils.measureHeight(
                        bottom as View, (bottom.getParent() as View)
                    ).toFloat()
                )
                .setDuration(200)
                .start()
        }

        /**
         * Brings every side back to zero translation. Running animations are cleared and cancelled
         * first, so a slide still in progress cannot keep moving the view. INSTANT then sets the
         * translation directly, ANIMATE eases back over 200 ms, and any other mode does nothing.
         */
        fun applyLayoutAnimation(
            containers: TalrerelButtonContainer,
            animType: ViewUtils.AnimationMode,
        ) {
            val left =
                containers.findLayout(TalrerelButtonLayout.Position.LEFT)
            val right =
                containers.findLayout(TalrerelButtonLayout.Position.RIGHT)
            val top = containers.findLayout(TalrerelButtonLayout.Position.TOP)
            val bottom =
                containers.findLayout(TalrerelButtonLayout.Position.BOTTOM)

            when (animType) {
                ViewUtils.AnimationMode.INSTANT -> {
                    left.clearAnimation()
                    left.animate().cancel()
                    left.setTranslationX(0f)

                    right.clearAnimation()
                    right.animate().cancel()
                    right.setTranslationX(0f)

                    top.clearAnimation()
                    top.animate().cancel()
                    top.setTranslationY(0f)

                    bottom.clearAnimation()
                    bottom.animate().cancel()
                    bottom.setTranslationY(0f)
                }

                ViewUtils.AnimationMode.ANIMATE -> {
                    val decelerate = DecelerateInterpolator(1.4f)

                    left.clearAnimation()
                    left.animate().cancel()
                    left.animate().setInterpolator(decelerate).translationX(0f).setDuration(200).start()

                    right.clearAnimation()
                    right.animate().cancel()
                    right.animate().setInterpolator(decelerate).translationX(0f).setDuration(200).start()

                    top.clearAnimation()
                    top.animate().cancel()
                    top.animate().setInterpolator(decelerate).translationY(0f).setDuration(200).start()

                    bottom.clearAnimation()
                    bottom.animate().cancel()
                    bottom.animate().setInterpolator(decelerate).translationY(0f).setDuration(200).start()
                }

                else -> {}
            }
        }
    }
}
