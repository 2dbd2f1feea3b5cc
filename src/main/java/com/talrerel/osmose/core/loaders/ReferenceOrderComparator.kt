package com.talrerel.osmose.core.loaders

import com.talrerel.osmose.core.model.objects.server.ShadeCategory

// Orders categories by the position of their reference in the given list
internal class ReferenceOrderComparator(private val references: List<String>) :
    Comparator<ShadeCategory> {
    /**
     * A reference missing from the list has index -1 and so sorts before all listed ones.
     */
    override fun compare(left: ShadeCategory, right: ShadeCategory): Int {
        return Integer.compare(
            references.indexOf(left.reference()),
            references.indexOf(right.reference())
        )
    }
}
