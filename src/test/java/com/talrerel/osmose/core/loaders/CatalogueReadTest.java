/*
 * Seeds the data cache with one metric catalogue called "Kitchens" and its categories, furniture,
 * options, shades and links, using CoreData.fill and row. It then reads these back through the
 * DataLayer loaders and the cache tables and checks what comes out. setUp installs CoreData and
 * then adds the shared rows before each test. Some tests fill further tables before they read.
 * Every row points at catalogue 1, and the ids are chosen to meet across tables: furniture 100
 * sits in category 11 with dressing 5, and dressing 5 with zone 9 leads to shade 300.
 */
package com.talrerel.osmose.core.loaders;

import static com.talrerel.osmose.core.db.CoreData.fill;
import static com.talrerel.osmose.core.db.CoreData.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache.DatabaseCache.CacheType;
import com.talrerel.osmose.core.cache.tables.TagTable;
import com.talrerel.osmose.core.configuration.FillMode;
import com.talrerel.osmose.core.db.CoreData;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.db.DataRow;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ServerTag;
import com.talrerel.osmose.core.model.objects.server.Shade;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CatalogueReadTest {

  @Before
  public void setUp() {
    // This runs ahead of every fill, so each test's rows go into freshly installed data.
    CoreData.install();
    fill(CacheType.CATALOGS, row("id", 1, "name", "Kitchens", "company_id", 1, "measurement_system", "metric"));
    fill(CacheType.VERSION, row("version", 1));
    fill(CacheType.COMPANIES, row("id", 1, "display_price", true));
    // Category 10 has parent_id -1 and is the root that the first test reads. Category 11 names 10
    // as its parent, so walking the children from 10 is expected to give 10 and then 11.
    fill(CacheType.CATEGORIES,
        row("id", 10, "parent_id", -1, "catalog_id", 1, "name", "Furniture", "position2", 1),
        row("id", 11, "parent_id", 10, "catalog_id", 1, "name", "Cabinets", "position2", 1));
    // The categories list holds the double 11.0 and ties the furniture to category 11. dressing_id
    // 5 is the dressing that the shade link below uses.
    fill(CacheType.FURNITURES, row("id", 100, "name", "Oak cabinet", "reference", "OAK-1", "price", 250,
        "catalog_id", 1, "dressing_id", 5, "categories", Arrays.asList(11.0)));
    // Option item 7 is matched to the furniture through item_reference "OAK-1", which is the
    // furniture's reference. Option 70 hangs off item 7 through option_item_id, and the
    // hasCandidates assertion relies on this chain.
    fill(CacheType.OPTION_ITEM, row("id", 7, "link_type", "furniture", "item_reference", "OAK-1"));
    fill(CacheType.OPTION, row("id", 70, "option_item_id", 7, "price", 30, "reference", "HANDLE", "catalog_id", 1));
    fill(CacheType.SHADES, row("id", 300, "name", "Walnut", "reference", "W1", "price", 12, "catalog_id", 1));
    // Links shade 300 to dressing 5 in zone 9. These are the same two ids passed as
    // PartCompatibility(5L, 9L) in the first test.
    fill(CacheType.DRESSING_SHADE_LINKS, row("id", 1, "dressing_id", 5, "zone_id", 9, "shade_id", 300));
  }

  @Test
  public void catalogueCategoriesAndFurnitureReadBackWithShadesOptionsAndPrices() {
    final Catalog catalog = DataLayer.catalogs().findCatalog(false);
    assertEquals("Kitchens", catalog.getName());

    final Category root = DataLayer.categories().getCategory(10L);
    // allChildren returns a reactive stream, and toList().blockingGet() collects it synchronously
    // so its order can be checked.
    final List<Category> categories = DataLayer.categories().allChildren(Optional.of(root), catalog).toList().blockingGet();
    assertEquals(Arrays.asList(10L, 11L), Arrays.asList(categories.get(0).id(), categories.get(1).id()));
    assertTrue(categories.get(1).hasFurnitures());

    // blockingFirst takes the first furniture emitted for category 11. In this data that can only
    // be furniture 100.
    final Furniture furniture = DataLayer.furnitures().getFurnituresByCategory(categories.get(1), Optional.absent(),
        FurnitureDataSource.DisplayableRule.ALL, FurnitureDataSource.RoomRule.INCLUDE_ROOMS).blockingFirst();
    assertEquals("Oak cabinet", furniture.name());
    // compareTo is used instead of equals because BigDecimal.equals also compares scale, so 250
    // and 250.00 would count as different.
    assertEquals(0, new BigDecimal("250").compareTo(furniture.rawPrice(false).get()));
    assertTrue(furniture.optionManager().hasCandidates());

    final Configuration configuration = new Configuration(-1, new Date());
    configuration.setFurniture(furniture);
    // The part's compatibility (5, 9) matches the dressing and zone of the only shade link.
    // FillMode.NOTHING is passed as the fill mode.
    final List<Shade> shades = DataLayer.shades().loadShades(configuration, ShadeSearch.ShadeSearchOutput.empty(),
        PartInstance.from(Optional.absent(), new PartInstance.PartLocation(0L, -1L, Collections.emptyList()),
            new PartInstance.PartCompatibility(5L, 9L)), Optional.absent(), FillMode.NOTHING);
    assertEquals("Walnut", shades.get(0).name());
    assertEquals(0, new BigDecimal("12").compareTo(shades.get(0).rawPrice(false).get()));
  }

  @Test
  public void assemblyLinksAreCountedPerAssemblyAndLocation() {
    // Assembly 20 has one accessory at location 50. Assembly 21 has two accessories, 100 and 101,
    // at that same location.
    fill(CacheType.ASSEMBLY_LINKS,
        row("id", 1, "accessorization_assembly_id", 20, "accessorization_location_id", 50, "accessory_id", 100),
        row("id", 2, "accessorization_assembly_id", 21, "accessorization_location_id", 50, "accessory_id", 100),
        row("id", 3, "accessorization_assembly_id", 21, "accessorization_location_id", 50, "accessory_id", 101));
    final Map<Long, String> counts = new TreeMap<>();
    // The returned rows are read like a cursor, with columns 0, 1 and 2 taken as assembly id,
    // location id and count. A TreeMap keeps the keys sorted so that toString gives a fixed order.
    final DataRow rows = CoreData.cache.assemblyLocations().fetchByIds(Arrays.asList(20L, 21L));
    while (rows.moveToNext()) counts.put(rows.getLong(0), rows.getLong(1) + ":" + rows.getLong(2));
    rows.close();
    // Each entry reads assembly=location:count, so 21=50:2 counts both of assembly 21's links at
    // location 50.
    assertEquals("{20=50:1, 21=50:2}", counts.toString());
  }

  @Test
  public void aShadeGetsOnlyTheTagsLinkedToShades() {
    // Both tags belong to catalogue 1. Tag 2 is linked to shade id 300 only with taggable_type
    // "project", so a shade lookup is expected to skip it.
    fill(CacheType.TAGS, row("id", 1, "name", "Wood", "catalog_id", 1, "position", 1),
        row("id", 2, "name", "Draft", "catalog_id", 1, "position", 2));
    fill(CacheType.TAG_LINKS, row("id", 1, "tag_id", 1, "taggable_id", 300, "taggable_type", "shade"),
        row("id", 2, "tag_id", 2, "taggable_id", 300, "taggable_type", "project"));
    final List<ServerTag> tags = ((TagTable) CoreData.cache.fetch(CacheType.TAGS)).getTagsForShade(300L);
    assertEquals(1, tags.size());
    assertEquals("Wood", tags.get(0).name());
  }

  /**
   * Builds a bare accessory for link matching. initAsEmpty runs before the fields are set, and a
   * null categories string becomes Optional.absent().
   */
  private static Accessory accessory(String reference, String categories) {
    final Accessory.AccessoryTempData data = new Accessory.AccessoryTempData();
    data.initAsEmpty();
    data.reference = reference;
    data.categoriesAsString = Optional.fromNullable(categories);
    return new Accessory(data);
  }

  @Test
  public void optionItemLinksMatchedByReferenceAndCategoryReachOnlyTheirOwnItems() {
    // Both option items share the reference "KNOB" and differ only in item_categories, "metal"
    // versus "wood".
    fill(CacheType.OPTION_ITEM,
        row("id", 8, "link_type", "accessory", "item_reference", "KNOB", "item_categories", "metal"),
        row("id", 9, "link_type", "accessory", "item_reference", "KNOB", "item_categories", "wood"));
    // The knob's "wood" category is expected to select row 9 over row 8, even though both rows
    // carry its reference.
    final Accessory knob = accessory("KNOB", "wood");
    final Accessory hinge = accessory("HINGE", "metal");
    DataLayer.getInstance().getOptionItems().loadOptionItemLinks(OptionItemLinkLoader.LinkType.ACCESSORY, Arrays.asList(knob, hinge));
    assertEquals(Optional.of(9L), knob.optionItemId());
    // the hinge is linked by its category in the first row only
    assertEquals(Optional.of(8L), hinge.optionItemId());

    // items without categories are still linked by reference
    final Accessory pull = accessory("KNOB", null);
    // With absent categories, the pull is expected to get item 9, the later of the two "KNOB"
    // rows.
    DataLayer.getInstance().getOptionItems().loadOptionItemLinks(OptionItemLinkLoader.LinkType.ACCESSORY, Arrays.asList(pull));
    assertEquals(Optional.of(9L), pull.optionItemId());
  }
}
