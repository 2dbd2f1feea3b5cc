/*
 * Marks a point at integer coordinates on a photo and links it to a furniture id and a trend id;
 * identity, hash and order use only the id.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.model.data.IntPoint;

import java.io.Serializable;

public class PhotoPointOfInformation
  implements Serializable, Comparable<PhotoPointOfInformation> {

  final private int id, furnitureId, x, y, trendId;

  /**
   * Argument order is id, x, y, furnitureId, trendId, unlike the field declaration order, so
   * callers must pass the coordinates second and third.
   */
  public PhotoPointOfInformation(
    int id, int x, int y, int furnitureId, int trendId
  ) {
    this.id = id;
    this.x = x;
    this.y = y;
    this.furnitureId = furnitureId;
    this.trendId = trendId;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  /**
   * Builds a new IntPoint on each call from the stored coordinates.
   */
  public IntPoint getLocation() {
    return new IntPoint(x, y);
  }

  public int getId() {
    return id;
  }

  public int getFurnitureId() {
    return furnitureId;
  }

  public int getTrendId() {
    return trendId;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj.getClass() == PhotoPointOfInformation.class) {
      final PhotoPointOfInformation other = (PhotoPointOfInformation) obj;

      return other.getId() == this.getId();
    }
    return false;
  }

  @Override
  public int hashCode() {
    return this.getId();
  }

  @Override
  public int compareTo(PhotoPointOfInformation t) {
    return ((Integer) this.getId()).compareTo(t.getId());
  }

}
