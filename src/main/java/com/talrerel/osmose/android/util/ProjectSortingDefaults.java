/*
 * Holds DATE as the default order for project lists.
 */
package com.talrerel.osmose.android.util;

import com.talrerel.osmose.core.model.enums.project.ProjectSorting;

public interface ProjectSortingDefaults {
    ProjectSorting DEFAULT_SORTING = ProjectSorting.DATE;
}
