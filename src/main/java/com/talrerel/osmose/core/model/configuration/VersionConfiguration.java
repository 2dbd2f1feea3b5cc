package com.talrerel.osmose.core.model.configuration;

import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;

/**
 * Defines the available flags for user part configuration. For instance, will AR button be visible to user ?
 */
public interface VersionConfiguration {

  /**
   * Configuration flag enabling AR.
   */
  boolean ENABLE_AR_ON_ROOM = true;
  /**
   * Dynamically enable/disable 3DB version for application : crossplatform datasets change
   */
  boolean ENABLE_I3DB_VERSION = false;
  /**
   * Dynamically enable/disable multi meubles projects : crossplatform datasets change
   */
  boolean ENABLE_MULTIMEUBLE = false;
  /**
   * Is wip displayed
   */
  boolean DISPLAY_WIP = false;
  /**
   * Configuration hack to display or not the 3D web button
   */
  boolean DISPLAY_WEB_BUTTON_3D = false;
  /**
   * URL displayed by configuration when clicking POII button
   */
  String MARKER_LINK = "http://vendor.example/marqueur.pdf";
  /**
   * URL displayed by configuration when clicking POII button
   */
  String DISPLAYED_MARKER_LINK = "http://vendor.example/marqueur.pdf";

  /**
   * Configuration hack to display or not projects button
   */
  boolean DISPLAY_PROJECTS = false;
  /**
   * Configuration hack to display or not main categories button
   */
  boolean DISPLAY_MAIN_CATEGORIES = false;
  /**
   * Configuration hack to display or not cart
   */
  boolean DISPLAY_CART = true;
  /**
   * Should user part display UI to let user chose which products
   * should be displayed in its application instance.
   */
  boolean DISPLAY_SHADE_PRODUCT_RANGE = false;
  /**
   * Configuration hack to display or not advanced settings
   */
  boolean DISPLAY_ADVANCED_SETTINGS = false;
  /**
   * Configuration hack to display or not configurator POII button
   */
  boolean DISPLAY_POII = true;
  /**
   * Configuration hack to display or not configurator POIC button
   */
  boolean DISPLAY_POIC = true;
  /**
   * Configuration hack to display or not configurator primary button
   */
  boolean DISPLAY_PRIMARY_BUTTON = true;
  /**
   * Configuration hack to display or not configurator secondary button
   */
  boolean DISPLAY_SECONDARY_BUTTON = true;
  /**
   * Configuration hack to display or not 3D visualisation mode
   */
  Mode3d VISUALIZATION_MODE = Mode3d.SERVER_DEFAULT;
  /**
   * URL used in the PIOC popup, used to display the configurator tutorial video
   */
  String VIDEO_URL = "";
  /**
   * Shop app specific flag, enable or not hiding of some configurator POI when adding a new one
   */
  boolean ENABLE_POI_HIDING = false;
  /**
   * Shop app specific flag->Used to distinguish between PRO app and web_mobile app.
   */
  boolean ENABLE_PRO_APP = false;
  /**
   * Shop app specific flag->Used to enable the interactive menu.
   */
  boolean ENABLE_INTERACTIVE_MENU = true;
  /**
   * Shop app specific flag->Used to enable user_captures
   */
  boolean ENABLE_USER_CAPTURES = false;
  /**
   * Configuration flag enabling people without rooms to use Multimeuble.
   */
  boolean ENABLE_MULTIMEUBLE_WITHOUT_ROOM = true;

}
