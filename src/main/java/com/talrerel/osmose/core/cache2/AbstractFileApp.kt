/*
 * Maps each directory type to a fixed subfolder of one main directory and answers the
 * application's path requests with absolute path strings. Cache lookups, downloads, copies and
 * deletions are handed to CacheFiles, and their File or Optional<File> results are turned into
 * path strings here. Methods that download catch IOException and report absence instead of
 * throwing.
 */
package com.talrerel.osmose.core.cache2

import com.google.common.base.Charsets
import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.model.application.FileApp
import com.talrerel.osmose.core.model.enums.application.DirectoryType
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType
import com.talrerel.osmose.core.model.objects.server.Document
import com.talrerel.osmose.core.util.FileNames
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

/**
 * Base [FileApp] keeping its directories under a main directory
 */
abstract class AbstractFileApp protected constructor(private val mainDirectory: File) : FileApp {

    override fun fileFor(directoryType: DirectoryType, andFileName: String): String {
        return File(directoryFor(directoryType), andFileName).absolutePath
    }

    /**
     * Each known type gets one fixed subfolder; e.g. TEMP under a main directory /data/app gives
     * /data/app/tmp. mkdirs runs on every call and its result is ignored, so an already existing
     * folder is fine.
     */
    override fun directoryFor(directoryType: DirectoryType): String {
        val file: File
        when (directoryType) {
            DirectoryType.CACHE -> file = File(mainDirectory, "serverdata")
            DirectoryType.USER_CAPTURE -> file = File(mainDirectory, "roomCaptures")
            DirectoryType.USER_CAPTURE_MASK -> file = File(mainDirectory, "roomMasks")
            DirectoryType.PROJECT_SCREENSHOT -> file = File(mainDirectory, "project_screenshots")
            DirectoryType.TEMP -> file = File(mainDirectory, "tmp")
            else -> throw IllegalArgumentException("Unkown directory type : " + directoryType)
        }
        file.mkdirs()
        return file.absolutePath
    }

    override fun externalFileFor(directoryType: ExternalDirectoryType, andFileName: String): String {
        return File(externalDirectoryFor(directoryType), FileNames.sanitizeFileName(andFileName)).absolutePath
    }

    override fun file(directory: String, fileName: String): String {
        return File(directory, fileName).absolutePath
    }

    override fun filePathOrUrl(url: String): String {
        return CacheFiles.cachePathForUrl(url)
    }

    override fun fileNoDownload(document: Document): String? {
        // Only resolves the cache path and never downloads, so the result may name a file that
        // does not exist yet.
        return CacheFiles.cacheFileForDocument(document).transform(AbsolutePathFunction).orNull()
    }

    override fun file(document: Document, override: Boolean): String? {
        var res: String? = ""
        try {
            // With override true the document is downloaded again even when its cache file exists.
            // An IOException, including the FileNotFoundException and MalformedURLException that
            // CacheFiles declares, leaves res at its initial value.
            res = CacheFiles.cacheFileForRequest(CacheFiles.toDownloadRequest(document), override).transform(FileAbsolutePathFunction)
                    .orNull()
        } catch (ignored: IOException) {
        }

        return res
    }

    override fun file(documentId: Optional<Long>, url: String): Optional<String> {
        val downloadedFile: Optional<String>
        try {
            // The true reaches fetchIntoCache as the cacheable flag with override false, so the
            // file is digest-named in the cache root and downloaded only when missing.
            downloadedFile = toOptionalPath(CacheFiles.cacheFileForDocumentId(documentId, Optional.of(url), true))
        } catch (ignored: IOException) {
            return Optional.absent()
        }

        return downloadedFile
    }

    override fun copyFile(input: String, output: String): String? {
        return CacheFiles.copyFileTo(input, output)
    }

    @Throws(IOException::class)
    override fun writeStringToFile(file: String, content: String) {
        // use closes the writer, and with it the stream, even when write throws; the content is
        // written as UTF-8 and replaces what the file held before.
        OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8)
                .use {
                    it.write(content)
                    it.flush()
                }

    }

    override fun fileIfExist(absolutePath: Optional<String>): Optional<String> {
        return toOptionalPath(CacheFiles.existingFileOf(absolutePath))
    }

    override fun updateUniqueFile(existingFile: Optional<String>, newFile: Optional<String>,
                                  newFileTargetAsString: String): Optional<String> {

        // The previous file is deleted first, even when no new file is given, so an absent newFile
        // leaves nothing behind.
        CacheFiles.deleteFileAtPath(existingFile)

        if (newFile.isPresent) {

            val targetFile = File(newFileTargetAsString)

            //replacing the target file
            val alreadyDeleted = !targetFile.exists() || targetFile.delete()
            // renameTo is only tried once the target is gone; a failed delete or rename yields
            // absent and leaves newFile at its old path.
            val isRenameSuccessful = alreadyDeleted && File(newFile.get()).renameTo(targetFile)
            return if (isRenameSuccessful) {
                Optional.of(targetFile.absolutePath)
            } else {
                Optional.absent()
            }
        } else {
            return Optional.absent()
        }
    }

    override fun deleteIfExist(file: Optional<String>) = CacheFiles.deleteFileAtPath(file)


    override fun delete(file: String) = CacheFiles.deleteRecursively(File(file))

    override fun listFiles(directory: String, extension: String): List<String> {
        // ExtensionFilter keeps names beginning with the given text. listFiles gives null when the
        // path is not a readable directory, and the !! then throws NullPointerException.
        val files = File(directory).listFiles(ExtensionFilter(extension))
        val filesPath = Lists.newArrayList<String>()
        for (file in files!!) {
            filesPath.add(file.absolutePath)
        }

        return filesPath
    }

    private fun toOptionalPath(cachedFile: Optional<File>): Optional<String> {
        return if (cachedFile.isPresent) {
            val downloadedFile = cachedFile.get()
            Optional.of(downloadedFile.absolutePath)


        } else {
            Optional.absent()
        }
    }
}
