/*
 * Attaches ecolix options to a batch of optionnables with one query. Compatible items are grouped
 * by id and all grouped ids are fetched together. Each returned row is then stored in the option
 * map of every item that shares the row's id, keyed by the option's theme id.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.collect.Lists
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.interfaces.EcolixOptionnable
import com.talrerel.osmose.core.model.objects.server.EcolixOption
import com.talrerel.osmose.core.util.Pair

class EcolixOptionLoader(instance: DataLayer) : CacheComponent(instance) {
    fun loadEcolixOptions(ecolixOptionnables: Collection<EcolixOptionnable>) {
        // Groups items by id, so one fetched row reaches every object that carries that id;
        // LinkedHashMap keeps the ids in first-seen order.
        val map = LinkedHashMap<Long, MutableList<EcolixOptionnable>>()

        for (optionnable in ecolixOptionnables) {
            // Incompatible items never enter the map, so their ids are not queried and their
            // option maps are left as they were.
            if (optionnable.isCompatible()) {
                var list = map[optionnable.id()]
                if (list == null) {
                    list = Lists.newArrayListWithCapacity<EcolixOptionnable>(1)
                    map[optionnable.id()] = list
                }
                list!!.add(optionnable)
            }
        }

        val ecolixQueryResult = dataLayer.queries.ecolixOptions().fetchByIds(map.keys)

        try {
            while (ecolixQueryResult.moveToNext()) {
                val pair = Pair(
                    ecolixQueryResult.getLong(0),
                    EcolixOption(
                        ecolixQueryResult.getLong(1),
                        ecolixQueryResult.getOptionalString(2),
                        ecolixQueryResult.getOptionalDecimal(3),
                        ecolixQueryResult.getOptionalDecimal(4)
                    )
                )
                map[pair.first]!!.forEach { optionnable: EcolixOptionnable ->
                    optionnable.ecolixOptions()[pair.second.themeId()] = pair.second
                }
            }
        } finally {
            ecolixQueryResult.close()
        }
    }

    fun refresh() {
        dataLayer.queries.ecolixOptions().refresh()
    }
}
