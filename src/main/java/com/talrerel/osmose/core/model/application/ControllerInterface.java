/*
 * Declares the controller queries that core model code makes for per-furniture shade and accessory
 * configuration, the main catalog and several display flags, and the callback through which a
 * changed user id is reported; Model keeps one implementation and returns it from
 * Model.controller().
 */
package com.talrerel.osmose.core.model.application;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.objects.server.Catalog;

public interface ControllerInterface {
  /** Returns the configuration for this furniture shade. */
  ShadeConfig shadeConfigFor(final long furnitureId);

  void onUserIdChanged(final Optional<String> userId);

  boolean shouldHideFurnitureReferences();

  Catalog mainCatalog();

  boolean canDisplayPoicButton();

  /**
   * The accessory id is optional, so a lookup can be made for a furniture configuration with no
   * particular accessory.
   */
  AccessoryConfig accessoryConfigFor(final long furnitureConfigId, final Optional<Long> accessoryId);

  boolean forceHidePartsTargets();

  boolean forceHideDatasheetWebLink();

  boolean enableApproximativeAccessoryMatching();
}
