/*
 * Static facade over one SharedPreferences instance, which init must set before any other call
 * because every getter and setter dereferences it. The generic typed accessors (getBoolean,
 * getString, getInt, getFloat, getOptionalFloat) read through per-type Guava caches. On a miss
 * they fall back to per-key defaults from the private get*Default switches, which also reject
 * unknown keys. The matching setters check the key the same way, write, then invalidate that cache
 * entry. The dedicated accessors for download state, help screens, credentials, filter and image
 * settings, cache date and visualization mode mostly go to preferences directly. Catalog-specific
 * keys are built by appending a catalog id to a root name.
 */
package com.talrerel.osmose.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.talrerel.osmose.android.activities.splashscreen.SplashScreenActivity;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.configuration.DateFormats;
import com.talrerel.osmose.core.model.configuration.VersionConfiguration;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Manage shared preferences in a simplified way. Used Entity's Id as a key.
 * Boolean preferences should tell if a data is enable or disable. Default value
 * is an Enable.
 */
@SuppressLint("CommitPrefEdits")
public final class Preferences {

    private static final String DOWNLOAD_SIZE_ID = "DOWNLOAD_SIZE_ID";
    /**
     * Holds the enum constant name of a splash screen download mode; the key is removed rather
     * than written when the mode is absent.
     */
    private static final String DOWNLOAD_MODE_ID = "DOWNLOAD_MODE_ID";
    private static final String DOWNLOAD_ALL_SWITCH = "DOWNLOAD_ALL_SWITCH";
    private static final String FULL_DOWNLOAD = "FULL_DOWNLOAD";
    /**
     * Stored as a string from DateFormats.formatDbDate and parsed back with
     * DateFormats.parseDbDate.
     */
    private static final String LAST_CACHE_UPDATE = "LAST_CACHE_UPDATE";
    private static final String IS_AR_CORE_AVAILABLE = "IS_AR_CORE_AVAILABLE";
    private static final String VISUALIZATION_MODE = "VISUALIZATION_MODE";
    private static final String ANTIALIAS_ACTIVATION = "ANTIALIAS_ACTIVATION";
    private static final String EXTERNAL_TOKEN_ID = "EXTERNAL_TOKEN_ID";
    private static final String DEEP_LINK_URI = "DEEP_LINK_URI";
    private static final String DEEP_LINK_RECEIVED = "DEEP_LINK_RECEIVED";
    private static final String STORE_MODE = "STORE_MODE";
    /**
     * Master help switch: isEnabled ANDs every per-screen flag with this one, so setting it false
     * hides all help at once.
     */
    private static final String HELP_ID = "HELP_ID";
    private static final String AR_SCREEN_VIDEO_ID = "AR_SCREEN_VIDEO_ID";
    /**
     * Per-screen help flags; resetScreenHelp sets each of these, plus HELP_ID and
     * AR_SCREEN_VIDEO_ID, back to true.
     */
    private static final String CATALOG_SCREEN_CATEGORY_ID = "CATALOG_SCREEN_CATEGORY_ID";
    private static final String CATALOG_SCREEN_FURNITURES_ID ="CATALOG_SCREEN_FURNITURES_ID";
    private static final String CONFIGURATOR_SCREEN_ID = "CONFIGURATOR_SCREEN_ID";
    private static final String FURNITURE_SCREEN_NOVISUALIZE_ID = "FURNITURE_SCREEN_NOVISUALIZE_ID";
    private static final String FURNITURE_SCREEN_VISUALIZE_ID = "FURNITURE_SCREEN_VISUALIZE_ID";
    private static final String HOME_SCREEN_CATALOG_ID = "HOME_SCREEN_CATALOG_ID";
    private static final String HOME_SCREEN_DRAWER_ID = "HOME_SCREEN_DRAWER_ID";
    private static final String HOME_SCREEN_VIDEO_ID = "HOME_SCREEN_VIDEO_ID";
    private static final String CLOSE_BIG_LOADING = "CLOSE_BIG_LOADING";
    /**
     * Its default is maxConfigurationCount, which init loads from resources.
     */
    private static final String CONFIGURATION_MAX_COUNT = "CONFIGURATION_MAX_COUNT";
    /**
     * Image adjustment values
     */
    private static final String CONTRAST_VALUE = "CONTRAST_VALUE";
    private static final String LUMINOSITY_VALUE = "LUMINOSITY_VALUE";
    private static final String SATURATION_VALUE = "SATURATION_VALUE";
    /**
     * Filter values
     */
    private static final String TRANSLATION_FILTER_MINCUTOFF = "TRANSLATION_FILTER_MINCUTOFF";
    private static final String TRANSLATION_FILTER_BETA = "TRANSLATION_FILTER_BETA";
    private static final String TRANSLATION_FILTER_DCUTOFF = "TRANSLATION_FILTER_DCUTOFF";
    private static final String ROTATION_FILTER_MINCUTOFF = "ROTATION_FILTER_MINCUTOFF";
    private static final String ROTATION_FILTER_BETA = "ROTATION_FILTER_BETA";
    private static final String ROTATION_FILTER_DCUTOFF = "ROTATION_FILTER_DCUTOFF";
    private static final String FILTER_ORDER = "FILTER_ORDER";
    /**
     * Quality
     */
    private static final String RENDERER_CAMERA_SENSIBILITY = "RENDERER_CAMERA_SENSIBILITY";
    private static final String RENDERER_QUALITY = "RENDERER_QUALITY";
    private static final String CAMERA_QUALITY = "CAMERA_QUALITY";
    /**
     * Screenshotator values
     */
    private static final String SCREENSHOTATOR_VIEW_ANGLE_HORIZONTAL = "SCREENSHOTATOR_VIEW_ANGLE_HORIZONTAL";
    private static final String SCREENSHOTATOR_VIEW_ANGLE_VERTICAL = "SCREENSHOTATOR_VIEW_ANGLE_VERTICAL";
    /**
     * Configurator
     */
    private static final String CONFIGURATOR_INITIAL_ZOOM = "CONFIGURATOR_INITIAL_ZOOM";
    private static final String CONFIGURATOR_SCREENSHOT_OVERLAY = "CONFIGURATOR_SCREENSHOT_OVERLAY";
    private static final String CONFIGURATOR_SCRIPTS_DETAILED_REPORTS = "CONFIGURATOR_SCRIPTS_DETAILED_REPORTS";
    /**
     * Data sorting
     */
    private static final String PROJECT_SORTING = "PROJECT_SORTING";
    /**
     * Catalog roots are never stored alone: buildCatalogKey appends a catalog id, and the default
     * switches match them with startsWith.
     */
    private static final String CATALOG_PRICE_COEFFICIENT = "CATALOG_PRICE_COEFFICIENT";
    private static final String CATALOG_DEFAULT_CURRENCY = "CATALOG_DEFAULT_CURRENCY";
    private static final String CATALOG_PRICE_DISPLAY = "CATALOG_PRICE_DISPLAY";
    private static final String CRASH_REPORTING_STATE = "CRASH_REPORTING_STATE";
    private static final String ANALYTICS_STATE = "ANALYTICS_STATE";
    private static final String LAST_FIRST_NAME = "LAST_FIRST_NAME";
    private static final String LAST_LAST_NAME = "LAST_LAST_NAME";
    private static final String LAST_ADDRESS_STREET = "LAST_ADDRESS_STREET";
    private static final String LAST_ADDRESS_ZIPCODE = "LAST_ADDRESS_ZIPCODE";
    private static final String LAST_ADDRESS_CITY = "LAST_ADDRESS_CITY";
    private static final String LAST_PHONE_NUMBER = "LAST_PHONE_NUMBER";
    private static final String LAST_DRIVE_ACCOUNT = "LAST_DRIVE_ACCOUNT";
    private static final String PASSWORD = "PASSWORD";
    private static final String LOGIN = "LOGIN";
    private static final String ECOLIX_LOGIN = "ECOLIX_LOGIN";
    private static final String ECOLIX_PASSWORD = "ECOLIX_PASSWORD";
    private static final String ECOLIX_STORE_CODE = "ECOLIX_STORE_CODE";
    private static final String LAST_SELECTED_STORE = "LAST_SELECTED_STORE";
    /**
     * Read-through caches, one per value type, each capped at 100 entries by Guava size-based
     * eviction; an evicted key reloads from preferences on its next read. A setter that skips
     * invalidating its entry leaves reads returning the old value.
     */
    private static final Cache<String, Boolean> booleanCache = CacheBuilder.newBuilder()
            .maximumSize(100L)
            .build();
    private static final Cache<String, Integer> integerCache = CacheBuilder.newBuilder()
            .maximumSize(100L)
            .build();
    private static final Cache<String, Float> floatCache = CacheBuilder.newBuilder()
            .maximumSize(100L)
            .build();
    private static final Cache<String, String> stringCache = CacheBuilder.newBuilder()
            .maximumSize(100L)
            .build();
    /**
     * Caches presence as well as value, so a missing key is held as Optional.absent until
     * setOptionalFloat invalidates it.
     */
    private static final Cache<String, Optional<Float>> optionalFloatCache = CacheBuilder.newBuilder()
            .maximumSize(100L)
            .build();
    /**
     * Null until init runs; every accessor dereferences it, so a call made before init throws
     * NullPointerException.
     */
    private static SharedPreferences preferences;
    /**
     * Zero until init runs; getIntDefault returns it for CONFIGURATION_MAX_COUNT.
     */
    private static int maxConfigurationCount;
    private static String moneySymbol;

    /**
     * Used to initialize the preference manager.
     *
     * @param context The Context to register the default Preferences values.
     */
    public static void init(@NonNull final Context context) {
        // Uses the application context so the static field holds that context rather than the
        // caller's own.
        preferences = new PreferencesWrapper(context.getApplicationContext());
        // Both resource values are read once here, so later resource changes are only picked up
        // when init runs again.
        moneySymbol = context.getString(R.string.money_symbol);
        maxConfigurationCount = context.getResources()
                .getInteger(R.integer.configurator_maximum_configurations);

    }

    /**
     * Retrieve the money symbol to display.
     *
     * @return money symbol from resources.
     */
    public static String getMoneySymbol() {
        return moneySymbol;
    }

    /**
     * Get current download size.
     *
     * @return 0 if no download in progress.
     */
    public static long getDownloadSize() {
        return preferences.getLong(DOWNLOAD_SIZE_ID, 0L);
    }

    /**
     * Modify current download size.
     *
     * @param downloadSize new value
     */
    public static void setDownloadSize(final long downloadSize) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Preferences.DOWNLOAD_SIZE_ID, downloadSize);
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // that follows sees the new value.
        editor.apply();
    }

    /**
     * Get last splashscreen current download mode.
     *
     * @return current mode if any or absent.
     */
    public static Optional<SplashScreenActivity.SplashscreenDownloadMode> getDownloadMode() {
        // A null default separates a missing key from a stored name.
        String downloadData = preferences.getString(DOWNLOAD_MODE_ID, null);
        if (downloadData == null) {
            return Optional.absent();
        } else {
            try {
                // valueOf throws IllegalArgumentException when the stored text matches no constant
                // of the enum.
                return Optional.of(SplashScreenActivity.SplashscreenDownloadMode.valueOf(downloadData));
            } catch (final Exception e) {

                // Reported silently and treated as absent. The bad value is left in place, so each
                // later call reports again until setDownloadMode overwrites or removes it.
                ConfiguratorController.getOptions()
                        .onReport(ErrorReport.silent(new IllegalArgumentException("This should not happen too often (only after app reinstal during paused download)", e)).report);

                return Optional.absent();
            }
        }
    }

    /**
     * Stores the mode by enum name so getDownloadMode can restore it with valueOf; absent removes
     * the key instead of storing anything.
     */
    public static void setDownloadMode(final Optional<SplashScreenActivity.SplashscreenDownloadMode> mode) {
        SharedPreferences.Editor editor = preferences.edit();
        if (mode.isPresent()) {
            editor.putString(DOWNLOAD_MODE_ID, mode.get()
                    .name());
        } else {
            editor.remove(DOWNLOAD_MODE_ID);
        }
        editor.apply();
    }

    /**
     * Indicates if all the user interface should be visible.
     *
     * @return if help screens should be displayed.
     */
    public static boolean isHelpEnabled() {
        return preferences.getBoolean(HELP_ID, true);
    }

    /**
     * Enabling goes through resetScreenHelp, so every listed help screen shows again. Disabling
     * writes only HELP_ID false, which leaves the per-screen flags intact while isEnabled reports
     * false for all of them.
     */
    public static void setHelpEnabled(final boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        if (enabled) {
            resetScreenHelp();
        } else {
            editor.putBoolean(HELP_ID, enabled);
            // Drops the cached HELP_ID that isEnabled combines with each screen flag, so the new
            // value is seen at once.
            booleanCache.invalidate(HELP_ID);
        }
        editor.apply();
    }

    /**
     * Reset all Help layouts states.
     */
    public static void resetScreenHelp() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(CATALOG_SCREEN_CATEGORY_ID, true);
        editor.putBoolean(CATALOG_SCREEN_FURNITURES_ID, true);
        editor.putBoolean(CONFIGURATOR_SCREEN_ID, true);
        editor.putBoolean(FURNITURE_SCREEN_NOVISUALIZE_ID, true);
        editor.putBoolean(FURNITURE_SCREEN_VISUALIZE_ID, true);
        editor.putBoolean(HELP_ID, true);
        editor.putBoolean(HOME_SCREEN_CATALOG_ID, true);
        editor.putBoolean(HOME_SCREEN_DRAWER_ID, true);
        editor.putBoolean(HOME_SCREEN_VIDEO_ID, true);
        editor.putBoolean(AR_SCREEN_VIDEO_ID, true);
        // Clears the whole boolean cache, not just the help keys, because isEnabled caches each
        // screen key and HELP_ID; unrelated keys simply reload on their next read.
        booleanCache.invalidateAll();
        editor.apply();
    }

    /**
     * True only when both the key's own flag and HELP_ID are true, each defaulting to true if
     * never written. Example: after disable(HOME_SCREEN_VIDEO_ID) that key reads false whatever
     * HELP_ID holds, and after setHelpEnabled(false) every key reads false. Unlike getBoolean, any
     * key is accepted because the default is a fixed true.
     */
    public static boolean isEnabled(final String key) {
        try {
            return booleanCache.get(key, () -> preferences.getBoolean(key, true))
                    && booleanCache.get(HELP_ID, () -> preferences.getBoolean(HELP_ID, true));
        } catch (final ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes false and drops the cached value so the next isEnabled reloads it; resetScreenHelp
     * restores the listed screen keys.
     */
    public static void disable(final String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, false);
        editor.apply();
        booleanCache.invalidate(key);
    }

    /**
     * Uncached read that defaults to false when never set.
     */
    public static boolean isBigLoadingClosed() {
        return preferences.getBoolean(CLOSE_BIG_LOADING, false);
    }

    public static void setBigLoadingClosed(final boolean isClosed) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(CLOSE_BIG_LOADING, isClosed);
        editor.apply();
    }

    /**
     * The default comes from a fraction resource for the three image keys and is 0.0 for any other
     * key. Values are stored as float, so the returned double carries float precision, and reads
     * bypass the caches.
     */
    public static double getImageAdjustment(@NonNull final Context context, final String key) {
        double value;
        switch (key) {
            case CONTRAST_VALUE:
                value = ResourceUtils.getFloatResource(context, R.fraction.contrast_default_value);
                break;
            case LUMINOSITY_VALUE:
                value = ResourceUtils.getFloatResource(context, R.fraction.luminosity_default_value);
                break;
            case SATURATION_VALUE:
                value = ResourceUtils.getFloatResource(context, R.fraction.saturation_default_value);
                break;
            default:
                value = 0.0;
        }

        // The resource default is used only when the key was never written.
        return preferences.getFloat(key, (float) value);
    }

    public static void setImageAdjustment(final double value, final String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, (float) value);
        editor.apply();
    }

    /**
     * Hard-coded defaults per filter key, and 0.0 for unknown keys. Values round-trip through
     * float, so a default or stored 0.005 reads back as about 0.004999999888.
     */
    public static double getFilterParameter(final String key) {
        double value;
        switch (key) {
            case ROTATION_FILTER_MINCUTOFF:
                value = 50;
                break;
            case ROTATION_FILTER_BETA:
                value = 0.01;
                break;
            case ROTATION_FILTER_DCUTOFF:
                value = 1.5;
                break;
            case TRANSLATION_FILTER_MINCUTOFF:
                value = 50;
                break;
            case TRANSLATION_FILTER_BETA:
                value = 0.005;
                break;
            case TRANSLATION_FILTER_DCUTOFF:
                value = 7;
                break;
            default:
                value = 0.0;
        }

        return preferences.getFloat(key, (float) value);
    }

    public static void setFilterParameter(final double value, final String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, (float) value);
        editor.apply();
    }

    /**
     * Default order is 6 when never set.
     */
    public static int getFilterOrder() {
        return preferences.getInt(FILTER_ORDER, 6);
    }

    public static void setFilterOrder(final int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(FILTER_ORDER, value);
        editor.apply();
    }

    /**
     * Both values go through one editor, so they are applied together.
     */
    public static void setCredentials(final String login, final String password) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LOGIN, login);
        editor.putString(PASSWORD, password);
        editor.apply();
    }

    public static void clearCredentials() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(LOGIN);
        editor.remove(PASSWORD);
        editor.apply();
    }

    public static Optional<String> getLogin() {
        String login = preferences.getString(LOGIN, null);
        // An empty stored login is treated as absent, the same as a missing key.
        if (login != null && login.isEmpty()) {
            login = null;
        }

        return Optional.fromNullable(login);
    }

    public static Optional<String> getPassword() {
        String password = preferences.getString(PASSWORD, null);
        // Same rule as getLogin: an empty string counts as no password.
        if (password != null && password.isEmpty()) {
            password = null;
        }

        return Optional.fromNullable(password);
    }

    public static void setLastCacheUpdate(final Date lastCacheUpdate) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null date removes the key, so getLastCacheUpdate then returns null.
        if (lastCacheUpdate == null) {
            editor.remove(LAST_CACHE_UPDATE);
        } else {
            editor.putString(LAST_CACHE_UPDATE, DateFormats.formatDbDate(lastCacheUpdate));
        }
        editor.apply();
    }

    public static Date getLastCacheUpdate() {
        final String value = preferences.getString(LAST_CACHE_UPDATE, null);
        if (value != null) {
            try {
                return DateFormats.parseDbDate(value);
            } catch (final ParseException e) {
                // Removes an unparseable value so later calls return null without trying to parse
                // it again.
                setLastCacheUpdate(null);
            }
        }
        return null;
    }

    /**
     * Determine which visualization modes are available
     *
     * @return The list of visualization modes allowed in the app
     */
    public static List<Mode3d> getAvailableModes(@NonNull final Context context) {
        // VIEWER is always added first, and getVisualizationMode uses the first entry as its
        // fallback.
        final List<Mode3d> availableModes = new ArrayList<>(2);
        availableModes.add(Mode3d.VIEWER);

        // Because && binds tighter than ||, AR needs enable_ar_support plus either the
        // IS_AR_CORE_AVAILABLE preference or enable_vuforia_support on an architecture without
        // "86". Example: with ARCore unavailable and os.arch "x86_64", the Vuforia branch fails
        // and only VIEWER is returned.
        final boolean isArSupported =
                context.getResources()
                        .getBoolean(R.bool.enable_ar_support)
                && (getBoolean(context, IS_AR_CORE_AVAILABLE)
                || context.getResources()
                .getBoolean(R.bool.enable_vuforia_support)
                && !System.getProperty("os.arch")
                .toLowerCase(Locale.ENGLISH)
                .contains("86"));
        if (isArSupported) {
            // AR and SERVER_DEFAULT are added together, never one alone.
            availableModes.add(Mode3d.AR);
            availableModes.add(Mode3d.SERVER_DEFAULT);
        }

        return availableModes;
    }

    public static void setVisualizationMode(@NonNull final Mode3d mode) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as the mode's server value, which Mode3d.fromValue turns back into a mode.
        editor.putString(VISUALIZATION_MODE, mode.serverValue());
        editor.apply();
    }

    public static Mode3d getVisualizationMode(@NonNull final Context context) {
        // When nothing is stored, the default is the server value of
        // VersionConfiguration.VISUALIZATION_MODE.
        final Mode3d mode = Mode3d.fromValue(preferences.getString(VISUALIZATION_MODE, VersionConfiguration.VISUALIZATION_MODE.serverValue()));

        final List<Mode3d> availableModes = getAvailableModes(context);
        // A stored or default mode that this device cannot use, such as AR without support, falls
        // back to the first available mode, VIEWER.
        if (!availableModes.isEmpty() && !availableModes.contains(mode)) {
            return availableModes.get(0);
        }

        return mode;
    }

    public static void setBoolean(@NonNull final Context context, @NonNull final String key, final boolean value) {
        // Called only for its side effect: it throws IllegalArgumentException for keys without a
        // boolean default, so an unknown key is rejected before anything is written.
        getBooleanDefault(context, key);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
        // Invalidated after apply so the next getBoolean loads the new value into the cache.
        booleanCache.invalidate(key);
    }

    public static void setString(@NonNull final Context context, @NonNull final String key, @NonNull final String value) {
        // Same key check as setBoolean, made against the string defaults.
        getStringDefault(context, key);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
        stringCache.invalidate(key);
    }

    public static void setInt(@NonNull final Context context, @NonNull final String key, final int value) {
        // Key check against the int defaults before writing.
        getIntDefault(context, key);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
        integerCache.invalidate(key);
    }

    public static void setFloat(@NonNull final Context context, @NonNull final String key, final float value) {
        // Key check against the float defaults before writing.
        getFloatDefault(context, key);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.apply();
        floatCache.invalidate(key);
    }

    public static void setOptionalFloat(@NonNull final Context context, @NonNull final String key, final Float value) {
        // Checked against the float defaults, so only CONFIGURATOR_INITIAL_ZOOM and catalog price
        // coefficient keys are accepted.
        getFloatDefault(context, key);
        SharedPreferences.Editor editor = preferences.edit();
        if (value != null) {
            editor.putFloat(key, value);
        } else {
            // Null removes the key, so getOptionalFloat then returns null rather than a default.
            editor.remove(key);
        }
        // commit writes synchronously, unlike the apply used by the other setters.
        editor.commit();
        // Only the optional cache is invalidated here; getFloat keeps its own entry for the same
        // key.
        optionalFloatCache.invalidate(key);
    }

    public static boolean getBoolean(@NonNull final Context context, @NonNull final String key) {
        try {
            // On a cache miss this loads the stored value or, if never written, the key's default.
            // The result stays cached until a setter invalidates it or the entry is evicted.
            return booleanCache.get(key, () -> preferences.getBoolean(key, getBooleanDefault(context, key)));
        } catch (final ExecutionException e) {
            // Guava reports loader failures as ExecutionException; they are rethrown unchecked so
            // callers need no try block.
            throw new IllegalArgumentException("Error during boolean retrieving", e);
        }
    }

    public static String getString(@NonNull final Context context, @NonNull final String key) {
        try {
            return stringCache.get(key, () -> preferences.getString(key, getStringDefault(context, key)));
        } catch (final ExecutionException e) {
            throw new IllegalArgumentException("Error during string retrieving", e);
        }
    }

    public static int getInt(@NonNull final Context context, @NonNull final String key) {
        try {
            return integerCache.get(key, () -> preferences.getInt(key, getIntDefault(context, key)));
        } catch (final ExecutionException e) {
            throw new IllegalArgumentException("Error during integer retrieving", e);
        }
    }

    public static float getFloat(@NonNull final Context context, @NonNull final String key) {
        try {
            return floatCache.get(key, () -> preferences.getFloat(key, getFloatDefault(context, key)));
        } catch (final ExecutionException e) {
            throw new IllegalArgumentException("Error during float retrieving", e);
        }
    }

    static Float getOptionalFloat(@NonNull final Context context, @NonNull final String key) {
        try {
            return optionalFloatCache.get(key, () -> {
                // contains separates a missing key from a stored one, so absence is cached as
                // Optional.absent and returned as null by orNull.
                if (preferences.contains(key)) {
                    // getFloatDefault is evaluated even though the key exists, so a key without a
                    // float default still throws.
                    return Optional.fromNullable(preferences.getFloat(key, getFloatDefault(context, key)));
                }
                return Optional.absent();
            })
                    .orNull();
        } catch (final ExecutionException e) {
            throw new IllegalArgumentException("Error during optional float retrieving", e);
        }
    }

    /**
     * Returns a key, not a coefficient: the root followed by the catalog id, which the float
     * accessors accept with a default of 1.
     */
    static String getCatalogPriceCoefficient(final Catalog catalog) {
        return buildCatalogKey(catalog, CATALOG_PRICE_COEFFICIENT);
    }

    /**
     * Key for the boolean accessors, whose default for this root is true.
     */
    public static String getCatalogPriceDisplay(final Catalog catalog) {
        return buildCatalogKey(catalog, CATALOG_PRICE_DISPLAY);
    }

    /**
     * This key is only accepted by the boolean accessors, where its default is false.
     */
    public static String getCatalogDefaultCurrency(final Catalog catalog) {
        return buildCatalogKey(catalog, CATALOG_DEFAULT_CURRENCY);
    }

    private static String buildCatalogKey(final Catalog catalog, final String root) {
        // A null catalog maps to id 0. Example: a catalog with id 42 gives
        // "CATALOG_PRICE_DISPLAY42", and null gives "CATALOG_PRICE_DISPLAY0".
        return new StringBuilder(root).append(catalog == null ? 0L : catalog.getId())
                .toString();
    }

    /**
     * Defaults for boolean keys. Unknown keys throw, and both getBoolean and setBoolean rely on
     * this to reject them. Exact names are matched first; catalog keys reach the default branch
     * and are matched by prefix.
     */
    private static boolean getBooleanDefault(@NonNull final Context context, @NonNull final String key) {
        return switch (key) {
            case DOWNLOAD_ALL_SWITCH ->
                    context.getResources()
                            .getBoolean(R.bool.splaschscreen_download_all_default_state);
            case CONFIGURATOR_SCRIPTS_DETAILED_REPORTS, FULL_DOWNLOAD, IS_AR_CORE_AVAILABLE, ANTIALIAS_ACTIVATION, STORE_MODE, DEEP_LINK_RECEIVED ->
                    false;

            case CRASH_REPORTING_STATE, ANALYTICS_STATE -> true;

            default -> {
                // Catalog keys are prefixed roots followed by the catalog id
                if (key.startsWith(CATALOG_DEFAULT_CURRENCY)) {
                    yield false;
                }
                else if (key.startsWith(CATALOG_PRICE_DISPLAY)) {
                    yield true;
                }
                else {
                    throw new IllegalArgumentException("Invalid app parameter key");
                }
            }
        };
    }


    /**
     * Personal, account and link fields default to an empty string, while the screenshot overlay
     * default is resolved from the context; other keys throw.
     */
    private static String getStringDefault(@NonNull final Context context, @NonNull final String key) {
        return switch (key) {
            case EXTERNAL_TOKEN_ID, ECOLIX_LOGIN, ECOLIX_PASSWORD, ECOLIX_STORE_CODE, DEEP_LINK_URI, LAST_FIRST_NAME, LAST_LAST_NAME, LAST_ADDRESS_STREET, LAST_ADDRESS_ZIPCODE, LAST_ADDRESS_CITY, LAST_PHONE_NUMBER, LAST_DRIVE_ACCOUNT ->
                    "";
            case CONFIGURATOR_SCREENSHOT_OVERLAY ->
                    ScreenshotOverlayMode.getScreenshotOverlayName(context);
            default -> throw new IllegalArgumentException("Invalid app parameter key");
        };
    }

    private static int getIntDefault(@NonNull final Context context, @NonNull final String key) {
        return switch (key) {
            // Both renderer defaults are one less than the shared default constants.
            case RENDERER_CAMERA_SENSIBILITY -> RenderModeDefaults.DEFAULT_VIEW_MODE - 1;
            case RENDERER_QUALITY -> RenderModeDefaults.DEFAULT_RENDER_MODE - 1;
            case SCREENSHOTATOR_VIEW_ANGLE_HORIZONTAL, LAST_SELECTED_STORE -> 0;
            case SCREENSHOTATOR_VIEW_ANGLE_VERTICAL -> 30;
            // Sorting is stored as an enum ordinal, so reordering that enum's constants changes
            // what stored values mean.
            case PROJECT_SORTING -> ProjectSortingDefaults.DEFAULT_SORTING.ordinal();
            case CAMERA_QUALITY -> context.getResources()
                    .getInteger(R.integer.default_camera_quality);
            // Depends on init having run; before that this default is 0.
            case CONFIGURATION_MAX_COUNT -> maxConfigurationCount;
            default -> throw new IllegalArgumentException("Invalid app parameter key");
        };
    }

    /**
     * Only the configurator zoom and catalog price coefficient keys have float defaults;
     * coefficients default to 1 and any other key throws.
     */
    private static float getFloatDefault(@NonNull final Context context, @NonNull final String key) {
        return switch (key) {
            case CONFIGURATOR_INITIAL_ZOOM ->
                    ResourceUtils.getFloatResource(context, R.fraction.configurator_camera_position_factor);
            default -> {
                if (key.startsWith(CATALOG_PRICE_COEFFICIENT)) {
                    yield 1;
                }
                else {
                    throw new IllegalArgumentException("Invalid app parameter key");
                }
            }
        };
    }
}
