package com.talrerel.osmose.core.cache

/**
 * Data requirement download state.
 *
 * By default, a requirement is not usable.
 */
enum class DownloadState(val isUsable: Boolean) {
    /**
     * isUsable is true only for OK and REFRESH_RECOMMANDED. Every other state, including OUTDATED,
     * reports the requirement as not usable.
     */
    EMPTY(false), FILES_TO_DOWNLOAD(false), NEEDS_POST_PROCESS(false), OK(true), OUTDATED(false), REFRESH_RECOMMANDED(
        true
    );
}
