/*
 * Turns one chooser section into a single list of the accessories that fit its location, so a
 * stream of sections can be flat-mapped to one accessory list per section. The accessories come
 * from the data layer's accessory source and are loaded on a computation thread.
 */
package com.talrerel.osmose.core.chooser

import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSectionInfo
import com.talrerel.osmose.core.loaders.AccessoryCache.AccessoryOnSubscribe
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.server.Accessory
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

internal class AccessorLocationMapper(private val configuration: Configuration) :
    Function<ChooserSectionInfo, Flowable<List<Accessory>>> {
    override fun apply(location: ChooserSectionInfo): Flowable<List<Accessory>> {
        // Only the section's first instance supplies the location and compatibility, so an empty
        // instances list throws here. The buffered results are cached and then collected by
        // toList, so the Flowable emits one list or an error.
        return Flowable.create(
            AccessoryOnSubscribe<Accessory>(
                DataLayer.accessories(), configuration, location.instances[0].location(),
                location.instances[0].compatibility()
            ), BackpressureStrategy.BUFFER
        )
            .subscribeOn(Schedulers.computation()).cache()
            .toList().toFlowable()
    }
}
