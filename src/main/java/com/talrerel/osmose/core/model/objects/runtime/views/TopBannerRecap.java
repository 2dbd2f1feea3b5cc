/*
 * Builds the list of view items shown in the top banner recap by handing the configuration, the
 * current project, the configuration's shade categories and the optional selected category to
 * ProjectRecapView.forBannerRecap. Only the resulting item list is kept, and it is fixed at
 * construction.
 */
package com.talrerel.osmose.core.model.objects.runtime.views;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.server.ShadeCategory;

import java.util.List;

public class TopBannerRecap {
  /**
   * Exposed directly as a public field; callers read it without a getter.
   */
  public final List<_ConfigurationViewItem> items;

  public TopBannerRecap(final Configuration configuration, final Project currentProject,
                        final List<ShadeCategory> configurationShadeCategories,
                        final com.google.common.base.Optional<ShadeCategory> selectedCategory) {
    items = ProjectRecapView.forBannerRecap(configuration, currentProject,
                                            configurationShadeCategories, selectedCategory).getItems();
  }
}
