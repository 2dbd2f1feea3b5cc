package com.talrerel.osmose.core.db

import com.talrerel.osmose.core.model.enums.api.APIEndpoint
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall

/**
 * Notified while a request is still running and again once it finishes, as the finished flag tells
 * apart.
 */
interface ApiCallListener {
    /**
     * @param endpoint how this call was identified.
     * @param call the api call.
     * @param finished `true` if the request is finished, `false` if still running.
     */
    fun onApiCall(endpoint: APIEndpoint, call: ApiCall, finished: Boolean)
}
