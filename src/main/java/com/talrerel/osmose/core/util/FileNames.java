package com.talrerel.osmose.core.util;

public final class FileNames {
  public static String toFileUrl(String filePath) {
    return "file:" + filePath;
  }

  public static String getExtension(String filename) {
    int index = findExtensionIndex(filename);
    return index == -1 ? "" : filename.substring(index + 1);
  }

  /**
   * Replaces every character other than letters, digits, space, underscore, dash and dot with an
   * underscore.
   *
   * @param filename Original filename
   * @return Safe filename
   */
  public static String sanitizeFileName(String filename) {
    if (filename == null) {
      return filename;
    } else {
      return filename.replaceAll("[^a-zA-Z0-9 _\\-\\.]", "_");
    }
  }

  /**
   * Returns the index of the extension's dot, if there is one else -1
   */
  public static int findExtensionIndex(String filename) {
    if (filename == null) {
      return -1;
    } else {
      // 46 is '.', 47 is '/' and 92 is '\\'; a dot before the last separator belongs to a
      // directory, so "a.b/c" has no extension.
      int extensionPos = filename.lastIndexOf(46);
      int lastSeparator = filename == null ? -1 : Math.max(filename.lastIndexOf(47), filename.lastIndexOf(92));
      return lastSeparator > extensionPos ? -1 : extensionPos;
    }
  }
}
