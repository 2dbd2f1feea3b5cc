/*
 * Sets the option item id of optionables from link rows of one type. Optionables are indexed by
 * their reference and, when present, by their whole category string. One query asks for links
 * matching either key set, and each row's reference and category are looked up to find the
 * optionables it applies to. Rows are applied in the order returned, so an optionable matched by
 * several rows keeps the id of the last one that applies.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.interfaces.Optionable

class OptionItemLinkLoader(instance: DataLayer) : CacheComponent(instance) {
    /**
     * Each constant carries the string given in its declaration, read through dbValue(); the enum
     * constant itself is what fetchByType receives.
     */
    enum class LinkType(private val dbValue: String) {
        ACCESSORY("accessory"),
        FURNITURE("furniture"),
        SHADE("shade");

        fun dbValue(): String {
            return this.dbValue
        }
    }

    fun loadOptionItemLinks(linkType: LinkType, optionables: Collection<Optionable>) {
        // Several optionables can share a reference or a category string, so each key maps to a
        // list.
        val referenceOptionMap = Maps.newHashMapWithExpectedSize<String, MutableList<Optionable>>(optionables.size)
        val categoryOptionMap = Maps.newHashMapWithExpectedSize<String, MutableList<Optionable>>(optionables.size)

        for (optionable in optionables) {
            val reference = optionable.reference()
            var list = referenceOptionMap[reference]

            if (list == null) {
                list = Lists.newArrayListWithCapacity<Optionable>(1)
                referenceOptionMap[reference] = list
            }

            list!!.add(optionable)

            // The whole string is used as one key; it is not split into separate categories here.
            val categoryReferences = optionable.categoriesAsString()

            if (categoryReferences.isPresent()) {
                var categoryList = categoryOptionMap[categoryReferences.get()]
                if (categoryList == null) {
                    categoryList = Lists.newArrayListWithCapacity<Optionable>(1)
                    categoryOptionMap[categoryReferences.get()] = categoryList
                }

                categoryList!!.add(optionable)
            }
        }

        val queryResult = dataLayer.queries.optionItems()
            .fetchByType(linkType, referenceOptionMap.keys, categoryOptionMap.keys)

        try {
            while (queryResult.moveToNext()) {
                // Column 0 is read as an optional, and that optional is passed as is to each
                // matched optionable.
                val optionItemId = queryResult.getOptionalLong(0)
                val category = queryResult.getStringOrNull(2)
                val generalFurniture = queryResult.getStringOrNull(1)
                val linkedFurniture = queryResult.getStringOrNull(3)

                var list: MutableList<Optionable>? = null

                // A reference match is taken first; category matches are added to it for this
                // row.
                if (generalFurniture != null) {
                    list = referenceOptionMap[generalFurniture]
                }

                // Example: for a row with reference R and category C, where R maps to [a] and C to
                // [b, c], a, b and c are all updated; if R has no match, only b and c are updated.
                if (category != null) {
                    if (list == null) {
                        list = categoryOptionMap[category]
                    } else {
                        // A new list, so the one stored in the reference map is left as is; a
                        // category absent from the map adds nothing.
                        list = (list + categoryOptionMap[category].orEmpty()).toMutableList()
                    }
                }

                if (list != null) {
                    for (optionable in list) {
                        // A link restricted to a furniture only applies to optionables attached to it
                        if (linkedFurniture == null || linkedFurniture == optionable.linkedFurniture().rawReference()) {
                            optionable.setOptionItemId(optionItemId)
                        }
                    }
                }
            }
        } finally {
            queryResult.close()
        }
    }
}
