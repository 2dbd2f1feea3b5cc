/*
 * A theme for accessorization whose links are AssemblyThemeLink. The price shown falls back to the
 * raw price when no display price is set, and the theme price counts as used whenever a raw price
 * exists.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;

public class AssemblyTheme extends BaseTheme<AssemblyThemeLink> {

  public AssemblyTheme(final AssemblyThemeTempData data) {
    super(data);
  }

  /**
   * Builds a holder through fillTempData, constructs from it, then copies the extra info onto the
   * new theme.
   */
  @Override
  public AssemblyTheme copy() {
    final AssemblyThemeTempData data = new AssemblyThemeTempData();
    fillTempData(data);
    final AssemblyTheme result = new AssemblyTheme(data);
    copyExtraInfoIn(result);
    return result;
  }

  @Override
  public boolean useThemePrice() {
    return rawPrice().isPresent();
  }

  @Override
  public Optional<BigDecimal> displayPrice() {
    // A null display price falls back to the raw price, which may itself be absent.
    if (this.displayPrice == null) {
      return rawPrice();
    }
    return Optional.fromNullable(this.displayPrice);
  }

  @Override
  protected SortingOrder sortingOrder(final ItemSorting sorting) {
    return sorting.assemblyThemes;
  }

  @Override
  public Pair<String, Long> getFileableInfo() {
    return new Pair<>("accessorization::theme", this.id());
  }

  public static class AssemblyThemeTempData extends BaseTheme.BaseThemeTempData {}
}
