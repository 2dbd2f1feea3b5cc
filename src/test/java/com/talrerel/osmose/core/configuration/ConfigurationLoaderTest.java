/*
 * Builds a small catalog in the cached core data and checks what the configuration loader returns
 * for one furniture. Each test first calls CoreData.install and then fills cache tables with fill
 * and row, where row takes alternating column names and values. Both tests then read their results
 * through DataLayer.configurations(). The first test links every piece a dressed furniture needs,
 * and the second leaves the dressing out.
 */
package com.talrerel.osmose.core.configuration;

import static com.talrerel.osmose.core.db.CoreData.fill;
import static com.talrerel.osmose.core.db.CoreData.row;
import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache.DatabaseCache.CacheType;
import com.talrerel.osmose.core.db.CoreData;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Shade;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigurationLoaderTest {

  @Test
  public void loadsTheFurnitureWithItsStructureAndTheDefaultThemeShade() {
    CoreData.install();
    fill(CacheType.VERSION, row("version", 1));
    fill(CacheType.CATALOGS, row("id", 1, "name", "Kitchens", "company_id", 1));
    fill(CacheType.COMPANIES, row("id", 1));
    fill(CacheType.STRUCTURES, row("id", 20, "name", "Carcass", "catalog_id", 1, "reference", "S20"));
    // Furniture 100 points at structure 20 and dressing 5, and the rows below chain from these
    // ids: document 500 belongs to structure 20, zone 9 is linked to that document, and shade 300
    // is set on zone 9 both by dressing 5 and by default theme 40.
    fill(CacheType.FURNITURES, row("id", 100, "name", "Oak cabinet", "reference", "OAK-1", "catalog_id", 1,
        "structure_id", 20, "dressing_id", 5, "categories", Arrays.asList(11.0)));
    fill(CacheType.DOCUMENTS, row("id", 500, "type", "model", "fileable_type", "structure", "fileable_id", 20,
        "file_url", "http://localhost/carcass.g3db", "file_size", 10));
    fill(CacheType.ZONES, row("id", 9, "name", "Doors", "catalog_id", 1, "material_ids", Arrays.asList("doors")));
    fill(CacheType.ZONE_LINKS, row("id", 1, "zone_id", 9, "document_id", 500));
    fill(CacheType.DRESSING_CONFIGURATION, row("id", 1, "dressing_id", 5, "zone_id", 9, "override", true));
    fill(CacheType.DRESSING_SHADE_LINKS, row("id", 1, "dressing_id", 5, "zone_id", 9, "shade_id", 300));
    fill(CacheType.SHADES, row("id", 300, "name", "Walnut", "reference", "W1", "catalog_id", 1));
    fill(CacheType.THEMES, row("id", 40, "name", "Natural", "dressing_id", 5, "is_default", true, "catalog_id", 1));
    fill(CacheType.THEME_LINKS, row("id", 1, "theme_id", 40, "zone_id", 9, "shade_id", 300));

    // With the second argument absent, the assertions expect the structure and shade reached
    // through the id chain above.
    final Configuration configuration = DataLayer.configurations().loadConfiguration(100L, Optional.absent());

    assertEquals(100L, configuration.furniture().id());
    assertEquals("Carcass", configuration.structure().getName());
    // shades() is a map, and shade 300 is the only one filled, so its first value is the shade to
    // check whatever the map's order.
    final Shade shade = configuration.shades().values().iterator().next();
    assertEquals("Walnut", shade.name());
  }

  @Test
  public void loadingAllPossibilitiesKeepsAFurnitureWithoutDressing() {
    CoreData.install();
    fill(CacheType.VERSION, row("version", 1));
    fill(CacheType.CATALOGS, row("id", 1, "name", "Kitchens", "company_id", 1));
    fill(CacheType.COMPANIES, row("id", 1));
    fill(CacheType.STRUCTURES, row("id", 20, "name", "Carcass", "catalog_id", 1, "reference", "S20"));
    // No dressing_id is given, so no zone, shade or theme rows belong to this furniture.
    fill(CacheType.FURNITURES, row("id", 100, "name", "Plain shelf", "reference", "SH-1", "catalog_id", 1,
        "structure_id", 20, "categories", Arrays.asList(11.0)));

    // loadPossibilities gives a stream that toList().blockingGet() collects; the test requires
    // exactly one configuration even without a dressing.
    final List<Configuration> possibilities =
        DataLayer.configurations().loadPossibilities(100L, true).toList().blockingGet();

    assertEquals(1, possibilities.size());
    assertEquals(100L, possibilities.get(0).furniture().id());
  }
}
