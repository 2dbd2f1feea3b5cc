package com.talrerel.osmose.core.cache2

import com.google.common.base.Optional
import com.talrerel.osmose.core.function.Function
import com.talrerel.osmose.core.model.objects.server.Document
import java.io.File

/**
 * Maps a [Document] to its corresponding [java.io.File]
 * And, unless the checker accepts the document and the file exists already, to a [DownloadRequest]
 */
class DocumentCacheEntry(
        downloadChecker: Function<Document, Boolean>,
        finalFile: File,
        originalDocument: Document
) {
    val file: File = finalFile
    val modifiedDate: Long = originalDocument.modifiedDate()
    /**
     * The checker is called before the existence test, so it runs for every entry even when the
     * file is missing; a download is skipped only when both hold.
     */
    val toDownload: Optional<DownloadRequest> = if (downloadChecker.apply(originalDocument) && file.exists())
        Optional.absent()
    else
        Optional.of(CacheFiles.toDownloadRequest(originalDocument))
}
