/*
 * Enumerates the three tab kinds: catalog, bookmarks and collection.
 */
package com.talrerel.osmose.android.presentation.partchooser.catalog

enum class TabType {
    CATALOG,
    BOOKMARKS,
    COLLECTION
}
