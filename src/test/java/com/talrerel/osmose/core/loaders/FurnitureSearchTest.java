/*
 * Checks that a text value saved on a catalog's first simple search field narrows one category's
 * furniture to the single piece that matches it. The test installs the core data, fills the caches
 * row by row and rebuilds the furniture index. It then builds a FurnitureSearch from the catalog's
 * simple fields and asks the furniture loader for the category's furniture, blocking until the
 * list comes back.
 */
package com.talrerel.osmose.core.loaders;

import static com.talrerel.osmose.core.db.CoreData.fill;
import static com.talrerel.osmose.core.db.CoreData.row;
import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache.DatabaseCache.CacheType;
import com.talrerel.osmose.core.db.CoreData;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FurnitureSearchTest {

  @Test
  public void textSearchFindsTheMatchingFurnitureOfTheCategory() {
    // The caches are installed before any row is filled into them.
    CoreData.install();
    fill(CacheType.VERSION, row("version", 1));
    // name_search_enabled is set on the catalog, and the test relies on fields.get(0) being the
    // field that this flag enables.
    fill(CacheType.CATALOGS, row("id", 1, "name", "Kitchens", "company_id", 1, "name_search_enabled", true));
    fill(CacheType.COMPANIES, row("id", 1));
    fill(CacheType.CATEGORIES, row("id", 11, "parent_id", -1, "catalog_id", 1, "name", "Cabinets"));
    // Both rows share catalog 1 and category 11 (a double, as the categories list holds it), so
    // only the text can tell them apart: "Oak" matches 100's name and reference and neither of
    // 101's.
    fill(CacheType.FURNITURES,
        row("id", 100, "name", "Oak cabinet", "reference", "OAK-1", "catalog_id", 1, "categories", Arrays.asList(11.0)),
        row("id", 101, "name", "Pine shelf", "reference", "PINE-1", "catalog_id", 1, "categories", Arrays.asList(11.0)));
    // Rebuilt after the furniture rows are filled, so the search reads an index that holds both of
    // them.
    DataLayer.furnitures().resetFurnitureIndex();

    final Catalog catalog = DataLayer.catalogs().findCatalog(false);
    final List<FurnitureField> fields = DataLayer.furnitures().getSearchFields(catalog).simpleFields();
    final FurnitureSearch search = new FurnitureSearch();
    // Only this first field carries a value; addAll then adds every simple field of the catalog to
    // the search.
    search.saveValue(fields.get(0), "Oak");
    search.addAll(fields);

    // The search goes in as present and the other Optional as absent; blockingGet waits for the
    // list, so the asserts run on the finished result.
    final List<Furniture> found = DataLayer.furnitures().getFurnituresByCategories(
        Collections.singleton(DataLayer.categories().getCategory(11L)), Optional.of(search), Optional.absent(),
        FurnitureDataSource.DisplayableRule.ALL, FurnitureDataSource.RoomRule.INCLUDE_ROOMS).toList().blockingGet();
    assertEquals(1, found.size());
    assertEquals(100L, found.get(0).id());
  }
}
