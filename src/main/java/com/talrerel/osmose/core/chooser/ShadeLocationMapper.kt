/*
 * Maps a chooser section to a Flowable that emits one list of shades, loaded for the section's
 * first part instance. The loading uses the configuration, the search output and the optional
 * surface to fill, and runs on a computation thread.
 */
package com.talrerel.osmose.core.chooser

import com.google.common.base.Optional
import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSectionInfo
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.loaders.ShadeData.ShadeOnSubscribe
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch.ShadeSearchOutput
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal

internal class ShadeLocationMapper(
    private val configuration: Configuration,
    private val output: ShadeSearchOutput,
    private val surfaceToFill: Optional<BigDecimal>
) : Function<ChooserSectionInfo, Flowable<out List<*>>> {

    override fun apply(locationData: ChooserSectionInfo): Flowable<out List<*>> {
        // A section without instances gives an empty Flowable that emits nothing, not even an
        // empty list. Otherwise the buffered results are collected by toList and arrive only once
        // loading completes.
        return if (locationData.instances.isNotEmpty()) {
            Flowable.create(
                ShadeOnSubscribe(
                    DataLayer.shades(),
                    configuration, output, locationData.instances[0], surfaceToFill
                ), BackpressureStrategy.BUFFER
            )
                .subscribeOn(Schedulers.computation()).toList().toFlowable()
        } else Flowable.empty()
    }

}
