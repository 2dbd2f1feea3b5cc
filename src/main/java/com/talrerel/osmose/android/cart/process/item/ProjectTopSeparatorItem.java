/*
 * A separator row opening one project's group in the cart list. It compares as lower than every
 * other row type with an equal project, so it sorts first in that group.
 */
package com.talrerel.osmose.android.cart.process.item;

import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.CommonUtils;

public final class ProjectTopSeparatorItem extends Item {
    /**
     * Package-private and read directly by the other item classes in this package when they
     * compare.
     */
    final Project project;

    public ProjectTopSeparatorItem(final Project project) {
        super(Type.PROJECT_TOP_SEPARATOR);
        this.project = project;
    }

    @Override
    public final boolean equals(final Object o) {
        if (!super.equals(o)) {
            return false;
        }
        ProjectTopSeparatorItem that = (ProjectTopSeparatorItem) o;
        return CommonUtils.objectsEqual(project, that.project);
    }

    @Override
    public final int hashCode() {
        return CommonUtils.combineHash(super.hashCode(), project);
    }

    @Override
    public final int compareTo(final Item item) {
        // All other row types use true, so an equal project yields -1. With a different project
        // only the sign of the project comparison is kept; for example, a comparison of 5 becomes
        // 1.
        switch (item.type) {
            case CONFIG:
                ConfigItem configItem = (ConfigItem) item;
                return compareProjects(project, true, configItem.recapView.project());
            case PROJECT:
                ProjectItem projectItem = (ProjectItem) item;
                return compareProjects(project, true, projectItem.project);
            case PROJECT_TOP_SEPARATOR:
                ProjectTopSeparatorItem projectTopSeparatorItem = (ProjectTopSeparatorItem) item;
                // Two top separators use the project's own order and give 0 for projects equal by
                // that order.
                return project.compareTo(projectTopSeparatorItem.project);
            case PROJECT_BOTTOM_SEPARATOR:
                ProjectBottomSeparatorItem projectBottomSeparatorItem = (ProjectBottomSeparatorItem) item;
                return compareProjects(project, true, projectBottomSeparatorItem.project);
            default:
                return 1;
        }
    }
}
