package com.talrerel.osmose.core.app.state

import com.google.common.collect.Lists
import com.talrerel.osmose.core.model.objects.server.Furniture
import io.reactivex.functions.Function

/**
 * Registers the furniture with an empty item list and adds it to the furnitures.
 */
internal class FurnitureRegistrar(private val controller: ReportController) : Function<Furniture, Furniture> {
    override fun apply(furniture: Furniture): Furniture {
        // An empty list is registered first so later furnitureMap lookups find an entry.
        // Registering the same furniture again replaces its list.
        controller.furnitureMap().put(furniture, Lists.newArrayList())
        // The furniture list is not deduplicated here.
        controller.furnitures().add(furniture)
        return furniture
    }
}
