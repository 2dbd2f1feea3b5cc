package com.talrerel.osmose.core.model.enums.api;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Where does an API value come from ? From regular server API or cached JSON ?
 */
public enum ApiType {
  /**
   * Arguments are useEndpointValue, isList and uiSteps; only TALREREL takes its list flag from
   * the endpoint.
   */
  TALREREL(true,true ,  1),
  HBM_CATEGORIES(false  ,false,  1),
  HBM_CATEGORIES_TRANSLATIONS(false  ,false, 1),
  /**
   * This step counts as 50 UI steps of progress, against 1 for each other type.
   */
  HBM_FURNITURES(false, false, 50),
  HBM_FURNITURES_END(false, false, 1);

  private final boolean useEndpointValue;
  private final boolean isList;
  private final int uiSteps;
  /**
   * One mutable map per constant, shared across the whole process because enum constants are
   * singletons.
   */
  private final Map<Integer, Integer> preCalculatedSteps = Maps.newHashMap();

  /**
   * Constructor.
   *
   * @param useEndpointValue Whether the list attribute is taken from the related endpoint.
   * @param isList           Is API list or element ?
   * @param uiSteps          How many UI steps should this step count for ?
   */
  ApiType(boolean useEndpointValue, boolean isList, int uiSteps) {
    this.useEndpointValue = useEndpointValue;
    this.isList = isList;
    this.uiSteps = uiSteps;
  }

  /**
   *
   * @param endpoint Checked endpoint.
   * @return True if values comes from a list for this {@code endpoint}.
   */
  public final boolean isList(APIEndpoint endpoint) {
    // When useEndpointValue is set, the per-endpoint flag is used and the isList field is ignored.
    if (useEndpointValue) {
      return endpoint.isList();
    } else {
      // Types that ignore the endpoint return their own flag; every such type here is false, so it
      // returns false for any endpoint.
      return isList;
    }
  }

  public final int uiSteps() {
    return uiSteps;
  }

  /**
   * Returns the live map rather than a copy, so changes made by callers are visible to every user
   * of this constant.
   */
  public final Map<Integer, Integer> preCalculatedSteps() {
    return preCalculatedSteps;
  }
}
