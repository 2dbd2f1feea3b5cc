/*
 * Emits one chooser section per zone, in list order, then completes. Each section carries one part
 * instance whose location uses the loading stamp unchanged and the loaded id. Its compatibility
 * pairs the dressing id with the zone id, and the zone's filterable flag is passed through.
 */
package com.talrerel.osmose.core.chooser

import com.google.common.base.Optional
import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSectionInfo
import com.talrerel.osmose.core.chooser.PartChooserService.PartLoadingInfo
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.objects.server.Zone
import com.talrerel.osmose.visualization.gdxengine.input2.PoiSelector
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

internal class ZoneSectionSource(
    private val zones: List<Zone>,
    private val loadingInfo: PartLoadingInfo,
    private val targetsByZone: Map<Long, List<PartInstance.PartTarget>>,
    private val dressingId: Long
) : FlowableOnSubscribe<ChooserSectionInfo> {
    @Throws(Exception::class)
    override fun subscribe(subscriber: FlowableEmitter<ChooserSectionInfo>) {
        try {
            // first() throws on an empty list, and the catch turns that into onError. As a result,
            // an empty zone list ends in an error instead of completing.
            zones.first()
            var index = 0
            var zone: Zone
            val zones = zones.iterator()
            while (zones.hasNext()) {
                zone = zones.next()
                // Cancellation is checked before each emission and stops the loop.
                if (subscriber.isCancelled) {
                    break
                }
                // In SHADE loading state the targets come from the supplied map, which gives null
                // for a zone it lacks. In any other state they are built from the zone's material
                // ids.
                val targets = if (loadingInfo.loadingState == PoiSelector.PoiRenderMode.SHADE) {
                    targetsByZone[zone.id()]
                } else {
                    PartInstance.PartTarget.from(zone.materialIds())
                }
                subscriber.onNext(
                    ChooserSectionInfo(
                        index++,
                        listOf(
                            PartInstance.from(
                                Optional.absent(),
                                PartInstance.PartLocation(
                                    loadingInfo.stamp,
                                    loadingInfo.loadedId,
                                    targets
                                ),
                                PartInstance.PartCompatibility(dressingId, zone.id())
                            )
                        ), zone.name(),
                        zone.guidance(),
                        zone.filterable()
                    )
                )
            }
            // onComplete is only sent while the subscriber is still active, and exceptions from
            // any step reach the stream through onError below.
            if (!subscriber.isCancelled) {
                subscriber.onComplete()
            }
        } catch (all: Exception) {
            subscriber.onError(all)
        }
    }
}
