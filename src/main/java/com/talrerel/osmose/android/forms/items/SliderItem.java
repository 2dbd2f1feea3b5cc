/*
 * Form row for a slider that mirrors a double from a ValueProvider. The SeekBar's integer progress
 * is turned into a value counted from min in steps of step and rounded to precision decimals. That
 * value is passed to the SliderListener, and currentValue is then re-read from the provider;
 * refresh does the same re-read. Equality covers the label, the source's identity and the seek bar
 * listener.
 */
package com.talrerel.osmose.android.forms.items;

import android.widget.SeekBar;

import com.talrerel.osmose.android.util.ValueProvider;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SliderItem extends FormItem {
    public final String label;
    public final SliderListener listener;
    public final SeekBar.OnSeekBarChangeListener seekBarListener;
    private final ValueProvider valueSource;
    public double currentValue;
    public int precision;
    public double max, min, step;

    public interface SliderListener {
        void onValueChanged(SliderItem sliderItem, double value);
    }

    public SliderItem(int position, String label, double min, double max, final ValueProvider valueProvider, final SliderListener sliderListener) {
        super(FormItem.FormItemType.SLIDER, position);
        this.valueSource = valueProvider;
        this.currentValue = valueProvider.getValue();
        this.label = label;
        this.min = min;
        this.max = max;
        // step and precision default to 0.01 and 2 and can be changed after construction; the
        // progress mapping reads both on every change.
        this.step = 0.01d;
        this.precision = 2;
        this.listener = sliderListener;
        this.seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example with min 1.0 and step 0.01: progress 37 gives about 1.37 as a double.
                // new BigDecimal takes its exact binary value, and setScale(2, HALF_UP) rounds it
                // to 1.37 before it goes back to double. max is not used in this mapping.
                sliderListener.onValueChanged(SliderItem.this, new BigDecimal(progress * SliderItem.this.step + SliderItem.this.min).setScale(SliderItem.this.precision, RoundingMode.HALF_UP).doubleValue());
                // The listener runs first, so the provider already holds the new value when
                // currentValue is re-read.
                SliderItem.this.currentValue = valueProvider.getValue();
            }
        };
    }

    @Override // com.talrerel.osmose.android.forms.items.FormItem
    public final void refresh() {
        this.currentValue = this.valueSource.getValue();
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (obj == null || obj.getClass() != SliderItem.class) {
            return false;
        }
        SliderItem sliderItem = (SliderItem) obj;
        if (!this.label.equals(sliderItem.label)) {
            return false;
        }
        if (this.valueSource != sliderItem.valueSource) {
            return false;
        }
        if (this.seekBarListener == null) {
            if (sliderItem.seekBarListener != null) {
                return false;
            }
        } else if (!this.seekBarListener.equals(sliderItem.seekBarListener)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return (((((super.hashCode() * 31) + this.label.hashCode()) * 31) + this.valueSource.hashCode()) * 31) + (this.seekBarListener != null ? this.seekBarListener.hashCode() : 0);
    }
}
