/*
 * Maps a chooser section to a single Long. The value comes from a shade-count source for the
 * section's first part instance under the given search output, and the count runs on a computation
 * thread.
 */
package com.talrerel.osmose.core.chooser

import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSectionInfo
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.loaders.ShadeData.ShadeCountOnSubscribe
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch.ShadeSearchOutput
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

internal class ShadeLocationFlatMapper(
    private val configuration: Configuration,
    private val output: ShadeSearchOutput
) : Function<ChooserSectionInfo, SingleSource<Long>> {

    override fun apply(locationData: ChooserSectionInfo): SingleSource<Long> {
        // A section with no instances yields 0 at once without touching the data layer, so it adds
        // nothing to any total built from these values.
        return if (locationData.instances.isNotEmpty()) {
            Single.create(
                ShadeCountOnSubscribe(
                    DataLayer.shades(), configuration, locationData.instances[0], output
                )
            )
                .subscribeOn(Schedulers.computation())
        } else Single.just(0L)
    }
}
