package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;

import java.io.Serializable;
import java.util.List;

/**
 * Correspond à un lien simple entre un objet {@link Document} et, éventuellement, un {@link PartInstance}.
 */
public class TypedData implements Serializable {

    private final Document document;
    /**
     * May be null; the getter wraps it in an Optional.
     */
    private PartInstance relationship;

    public TypedData(final Document document, final PartInstance relationship) {
        this.document = document;
        this.relationship = relationship;
    }

    public Document document() {
        return this.document;
    }

    public void setRelationship(final PartInstance relationship) {
        this.relationship = relationship;
    }

    public Optional<PartInstance> getRelationship() {
        return Optional.fromNullable(this.relationship);
    }

    /**
     * Retourne une liste de {@link Document} correspondant aux données typées {@param typeDatas} filtrées par type de fichier.
     */
    public static List<Document> documentsFor(final List<TypedData> typeDatas, final String fileType) {
        final List<Document> filteredDocuments = Lists.newArrayList();
        for (final TypedData data : typeDatas) {
            if (data.document().fileType().equals(fileType)) {
                filteredDocuments.add(data.document());
            }
        }
        return filteredDocuments;
    }
}
