/*
 * Holds dimension limits for a parametrically sized item, namely depth, height and width defaults
 * and bounds plus door size bounds, and derives door counts from widths. Values are gathered in a
 * mutable temp-data holder; when a Catalog is given, each absent value is first filled from the
 * catalog's own configuration, and any still absent becomes zero. Door counts divide a total width
 * by a door size and truncate toward zero, with a zero door size treated as missing data. A
 * separate set of fixed constants serves the static door count helper.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class ParametricConfiguration implements Serializable {

  static private final int DOOR_COUNT_MIN = 2;
  /**
   * Integer.MAX_VALUE as the upper bound, so the maximum count is limited only by the division.
   */
  static private final int DOOR_COUNT_MAX = Integer.MAX_VALUE;

  static public class ParametricTempData {
    public Optional<BigDecimal> depthDefault, depthMax, depthMin;
    public Optional<BigDecimal> heightDefault, heightMax, heightMin;
    public Optional<BigDecimal> widthDefault, widthMax, widthMin;
    public Optional<BigDecimal> doorMaximumSize, doorMinimumSize;

    public ParametricTempData() {
      this.depthDefault = Optional.absent();
      this.depthMax = Optional.absent();
      this.depthMin = Optional.absent();
      this.heightDefault = Optional.absent();
      this.heightMax = Optional.absent();
      this.heightMin = Optional.absent();
      this.widthDefault = Optional.absent();
      this.widthMax = Optional.absent();
      this.widthMin = Optional.absent();
      this.doorMaximumSize = Optional.absent();
      this.doorMinimumSize = Optional.absent();
    }

    /**
     * Present values stay; conf's fields are never null because its constructor defaulted them to
     * zero, so every field is present after this call.
     */
    public final void mergeWith(ParametricConfiguration conf) {
      if (!this.depthDefault.isPresent())
        this.depthDefault = Optional.of(conf.depthDefault);

      if (!this.depthMax.isPresent())
        this.depthMax = Optional.of(conf.depthMax);

      if (!this.depthMin.isPresent())
        this.depthMin = Optional.of(conf.depthMin);

      if (!this.heightDefault.isPresent())
        this.heightDefault = Optional.of(conf.heightDefault);

      if (!this.heightMax.isPresent())
        this.heightMax = Optional.of(conf.heightMax);

      if (!this.heightMin.isPresent())
        this.heightMin = Optional.of(conf.heightMin);

      if (!this.widthDefault.isPresent())
        this.widthDefault = Optional.of(conf.widthDefault);

      if (!this.widthMax.isPresent())
        this.widthMax = Optional.of(conf.widthMax);

      if (!this.widthMin.isPresent())
        this.widthMin = Optional.of(conf.widthMin);

      if (!this.doorMaximumSize.isPresent())
        this.doorMaximumSize = Optional.of(conf.doorMaximumSize);

      if (!this.doorMinimumSize.isPresent())
        this.doorMinimumSize = Optional.of(conf.doorMinimumSize);
    }
  };

  final public BigDecimal
    depthDefault, depthMax, depthMin,
    heightDefault, heightMax, heightMin,
    widthDefault, widthMax, widthMin,
    doorMaximumSize, doorMinimumSize;

  /**
   * Fixed constants on every instance, not taken from the temp data or the catalog.
   */
  final public BigDecimal
    optissimeDepthDefault = BigDecimal.valueOf(400),
    optissimeHeightDefault = BigDecimal.valueOf(2500),
    optissimeWidthMin = BigDecimal.valueOf(1200),
    optissimewidthMax = BigDecimal.valueOf(5000),
    optissimeWidthDefault = BigDecimal.valueOf(2500),
    optissimeDoorSizeMin = BigDecimal.valueOf(608),
    optissimeDoorSizeMedium = BigDecimal.valueOf(708),
    optissimeDoorSizeMax = BigDecimal.valueOf(908);

  /**
   * The quotient is kept at two decimals rounded down, then truncated by intValue: 2500 over a 908
   * door gives 2.75, so 2 doors.
   */
  static public int optissimeNumberOfDoorsFor(
    BigDecimal doorWidth,
    BigDecimal desiredWidth
  ) {
    // [100 width (door) / 908 mm (door)] = 0.11 -> 1 -> if there is more than 908
    return desiredWidth.divide(doorWidth, 2, RoundingMode.DOWN).intValue();
  }

  private ParametricConfiguration(
    ParametricTempData data, Optional<Catalog> catalog
  ) {
    // Merging mutates the caller's temp data, so a holder reused later already carries the
    // catalog's values.
    if (catalog.isPresent()) {
      data.mergeWith(catalog.get().parametricConfiguration());
    }
    // Absent values only reach this point when no catalog was merged; each becomes zero.
    this.depthDefault = data.depthDefault.or(BigDecimal.ZERO);
    this.depthMax = data.depthMax.or(BigDecimal.ZERO);
    this.depthMin = data.depthMin.or(BigDecimal.ZERO);
    this.heightDefault = data.heightDefault.or(BigDecimal.ZERO);
    this.heightMax = data.heightMax.or(BigDecimal.ZERO);
    this.heightMin = data.heightMin.or(BigDecimal.ZERO);
    this.widthDefault = data.widthDefault.or(BigDecimal.ZERO);
    this.widthMax = data.widthMax.or(BigDecimal.ZERO);
    this.widthMin = data.widthMin.or(BigDecimal.ZERO);
    this.doorMaximumSize = data.doorMaximumSize.or(BigDecimal.ZERO);
    this.doorMinimumSize = data.doorMinimumSize.or(BigDecimal.ZERO);
  }

  public ParametricConfiguration(ParametricTempData data) {
    this(data, Optional.<Catalog>absent());
  }

  public ParametricConfiguration(ParametricTempData data, Catalog c) {
    this(data, Optional.of(c));
  }

  final public int minimumDoorCountFor(BigDecimal minimumTotalWidth) {
    if (doorMaximumSize.equals(BigDecimal.ZERO)) {
      // COULDNT FIND VALID MAXIMUM DATA :
      // CANNOT DEFINE DOOR #
      return 0;
    }
    // Width over the largest door size, rounded down, but never below DOOR_COUNT_MIN: 1200 over
    // 908 gives 1.32, so 2; 4000 gives 4.40, so 4.
    return Math.max(
      DOOR_COUNT_MIN,
      minimumTotalWidth.divide(doorMaximumSize, 2, RoundingMode.DOWN).intValue()
    );
  }

  final public int maximumDoorCountFor(BigDecimal maximumTotalWidth) {
    if (doorMinimumSize.equals(BigDecimal.ZERO)) {
      // COULDNT FIND VALID MINIMUM DATA :
      // ASSUME ONLY ONE DOOR
      return 1;
    }
    // The int divide overload takes a rounding mode (1 is BigDecimal.ROUND_DOWN) and keeps the
    // width's scale, so 5000 over a 608 minimum door gives 8; DOOR_COUNT_MAX never lowers the
    // result.
    return Math.min(
      DOOR_COUNT_MAX,
      (maximumTotalWidth.divide(doorMinimumSize, 1)).intValue()
    );
  }

}
