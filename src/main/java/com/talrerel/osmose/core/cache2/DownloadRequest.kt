package com.talrerel.osmose.core.cache2

import com.google.common.base.Optional
import com.talrerel.osmose.core.util.CommonUtils
import java.io.Serializable

/**
 * Basic relevant data of a server document needed to resolve its cache
 */
class DownloadRequest(val dbId: Long?,
                      val url: Optional<String>,
                      val size: Long?,
                      internal val cacheable: Boolean,
                      internal val directory: Optional<String>) : Serializable {

    /**
     * Server-provided id is the *only* relevant information in this instance
     */
    override fun equals(other: Any?): Boolean {
        // Exact class match, so subclasses never equal a DownloadRequest.
        return if (other != null && other.javaClass == DownloadRequest::class.java) {
            CommonUtils.objectsEqual((other as DownloadRequest).dbId, this.dbId)
        } else {
            false
        }

    }

    override fun hashCode(): Int {
        // Consistent with equals: two requests with the same id hash alike whatever their url,
        // size or directory.
        return CommonUtils.combineHash(0, this.dbId)
    }
}
