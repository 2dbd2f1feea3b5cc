/*
 * Describes a named point of information in a catalog, with a description, a list of internal
 * entries given as strings and a photo list filled after construction. It is filed under the key
 * pointofinformation with its id. Equality, hash and order use only the id.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableMultiple;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.util.List;

public class PointOfInformation implements
  PhotoableMultiple,
  Serializable,
  Comparable<PointOfInformation> {

  final private long id;
  final private String name, description;
  final private int catalogId;
  /**
   * Kept as the list passed in rather than a copy, so the caller's later changes show here.
   */
  final private List<String> internalPois;
  final private List<Photo> photos;

  public PointOfInformation(
    long id, String name, String description,
    int catalogId,
    List<String> internalPois
  ) {
    // Starts empty; photos are added through the live list that photos() returns.
    this.photos = Lists.newArrayList();

    this.id = id;
    this.name = name;
    this.description = description;
    this.catalogId = catalogId;
    this.internalPois = internalPois;
  }

  public long id() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public List<Photo> photos() {
    return photos;
  }

  @Override
  public Pair<String, Long> getFileableInfo() {
    return new Pair<>("pointofinformation", id);
  }

  public List<String> getInternalPois() {
    return internalPois;
  }

  public int getCatalogId() {
    return catalogId;
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null
      && obj.getClass() == PointOfInformation.class
      && ((PointOfInformation) obj).id == this.id;
  }

  @Override
  public int hashCode() {
    return CommonUtils.combineHash(0, id);
  }

  @Override
  public int compareTo(PointOfInformation t) {
    return CommonUtils.compareNullable(this.id, t.id);
  }

}
