/*
 * Holds one process-wide Model that bundles the platform's ModelApp, FileApp and
 * ControllerInterface and hands them out through static accessors. initialize must run before any
 * accessor, because each accessor dereferences the static instance. The class also caches the
 * ecotax mode and each catalog's price-display flag; togglePriceDisplay writes the flipped flag
 * through ModelApp and then clears that cache.
 */
package com.talrerel.osmose.core.model.application;

import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.util.Map;

/**
 * Proxy to get access to model application implementation.
 */
public class Model {
  public static void initialize(
      final ModelApp modelImplementation,
      final FileApp fileImplementation,
      final ControllerInterface controller) {
    // Re-initializing drops the previous instance's references before the new Model replaces it.
    if (instance != null) { instance.free(); }
    instance = new Model(modelImplementation, fileImplementation, controller);
  }

  private static Model instance;

  private void free() {
    appImplementation = null;
    fileApp = null;
    controller = null;
  }

  private Model(
      final ModelApp modelImplementation,
      final FileApp fileImplementation,
      final ControllerInterface controller) {
    this.appImplementation = modelImplementation;
    this.fileApp = fileImplementation;
    this.controller = controller;
  }

  private ModelApp appImplementation;
  private FileApp fileApp;
  private ControllerInterface controller;

  public static ModelApp instance() {
    return instance.appImplementation;
  }

  public static FileApp files() {
    return instance.fileApp;
  }

  public static ControllerInterface controller() {
    return instance.controller;
  }

  private static EcotaxMode cachedEcotaxMode = null;

  public static EcotaxMode ecotaxMode() {
    // Read from ModelApp on the first call and kept from then on; initialize does not reset it, so
    // a later implementation's ecotax mode is never consulted.
    if (cachedEcotaxMode == null) cachedEcotaxMode = Model.instance().ecotaxMode();
    return cachedEcotaxMode;
  }

  private static final Map<Long, Boolean> CATALOG_PRICE_DISPLAY_CACHE = Maps.newHashMapWithExpectedSize(50);

  public static boolean correctedPriceDisplay(final Furniture furniture) {
    return furniture.displayPriceOriginalValue()
        && Model.rawPriceDisplay(furniture.catalog());
  }

  public static boolean rawPriceDisplay(final Catalog catalog) {
    // Cache keyed by catalog id: on a miss, ModelApp.correctedPriceDisplay is asked and its answer
    // stored. For example, the first call for catalog 7 queries the app, and later calls return
    // the stored Boolean until invalidatePriceDisplay runs.
    Boolean result = CATALOG_PRICE_DISPLAY_CACHE.get(catalog.getId());
    if (result == null) {
      result = instance().correctedPriceDisplay(catalog);
      CATALOG_PRICE_DISPLAY_CACHE.put(catalog.getId(), result);
    }
    return result;

  }

  public static void togglePriceDisplay(final Catalog catalog) {
    final boolean oldValueRaw = rawPriceDisplay(catalog);
    instance().setPriceDisplay(catalog, !oldValueRaw);
    // Clearing after the write is needed, otherwise rawPriceDisplay would keep returning the value
    // from before the toggle.
    invalidatePriceDisplay();
  }

  public static void invalidatePriceDisplay() {
    CATALOG_PRICE_DISPLAY_CACHE.clear();
  }
}
