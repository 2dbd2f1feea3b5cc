/*
 * Exposes an id, a compatibility flag and options mapped by long key.
 */
package com.talrerel.osmose.core.model.interfaces;

import com.talrerel.osmose.core.model.objects.server.EcolixOption;

import java.util.Map;

public interface EcolixOptionnable {

    long id();

    boolean isCompatible();

    Map<Long, EcolixOption> ecolixOptions();

}
