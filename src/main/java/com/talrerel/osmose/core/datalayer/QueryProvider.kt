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

/**
 * Single access point to every cached query group; callers reach each group through one property
 * here instead of building query objects themselves.
 */
interface QueryProvider {
    val item: ItemQueries

    val defaults: DefaultQueries

    val visibility: VisibilityQueries

    val refresh: RefreshQueries

    val named: NamedQueries

    val part: PartQueries

    val filteredId: FilteredIdQueries

    val id: IdQueries

    val text: TextQueries

    val category: CategoryQueries

    val catalog: CatalogQueries

    val collection: CollectionQueries

    val optionalId: OptionalIdQueries

    val fieldable: FieldableQueries

    val facet: FacetQueries

    val shadeSearch: ShadeSearchQueries

    val shade: ShadeQueries

    val idList: IdListQueries

    val furniture: FurnitureQueries

    val parametric: ParametricQueries

    val set: SetQueries

    val typed: TypedQueries

    val idCollection: IdCollectionQueries

    val sortedId: SortedIdQueries

    val singleId: SingleIdQueries

    val price: PriceQueries

    val optionalSet: OptionalSetQueries

    val categoryData: CategoryDataQueries

    val configurationShade: ConfigurationShadeQueries

    /**
     * Contract stated only by the name: implementations return every group to a fresh state, so
     * rows fetched before the call should not be assumed current afterwards.
     */
    fun reset()
}
