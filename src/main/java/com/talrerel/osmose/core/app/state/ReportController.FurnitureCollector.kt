package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.model.objects.server.Furniture
import io.reactivex.functions.Consumer

internal class FurnitureCollector(private val controller: ReportController) : Consumer<Furniture> {
    override fun accept(furniture: Furniture) {
        // Adds every emitted furniture with no filtering, so duplicates are kept as emitted.
        controller.furnitures().add(furniture)
    }
}
