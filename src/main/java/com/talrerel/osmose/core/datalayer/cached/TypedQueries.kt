/*
 * Fetches rows for an OptionItemLinkLoader link type, using left and right collections of strings.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.loaders.OptionItemLinkLoader

interface TypedQueries {
    fun fetchByType(type: OptionItemLinkLoader.LinkType, left: Collection<String>, right: Collection<String>): DataRow
}
