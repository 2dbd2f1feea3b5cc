package com.talrerel.osmose.core.app.state;

import com.talrerel.osmose.core.listener.VisibilityListener;

public final class PartVisibility
{
	/**
	 * Listeners notified of visibility changes
	 */
	public ListenerRegistry parts;

	/**
	 * Current visibility
	 */
	public Visibility visibility = Visibility.DISPLAYED;

	public enum Visibility
	{
		/**
		 * Hidden
		 */
		HIDDEN,
		/**
		 * Displayed
		 */
		DISPLAYED,
		/**
		 * Forced to be displayed
		 */
		FORCE_DISPLAYED
	}

	/**
	 * Hides everything.
	 */
	public final void hide()
	{
		// Only do things if we need to
		if ( this.visibility.equals( PartVisibility.Visibility.DISPLAYED ) )
		{
			// Only a DISPLAYED state is hidden; a FORCE_DISPLAYED or already HIDDEN state is left
			// as is.
			this.hideParts();

			// Update the visibility status
			this.visibility = PartVisibility.Visibility.HIDDEN;
		}
	}

	/**
	 * Resets every registered listener.
	 */
	public final void hideParts()
	{
		// With no registry set, hiding only changes the stored status.
		if ( this.parts != null )
		{
			for ( final VisibilityListener shape : this.parts.viewListeners )
			{
				// Each listener is reset, which is what hiding means here.
				shape.reset();
			}
		}
	}

	/**
	 * Enables or disables every registered listener without touching the stored visibility.
	 */
	public final void setPartsEnabled( final boolean enabled )
	{
		if ( this.parts != null )
		{
			for ( final VisibilityListener shape : this.parts.viewListeners )
			{
				shape.setEnabled( enabled );
			}
		}
	}
}
