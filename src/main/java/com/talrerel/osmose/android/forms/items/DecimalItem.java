/*
 * Form row for a decimal input that mirrors a number held by a ValueProvider. The constructor
 * reads the provider once into value. The wrapping changeListener passes each edit to the caller's
 * listener and then re-reads the provider, so value reflects what the caller stored rather than
 * the raw edit. refresh does the same re-read on demand. DecimalRange carries the digit counts and
 * bounds for the editor.
 */
package com.talrerel.osmose.android.forms.items;

import static com.talrerel.osmose.core.util.CommonUtils.combineHash;
import static com.talrerel.osmose.core.util.CommonUtils.objectsEqual;

import com.talrerel.osmose.android.util.ValueProvider;
import com.talrerel.osmose.android.util.views.DecimalEditText;

import java.math.BigDecimal;

public class DecimalItem extends FormItem {
    public final String label;
    public final DecimalEditText.Listener changeListener;
    public final DecimalRange range;
    private final ValueProvider valueSource;
    /**
     * Public and mutable, but overwritten by refresh and after every listener call, so a value
     * written here directly is lost at the next of those.
     */
    public BigDecimal value;

    public DecimalItem(int position, String label, ValueProvider valueProvider, final DecimalEditText.Listener listener, DecimalRange decimalRange) {
        super(FormItem.FormItemType.DECIMAL, position);
        this.valueSource = valueProvider;
        this.range = decimalRange;
        // getValue's result is converted with BigDecimal.valueOf, so a double 0.1 gives 0.1
        // rather than its exact binary expansion.
        this.value = BigDecimal.valueOf(valueProvider.getValue());
        this.label = label;
        // Order matters: the caller's listener runs first so that its update to the provider is
        // what the re-read picks up. For example, if the listener stores 2.5, value becomes 2.5
        // whatever text produced the edit.
        this.changeListener = bigDecimal -> {
            listener.onValueChanged(bigDecimal);
            this.value = BigDecimal.valueOf(valueProvider.getValue());
        };
    }

    @Override // com.talrerel.osmose.android.forms.items.FormItem
    public final void refresh() {
        this.value = BigDecimal.valueOf(this.valueSource.getValue());
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (obj == null || obj.getClass() != DecimalItem.class) {
            return false;
        }
        DecimalItem decimalItem = (DecimalItem) obj;
        if (!this.label.equals(decimalItem.label)) {
            return false;
        }
        // The value source and the range are compared by identity, so two items built with
        // separate but equal DecimalRange instances are unequal. The changeListener is a new
        // lambda per item and lambdas keep Object's identity equals, so two distinct items never
        // match on it.
        if (this.valueSource != decimalItem.valueSource) {
            return false;
        }
        if (this.range != decimalItem.range) {
            return false;
        }
        if (this.changeListener == null) {
            if (decimalItem.changeListener != null) {
                return false;
            }
        } else if (!this.changeListener.equals(decimalItem.changeListener)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return combineHash(combineHash(combineHash(combineHash(super.hashCode(), this.label), this.valueSource), this.range), this.changeListener);
    }

    public static final class DecimalRange {
        public final int fractionDigits;
        public final int integerDigits;
        public final BigDecimal maximum;
        public final BigDecimal minimum;

        public DecimalRange(int integerDigits, int fractionDigits, BigDecimal minimum, BigDecimal maximum) {
            this.integerDigits = integerDigits;
            this.fractionDigits = fractionDigits;
            this.minimum = minimum;
            this.maximum = maximum;
        }

        /**
         * Value equality over both digit counts and both bounds, with the ints boxed to go through
         * objectsEqual. hashCode folds the same four fields starting from 0, keeping the two
         * methods consistent.
         */
        public final boolean equals(Object obj) {
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }
            DecimalRange decimalRange = (DecimalRange) obj;
            if (!objectsEqual(Integer.valueOf(this.integerDigits), Integer.valueOf(decimalRange.integerDigits))) {
                return false;
            }
            if (!objectsEqual(Integer.valueOf(this.fractionDigits), Integer.valueOf(decimalRange.fractionDigits))) {
                return false;
            }
            if (!objectsEqual(this.minimum, decimalRange.minimum)) {
                return false;
            }
            return objectsEqual(this.maximum, decimalRange.maximum);
        }

        public final int hashCode() {
            return combineHash(combineHash(combineHash(combineHash(0, Integer.valueOf(this.integerDigits)), Integer.valueOf(this.fractionDigits)), this.minimum), this.maximum);
        }
    }
}
