/*
 * Base for the rows of a configuration view. Each row holds its view type, the usage that steers
 * sorting, and the configuration it describes, and reads the catalog and price-display flag from
 * that configuration once, in the constructor. Rows sort first by their type's sort order for the
 * usage, then through the subclass's compareToInternal. Equality checks the type, then
 * equalsInternal. comparePartsAndCategories is a shared static helper for part and shade-category
 * rows: it maps each row to a FurniturePart, groups by target when the usage asks for it, and
 * falls back on the parts' own ordering and the user-chosen state.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;

public abstract class _ConfigurationViewItem implements Serializable, Comparable<_ConfigurationViewItem> {

  public enum Usage {
    CART,
    EMAIL,
    RECAP
  }

  private final _ConfigurationViewType type;
  protected final _ConfigurationViewUsage usage;
  protected final Configuration configuration;
  /**
   * Read in the constructor through configuration.furniture(). Replacing the configuration's
   * furniture later does not change the catalog held here.
   */
  private final Catalog catalog;
  private final boolean displayPrice;

  public _ConfigurationViewItem(
      final _ConfigurationViewType type,
      final _ConfigurationViewUsage usage,
      final Configuration configuration) {
    this.type = type;
    this.usage = usage;
    this.configuration = configuration;
    this.catalog = configuration.furniture().catalog();
    this.displayPrice = configuration.displayPrice(true);
  }

  public _ConfigurationViewType getType() {
    return type;
  }

  protected Catalog catalog() {
    return catalog;
  }

  protected boolean displayPriceInternal() {
    return displayPrice;
  }

  /** @see Object#equals(Object) */
  @Override
  public boolean equals(Object object) {
    if (object == null || !(object instanceof _ConfigurationViewItem)) {
      return false;
    }
    _ConfigurationViewItem other = (_ConfigurationViewItem) object;
    // The type is compared first, so equalsInternal only ever receives a row of the same type and
    // a subclass can cast it to its own kind.
    if (!this.getType().equals(other.getType())) {
      return false;
    }
    return equalsInternal(other);
  }

  protected abstract boolean equalsInternal(_ConfigurationViewItem other);

  /** @see Object#hashCode() */
  @Override
  public int hashCode() {
    // Hashes the type alone. This stays consistent with equals, because equal rows always share a
    // type.
    return CommonUtils.combineHash(0, type);
  }

  /** @see Comparable#compareTo(Object) */
  @Override
  public int compareTo(_ConfigurationViewItem other) {
    // Both sides are ranked with this row's usage. In CLASSIC, FURNITURE (0) precedes SHADE_HEADER
    // (1), which precedes shades (2). In BANNER every part type shares 0, so those rows are
    // ordered by compareToInternal.
    int ret = Integer.compare(this.getType().sortOrder(this.usage), other.getType().sortOrder(this.usage));
    if (ret == 0) {
      ret = this.compareToInternal(other);
    }
    return ret;
  }

  protected abstract int compareToInternal(_ConfigurationViewItem other);

  /**
   * A shade's target is the parent id of its location, and an accessory's target is its
   * relationship id. Any other part type throws IllegalArgumentException.
   */
  protected static long targetIdOf(final FurniturePart part) {
    long targetId;
    switch (part.partType()) {
      case shade:
        targetId = part.relationship().location().parentId;
        break;
      case accessory:
        targetId = part.relationship().id();
        break;
      default:
        throw new IllegalArgumentException("Unsupported item type " + part.partType());
    }
    return targetId;
  }

  protected static int comparePartsAndCategories(
      final _ConfigurationViewUsage usage, final _ConfigurationViewItem item1, final _ConfigurationViewItem item2) {
    int ret;
    FurniturePart part1;
    boolean isPart1;
    // SHADE and ACCESSORY rows yield their own part and count as part rows. Category and chooser
    // rows yield the shade they belong to and count as non-part rows. Any other type throws.
    switch (item1.getType()) {
      case SHADE:
      case ACCESSORY:
        part1 = ((ConfigurationViewPart) item1).part;
        isPart1 = true;
        break;
      case SHADE_CATEGORY:
        part1 = ((ConfigurationViewShadeCategory) item1).shade;
        isPart1 = false;
        break;
      case SHADE_CATEGORY_CHOOSER:
        part1 = ((ConfigurationViewCategoryChooser) item1).shade;
        isPart1 = false;
        break;
      default:
        throw new IllegalArgumentException("Unsupported type " + item1.getType());
    }
    FurniturePart part2;
    boolean isPart2;
    switch (item2.getType()) {
      case SHADE:
      case ACCESSORY:
        part2 = ((ConfigurationViewPart) item2).part;
        isPart2 = true;
        break;
      case SHADE_CATEGORY:
        part2 = ((ConfigurationViewShadeCategory) item2).shade;
        isPart2 = false;
        break;
      case SHADE_CATEGORY_CHOOSER:
        part2 = ((ConfigurationViewCategoryChooser) item2).shade;
        isPart2 = false;
        break;
      default:
        throw new IllegalArgumentException("Unsupported type " + item2.getType());
    }
    // Tells whether both rows are part rows, or both are category-type rows.
    boolean samePartType = (isPart1 == isPart2);
    ret = 0;
    // Only a usage with sortPartsByTarget (BANNER) groups by target; CLASSIC goes straight to the
    // part comparison below. Target ids sort ascending.
    if (usage.sortPartsByTarget) {
      final long targetId1 = targetIdOf(part1);
      final long targetId2 = targetIdOf(part2);
      ret = (targetId1 < targetId2) ? -1 : (targetId1 == targetId2) ? 0 : 1;
      if (ret == 0) {
        // On the same target with different model types, the accessory comes first. For example, a
        // shade whose parent id is 5 against an accessory with id 5 gives 1, so the accessory
        // sorts before the shade.
        if (part1.partType() != part2.partType()) {
          ret = (part1.partType() == ModelType.shade) ? 1 : -1;
        } else {
          // With the same model type, the lower location level comes first, and equal levels are
          // ordered by parentTarget.
          final long part1level = part1.relationship().location().level;
          final long part2level = part2.relationship().location().level;
          ret = (part1level < part2level) ? -1 : (part1level == part2level) ? 0 : 1;
          if (ret == 0 && ret == 0) {
            ret = CommonUtils.compareOptionals(part1.parentTarget(), part2.parentTarget());
          }
          // When a part row meets a category-type row, the row types settle the order. An
          // ACCESSORY row always goes first. A chooser goes after an accessory, and before a shade
          // or category only on a tie. A category goes after an accessory or chooser and before a
          // shade only on a tie. A shade goes last on a tie.
          if (!samePartType) {
            switch (item1.getType()) {
              case ACCESSORY:
                ret = -1;
                break;
              case SHADE_CATEGORY_CHOOSER:
                switch (item2.getType()) {
                  case ACCESSORY:
                    ret = 1;
                    break;
                  case SHADE_CATEGORY:
                  case SHADE:
                    // A nonzero result from the level or target comparison is kept; the type rule
                    // only breaks ties.
                    if (ret != 0) {
                      break;
                    } else {
                      ret = -1;
                      break;
                    }
                  default:
                    throw new IllegalArgumentException("Unsupported type " + item2.getType());
                }
                break;
              case SHADE_CATEGORY:
                switch (item2.getType()) {
                  case ACCESSORY:
                  case SHADE_CATEGORY_CHOOSER:
                    if (ret != 0) {
                      break;
                    } else {
                      ret = 1;
                      break;
                    }
                  case SHADE:
                    if (ret != 0) {
                      break;
                    } else {
                      ret = -1;
                      break;
                    }
                  default:
                    throw new IllegalArgumentException("Unsupported type " + item2.getType());
                }
                break;
              case SHADE:
                if (ret != 0) {
                  break;
                } else {
                  ret = 1;
                  break;
                }
              default:
                throw new IllegalArgumentException("Unsupported type " + item1.getType());
            }
          }
        }
      }
    }
    // This is the final ordering whenever the target grouping left a tie or was skipped.
    if (ret == 0) {
      ret = part1.compareTo(part2);
    }
    // Two part rows whose parts compare equal are told apart by the user-chosen state.
    if (isPart1 && isPart2 && ret == 0) {
      final ConfigurationViewPart viewPart1 = (ConfigurationViewPart) item1;
      final ConfigurationViewPart viewPart2 = (ConfigurationViewPart) item2;
      ret = CommonUtils.compareOptionals(viewPart1.userChoosenState, viewPart2.userChoosenState);
    }
    return ret;
  }
}
