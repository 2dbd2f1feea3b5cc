/*
 * Identifies one project page as a ProjectPageType plus an optional project, with equality and
 * hashing over both. PROJECT_LIST and SEARCH_RESULT keys may carry an absent project. A
 * SINGLE_PROJECT key needs one present before ProjectFragmentFactory builds its page.
 */
package com.talrerel.osmose.android.fragments.content.projects;

import static com.talrerel.osmose.core.util.CommonUtils.combineHash;
import static com.talrerel.osmose.core.util.CommonUtils.objectsEqual;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;
import com.talrerel.osmose.core.model.objects.runtime.Project;

public class ProjectKey implements FragmentHierarchy.HierarchyItem {
    public final Optional<Project> project;
    public final ProjectPageType type;

    public ProjectKey(ProjectPageType projectPageType, Optional<Project> project) {
        this.type = projectPageType;
        this.project = project;
    }

    @Override // com.talrerel.osmose.android.ui.navigation.FragmentHierarchy.HierarchyItem
    public final boolean keepsFragment() {
        return false;
    }

    /**
     * Declaration order matters: ProjectFragmentFactory dispatches on ordinal(), so inserting or
     * reordering constants changes which fragment opens.
     */
    public enum ProjectPageType {
        PROJECT_LIST,
        SEARCH_RESULT,
        SINGLE_PROJECT
    }

    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != ProjectKey.class) {
            return false;
        }
        ProjectKey projectKey = (ProjectKey) obj;
        if (!objectsEqual(this.type, projectKey.type)) {
            return false;
        }
        return objectsEqual(this.project, projectKey.project);
    }

    public int hashCode() {
        return combineHash(combineHash(0, this.type), this.project);
    }
}
