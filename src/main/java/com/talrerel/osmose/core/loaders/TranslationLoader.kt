/*
 * Reads translation language data through the langs queries. loadName returns column 1 of the
 * first row for one id. loadAvailableLanguages runs two queries: the first lists language id pairs
 * for a typed id, and the second fetches names for the distinct non-null first ids. The pairs are
 * then joined with those names.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.collect.Lists
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.objects.server.TranslationAvailableLanguage

class TranslationLoader(instance: DataLayer) : CacheComponent(instance) {
    fun loadName(typedId: Long) : String? {
        val queryResult = dataLayer.queries.langs().fetchByIds(setOf(typedId))

        try {
            // No row gives null; any extra rows are ignored.
            if (!queryResult.moveToNext()) {
                return null
            }

            return queryResult.getStringOrNull(1)
        } finally {
            queryResult.close()
        }
    }

    fun loadAvailableLanguages(typedId: Long): List<TranslationAvailableLanguage> {
        // LinkedHashSet drops repeated ids, so each name is fetched only once.
        val typedLanguageIds = LinkedHashSet<Long>()
        val languagePairs = ArrayList<Pair<Long?, Long?>>()

        val queryResult = dataLayer.queries.langs().fetchById(typedId)

        try {
            while (queryResult.moveToNext()) {
                val typedLanguageId = queryResult.getLongOrNull(0)
                if (typedLanguageId != null) {
                    typedLanguageIds.add(typedLanguageId)
                }

                languagePairs.add(Pair(
                    typedLanguageId,
                    queryResult.getLongOrNull(1)
                ))
            }
        } finally {
            queryResult.close()
        }

        val typedLanguageNames = LinkedHashMap<Long, String>()

        val namesResult = dataLayer.queries.langs().fetchByIds(typedLanguageIds)

        try {
            while (namesResult.moveToNext()) {
                typedLanguageNames[namesResult.getLong(0)] = namesResult.getString(1)
            }
        } finally {
            namesResult.close()
        }

        val output = Lists.newArrayList<TranslationAvailableLanguage>()

        // Gives one output per row of the first query, in that query's order. Example: rows (5,
        // 1), (null, 2) and (5, 3) fetch the name of 5 once and give three entries, the second of
        // them with no name.
        for (languagePair in languagePairs) {
            var typedLanguageName: String? = null
            if (languagePair.first != null) {
                typedLanguageName = typedLanguageNames[languagePair.first]
            }

            output.add(TranslationAvailableLanguage(
                typedLanguageName,
                languagePair.first,
                languagePair.second
            ))
        }

        return output
    }
}
