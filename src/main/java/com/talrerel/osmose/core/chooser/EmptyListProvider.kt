/*
 * Maps any list of part instances to a new, empty, mutable list of search items and ignores its
 * input.
 */
package com.talrerel.osmose.core.chooser

import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem

internal object EmptyListProvider : (List<PartInstance>) -> List<SearchItem> {
    override fun invoke(it: List<PartInstance>): ArrayList<SearchItem> {
        return ArrayList<SearchItem>()
    }
}
