/*
 * A SendableList that also names the key under which Quote groups its maps.
 */
package com.talrerel.osmose.core.model.objects.server.upload;

public interface Sendable extends SendableList {
    String attributeName();
}
