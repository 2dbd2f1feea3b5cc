package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.model.objects.server.Furniture
import io.reactivex.functions.Consumer

internal class FurnitureFilter(
    private val controller: ReportController, private val ids: Set<Long>
) : Consumer<Furniture> {
    override fun accept(furniture: Furniture) {
        // Furnitures whose id is in ids are left out. All others are appended.
        if (!ids.contains(furniture.id())) controller.furnitures().add(furniture)
    }
}
