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

/**
 * Holds one set of listeners per listener type, so a single object can be dropped from all of them
 * at once.
 */
public final class ListenerRegistry
{
  public final Set<VisibilityListener> viewListeners;
  public final Set<PanelListener> modelListeners;

  public final Set<ShutdownListener> actionListeners;
  public final Set<ProjectListener> itemListeners;

  public final Set<FinishListener> projectListeners;
  public final Set<DialogListener> furnitureListeners;
  public final Set<ActionListener> screenshotListeners;
  public final Set<AccessoryListener> themeListeners;
  public final Set<ModeListener> configListeners;
  public final Set<AccessoryRefreshListener> catalogListeners;
  public final Set<ExportListener> exportListeners;

  /**
   * actionListeners, projectListeners and the other fields are final, so each set is created
   * exactly once here and is only ever emptied or pruned afterwards.
   */
  public ListenerRegistry()
  {
    viewListeners = Sets.b();
    modelListeners = Sets.b();
    itemListeners = Sets.b();
    furnitureListeners = Sets.b();
    screenshotListeners = Sets.b();
    themeListeners = Sets.b();
    configListeners = Sets.b();
    catalogListeners = Sets.b();
    projectListeners = Sets.b();
    exportListeners = Sets.b();
    actionListeners = Sets.b();
  }

  /**
   * With an owner given, only that object is removed from every set, and sets that do not contain
   * it stay as they are. With an absent owner, every set is emptied.
   */
  public final void clearFor(final Optional<Object> owner)
  {
    if (owner.isPresent())
    {
      final Object key = owner.c();
      viewListeners.remove(key);
      modelListeners.remove(key);
      itemListeners.remove(key);
      furnitureListeners.remove(key);
      screenshotListeners.remove(key);
      configListeners.remove(key);
      themeListeners.remove(key);
      catalogListeners.remove(key);
      projectListeners.remove(key);
      exportListeners.remove(key);
      actionListeners.remove(key);
    }
    else
    {
      viewListeners.clear();
      modelListeners.clear();
      itemListeners.clear();
      furnitureListeners.clear();
      screenshotListeners.clear();
      configListeners.clear();
      themeListeners.clear();
      catalogListeners.clear();
      projectListeners.clear();
      exportListeners.clear();
      actionListeners.clear();
    }
  }
}
