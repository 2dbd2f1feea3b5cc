/*
 * Document is a record describing a document file. It holds where the file is fetched from, its
 * size, position, modification date and type, and the owner it belongs to, given as an id plus a
 * type string. It also holds an optional directory and whether the file is already on the device.
 * All values are given to the constructor and only read afterwards.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;

import java.io.Serializable;

/** Document file. */
public class Document implements Serializable {
    /** Identifier. */
    private final long id;

    /** Url. */
    private final String url;

    /** File size. */
    private final long size;

    /** Order. */
    private final long position;

    /** Modification date. */
    private final long modifiedDate;

    /** File type. */
    private final String fileType;

    /** Owner's identifier. */
    private final long fileableId;

    /** Owner type. */
    private final String fileableType;

    /** Directory. */
    private final Optional<String> directory;

    /** Downloaded on device. */
    private final boolean isDownloaded;

    /** Constructor. */
    public Document(
            long id,
            String url,
            long size,
            long position,
            long modifiedDate,
            String fileType,
            long fileableId,
            String fileableType,
            Optional<String> directory,
            boolean isDownloaded
    ) {
        // Values are stored as given, with no checks. directory must be a non-null Optional for
        // callers of directory() to use it.
        this.id = id;
        this.url = url;
        this.size = size;
        this.position = position;
        this.modifiedDate = modifiedDate;
        this.fileType = fileType;
        this.fileableId = fileableId;
        this.fileableType = fileableType;
        this.directory = directory;
        this.isDownloaded = isDownloaded;
    }

    /** @see #id */
    public long id() {
        return this.id;
    }

    /** @see #url */
    public Optional<String> url() {
        // url may be stored as null, and this getter turns that into absent.
        return Optional.fromNullable(url);
    }

    /** @see #size */
    public long size() {
        return this.size;
    }

    /** @see #position */
    public long position() {
        return this.position;
    }

    /** @see #modifiedDate */
    public long modifiedDate() {
        return this.modifiedDate;
    }

    /** @see #fileType */
    public String fileType() {
        return this.fileType;
    }

    /** @see #fileableId */
    public long fileableId() {
        // fileableId and fileableType together name the owner. They have the same (type, id) form
        // that getFileableInfo returns in Category, Company and FCollection.
        return this.fileableId;
    }

    /** @see #fileableType */
    public String fileableType() {
        return this.fileableType;
    }

    /** @see #directory */
    public Optional<String> directory() {
        return this.directory;
    }

    /** @see #isDownloaded */
    public final boolean isDownloaded() {
        return isDownloaded;
    }
}
