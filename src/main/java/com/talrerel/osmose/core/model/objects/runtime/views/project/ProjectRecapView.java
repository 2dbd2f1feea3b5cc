/*
 * Builds the recap of one configuration within a project. The private constructor turns the
 * configuration's furniture, shades and accessories into a sorted list of rows, merging parts that
 * allow it and adding header rows, with the usage choosing which rows appear. The static factories
 * pick the usage: classicUsage gives CLASSIC, and forBannerRecap gives BANNER along with the
 * choosable shade categories. A quantity multiplies the configuration's prices. A position within
 * the project, assigned by RecapViewsByProject, lets mainPhoto choose between the project photo
 * and the furniture photo.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.project;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewPart;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewShadeHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewType;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewUsage;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.ShadeCategory;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ProjectRecapView implements Serializable, Comparable<ProjectRecapView> {

  public enum ProjectRecapItemPosition {
    ALONE,
    BOTTOM,
    MIDDLE
  }

  /**
   * Stays -1 until setId is called.
   */
  private long id = -1L;

  /**
   * Stays ALONE unless the grouping by project sets another position.
   */
  private ProjectRecapItemPosition projectPosition = ProjectRecapItemPosition.ALONE;

  /**
   * Multiplies the configuration totals in totalPrice and totalEcotax.
   */
  private int quantity = 1;

  private final Configuration configuration;
  private final Project project;
  private final List<_ConfigurationViewItem> items;

  private ProjectRecapView(
      final Configuration configuration,
      final Project project,
      final List<ShadeCategory> shadeCategories,
      final Optional<ShadeCategory> ignoreShadeCategory,
      final _ConfigurationViewUsage usage) {
    this.configuration = configuration;
    this.project = project;

    // The capacity is only an estimate (2 plus the accessory count); the list grows as needed.
    this.items = new ArrayList<>(2 + configuration.accessories().size());

    // Without furniture no rows are added at all, and the sort below runs on an empty list.
    if (configuration.hasFurniture()) {
      // CLASSIC adds a furniture row; BANNER, which keeps only configurable parts, does not.
      if (!usage.onlyConfigurableParts) {
        this.items.add(new ConfigurationViewFurniture(usage, configuration));
      }
      if (configuration.structure() != null) {
        if (!configuration.shades().isEmpty()) {
          final List<Shade> includedShades = Lists.newArrayList();
          for (final Shade shade : configuration.shades().values()) {
            // Hidden shades are skipped entirely, so they appear neither as rows nor in the shade
            // header's list.
            if (!shade.isUserVisible()) {
              continue;
            }
            // With onlyConfigurableParts, a shade is kept only if it has a parent target whose
            // overridable() is true. The cast expects that target to be a BaseTarget.
            if (usage.onlyConfigurableParts && (!shade.parentTarget().isPresent() || !((BaseTarget) shade.parentTarget().get()).overridable())) {
              continue;
            }
            includedShades.add(shade);
            // The owner is the instance at the shade's parent location, and a parent id of -1 is
            // treated as the structure.
            final long ownerInstanceId = shade.relationship().location().parentId;
            final Optional<Accessory> optionalOwnerAccessory = configuration.accessoryForInstanceId(ownerInstanceId);
            final InstanceState instanceState = new InstanceState();
            final ShadeOpacityStyle opacityStyle;
            final ShadeRotationStyle rotationStyle;
            // Styles come from the structure when the owner id is -1, or from the owning accessory
            // when one is found. Otherwise both styles are DEACTIVATED.
            if (ownerInstanceId == -1L) {
              opacityStyle = configuration.structure().shadeOpacityStyle();
              rotationStyle = configuration.structure().shadeRotationStyle();
            } else if (optionalOwnerAccessory.isPresent()) {
              opacityStyle = optionalOwnerAccessory.get().shadeOpacityStyle();
              rotationStyle = optionalOwnerAccessory.get().shadeRotationStyle();
            } else {
              opacityStyle = ShadeOpacityStyle.DEACTIVATED;
              rotationStyle = ShadeRotationStyle.DEACTIVATED;
            }
            // The fresh InstanceState takes the owner's user modifications filtered through the
            // chosen styles, and is handed to the shade row.
            instanceState.loadUserModifications(
                configuration.instanceState(ownerInstanceId), opacityStyle, rotationStyle);
            boolean mergedShade = false;
            final ConfigurationViewPart newViewShade =
                new ConfigurationViewPart(
                    usage,
                    shade,
                    configuration,
                    Optional.of(instanceState),
                    optionalOwnerAccessory);
            // Only shade rows already in the list are candidates. The first one that accepts the
            // merge takes this shade's count, and no new row is added.
            for (final _ConfigurationViewItem currentViewItem : this.items) {
              if (currentViewItem.getType() == _ConfigurationViewType.SHADE) {
                final ConfigurationViewPart currentViewShade = (ConfigurationViewPart) currentViewItem;
                if (currentViewShade.canBeMergedWith(newViewShade)) {
                  currentViewShade.addCount(newViewShade, optionalOwnerAccessory);
                  mergedShade = true;
                  break;
                }
              }
            }
            // An unmerged shade adds its own row, plus the extra rows it builds from the given
            // categories and the ignored category.
            if (!mergedShade) {
              this.items.add(newViewShade);
              this.items.addAll(newViewShade.createShadeExtraView(shadeCategories, ignoreShadeCategory));
            }
          }
          // The header is added after the loop, so it gets every included shade, merged ones too.
          // Its place in the list comes from the sort, not from insertion.
          if (!usage.onlyConfigurableParts) {
            this.items.add(new ConfigurationViewShadeHeader(usage, configuration, includedShades));
          }
        }
        if (!configuration.accessories().isEmpty()) {
          boolean atLeastOneAdded = false;
          final List<Accessory> includeAccessories = Lists.newArrayList();
          for (final Accessory accessory : configuration.accessories().values()) {
            if (!accessory.isUserVisible()) {
              continue;
            }
            if (usage.onlyConfigurableParts && (!accessory.parentTarget().isPresent() || !((BaseTarget) accessory.parentTarget().get()).overridable())) {
              continue;
            }
            includeAccessories.add(accessory);
            // Looks up the accessory, if any, that sits at this accessory's parent instance, for
            // use by the row and by a merge.
            final Optional<Accessory> optionalAccessory =
                configuration.accessoryForInstanceId(accessory.relationship().location().parentId);
            final ConfigurationViewPart newViewAccessory =
                new ConfigurationViewPart(usage, accessory, configuration, optionalAccessory);
            boolean mergedAccessory = false;
            for (final _ConfigurationViewItem currentViewItem : this.items) {
              if (currentViewItem.getType() == _ConfigurationViewType.ACCESSORY) {
                final ConfigurationViewPart currentViewAccessory = (ConfigurationViewPart) currentViewItem;
                if (currentViewAccessory.canBeMergedWith(newViewAccessory)) {
                  currentViewAccessory.addCount(newViewAccessory, optionalAccessory);
                  mergedAccessory = true;
                  break;
                }
              }
            }
            if (!mergedAccessory) {
              this.items.add(newViewAccessory);
            }
            // Set for each accessory that passes the filters, merged or not. The header is
            // therefore added only when at least one accessory survived.
            atLeastOneAdded = true;
          }
          if (atLeastOneAdded && !usage.onlyConfigurableParts) {
            this.items.add(new ConfigurationViewAccessoryHeader(usage, configuration, includeAccessories));
          }
        }
      }
    }

    // Sorting makes insertion order irrelevant. In CLASSIC, for example, the furniture row (0)
    // ends up before the shade header (1), which ends up before the shades (2).
    Collections.sort(this.items);
  }

  @Deprecated
  public ProjectRecapView(final Configuration configuration, final Project project) {
    // Builds the same view as classicUsage.
    this(configuration, project, Collections.<ShadeCategory>emptyList(), Optional.absent(), _ConfigurationViewUsage.CLASSIC);
  }

  public static ProjectRecapView classicUsage(final Configuration configuration, final Project project) {
    return new ProjectRecapView(
        configuration,
        project,
        Collections.<ShadeCategory>emptyList(),
        Optional.absent(),
        _ConfigurationViewUsage.CLASSIC);
  }

  /**
   * The banner categories and the ignored category are passed on to each unmerged shade row to
   * build its extra rows.
   */
  public static ProjectRecapView forBannerRecap(
      final Configuration configuration,
      final Project project,
      final List<ShadeCategory> bannerChoosableCategories,
      final Optional<ShadeCategory> ignoreCategory) {
    return new ProjectRecapView(
        configuration, project, bannerChoosableCategories, ignoreCategory, _ConfigurationViewUsage.BANNER);
  }

  public long getId() {
    return this.id;
  }

  public void setId(final long id) {
    this.id = id;
  }

  public ProjectRecapItemPosition projectPosition() {
    return this.projectPosition;
  }

  public void setProjectPosition(final ProjectRecapItemPosition projectPosition) {
    this.projectPosition = projectPosition;
  }

  public Configuration getConfiguration() {
    return this.configuration;
  }

  public Project project() {
    return this.project;
  }

  public List<_ConfigurationViewItem> getItems() {
    return this.items;
  }

  public int getQuantity() {
    return quantity;
  }

  public void setQuantity(int quantity) {
    this.quantity = quantity;
  }

  public final BigDecimal totalPrice() {
    // For example, a total of 120.50 with quantity 3 gives 361.50.
    return this.configuration.prices().total().multiply(BigDecimal.valueOf(this.quantity));
  }

  public final BigDecimal totalEcotax() {
    return this.configuration.prices().totalEcotax().multiply(BigDecimal.valueOf(this.quantity));
  }

  /**
   * The project photo is used only for an ALONE view. If it is absent, or the view is not alone,
   * the furniture photo is used when there is furniture; otherwise the result is absent.
   */
  public Optional<String> mainPhoto() {
    Optional<String> mainPhotoName = Optional.absent();
    if (this.projectPosition == ProjectRecapItemPosition.ALONE) {
      mainPhotoName = this.project.mainPhoto();
    }
    if (!mainPhotoName.isPresent() && this.configuration.hasFurniture()) {
      mainPhotoName = this.configuration.furniture().mainPhoto();
    }
    return mainPhotoName;
  }

  /** @return True if both views have the same quantity, project, position and configuration. */
  @Override
  public boolean equals(final Object o) {
    // Requires the exact class, so a subclass instance is never equal. The id and the rows play no
    // part in equality.
    if (o == null || o.getClass() != ProjectRecapView.class) {
      return false;
    }
    final ProjectRecapView other = (ProjectRecapView) o;
    if (!CommonUtils.objectsEqual(this.quantity, other.quantity)) {
      return false;
    }
    if (!CommonUtils.objectsEqual(this.project, other.project)) {
      return false;
    }
    if (this.projectPosition != other.projectPosition) {
      return false;
    }
    return CommonUtils.objectsEqual(this.configuration, other.configuration);
  }

  @Override
  public int hashCode() {
    // Combines the same four fields that equals compares, so equal views hash alike.
    int hash = 0;
    hash = CommonUtils.combineHash(hash, this.quantity);
    hash = CommonUtils.combineHash(hash, this.project);
    hash = CommonUtils.combineHash(hash, this.projectPosition);
    hash = CommonUtils.combineHash(hash, this.configuration);
    return hash;
  }

  @Override
  public int compareTo(final ProjectRecapView that) {
    // Orders by project, then configuration, then quantity, then position, using the first
    // difference found.
    int cmp = CommonUtils.compareNullable(this.project, that.project);
    if (cmp == 0) {
      cmp = CommonUtils.compareNullable(this.configuration, that.configuration);
    }
    if (cmp == 0) {
      cmp = Integer.compare(this.quantity, that.quantity);
    }
    if (cmp == 0) {
      cmp = CommonUtils.compareNullable(this.projectPosition, that.projectPosition);
    }
    return cmp;
  }
}
