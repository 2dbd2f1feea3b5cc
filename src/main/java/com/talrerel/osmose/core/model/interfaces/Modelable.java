/*
 * Declares one accessor returning fileable info as a string-long pair.
 */
package com.talrerel.osmose.core.model.interfaces;

import com.talrerel.osmose.core.util.Pair;

public interface Modelable {
    Pair<String, Long> getFileableInfo();
}
