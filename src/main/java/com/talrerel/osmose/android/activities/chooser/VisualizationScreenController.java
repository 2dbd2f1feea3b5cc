package com.talrerel.osmose.android.activities.chooser;

import android.content.Intent;

import com.talrerel.osmose.android.presentation.partchooser.VisualizationController;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.chooser.ScreenView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The configurator screen's own controller: restores the configurator's state carried by the
 * intents that open the screen (one extra per {@link ScreenView.UiFlag} name), and closes the
 * screen when the 3D view exits.
 */
public final class VisualizationScreenController extends BaseFragment
    implements VisualizationController {

  public VisualizationScreenController(final ControllerType fragmentHost) {
    super(fragmentHost);
  }

  @Override
  public void handleIntent(final Intent intent) {
    final Map<Enum, Serializable> state = new HashMap<>();
    for (final ScreenView.UiFlag flag : ScreenView.UiFlag.values()) {
      if (intent.hasExtra(flag.name())) {
        state.put(flag, intent.getSerializableExtra(flag.name()));
      }
    }
    ConfiguratorController.getPriceService().restore(state);
    markReady();
  }

  @Override
  public void exit() {
    if (activity != null) {
      activity.finish();
    }
  }
}
