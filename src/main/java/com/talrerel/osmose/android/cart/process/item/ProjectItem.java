/*
 * A cart row for a project itself, carrying its list position and title. It sorts after the
 * project's top separator and before that project's configuration rows and bottom separator.
 */
package com.talrerel.osmose.android.cart.process.item;

import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.CommonUtils;

public final class ProjectItem extends Item {
    public final Project project;
    public final int position;
    public final String title;

    public ProjectItem(final Project project, final int position, final String title) {
        super(Type.PROJECT);
        this.project = project;
        this.position = position;
        this.title = title;
    }

    @Override
    public final boolean equals(final Object o) {
        if (!super.equals(o)) {
            return false;
        }
        ProjectItem that = (ProjectItem) o;
        // Position, title and project must all match, so two rows for the same project at
        // different positions are not equal even though compareTo between them can return 0.
        return CommonUtils.objectsEqual(position, that.position) && CommonUtils.objectsEqual(title, that.title) && CommonUtils.objectsEqual(project, that.project);
    }

    @Override
    public final int hashCode() {
        // Folds the same fields that equals checks into the hash, one after another, starting from
        // the type hash.
        return CommonUtils.combineHash(CommonUtils.combineHash(CommonUtils.combineHash(super.hashCode(), position), title), project);
    }

    @Override
    public final int compareTo(final Item item) {
        // Against configuration rows and the bottom separator, true gives -1 for an equal project;
        // against the top separator, false gives 1. Rows of different projects keep only the sign
        // of the project comparison.
        switch (item.type) {
            case CONFIG:
                ConfigItem configItem = (ConfigItem) item;
                return compareProjects(project, true, configItem.recapView.project());
            case PROJECT:
                ProjectItem projectItem = (ProjectItem) item;
                // Compares projects only; position and title play no part in the order.
                return project.compareTo(projectItem.project);
            case PROJECT_TOP_SEPARATOR:
                ProjectTopSeparatorItem projectTopSeparatorItem = (ProjectTopSeparatorItem) item;
                return compareProjects(project, false, projectTopSeparatorItem.project);
            case PROJECT_BOTTOM_SEPARATOR:
                ProjectBottomSeparatorItem projectBottomSeparatorItem = (ProjectBottomSeparatorItem) item;
                return compareProjects(project, true, projectBottomSeparatorItem.project);
            default:
                return 1;
        }
    }
}
