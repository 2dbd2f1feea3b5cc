package com.talrerel.osmose.android.util.recycler.expandable;

import android.view.View;

import com.talrerel.osmose.android.util.ViewUtils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Basic {@link FlexibleViewHolder} for an item view that can expand
 * and collapse.
 */
public abstract class ItemViewHolder extends FlexibleViewHolder {
	/**
	 * Layout that will be expanded and collapsed.
	 */
	protected View expandableView;
	/**
	 * Starts expanded, so the first collapse call animates and a first expand call does nothing.
	 */
	private boolean expanded = true;

	public ItemViewHolder(View view, FlexibleAdapter adapter) {
		super(view, adapter);
	}

	public ItemViewHolder(View view, FlexibleAdapter adapter, boolean selectOnClick) {
		super(view, adapter, selectOnClick);
	}

	public final void expand(ViewUtils.AnimationMode animationMode) {
		// Does nothing when already expanded or when no expandable view is set, so repeated calls
		// never restart the animation.
		if(!expanded && expandableView != null) {
			ViewUtils.AnimationBuilder animation =
					ViewUtils.AnimationBuilder.create(expandableView, ViewUtils.AnimationType.EXPAND_HEIGHT);
			animation.mode = animationMode;
			animation.start();
			expanded = true;
		}
	}

	public final void collapse(ViewUtils.AnimationMode animationMode) {
		if(expanded && expandableView != null) {
			ViewUtils.AnimationBuilder animation =
					ViewUtils.AnimationBuilder.create(expandableView, ViewUtils.AnimationType.COLLAPSE_HEIGHT);
			animation.mode = animationMode;
			animation.start();
			expanded = false;
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if(expandableView != null) {
			// With the default shouldExpandAt, every click collapses the item.
			if(shouldExpandAt(getAdapterPosition())) {
				expand(ViewUtils.AnimationMode.ANIMATE);
			} else {
				collapse(ViewUtils.AnimationMode.ANIMATE);
			}
		}
	}

	/**
	 * Determines whether the item should expand or collapse at the given adapter
	 * position in a call to {@link #onClick(View)}.
	 *
	 * @param adapterPosition the adapter position of the item
	 *
	 * @return whether the item should be expanded or collapsed
	 */
	public boolean shouldExpandAt(int adapterPosition) {
		return false;
	}
}
