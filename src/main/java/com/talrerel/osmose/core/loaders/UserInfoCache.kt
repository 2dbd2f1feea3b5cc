/*
 * Caches the current user's info read from the data layer's userInfos query. The info is loaded
 * lazily the first time userId or languageCode is read, and the controller is notified whenever
 * the cached value changes. Reset clears the value through setUserInfo, so clearing a present user
 * also sends that notification.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.application.Strings
import com.talrerel.osmose.core.model.objects.server.UserInfo
import com.talrerel.osmose.core.util.CommonUtils

class UserInfoCache(instance: DataLayer) : CacheComponent(instance) {

    @JvmField
    var cachedUserInfo: Optional<UserInfo> = Optional.absent<UserInfo>()

    /**
     * Reads the first row of fetchDefault. Column 0 is a long turned into text, and getLong gives
     * 0 for a null value, so the id becomes "0". Column 1 is nullable and column 2 is non-null;
     * absent is returned when unloadIfLoaded reports no loaded row.
     */
    fun fetchUserInfo(): Optional<UserInfo> {
        val query = dataLayer.queries.userInfos().fetchDefault()
        try {
            return if (query.unloadIfLoaded()) {
                Optional.of(UserInfo(query.getLong(0).toString(), query.getStringOrNull(1), query.getString(2)))
            } else {
                Optional.absent()
            }
        } finally {
            // Runs in finally, so fetch is called whether a row was read, none was, or building
            // UserInfo threw.
            query.fetch()
        }
    }

    fun setUserInfo(userInfo: Optional<UserInfo>) {
        // When objectsEqual reports the two values equal, nothing is stored and no notification is
        // sent, so setting absent twice notifies once at most.
        if (!CommonUtils.objectsEqual(cachedUserInfo, userInfo)) {
            cachedUserInfo = userInfo
            Model.controller().onUserIdChanged(if (cachedUserInfo.isPresent) Optional.of(cachedUserInfo.get().userId) else Optional.absent())
        }
    }

    override fun reset() {
        super.reset()
        // Going through setUserInfo instead of assigning means a reset of a present user tells the
        // controller the id is now absent.
        setUserInfo(Optional.absent())
    }

    val userId: Optional<String>
        get() {
            ensureLoaded()
            return if (cachedUserInfo.isPresent) Optional.of(cachedUserInfo.get().userId) else Optional.absent()
        }

    val languageCode: Optional<String>
        get() {
            ensureLoaded()
            return if (cachedUserInfo.isPresent) Optional.of(cachedUserInfo.get().languageCode) else Optional.absent()
        }

    fun ensureLoaded() {
        // Fetches only while the cache is absent, so a data layer with no user row is queried
        // again on every userId or languageCode read.
        if (!cachedUserInfo.isPresent) {
            setUserInfo(fetchUserInfo())
        }
    }

    companion object {

        val autologText: String?
            get() {
                // A null or blank text yields null rather than an empty value.
                val candidate = Model.instance().text(Strings.AUTOLOG)
                return if (candidate.isNullOrBlank()) null else candidate
            }
    }

}
