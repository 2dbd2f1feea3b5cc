/*
 * Callback interface only: the view reacts, and the projects controller decides when each of the
 * three calls is made.
 */
package com.talrerel.osmose.android.presentation.partchooser;

import com.talrerel.osmose.core.model.objects.runtime.Project;

/**
 * A list of projects registered with the projects controller, told when the projects change.
 */
public interface ProjectListView {

  /** The list became empty or stopped being so. */
  void onEmptyUpdate();

  /** The projects changed; the flag asks for the selected projects only. */
  void refreshProjects(boolean inProject);

  void onProjectSelected(Project project);
}
