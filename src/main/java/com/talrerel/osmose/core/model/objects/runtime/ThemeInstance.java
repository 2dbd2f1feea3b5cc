/*
 * Specializes the base theme instance for server themes, producing copies of a held theme and
 * reporting whether a theme is set that uses its own price.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.Theme;

/**
 * An instance of a theme.
 */
public class ThemeInstance extends BaseThemeInstance<Theme> {

    public ThemeInstance(final Configuration configuration) {
        super(configuration);
    }

    /**
     * Absent stays absent; a present theme is replaced by the result of its copy().
     */
    @Override
    protected Optional<Theme> copyOf(final Optional<Theme> theme) {
        if (theme.isPresent()) {
            return Optional.of(theme.get().copy());
        }
        return Optional.absent();
    }

    @Override
    public final boolean hasThemeWithPrice() {
        return this.theme().isPresent() && this.theme().get().useThemePrice();
    }
}
