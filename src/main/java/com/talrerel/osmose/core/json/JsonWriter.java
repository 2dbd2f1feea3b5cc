/*
 * Appends JSON text to a single buffer as callers add named values, arrays and nested objects,
 * using depth counters for open containers and a comma flag to place separators. The constructor
 * opens the root object and build closes it and returns the text. Nested content goes through
 * callbacks: putArray and putObject open a container, hand the writer to a BiConsumer that adds
 * members, then close it. Null scalar values are skipped, and strings get only backslash and quote
 * escaping.
 */
package com.talrerel.osmose.core.json;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.function.BiConsumer;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds the rendered json form of a pojo.
 */
public final class JsonWriter {

  /**
   * Output buffer; the constructor opens the root object, so build must be called exactly once to
   * close it.
   */
  private final StringBuilder out;
  /**
   * Counts objects opened and not yet closed, the root included; build needs it to reach zero
   * after closing the root.
   */
  private int objectDepth;
  /**
   * Counts arrays opened by putArray or putFloatArray and not yet closed.
   */
  private int arrayDepth;
  /**
   * Goes up while a single value is being written and returns to zero once that value is complete.
   */
  private int attributeDepth;
  /**
   * Set after any value ends and cleared when a container opens, so commas go only between
   * siblings.
   */
  private boolean needsComma;

  /**
   * Construct a {@link JsonWriter}.
   */
  public JsonWriter() {
    // 5000 is only the initial capacity; the builder grows as needed for longer output.
    out = new StringBuilder(5000);
    startObject(null);
  }

  /**
   * Create the rendered output.
   * @return the json text.
   */
  public String build() {
    // Closes the root object opened by the constructor before checking that every array, attribute
    // and object was closed.
    endObject();
    // If an inner object was left open, the endObject above closes it in place of the root,
    // leaving objectDepth at 1, so this check still throws.
    if (arrayDepth + attributeDepth + objectDepth > 0) {
      throw new IllegalStateException("Cannot create output : "
                                      + "remaining arrays : " + arrayDepth + ", "
                                      + "remaining attributes" + attributeDepth + ", "
                                      + "remaining objects : " + arrayDepth);
    }
    return out.toString();
  }

  /**
   * Write a boolean value.
   * @param name the name.
   * @param val the value.
   */
  public void putBoolean(final String name, final Boolean val) {
    // Null values are omitted rather than written as null.
    if (val != null) {
      // Booleans are written as bare true or false literals, without quotes.
      final String out = (val ? "true" : "false");
      writeAttribute(name, out);
    }
  }

  /**
   * Write a {@link Integer} value.
   * @param name the name.
   * @param val the value.
   */
  public void putInteger(final String name, final Integer val) {
    if (val != null) {
      // Numbers are written unquoted through toString, so 42 is written as 42.
      writeAttribute(name, val.toString());
    }
  }

  /**
   * Write a {@link Float} value.
   * @param name the name.
   * @param val the value.
   */
  public void putFloat(final String name, final Float val) {
    if (val != null) {
      writeAttribute(name, val.toString());
    }
  }

  /**
   * Write a {@link Long} value.
   * @param name the name.
   * @param val the value.
   */
  public void putLong(final String name, final Long val) {
    if (val != null) {
      writeAttribute(name, val.toString());
    }
  }

  /**
   * Write a String value.
   * @param name the name.
   * @param val the value.
   */
  public void putString(final String name, final String val) {
    if (val != null) {
      // Strings are escaped and wrapped in quotes by quote before being appended.
      writeAttribute(name, quote(val));
    }
  }

  /**
   * startAttribute writes the comma and name before the value, and endAttribute marks that the
   * next sibling needs a comma.
   */
  private void writeAttribute(final String name, final String quoted) {
    startAttribute(name);
    out.append(quoted);
    endAttribute();
  }

  /**
   * Write a collection.
   * @param name the array name.
   * @param values the values.
   * @param render the {@link BiConsumer} that writes the individual entries.
   * @param <T> the generic array type.
   */
  public <T> void putArray(final String name,
                           final Collection<T> values,
                           final BiConsumer<JsonWriter, T> render) {
    // An empty collection writes nothing, not an empty array.
    if (!values.isEmpty()) {
      startArray(name);
      for (final T v : values) {
        // Each element is wrapped in its own unnamed object, so render should write only
        // attributes of that element.
        startObject(null);
        render.accept(this, v);
        endObject();
      }
      endArray();
    }
  }

  /**
   * Write a collection.
   * @param name the array name.
   * @param values the values.
   */
  public void putFloatArray(final String name, final Collection<Float> values) {
    // Values are converted before the array is opened; a null element fails here before any output
    // is written.
    final ArrayList<String> list = Lists.newArrayListWithCapacity(values.size());
    for (final Float f : values) {
      list.add(f.toString());
    }
    if (!list.isEmpty()) {
      startArray(name);
      for (final String s : list) {
        // A null name writes the bare value, as array elements need.
        startAttribute(null);
        out.append(s);
        endAttribute();
      }
      endArray();
    }
  }

  /**
   * Writes an object (as long as the caller knows both the name and how to write
   * it).
   * @param name    the name.
   * @param val    the object.
   * @param render the renderer.
   * @param <T>    the generic type.
   */
  public <T> void putObject(final String name,
                            final T val, final BiConsumer<JsonWriter, T> render) {
    // Unlike putArray, this always writes the object, even when val is null; the null is passed on
    // to render.
    startObject(name);
    render.accept(this, val);
    endObject();
  }

  /**
   * Escapes backslashes first and quotes second, so the backslashes added for quotes are not
   * doubled; other control characters are left as is.
   */
  private static String quote(final String val) {
    if (val == null) {
      return null;
    }
    String out = val;

    // Example: a\"b becomes a\\\"b inside the quotes.
    int i = out.indexOf('\\');
    // The indexOf check avoids copying when the string has no backslash; the same pattern is used
    // for quotes below.
    if (i != -1) {
      final StringBuilder qv = new StringBuilder(out.length() + 2);
      for (i = 0; i < out.length(); i++) {
        final char c = out.charAt(i);
        switch (c) {
          case '\\':
            qv.append('\\');
            qv.append(c);
            break;
          default:
            qv.append(c);
            break;
        }
      }
      out = qv.toString();
    }

    i = out.indexOf('"');
    if (i != -1) {
      final StringBuilder qv = new StringBuilder(out.length() + 2);
      for (i = 0; i < out.length(); i++) {
        final char c = out.charAt(i);
        switch (c) {
          case '"':
            qv.append('\\');
            qv.append(c);
            break;
          default:
            qv.append(c);
            break;
        }
      }
      out = qv.toString();
    }

    // Example: he said "hi" becomes "he said \"hi\"" once escaped and wrapped.
    return new StringBuilder(out.length() + 2)
        .append('"')
        .append(out)
        .append('"')
        .toString();
  }

  private JsonWriter startAttribute(final String attrName) {
    // Example: putInteger("a",1) then putInteger("b",2) in a fresh writer gives {"a":1,"b":2}; the
    // first attribute follows the open brace with no comma because the root cleared the flag.
    if (needsComma) {
      out.append(',');
    }
    if (attrName != null) {
      out.append(quote(attrName)).append(':');
    }
    // The depth goes up before the value is appended, so a failure between start and end leaves
    // attributeDepth above zero, and build then throws.
    attributeDepth++;
    return this;
  }

  private JsonWriter endAttribute() {
    if (attributeDepth <= 0) {
      throw new IllegalStateException("Trying to end an attribute, but no"
                                      + " attribute was started");
    }
    attributeDepth--;
    // Any completed value sets the flag, so the next sibling at the same level is preceded by a
    // comma.
    needsComma = true;
    return this;
  }

  private JsonWriter startObject(final String objectName) {
    if (needsComma) {
      out.append(',');
    }
    // A new container starts with no pending comma, so its first member gets none.
    needsComma = false;
    if (objectName != null) {
      out.append(quote(objectName)).append(':');
    }

    out.append('{');
    objectDepth++;
    return this;
  }

  private JsonWriter endObject() {
    if (objectDepth <= 0) {
      throw new IllegalStateException("Trying to end an object, but no"
                                      + " object was started");
    }
    // Closing a container also sets the flag, so an object or array followed by a sibling gets a
    // comma between them.
    out.append('}');
    objectDepth--;
    needsComma = true;
    return this;
  }

  private JsonWriter startArray(final String arrayName) {
    if (needsComma) {
      out.append(',');
    }
    // Like startObject, this clears the flag so that the first element of the array has no leading
    // comma.
    needsComma = false;
    if (arrayName != null) {
      out.append(quote(arrayName)).append(':');
    }
    out.append('[');
    arrayDepth++;
    return this;
  }

  private JsonWriter endArray() {
    if (arrayDepth <= 0) {
      throw new IllegalStateException("Trying to end an array, but no"
                                      + " array was started");
    }
    out.append(']');
    arrayDepth--;
    needsComma = true;
    return this;
  }
}
