/*
 * Defines the texture operations loaders need: filter and wrap settings by name, and a nested
 * contract for loading and preparing image data.
 */
package com.talrerel.texture.target;

public interface TextureTarget {
  void setFilter(String min, String mag);

  void setWrap(String u, String v);

  interface TextureDataTarget {
    void loadFromBytes(byte[] bytes, String format);

    void loadInternal(String path, String format, boolean useMipMaps);

    void loadExternal(String path, String format, boolean useMipMaps);

    boolean isReady();

    void prepare();
  }
}
