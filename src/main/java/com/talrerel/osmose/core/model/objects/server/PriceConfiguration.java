/*
 * Immutable, serializable record that ties an id to a pricing Variable and an Application, with
 * equality and hashing based on the id alone.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.model.enums.prices.Application;
import com.talrerel.osmose.core.model.enums.prices.Variable;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;

public class PriceConfiguration implements Serializable {

    private final long id;
    private final Variable variable;
    private final Application application;

    public PriceConfiguration(
            final long id, final Variable variable, final Application application
    ) {
        this.id = id;
        this.variable = variable;
        this.application = application;
    }

    public long id() {
        return id;
    }

    public Variable variable() {
        return variable;
    }

    public Application application() {
        return application;
    }

    @Override
    public boolean equals(final Object o) {
        // An exact class match rather than instanceof, so a subclass instance is never equal to a
        // PriceConfiguration.
        if (o != null && o.getClass() == PriceConfiguration.class) {
            final PriceConfiguration that = (PriceConfiguration) o;
            // Variable and application are ignored, so two configurations with the same id are
            // equal even if their other fields differ.
            return this.id == that.id;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which keeps it consistent with equals.
        return CommonUtils.combineHash(0, id);
    }

}
