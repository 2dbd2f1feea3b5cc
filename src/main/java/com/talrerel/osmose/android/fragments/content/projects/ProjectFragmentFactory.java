/*
 * Builds the fragments for project navigation from ProjectKeys. List and search-result pages share
 * ProjectListFragment, while a single project opens ProjectDetailsFragment with a copy of the
 * project in its arguments. keyOf gives each page a tag built from the project id, the page type
 * and the host.
 */
package com.talrerel.osmose.android.fragments.content.projects;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.activities.clone.ProjectDetailsFragment;
import com.talrerel.osmose.android.activities.clone.ProjectListFragment;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.SelectionListener;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.io.Serializable;

public final class ProjectFragmentFactory extends FragmentHierarchy {
    public ProjectFragmentFactory(Bundle bundle, int containerId, SelectionListener selectionListener, FragmentManagerProvider fragmentManagerProvider,
                                  ActivityType.ControllerType controllerType) {
        super(bundle, containerId, selectionListener, fragmentManagerProvider, controllerType);
    }

    @Override // com.talrerel.osmose.android.ui.navigation.FragmentHierarchy
    protected final String keyOf(FragmentHierarchy.HierarchyItem hierarchyItem) {
        ProjectKey projectKey = (ProjectKey) hierarchyItem;
        // Example: an absent project with PROJECT_LIST under host H gives
        // NavigationFragmentTag__PROJECT_LIST_H, the missing id leaving a double underscore. A
        // project with id 7 and SINGLE_PROJECT gives NavigationFragmentTag_7_SINGLE_PROJECT_H.
        StringBuilder sb = new StringBuilder();
        sb.append("NavigationFragmentTag_");
        if (projectKey.project.isPresent()) {
            sb.append(projectKey.project.get().id());
        }
        sb.append("_");
        sb.append(projectKey.type.name());
        sb.append("_");
        sb.append(this.host.name());
        return sb.toString();
    }

    @Override // com.talrerel.osmose.android.ui.navigation.FragmentHierarchy
    protected final Fragment createFragment(FragmentHierarchy.HierarchyItem hierarchyItem) {
        ProjectKey projectKey = (ProjectKey) hierarchyItem;
        // Ordinals follow ProjectPageType's declaration order: 0 PROJECT_LIST and 1 SEARCH_RESULT
        // go to the list, and 2 SINGLE_PROJECT goes to the details.
        int ordinal = projectKey.type.ordinal();
        if (ordinal == 0 || ordinal == 1) {
            return ProjectListFragment.newInstance(this.host, projectKey);
        }
        if (ordinal == 2) {
            // SINGLE_PROJECT requires a present project; calling get() on an absent Optional fails
            // here. The fragment receives a copy, not the key's own project instance.
            Project copy = projectKey.project.get().copy();
            ProjectDetailsFragment projectDetailsFragment = new ProjectDetailsFragment();
            Bundle bundle = new Bundle();
            // The opening mode is NORMAL only when the host is PROJECTS_IN_ACTIVITY; every other
            // host opens the details as DRAWER.
            BaseFragment.putFragmentArguments(bundle, this.host == ActivityType.ControllerType.PROJECTS_IN_ACTIVITY ? BaseFragment.OpeningMode.NORMAL : BaseFragment.OpeningMode.DRAWER, null);
            // The copy is stored in the fragment's arguments under PROJECT_KEY, cast to
            // Serializable for the Bundle.
            bundle.putSerializable("PROJECT_KEY", (Serializable) copy);
            projectDetailsFragment.setArguments(bundle);
            return projectDetailsFragment;
        }
        throw new IllegalArgumentException("Unsupported content type : " + projectKey.type);
    }
}
