/*
 * Loads a saved configuration by id and routes it. A parametric configuration without parametric
 * information is sent to the catalog screen to be completed; any other configuration goes on to
 * the supplied handler. openConfiguration uses that handler to open the configurator, and the
 * success callback, when given, receives false for a catalog detour and true once the configurator
 * has opened.
 */
package com.talrerel.osmose.android.util;

import android.app.Activity;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.support.ConfiguratorOpener;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.support.ProjectLoadHelper;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.function.Action;
import com.talrerel.osmose.core.function.Consumer;


public final class ConfigurationLoader {

    public static void openConfiguration(final Activity activity, KeyedSubscriptions subscriptions, long configurationId, Consumer<Boolean> success, io.reactivex.functions.Consumer<Throwable> failure) {
        // VISUALIZE is the action placed in the catalog navigation request; CLEAN_LOAD_CONFIG
        // tells the configurator to load this configuration fresh, and the same failure consumer
        // serves both loading and opening.
        loadConfiguration(activity, subscriptions, configurationId, success, failure, NavigationRequest.Action.VISUALIZE, configuration ->
                ConfiguratorOpener.openConfiguration(subscriptions, configuration, ProjectState.ChangeType.CLEAN_LOAD_CONFIG,
                        Optional.of((Action) () -> {
                            if(success != null) {
                                success.accept(true);
                            }
                        }), failure
                )
        );
    }

    public static final void startFurnitureConfiguration(KeyedSubscriptions subscriptions, BaseActivity activity, Configuration configuration) {
        // The activity is passed twice to CartAdder; parametric information is forwarded only when
        // the configuration has it, otherwise Optional.absent() is used.
        CartAdder.addToCart(subscriptions, activity, activity, configuration.furniture().id(), configuration.hasParametricInformation() ? Optional.of(configuration.parametricInformation()) : Optional.absent());
    }

    public static void loadConfiguration(final Activity activity, KeyedSubscriptions parent, long configurationId, Consumer<Boolean> success, io.reactivex.functions.Consumer<Throwable> failure, NavigationRequest.Action action, Consumer<Configuration> onLoaded) {
        ProjectLoadHelper.loadConfiguration(configurationId, Optional.absent(), parent, configuration -> {
                    // For example, a parametric configuration with no parametric information
                    // starts CatalogActivity for its furniture's catalog and company, and onLoaded
                    // is never called.
                    if (configuration.isParametric() && !configuration.hasParametricInformation()) {
                        final Catalog catalog = configuration.furniture().catalog();
                        final NavigationRequest nr = NavigationRequest.forConfiguration(catalog,
                                DataCaches.getCompanyCache().getCompanyByCatalog(catalog), configuration, action);
                        CatalogActivity.start(activity, nr);
                        if(success != null) {
                            success.accept(false);
                        }

                    } else {
                        onLoaded.accept(configuration);
                    }

                }
                , failure);
    }
}
