/*
 * Sets up the core for tests over fresh in-memory databases and fills them the way a download
 * does. install wires the model, the data provider holder and the data layer to this object, then
 * gives both the cache and the storage a new TestDatabase and resets them. fill runs server-style
 * rows through a cache table's own call mapping and write mapper. row builds those server records.
 * The overrides answer platform and cache-policy questions with fixed values.
 */
package com.talrerel.osmose.core.db;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache.DatabaseCache;
import com.talrerel.osmose.core.cache.tables.AbstractTable;
import com.talrerel.osmose.core.database.TableInsert;
import com.talrerel.osmose.core.database.ValueMap;
import com.talrerel.osmose.core.database2.DataProviderHolder;
import com.talrerel.osmose.core.database2.DatabaseStatus;
import com.talrerel.osmose.core.model.TestModel;
import com.talrerel.osmose.core.model.application.ControllerInterface;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.api.ApiCallMode;
import com.talrerel.osmose.core.model.enums.api.ApiType;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import io.reactivex.Flowable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test fixture: the core data over fresh in-memory databases, filled through the cache tables. */
public final class CoreData implements ControllerInterface, DatabaseStatus {
  /**
   * Set by install and shared by every caller of fill. Each install replaces it with a cache over
   * a new database.
   */
  public static DatabaseCache cache;

  /**
   * The order matters: the cache is taken from the holder after the holder is initialised. Each
   * database is attached before its reset, so the reset runs against the new empty database and no
   * rows carry over between tests.
   */
  public static void install() {
    final CoreData platform = new CoreData();
    TestModel.install();
    // This fixture is passed as the platform, so its overrides below answer the model's questions.
    Model.initialize(new TestModel(), null, platform);
    // The callback does nothing, so no download progress is reported.
    DataProviderHolder.initialize(platform, (endpoint, call, finished) -> { });
    DataLayer.setInstance(DataLayer.create(DataProviderHolder.getInstance(), (endpoint, call, finished) -> { }));
    cache = DataProviderHolder.getCachesAccess();
    cache.setDatabaseImplementation(new TestDatabase());
    cache.reset();
    DataProviderHolder.getStorageAccess().setDatabaseImplementation(new TestDatabase());
    DataProviderHolder.getStorageAccess().reset();
  }

  /** Writes the rows through the table's own mapping, as a download does. */
  @SafeVarargs
  public static void fill(DatabaseCache.CacheType type, Map<String, Object>... rows) {
    // Rows go through the same path as downloaded data. The table's executeCall maps them to
    // inserts, and the table's write mapper stores them.
    final AbstractTable table = cache.fetch(type);
    // A GET call with an empty URL and no parameters, used only to drive the table's mapping.
    final ApiCall call = new ApiCall(ApiType.TALREREL, ApiCallMode.GET, "", Collections.emptyMap(), null);
    final Flowable<ValueMap> content = Flowable.fromArray(rows).map(row -> new ValueMap(row, true));
    // blockingGet collects every insert before the write starts, and blockingAwait returns only
    // once the write has finished.
    final List<TableInsert> inserts = table.executeCall(call, content).toList().blockingGet();
    new DatabaseCache.TableWriteMapper(cache, table).apply(inserts).blockingAwait();
  }

  /** A server record from alternating keys and values. */
  public static Map<String, Object> row(Object... keysAndValues) {
    final Map<String, Object> row = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      final Object value = keysAndValues[i + 1];
      row.put((String) keysAndValues[i], value instanceof Number ? (Object) ((Number) value).doubleValue() : value);
    }
    return row;
  }

  @Override public ShadeConfig shadeConfigFor(long dressingId) { return DataLayer.dressingThemes().shadeConfig(dressingId); }
  @Override public void onUserIdChanged(Optional<String> userId) { }
  @Override public boolean shouldHideFurnitureReferences() { return false; }
  @Override public Catalog mainCatalog() { return DataLayer.catalogs().findCatalog(false); }
  @Override public boolean canDisplayPoicButton() { return false; }
  @Override public AccessoryConfig accessoryConfigFor(long furnitureId, Optional<Long> assemblyId) {
    // Without an assembly id the answer is always NO_CONFIG, and furnitureId is not used.
    return assemblyId.isPresent() ? DataLayer.currentAssemblyThemes().accessoryConfig(assemblyId.get()) : AccessoryConfig.NO_CONFIG;
  }
  @Override public boolean forceHidePartsTargets() { return false; }
  @Override public boolean forceHideDatasheetWebLink() { return false; }
  @Override public boolean enableApproximativeAccessoryMatching() { return false; }

  @Override public boolean isStoreMode() { return false; }
  @Override public boolean hideEmptyCategories() { return false; }
  @Override public boolean hideProjects() { return false; }
  /**
   * With these limits a cache refreshed 10 days ago is past the 7-day refresh suggestion but not
   * yet outdated at 30 days.
   */
  @Override public long daysBeforeOutdatedCache() { return 30; }
  @Override public long daysBeforeCacheRefreshSuggestion() { return 7; }
  @Override public boolean useCachedJson() { return false; }
  @Override public boolean requiresFullDownload() { return false; }
  @Override public void clearSession() { }
}
