/*
 * A clickable span tied to one hierarchy item. It passes its color to the parent span, and every
 * click hands the item it was built with to the listener it was built with, so a single listener
 * can tell which item's text was tapped.
 */
package com.talrerel.osmose.android.util;

import android.view.View;

import com.talrerel.osmose.android.presentation.partchooser.HierarchyItemClickListener;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy.HierarchyItem;

/**
 * Span that passes clicks on its text to the listener together with the item it was built for.
 */
public final class HierarchyItemClickSpan extends DisplayTexts.ColorClickableSpan {

  final HierarchyItemClickListener val$listener;
  final HierarchyItem val$item;

  public HierarchyItemClickSpan(int color, HierarchyItemClickListener listener, HierarchyItem item) {
    super(color);
    val$listener = listener;
    val$item = item;
  }

  @Override
  public final void onClick(final View widget) {
    val$listener.onItemClick(val$item);
  }
}
