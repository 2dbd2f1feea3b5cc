/*
 * Represents a priced option identified by id, holding a raw price, ecotax and reference from
 * construction plus temporary price and ecotax overrides. Each read resolves in order: override,
 * then raw value, then the fallback the caller passes. resetModifications drops both overrides.
 * Equality, hash and ordering use only the id.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;
import java.math.BigDecimal;

public class Option implements Serializable, Comparable<Option> {

  final private long id;
  final private Optional<BigDecimal> rawPrice, rawEcotax;
  final private Optional<String> reference;

  private Optional<BigDecimal> modifiedPrice = Optional.absent();
  private Optional<BigDecimal> modifiedEcotax = Optional.absent();

  public Option(
    long id,
    Optional<BigDecimal> price,
    Optional<BigDecimal> ecotax,
    Optional<String> ref
  ) {
    this.id = id;
    this.rawPrice = price;
    this.rawEcotax = ecotax;
    this.reference = ref;
  }

  public Optional<BigDecimal> price(Optional<BigDecimal> defaultClientPrice) {
    // With no override and a raw price of 12.50, this returns 12.50 whatever the default is; it is
    // absent only when all three are absent.
    return modifiedPrice.or(rawPrice).or(defaultClientPrice);
  }

  public Optional<BigDecimal> rawPrice() {
    return rawPrice;
  }

  /**
   * Passing an absent value clears the override, as resetModifications does for both.
   */
  public void modifyPrice(Optional<BigDecimal> p) {
    modifiedPrice = p;
  }

  public Optional<BigDecimal> ecotax(Optional<BigDecimal> fallback) {
    return modifiedEcotax.or(rawEcotax).or(fallback);
  }

  public Optional<BigDecimal> rawEcotax() {
    return rawEcotax;
  }

  public void modifyEcotax(Optional<BigDecimal> e) {
    modifiedEcotax = e;
  }

  public String reference(String defaultRef) {
    return reference.or(defaultRef);
  }

  public final void resetModifications() {
    modifiedPrice = Optional.absent();
    modifiedEcotax = Optional.absent();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj.getClass() == Option.class) {
      final Option other = (Option) obj;
      return this.id == other.id;
    }

    return false;
  }

  @Override
  public int hashCode() {
    return CommonUtils.combineHash(0, id);
  }

  @Override
  public int compareTo(Option o) {
    return CommonUtils.compareNullable(this.id, o.id);
  }

}
