/*
 * Lets the activity registry reach the configurator screen: its activity, error reports, busy
 * states begun with an optional cancel action and ended per state, and whether it is active.
 */
package com.talrerel.osmose.android.activities.chooser;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.core.app.state.ProcessingState.BusyState;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.function.Action;

/**
 * The configurator screen as the activity registry reaches it: its screen controller sets
 * itself in {@code ActivityRegistry.instance.chooser} while attached.
 */
public interface Chooser {

  BaseActivity getActivity();

  void showReport(ErrorReport.Report report);

  void beginState(BusyState busyState, Optional<Action> cancelAction);

  void endState(BusyState busyState);

  boolean isActive();
}
