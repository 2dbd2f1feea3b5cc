/*
 * Single-method callback that is handed a chosen home slide.
 */
package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.core.model.objects.server.HomeSlide;

public interface HomeSlideListener {

  void onHomeSlideSelected(HomeSlide homeSlide);
}
