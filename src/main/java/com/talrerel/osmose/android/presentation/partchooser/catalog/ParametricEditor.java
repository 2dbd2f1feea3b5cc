/*
 * Contract for editing parametric furniture values: the editor exposes a serializable
 * ParametricState and applies or resets its filter for a navigation request. The state keeps
 * entered dimensions and counts in enum-keyed maps, where a missing key means no value. The
 * setters take an Optional and remove the key when it is absent. isComplete uses the parametric
 * type to decide which counts are needed besides depth, height and width.
 */
package com.talrerel.osmose.android.presentation.partchooser.catalog;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.core.model.enums.furniture.ParametricType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;

public interface ParametricEditor {

	ParametricState getParametricState();

	void applyFilter( NavigationRequest request );

	void resetFilter( NavigationRequest request );

	final class ParametricState implements Serializable {

		/**
		 * Both maps are sized for one entry per enum constant: three dimensions and two counts.
		 */
		public final HashMap<Dimension, BigDecimal> dimensions = Maps.newHashMapWithExpectedSize( Dimension.values().length );
		public final HashMap<ParametricCount, Integer> counts = Maps.newHashMapWithExpectedSize( ParametricCount.values().length );

		public Optional<ParametricType> parametricType = Optional.absent();
		public boolean modified;

		public Optional<BigDecimal> getDimensionValue( Dimension dimension ) {
			return Optional.fromNullable( dimensions.get( dimension ) );
		}

		public Optional<Integer> getCountValue( ParametricCount parametricCount ) {
			return Optional.fromNullable( counts.get( parametricCount ) );
		}

		/**
		 * An absent Optional clears the entry, so getDimensionValue then returns absent again;
		 * setCountValue works the same way for counts.
		 */
		public void setDimensionValue( Dimension dimension, Optional<BigDecimal> bigDecimalOptional ) {
			if ( bigDecimalOptional.isPresent() ) {
				dimensions.put( dimension, bigDecimalOptional.get() );
			}
			else {
				dimensions.remove( dimension );
			}
		}

		public void setCountValue( ParametricCount parametricCount, Optional<Integer> integerValue ) {
			if ( integerValue.isPresent() ) {
				counts.put( parametricCount, integerValue.get() );
			}
			else {
				counts.remove( parametricCount );
			}
		}

		/**
		 * Returns the requested dimensions that have no stored value; duplicates collapse in the
		 * set, and no arguments give an empty set.
		 */
		public Set<Dimension> missingDimensions( Dimension... requiredDimensions ) {
			final Set<Dimension> missingDimensions = Sets.newHashSet();
			for ( final Dimension requiredDimension : requiredDimensions ) {
				if ( !dimensions.containsKey( requiredDimension ) ) {
					missingDimensions.add( requiredDimension );
				}
			}
			return missingDimensions;
		}

		public Set<ParametricCount> missingCounts( ParametricCount... requiredCounts ) {
			final Set<ParametricCount> missingCounts = Sets.newHashSet();
			for ( final ParametricCount requiredCount : requiredCounts ) {
				if ( !counts.containsKey( requiredCount ) ) {
					missingCounts.add( requiredCount );
				}
			}
			return missingCounts;
		}

		/**
		 * Needs a type, all three dimensions and the counts that type requires. For example,
		 * OPTIMUM_CLASSIC with depth, height, width and ITEM_COUNT is complete, while
		 * OPTIMUM_OPTISSIME also needs ITEM_WIDTH. No type returns false, and any other type
		 * throws IllegalArgumentException.
		 */
		public boolean isComplete() {
			if ( !parametricType.isPresent() ) {
				return false;
			}
			final Dimension[] requiredDimensions = { Dimension.DEPTH, Dimension.HEIGHT, Dimension.WIDTH };
			final ParametricCount[] requiredCounts;
			switch ( parametricType.get() ) {
				case OPTIMUM_CLASSIC:
					requiredCounts = new ParametricCount[] { ParametricCount.ITEM_COUNT };
					break;
				case OPTIMUM_OPTISSIME:
					requiredCounts = new ParametricCount[] { ParametricCount.ITEM_COUNT, ParametricCount.ITEM_WIDTH };
					break;
				default:
					throw new IllegalArgumentException( "Unsupported parametric type : " + parametricType.get() );
			}

			// Counts are checked only once every dimension is present.
			boolean complete = missingDimensions( requiredDimensions ).isEmpty();
			if ( complete ) {
				complete = missingCounts( requiredCounts ).isEmpty();
			}
			return complete;

		}

		public enum Dimension {
			DEPTH,
			HEIGHT,
			WIDTH
		}

		public enum ParametricCount {
			ITEM_COUNT,
			ITEM_WIDTH;
		}
	}
}
