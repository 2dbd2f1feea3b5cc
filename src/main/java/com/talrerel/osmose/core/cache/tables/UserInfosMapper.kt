/*
 * Builds the user_infos row from a server payload. Only the user id comes from the payload's
 * nested user map; autolog text and language come from UserInfoCache and the Model strings.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.loaders.UserInfoCache
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.application.Strings
import io.reactivex.functions.Function

/** Table mapper for SQL table : user_infos */
internal object UserInfosMapper : Function<ValueMap, TableInsert> {


    override fun apply(userInfoParam: ValueMap): TableInsert {
        val user = TypedContentValues()
        val userObject = userInfoParam.getMap<Any?>("user")
        val userInfo = ValueMap(userObject, false)
        // Fixing _id at 1 makes every insert address the same row rather than adding one row per
        // user.
        user.putLong(
                "_id",
                1
        ) // single row table
        user.putLong("user_id", userInfo.getLong("id"))
        user.putString("user_autolog", UserInfoCache.autologText)
        user.putString("user_language", Model.instance().text(Strings.LANGUAGE_CODE))
        val insert =
                TableInsert(
                        "user_infos", Lists.newArrayList(user)
                )
        return insert
    }
}
