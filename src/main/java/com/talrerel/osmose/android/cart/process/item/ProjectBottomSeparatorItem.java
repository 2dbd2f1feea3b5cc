/*
 * A separator row closing one project's group in the cart list. Against any other row type with an
 * equal project it compares as greater, so it sorts last in that group.
 */
package com.talrerel.osmose.android.cart.process.item;

import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.CommonUtils;

public final class ProjectBottomSeparatorItem extends Item {
    /**
     * Package-private and read directly by the other item classes in this package when they
     * compare.
     */
    final Project project;

    public ProjectBottomSeparatorItem(final Project project) {
        super(Type.PROJECT_BOTTOM_SEPARATOR);
        this.project = project;
    }

    @Override
    public final boolean equals(final Object o) {
        if (!super.equals(o)) {
            return false;
        }
        ProjectBottomSeparatorItem that = (ProjectBottomSeparatorItem) o;
        // Once the exact class matches, only the project decides equality.
        return CommonUtils.objectsEqual(project, that.project);
    }

    @Override
    public final int hashCode() {
        return CommonUtils.combineHash(super.hashCode(), project);
    }

    @Override
    public final int compareTo(final Item item) {
        // Every other row type is compared with false, so an equal project gives 1 and this row
        // follows it. For example, against a configuration row of the same project this gives 1,
        // and that row gives -1 back.
        switch (item.type) {
            case CONFIG:
                ConfigItem configItem = (ConfigItem) item;
                return compareProjects(project, false, configItem.recapView.project());
            case PROJECT:
                ProjectItem projectItem = (ProjectItem) item;
                return compareProjects(project, false, projectItem.project);
            case PROJECT_TOP_SEPARATOR:
                ProjectTopSeparatorItem projectTopSeparatorItem = (ProjectTopSeparatorItem) item;
                return compareProjects(project, false, projectTopSeparatorItem.project);
            case PROJECT_BOTTOM_SEPARATOR:
                ProjectBottomSeparatorItem projectBottomSeparatorItem = (ProjectBottomSeparatorItem) item;
                // Two bottom separators use the plain project order, which returns 0 for projects
                // equal by that order.
                return project.compareTo(projectBottomSeparatorItem.project);
            default:
                return 1;
        }
    }
}
