package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.google.common.collect.Sets
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow as QueryResult
import com.talrerel.osmose.core.datalayer.cached.ShadeSearchQueries
import com.talrerel.osmose.core.datalayer.cached.ShadeSearchQueries.ShadeOutputMode
import com.talrerel.osmose.core.configuration.ResultReader
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch
import com.talrerel.osmose.core.model.objects.server.BaseTheme
import com.talrerel.osmose.core.model.objects.server.Photo
import com.talrerel.osmose.core.model.objects.server.Shade
import com.talrerel.osmose.core.model.objects.server.Theme
import com.talrerel.osmose.core.util.Pair
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.util.ArrayList
import java.util.concurrent.ExecutionException

/** Handles Theme object lifecycle. */
class ThemeLoader(instance: DataLayer) : CacheComponent(instance) {

    /**
     * Caches one ShadeConfig per dressing id, keeping at most 50 entries; older entries are
     * evicted and recomputed on the next request.
     */
    private val shadeConfigs: Cache<Long, ShadeConfig> = CacheBuilder.newBuilder().maximumSize(50).build<Long, ShadeConfig>()

    override fun reset() {
        super.reset()
        // Clears the cached shade configs as well, so the next call to shadeConfig reads the
        // dressing again.
        shadeConfigs.invalidateAll()
    }

    // region QUERIES
    internal val themeQueries: ShadeSearchQueries
        get() = dataLayer.queries.themes()

    /**
     * Emits a flowable of themes from the current configuration, based on a user shade search.
     *
     * @param target the configuration on which to search
     * @param output the search parameters
     * @return a flowable of themes (attached to the target to search)
     */
    fun themes(target: Configuration, output: ShadeSearch.ShadeSearchOutput): Flowable<Theme> {
        // The query runs when a subscriber arrives, on the computation scheduler; BUFFER keeps
        // every emitted theme until it is consumed.
        return Flowable.create<Theme>({ subscriber ->
            val result = themeQueries.search(
                Optional.absent(),
                target.furniture().dressingId.get(),
                output,
                false,
                ShadeOutputMode.CLASSIC,
                target.furniture().catalog().sorting().dressingThemes
            )
            try {
                // One temp data object is reused for every row. Each row overwrites all seven
                // fields before the theme is built.
                val data = Theme.ThemeTempData()
                // Reads themes in batches of 50, so shades, documents and prices are attached once
                // per batch rather than once per theme.
                ResultReader.create<Theme>(50)
                        .withResult(result)
                        .withExtraAction({ themes ->
                            attachShades(target, themes)
                            // The batch callback has to return Unit, so this value is returned
                            // explicitly after attaching the shades.
                            Unit
                        })
                        .withExtractor({ input -> loadTheme(input, target, false, data) })
                        .withSubscriber(subscriber)
                        .readAll()

                // Completes only when the subscriber is still listening, so a cancelled subscriber
                // receives no terminal event.
                if (!subscriber.isCancelled) {
                    subscriber.onComplete()
                }
            } catch (e: Exception) {
                subscriber.onError(e)
            } finally {
                // Runs on success, error and cancellation alike, so the query result is always
                // released.
                result.close()
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.computation())
    }

    /**
     * Loads the ids of the themes available in the dressing of the given furniture.
     *
     * @param target the configuration on which to search
     * @return a list of theme ids
     */
    fun themeIds(target: Configuration): Set<Long> {
        val ids = Sets.newHashSet<Long>()

        // IDS_ONLY mode reads only the id in column 0. A dressing with no themes gives an empty
        // set.
        val result = themeQueries.search(
            Optional.absent(),
            target.furniture().dressingId.get(),
            ShadeSearch.ShadeSearchOutput.empty(),
            false,
            ShadeOutputMode.IDS_ONLY,
            target.furniture().catalog().sorting().dressingThemes
        )
        try {
            while (result.moveToNext()) {
                ids.add(result.getLong(0))
            }
        } finally {
            result.close()
        }

        return ids
    }

    /**
     * Loads the current default theme from the furniture, or the first theme if no default is available.
     *
     * @return the default theme.
     */
    fun defaultTheme(target: Configuration): Optional<Theme> {
        var theme: Optional<Theme> = Optional.absent()

        // When the furniture has no default theme id, the fourth argument is true and the first
        // theme found is used instead.
        val themeId = target.furniture().defaultThemeId()
        val dressingId = target.furniture().dressingId
        // A furniture without a dressing has no themes, so absent is returned without running a
        // query.
        if (dressingId.isPresent) {
            val result = themeQueries.search(
                themeId,
                dressingId.get(),
                ShadeSearch.ShadeSearchOutput.empty(),
                !themeId.isPresent,
                ShadeOutputMode.CLASSIC,
                target.furniture().catalog().sorting().dressingThemes
            )
            try {
                if (result.moveToNext()) {
                    theme = Optional.of(loadTheme(result, target, true, Theme.ThemeTempData()))
                }
            } finally {
                result.close()
            }
        }

        return theme
    }

    /**
     * Returns absent when the dressing has no theme with this id.
     */
    fun themeById(themeId: Long, target: Configuration): Optional<Theme> {
        var theme: Optional<Theme> = Optional.absent()

        val result = themeQueries.search(
            Optional.of(themeId),
            target.furniture().dressingId.get(),
            ShadeSearch.ShadeSearchOutput.empty(),
            false,
            ShadeOutputMode.CLASSIC,
            target.furniture().catalog().sorting().dressingThemes
        )
        try {
            if (result.moveToNext()) {
                theme = Optional.of(loadTheme(result, target, true, Theme.ThemeTempData()))
            }
        } finally {
            result.close()
        }

        return theme
    }

    /**
     * Loads a theme from the given result.
     *
     * @param result        the current query result
     * @param configuration the current configuration
     * @param withDocument  whether to attach the theme documents and shades right away
     * @param data    the temp data
     * @return the loaded theme
     */
    private fun loadTheme(
        result: QueryResult,
        configuration: Configuration,
        withDocument: Boolean,
        data: Theme.ThemeTempData
    ): Theme {
        // Column order is fixed: id, name, reference, price, default flag, container id, position.
        data.id = result.getLong(0)
        data.name = result.getString(1)
        data.reference = result.getString(2)
        data.price = result.getOptionalNonZeroDecimal(3)
        data.isDefault = result.getBoolean(4)
        data.containerId = result.getLong(5)
        data.position = result.getLong(6)

        val theme = Theme(data)
        // The theme is linked to the configuration before its shades are attached, because
        // attaching shades reads that configuration.
        theme.linkTo(configuration)
        if (withDocument) {
            attachShades(configuration, Lists.newArrayList(theme))
        }

        return theme
    }

    /**
     * Attach the shade (theme's photo) to the given themes.
     *
     * @param configuration the configuration on which the shades are being designed. **Not modified**
     * @param themes        to which to attach shades
     */
    private fun attachShades(configuration: Configuration, themes: Collection<Theme>) {
        // Attaches each theme's own documents first. The fallback photo below applies only to
        // themes that are still without one.
        instance.documents.attachDocuments(themes)

        // Stores the links before the fallback photo step, which depends on theme.links().
        instance.dressingThemeLinks.storeLinks(themes)

        // If the theme still has no photo, then display the photo of the first item in the list.
        val shadeThemes = ArrayList<ThemeShade>()
        for (theme in themes) {
            if (!theme.photo().isPresent && !theme.links().isEmpty()) {
                // ThemeShade sends the attached document to the theme's photo, looked up by the
                // item of its first link.
                shadeThemes.add(ThemeShade.from(theme))
            }
        }
        instance.documents.attachDocuments(shadeThemes)

        val shades = ArrayList<Shade>()
        val themeShades = Maps.newHashMap<Theme, List<Shade>>()

        for (theme in themes) {
            // Only themes without a raw price get a display price computed from their shades.
            if (!theme.rawPrice().isPresent) {
                // Works on a copy, so the caller's configuration is never changed.
                val shadeConfiguration = configuration.copy()
                shadeConfiguration.themeInstance().reset(true)
                shadeConfiguration.themeInstance().loadFrom(theme)
                val refreshedShades = instance.shades.loadDefaultShades(shadeConfiguration, true)
                for (shade in refreshedShades) {
                    shadeConfiguration.storeDisplayedShade(shade)
                }
                shades.addAll(refreshedShades)
                themeShades[theme] = refreshedShades
            }
        }

        // Prices are filled for every collected shade in a single call, before the per-theme
        // totals are summed.
        instance.priceConfigurations.fillPriceConfigurations(shades, true)

        for ((theme, value) in themeShades) {
            var total = BigDecimal.ZERO
            for (shade in value) {
                total = total.add(shade.configuration().prices().parts().priceNoCoeff(shade as FurniturePart))
            }
            // A total of zero leaves the display price unset. For example, shades priced 0 and 0
            // give no display price, while 10 and 5 give 15.
            if (total.compareTo(BigDecimal.ZERO) != 0) {
                theme.setDisplayPrice(total)
            }
        }
    }
    // endregion

    // region INTERNAL DATA
    /**
     * Determines whether the given dressing has several themes, or a single one with a price.
     *
     * @param dressingId the dressing id to check
     * @return the full shade config
     */
    fun shadeConfig(dressingId: Long): ShadeConfig {
        try {
            // Computed on the first request for each dressing id and cached after that. Exceptions
            // from the loader are wrapped in ExecutionException.
            return shadeConfigs.get(dressingId) {
                var hasSecondShade: Boolean
                var hasPrice: Boolean
                val result = themeQueries.fetchById(dressingId)
                try {
                    if (result.moveToNext()) {
                        // Column 0 holds the theme count: a count above 1 means several themes,
                        // and a missing row counts as having none.
                        hasSecondShade = result.getLong(0) > 1
                        hasPrice = result.getDouble(1) != null
                    } else {
                        hasSecondShade = false
                        hasPrice = false
                    }
                } finally {
                    result.close()
                }
                // Several themes take priority over the price check, so a dressing with several
                // priced themes is MULTIPLE_THEME.
                if (hasSecondShade) {
                    ShadeConfig.MULTIPLE_THEME
                } else if (hasPrice) {
                    ShadeConfig.ONE_THEME_WITH_PRICE
                } else {
                    ShadeConfig.ZERO_OR_ONE_THEME
                }
            }
        } catch (e: ExecutionException) {
            // Failures are rethrown as IllegalArgumentException, keeping the dressing id in the
            // message.
            throw IllegalArgumentException("Cannot retrieve shade config for dressing $dressingId", e)
        }

    }
    // endregion

    // region RESET
    fun refresh() {
        dataLayer.queries.themes().refresh()
    }
    // endregion

    /**
     * Wraps a theme so that documents get attached to it as the photo of its first linked item.
     */
    private class ThemeShade private constructor(private val linkedTheme: Theme) :
            PhotoableSingle {

        /**
         * Created only for themes with at least one link, since it reads links()[0] when
         * constructed.
         */
        override fun getFileableInfo(): Pair<String, Long> = Pair("shade", linkedTheme.links()[0].itemId())

        override fun photo(): Optional<Photo> {
            return linkedTheme.photo()
        }

        override fun setPhoto(photo: Optional<Photo>) {
            linkedTheme.setPhoto(photo)
        }

        companion object {
            fun from(theme: Theme): ThemeShade {
                return ThemeShade(theme)
            }
        }
    }

}
