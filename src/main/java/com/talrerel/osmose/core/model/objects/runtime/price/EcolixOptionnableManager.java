package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.interfaces.EcolixOptionnable;
import com.talrerel.osmose.core.model.objects.server.EcolixOption;
import com.talrerel.osmose.core.model.objects.server.Theme;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Set;

/**
 * Tracks the current theme and the items whose prices and references change with that theme's
 * options.
 */
public final class EcolixOptionnableManager implements Serializable {
    private Optional<Long> currentThemeId = Optional.e();
    private final Set<EcolixOptionnable> currentOptionnables = Sets.b();

    public final void clear() {
        this.currentThemeId = Optional.e();
        this.currentOptionnables.clear();
    }

    public final void setCurrentTheme(Optional<Theme> theme) {
        if (theme.b()) {
            // Only the id is kept, so later changes to the theme object are not seen.
            this.currentThemeId = Optional.b(theme.c().id());
        } else {
            this.currentThemeId = Optional.e();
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

        for (EcolixOptionnable optionnable : this.currentOptionnables) {
            EcolixOption option = (EcolixOption)optionnable.ecolixOptions().get(themeId);
            if (option != null && option.price().b()) {
                totalPrice = totalPrice.add((BigDecimal)option.price().c());
            }
        }

        // A zero sum returns absent, so the caller cannot tell it apart from "no options".
        return totalPrice.equals(BigDecimal.ZERO) ? Optional.<BigDecimal>e() : Optional.b(totalPrice);
    }

    public final Optional<BigDecimal> linkedEcotax(Theme theme) {
        BigDecimal totalEcotax = BigDecimal.ZERO;
        long themeId = theme.id();

        for (EcolixOptionnable optionnable : this.currentOptionnables) {
            EcolixOption option = (EcolixOption)optionnable.ecolixOptions().get(themeId);
            if (option != null && option.ecotax().b()) {
                totalEcotax = totalEcotax.add((BigDecimal)option.ecotax().c());
            }
        }

        return totalEcotax.equals(BigDecimal.ZERO) ? Optional.<BigDecimal>e() : Optional.b(totalEcotax);
    }

    public final String referenceOf(EcolixOptionnable optionnable, String defaultReference) {
        EcolixOption option = this.optionOf(optionnable);
        // Falls back to the default when no theme is set, the item has no option for it, or the
        // option has no reference.
        return option != null && option.reference().b() ? (String)option.reference().c() : defaultReference;
    }

    public final Optional<BigDecimal> priceOf(EcolixOptionnable optionnable, Optional<BigDecimal> defaultReference) {
        EcolixOption option = this.optionOf(optionnable);
        return option != null && option.price().b() ? option.price() : defaultReference;
    }

    public final Optional<BigDecimal> ecotaxOf(EcolixOptionnable optionnable, Optional<BigDecimal> defaultReference) {
        EcolixOption option = this.optionOf(optionnable);
        return option != null && option.ecotax().b() ? option.ecotax() : defaultReference;
    }

    private EcolixOption optionOf(EcolixOptionnable optionnable) {
        // Returns null when no theme is set; the callers above handle that case.
        return this.currentThemeId.b() ? (EcolixOption)optionnable.ecolixOptions().get(this.currentThemeId.c()) : null;
    }
}
