/*
 * Drives a top banner over the 3D configurator that shows a title, a total price with a legend,
 * and a recycler of recap items for the configuration being edited. onAttach binds the child
 * views, hides each section and snaps the banner to its hidden position; onDetach drops those
 * references and resets the visibility flags. updateContent reads the current project state from
 * the price service's scene controller and derives the title, price, legend and recap. It then
 * slides the whole banner in or out and updates each section through updateVisibility, which
 * compares against the stored flags so a transition runs only when a section's visibility flips.
 * Clicks on the title or the price dispatch actions back to the price service.
 */
package com.talrerel.osmose.android.activities.recap

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import com.google.common.collect.Lists
import com.talrerel.osmose.android.adapters.RecapBannerAdapter
import com.talrerel.osmose.android.adapters.RecapBannerAdapter.RecapBannerItem
import com.talrerel.osmose.android.interfaces.listeners.TopBannerListener
import com.talrerel.osmose.android.navigation.CartItem
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.ResourceUtils
import com.talrerel.osmose.android.util.ViewUtils
import com.talrerel.osmose.android.util.views.ViewComponent
import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.listener.ActionListener
import com.talrerel.osmose.core.mapping.ProjectState
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.configuration.ModelConfiguration
import com.talrerel.osmose.core.model.enums.application.Strings
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d
import com.talrerel.osmose.core.model.objects.runtime.views.TopBannerRecap
import com.transitionseverywhere.ChangeBounds
import com.transitionseverywhere.ChangeText
import com.transitionseverywhere.Fade
import com.transitionseverywhere.Transition
import com.transitionseverywhere.TransitionManager
import com.transitionseverywhere.TransitionSet

/**
 * The nullable view fields hold values only between onAttach and onDetach, which is why methods
 * that use them check isAttached or run from updateContent after its attach check.
 */
class VisualizationTopBanner : ViewComponent(), TopBannerListener {
    private var titleView: TextView? = null
    private var priceView: TextView? = null
    private var legendView: TextView? = null
    private var bannerRecycler: RecyclerView? = null

    /**
     * Last visibility applied to the title layout; updateVisibility compares against it so the
     * title transition runs only when the state changes.
     */
    private var titleVisible: Boolean = false
    private var titleLayout: View? = null

    private var priceVisible: Boolean = false
    private var priceLayout: View? = null

    /**
     * Legend kind currently shown; it starts as null, so the first updateContent with a legend
     * view always writes the legend text and colour.
     */
    private var legendType: PriceLegendType? = null

    /**
     * Last visibility applied to the recap recycler, kept in step by updateBanner.
     */
    private var bannerVisible: Boolean = false

    /**
     * Built in init from a fade out, an overshooting bounds change and a fade in; used to both
     * show and hide the price layout and the title layout.
     */
    private val priceTransition: Transition
    private val textChangeTransition: Transition
    /**
     * The fade-in and fade-out transitions are used only for the recap recycler, each lasting 200
     * ms.
     */
    private val fadeInTransition =
        Fade(
            Fade.IN
        ).setInterpolator(DecelerateInterpolator(0.5f)).setDuration(200)
    private val fadeOutTransition =
        Fade(
            Fade.OUT
        ).setInterpolator(DecelerateInterpolator(0.5f)).setDuration(200)

    init {
        priceTransition = TransitionSet().apply {
            addTransition(
                Fade(
                    Fade.OUT
                ).setInterpolator(DecelerateInterpolator(0.5f)).setDuration(200)
            )
            addTransition(
                ChangeBounds().setInterpolator(OvershootInterpolator(1f)).setDuration(300)
            )
            addTransition(
                Fade(
                    Fade.IN
                ).setInterpolator(DecelerateInterpolator(0.5f)).setDuration(200)
            )
        }

        // OUT_IN fades the old text out before fading the new text in; updateContent uses it only
        // when a title or price string actually differs.
        textChangeTransition = ChangeText().setChangeBehavior(ChangeText.CHANGE_BEHAVIOR_OUT_IN).setInterpolator(DecelerateInterpolator()).setDuration(300)
    }

    override fun onAttach(
        parent: View,
        savedInstanceState: Bundle?
    ) {
        this.titleLayout = parent.findViewById(R.id.fragment_visualization_top_title_layout)

        this.titleView = parent.findViewById(R.id.fragment_visualization_top_title)

        this.priceLayout =
            parent.findViewById(R.id.fragment_visualization_top_price_layout)

        this.priceView = parent.findViewById(R.id.fragment_visualization_top_price)

        this.legendView =
            parent.findViewById(R.id.fragment_visualization_top_price_legend)

        this.bannerRecycler =
            parent.findViewById(R.id.fragment_visualization_top_banner_recap)

        // Every section starts GONE, which matches the false flags, so the first updateContent
        // that needs a section runs its show transition.
        titleLayout!!.visibility = View.GONE
        priceLayout!!.visibility = View.GONE
        bannerRecycler!!.visibility = View.GONE

        titleLayout!!.setOnClickListener(TopLabelClickListener)
        priceLayout!!.setOnClickListener(TopPriceClickListener)

        // Deferred until ViewUtils reports the component ready, then the banner is moved to its
        // hidden position with the INSTANT mode rather than animated.
        ViewUtils.runWhenReady(this) {
            animateTopBanner(false, ViewUtils.AnimationMode.INSTANT)
        }
    }

    /**
     * The flags are reset to false so they agree with the GONE visibility set again by the next
     * onAttach.
     */
    override fun onDetach() {
        bannerRecycler = null
        titleLayout = null
        titleView = null
        priceLayout = null
        priceView = null
        legendView = null
        titleVisible = false
        priceVisible = false
        bannerVisible = false
    }

    override fun setLeftMargin(marginOffset: Int) {
        // Margins are only adjusted on phones, and only while attached. getView() has no layout
        // params to change otherwise.
        if (isAttached && !isTablet) {
            runWhenAttached {
                val layoutParams = getView().layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.leftMargin = marginOffset
                getView().requestLayout()
            }
        }
    }

    /**
     * Follows the same rule as setLeftMargin: only on phones and only while attached.
     */
    override fun setRightMargin(marginOffset: Int) {
        if (isAttached && !isTablet) {
            runWhenAttached {
                val layoutParams = getView().layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.rightMargin = marginOffset
                getView().requestLayout()
            }
        }
    }

    /**
     * Slides the whole banner in without changing the content or visibility of its sections.
     */
    fun show() {
        animateTopBanner(true, ViewUtils.AnimationMode.ANIMATE)
    }

    fun hide() {
        animateTopBanner(false, ViewUtils.AnimationMode.ANIMATE)
    }

    /**
     * Hiding always uses TO_THE_TOP. When showing, the direction comes from the scene mode, and
     * any mode not listed here makes the call throw IllegalStateException.
     */
    private fun animateTopBanner(shown: Boolean, animationMode: ViewUtils.AnimationMode) {
        // The banner slides in from the side only in the 3D modes that display the scene itself
        val type =
            if (shown) {
                when (ConfiguratorController.getPriceService().getSceneController().mode) {
                    Mode3d.VERTICALITY,
                    Mode3d.ERASER,
                    Mode3d.WHITEPAGE_EDITOR,
                    Mode3d.WHITEPAGE_CAMERA,
                    Mode3d.EXPOSURE_FIX,
                    Mode3d.MASK_EDITOR,
                    Mode3d.LINE_EDITOR -> ViewUtils.AnimationType.TO_THE_TOP

                    Mode3d.VIEWER, Mode3d.AR -> ViewUtils.AnimationType.FROM_SIDE_VERTICAL

                    Mode3d.FREEZE, Mode3d.FREEZE_PRECOMPUTED, Mode3d.FREEZE_WHITE_PAGE -> ViewUtils.AnimationType.FROM_SIDE_VERTICAL

                    else -> throw IllegalStateException("Unknown 3D  mode" + ConfiguratorController.getPriceService().getSceneController().mode)
                }
            } else {
                ViewUtils.AnimationType.TO_THE_TOP
            }

        // Animates the component's root view, so the title, price and recap move together.
        ViewUtils.AnimationBuilder.create(getView(), type)
            .setMode(animationMode)
            .setInterpolator(DecelerateInterpolator(1.4f))
            .start()
    }

    /**
     * Returns early when detached because the view fields would be null. The banner is slid first,
     * then the legend, recap, price and title are updated in that order.
     */
    fun updateContent(adapter: RecapBannerAdapter) {
        if (!isAttached) {
            return
        }

        val controller = ConfiguratorController.getPriceService()
        val projectState = controller.getSceneController().currentChange
        val project = projectState.project
        val selectedConfigurations = projectState.selectedIds

        // True only when the feature flag is on and the selected or only configuration has at
        // least one accessory or shade; this value decides both recap visibility and whether a
        // TopBannerRecap is built.
        val editedConfig = if (ModelConfiguration.enableConfiguratorBannerRecap) {
            projectState.selectedOrSingleConfiguration().let {
                it.isPresent &&
                    (it.get().accessories().isNotEmpty() || it.get().shades().isNotEmpty())
            }
        } else {
            false
        }

        // An empty selection is passed on as null, both here and to the total price call below.
        val priceVisible = project.displayPrice(selectedConfigurations.ifEmpty { null })
        // The project name is used only when the project is persisted, has a non-empty name and
        // nothing is selected. Otherwise the single selected or only configuration gives its
        // furniture name, with a blank name becoming empty. Three selected ids give "3 " plus the
        // translated multiple-selection text. With no selection, the translated N-products format
        // is filled with the count of basic configurations.
        val titleToDisplay =
            if (projectState.isPersisted && project.name().isNotEmpty() && !projectState.selectedIds.isNotEmpty()) {
                project.name()
            } else {
                val configurationIfSingle = projectState.selectedOrSingleConfiguration()
                if (configurationIfSingle.isPresent) {
                    val name = configurationIfSingle.get().furniture().name()
                    if (name.isNullOrBlank()) "" else name!!
                } else {
                    if (projectState.selectedIds.isNotEmpty()) {
                        val sb = StringBuilder(50)
                        sb
                            .append(projectState.selectedIds.size)
                            .append(" ")
                            .append(Model.instance().text(Strings.CONFIGURATOR_SELECTION_MULTIPLE))
                        sb.toString()
                    } else {
                        val nProductsTranslatedString = Model.instance().text(Strings.CONFIGURATOR_N_PRODUCTS)
                        String.format(nProductsTranslatedString, project.basicConfigurations().size)
                    }
                }
            }

        // The legend can keep the banner shown by itself, but only on tablets whose
        // multi-selection state is not HIDDEN.
        val showLegend = isTablet && projectState.multiSelectionState != ProjectState.MultiSelectionState.HIDDEN
        // The banner shows if any of the four parts has something to display; when all are empty
        // it slides to the top.
        animateTopBanner(editedConfig || priceVisible || titleToDisplay.isNotBlank() || showLegend, ViewUtils.AnimationMode.ANIMATE)

        // The legend kind depends only on whether the project has a configuration with variants.
        val newLegendType =
            if (project.hasConfigurationWithVariants()) {
                PriceLegendType.INDICATIVE_PRICE_VARIANTS
            } else {
                PriceLegendType.INDICATIVE_PRICE_SIMPLE
            }

        // Text and colour are rewritten only when the kind changes, and this step is skipped while
        // legendView is null.
        if (legendView != null && newLegendType != legendType) {
            val pair = when (newLegendType) {
                PriceLegendType.INDICATIVE_PRICE_SIMPLE ->
                    Pair(
                        R.string.indicative_price,
                        R.color.tertiaryTextColor
                    )
                PriceLegendType.INDICATIVE_PRICE_VARIANTS ->
                    Pair(R.string.indicative_price_variants, R.color.red_400)
                else -> throw IllegalArgumentException("Unsupported legend type : " + newLegendType.name)
            }
            legendView!!.setText(pair.first)
            legendView!!.setTextColor(ResourceUtils.getColorCompat(legendView!!.context, pair.second))
            legendType = newLegendType
        }

        // The get() call is reached only when editedConfig is true, and computing editedConfig
        // already checked isPresent.
        val recap =
            if (editedConfig) TopBannerRecap(
                projectState.selectedOrSingleConfiguration().get(),
                project,
                DataLayer.shadeCategories().getBannerCategories(),
                ConfiguratorController.getPriceService().getSceneController().shadeCategory
            )
            else null
        updateBanner(editedConfig, recap, adapter)
        val priceAsString =
            if (priceVisible) {
                project.getTotalPriceAsStringWithMoneySymbol(
                    selectedConfigurations.ifEmpty { null }
                )
            } else {
                ""
            }

        // The lambda runs whenever the price should be visible, both when it appears and when it
        // stays shown. It swaps the text with the out-in transition only if the string differs, so
        // an unchanged price does not animate.
        this.priceVisible =
            updateVisibility(
                this.priceVisible, priceVisible, priceLayout!!, priceTransition, priceTransition
            ) {
                val correctText = priceView!!.text == priceAsString

                if (!correctText) {
                    val parent = priceView!!.parent as ViewGroup
                    TransitionManager.beginDelayedTransition(parent, textChangeTransition)
                    priceView!!.text = priceAsString
                }
            }

        // The title is visible exactly when the chosen text is not blank, so an empty furniture
        // name hides the title layout.
        val titleVisible = titleToDisplay.isNotBlank()

        this.titleVisible =
            updateVisibility(
                this.titleVisible, titleVisible, titleLayout!!, priceTransition, priceTransition
            ) {
                val correctText = titleView!!.text == titleToDisplay

                if (!correctText) {
                    val parent = titleView!!.parent as ViewGroup
                    TransitionManager.beginDelayedTransition(parent, textChangeTransition)
                    titleView!!.text = titleToDisplay
                }
            }
    }

    // Runs the show or hide transition only when the visibility changes; onChange is told whether it changed
    private fun updateVisibility(
        visible: Boolean,
        shouldBeVisible: Boolean,
        view: View,
        showTransition: Transition?,
        hideTransition: Transition?,
        onChange: ((hasChanged: Boolean) -> Unit)? = null
    ): Boolean {
        // For example, visible=false and shouldBeVisible=true calls onChange(true) before the show
        // transition starts, so the new text is in place as the layout appears. With visible=true
        // and shouldBeVisible=false, only the hide transition runs and onChange is not called.
        if (visible == shouldBeVisible) {
            if (shouldBeVisible) {
                onChange?.invoke(false)
            }
        } else {
            if (shouldBeVisible) {
                onChange?.invoke(true)
            }

            ViewUtils.setVisibleWithTransition(
                view,
                shouldBeVisible,
                if (shouldBeVisible) showTransition else hideTransition
            )
        }
        // The target state is returned so callers can store it straight into their flag.
        return shouldBeVisible
    }

    private fun updateBanner(
        visible: Boolean,
        recap: TopBannerRecap?,
        recapAdapter: RecapBannerAdapter
    ) {
        bannerVisible =
            updateVisibility(
                bannerVisible, visible, bannerRecycler!!, fadeInTransition, fadeOutTransition
            )

        // A null recap clears the adapter while the recycler is being hidden.
        if (recap == null) {
            recapAdapter.setItems(emptyList())
        } else {
            val items = Lists.newArrayList<RecapBannerItem>()
            // Each cart item built from the recap becomes one adapter item, in the order the cart
            // returns them.
            for (cartItem in CartItem.buildCartFromRecap(recap)) {
                val item = recapAdapter.RecapBannerItem(cartItem)
                items.add(item)
            }
            recapAdapter.setItems(items)
        }
    }

    /**
     * Legend kinds; updateContent maps each one to a string resource and a colour resource.
     */
    enum class PriceLegendType {
        INDICATIVE_PRICE_SIMPLE,
        INDICATIVE_PRICE_VARIANTS
    }

    /**
     * The listeners are stateless singletons shared by every banner instance; each one only
     * dispatches a fixed action to the price service.
     */
    private object TopLabelClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            ConfiguratorController.getPriceService().dispatch(ActionListener.Action.PROJECT_TOP_LABEL)
        }
    }
    private object TopPriceClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            ConfiguratorController.getPriceService().dispatch(ActionListener.Action.PROJECT_TOP_PRICE)
        }
    }
}
