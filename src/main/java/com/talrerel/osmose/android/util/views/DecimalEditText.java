package com.talrerel.osmose.android.util.views;

import com.talrerel.osmose.android.sealy.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;

import com.google.common.base.Optional;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.regex.Pattern;

/**
 * an {@link EditText} that can only contain up to a set number of digits, and
 * that will force a value between a minimum and maximum value when it looses
 * focus.
 */
public class DecimalEditText extends TalrerelEditText {
	private Listener listener;
	private DecimalFormat format;
	private BigDecimal minValue, maxValue;
	private boolean useDefaultValue = true;



	/*
	 * Construction.
	 */

	public DecimalEditText(Context context) {
		super(context);
		readAttributes(null);
	}

	public DecimalEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public DecimalEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs) {
		// Defaults of plus and minus one million, used when no attributes are given.
		minValue = new BigDecimal(-1000000);
		maxValue = new BigDecimal(1000000);
		
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		int digits = 3;
		int decimals = 2;
		if(attrs != null) {
			final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DecimalEditText);
			digits = typedArray.getInteger(1, 3);
			decimals = typedArray.getInteger(0, 2);
			// Attribute values are read as floats, so bounds with more precision than a float
			// holds get rounded.
			minValue = new BigDecimal(typedArray.getFloat(3, minValue.floatValue()));
			maxValue = new BigDecimal(typedArray.getFloat(2, maxValue.floatValue()));
			typedArray.recycle();
		}
		configure(decimals, digits, maxValue, minValue);
	}



	/**
	 * Configures whether the default value should be used when the text is not
	 * valid
	 */
	public void setUseDefaultValue(boolean useDefaultValue) {
		this.useDefaultValue = useDefaultValue;
	}

	/**
	 * Configures the minimal value.
	 */
	public final void setMinValue(BigDecimal minValue) {
		this.minValue = minValue;
	}

	/**
	 * Configures the maximal value.
	 */
	public final void setMaxValue(BigDecimal maxValue) {
		this.maxValue = maxValue;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		if (!focused) {
			// When the default value is off, an empty field stays empty and no listener call is
			// made.
			Optional<BigDecimal> value = parseValue(!useDefaultValue);
			
			if(listener != null && value.isPresent()) {
				listener.onValueChanged(value.get().doubleValue());
			}
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	/**
	 * @param stripZeros if <code>true</code>, an empty text gives an absent
	 *                   value instead of a parsed one.
	 *
	 * @return value contained by this edit text
	 */
	public final Optional<BigDecimal> parseValue(boolean stripZeros) {
		Optional<BigDecimal> value;
		// Empty text is parsed anyway unless stripZeros is set, so it becomes minValue through the
		// catch branch.
		if (!stripZeros || (getText() != null && getText().length() > 0)) {
			try {
				double parsedValue = Double.valueOf(getText().toString());
				// Clamps into the bounds: with bounds 0 to 100, an input of 250 becomes 100.
				value = Optional.of(new BigDecimal(Math.max(minValue.doubleValue(), Math.min(maxValue.doubleValue(), parsedValue))));
			} catch (NumberFormatException nex) {
				value = Optional.of(minValue);
			}
		} else {
			value = Optional.absent();
		}
		
		// Rewrites the text in the field format, so leaving the field also normalises what is
		// shown.
		setText(value.isPresent() ? format.format(value.get()) : null);
		
		return value;
	}

	/**
	 * Configure this edit text for a specified number of digits and decimals.
	 */
	public final void configure(int decimals, int digits, BigDecimal maxValue, BigDecimal minValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;

		// Builds a pattern such as "###.##" for 3 digits and 2 decimals.
		StringBuilder formatter = new StringBuilder(6);
		for(int index = 0; index < digits; index++) {
			formatter.append('#');
		}
		if(decimals > 0) {
			formatter.append(".");
		}
		for(int index = 0; index < decimals; index++) {
			formatter.append('#');
		}

		format = new DecimalFormat(formatter.toString());
		DecimalFormatSymbols props = format.getDecimalFormatSymbols();
		// Uses '.' whatever the locale so the text matches what the input filter accepts.
		props.setDecimalSeparator('.');
		format.setDecimalFormatSymbols(props);

		setFilters(new InputFilter[] { new DecimalFilter(digits, decimals) });
	}


	public void setValue(BigDecimal value) {
		if(maxValue.compareTo(value) < 0) {
			value = maxValue;
		} else if(minValue.compareTo(value) > 0) {
			value = minValue;
		}
		setText(format.format(value.doubleValue()));
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}



	/*
	 * Helpers.
	 */

	public static interface Listener {
		void onValueChanged(double newValue);
	}

	/**
	 * An {@link InputFilter} that only allows numeric and decimal characters,
	 * as well as specific numbers of digits and decimals.
	 */
	private final static class DecimalFilter implements InputFilter {
		private final Pattern pattern;
		private String lastText;

		private DecimalFilter(int digits, int decimals) {
			// Accepts up to the given integer digits and decimals, an empty string, or a lone '.',
			// so partial input can be typed.
			pattern = Pattern.compile("[0-9]{0," + digits + "}+((\\.[0-9]{0," + decimals + "})?)||(\\.)?");
		}

		@Override
		public final CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd) {
			lastText =
					new StringBuilder(6).append(dest, 0, destStart).append(source, sourceStart, sourceEnd).append(dest, destEnd, dest.length()).toString();
			if(!pattern.matcher(lastText).matches()) {
				// Block a wrong character iff this character was just inserted.
				if(source.length() > 0) {
					return "";
				}
				return null;
			}
			return null;
		}
	}
}
