package com.talrerel.osmose.core.analytics;

import com.talrerel.osmose.core.database2.DatabaseStatus;
import com.talrerel.osmose.core.model.application.FileApp;
import com.talrerel.osmose.core.model.application.ModelApp;

/**
 * This interface defines a contract of variables and services needed by the core to run
 * after being initialized by each implementation.
 */
public interface AppContext {
    /**
     * Called first in ConfiguratorController.initialize, before any of the getters below are read.
     */
    void initialize();

    AnalyticsService analytics();

    Scene3dView options();

    DatabaseStatus storage();

    FileApp files();

    ModelApp models();

    /**
     * Called at the end of the controller initialization, once the model and the
     * configuration have been set up.
     */
    void onStartupComplete();
}
