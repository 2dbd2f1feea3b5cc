package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.app.state.ReportController.ReportScope.ALL_FURNITURES

/**
 * Zero-argument callback that loads furnitures with the ALL_FURNITURES scope.
 */
class LoadAllFurnitures(private val controller: ReportController) : () -> Unit {
    override fun invoke() {
        controller.loadFurnitures(ALL_FURNITURES)
    }
}
