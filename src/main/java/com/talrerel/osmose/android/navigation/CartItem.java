/*
 * Builds the sorted row list for a cart view from configuration view items. Both static builders
 * feed buildCartItems, which sorts the source items and numbers each row with an increasing
 * position. For the classic cart it inserts an EMPTY spacer row before each furniture or header
 * item and one after the last item. Each row either wraps a view item as CART_ITEM or is a spacer
 * with no view item, and rows sort by position.
 */
package com.talrerel.osmose.android.navigation;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.TopBannerRecap;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class CartItem implements Serializable, Comparable {

  public final CartItemType type;
  private final int position;
  /**
   * Null for EMPTY spacer rows; set only by the view-item constructor.
   */
  public _ConfigurationViewItem viewItem;

  @Override
  public int compareTo(final Object other) {
    final CartItem o = ((CartItem) other);
    return Integer.compare(position, o.position);
  }

  public static List<CartItem> buildClassicCart(
      final Configuration configuration, final Project project) {
    final ProjectRecapView projectRecapView =
        ProjectRecapView.classicUsage(configuration, project);
    return buildCartItems(projectRecapView.getItems(), true);
  }

  public static List<CartItem> buildCartFromRecap(final TopBannerRecap topBannerRecap) {
    return buildCartItems(topBannerRecap.items, false);
  }

  private static List<CartItem> buildCartItems(
      final List<_ConfigurationViewItem> items, final boolean isClassicCart) {
    final List<CartItem> cartItems = Lists.newArrayList();
    // Pre-increment makes positions start at 1, so a classic cart with FURNITURE then SHADE yields
    // EMPTY 1, FURNITURE 2, SHADE 3 and footer EMPTY 4.
    int position = 0;
    // Sorts the passed list in place, reordering the list object handed in by the caller.
    Collections.sort(items);
    for (_ConfigurationViewItem item : items) {
      switch (item.getType()) {
          // In a classic cart, headers and furniture items have an empty row before them.
        case FURNITURE:
        case SHADE_HEADER:
        case ACCESSORY_HEADER:
          {
            if (isClassicCart) {
              cartItems.add(new CartItem(++position, CartItemType.EMPTY));
            }
            cartItems.add(new CartItem(++position, item));
            break;
          }
        case SHADE:
        case SHADE_CATEGORY:
        case SHADE_CATEGORY_CHOOSER:
        case ACCESSORY:
          {
            cartItems.add(new CartItem(++position, item));
            break;
          }
        default:
          // Any other view item type aborts the whole build instead of being skipped.
          throw new IllegalArgumentException("Unknown cart item type");
      }
    }

    // Adding footer
    if (isClassicCart) {
      cartItems.add(new CartItem(++position, CartItemType.EMPTY));
    }

    // Positions already rise in insertion order, so this sort leaves the list as built.
    Collections.sort(cartItems);

    return cartItems;
  }

  private CartItem(int position, CartItemType type) {
    this.position = position;
    this.type = type;
  }

  private CartItem(int position, _ConfigurationViewItem viewItem) {
    // Chains to the spacer constructor to set the position and CART_ITEM type before attaching the
    // view item.
    this(position, CartItemType.CART_ITEM);
    this.viewItem = viewItem;
  }

  // <editor-fold desc="Getter">

  public final CartItemType getType() {
    return type;
  }

  public final _ConfigurationViewItem getViewItem() {
    return viewItem;
  }

  // </editor-fold>

  // <editor-fold desc="Overrides">

  @Override
  public boolean equals(Object obj) {
    // Compares type, position and the possibly null view item, so a spacer and a wrapped row never
    // match because their types differ.
    if (obj == null || obj.getClass() != CartItem.class) {
      return false;
    }
    CartItem other = (CartItem) obj;
    {
      if (!type.equals(other.type)) return false;
    }
    {
      if (position != other.position) return false;
    }
    {
      if (viewItem == null) {
        if (other.viewItem != null) return false;
      } else if (!viewItem.equals(other.viewItem)) return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 0;
    final int prime = 31;
    {
      result = prime * result + type.hashCode();
    }
    {
      result = prime * result + position;
    }
    {
      result = prime * result + (viewItem == null ? 0 : viewItem.hashCode());
    }
    return result;
  }

  // </editor-fold>

  public enum CartItemType {
    CART_ITEM,
    EMPTY
  }
}
