/*
 * Base for slides on the home screen, each with an id, a display position, an optional photo and a
 * concrete type supplied by subclasses. Equality needs the same runtime class and id, and the hash
 * is the id cast to int.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.home_slides.HomeSlideType;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;

public abstract class HomeSlide
  implements PhotoableSingle, Serializable, Comparable<HomeSlide>
{

  final private long id, position;

  private Optional<Photo> photo = Optional.absent();

  protected HomeSlide(long id, long position) {
    this.id = id;
    this.position = position;
  }

  public abstract HomeSlideType getType();

  public long id() {
    return id;
  }

  @Override
  public Optional<Photo> photo() {
    return photo;
  }

  @Override
  public void setPhoto(Optional<Photo> photo) {
    this.photo = photo;
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null
      && obj.getClass() == this.getClass()
      && ((HomeSlide) obj).id() == this.id();
  }

  @Override
  public int hashCode() {
    // The cast keeps only the low 32 bits, so ids differing by a multiple of 2^32 share a hash;
    // equal slides still hash alike.
    return (int) id();
  }

  @Override
  public int compareTo(HomeSlide o) {
    // Id, then type ordinal, set the base result; when it is nonzero, a differing position
    // overrides it. Slides id 1 at position 5 and id 2 at position 3 give 1, so the second sorts
    // first; same id and type give 0.
    int r = CommonUtils.compareNullable(this.id, o.id);
    if (r == 0) {
      r = CommonUtils.compareNullable(
        this.getType().ordinal(),
        o.getType().ordinal()
      );
    }
    if (r != 0) {
      int byPosition = CommonUtils.compareNullable(this.position, o.position);
      if (byPosition != 0) {
        return byPosition;
      }
    }
    return r;
  }

}
