/*
 * Tree node for parsed JSON that is an attribute holding a string value, an object or an array,
 * with its children grouped by name in a map from name to list. The typed getters find the first
 * child with a name and convert its string value. They return null when that child is missing or
 * its value is null, and they throw when the child is not an attribute. asArray reads the children
 * stored under the null name, which is where the parser's array elements end up.
 */
package com.talrerel.osmose.core.json;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Json node. */
public final class JsonNode {

  public final NodeType type;
  /**
   * Children keyed by name, each list in insertion order; a name given to several children keeps
   * all of them, and null is a valid key.
   */
  private final Map<String, List<JsonNode>> children;
  public final String name;
  /**
   * Set only for attributes; the object and array nodes built here pass null.
   */
  public final String value;

  /**
   * Instantiate a new {@link JsonNode}.
   * @param type     type.
   * @param children children.
   * @param name     name.
   * @param value    value.
   */
  JsonNode(final NodeType type, final List<JsonNode> children,
           final String name, final String value) {
    this.type = type;
    // The map is created even when children is null, so lookups always have a map to query.
    this.children = Maps.newHashMap();
    if (children != null) {
      List<JsonNode> childrenWithName;
      // Grouping example: children a=1, b=2, a=3 give {a:[1,3], b:[2]}, so findChild("a") yields
      // the node with value 1.
      for (final JsonNode n : children) {
        childrenWithName = this.children.get(n.name);
        if (childrenWithName == null) {
          childrenWithName = Lists.newArrayList();
          this.children.put(n.name, childrenWithName);
        }
        childrenWithName.add(n);
      }
    }
    this.name = name;
    this.value = value;
  }

  /**
   * Instantiate an attribute.
   * @param name  name.
   * @param value value.
   * @return an {@link JsonNode} instance.
   */
  public static JsonNode attribute(final String name, final String value) {
    return new JsonNode(
        NodeType.ATTRIBUTE, null, name, value);
  }

  /**
   * Instantiate an object.
   * @param name     name.
   * @param children the children.
   * @return an {@link JsonNode} instance.
   */
  public static JsonNode object(final String name, final List<JsonNode> children) {
    return new JsonNode(
        JsonNode.NodeType.OBJECT, children, name, null);
  }

  /**
   * Guard shared by the typed getters: asking an object or array for a scalar throws rather than
   * returning null.
   */
  private String getAttributeValue() {
    if (!type.equals(NodeType.ATTRIBUTE)) {
      throw new IllegalStateException("Trying to get as an attribute, is " + type);
    }
    return value;
  }

  public Float asFloat() {
    final String f = getAttributeValue();
    if (f == null) {
      return null;
    }
    // parseFloat throws NumberFormatException on text such as "abc".
    return Float.parseFloat(f);
  }

  /**
   * Return the elements of this array node.
   * @return a list of {@link JsonNode}.
   */
  public List<JsonNode> asArray() {
    if (!type.equals(NodeType.ARRAY)) {
      throw new IllegalStateException("Trying to get as an array, is " + type);
    }
    // The elements are the children whose name is null; with none, the result is an empty list.
    return getChildren(null);
  }

  /**
   * Return the first child with a given name.
   *
   * @param name name.
   * @return an optional {@link JsonNode}.
   */
  public Optional<JsonNode> findChild(final String name) {
    final List<JsonNode> children;
    children = this.children.get(name);
    final Optional<JsonNode> out;
    if (children == null || children.isEmpty()) {
      out = Optional.absent();
    } else {
      out = Optional.of(children.get(0));
    }
    return out;
  }

  /**
   * Unlike findChild, a missing name throws: the null list lookup fails inside the try and is
   * rethrown as IllegalStateException with the original cause kept.
   */
  public JsonNode getFirstChild(final String name) {
    final JsonNode out;
    try {
      out = children.get(name).get(0);
    } catch (final Exception ex) {
      throw new IllegalStateException("Trying to get first child, "
                                      + "but no first child exists", ex);
    }
    return out;
  }

  public Boolean getBoolean(final String name) {
    final Optional<JsonNode> res = findChild(name);
    if (res.isPresent()) {
      final String attr = res.get().getAttributeValue();
      if (attr != null) {
        // parseBoolean gives true only for "true" in any letter case; any other text gives false,
        // never an exception.
        return Boolean.parseBoolean(attr);
      }
    }
    return null;
  }

  public Float getFloat(final String name) {
    final Optional<JsonNode> res = findChild(name);
    if (res.isPresent()) {
      return res.get().asFloat();
    }
    return null;
  }


  public Integer getInteger(final String name) {
    final Optional<JsonNode> res = findChild(name);
    if (res.isPresent()) {
      final String attr = res.get().getAttributeValue();
      if (attr != null) {
        // parseInt throws NumberFormatException for text like "1.5" or for values outside the int
        // range.
        return Integer.parseInt(attr);
      }
    }
    return null;
  }

  public Long getLong(final String name) {
    final Optional<JsonNode> res = findChild(name);
    if (res.isPresent()) {
      final String attr = res.get().getAttributeValue();
      if (attr != null) {
        // parseLong likewise throws for non-integer text or values outside the long range.
        return Long.parseLong(attr);
      }
    }
    return null;
  }

  /**
   * Null here means either no such child or an attribute whose value is null; an object or array
   * child throws instead.
   */
  public String getString(final String name) {
    final Optional<JsonNode> res = findChild(name);
    if (res.isPresent()) {
      return res.get().getAttributeValue();
    }
    return null;
  }

  public List<JsonNode> getChildren(final String name) {
    final List<JsonNode> c = children.get(name);
    final List<JsonNode> out;
    if (c != null) {
      // The stored list itself is returned, so changes by a caller alter this node's children;
      // only the empty case is an immutable list.
      out = c;
    } else {
      out = Collections.emptyList();
    }
    return out;
  }

  public enum NodeType {
    ARRAY, ATTRIBUTE, OBJECT
  }
}
