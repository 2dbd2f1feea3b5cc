package com.talrerel.vision.store;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * PropertyStore stores lists of values by key.
 */
public final class PropertyStore {

  /**
   * Reset the current table
   */
  public PropertyStore() {
    reset();
  }

  /**
   * Replaces the table instead of clearing it, so anyone holding the old table keeps its contents.
   */
  public final void reset() {
    values = new Hashtable<String, ArrayList<Object>>();
  }

  public Hashtable<String, ArrayList<Object>> values;
}
