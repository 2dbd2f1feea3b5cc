/*
 * Anything that can turn itself into a list of plain key-value maps for upload.
 */
package com.talrerel.osmose.core.model.objects.server.upload;

import java.util.List;
import java.util.Map;

public interface SendableList {
    List<Map<String, Object>> toSimpleMaps();
}
