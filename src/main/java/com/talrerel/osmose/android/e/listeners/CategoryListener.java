package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.core.model.objects.server.Category;

/**
 * Callback fired when the user picks a category.
 */
public interface CategoryListener {

  /** Called when a category was selected. */
  void onCategorySelected(Category category);
}
