/*
 * Keeps the scene controller's AR state and first-load state in step with the tracker, and each
 * public method does nothing while the price service is disabled. setMode stores the tracker
 * search state, notifies listeners, then derives the AR state from camera mode, project content
 * and that search state. setArState and setLoadState write a new value and fire the matching
 * listener callback. checkFirstLoad and finishFirstLoad move the load state from waiting, through
 * finished, back to IDLE.
 */
package com.talrerel.osmose.core.app.state;

import com.talrerel.osmose.tracking.Tracker;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.mapping.SceneController;
import com.talrerel.osmose.core.support.TimerRegistry;
import com.talrerel.osmose.core.db.DataLayer;

public final class ArStateController
{
  public enum ArState
  {
    IDLE,
    AR_TRAKING,
    AR_NEEDS_FURNIURE,
    AR_INITIALIZING,
    AR_SEARCHING,
    WHITE_PAGE_EDITION_STEP1,
    WHITE_PAGE_EDITION_STEP2,
    WHITE_PAGE_CAMERA;
  }

  public enum LoadState
  {
    IDLE,
    FIRST_LOAD_FINISHED,
    WAITING_FOR_FIRST_LOAD;
  }

  /**
   * Consumes a finished first load. Only when the load state is FIRST_LOAD_FINISHED is it reset to
   * IDLE and true returned, so a second call in a row returns false.
   */
  public static boolean finishFirstLoad()
  {
    if (!ConfiguratorController.getPriceService().isEnabled())
    {
      return false;
    }

    switch (getState().elementState)
    {
      case FIRST_LOAD_FINISHED:
        setLoadState(LoadState.IDLE, false);
        return true;
      default:
        return false;
    }
  }

  /**
   * Refreshes the AR state first, then settles a waiting first load. It becomes
   * FIRST_LOAD_FINISHED when NEEDS_3D_TUTORIAL is on, for finishFirstLoad to consume later, and
   * goes straight to IDLE otherwise.
   */
  public static void checkFirstLoad()
  {
    if (!ConfiguratorController.getPriceService().isEnabled())
    {
      return;
    }

    updateArState(false);
    if (getState().elementState.equals(LoadState.WAITING_FOR_FIRST_LOAD))
    {
      if (ConfiguratorController.getOptions().isFeatureEnabled(Scene3dView.FeatureFlag.NEEDS_3D_TUTORIAL))
      {
        setLoadState(LoadState.FIRST_LOAD_FINISHED, false);
      }
      else
      {
        setLoadState(LoadState.IDLE, false);
      }
    }
  }

  public static void setMode(final Tracker.SearchState state, final boolean force)
  {
    if (!ConfiguratorController.getPriceService().isEnabled())
    {
      return;
    }

    final SceneController session = getState();
    session.searchState = state;
    session.listener.onSearchChanged();
    updateArState(force);
  }

  /**
   * Has no enabled check of its own; both callers check first. Outside camera mode nothing
   * changes. An empty project with enableMultimeuble set wins over the tracker state. A search
   * state other than the three handled is reported silently and leaves the AR state as it was.
   */
  private static void updateArState(final boolean force)
  {
    if (getState().mode.useCamera())
    {
      if (getState().currentChange.project.basicConfigurations().isEmpty()
        && DataLayer.version().getVersion().enableMultimeuble)
      {
        setArState(ArState.AR_NEEDS_FURNIURE, force);
      }
      else
      {
        switch (getState().searchState)
        {
          case SEARCHING:
            setArState(ArState.AR_SEARCHING, force);
            break;
          case INITIALIZING:
            setArState(ArState.AR_INITIALIZING, force);
            break;
          case TRACKING:
            setArState(ArState.AR_TRAKING, force);
            break;
          default:
            ConfiguratorController.getOptions().onReport(ErrorReport.silent(new IllegalStateException("Unknown AR state received")).report);
        }
      }
    }
  }

  public static void setArState(final ArState toState, final boolean force)
  {
    if (!ConfiguratorController.getPriceService().isEnabled())
    {
      return;
    }

    final SceneController session = getState();
    // An unforced call with an unchanged state skips both the write and onArChanged; force
    // re-sends the notification even when nothing changed.
    if (force || session.partState != toState)
    {
      session.partState = toState;
      session.listener.onArChanged();
    }
  }

  public static void setLoadState(final LoadState s, final boolean force)
  {
    if (!ConfiguratorController.getPriceService().isEnabled())
    {
      return;
    }

    final SceneController session = getState();
    if (force || session.elementState != s)
    {
      session.elementState = s;
      session.listener.onLoadChanged();
    }
  }

  public static SceneController getState()
  {
    return ConfiguratorController.getPriceService().getSceneController();
  }

  public final TimerRegistry timers = new TimerRegistry();
}
