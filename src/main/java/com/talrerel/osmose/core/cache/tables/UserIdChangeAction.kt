/*
 * Reloads user info through DataLayer.userInfos() and stores the fetched value back into that same
 * cache.
 */
package com.talrerel.osmose.core.cache.tables

import com.talrerel.osmose.core.db.DataLayer
import io.reactivex.functions.Action

internal object UserIdChangeAction : Action {
    override fun run() {
        val userInfoCache =
            DataLayer.userInfos()
        // Refresh user cache information
        userInfoCache.setUserInfo(userInfoCache.fetchUserInfo())
    }
}
