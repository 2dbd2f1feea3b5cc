package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.core.model.objects.runtime.Project;

/**
 * Callbacks for a project being opened, edited or deleted from a list.
 */
public interface ProjectListener {

  /** Called when a project was selected. */
  void onProjectSelected(Project project);

  /** Called when project is editing. */
  void onProjectEdited(Project project);

  /** Called when project is deleting. */
  void onProjectDeleted(Project project);
}
