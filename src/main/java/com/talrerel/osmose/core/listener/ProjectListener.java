/*
 * Receives a file action whose Guava Optional file may be absent, and the working Project to use.
 */
package com.talrerel.osmose.core.listener;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.io.File;

public interface ProjectListener {

  public void onFileAction(Optional<File> file, ActionListener.Action action);

  public void setProject(Project workingProject);
}
