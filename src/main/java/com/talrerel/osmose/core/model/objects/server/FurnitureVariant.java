/*
 * Describes one variant of a furniture item, identified by id and carrying a name, reference,
 * display position and default flag. It exposes position and name to ItemSorting as a Sortable,
 * with an empty family and zero price. It keeps its Catalog only so compareTo can apply that
 * catalog's variant sorting order. Equality and hashing use only the id.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;
import java.math.BigDecimal;

public class FurnitureVariant
  implements ItemSorting.Sortable, Serializable, Comparable<FurnitureVariant>
{

  private final long id;
  private final String name, reference;
  private final long position;
  private final boolean isDefault;

  private final Catalog catalog;

  public FurnitureVariant(
    long id,
    Catalog catalog,
    String ref,
    String name,
    long position,
    boolean isDefault
  ) {
    this.id = id;
    this.catalog = catalog;
    this.name = name;
    this.reference = ref;
    this.position = position;
    this.isDefault = isDefault;
  }

  public long id() {
    return id;
  }

  public String name() {
    return name;
  }

  public String reference() {
    return reference;
  }

  public boolean isDefault() {
    return isDefault;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj.getClass() == FurnitureVariant.class) {
      FurnitureVariant var = (FurnitureVariant) obj;
      return CommonUtils.objectsEqual(this.id, var.id);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return CommonUtils.combineHash(0, id);
  }

  @Override
  public int compareTo(FurnitureVariant t) {
    // Equal ids give 0 at once; otherwise the catalog's sorting decides and id order only breaks
    // its ties. For ids 3 and 7 with a tied sorting, the result is the negative id comparison.
    int r = CommonUtils.compareNullable(this.id, t.id);

    if (r != 0) {
      int sorted = ItemSorting.compare(this, t, catalog.sorting().furnitureVariants);
      if (sorted != 0) {
        return sorted;
      }
    }
    return r;
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public long sortingPosition() {
    return position;
  }

  @Override
  public String sortingFamily() {
    return "";
  }

  @Override
  public String sortingName() {
    return name;
  }

  @Override
  public BigDecimal sortingPrice() {
    return BigDecimal.ZERO;
  }

}
