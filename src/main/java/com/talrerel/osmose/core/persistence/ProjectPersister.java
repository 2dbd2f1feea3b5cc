/*
 * Contract for persisting projects, configurations and captures, and for dispatching file actions
 * to project listeners. Every save method returns without a result; outcomes reach callers only
 * through the Consumer callbacks or listener notifications.
 */
package com.talrerel.osmose.core.persistence;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.mapping.ProjectSnapshot;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.capture.options.CaptureStore;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.function.Consumer;

import java.io.File;
import java.util.Collection;

public interface ProjectPersister {
  void dispatch(Optional<File> file, ActionListener.Action action);

  /**
   * In the default implementation this may take a screenshot first, then listeners receive it
   * through dispatch.
   */
  void send(SendType sendType, ActionListener.Action before);

  void resetProject(ProjectState projectState, ProjectSnapshot pic);

  void setUserCapture(
      ProjectState projectState, UserCapture capture, Consumer<Project> onFinish);

  void setWhitePageCapture(
      ProjectState projectState, WhitePageCapture capture, Consumer<Project> onFinish);

  void saveProject(Project project);

  /**
   * onFinish and onError are invoked only if the project already has a positive id.
   */
  void saveExistingProject(
      Project currentProject,
      Consumer<Project> onFinish,
      com.talrerel.osmose.core.function.Consumer<Throwable> onError);

  /**
   * Added and modified configurations are identified by instance id. A call with three empty
   * collections performs no work and invokes no callback.
   */
  void saveConfigurationChanges(
      Project currentProject,
      Collection<Configuration> added,
      Collection<Configuration> modified,
      Collection<Configuration> removed,
      Consumer<Project> onFinish,
      com.talrerel.osmose.core.function.Consumer<Throwable> onError);

  /**
   * Mutates the given project by removing its basic configurations before saving.
   */
  void removeBasicConfigurations(Project project, boolean openProjectViewsWhenDone);

  void saveBaseCapture(
      BaseCapture tmpCapture,
      CaptureStore.SavingMode[] value,
      com.talrerel.osmose.core.function.Consumer<Throwable> onError);

  void createFrom(ProjectState projectState, ProjectSnapshot pic);
}
