/*
 * Keeps every chooser item unless unpriced items are excluded and the item's preparation price
 * equals zero.
 */
package com.talrerel.osmose.core.chooser

import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem
import io.reactivex.functions.Predicate
import java.math.BigDecimal

internal class PricedChooserItemFilter(private val includeUnpriced: Boolean) : Predicate<Any> {
    override fun test(value: Any): Boolean {
        val item = value as PartChooserItem
        // A null price is not equal to zero, so items without a price pass. BigDecimal compareTo
        // ignores scale, so 0.00 counts as zero.
        return includeUnpriced || item.theme().priceForPreparation()?.compareTo(BigDecimal.ZERO) != 0
    }
}
