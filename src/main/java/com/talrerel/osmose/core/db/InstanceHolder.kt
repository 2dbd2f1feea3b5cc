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
         * The full refresh reloads every cache before the furniture partial refresh and the
         * caches-refreshed notification run.
         */
        override fun run() {
            if (fullRefresh) {
                instance.instance.getFurnitures().refresh()
                instance.instance.getCollections().refresh()
                instance.instance.getStructures().refresh()
                instance.instance.getAssemblyThemes().refresh()
                instance.instance.getAssemblyThemeLinks().refresh()
                instance.instance.getDressingThemes().refresh()
                instance.instance.getDressingThemeLinks().refresh()
                instance.instance.getAccessories().refresh()
                instance.instance.getShades().refresh()
                instance.instance.getEcolixOptions().refresh()
                instance.instance.getDocuments().refresh()
                (instance.instance.getData(DataLayer.DataLayerType.ZONE_LINKS) as ZoneLinkData).refresh()
                // Zones refresh last, after the zone links.
                instance.instance.getZones().refresh()
            }

            // Runs on every refresh, full or not.
            instance.instance.getFurnitures().partialRefresh()
            // Listeners are told only after all refreshes above have completed.
            instance.instance.dataProvider.queries.onCachesRefreshed()
        }
    }
}
