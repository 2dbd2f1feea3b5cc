/*
 * Specializes the shared theme-instance logic for assembly themes, supplying the price check and
 * the theme copy that copyIn relies on.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.AssemblyTheme;

/**
 * Theme instance for assemblies.
 */
public class AssemblyThemeInstance extends BaseThemeInstance<AssemblyTheme> {

    public AssemblyThemeInstance(Configuration linkedConfiguration) {
        super(linkedConfiguration);
    }

    @Override
    public final boolean hasThemeWithPrice() {
        // Short-circuits on an absent theme, so get() is only reached when a theme exists; a raw
        // price is also required.
        return theme().isPresent() && theme().get().rawPrice().isPresent();
    }

    @Override
    protected Optional<AssemblyTheme> copyOf(Optional<AssemblyTheme> theme) {
        if (theme.isPresent()) {
            return Optional.of(theme.get().copy());
        }
        return Optional.absent();
    }
}
