/*
 * A cart row for one configuration that holds a project recap view and sorts against the other row
 * types by the recap's project. Configuration rows therefore fall after their project's row and
 * before its bottom separator.
 */
package com.talrerel.osmose.android.cart.process.item;

import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.util.CommonUtils;

public final class ConfigItem extends Item {
    public final ProjectRecapView recapView;

    public ConfigItem(final ProjectRecapView recapView) {
        super(Type.CONFIG);
        this.recapView = recapView;
    }

    @Override
    public final boolean equals(final Object o) {
        if (!super.equals(o)) {
            return false;
        }
        // The cast is only reached once super.equals has confirmed that o is of this exact class.
        return recapView.equals(((ConfigItem) o).recapView);
    }

    @Override
    public final int hashCode() {
        return CommonUtils.combineHash(super.hashCode(), recapView.hashCode());
    }

    @Override
    public final int compareTo(final Item item) {
        // For an equal project, false puts this row after project rows and top separators (result
        // 1), and true puts it before the bottom separator (result -1). Two configuration rows use
        // the recap view's own ordering.
        switch (item.type) {
            case CONFIG:
                ConfigItem configItem = (ConfigItem) item;
                return recapView.compareTo(configItem.recapView);
            case PROJECT:
                ProjectItem projectItem = (ProjectItem) item;
                return compareProjects(recapView.project(), false, projectItem.project);
            case PROJECT_TOP_SEPARATOR:
                ProjectTopSeparatorItem projectTopSeparatorItem = (ProjectTopSeparatorItem) item;
                return compareProjects(recapView.project(), false, projectTopSeparatorItem.project);
            case PROJECT_BOTTOM_SEPARATOR:
                ProjectBottomSeparatorItem projectBottomSeparatorItem = (ProjectBottomSeparatorItem) item;
                return compareProjects(recapView.project(), true, projectBottomSeparatorItem.project);
            default:
                return 1;
        }
    }
}
