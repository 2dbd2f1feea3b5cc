/*
 * Serializable contract, so tag implementations can travel through Java serialization.
 */
package com.talrerel.osmose.core.model.interfaces;

import java.io.Serializable;

/** A tag with an id and a name. */
public interface Tag extends Serializable {
  long id();

  String name();
}
