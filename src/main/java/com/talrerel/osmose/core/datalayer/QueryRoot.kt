package com.talrerel.osmose.core.datalayer

import com.talrerel.osmose.core.dao.CaptureDao
import com.talrerel.osmose.core.dao.ConfigurationDao
import com.talrerel.osmose.core.dao.ProjectDao
import com.talrerel.osmose.core.dao.TagDao

/**
 * Raw DAO handles that the query groups sit on; the property names do not match the DAO types they
 * hold, so go by the type.
 */
interface QueryRoot {
    val filter: ProjectDao

    val shadeLookup: TagDao

    val search: CaptureDao

    val configuration: ConfigurationDao

    /**
     * Runs the no-argument block in one storage transaction, committed only if it returns
     * normally.
     */
    fun subscribe(listener: () -> Unit)
}
