/*
 * Holds one concurrent set per listener kind and lets callers unregister one object from every set
 * at once, or empty all of them.
 */
package com.talrerel.osmose.core.app.state;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.listener.AccessoryListener;
import com.talrerel.osmose.core.listener.AccessoryRefreshListener;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.listener.DialogListener;
import com.talrerel.osmose.core.listener.ExportListener;
import com.talrerel.osmose.core.listener.FinishListener;
import com.talrerel.osmose.core.listener.ModeListener;
import com.talrerel.osmose.core.listener.PanelListener;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.listener.ShutdownListener;
import com.talrerel.osmose.core.listener.VisibilityListener;

import java.util.Set;

public final class ListenerRegistry
{
  /**
   * Every set comes from Guava's Sets.newConcurrentHashSet. Listeners can therefore be added or
   * removed while another thread iterates, as ProcessingState does over furnitureListeners. Such
   * iteration does not throw ConcurrentModificationException, but it may or may not see changes
   * made during it.
   */
  public final Set<VisibilityListener> viewListeners;
  public final Set<PanelListener> modelListeners;

  public final Set<ShutdownListener> actionListeners;
  public final Set<ProjectListener> projectListeners;

  public final Set<FinishListener> finishListeners;
  public final Set<DialogListener> furnitureListeners;
  public final Set<ActionListener> screenshotListeners;
  public final Set<AccessoryListener> accessoryListeners;
  public final Set<ModeListener> modeListeners;
  public final Set<AccessoryRefreshListener> refreshListeners;
  public final Set<ExportListener> exportListeners;

  /**
   * actionListeners, finishListeners and the other fields are final, so each set is created
   * exactly once here and is only ever emptied or pruned afterwards.
   */
  public ListenerRegistry()
  {
    viewListeners = Sets.newConcurrentHashSet();
    modelListeners = Sets.newConcurrentHashSet();
    projectListeners = Sets.newConcurrentHashSet();
    furnitureListeners = Sets.newConcurrentHashSet();
    screenshotListeners = Sets.newConcurrentHashSet();
    accessoryListeners = Sets.newConcurrentHashSet();
    modeListeners = Sets.newConcurrentHashSet();
    refreshListeners = Sets.newConcurrentHashSet();
    finishListeners = Sets.newConcurrentHashSet();
    exportListeners = Sets.newConcurrentHashSet();
    actionListeners = Sets.newConcurrentHashSet();
  }

  /**
   * With an owner, removes that one object from all eleven sets by equality, so a listener
   * registered under several kinds is dropped from each and sets that never held it are untouched.
   * With Optional.absent(), every set is emptied.
   */
  public final void clearFor(final Optional<Object> owner)
  {
    if (owner.isPresent())
    {
      final Object key = owner.get();
      viewListeners.remove(key);
      modelListeners.remove(key);
      projectListeners.remove(key);
      furnitureListeners.remove(key);
      screenshotListeners.remove(key);
      modeListeners.remove(key);
      accessoryListeners.remove(key);
      refreshListeners.remove(key);
      finishListeners.remove(key);
      exportListeners.remove(key);
      actionListeners.remove(key);
    }
    else
    {
      viewListeners.clear();
      modelListeners.clear();
      projectListeners.clear();
      furnitureListeners.clear();
      screenshotListeners.clear();
      modeListeners.clear();
      accessoryListeners.clear();
      refreshListeners.clear();
      finishListeners.clear();
      exportListeners.clear();
      actionListeners.clear();
    }
  }
}
