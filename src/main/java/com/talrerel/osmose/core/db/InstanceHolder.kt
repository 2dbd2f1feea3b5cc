package com.talrerel.osmose.core.db

import com.talrerel.osmose.core.loaders.ZoneLinkData

class InstanceHolder(private val instance: DataLayer) {

    /**
     * Refreshes the caches of a {@link DataLayer}.
     * If `fullRefresh` is set, all caches are refreshed.
     * The furnitures are always partially refreshed afterwards.
     */
    class CacheRefreshTask(
            private val instance: InstanceHolder,
            private val fullRefresh: Boolean) : Runnable {

        /**
         * The full refresh reloads every cache before the furniture partial refresh runs.
         */
        override fun run() {
            if (fullRefresh) {
                instance.instance.furnitures.compactFurnitureIndex()
                instance.instance.collections.refresh()
                instance.instance.structures.refresh()
                instance.instance.assemblyThemes.refresh()
                instance.instance.assemblyThemeLinks.refresh()
                instance.instance.dressingThemes.refresh()
                instance.instance.dressingThemeLinks.refresh()
                instance.instance.accessories.refresh()
                instance.instance.shades.refresh()
                instance.instance.ecolixOptions.refresh()
                instance.instance.documents.refresh()
                (instance.instance.getData(DataLayer.DataLayerType.ZONE_LINKS) as ZoneLinkData).refresh()
                // Zones refresh last, after the zone links.
                instance.instance.zones.refresh()
            }

            // Runs on every refresh, full or not.
            instance.instance.furnitures.resetFurnitureIndex()
        }
    }
}
