/*
 * Declares a model that lists document keys and accepts each document, possibly absent, by its
 * application-relative path.
 */
package com.talrerel.osmose.core.model.interfaces;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.Document;

import java.util.List;

public interface DocumentableWithKeys extends Modelable {
    List<String> documentKeys();

    void setDocument(String pathRelativeToApplicationDirectory, Optional<Document> theDocument);
}
