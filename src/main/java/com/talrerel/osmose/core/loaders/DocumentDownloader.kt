/*
 * Reads document rows from the local database through the data layer's document queries and turns
 * each row into a Document with readDocument, which every search path here shares. Those Documents
 * either feed a lazily run download stream with an up-front row count, or are attached to
 * in-memory models according to which keyed-document, photo and typed-data interfaces they
 * implement. A DataRequirement mode picks the file-type and fileable-type filters for the counting
 * and download queries. Each query is read through unloadIfLoaded and then handed to fetch in a
 * finally block, so fetch runs even when reading throws. A size-bounded cache records the ids
 * passed to markDownloaded until reset clears it.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.google.common.collect.Lists
import com.google.common.collect.Sets
import com.talrerel.osmose.core.cache2.CacheFiles
import com.talrerel.osmose.core.cache2.DownloadRequest
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow as SQLiteQuery
import com.talrerel.osmose.core.configuration.DataRequirement
import com.talrerel.osmose.core.exceptions.NoticeException
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.application.Strings
import com.talrerel.osmose.core.model.enums.documents.FileType
import com.talrerel.osmose.core.model.enums.documents.FileableType
import com.talrerel.osmose.core.model.interfaces.DocumentableWithKeys
import com.talrerel.osmose.core.model.interfaces.Modelable
import com.talrerel.osmose.core.model.interfaces.TypedDataable
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableMultiple
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableWithKeys
import com.talrerel.osmose.core.model.objects.server.Document
import com.talrerel.osmose.core.model.objects.server.Photo
import com.talrerel.osmose.core.model.objects.server.TypedData
import com.talrerel.osmose.core.util.Pair
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException

/**
 * Finds the documents stored in the local DB and attaches them to models.
 */
class DocumentDownloader
    /**
     * Internal, so only code in the same module can construct it; the DataLayer is handed straight
     * to CacheComponent.
     */
    internal constructor(instance: DataLayer) :
    CacheComponent(instance) {
    /**
     * Every document which have been downloaded at least once.
     */
    @JvmField
    val downloadedIds: Cache<Long, Boolean> =
        CacheBuilder.newBuilder()
            .maximumSize(1_000L)
            .build()

    // Runs the base reset first, then empties downloadedIds. That cache holds at most 1,000 ids
    // and Guava evicts entries beyond that, so a missing id does not prove a document was never
    // downloaded.
    override fun reset() {
        super.reset()
        downloadedIds.invalidateAll()
    }
    /**
     * @return whether some documents match the given download mode.
     */
    fun hasDownloads(
        downloadMode: DataRequirement,
        synchronizing: Boolean
    ): Boolean {
        // Both filters come from the mode. For example, REQUIRED_WITH_MINIMAL_DATA gives the
        // required types plus photo, limited to homepage, shortcut and trend owners.
        val requiredFileTypes: Set<String> = requiredFileTypesFor(downloadMode)
        val fileableTypes: Set<String> = fileableTypesFor(downloadMode)
        val query: SQLiteQuery = dataLayer.queries.documents().fetchFacetsFiltered(
            requiredFileTypes,
            fileableTypes,
            synchronizing
        )
        return try {
            // True only when a row is read and its first column, taken as a count, is above zero;
            // the && stops getLong from running when no row was read.
            query.unloadIfLoaded() && query.getLong(0) > 0L
        } finally {
            // Runs on both the return path and the exception path.
            query.fetch()
        }
    }

    // Returns the fetchFacets count together with a cold Flowable. The count is read now, but the
    // search behind the Flowable runs again for each subscriber, so the two can disagree if the
    // table changes in between.
    fun observeDocuments(downloadMode: DataRequirement): Pair<Long, Flowable<DownloadRequest>> {
        val query: SQLiteQuery = dataLayer.queries.documents().fetchFacets(
            requiredFileTypesFor(downloadMode),
            fileableTypesFor(downloadMode)
        )
        var count = 0L
        try {
            // count stays 0 when the facet query yields no row.
            if (query.unloadIfLoaded()) count = query.getLong(0)
        } finally {
            query.fetch()
        }

        // BUFFER keeps every emitted request in memory while the consumer is slower than the
        // database loop.
        val observable: Flowable<DownloadRequest> = Flowable.create(
            object : FlowableOnSubscribe<DownloadRequest> {
                // Runs on a computation thread because of the subscribeOn below.
                override fun subscribe(subscriber: FlowableEmitter<DownloadRequest>) {
                    // Same type filters as the count, no id or owner filters, and
                    // Optional.of(false) as the final argument, whose meaning belongs to the
                    // search query.
                    val facets: SQLiteQuery =
                        dataLayer.queries.documents().search(
                            Optional.absent(),
                            requiredFileTypesFor(downloadMode),
                            fileableTypesFor(downloadMode),
                            emptySet(),
                            Optional.absent(),
                            Optional.of(false)
                        )
                    try {
                        // The cancellation check before each row stops reading as soon as the
                        // subscriber disposes.
                        while (!subscriber.isCancelled && facets.unloadIfLoaded()) {
                            subscriber.onNext(CacheFiles.toDownloadRequest(readDocument(facets)))
                        }
                        // A cancelled subscriber gets no completion signal.
                        if (!subscriber.isCancelled) {
                            subscriber.onComplete()
                        }
                    } catch (e: Exception) {
                        // Any failure while reading or converting a row ends the stream through
                        // onError instead of escaping the emitter.
                        subscriber.onError(e)
                    } finally {
                        // Runs after completion, error or cancellation alike.
                        facets.fetch()
                    }
                }
            },
            BackpressureStrategy.BUFFER
        )
            .subscribeOn(Schedulers.computation())
        return Pair(count, observable)
    }

    /**
     * Indicates a document has finished downloading.
     * @param documentId [Long] id of the downloaded document.
     */
    fun markDownloaded(documentId: Long) {
        // The query layer's invalidate is called for the id before the id is recorded in
        // downloadedIds.
        dataLayer.queries.documents().invalidate(documentId)
        downloadedIds.put(documentId, true)
    }

    /**
     * Removes a document from the local DB based on its id.
     * @param documentId [Long]
     */
    fun removeDocument(documentId: Long) {
        // Only the database row is removed; downloadedIds keeps any entry for this id until
        // eviction or reset.
        dataLayer.queries.documents().remove(documentId)
    }

    /**
     * Finds the OSMOSE marker file's document.
     * @return [Optional] of the marker file
     */
    fun findMarkerFile(): Optional<File> {
        // Starts absent and becomes present only when a marker document exists and its cached file
        // is on disk.
        var marker: Optional<File> = Optional.absent<File>()
        val xmlFile: Set<String> =
            Sets.newHashSet<String>("xmlfile")
        // Looks for xmlfile documents owned by type markerset, with no owner id restriction.
        val markerSets: MutableList<Document> = findDocuments(xmlFile, emptySet<Long>(), "markerset")
        if (!markerSets.isEmpty()) {
            try {
                // Only the first match is used when several markerset rows come back, in the order
                // the search returns them.
                val documentId: Optional<Long> = Optional.of<Long>(markerSets[0].id())
                // The document url is passed as the version argument of the cache file lookup.
                val version: Optional<String> = markerSets[0].url()
                marker = CacheFiles.cacheFileForDocumentId(documentId, version, false)
                // A cache path whose file does not exist yet counts as not found.
                if (!marker.isPresent || !marker.get().exists()) {
                    marker = Optional.absent<File>()
                }
            } catch (e: IOException) {
                // An IOException from the cache lookup is folded into the same not-found case.
                marker = Optional.absent<File>()
            }
        }
        if (!marker.isPresent) {
            // So the method never returns an absent Optional: callers get an existing file or a
            // NoticeException carrying the localized no-marker text.
            throw NoticeException(Model.instance().text(Strings.ERROR_NO_MARKER))
        }
        return marker
    }

    /**
     * Finds documents matching the given filters, for selected [fileableIds] only.
     * @param fileTypes List of document types to include
     * @param fileableIds ids of the models owning the documents
     * @param fileableType name of the model owning the documents
     * @return [List] the documents matching all search filters.
     */
    fun findDocuments(
        fileTypes: Set<String>,
        fileableIds: Set<Long>,
        fileableType: String?
    ): MutableList<Document> {
        val results: MutableList<Document> = Lists.newArrayList<Document>()
        // Copies the caller's types into a fresh HashSet, which is what the search receives.
        val result: HashSet<String> = Sets.newHashSet<String>()
        for (fileType in fileTypes) {
            result.add(fileType)
        }
        // fileableType is unwrapped with !!, so a null owner type throws NullPointerException
        // before the search runs; the fileable-types set is passed empty.
        val query: SQLiteQuery = dataLayer.queries.documents().search(
            Optional.absent<List<Long>>(),
            result,
            emptySet<String>(),
            fileableIds,
            Optional.of<String>(fileableType!!),
            Optional.absent<Boolean>()
        )
        try {
            // Each returned row becomes one Document, in query order.
            while (query.unloadIfLoaded()) {
                results.add(readDocument(query))
            }
        } finally {
            query.fetch()
        }
        return results
    }

    /**
     * @param documentIds ids of the documents to find
     * @return [List] of [Document] instances matched
     */
    fun findDocumentsById(documentIds: Set<Long>): MutableList<Document> {
        val results: MutableList<Document> = Lists.newArrayList<Document>()
        // Filters by id only, with every other filter empty or absent; an empty input set still
        // runs the search, with an empty id list.
        val query: SQLiteQuery =
            dataLayer.queries.documents().search(
                Optional.of<List<Long>>(Lists.newArrayList<Long>(documentIds)),
                emptySet<String>(),
                emptySet<String>(),
                emptySet<Long>(),
                Optional.absent<String>(),
                Optional.absent<Boolean>()
            )
        try {
            while (query.unloadIfLoaded()) {
                results.add(readDocument(query))
            }
        } finally {
            query.fetch()
        }
        return results
    }

    /**
     * Attaches documents to the given [Modelable] instance.
     */
    @Suppress("LoopWithTooManyJumpStatements")
    fun attachDocument(target: Modelable) {
        // Wraps the single model in a one-element list so both entry points share the same path.
        attachDocuments(Lists.newArrayList<Modelable>(target))
    }

    /**
     * Attaches documents to the given list of models.
     */
    @Suppress(
        "NestedBlockDepth", "ComplexMethod", "LoopWithTooManyJumpStatements",
        "LongMethod"
    )
    // Works in two passes: it first gathers owner ids, an id-to-models map and the file types each
    // model's interfaces want, then runs one findDocuments search and routes each row to every
    // model with that owner id. For example, targets A and B with owner id 5 and C with id 7 give
    // fileableIds {5, 7} and mapping {5: [A, B], 7: [C]}, so a row for owner 5 is applied to both
    // A and B.
    fun attachDocuments(targets: Collection<Modelable>) {
        val fileTypes: MutableSet<String> = LinkedHashSet<String>()
        val fileableIds: MutableSet<Long> = LinkedHashSet<Long>()
        val mapping: MutableMap<Long, MutableList<Modelable?>> = LinkedHashMap<Long, MutableList<Modelable?>>()
        // Set from the first target only; the single search below uses this one owner type for all
        // targets.
        var fileableType: String? = null
        for (target in targets) {
            val fileableInfo = target.fileableInfo
            fileableIds.add(fileableInfo.second)
            mapping.getOrPut(fileableInfo.second) { ArrayList<Modelable?>() }.add(target)
            if (fileableType == null) {
                // Throws ClassCastException if the first element of fileableInfo is not a String.
                fileableType = fileableInfo.first as String
            }
            if (target is DocumentableWithKeys) {
                for (key in target.documentKeys()) {
                    fileTypes.add(key)
                }
            }
            if (target is PhotoableSingle) {
                fileTypes.add("photo")
            }
            // A model that is both photoable kinds still requests photo once, since fileTypes is a
            // set.
            if (target is PhotoableMultiple) {
                fileTypes.add("photo")
            }
            if (target is PhotoableWithKeys) {
                fileTypes.addAll(target.photoKeys())
            }
            // Typed-data models request four fixed file types; later only rows whose type is in
            // CacheFiles.downloadableTypes are kept.
            if (target is TypedDataable) {
                fileTypes.add("anchor")
                fileTypes.add("model")
                fileTypes.add("param")
                fileTypes.add("texture")
            }
        }
        // An empty targets collection returns here without running any query.
        if (fileableIds.isEmpty()) {
            return
        }
        val documents = findDocuments(fileTypes, fileableIds, fileableType)
        val photoOwners: MutableSet<Long> = LinkedHashSet<Long>()
        for (document in documents) {
            // The !! expects every returned row to belong to one of the owner ids passed to
            // findDocuments.
            val modelables: List<Modelable?> = mapping[document.fileableId()]!!
            // Only the first model for an owner id decides which interfaces apply; the others are
            // cast to the same interface, so mixed model kinds under one id throw
            // ClassCastException.
            val modelFirst = modelables[0]

            // A keyed document is set only when its url is present and its file type equals the
            // key; other rows leave that slot as it was.
            if (modelFirst is DocumentableWithKeys) {
                for (key in modelFirst.documentKeys()) {
                    if (document.url().isPresent && document.fileType() == key) {
                        for (modelable in modelables) {
                            (modelable as DocumentableWithKeys).setDocument(key, Optional.of(document))
                        }
                    }
                }
            }
            // Unlike the keyed cases, a photo row without a url sets an absent photo, and each
            // later photo row replaces the previous one, so the last photo row for the owner
            // decides the result.
            if (modelFirst is PhotoableSingle && document.fileType() == "photo") {
                var photo: Optional<Photo> = Optional.absent<Photo>()
                if (document.url().isPresent) {
                    photo = Optional.of<Photo>(Photo(document))
                }
                for (modelable in modelables) {
                    (modelable as PhotoableSingle).setPhoto(photo)
                }
            }
            if (modelFirst is PhotoableMultiple && document.fileType() == "photo") {
                // Photos without a url are not added, but the owner is still recorded below.
                if (document.url().isPresent) {
                    for (modelable in modelables) {
                        (modelable as PhotoableMultiple).photos().add(Photo(document))
                    }
                }
                // The owner is recorded so its photo lists are reversed once, after all rows.
                photoOwners.add(document.fileableId())
            }
            // Same url and key match rule as keyed documents, with the row wrapped in a Photo.
            if (modelFirst is PhotoableWithKeys) {
                for (key in modelFirst.photoKeys()) {
                    if (document.url().isPresent && document.fileType() == key) {
                        for (modelable in modelables) {
                            (modelable as PhotoableWithKeys).setPhoto(key, Optional.of<Photo>(Photo(document)))
                        }
                    }
                }
            }
            // Only rows whose type is in CacheFiles.downloadableTypes become TypedData; each is
            // tied to the model's relationship when the model is a FurniturePart and to null
            // otherwise.
            if (modelFirst is TypedDataable) {
                if (CacheFiles.downloadableTypes.contains(document.fileType())) {
                    for (original in modelables) {
                        var instance: PartInstance? = null
                        if (original is FurniturePart) {
                            instance = original.relationship()
                        }
                        if (document.url().isPresent) {
                            (original as TypedDataable).typedDatas.add(TypedData(document, instance))
                        }
                    }
                }
            }
        }
        // Reverses each recorded owner's whole photo list once, including any entries it held
        // before the call; rows appended as p1, p2, p3 end up as p3, p2, p1.
        for (ownerId in photoOwners) {
            for (eachTarget in mapping[ownerId]!!) {
                val photos: MutableList<Photo> = (eachTarget as PhotoableMultiple).photos()
                photos.reverse()
            }
        }
    }

    /** Refreshes all raw mappings related to documents.  */
    fun refresh() {
        dataLayer.queries.documents().refresh()
    }

    /**
     * Reads the current row of a [SQLiteQuery] into a [Document] instance.
     * @param content [SQLiteQuery] positioned on the row to read
     * @return [Document] reconstructed from the row.
     */
    fun readDocument(content: SQLiteQuery): Document {
        // Column order and constructor order differ: FileType comes from column 7 and FileableType
        // from column 6, placed around the long from column 5; column 8 is read as an optional
        // string and column 9 as a boolean. Any query passed here must return that column layout.
        return Document(
            content.getLong(0),
            content.getString(1),
            content.getLong(2),
            content.getLong(3),
            content.getLong(4),
            FileType.fromValue(content.getString(7)),
            content.getLong(5),
            FileableType.fromValue(content.getString(6)),
            content.getOptionalString(8),
            content.getBoolean(9)
        )
    }

    private fun requiredFileTypesFor(
        mode: DataRequirement
    ): Set<String> {
        // The when is an exhaustive expression over DataRequirement, so a new mode will not
        // compile until it is mapped here.
        return when (mode) {
            // ALL passes an empty type set, the same empty set findDocumentsById passes when it
            // filters by id only.
            DataRequirement.ALL -> emptySet()
            DataRequirement.REQUIRED ->
                requiredFileTypes
            // Both modes share the required types plus photo.
            DataRequirement.REQUIRED_WITH_MINIMAL_DATA,
            DataRequirement.REQUIRED_WITH_PHOTOS ->
                minimalFileTypes
        }
    }

    private fun fileableTypesFor(
        mode: DataRequirement
    ): Set<String> {
        return when (mode) {
            DataRequirement.REQUIRED,
            DataRequirement.REQUIRED_WITH_PHOTOS,
            DataRequirement.ALL ->
                emptySet()
            // Only this mode narrows by owner type, to homepage, shortcut and trend; the other
            // modes pass an empty set.
            DataRequirement.REQUIRED_WITH_MINIMAL_DATA ->
                fileableTypes
        }
    }

    // Companion properties initialize in declaration order, so requiredFileTypes must stay above
    // minimalFileTypes, which copies it, and the init block runs after both.
    companion object {
        /**
         * Document types which have to be fetched.
         */
        private val requiredFileTypes: Set<String> =
            com.google.common.collect.Sets.newHashSet<String>(
                "catalogbackground", "xmlfile", "datfile", "project", "ttf"
            )

        /**
         * Required file types, plus photos.
         */
        private val minimalFileTypes: HashSet<String> =
            com.google.common.collect.Sets.newHashSet<String>(requiredFileTypes)

        /**
         * Fileable types whose documents are fetched with minimal data.
         * */
        private val fileableTypes: Set<String> =
            com.google.common.collect.Sets.newHashSet<String>("homepage", "shortcut", "trend")

        init {
            // Adding photo after the copy keeps it out of requiredFileTypes itself.
            minimalFileTypes.add("photo")
        }
    }
}
