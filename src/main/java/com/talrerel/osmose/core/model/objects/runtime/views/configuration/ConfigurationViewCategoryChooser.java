/*
 * View item that lets the user switch between a shade's two categories. Its name and photo come
 * from the selected category, and its title comes from global model configuration. Equality and
 * hashing look only at the first and second categories, so choosers that differ only in their
 * selection or their shade are equal. Ordering is delegated to comparePartsAndCategories with this
 * item's usage.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.ShadeCategory;
import com.talrerel.osmose.core.util.CommonUtils;

public class ConfigurationViewCategoryChooser extends _ConfigurationViewItem {
  /**
   * Package-private; it plays no part in equality or hashing.
   */
  final Shade shade;
  /**
   * The first category of the shade.
   */
  private final ShadeCategory firstCategory;
  /**
   * The second category of the shade.
   */
  private final ShadeCategory secondCategory;
  /**
   * The category currently selected by the user.
   */
  private final ShadeCategory selectedCategory;

  public ConfigurationViewCategoryChooser(
        final _ConfigurationViewUsage usage,
        final Configuration configuration,
        final Shade shade,
        final ShadeCategory firstCategory, final ShadeCategory secondCategory, final ShadeCategory selectedCategory) {
    super(_ConfigurationViewType.SHADE_CATEGORY_CHOOSER, usage, configuration);
    this.shade = shade;
    this.firstCategory = firstCategory;
    this.secondCategory = secondCategory;
    this.selectedCategory = selectedCategory;
  }

  public String name() {
    // selectedCategory must be non-null, as must the Optional its photo method returns.
    return selectedCategory.name();
  }

  public String title() {
    return ModelConfiguration.bannerChooserTitle;
  }

  public boolean hasPhoto() {
    // Comes from the selected category, so the photo shown changes with the user's choice.
    return selectedCategory.photo().isPresent();
  }

  public com.google.common.base.Optional<Photo> photo() {
    return selectedCategory.photo();
  }

  public final ShadeCategory firstCategory() {
    return firstCategory;
  }

  public final ShadeCategory secondCategory() {
    return secondCategory;
  }

  public final ShadeCategory selectedCategory() {
    return selectedCategory;
  }

  @Override
  protected boolean equalsInternal(final _ConfigurationViewItem other) {
    final ConfigurationViewCategoryChooser otherItem = (ConfigurationViewCategoryChooser) other;
    if (!CommonUtils.objectsEqual(firstCategory, otherItem.firstCategory))
      return false;
    return CommonUtils.objectsEqual(secondCategory, otherItem.secondCategory);
  }

  @Override
  public int hashCode() {
    // Seeded with 0 instead of super.hashCode and leaves out selectedCategory, matching the fields
    // equalsInternal compares.
    return CommonUtils.combineHash(CommonUtils.combineHash(0, firstCategory), secondCategory);
  }

  @Override
  protected int compareToInternal(final _ConfigurationViewItem other) {
    // Ordering uses the item's own usage field, not a Usage passed in by the caller.
    return comparePartsAndCategories(usage, this, other);
  }
}
