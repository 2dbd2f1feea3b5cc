package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.loaders.FurnitureDataSource.LinkData
import io.reactivex.functions.Function

/**
 * Builds an HTML report of the detected problems.
 */
internal object ReportHtmlBuilder : Function<LinkData, String> {
    /**
     * The initial capacity of 2000 only sizes the buffer. Longer reports still grow it.
     */
    override fun apply(linkData: LinkData): String = StringBuilder(2000).run {
        append("<!DOCTYPE html>\n<html><head>\n<meta charset=\"UTF-8\">\n</head>\n<body>")
        // empty stays true only if all four lists are empty. Each section that is written clears
        // it.
        var empty = linkData.categoryLinks.isEmpty()
        if (!empty) {
            append("<h3>Meubles sans structure associee</h3>")
            for (furniture in linkData.categoryLinks) {
                ReportController.writer.append(this, furniture)
            }
        }
        if (!linkData.subcategoryLinks.isEmpty()) {
            append("<h3>Meubles sans theme par defaut</h3>")
            for (furniture in linkData.subcategoryLinks) {
                ReportController.writer.append(this, furniture)
            }
            empty = false
        }
        if (!linkData.fieldLinks.isEmpty()) {
            append("<h3>Themes sans coloris selectionnes</h3>")
            for (field in linkData.fieldLinks) {
                ReportController.writer.append(this, field)
            }
            empty = false
        }
        if (!linkData.filteredCategories.isEmpty()) {
            append("<h3>Meubles sans matching Ecolix sur le theme par defaut</h3>")
            for (furniture in linkData.filteredCategories) {
                ReportController.writer.append(this, furniture)
            }
            empty = false
        }
        // If no section was written, the body still gets one heading, so the page is never blank.
        if (empty) {
            append("<h3>Aucun probleme detecte</h3>")
        }
        // Closing tags are always appended, so every result is a complete document.
        append("</body>\n</html>")
        this.toString()
    }
}
