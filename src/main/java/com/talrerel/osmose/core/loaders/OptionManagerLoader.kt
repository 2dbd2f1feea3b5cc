/*
 * Loads the option candidates of optionables and initializes their option managers. Optionables
 * with an option item id are split into two groups: managers that are already initialized only
 * refresh their selection, while the rest are batched by item id. One query then fetches the
 * options for all batched ids. Each row becomes a candidate added to its batch, and each batch's
 * sorted candidate list initializes every manager in it. A configuration is loaded by collecting
 * its furniture, accessories and shades into one list.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.interfaces.Optionable
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.OptionManager
import com.talrerel.osmose.core.model.objects.runtime.OptionManager.Candidate
import com.talrerel.osmose.core.model.objects.runtime.OptionManager.OptionParams
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.model.objects.server.Option

class OptionManagerLoader(instance: DataLayer) : CacheComponent(instance) {
    /**
     * Groups the managers waiting on one option item id with the candidates fetched for it; the
     * first manager is added at construction.
     */
    private class ManagerBatch(manager: OptionManager) {
        val candidates: ArrayList<Candidate> = Lists.newArrayList()
        val managers: MutableList<OptionManager> = Lists.newArrayList(manager)
    }

    fun loadConfiguration(configuration: Configuration) {
        val list = Lists.newArrayList<Optionable>()
        list.add(configuration.furniture())
        list.addAll(configuration.accessories().values)
        list.addAll(configuration.shades().values)
        loadOptions(list)
    }

    /** Drops the loaded options of the items' parts (a fresh manager is copied in); they load again when next used. */
    fun release(items: Collection<PartChooserItem>) {
        for (item in items) {
            val optionable = item.asOptionable()
            if (optionable.isPresent) {
                OptionManager(optionable.get()).copyIn(optionable.get().optionManager())
            }
        }
    }

    fun loadOptions(optionables: Collection<Optionable>) {
        val map = Maps.newHashMapWithExpectedSize<Long, ManagerBatch>(optionables.size)
        // Set from the first optionable that has an item id; it only serves the early-return check
        // below.
        var catalog: Catalog? = null

        for (optionable in optionables) {
            val optionItemId = optionable.optionItemId()

            if (optionItemId.isPresent()) {
                val manager = optionable.optionManager()

                // An initialized manager is not batched again, so its candidates are not fetched
                // again.
                if (manager.isInitialized()) {
                    optionable.optionManager().refreshSelection()
                } else {
                    val batch = map[optionable.optionItemId().get()]

                    if (batch == null) {
                        map[optionable.optionItemId().get()] = ManagerBatch(optionable.optionManager())
                    } else {
                        batch.managers.add(optionable.optionManager())
                    }
                }

                if (catalog == null) {
                    catalog = optionable.catalog()
                }
            }
        }

        // Returns without a query when nothing needs initializing, for example when every manager
        // was already initialized.
        if (catalog == null || map.isEmpty()) {
            return
        }

        val row = dataLayer.queries.options().fetchByIds(map.keys)

        try {
            while (row.moveToNext()) {
                val optionId = row.getLong(0)
                val itemId = row.getLong(1)
                val params = OptionParams(itemId)
                params.variant = row.getStringOrNull(2)
                params.shadeReferences = row.getStringOrNull(3)
                params.string1 = row.getStringOrNull(4)
                params.string2 = row.getStringOrNull(5)
                params.string3 = row.getStringOrNull(6)
                params.string4 = row.getStringOrNull(7)
                params.string5 = row.getStringOrNull(8)
                params.number1 = row.getDouble(9)
                params.number2 = row.getDouble(10)
                params.number3 = row.getDouble(11)
                params.number4 = row.getDouble(12)
                params.number5 = row.getDouble(13)

                val price = row.getOptionalDecimal(14)
                val ecotax = row.getOptionalDecimal(15)
                val reference = row.getOptionalString(16)

                val option = Option(
                    optionId,
                    price,
                    ecotax,
                    reference
                )

                val candidate = Candidate(option, params)
                // Rows are routed by column 1, the item id; a row whose id is not a batch key is
                // dropped.
                val batch = map[candidate.params.itemId]

                if (batch != null) {
                    batch.candidates.add(candidate)
                }
            }

            // Runs after all rows are read, so each batch's list is complete before it is sorted;
            // the same list object is given to each manager of the batch.
            for (batch in map.values) {
                // The order comes from Candidate's own comparison.
                batch.candidates.sort()

                for (manager in batch.managers) {
                    manager.initialize(batch.candidates)
                }
            }
        } finally {
            row.close()
        }
    }
}
