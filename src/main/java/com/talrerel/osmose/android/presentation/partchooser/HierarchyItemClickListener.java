/*
 * Pairs a click callback for hierarchy items with two view helpers. ButtonGroup keeps a
 * container's visibility in step with its buttons, animating it only when the last button hides or
 * the first one shows. SearchHintsBase takes its state from setup, builds its panel in onAttach,
 * and rebuilds the inputs in refreshHints whenever it opens. Edits flow straight from each
 * EditText into Search.saveValue, while the subclass decides which fields, labels and column
 * counts are used.
 */
package com.talrerel.osmose.android.presentation.partchooser;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.ViewComponent;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Field;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Search;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Told of a click on one item of a page hierarchy (a part of a clickable title). Also holds the
 * two view parts of the searchable screens: their row of navigation buttons and their search
 * panel.
 */
public interface HierarchyItemClickListener {

	void onItemClick( FragmentHierarchy.HierarchyItem item );

	/**
	 * The row of navigation buttons at the bottom of a screen: a button is shown or hidden on its
	 * own, and the row slides away when none is shown.
	 */
	final class ButtonGroup {
		public final View container;
		private final ViewUtils.AnimationType showType;
		private final ViewUtils.AnimationType hideType;
		private final Map<?, View> buttons;

		public ButtonGroup( View container, ViewUtils.AnimationType showType, ViewUtils.AnimationType hideType,
		                    Map<?, View> buttons ) {
			this.container = container;
			this.showType = showType;
			this.hideType = hideType;
			this.buttons = buttons;
		}

		public View getButton( Object id ) {
			return buttons.get( id );
		}

		public void setButtonVisible( Object id, boolean visible ) {
			// The id must be a key of the map. The row's overall visibility is then recomputed
			// from every button, not only the changed one.
			buttons.get( id ).setVisibility( visible ? View.VISIBLE : View.GONE );
			boolean anyVisible = false;
			for ( View button : buttons.values() ) {
				anyVisible |= button.getVisibility() == View.VISIBLE;
			}
			final boolean shown = container.getVisibility() == View.VISIBLE;
			// The container animates only when the overall state changes. Example: with two
			// buttons shown, hiding the first leaves one visible and nothing animates. Hiding the
			// second makes anyVisible false while the container is visible, so the hide animation
			// runs.
			if ( anyVisible != shown ) {
				final ViewUtils.AnimationBuilder animation =
						ViewUtils.AnimationBuilder.create( container, anyVisible ? showType : hideType );
				// Made visible before starting so a hide animation can be seen; goneWhenDone is
				// set only for a hide.
				container.setVisibility( View.VISIBLE );
				animation.goneWhenDone = !anyVisible;
				animation.start();
			}
		}
	}

	/**
	 * The search panel of a searchable screen, laid over its content: one row of inputs per field
	 * of the search (simple fields, or all of them once expanded when the search has advanced
	 * fields), and the buttons to search, reset and close. Typed values go straight into the
	 * search's fields; the subclass gives the texts and the number of inputs of each field.
	 */
	abstract class SearchHintsBase extends ViewComponent {
		public boolean expanded;
		public ViewGroup contentView;
		private Search search;
		private boolean compact;
		private boolean advanced;
		private Runnable onSearch;
		private Runnable onReset;
		private Runnable onClose;
		private LinearLayout fieldsView;

		/**
		 * Number of inputs for the field in the current mode. With one input, getHint labels it;
		 * with more, the first takes the primary label and the rest the secondary one.
		 */
		protected abstract int inputCount( Field field, boolean advanced );

		protected abstract String getTitle( Context context, Field field );

		protected abstract String getHint( Context context, Field field );

		protected abstract String getPrimaryLabel( Context context, Field field );

		protected abstract String getSecondaryLabel( Context context, Field field );

		protected abstract boolean isSimpleSearchEnabled();

		protected abstract int spanCount( Field field, boolean canExpand );

		protected abstract boolean hasAdvancedSearch();

		protected abstract List<? extends Field> advancedFields();

		protected abstract List<? extends Field> simpleFields();

		/**
		 * @param compact whether the panel takes the phone layout (one input per row)
		 * @param expanded whether the panel starts open
		 */
		public final void setup( Search search, Object host, boolean compact, boolean expanded,
		                         Runnable onSearch, Runnable onReset, Runnable onClose ) {
			// Only stores state; nothing is built until onAttach. The button callbacks read these
			// fields at click time, so setup must have run before any click.
			this.search = search;
			this.compact = compact;
			this.expanded = expanded;
			this.onSearch = onSearch;
			this.onReset = onReset;
			this.onClose = onClose;
		}

		@Override
		public void onAttach( View view, Bundle bundle ) {
			// Builds a scroll view holding the field rows above a row of search, reset and close
			// buttons. The host view must be a ViewGroup.
			final Context context = view.getContext();
			final ScrollView scroll = new ScrollView( context );
			scroll.setBackgroundColor( 0xFFFFFFFF );
			final LinearLayout panel = new LinearLayout( context );
			panel.setOrientation( LinearLayout.VERTICAL );
			fieldsView = new LinearLayout( context );
			fieldsView.setOrientation( LinearLayout.VERTICAL );
			panel.addView( fieldsView );
			final LinearLayout actions = new LinearLayout( context );
			actions.addView( button( context, R.string.search, () -> onSearch.run() ) );
			actions.addView( button( context, R.string.reset, () -> onReset.run() ) );
			actions.addView( button( context, R.string.close, () -> onClose.run() ) );
			panel.addView( actions );
			scroll.addView( panel );
			contentView = scroll;
			( (ViewGroup) view ).addView( contentView, new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
			// Applies the stored expanded flag without animation, so the panel starts already open
			// or hidden.
			setExpanded( expanded, ViewUtils.AnimationMode.INSTANT );
		}

		@Override
		public void onDetach() {
			( (ViewGroup) contentView.getParent() ).removeView( contentView );
			contentView = null;
			fieldsView = null;
		}

		private static Button button( Context context, int text, Runnable action ) {
			final Button button = new Button( context );
			button.setText( text );
			button.setOnClickListener( clicked -> action.run() );
			return button;
		}

		public final void setExpanded( boolean expanded ) {
			setExpanded( expanded, ViewUtils.AnimationMode.ANIMATE );
		}

		public final void setExpanded( boolean expanded, ViewUtils.AnimationMode mode ) {
			// The flag is kept even when not attached, so the next onAttach applies it.
			this.expanded = expanded;
			if ( attached ) {
				if ( expanded ) {
					// Opening rebuilds the inputs, since the expanded state can switch between
					// simple and advanced fields.
					refreshHints();
				}
				final ViewUtils.AnimationBuilder animation = ViewUtils.AnimationBuilder.create(
						contentView, expanded ? ViewUtils.AnimationType.ALPHA_IN : ViewUtils.AnimationType.ALPHA_OUT );
				animation.setMode( mode );
				contentView.setVisibility( View.VISIBLE );
				animation.goneWhenDone = !expanded;
				animation.start();
			}
		}

		/** Whether the panel is open on a search that has values. */
		public final boolean isSearchOpen() {
			return expanded && search != null && search.isActivated();
		}

		/** Builds the inputs again from the fields of the search and their values. */
		public final void refreshHints() {
			if ( !attached ) {
				return;
			}
			fieldsView.removeAllViews();
			// Advanced fields show when the search has them and either simple search is off or the
			// panel is open on a wide layout. Example: with simple search on and the panel
			// expanded, a compact layout gives the simple fields, while a wide one gives the
			// advanced fields.
			advanced = hasAdvancedSearch() && ( !isSimpleSearchEnabled() || expanded && !compact );
			final List<? extends Field> fields = advanced ? advancedFields() : simpleFields();
			for ( final Field<?> field : fields ) {
				final TextView title = new TextView( context );
				title.setText( getTitle( context, field ) );
				fieldsView.addView( title );
				final GridLayout row = new GridLayout( context );
				row.setColumnCount( compact ? 1 : spanCount( field, advanced ) );
				final boolean minMax = field.searchType == FieldSearchType.MINMAX;
				// A MINMAX field holds two values, min then max; any other field holds one. A text
				// value is preferred, and otherwise the numeric one is shown as plain text.
				final String[] values = minMax
						? new String[] { field.textMinValue.or( text( field.numericMinValue ) ),
						                 field.textMaxValue.or( text( field.numericMaxValue ) ) }
						: new String[] { field.textMainValue.or( text( field.numericMainValue ) ) };
				final int inputs = inputCount( field, advanced );
				for ( int index = 0; index < inputs; index++ ) {
					// Inputs beyond the value slots share the last slot. Example: a non-MINMAX
					// field with two inputs writes both into slot 0, and a MINMAX field with one
					// input edits only the min.
					final int slot = Math.min( index, values.length - 1 );
					final String hint = inputs == 1 ? getHint( context, field )
							: index == 0 ? getPrimaryLabel( context, field ) : getSecondaryLabel( context, field );
					row.addView( input( hint, values[slot], field.type == FieldType.NUMERIC, value -> {
						// The whole array is saved on each edit, so changing the max keeps the min
						// typed before it.
						values[slot] = value;
						search.saveValue( field, values );
					} ) );
				}
				fieldsView.addView( row );
			}
		}

		private static String text( Optional<BigDecimal> value ) {
			// toPlainString avoids exponent form, so 1E+3 shows as 1000; an absent value gives an
			// empty input.
			return value.isPresent() ? value.get().toPlainString() : "";
		}

		private EditText input( String hint, String value, boolean numeric,
		                        com.talrerel.osmose.core.function.Consumer<String> onChange ) {
			final EditText input = new EditText( context );
			input.setHint( hint );
			input.setText( value );
			if ( numeric ) {
				// Numeric fields get a number keyboard that allows a decimal point.
				input.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
			}
			// The watcher is added after setText, so filling in the stored value does not save it
			// back. Every later change, including a clear, reports the full text.
			input.addTextChangedListener( new TextWatcher() {
				@Override
				public void beforeTextChanged( CharSequence text, int start, int count, int after ) {
				}

				@Override
				public void onTextChanged( CharSequence text, int start, int before, int count ) {
				}

				@Override
				public void afterTextChanged( Editable text ) {
					onChange.accept( text.toString() );
				}
			} );
			return input;
		}
	}
}
