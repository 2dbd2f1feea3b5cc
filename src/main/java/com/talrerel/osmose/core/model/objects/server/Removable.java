/*
 * Holds the given id list by reference; the constructor neither copies nor checks it.
 */
package com.talrerel.osmose.core.model.objects.server;

import java.util.List;

/** The ids of server objects the API reports as removed. */
public final class Removable {
  public final List<Long> ids;

  public Removable(final List<Long> ids) {
    this.ids = ids;
  }
}
