/*
 * Minimal contract for a serializable capture: a numeric id and the optional photo path to
 * display.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments.captures;

import com.google.common.base.Optional;

import java.io.Serializable;

public interface Capture extends Serializable {

    long id();
    Optional<String> photoToDisplay();
}
