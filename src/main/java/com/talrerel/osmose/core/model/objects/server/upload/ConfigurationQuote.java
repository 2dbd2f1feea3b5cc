/*
 * Base for quote sendables that carry one configuration and its ordered quantity; subclasses build
 * attributeName and toSimpleMaps from these two fields.
 */
package com.talrerel.osmose.core.model.objects.server.upload;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;

public abstract class ConfigurationQuote implements Sendable {

    protected final Configuration configuration;
    protected final long quantity;

    public ConfigurationQuote(Configuration configuration, long quantity) {
        this.configuration = configuration;
        this.quantity = quantity;
    }
}
