package com.talrerel.osmose.core.db

import com.talrerel.osmose.core.datalayer.QueryContainer

/**
 * This class is a part of {@link DataLayer}. <br>
 * Used in a component-like pattern. <br>
 * This class should never be instantiated directly : use {@link DataLayer#getData} instead. <br>
 * @see DataLayer
 */
abstract class CacheComponent(
        /**
         * Instance to which the component is an attribute of.
         */
        protected val instance: DataLayer) {

    /**
     * @return the instance's data layer.
     */
    protected val dataLayer: QueryContainer
        get() {
            // Read on every access, so a component always sees the instance's current data
            // provider.
            return instance.dataProvider
        }

    /**
     * Reset the content of the component's cached values.
     */
    open fun reset() {}
}
