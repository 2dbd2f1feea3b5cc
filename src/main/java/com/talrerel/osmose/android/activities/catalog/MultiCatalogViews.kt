/*
 * Binds the multi-catalog tab bar views and arranges them in a RelativeLayout parent, either as a
 * top navigation strip or as a bottom bar. onAttach looks up one button per tab plus the
 * container, dividers and button row, then adds layout rules chosen by a boolean resource.
 * onDetach drops every reference, so the fields are only usable between an attach and the next
 * detach.
 */
package com.talrerel.osmose.android.activities.catalog

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.talrerel.osmose.android.presentation.partchooser.catalog.TabType
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.views.TalrerelButton
import com.talrerel.osmose.android.util.views.ViewComponent
import java.util.HashMap

internal class MultiCatalogViews : ViewComponent() {

    /**
     * Tab buttons keyed by tab type; filled in onAttach and emptied in onDetach.
     */
    val buttonsByTab = HashMap<TabType, TalrerelButton>()
    var container : View? = null
    var divider : View ? = null
    var bottomDivider : View ? = null
    var buttons : LinearLayout? = null

    /**
     * The three button lookups use !!, so a layout without any of those ids throws here instead of
     * leaving a tab without a button.
     */
    public override fun onAttach(parent : View, savedInstanceState : Bundle?) {
        buttonsByTab[TabType.BOOKMARKS] = parent.findViewById(R.id.multi_catalog_bookmarks_button)!!
        buttonsByTab[TabType.CATALOG] = parent.findViewById(R.id.multi_catalog_main_button)!!
        buttonsByTab[TabType.COLLECTION] = parent.findViewById(R.id.multi_catalog_collection_button)!!
        container = parent.findViewById(R.id.multi_catalog_container)
        divider = parent.findViewById(R.id.multi_catalog_divider)
        bottomDivider = parent.findViewById(R.id.multi_catalog_divider_bottom)
        buttons = parent.findViewById(R.id.multi_catalog_buttons)

        // With top navigation the views stack downward: divider, buttons, bottom divider, then
        // container. Otherwise the chain is built upward from the bottom divider: buttons,
        // divider, then the container, which fills the space down from the parent's top.
        if (resources.getBoolean(R.bool.enable_configurator_catalog_top_navigation)) {
            (divider!!.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_TOP)

            (buttons!!.layoutParams as RelativeLayout.LayoutParams).addRule(
                    RelativeLayout.BELOW, divider!!.id)

            (bottomDivider!!.layoutParams as RelativeLayout.LayoutParams).addRule(
                    RelativeLayout.BELOW, buttons!!.id)

            (container!!.layoutParams as RelativeLayout.LayoutParams).addRule(
                    RelativeLayout.BELOW, bottomDivider!!.id)
        } else {
            (container!!.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ABOVE, divider!!.id)
            (container!!.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_TOP)

            (divider!!.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ABOVE, buttons!!.id)

            (buttons!!.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ABOVE, bottomDivider!!.id)
        }
    }

    /**
     * Releases view references; a later use of the !! lookups before the next onAttach would
     * throw.
     */
    public override fun onDetach() {
        buttonsByTab.clear()
        container = null
        divider = null
        bottomDivider = null
        buttons = null
    }
}
