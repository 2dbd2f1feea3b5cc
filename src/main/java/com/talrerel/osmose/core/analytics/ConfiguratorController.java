/*
 * Builds the configurator's single controller from an AppContext and copies its options into the
 * static fields of ModelConfiguration and Toolbox.ToolboxMode. initialize must run once before any
 * static getter, since each getter dereferences instance. Its order matters: the context is
 * initialized first, then Model, the data providers and the analytics service are wired,
 * configuration values are read, and the user ID is sent last. The instance also creates its own
 * services and answers the ControllerInterface queries from DataLayer, ApiManager and the options,
 * caching three feature flags after their first read.
 */
package com.talrerel.osmose.core.analytics;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.api.ApiManager;
import com.talrerel.osmose.core.analytics.furniture.FurnitureBookmarkTracker;
import com.talrerel.osmose.core.analytics.furniture.FurnitureBookmarkTrackerImpl;
import com.talrerel.osmose.core.cart.email.CartEmailHelper;
import com.talrerel.osmose.core.cart.email.ProjectRecapService;
import com.talrerel.osmose.core.chooser.ScreenView;
import com.talrerel.osmose.core.chooser.Toolbox;
import com.talrerel.osmose.core.chooser.ViewerController;
import com.talrerel.osmose.core.persistence.DefaultProjectPersister;
import com.talrerel.osmose.core.persistence.ProjectPersister;
import com.talrerel.osmose.core.projectstate.QuoteExporter;
import com.talrerel.osmose.core.projectstate.QuoteExporterImpl;
import com.talrerel.osmose.core.database2.DataProviderHolder;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.application.ControllerInterface;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.api.ApiMode;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.objects.server.Catalog;

/**
 * Specialisation of the ControllerInterface for the Configurator. Holds the shared services
 * and applies the options to the model configuration.
 */
public final class ConfiguratorController implements ControllerInterface {

    // region Singleton

    private static ConfiguratorController instance;

    /**
     * The remaining final fields are set by the instance initializer and field initializers, which
     * run before this body.
     */
    private ConfiguratorController(Scene3dView options) {
        this.options = options;
    }

    public static void initialize(AppContext appContext) {
        // Runs first because every later call reads analytics, options, storage, files or models
        // from the context.
        appContext.initialize();
        instance = new ConfiguratorController(appContext.options()
        );
        // Model gets this controller as its ControllerInterface; Model.instance() is used just
        // below, so this must come first.
        Model.initialize(appContext.models(), appContext.files(), instance);
        DataProviderHolder.initialize(appContext.storage(), ApiManager.getApi());
        // Must precede sendCurrentUserId at the end and any tracking during startup, since
        // AnalyticsTracker has no default service.
        AnalyticsTracker.setService(appContext.analytics());
        final boolean isSmartphone = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.IS_A_SMARTPHONE);
        ModelConfiguration.bannerCategoriesForChooser = Model.instance().text(Strings.CONFIGURATOR_BANNER_CATEGORIES_WITH_CHOOSER);
        ModelConfiguration.bannerChooserTitle = Model.instance().text(Strings.CONFIGURATOR_BANNER_CHOOSER_TITLE);
        // Camera settings come back as numbers and are narrowed to float, and the toolbox
        // animation duration to long.
        ModelConfiguration.cameraDefaultAngleHorizontal = instance.options.getCameraSetting(Scene3dView.CameraSetting.CAMERA_INITIAL_VIEW_ANGLE_HORIZONTAL).floatValue();
        ModelConfiguration.cameraDefaultAngleVertical = instance.options.getCameraSetting(Scene3dView.CameraSetting.CAMERA_INITIAL_VIEW_ANGLE_VERTICAL).floatValue();
        ModelConfiguration.closeToolboxOnConfigurationEvent = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.CLOSE_TOOLBOX_ON_CONFIGURATION_EVENT);
        ModelConfiguration.configurationNeedsPOICButton = !instance.options.getDisplayMode().isEnterConfigWithoutButton();
        ModelConfiguration.configuratorToolboxAnimDuration = instance.options.getCameraSetting(Scene3dView.CameraSetting.CONFIGURATOR_TOOLBOX_ANIM_DURATION).longValue();
        ModelConfiguration.disableCart = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.DISABLE_CART);
        ModelConfiguration.disableI3DBVersion = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.DISABLE_I3DB_VERSION);
        ModelConfiguration.displayAccessoriesInRecap = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.DISPLAY_ACCESSORIES_IN_RECAP);
        ModelConfiguration.displayShadeCategoriesInChoosers = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.DISPLAY_SHADE_CATEGORIES_IN_CHOOSERS);
        ModelConfiguration.displayShadeReferenceInChoosers = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.DISPLAY_SHADE_REF_IN_CHOOSERS);
        ModelConfiguration.enableAutomaticProjectSaving = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_AUTOMATIC_PROJECT_SAVING);
        ModelConfiguration.enableCatalogOpeningHint = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_CATALOG_OPENING_HINT);
        ModelConfiguration.enableConfiguratorBannerRecap = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_CONFIGURATOR_BANNER_RECAP);
        ModelConfiguration.enableConfiguratorBookmarks = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_CONFIGURATOR_BOOKMARKS);
        ModelConfiguration.enableConfiguratorDatasheet = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_CONFIGURATOR_DATASHEET);
        ModelConfiguration.enableLastFurnitureDeletion = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_LAST_FURNITURE_DELETION);
        ModelConfiguration.enableInternalScreenshots = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_INTERNAL_SCREENSHOTS);
        ModelConfiguration.enableIntroductiveVideo = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_INTRODUCTIVE_VIDEO);
        ModelConfiguration.enableMultiSelection = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_MULTI_SELECTION);
        ModelConfiguration.enableShadeSpringboard = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_SHADE_SPRINGBOARD);
        ModelConfiguration.enableThemeButton = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_THEME_BUTTON);
        ModelConfiguration.enableThemeSearch = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_THEME_SEARCH);
        ModelConfiguration.hidePriceDetails = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.HIDE_PRICE_DETAILS);
        ModelConfiguration.hidePrices = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.HIDE_PRICES);
        ModelConfiguration.isScreenshotGenerator = instance.options.isShadeSpringboardEnabled();
        ModelConfiguration.linkShadePriceToFurnitureOption = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.LINK_SHADE_PRICE_TO_FURNITURE_OPTION);
        // Called only after instance is assigned, since it reads instance.options.
        applyVuforiaSettings();
        final boolean displayCatalogFullscreen = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.DISPLAY_CONFIGURATOR_CATALOG_IN_FULLSCREEN);
        final boolean enableBottomUi = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_CONFIGURATOR_BOTTOM_UI);
        for (final Toolbox.ToolboxMode mode : Toolbox.ToolboxMode.values()) {
            // A mode is fullscreen if it is CATALOG or CATALOG_REPLACE and the catalog-fullscreen
            // flag is set, or if it was already fullscreen on a smartphone or with the bottom UI;
            // on a tablet without the bottom UI, every non-catalog mode loses fullscreen.
            mode.isFullscreen = (displayCatalogFullscreen && (mode.equals(Toolbox.ToolboxMode.CATALOG) || mode.equals(Toolbox.ToolboxMode.CATALOG_REPLACE)))
                    || (mode.isFullscreen && (isSmartphone || enableBottomUi));
            // A fullscreen mode always closes on furniture change, and a mode that already closed
            // keeps doing so.
            mode.closeOnFurnitureChange = mode.closeOnFurnitureChange || mode.isFullscreen;
        }
        // Runs after the data providers are initialized with the current API.
        ApiManager.refreshApis();
        appContext.onStartupComplete();
        // Sent last, once onStartupComplete has run and the analytics service is set.
        AnalyticsTracker.sendCurrentUserId();
    }

    /**
     * Reads the Vuforia and AR settings from the options again.
     */
    public static void applyVuforiaSettings() {
        // Public so the two AR-related values can be re-read from the options later; it needs
        // instance to exist.
        ModelConfiguration.needsVuforiaData = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.NEEDS_VUFORIA_DATA);
        ModelConfiguration.isARAvailable = instance.options.isAutoSaveEnabled();
    }
    public static Scene3dView getOptions() {
        return instance.options;
    }

    public static ProjectRecapService getAccessoryService() {
        return instance.projectRecapService;
    }

    public static ViewerController getPriceService() {
        // screenView is only ever assigned a ViewerController in the instance initializer, so this
        // cast holds.
        return (ViewerController) instance.screenView;
    }

    public static ProjectPersister getShadeService() {
        return instance.projectPersister;
    }

    public static QuoteExporter getFurnitureService() {
        return instance.quoteExporter;
    }

    public static FurnitureBookmarkTracker getProjectService() {
        return instance.bookmarkTracker;
    }

    // endregion
    // region ControllerInterface

    private final ScreenView screenView;
    private final ProjectPersister projectPersister;
    private final ProjectRecapService projectRecapService = new CartEmailHelper();
    private final Scene3dView options;
    private final QuoteExporter quoteExporter;
    private final FurnitureBookmarkTracker bookmarkTracker;
    {
        // Created once per instance, so every static getter returns the same objects for the life
        // of the singleton.
        bookmarkTracker = new FurnitureBookmarkTrackerImpl();
        quoteExporter = new QuoteExporterImpl();
        screenView = new ViewerController();
        // The persister gets the same ViewerController that getPriceService returns.
        projectPersister = new DefaultProjectPersister((ViewerController) screenView);
    }

    @Override
    public final Catalog mainCatalog() {
        return DataLayer.catalogs().findCatalog(false);
    }

    @Override
    public final AccessoryConfig accessoryConfigFor(long furnitureId, Optional<Long> furnitureThemeId) {
        // A present theme ID decides alone, and furnitureId is ignored; otherwise any accessories
        // for the furniture give MULTIPLE_ACCESSORIES.
        if (furnitureThemeId.isPresent()) {
            return DataLayer.currentAssemblyThemes().accessoryConfig(furnitureThemeId.get());
        } else {
            if (DataLayer.accessories().exists(furnitureId)) {
                return AccessoryConfig.MULTIPLE_ACCESSORIES;
            } else {
                return AccessoryConfig.NO_CONFIG;
            }
        }
    }

    @Override
    public final ShadeConfig shadeConfigFor(final long furnitureId) {
        return DataLayer.dressingThemes().shadeConfig(furnitureId);
    }

    @Override
    public final boolean canDisplayPoicButton() {
        // Read from the options on each call, unlike the cached flags below.
        return !instance.options.getDisplayMode().isEnterConfigWithoutButton();
    }

    private Boolean datasheetLinkCache;
    @Override
    public final boolean forceHideDatasheetWebLink() {
        // Null means not yet read; after the first call the cached value is returned even if the
        // options change.
        if (datasheetLinkCache == null) {
            datasheetLinkCache = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.HIDE_DATASHEET_WEB_LINKS);
        }
        return datasheetLinkCache;
    }

    private Boolean partsTargetsCache;
    @Override
    public final boolean forceHidePartsTargets() {
        if (partsTargetsCache == null) {
            partsTargetsCache = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.HIDE_PARTS_TARGETS);
        }
        return partsTargetsCache;
    }

    private Boolean approximativeMatchingCache;
    @Override
    public final boolean enableApproximativeAccessoryMatching() {
        if (approximativeMatchingCache == null) {
            approximativeMatchingCache = instance.options.isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_APPROXIMATIVE_ACCESSORY_MATCHING);
        }
        return approximativeMatchingCache;
    }

    @Override
    public final boolean shouldHideFurnitureReferences() {
        // Checked on each call, so it follows API mode changes made by ApiManager.
        return ApiManager.getCurrentApiMode().equals(ApiMode.HOME_BY_ME);
    }

    @Override
    public final void onUserIdChanged(final Optional<String> id) {
        // Forwards to the analytics service's setUserId; hits built later still take their user ID
        // from DataLayer.
        AnalyticsTracker.updateUserId(id);
    }

    // endregion
}
