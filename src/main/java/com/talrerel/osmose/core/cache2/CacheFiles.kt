/*
 * Turns server document data into local file locations under the CACHE directory, downloads into
 * them on demand and deletes them. resolveCacheFile alone decides a file's name and folder;
 * fetchIntoCache adds the download through Model.files().download, and the public lookups build
 * their arguments from a Document, a DownloadRequest, an id or a bare url. Cache roots are fetched
 * once per directory type through Model.files().directoryFor and kept in a shared map.
 * groupDownloads sorts many documents by file type into DocumentCacheEntry lists for a later
 * download pass.
 */
package com.talrerel.osmose.core.cache2

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.google.common.collect.Sets
import com.google.common.hash.Hashing
import com.talrerel.osmose.core.function.Function
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.application.DirectoryType
import com.talrerel.osmose.core.model.objects.server.Document
import com.talrerel.osmose.core.model.objects.server.TypedData
import com.talrerel.osmose.core.util.FileNames
import com.talrerel.osmose.core.util.UrlUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.MalformedURLException
import java.util.Locale
import java.util.concurrent.ExecutionException

/**
 * Resolves, downloads and deletes the locally cached files of server documents.
 */
object CacheFiles {
    /**
     * Root folders per directory type, filled lazily by cacheDirectory and never cleared.
     */
    private val directoryCache = mutableMapOf<DirectoryType, File>()

    @JvmStatic
    val downloadableTypes: Set<String> = Sets.newHashSet(
            "anchor",
            "model",
            "param",
            "texture"
    )

    @JvmStatic
    fun digestIfDownloadable(fileType: String, fileableType: String, fileableId: Long): Optional<String> =
            if (downloadableTypes.contains(fileType)) {
                // The folder name is a digest of type plus id, e.g. fileableType Room with id 42
                // hashes the text Room42, so each owner gets its own subfolder.
                Optional.of(digest(fileableType + fileableId))
            } else {
                Optional.absent()
            }

    @JvmStatic
    @Throws(IOException::class)
    fun createFolder(folderAsString: String): File {
        val folder = File(folderAsString)

        //recreating repository
        if (folder.exists()) {
            // Any existing folder is removed with its content first, so the returned folder starts
            // empty; mkdirs returning false then means creation failed.
            org.apache.commons.io.FileUtils.deleteDirectory(folder)
        }
        if (!folder.mkdirs()) {
            throw IOException("Cannot create output folder : " + folder.absolutePath)
        }
        return folder
    }

    @JvmStatic
    fun groupDownloads(
            downloadChecker: Function<Document, Boolean>, typedDatas: Collection<TypedData>, vararg typesToReturn: String
    ): Map<String, List<DocumentCacheEntry>> {

        val map = Maps.newHashMapWithExpectedSize<String, MutableList<DocumentCacheEntry>>(typesToReturn.size)
        // An empty vararg means every downloadable type; each type gets an empty list up front, so
        // a type without documents still has a key.
        val set = if (typesToReturn.isNotEmpty()) Sets.newHashSet(*typesToReturn) else downloadableTypes
        set.forEach { map[it] = Lists.newArrayList() }


        typedDatas.forEach { typedData ->
            val document = typedData.document()
            val digestedDirectory = digestIfDownloadable(document.fileType(), document.fileableType(), document.fileableId())
            if (set.contains(document.fileType())) {
                // Downloadable types go in their digest subfolder; other requested types get an
                // absent directory and land as digest-named files in the cache root.
                val file = resolveCacheFile(digestedDirectory, document.url(), true)
                if (file.isPresent) {
                    // The !! holds because every type in set got a list above. Documents whose
                    // path resolves outside the cache are skipped.
                    map[document.fileType()]!!.add(DocumentCacheEntry(downloadChecker, file.get(), document))
                }
            }
        }
        return map
    }

    @JvmStatic
    fun existingFileOf(file: Optional<String>): Optional<File> {
        return if (file.isPresent) {
            val potentialFile = File(file.get())
            if (potentialFile.exists()) {
                Optional.of(potentialFile)
            } else {
                Optional.absent()
            }
        } else {
            Optional.absent()
        }
    }

    @JvmStatic
    fun cachePathForUrl(url: String): String {
        val baseUrl = Optional.of(url)
        val cacheFile = resolveCacheFile(Optional.absent(), baseUrl, true)
        // Only looks the file up, never downloads: a cached copy yields a file URL from
        // FileNames.toFileUrl, a missing one yields the original url.
        return if (cacheFile.isPresent && cacheFile.get().exists()) {
            FileNames.toFileUrl(cacheFile.get().absolutePath)
        } else {
            baseUrl.get()
        }
    }

    @JvmStatic
    @Throws(FileNotFoundException::class, MalformedURLException::class)
    fun cacheFileForUrl(url: Optional<String>): Optional<File> = fetchIntoCache(Optional.absent(), Optional.absent(), url, true, false)

    @JvmStatic
    @Throws(FileNotFoundException::class, MalformedURLException::class)
    fun cacheFileForDocumentId(documentId: Optional<Long>, url: Optional<String>, override: Boolean): Optional<File> {
        // The override argument lands in the cacheable position and override is fixed false: true
        // gives a digest-named file in the cache root, false a plain-named one, and an existing
        // file is never downloaded again.
        return fetchIntoCache(documentId, Optional.absent(), url, override, false)
    }

    @JvmStatic
    fun cacheFileForDocument(document: Document): Optional<File> {
        val directory = document.directory()
        val url = document.url()
        // No download happens, so the result may point to a missing file; datfile and xmlfile
        // documents resolve by plain name in the cache root.
        return resolveCacheFile(directory, url, isCacheable(document))
    }

    /**
     * In fine, every cached file is resolved via this method.
     *
     * @param url        must be present to resolve the appropriate file.
     * @param directory  optional relative path of the asset on the server.
     *                   If present, the local file is put in the matching subfolder of the cache directory.
     *                   If not, the local file name is a digest of the url followed by its extension.
     * @param cacheable  if false, the local file is named after the last path segment of the url,
     *                   directly in the cache directory
     * @return the file. If [url] is empty, then the optional will be empty
     */
    @JvmStatic
    private fun resolveCacheFile(directory: Optional<String>,
                                 url: Optional<String>,
                                 cacheable: Boolean): Optional<File> {
        val file: File
        if (cacheable) {
            if (!url.isPresent) {
                return Optional.absent()
            }
            val fileName: String
            if (directory.isPresent) {
                // With a directory the readable file name is kept, lowercased with the English
                // locale so the result does not depend on the device locale.
                fileName = UrlUtils.getFileNameFromPath(url.get()).toLowerCase(Locale.ENGLISH)
            } else {
                val fullUrl = url.get()
                val hashed = digest(fullUrl)
                val pathFileName = UrlUtils.getFileNameFromPath(fullUrl)
                val dotIndex = pathFileName.indexOf(".")
                // The extension starts at the first dot, so a url ending in Model.Tar.GZ becomes
                // digest(url) + .tar.gz; a name without a dot gets no extension.
                val extension = if (dotIndex == -1) "" else pathFileName.substring(dotIndex).toLowerCase(Locale.ENGLISH)
                fileName = hashed + extension
            }

            val baseDir = cacheDirectory(DirectoryType.CACHE)
            var dir = baseDir
            // Inserting into a subfolder
            if (directory.isPresent) {
                dir = File(baseDir, directory.get())
            }
            file = File(dir, fileName)
            // A directory or name that climbs out of the cache, such as a directory of ../x,
            // yields absent instead of a path outside it.
            if (!isInsideDirectory(baseDir, file)) {
                return Optional.absent()
            }
            if (!dir.exists()) {
                dir.mkdirs()
            }
        } else {
            if (!url.isPresent) {
                return Optional.absent()
            }
            // The directory is ignored here, so two non-cacheable urls with the same file name
            // share one cache file.
            val fileName = UrlUtils.getFileNameFromPath(url.get()).toLowerCase(Locale.ENGLISH)
            val baseDir = cacheDirectory(DirectoryType.CACHE)
            file = File(baseDir, fileName)
            if (!isInsideDirectory(baseDir, file)) {
                return Optional.absent()
            }
        }

        return Optional.of(file)
    }

    @JvmStatic
    private fun isInsideDirectory(baseDir: File, file: File): Boolean {
        return try {
            // Canonical paths resolve .. and symbolic links before comparing; Path.startsWith
            // compares whole name elements, so cache2 does not count as inside cache. An
            // IOException counts as outside.
            file.canonicalFile.toPath().startsWith(baseDir.canonicalFile.toPath())
        } catch (e: IOException) {
            false
        }
    }

    @JvmStatic
    fun toDownloadRequest(document: Document): DownloadRequest {
        return DownloadRequest(
                document.id(),
                document.url(),
                document.size(),
                isCacheable(document),
                document.directory()
        )
    }

    @JvmStatic
    @Throws(FileNotFoundException::class, MalformedURLException::class)
    fun cacheFileForRequest(toDownload: DownloadRequest, override: Boolean): Optional<File> {
        return fetchIntoCache(
                Optional.fromNullable(toDownload.dbId),
                toDownload.directory,
                toDownload.url,
                toDownload.cacheable,
                override
        )
    }

    @JvmStatic
    @Throws(FileNotFoundException::class, MalformedURLException::class)
    private fun fetchIntoCache(
            documentId: Optional<Long>, directory: Optional<String>, url: Optional<String>, cacheable: Boolean, override: Boolean
    ): Optional<File> {
        val cacheFile = resolveCacheFile(directory, url, cacheable)
        if (!cacheFile.isPresent) {
            return Optional.absent()
        }
        // downloading unless already existing or overridden
        if (override || !cacheFile.get().exists()) {
            // url.get() cannot fail because resolveCacheFile returns absent for a missing url.
            // Without override an existing file is reused whatever its content.
            Model.files().download(documentId, url.get(), cacheFile.get().absolutePath)
        }

        return cacheFile
    }

    @JvmStatic
    fun copyFileTo(input: String, output: String?): String? {
        return try {
            // output must not be null: the !! throws NullPointerException, which the IOException
            // catch does not cover. Success returns the output path, IOException returns null.
            org.apache.commons.io.FileUtils.copyFile(File(input), File(output!!))
            output
        } catch (e: IOException) {
            null
        }

    }

    /**
     * Builds a readable description of the document, its type and its owner
     */
    @JvmStatic
    fun describeDocument(document: Document): String {
        // e.g. id 7, type model, owner Room 42 gives (id : 7) model of a Room with id 42; 20 is
        // only the starting capacity.
        return StringBuilder(20)
                .append("(id : ")
                .append(document.id())
                .append(") ")
                .append(document.fileType())
                .append(" of a ")
                .append(document.fileableType())
                .append(" with id ")
                .append(document.fileableId())
                .toString()
    }

    @JvmStatic
    fun deleteFileAtPath(file: Optional<String>) {
        if (file.isPresent) {
            // The boolean from delete is ignored, and File.delete cannot remove a directory that
            // still has content.
            File(file.get()).delete()
        }
    }

    @JvmStatic
    fun deleteFileOfOptional(file: Optional<File>) {
        if (file.isPresent) {
            file.get().delete()
        }
    }

    @JvmStatic
    fun clearCache() {
        // AbstractFileApp implements delete with deleteRecursively; cacheDirectory recreates the
        // folder on its next call.
        Model.files().delete(cacheDirectory(DirectoryType.CACHE).absolutePath)
    }

    @JvmStatic
    fun deleteRecursively(file: File?) {
        if (file == null) {
            return
        }
        if (file.isDirectory) {
            // Children go first because File.delete only removes empty directories; listFiles can
            // give null on an I/O error, which the ?. skips.
            file.listFiles()?.forEach {
                deleteRecursively(it)
            }
            file.delete()
        } else {
            file.delete()
        }
    }

    @JvmStatic
    private fun digest(content: String): String {
        val hasher = Hashing.murmur3_128().newHasher()
        // putUnencodedChars hashes the UTF-16 chars directly; the 128-bit hash prints as 32
        // lowercase hex characters, usable as a file name.
        hasher.putUnencodedChars(content)
        return hasher.hash().toString()
    }

    /**
     * Returns the root folder of a directory type, cached and created when missing.
     * @param directoryType of directory to handle
     * @return the corresponding root folder
     */
    @JvmStatic
    fun cacheDirectory(directoryType: DirectoryType): File {
        try {
            // The first call per type asks Model.files().directoryFor and keeps the File; later
            // calls reuse it even if the folder was deleted, hence the exists check below.
            val directory = directoryCache[directoryType] ?: File(Model.files().directoryFor(directoryType)).apply {
                directoryCache[directoryType] = this
            }

            if (!directory.exists()) {
                directory.mkdirs()
            }
            return directory
        } catch (e: ExecutionException) {
            // ExecutionException is rethrown unchecked, keeping the cause.
            throw IllegalArgumentException("Error during directory retrieving", e)
        }
    }

    @JvmStatic
    private fun isCacheable(document: Document?): Boolean {
        val fileType = document?.fileType()
        // A null document or file type counts as not cacheable, as do datfile and xmlfile, which
        // resolveCacheFile then names by their plain file name.
        return fileType != null && fileType != "datfile" && fileType != "xmlfile"
    }
}
