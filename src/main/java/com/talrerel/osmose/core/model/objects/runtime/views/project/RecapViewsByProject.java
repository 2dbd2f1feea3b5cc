/*
 * Groups the recap views of one project, sorts them, and marks each one's position: MIDDLE for
 * every view but the last and BOTTOM for the last when the project has more than one
 * configuration, ALONE otherwise. It also totals the group's quantities and prices. Equality,
 * hashing and ordering depend on the project alone.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.project;

import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecapViewsByProject implements Serializable, Comparable<RecapViewsByProject> {

  private final Project project;

  private final List<ProjectRecapView> items = new ArrayList<>();

  /**
   * The caller's list is sorted in place, then copied; positions are set on the views, which both
   * lists share.
   */
  public RecapViewsByProject(final Project project, final List<ProjectRecapView> projectRecapItems) {
    this.project = project;
    Collections.sort(projectRecapItems);
    this.items.addAll(projectRecapItems);
    final int size = projectRecapItems.size();
    // Whether the project has several items is decided by the project's configuration count, not
    // by the size of this list. For example, a project with 3 configurations but a single view
    // here marks that view BOTTOM.
    for (int i = 0; i < size; i++) {
      final ProjectRecapView current = projectRecapItems.get(i);
      if (hasMultipleItems()) {
        if (i == size - 1) {
          current.setProjectPosition(ProjectRecapView.ProjectRecapItemPosition.BOTTOM);
        } else {
          current.setProjectPosition(ProjectRecapView.ProjectRecapItemPosition.MIDDLE);
        }
      } else {
        current.setProjectPosition(ProjectRecapView.ProjectRecapItemPosition.ALONE);
      }
    }
  }

  public final Project project() {
    return this.project;
  }

  public final boolean hasMultipleItems() {
    return this.project.allConfigurations().size() > 1;
  }

  public final int productCount() {
    int ret = 0;
    // Adds up the quantities, so views with quantities 2 and 3 give 5.
    for (final ProjectRecapView items : this.items) {
      ret += items.getQuantity();
    }
    return ret;
  }

  /**
   * Sums the quantity-scaled totals and formats them with the catalog of the first view that has
   * furniture, falling back on the main catalog. A sum of exactly zero, such as when every view is
   * priced 0, returns an empty string.
   */
  public final String productsPriceAsString() {
    BigDecimal total = BigDecimal.ZERO;
    Catalog catalog = null;
    for (final ProjectRecapView item : this.items) {
      total = total.add(item.totalPrice());
      if (catalog == null && item.getConfiguration().hasFurniture()) {
        catalog = item.getConfiguration().furniture().catalog();
      }
    }
    if (catalog == null) {
      catalog = Model.controller().mainCatalog();
    }
    if (total.compareTo(BigDecimal.ZERO) == 0) {
      return "";
    }
    return Model.instance().priceAsStringWithMoneySymbol(catalog, total);
  }

  public final List<ProjectRecapView> items() {
    return this.items;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == null || o.getClass() != RecapViewsByProject.class) {
      return false;
    }
    final RecapViewsByProject that = (RecapViewsByProject) o;
    // Two groups are equal when their projects are equal, whatever views they hold.
    return CommonUtils.objectsEqual(this.project, that.project);
  }

  @Override
  public int hashCode() {
    return CommonUtils.combineHash(0, project);
  }

  @Override
  public int compareTo(final RecapViewsByProject o) {
    return CommonUtils.compareNullable(this.project, o.project);
  }
}
