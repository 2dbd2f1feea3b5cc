/*
 * Tracks which busy states are shown and counts the requests for each, so a state stays shown
 * until its last request ends. beginState raises a count; on a state's first request it tells the
 * options view and opens each furniture dialog listener. endState and releaseCount lower counts,
 * and removeState hides the state, closes the listeners and clears its count. While synchronous is
 * false, endings only set pending. The owner must be set before any state begins, because
 * beginState reads its script runner and listeners.
 */
package com.talrerel.osmose.core.app.state;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.chooser.ViewerController;
import com.talrerel.osmose.core.listener.DialogListener;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.function.Action;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public final class ProcessingState
{
  public enum BusyState
  {
    CAPTURE,
    LOADING,
    LOADING_WITH_AR_HELP,
    MAXIMUM_CONFIG_REACHED,
    PROCESSING,
    PROCESSING_CANCELABLE,
    PROJECT_NEEDS_CREATION,
    PROJECT_NEEDS_SAVING,
    PROJECT_SAVED,
    SAVING,
    SCREENSHOT,
    WHITE_PAGE_PHOTO;
  }



  /**
   * Kept in enum declaration order; holds the states currently shown, which is what isBusy checks.
   */
  public final ConcurrentSkipListSet<BusyState> active = new ConcurrentSkipListSet<>();

  public final Map<BusyState, Integer> counts = new ConcurrentHashMap<>();
  private final Object lock = new Object();

  public ViewerController owner;
  // When false, state removals are not applied but only marked as pending.
  public boolean synchronous;
  // Set when a state removal was requested while not synchronous.
  public boolean pending;
  public boolean arHelpAvailable = true;

  public ProcessingState()
  {
  }

  public final void setProcessing(final boolean isCancelable)
  {
    beginState(isCancelable ? BusyState.PROCESSING_CANCELABLE : BusyState.PROCESSING,
      Optional.<Action>absent());
  }

  public final void setSaving()
  {
    beginState(BusyState.SAVING, Optional.<Action>absent());
  }

  /**
   * Shows the state and at once drops its count back, so it stays in active with no count entry. A
   * later endState then finds no count, releaseCount returns true, and the state is removed.
   */
  public final void setMaximumConfigReached()
  {
    beginState(BusyState.MAXIMUM_CONFIG_REACHED, Optional.<Action>absent());
    releaseCount(BusyState.MAXIMUM_CONFIG_REACHED);
  }

  /**
   * With AR help still available in camera mode, the AR-help variant is used without a callback.
   * Otherwise plain LOADING carries a callback that drops LOADING's count under the lock and then
   * runs the given action, if any.
   */
  public final void startLoading(
    final Mode3d mode,
    final Optional<Action> loadState)
  {
    if (arHelpAvailable && mode.useCamera())
    {
      beginState(BusyState.LOADING_WITH_AR_HELP, Optional.<Action>absent());
    }
    else
    {
      beginState(BusyState.LOADING,
        Optional.<Action>of(new Action()
        {
          @Override
          public void run()
          {
            synchronized (lock)
            {
              counts.remove(BusyState.LOADING);
              if (loadState.isPresent())
              {
                loadState.get().run();
              }
            }
          }
        }));
    }
  }

  public final void finishLoading()
  {
    // An AR-help load is ended here only in demo mode; otherwise it stays shown.
    if (active.contains(BusyState.LOADING_WITH_AR_HELP))
    {
      if (ConfiguratorController.getOptions().isDemoMode())
      {
        endState(BusyState.LOADING_WITH_AR_HELP);
      }
    }
    else
    {
      endState(BusyState.LOADING);
    }
  }

  public final boolean isBusy()
  {
    return !active.isEmpty();
  }

  public final void beginState(
    final BusyState state,
    final Optional<Action> callback)
  {
    synchronized (lock)
    {
      if (owner.scriptRunner.currentScript.isPresent() && owner.scriptRunner.currentScript.get().getLoadsIn3D())
      {
        // Busy states are ignored while the current script loads in 3D.
        return;
      }
      final Integer currentCount = counts.get(state);
      final Integer count = null == currentCount ? 0 : currentCount;
      final boolean changed = count == 0;
      counts.put(state, count + 1);
      // Only a state's first request, count 0 to 1, changes the screen. In synchronous mode each
      // other active state gives up one request, and any whose count falls to zero is removed, so
      // a single-request state is replaced by the new one.
      if (changed)
      {
        if (synchronous)
        {
          synchronized (lock)
          {
            for (BusyState aBusyState : active)
            {
              if (aBusyState != state && releaseCount(aBusyState))
              {
                removeState(aBusyState);
              }
            }
          }
        }
        else
        {
          pending = true;
        }

        final Scene3dView options = ConfiguratorController.getOptions();
        final boolean stateFilter =
          owner.stateLoader.state.equals(ConfiguratorModel.ModelLoadState.LOADED);

        options.beginState(state, callback);
        active.add(state);
        // Each state is a dialog on screen: its listeners hear it open, and close in removeState.
        for (DialogListener listener : owner.listeners.furnitureListeners)
        {
          listener.onOpen();
        }
      }
    }
  }

  public final void endAllStates()
  {
    // Each endState releases just one request, so a state begun twice drops from 2 to 1 and stays
    // shown.
    for (BusyState activeState : active)
    {
      endState(activeState);
    }
  }

  public final void endState(final BusyState state)
  {
    if (synchronous)
    {
      synchronized (lock)
      {
        if (releaseCount(state))
        {
          removeState(state);
        }
      }
    }
    else
    {
      pending = true;
    }
  }

  /**
   * Returns true when the count was 1 or absent. For example, 2 becomes 1 and returns false, while
   * 1 or no entry removes the entry and returns true.
   */
  public final boolean releaseCount(final BusyState state)
  {
    Integer currentValue = counts.get(state);
    final Integer count = null == currentValue ? 0 : currentValue;
    final boolean changed = count <= 1;
    final Integer newCount = count - 1;
    if (newCount > 0)
    {
      counts.put(state, newCount);
    }
    else
    {
      counts.remove(state);
    }
    return changed;
  }

  private void removeState(final BusyState state)
  {
    // Once an AR-help load ends, later startLoading calls use plain LOADING.
    if (state == BusyState.LOADING_WITH_AR_HELP)
    {
      arHelpAvailable = false;
    }

    ConfiguratorController.getOptions().endState(state);
    counts.remove(state);
    active.remove(state);
    for (DialogListener listener : owner.listeners.furnitureListeners)
    {
      listener.onClose();
    }
  }
}
