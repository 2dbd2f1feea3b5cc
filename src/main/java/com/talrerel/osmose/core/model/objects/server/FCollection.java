/*
 * FCollection is a collection record built from a CollectionTempData holder. It holds an id, a
 * name, a reference, optional descriptive and provider fields, and two flags. All fields are fixed
 * at construction except the photo, which is attached later through setPhoto. Identity, hashing
 * and ordering all use the id alone, so compareTo agrees with equals.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;

/** Collection. */
public class FCollection implements PhotoableSingle, Serializable, Comparable<FCollection> {
    /**
     * A mutable holder with public fields. The constructor copies each one as is, so every
     * Optional field must be set, to absent rather than null, for its getter to return a usable
     * value.
     */
    public static class CollectionTempData {
        /** Id. */
        public long id;
        /** Name. */
        public String name;
        /** Reference. */
        public String reference;
        /** Observation. */
        public Optional<String> observation;
        public Optional<String> technicalInformation;
        public Optional<String> technicalDescription;
        public Optional<String> style;
        public Optional<Long> providerId;
        public Optional<String> providerName;
        public Optional<String> designerName;
        public Optional<String> congres;
        public boolean isActive;
        public boolean isWebSendingEnabled;
    }
    /** Identifier. */
    private final long id;

    /** Name. */
    private final String name;

    /** Reference. */
    private final String reference;

    /**
     * Each of these may be absent, and the getters return them unchanged.
     */
    private final Optional<String> observation;
    private final Optional<String> technicalInformation;
    private final Optional<String> technicalDescription;
    private final Optional<String> style;
    private final Optional<Long> providerId;
    private final Optional<String> providerName;
    private final Optional<String> designerName;
    private final Optional<String> congres;

    /**
     * Both flags are copied from the holder as given, with no defaults applied.
     */
    private final boolean isActive;
    private final boolean isWebSendingEnabled;

    /** Photo. */
    private Optional<Photo> photo = Optional.absent();

    /** Constructor. */
    public FCollection(CollectionTempData temp) {
        // The photo is not part of the holder. It starts absent until setPhoto is called.
        this.id = temp.id;
        this.name = temp.name;
        this.reference = temp.reference;
        this.observation = temp.observation;
        this.technicalInformation = temp.technicalInformation;
        this.technicalDescription = temp.technicalDescription;
        this.style = temp.style;
        this.providerId = temp.providerId;
        this.providerName = temp.providerName;
        this.designerName = temp.designerName;
        this.congres = temp.congres;

        this.isActive = temp.isActive;
        this.isWebSendingEnabled = temp.isWebSendingEnabled;
    }

    /** @see #id */
    public long id() {
        return this.id;
    }

    /** @see #name */
    public String name() {
        return this.name;
    }

    /** @see #reference */
    public String reference() {
        return this.reference;
    }

    /** @see #observation */
    public Optional<String> observation() {
        return this.observation;
    }

    /** @see #technicalInformation */
    public Optional<String> technicalInformation() {
        return this.technicalInformation;
    }

    /** @see #technicalDescription */
    public Optional<String> technicalDescription() {
        return this.technicalDescription;
    }

    /** @see #style */
    public Optional<String> style() {
        return this.style;
    }

    /** @see #providerId */
    public Optional<Long> providerId() {
        return this.providerId;
    }

    /** @see #providerName */
    public Optional<String> providerName() {
        return this.providerName;
    }

    /** @see #designerName */
    public Optional<String> designerName() {
        return this.designerName;
    }

    /** @see #congres */
    public Optional<String> congres() {
        return this.congres;
    }

    /** @see #isActive */
    public boolean isActive() {
        return this.isActive;
    }

    /** @see #isWebSendingEnabled */
    public boolean isWebSendingEnabled() {
        return this.isWebSendingEnabled;
    }

    /** @see #photo */
    @Override
    public Optional<Photo> photo() {
        return this.photo;
    }

    @Override
    public void setPhoto(Optional<Photo> photo) {
        this.photo = photo;
    }

    @Override
    public Pair<String, Long> getFileableInfo() {
        // Tags this object with "collection" and its id, in the same shape Category and Company
        // use.
        return new Pair<>("collection", this.id());
    }

    @Override
    public boolean equals(Object object) {
        // An exact class match is required, so subclass instances are never equal to an
        // FCollection. Only the ids are compared.
        return (object != null)
                && (object.getClass() == FCollection.class)
                && (((FCollection) object).id == this.id);
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits of the id. Example: ids 1 and 4294967297 (2^32 + 1) both hash
        // to 1 yet stay unequal.
        return (int) this.id;
    }

    @Override
    public int compareTo(FCollection other) {
        // Ascending numeric order of the ids, returning 0 exactly when equals is true.
        return Long.valueOf(this.id).compareTo(other.id);
    }
}
