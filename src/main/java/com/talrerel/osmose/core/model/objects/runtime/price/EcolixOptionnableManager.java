/*
 * Tracks the items that carry per-theme options, along with the id of the current theme.
 * linkedPrice and linkedEcotax sum, for a given theme, the option values of all tracked items.
 * referenceOf, priceOf and ecotaxOf read one item's option for the current theme and fall back to
 * the caller's default when there is none.
 */
package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.interfaces.EcolixOptionnable;
import com.talrerel.osmose.core.model.objects.server.EcolixOption;
import com.talrerel.osmose.core.model.objects.server.Theme;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Set;

public final class EcolixOptionnableManager implements Serializable {
    private Optional<Long> currentThemeId = Optional.absent();
    /**
     * A concurrent set, so items can be added or removed while the sums iterate without a
     * ConcurrentModificationException.
     */
    private final Set<EcolixOptionnable> currentOptionnables = Sets.newConcurrentHashSet();

    public final void clear() {
        this.currentThemeId = Optional.absent();
        this.currentOptionnables.clear();
    }

    public final void setCurrentTheme(Optional<Theme> theme) {
        if (theme.isPresent()) {
            // Only the id is kept; the theme object itself is not held.
            this.currentThemeId = Optional.of(theme.get().id());
        } else {
            this.currentThemeId = Optional.absent();
        }

    }

    public final void notifyItemAdded(EcolixOptionnable item) {
        this.currentOptionnables.add(item);
    }

    public final void notifyItemRemoved(EcolixOptionnable item) {
        this.currentOptionnables.remove(item);
    }

    public final Optional<BigDecimal> linkedPrice(Theme theme) {
        BigDecimal totalPrice = BigDecimal.ZERO;
        long themeId = theme.id();

        // Items with no option for the theme, or with an option that has no price, are skipped:
        // options priced 10 and 5 give 15.
        for (EcolixOptionnable optionnable : this.currentOptionnables) {
            EcolixOption option = (EcolixOption)optionnable.ecolixOptions().get(themeId);
            if (option != null && option.price().isPresent()) {
                totalPrice = totalPrice.add((BigDecimal)option.price().get());
            }
        }

        // A zero sum is reported as absent, the same as having no priced option at all.
        return totalPrice.equals(BigDecimal.ZERO) ? Optional.<BigDecimal>absent() : Optional.of(totalPrice);
    }

    public final Optional<BigDecimal> linkedEcotax(Theme theme) {
        BigDecimal totalEcotax = BigDecimal.ZERO;
        long themeId = theme.id();

        for (EcolixOptionnable optionnable : this.currentOptionnables) {
            EcolixOption option = (EcolixOption)optionnable.ecolixOptions().get(themeId);
            if (option != null && option.ecotax().isPresent()) {
                totalEcotax = totalEcotax.add((BigDecimal)option.ecotax().get());
            }
        }

        return totalEcotax.equals(BigDecimal.ZERO) ? Optional.<BigDecimal>absent() : Optional.of(totalEcotax);
    }

    public final String referenceOf(EcolixOptionnable optionnable, String defaultReference) {
        EcolixOption option = this.optionOf(optionnable);
        return option != null && option.reference().isPresent() ? (String)option.reference().get() : defaultReference;
    }

    public final Optional<BigDecimal> priceOf(EcolixOptionnable optionnable, Optional<BigDecimal> defaultReference) {
        EcolixOption option = this.optionOf(optionnable);
        // The option's price wins only when present; otherwise the caller's default is returned as
        // given.
        return option != null && option.price().isPresent() ? option.price() : defaultReference;
    }

    public final Optional<BigDecimal> ecotaxOf(EcolixOptionnable optionnable, Optional<BigDecimal> defaultReference) {
        EcolixOption option = this.optionOf(optionnable);
        return option != null && option.ecotax().isPresent() ? option.ecotax() : defaultReference;
    }

    private EcolixOption optionOf(EcolixOptionnable optionnable) {
        // Null when no theme is current or the item has no option for it.
        return this.currentThemeId.isPresent() ? (EcolixOption)optionnable.ecolixOptions().get(this.currentThemeId.get()) : null;
    }
}
