/*
 * Holds one dynamic field value attached to a furniture item: either free text or a decimal, whose
 * label, icon, type and units come from a ProductSheetField linked after construction. A mutable
 * temp-data holder is filled first and handed to the constructor, which copies its fields into
 * final ones. setLinkedItem must be called before name, icon, valueAsString or isNumeric, since
 * each dereferences the linked field. Equality and hashing use only the id, while ordering follows
 * the linked field.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.TextUtils;

import java.io.Serializable;
import java.math.BigDecimal;

public class FurnitureDynamicField implements Serializable, Comparable<FurnitureDynamicField> {

  /**
   * Mutable carrier filled field by field before construction; the constructor copies its
   * references, so later reassignments on the holder don't reach a built instance.
   */
  static public class FurnitureDynamicFieldTempData {
    public long id;
    public long furnitureId;
    public long dynamicFieldItemId;
    public Optional<String> textValue;
    public Optional<BigDecimal> numericValue;
  }

  final private long id;
  final private long furnitureId;
  final private long dynamicFieldItemId;
  final private Optional<String> textValue;
  final private Optional<BigDecimal> numericValue;

  public FurnitureDynamicField(FurnitureDynamicFieldTempData data) {
    this.id = data.id;
    this.furnitureId = data.furnitureId;
    this.dynamicFieldItemId = data.dynamicFieldItemId;
    this.textValue = data.textValue;
    this.numericValue = data.numericValue;
  }

  final public long furnitureId() {
    return furnitureId;
  }

  final public long dynamicFieldId() {
    return dynamicFieldItemId;
  }

  final public String name() {
    return linkedItem.name();
  }

  final public Optional<String> icon() {
    return linkedItem.icon();
  }

  final public String valueAsString() {
    // The linked field's type picks which stored value is shown: TEXT reads textValue with the
    // units, NUMERIC formats numericValue with the units as suffix, and the other value is
    // ignored.
    switch (linkedItem.type()) {
      case TEXT:
        return TextUtils.concatOptionalStrings(textValue, linkedItem.units());
      case NUMERIC:
        return TextUtils.formatDecimalWithSuffix(numericValue, linkedItem.units(), 2);
    }

    // Reached for any type other than TEXT or NUMERIC.
    throw new IllegalArgumentException("Unsupported item type : " + linkedItem.type());
  }

  final public boolean isNumeric() {
    return linkedItem.type().equals(FieldType.NUMERIC);
  }

  /**
   * Null until setLinkedItem runs, so the accessors that read it fail before then.
   */
  private ProductSheetField linkedItem;

  public final void setLinkedItem(ProductSheetField field) {
    this.linkedItem = field;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj.getClass() == FurnitureDynamicField.class) {
      final FurnitureDynamicField other = (FurnitureDynamicField) obj;
      return this.id == other.id;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return CommonUtils.combineHash(0, id);
  }

  @Override
  public int compareTo(FurnitureDynamicField o) {
    // Orders by the linked field, so two values with different ids compare as zero when they share
    // a linked field.
    return CommonUtils.compareNullable(
      this.linkedItem,
      o.linkedItem
    );
  }

}
