/*
 * Wraps a Document as a photo, reading its URL and position from it. Photos order by position and
 * then by URL text, and two photos are equal when both position and URL match, with the hash built
 * from the same two values. url() unwraps the document's optional URL, so comparing, hashing or
 * testing equality needs a document that has one.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;

final public class Photo implements Serializable, Comparable<Photo> {

  final private Document baseDocument;

  public Photo(Document d) {
    baseDocument = d;
  }

  public final Document asDocument() {
    return baseDocument;
  }

  public final String url() {
    return baseDocument.url().get();
  }

  public final long position() {
    return baseDocument.position();
  }

  @Override
  public final int compareTo(Photo t) {
    // Null sorts before any photo.
    if (t == null) {
      return 1;
    }

    // CHECK FIRST ON POSITION
    int r = 0;

    if (position() < t.position()) {
      r = -1;
    } else if (position() == t.position()) {
      r = 0;
    } else {
      r = 1;
    }

    // Only tied positions fall through to the URL: at position 1, a.jpg sorts before b.jpg.
    if (r == 0 && !CommonUtils.objectsEqual(this.url(), t.url())) {
      // POSITIONS ARE EQUAL AND URLs ARE DIFFERENT
      if (this.url() == null) {
        r = -1;
      } else {
        if (t.url() == null) {
          r = 1;
        } else {
          r = this.url().compareTo(t.url());
        }
      }
    }

    return r;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj.getClass() != this.getClass()) {
      return false;
    }

    // SHALLOW COMPARE
    final Photo other = (Photo) obj;
    // CHECK POSITION
    if (!CommonUtils.objectsEqual(position(), other.position())) {
      return false;
    }

    // FINALLY
    return CommonUtils.objectsEqual(this.url(), other.url());
  }

  @Override
  public final int hashCode() {
    int ret = 0;
    // Both inputs also drive equals, so equal photos hash alike.
    ret = CommonUtils.combineHash(ret, url());
    ret = CommonUtils.combineHash(ret, position());
    return ret;
  }

}
