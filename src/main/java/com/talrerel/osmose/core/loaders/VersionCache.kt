/*
 * Caches the visible version row as a Version object of display and feature flags, and answers
 * feature checks from it. Some checks combine the flags with configuration, controller or query
 * state. getVersion loads the row once a present result is obtained, and reset clears it so the
 * next read queries again.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.configuration.ModelConfiguration
import com.talrerel.osmose.core.model.objects.server.Version

class VersionCache(instance: DataLayer) : CacheComponent(instance) {

    private var cachedVersion = Optional.absent<Version>()

    /**
     * Maps the first row of fetchVisible: columns 1 to 3 become strings through getString, and
     * columns 4 to 22 become flags, with a null value read as false. Absent is returned when
     * unloadIfLoaded reports no loaded row.
     */
    fun fetchVersion(): Optional<Version> {
        val q = dataLayer.queries.version().fetchVisible()
        try {
            return if (q.unloadIfLoaded()) {
                val version = Version()
                version.displayedMarkerUrl = q.getString(1)
                version.markerUrl = q.getString(2)
                version.videoUrl = q.getString(3)
                version.displayAdvancedSettings = q.getBoolean(4)
                version.displayCart = q.getBoolean(5)
                version.displayMainCategories = q.getBoolean(6)
                version.displayPoic = q.getBoolean(7)
                version.displayPoii = q.getBoolean(8)
                version.displayPrimaryButton = q.getBoolean(9)
                version.displayProjects = q.getBoolean(10)
                version.displaySecondaryButton = q.getBoolean(11)
                version.displayShadeProductRange = q.getBoolean(12)
                version.displayWebLinkIn3d = q.getBoolean(13)
                version.displayWip = q.getBoolean(14)
                version.enableArOnRooms = q.getBoolean(15)
                version.enableI3dbVersion = q.getBoolean(16)
                version.enableInteractiveMenu = q.getBoolean(17)
                version.enableMultimeuble = q.getBoolean(18)
                version.enableMultimeubleWithoutRoom = q.getBoolean(19)
                version.enablePoiHiding = q.getBoolean(20)
                version.enableProApp = q.getBoolean(21)
                version.enableUserCaptures = q.getBoolean(22)
                Optional.of(version)
            } else Optional.absent()
        } finally {
            // In finally, so fetch runs on every path, including when a getter cast throws.
            q.fetch()
        }
    }

    override fun reset() {
        super.reset()
        cachedVersion = Optional.absent()
    }

    fun getVersion(): Version {
        if (!cachedVersion.isPresent) {
            cachedVersion = fetchVersion()
        }
        // Requires a visible version row. When the fetch gives absent, Guava's Optional.get throws
        // IllegalStateException, nothing is cached, and the next call queries again.
        return cachedVersion.get()
    }

    fun getMarkerUrl(): String {
        return getVersion().markerUrl
    }

    fun getDisplayedMarkerUrl(): String {
        return getVersion().displayedMarkerUrl
    }

    fun isCartEnabled(): Boolean {
        // The disableCart configuration is checked first, so a disabled cart never loads the
        // version. Otherwise both the version flag and the query's hidden check must allow the
        // cart.
        return if (ModelConfiguration.disableCart) false else getVersion().displayCart && !dataLayer.queries.version().isCartHidden()
    }

    /**
     * @return `true` if the main category buttons are displayed and a catalog is found.
     */
    fun isMainCategoriesDisplayed(): Boolean {
        // The catalog lookup runs only when the version flag is set; a null catalog gives false.
        return if (!getVersion().displayMainCategories) false else instance.catalogs.findCatalog(true) != null
    }

    /**
     * @return `true` if the POIC button is displayed.
     */
    fun isPoicDisplayed(): Boolean {
        // Checks run in order and stop at the first false: version flag, then controller
        // permission. The result is true only when enableConfiguratorBannerRecap is off.
        return if (!getVersion().displayPoic) false else if (!Model.controller().canDisplayPoicButton()) false else !ModelConfiguration.enableConfiguratorBannerRecap
    }

    fun isProjectsDisplayed(): Boolean {
        // The projects-hidden query is consulted only when the version flag allows projects.
        return if (!getVersion().displayProjects) false else !dataLayer.queries.version().isProjectsHidden()
    }

}
