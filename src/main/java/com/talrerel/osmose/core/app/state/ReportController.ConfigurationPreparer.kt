package com.talrerel.osmose.core.app.state

import com.google.common.base.Optional
import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation
import com.talrerel.osmose.core.model.objects.server.Furniture
import io.reactivex.functions.Function

/**
 * Loads the configuration of the given furniture.
 */
internal object ConfigurationPreparer : Function<Furniture, Configuration> {
    /**
     * Runs once per furniture and shows the same message each time, passing false where the other
     * messages here pass true.
     */
    override fun apply(furniture: Furniture): Configuration {
        ConfiguratorController.getOptions().showMessage("Preparing configurations...", false)
        println("TalrerelScripts : Preparing furniture ${furniture.id()}")
        // Loads with absent parametric information, the same call FurnitureConfigurationMapper
        // uses.
        return DataLayer.configurations().loadConfiguration(
            furniture.id(), Optional.absent<ParametricInformation>()
        )
    }
}
