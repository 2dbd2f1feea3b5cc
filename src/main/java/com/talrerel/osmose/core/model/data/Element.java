/*
 * Holds public, mutable fields for a named element and its three vectors. The nested factory
 * interface creates elements of a given subtype from a name.
 */
package com.talrerel.osmose.core.model.data;

import java.io.Serializable;

/** A named element with an origin, bounds and a weight. */
public class Element implements Serializable {
  public String name;
  public Vector32 origin;
  public Vector32 minimum;
  public Vector32 maximum;

  /**
   * Stays at 0 after construction, since the constructor does not set it.
   */
  public float weight;

  /**
   * Every bound starts as a fresh zero vector, so the fields are never null after construction
   * while the name stays null.
   */
  public Element() {
    origin = new Vector32();
    minimum = new Vector32();
    maximum = new Vector32();
  }

  /**
   * Factory creating elements by name.
   *
   * @param <T> Type of {@link Element}.
   */
  public static interface ElementFactory<T extends Element> {
    /**
     * Creates an element of the concrete subtype for the given name.
     */
    public T create(final String name);
  }
}
