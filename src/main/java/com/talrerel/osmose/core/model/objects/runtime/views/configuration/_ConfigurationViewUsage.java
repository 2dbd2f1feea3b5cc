/*
 * Flags that shape how a recap view is built and sorted. BANNER keeps only parts whose parent
 * target is overridable, drops the furniture and header rows, and groups parts by target. CLASSIC
 * keeps every visible part along with the furniture and header rows.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

public enum _ConfigurationViewUsage {
  BANNER(true, true, false, true),
  CLASSIC(false, false, false, false);

  public final boolean onlyConfigurableParts;
  public final boolean sortPartsByTarget;
  public final boolean displayShadeCategories;
  public boolean displayShadeCategoryChooser;

  _ConfigurationViewUsage(
      boolean onlyConfigurableParts,
      boolean sortPartsByTarget,
      boolean displayShadeCategories,
      boolean displayShadeCategoryChooser) {
    this.onlyConfigurableParts = onlyConfigurableParts;
    this.sortPartsByTarget = sortPartsByTarget;
    this.displayShadeCategories = displayShadeCategories;
    this.displayShadeCategoryChooser = displayShadeCategoryChooser;
  }
}
