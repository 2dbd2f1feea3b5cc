/*
 * Extends Modelable with typed data access and document lists looked up by a string key.
 */
package com.talrerel.osmose.core.model.interfaces;

import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.TypedData;

import java.util.List;

public interface TypedDataable extends Modelable {

    List<TypedData> getTypedDatas();

    List<Document> getDocuments(String key);
}
