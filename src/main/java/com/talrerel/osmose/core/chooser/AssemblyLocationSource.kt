/*
 * Emits one chooser section per assembly location, in the collection's iteration order, then
 * completes. Each section holds one part instance. The instance's location carries the next stamp,
 * the loaded id and that location's target. Its compatibility pairs the assembly id with the
 * location id.
 */
package com.talrerel.osmose.core.chooser

import com.google.common.base.Optional
import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSectionInfo
import com.talrerel.osmose.core.chooser.PartChooserService.PartLoadingInfo
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * Generate sections from the assembly locations
 */
internal class AssemblyLocationSource(
    private val locations: Collection<AssemblyLocation>,
    private val loadingInfo: PartLoadingInfo,
    private val targetsByLocation: Map<Long, PartInstance.PartTarget?>,
    private val assemblyId: Long
) : FlowableOnSubscribe<ChooserSectionInfo> {
    @Throws(Exception::class)
    override fun subscribe(subscriber: FlowableEmitter<ChooserSectionInfo>) {
        try {
            // Indices start at 0 and rise by one for each emitted location.
            var index = 0
            val locations = locations.iterator()
            while (locations.hasNext()) {
                val location = locations.next()
                // Checked before each emission, so no further sections are built once the
                // downstream cancels.
                if (subscriber.isCancelled) {
                    break
                }
                // The stamp is advanced by one here, while the zone source uses it unchanged. A
                // location missing from the target map gives a list holding a single null.
                subscriber.onNext(
                    ChooserSectionInfo(
                        index++,
                        listOf(
                            PartInstance.from(
                                Optional.absent(),
                                PartInstance.PartLocation(
                                    loadingInfo.stamp + 1,
                                    loadingInfo.loadedId,
                                    listOf(targetsByLocation[location.id()])
                                ),
                                PartInstance.PartCompatibility(assemblyId, location.id())
                            )
                        ),
                        location.name(),
                        location.guidance(),
                        false
                    )
                )
            }
            // Completion is only signalled while the subscriber is still active.
            if (!subscriber.isCancelled) {
                subscriber.onComplete()
            }
        } catch (all: Exception) {
            // Any exception raised while building a section reaches the stream as an error instead
            // of escaping subscribe.
            subscriber.onError(all)
        }
    }
}
