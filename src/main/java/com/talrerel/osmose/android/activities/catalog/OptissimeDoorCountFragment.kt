/*
 * Shows a parametric step where the user picks one of three door sizes (min, medium, max) with
 * radio buttons, each labelled with its size and the resulting number of doors. The door count
 * comes from the chosen size and the current WIDTH dimension held in the catalog controller's
 * parametric state. Before validation the chosen count and width go into that state as the
 * ITEM_COUNT and ITEM_WIDTH values. After validation it loads the displayable furniture of the
 * item's category, excluding rooms, and selects the first result.
 */
package com.talrerel.osmose.android.activities.catalog

import android.os.Bundle
import android.support.v7.widget.AppCompatRadioButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import com.google.common.base.Optional
import com.talrerel.osmose.android.navigation.content.NavigationRequest
import com.talrerel.osmose.android.presentation.partchooser.ActivityType
import com.talrerel.osmose.android.presentation.partchooser.catalog.ParametricEditor
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.core.base.ErrorReport
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.loaders.FurnitureDataSource
import com.talrerel.osmose.core.model.objects.server.Category
import com.talrerel.osmose.core.model.objects.server.Furniture
import com.talrerel.osmose.core.model.objects.server.ParametricConfiguration
import java.math.BigDecimal

class OptissimeDoorCountFragment : ParametricFragment() {

    override fun getViewHolder(): ParametricViewHolder {
        return views
    }

    private val views : RadioButtonViews =
            RadioButtonViews()

    /**
     * Holds the radio group and its three buttons; fields are set on attach and cleared on detach.
     */
    private class RadioButtonViews : ParametricFragment.ParametricViewHolder() {

        var radioGroup: RadioGroup? = null
        var minButton: AppCompatRadioButton? = null
        var mediumButton: AppCompatRadioButton? = null
        var maxButton: AppCompatRadioButton? = null

        override fun onAttach(parent : View, savedInstanceState : Bundle?) {
            super.onAttach(parent, savedInstanceState)

            radioGroup = parent.findViewById(R.id.fragment_parametric_optissime_radiogroup)
            minButton = parent.findViewById(R.id.fragment_parametric_optissime_radio_min)
            mediumButton = parent.findViewById(R.id.fragment_parametric_optissime_radio_medium)
            maxButton = parent.findViewById(R.id.fragment_parametric_optissime_radio_max)
        }

        override fun onDetach() {
            super.onDetach()
            radioGroup = null
            minButton = null
            mediumButton = null
            maxButton = null
        }
    }

    /**
     * The labelling and check calls below need the button fields set by the time
     * super.onCreateView returns; a null field throws on !!.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = super.onCreateView(inflater, container, savedInstanceState)
        setButtonLabel(views.minButton!!)
        setButtonLabel(views.mediumButton!!)
        setButtonLabel(views.maxButton!!)

        // Medium is the size preselected each time the view is created.
        views.radioGroup!!.check(views.mediumButton!!.id)

        return root
    }

    /**
     * The size is shown truncated to an integer, while the door count is computed from the full
     * BigDecimal size.
     */
    private fun setButtonLabel(button: RadioButton) {
        button.text = getString(R.string.door_count_optissime_number_of_doors, numberOfDoorsFor(button),
                doorSizeFor(button).toInt())
    }

    /**
     * Throws if the WIDTH dimension is absent (Optional.get) or is not a BigDecimal.
     */
    private fun numberOfDoorsFor(button : RadioButton) : Int {
        return ParametricConfiguration.optissimeNumberOfDoorsFor(doorSizeFor(button),
                this.catalogController.parametricEditor.parametricState.getDimensionValue(ParametricEditor.ParametricState.Dimension.WIDTH)
                        .get() as BigDecimal )
    }

    /**
     * Maps each known button id to the matching size in the item's parametric configuration; any
     * other id throws, as does an absent configuration.
     */
    private fun doorSizeFor(button: RadioButton) : BigDecimal {
        return when(button.id) {
            R.id.fragment_parametric_optissime_radio_min -> {
                (this.catalogItem.parametricConfiguration.get() as ParametricConfiguration).optissimeDoorSizeMin
            }
            R.id.fragment_parametric_optissime_radio_medium -> {
                (this.catalogItem.parametricConfiguration.get() as ParametricConfiguration).optissimeDoorSizeMedium
            }
            R.id.fragment_parametric_optissime_radio_max -> {
                (this.catalogItem.parametricConfiguration.get() as ParametricConfiguration).optissimeDoorSizeMax
            }
            else -> {
                throw IllegalArgumentException("Unsupported radio button id !")
            }
        }
    }

    override fun getTitleLabel(): String {
        return this.getString(R.string.door_count_choose)
    }

    /**
     * This step edits no dimensions, only the two count values below.
     */
    override fun getSelectedCriteria() : Array<ParametricEditor.ParametricState.Dimension> {
        return arrayOf()
    }

    override fun getSelectedValues() : Array<ParametricEditor.ParametricState.ParametricCount> {
        return arrayOf(ParametricEditor.ParametricState.ParametricCount.ITEM_COUNT, ParametricEditor.ParametricState.ParametricCount.ITEM_WIDTH)
    }

    /**
     * Both values start absent, so when nothing is checked the previous count and width are
     * overwritten with absent, not kept.
     */
    override fun beforeValidate() {
        var doorCount : Optional<Int> = Optional.absent()
        var doorWidth : Optional<Int> = Optional.absent()

        // With no checked button the group's id is -1, the lookup returns null and the branch is
        // skipped.
        val button : RadioButton? = views.radioGroup!!.findViewById(views.radioGroup!!.checkedRadioButtonId)
        if (button != null) {
            // toInt drops the fraction, so a size of 60.5 is stored as a width of 60.
            doorWidth = Optional.of(doorSizeFor(button).toInt())
            doorCount = Optional.of(numberOfDoorsFor(button))

        }

        this.catalogController.parametricEditor.parametricState.setCountValue(ParametricEditor.ParametricState.ParametricCount.ITEM_COUNT, doorCount)
        this.catalogController.parametricEditor.parametricState.setCountValue(ParametricEditor.ParametricState.ParametricCount.ITEM_WIDTH, doorWidth)
    }

    /**
     * Registered with the session under a fixed key. An empty result selects nothing, and a
     * failure is passed to the controller's report handler.
     */
    override fun afterValidate() {
        session.replaceSubscription(
                "optissime_furniture",
                DataLayer.furnitures().getFurnituresByCategory(this.catalogItem.category.get()
                        as Category, Optional.absent(), FurnitureDataSource.DisplayableRule.ONLY_DISPLAYABLE,
                        FurnitureDataSource.RoomRule.EXCLUDE_ROOMS).toList().subscribe(
                        { furnitures : List<Furniture> ->
                            val furniture = furnitures.firstOrNull() ?: return@subscribe

                            catalogController.onFurnitureSelectionChanged(furniture, true)
                        },
                        { e : Throwable ->
                            controller.onReport(ErrorReport.displayed(e).report)
                        }
                )
        )
    }

    /**
     * Intentionally empty: invalid values need no handling, since both counts come from the fixed
     * radio choices.
     */
    override fun onValidate(
            invalidBigDecimals: Set<ParametricEditor.ParametricState.Dimension>,
            invalidIntegers: Set<ParametricEditor.ParametricState.ParametricCount>) {
    }

    override fun getTitleText(): String {
        return this.getString(R.string.see_in_3d)
    }

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_parametric_optissimeitemcount
    }


    companion object {
        /**
         * Builds the fragment with the standard parametric arguments for the given request and
         * target controller.
         */
        fun newInstance(catalogItem: NavigationRequest, targetController: ActivityType.ControllerType): OptissimeDoorCountFragment {
            val fragment = OptissimeDoorCountFragment()
            fragment.arguments = ParametricFragment.createArguments(catalogItem, targetController)
            return fragment
        }
    }
}
