/*
 * Rebuilds cached database tables and builds per-language views of downloaded items. Rebuilding a
 * table runs the subclass's `recreateTable` first and then resets the matching data layer; both
 * `refresh` and `reset` keep that order. `TranslatedItem` remembers the last requested key in
 * `keyToSearch`, then reads it from the preferred language, the fallback language or the raw item,
 * in that order. `forItem` builds a `TranslatedItem` from an item's `translations` map. When no
 * translation choice is given, it takes the choice from a catalog.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.cache.DatabaseCache.CacheType
import com.talrerel.osmose.core.cache.DownloadTask
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.model.enums.api.ApiMode
import com.talrerel.osmose.core.model.objects.runtime.TranslationChoice
import com.talrerel.osmose.core.util.TextUtils
import io.reactivex.Completable
import java.io.File
import java.io.Serializable
import java.util.Locale

/**
 * Common base class of all caching tables. Provides common methods to rebuild tables.
 */
abstract class AbstractTable(
    internal val cacheManager: DatabaseCache,
    private val dataLayerType: DataLayerType?,
) : DownloadTask {
    /**
     * Returns a new empty list for any ids, so a plain table reports no files to download.
     */
    override fun getFiles(ids: List<Long>): List<File> = Lists.newArrayList()

    /**
     * The table is rebuilt before the data layer is reset, the same order `reset` uses.
     */
    fun refresh(addAlias: Boolean) {
        this.recreateTable(addAlias)
        flush()
    }

    /**
     * Recreates the table, then flushes the data layer.
     */
    fun reset() {
        onReset()
        flush()
    }

    /**
     * The default reset rebuilds without the alias; an override replaces this step, but `reset`
     * still calls `flush` afterwards.
     */
    protected open fun onReset() {
        recreateTable(false)
    }

    /**
     * Recreates the table.
     *
     * @param addAlias whether the table's alias is used.
     */
    protected abstract fun recreateTable(addAlias: Boolean)

    /**
     * The limit never drops below 96: with the default `maxItems` of 107, 106 fits and 107 does
     * not; a subclass returning 50 still lets 95 fit.
     */
    fun fitsLimit(i: Int): Boolean {
        return Math.max(96, maxItems) > i
    }

    /**
     * Maximum number of items this table can store
     */
    protected open val maxItems: Int
        get() = 107

    /**
     * Resets the associated data layer, if any.
     */
    override fun flush() {
        // This does nothing when the table has no data layer type; otherwise `getInstance()` must
        // be non-null or the `!!` throws.
        dataLayerType?.let { DataLayer.getInstance()!!.getData(it).reset() }
    }

    /**
     * Refreshes the table unless a copy is requested.
     */
    open fun updateTable(upgrade: Boolean, copy: Boolean) {
        // `upgrade` is not used; with `copy` true the table is left untouched.
        if (!copy) {
            this.refresh(false)
        }
    }

    /**
     * Completes at once; a table that needs no preparation before a refresh keeps this default.
     */
    override fun prepareRefresh(
        apiMode: ApiMode,
        fullRefresh: Boolean,
        serverDiffConfiguration: Map<CacheType, Boolean>,
    ): Completable {
        return Completable.complete()
    }

    /**
     * Also completes at once, so by default no work happens before a download.
     */
    override fun prepareDownload(
        apiMode: ApiMode,
        serverDiffConfiguration: Map<CacheType, Boolean>,
    ): Completable {
        return Completable.complete()
    }

    /**
     * Alias of the table; none by default.
     */
    open val alias: String?
        get() = null

    /**
     * Translated data that will select the right translation depending on the translation choice.
     */
    class TranslatedItem(
        private val translationChoice: TranslationChoice,
        private val itemData: ValueMap,
        private val translationData: ValueMap,
        private val apiContentPerLanguage: Map<String, ValueMap>,
    ) : Serializable {
        /**
         * Each getter sets this before calling `selectSource`, which reads it; calling
         * `selectSource` before any getter throws `UninitializedPropertyAccessException`.
         */
        lateinit var keyToSearch: String

        /**
         * Gives an empty string when `selectSource` finds no map, for example when the chosen
         * language is absent from `apiContentPerLanguage`.
         */
        fun getTranslation(key: String): String {
            keyToSearch = key
            return selectSource()?.getStringOrDefault(keyToSearch) ?: ""
        }

        fun findTranslation(key: String): String? {
            keyToSearch = key
            return selectSource()?.getString(keyToSearch)
        }

        fun getNullableDouble(key: String): Double? {
            keyToSearch = key
            return selectSource()?.getDouble(keyToSearch)
        }

        /**
         * Gives 0.0 when no source map is found.
         */
        fun getDouble(key: String): Double {
            keyToSearch = key
            return selectSource()?.getDoubleOrDefault(keyToSearch) ?: 0.0
        }

        /**
         * Example: preferred "fr" has no "name" key but fallback "en" does, so this returns
         * `apiContentPerLanguage["en"]`; if neither has it, `itemData` is returned.
         */
        fun selectSource(): ValueMap? {
            val language: String? = when {
                translationChoice.hasPreferredLanguage() &&
                    translationData.getMap<Any?>(translationChoice.preferredLanguage())
                    .containsKey(keyToSearch) -> translationChoice.preferredLanguage()

                translationChoice.hasFallbackLanguage() &&
                    translationData.getMap<Any?>(translationChoice.fallbackLanguage())
                    .containsKey(keyToSearch) -> translationChoice.fallbackLanguage()

                else -> null
            }

            return if (language == null) itemData else apiContentPerLanguage[language]
        }
    }

    companion object {
        /**
         * Drop case and accents.
         *
         * @param key a translation key.
         * @return the key in lowercase, without accents.
         */
        fun normalizeKey(key: String?): String? {
            // A null key gives null; the English locale keeps lowercasing the same whatever the
            // device's default locale is.
            return key?.toLowerCase(Locale.ENGLISH)?.let { TextUtils.removeAccents(it) }
        }

        fun forItem(
            item: ValueMap,
            translationChoice: TranslationChoice? = null,
            isMaterial: Boolean = false,
        ): TranslatedItem = with(item) {
            // Without an explicit choice, materials use `findCatalog(false)` and other items use
            // their `catalog_id`; the `!!` throws if no catalog is found.
            val choice = translationChoice ?: run {
                val catalog = if (isMaterial) {
                    DataLayer.catalogs().findCatalog(false)
                } else {
                    // An item with no `catalog_id` fails here with IllegalArgumentException.
                    val catalogId = getLong("catalog_id")
                        ?: throw IllegalArgumentException("Cannot ready catalog id !")
                    DataLayer.catalogs().getCatalogById(catalogId)
                }
                catalog!!.translationChoice
            }

            // The same `translations` map serves two purposes: it is used to check which keys each
            // language has, and it is split into per-language source maps.
            val translationData = ValueMap(getMap("translations"), false)
            TranslatedItem(
                choice,
                item,
                translationData,
                translationsByLanguage(translationData),
            )
        }

        /**
         * Each top-level key of the translations is treated as a language and mapped to its own
         * `ValueMap`.
         */
        private fun translationsByLanguage(translations: ValueMap): Map<String, ValueMap> {
            return Maps.newHashMap<String, ValueMap>().apply {
                for (language in translations.values.keys) {
                    this[language] = ValueMap(translations.getMap(language), false)
                }
            }
        }
    }
}
