package com.talrerel.osmose.core.model.configuration;

/**
 * Global mutable switches read by the rest of the app; they are plain static fields with no
 * synchronization, so they are meant to be set once at startup before other threads read them.
 */
public final class ModelConfiguration {

  public static boolean enableAutomaticProjectSaving = false;
  /**
   * I3DB datamodel variation
   */
  public static boolean disableI3DBVersion = false;
  public static boolean disableCart = false;
  public static boolean enableInternalScreenshots = true;
  public static boolean hidePrices = false;
  public static boolean hidePriceDetails = false;
  public static boolean closeToolboxOnConfigurationEvent = false;
  /**
   * Enable AR.
   */
  public static boolean isARAvailable = false;
  public static boolean displayShadeCategoriesInChoosers = true;
  public static boolean displayShadeReferenceInChoosers = false;
  public static boolean enableMultiSelection = true;
  public static boolean enableLastFurnitureDeletion = false;
  /**
   * Positive infinity marks the angle as unset; any finite value set here replaces the default
   * camera angle.
   */
  public static float cameraDefaultAngleVertical = Float.POSITIVE_INFINITY;
  /**
   * Same unset marker as the vertical angle; the two are independent, so either can be set alone.
   */
  public static float cameraDefaultAngleHorizontal = Float.POSITIVE_INFINITY;
  public static boolean configurationNeedsPOICButton = true;
  /**
   * Empty string means no banner categories are configured for the chooser.
   */
  public static String bannerCategoriesForChooser = "";
  public static String bannerChooserTitle = "";
  public static boolean enableConfiguratorBookmarks = false;
  public static boolean enableConfiguratorBannerRecap = false;
  public static boolean enableConfiguratorDatasheet = false;
  /**
   * Enable Virtual Table Top shade browser selector
   */
  public static boolean enableShadeSpringboard = false;
  /**
   * Link shade price to furniture option
   */
  public static boolean linkShadePriceToFurnitureOption = false;
  /**
   * How many milliseconds should it take the configurator toolbox to appear / disappear when the user interacts with it.
   */
  public static long configuratorToolboxAnimDuration = 0;
  /**
   * Whether to display accessories in the configuration recap screen or not.
   */
  public static boolean displayAccessoriesInRecap = true;
  /**
   * Defines or not wether the side menu theming button should be shown regardless of current user rights.
   */
  public static boolean enableThemeButton = true;
  /**
   * Enable ThemeBrowser to search themes using ActionBarView search input
   */
  public static boolean enableThemeSearch = true;
  /**
   * Enable Catalog Opening Hint
   */
  public static boolean enableCatalogOpeningHint = true;
  /**
   * Whether to enable the introductive video for user parts or not.
   */
  public static boolean enableIntroductiveVideo = true;
  /**
   * Whether the Vuforia SDK/Native code should be initialized with a set of markers or not.
   * Not all user parts need Vuforia - disabling this setting saves some memory.
   */
  public static boolean needsVuforiaData = true;
  /**
   * Whether the current application instance is a screenshot generator (true) or not (false).
   */
  public static boolean isScreenshotGenerator = false;

  /**
   * Private so the class is never instantiated; all access goes through the static fields.
   */
  private ModelConfiguration() {
  }
}
