/*
 * Minimal contract to select a project, clear the choice, or set visibility.
 */
package com.talrerel.osmose.android.presentation.partchooser;

import com.talrerel.osmose.core.model.objects.runtime.Project;

public interface ProjectChooser {
    void select(Project project);
    void clear();
    void setVisible(boolean visible);
}
