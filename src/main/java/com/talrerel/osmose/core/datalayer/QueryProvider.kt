/*
 * Declares one factory method per data set, each returning its own query interface, and none of
 * them takes an argument. A caller picks the data set by calling its method, then passes ids,
 * filters and a sort order to the interface it gets back. Most of the returned interfaces yield a
 * DataRow from their fetch or search calls. Several also expose a refresh or release call that
 * takes no arguments. The interface holds no state, and it does not say whether repeated calls
 * return the same instance.
 */
package com.talrerel.osmose.core.datalayer

import com.talrerel.osmose.core.datalayer.cached.CategoryDataQueries
import com.talrerel.osmose.core.datalayer.cached.CategoryQueries
import com.talrerel.osmose.core.datalayer.cached.CatalogQueries
import com.talrerel.osmose.core.datalayer.cached.CollectionQueries
import com.talrerel.osmose.core.datalayer.cached.ConfigurationShadeQueries
import com.talrerel.osmose.core.datalayer.cached.DefaultQueries
import com.talrerel.osmose.core.datalayer.cached.FacetQueries
import com.talrerel.osmose.core.datalayer.cached.FieldableQueries
import com.talrerel.osmose.core.datalayer.cached.FilteredIdQueries
import com.talrerel.osmose.core.datalayer.cached.FurnitureQueries
import com.talrerel.osmose.core.datalayer.cached.IdCollectionQueries
import com.talrerel.osmose.core.datalayer.cached.IdListQueries
import com.talrerel.osmose.core.datalayer.cached.IdQueries
import com.talrerel.osmose.core.datalayer.cached.ItemQueries
import com.talrerel.osmose.core.datalayer.cached.NamedQueries
import com.talrerel.osmose.core.datalayer.cached.OptionalIdQueries
import com.talrerel.osmose.core.datalayer.cached.OptionalSetQueries
import com.talrerel.osmose.core.datalayer.cached.ParametricQueries
import com.talrerel.osmose.core.datalayer.cached.PartQueries
import com.talrerel.osmose.core.datalayer.cached.PriceQueries
import com.talrerel.osmose.core.datalayer.cached.RefreshQueries
import com.talrerel.osmose.core.datalayer.cached.SetQueries
import com.talrerel.osmose.core.datalayer.cached.ShadeQueries
import com.talrerel.osmose.core.datalayer.cached.ShadeSearchQueries
import com.talrerel.osmose.core.datalayer.cached.SingleIdQueries
import com.talrerel.osmose.core.datalayer.cached.SortedIdQueries
import com.talrerel.osmose.core.datalayer.cached.TextQueries
import com.talrerel.osmose.core.datalayer.cached.TypedQueries
import com.talrerel.osmose.core.datalayer.cached.VisibilityQueries

interface QueryProvider {
    fun accessories(): PartQueries

    fun assemblyThemes(): FilteredIdQueries

    fun assemblyThemeLinks(): IdQueries

    fun assemblyLocations(): TextQueries

    /**
     * Returns CategoryQueries, whose single fetch takes an optional catalog id and an optional
     * pair of a scope and an id.
     */
    fun catalogs(): CategoryQueries

    /**
     * Returns CatalogQueries, the only interface here that offers an isEmpty check.
     */
    fun categories(): CatalogQueries

    fun collections(): CollectionQueries

    fun productSheetFields(): OptionalIdQueries

    fun dynamicFieldLinks(): FieldableQueries

    fun documents(): FacetQueries

    /**
     * themes and themeLinks return the shade search interface and the interface that fetches
     * shades by ids.
     */
    fun themes(): ShadeSearchQueries

    fun themeLinks(): ShadeQueries

    fun ecolixOptions(): IdListQueries

    fun furnitures(): FurnitureQueries

    fun furnitureVariantLinks(): ParametricQueries

    fun langs(): SetQueries

    fun optionItems(): TypedQueries

    fun options(): IdCollectionQueries

    fun predefinedProjects(): SortedIdQueries

    fun priceConfigurations(): SingleIdQueries

    fun priceConfigurationLinks(): PriceQueries

    /**
     * Returns OptionalSetQueries, which yields rows sorted by order for an optional id and an
     * optional set of ids.
     */
    fun serverCaptures(): OptionalSetQueries

    fun shades(): ConfigurationShadeQueries

    fun shadeCategories(): CategoryDataQueries

    fun structures(): ItemQueries

    fun userInfos(): DefaultQueries

    fun version(): VisibilityQueries

    /**
     * Returns RefreshQueries, which offers refresh and no fetch.
     */
    fun zoneLinks(): RefreshQueries

    fun zones(): NamedQueries
}
