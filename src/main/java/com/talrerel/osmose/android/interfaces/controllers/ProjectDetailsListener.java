/*
 * Callback interface only. The projects controller decides when each method is called, and
 * setLoading's flag tells whether work is in progress.
 */
package com.talrerel.osmose.android.interfaces.controllers;

import com.talrerel.osmose.core.model.objects.runtime.Project;

/**
 * A project sheet registered with the projects controller: told when its project is deleted or
 * updated, and while the controller works on it.
 */
public interface ProjectDetailsListener {

  void onProjectDeleted(Project deletedProject);

  void onProjectUpdated();

  void setLoading(boolean loading);
}
