package com.talrerel.osmose.core.app.state

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch
import com.talrerel.osmose.core.model.objects.server.Furniture
import com.talrerel.osmose.core.model.objects.server.Theme
import io.reactivex.Completable
import io.reactivex.functions.Function

/**
 * Maps a furniture to the themes of its default configuration. Each theme not already loaded for
 * that furniture is added to the furniture's item list.
 */
internal class FurnitureConfigurationMapper(private val controller: ReportController) : Function<Furniture, Any> {
    override fun apply(furniture: Furniture): Any {
        val configuration = DataLayer.configurations()
            .loadConfiguration(furniture.id(), Optional.absent<ParametricInformation>())

        val ids = controller.loadedThemeIds(Optional.of(furniture.id().toString()))

        return (DataLayer.dressingThemes()
            .loadThemes(configuration, ShadeSearch.ShadeSearchOutput.empty())
            .c(
                Function<Theme, Boolean> { theme ->
                    if (!ids.contains(theme.id())) controller.furnitureMap()[furniture]!!
                        .add(PartChooserItem(0, theme))
                    // Always true, so every theme passes on whether or not it was added.
                    true
                }
            ).e().b().a(
            Completable.fromRunnable(Runnable {
                val items = controller.furnitureMap()[furniture]
                // A furniture left with no items is removed from both the map and the furniture
                // list, so the two stay in step.
                if (items == null || items.isEmpty()) {
                    controller.furnitureMap().remove(furniture)
                    controller.furnitures().remove(furniture)
                }
            })
        ))
    }
}
