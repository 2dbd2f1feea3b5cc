package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.android.cart.process.item.ConfigItem;
import com.talrerel.osmose.android.cart.process.item.ProjectItem;

/**
 * Callbacks for cart rows; position is the row index the event came from.
 */
public interface CartItemListener {

  /** Called when a configuration item is incremented. */
  void onCartItemIncremented(ConfigItem item, int position);

  /** Called when a project item is incremented. */
  void onCartButtonIncremented(ProjectItem item, int position);

  /** Called when a configuration item is decremented. */
  void onCartItemDecremented(ConfigItem item, int position);

  /** Called when a project item is decremented. */
  void onCartButtonDecremented(ProjectItem item, int position);

  /** Called when a configuration item is removed. */
  void onCartItemRemoved(ConfigItem item, int position);

  /** Called when a configuration item is moved. */
  void onCartItemMoved(ConfigItem item, int position);
}
