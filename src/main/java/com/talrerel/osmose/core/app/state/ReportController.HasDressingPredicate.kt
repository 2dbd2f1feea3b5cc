package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.model.objects.server.Furniture
import io.reactivex.functions.Predicate

/**
 * Only keeps furnitures where the dressing is set.
 */
internal object HasDressingPredicate : Predicate<Furniture> {
    /**
     * Furnitures whose dressing id is absent are dropped from the stream.
     */
    override fun test(furniture: Furniture): Boolean = furniture.getDressingId().isPresent
}
