package com.talrerel.osmose.core.util;

public final class UrlUtils {
  // Removes subfolders in the Path, and any potential query string
  public static String getFileNameFromPath(String fullPath) {
    // lastIndexOf returns -1 when there is no '/', and adding 1 makes it 0, so the check below
    // never fires. Only a '/' that comes before the query string is taken into account.
    int lastCharacter = fullPath.indexOf('?');
    int firstCharacter =
        fullPath.lastIndexOf('/', lastCharacter < 0 ? fullPath.length() : lastCharacter) + 1;

    // If the file name is at the beginning of the path
    if (firstCharacter < 0) {
      firstCharacter = 0;
    }
    // Else, if there is no query string in the url,
    // it is the last character of string
    if (lastCharacter < 0) {
      lastCharacter = fullPath.length();
    }
    return fullPath.substring(firstCharacter, lastCharacter);
  }

  public static boolean isSupportedUrl(String url) {
    return url != null && (!url.isEmpty()) && (url.startsWith("file://")
        || url.startsWith("about:")
        || url.length() > 6 && url.substring(0, 7).equalsIgnoreCase("http://")
        || url.length() > 7 && url.substring(0, 8).equalsIgnoreCase("https://")
        || url.startsWith("javascript:"));
  }
}
