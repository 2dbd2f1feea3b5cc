/*
 * Unchecked rendering error that passes only a message up to libGDX's GdxRuntimeException.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers;

import com.badlogic.gdx.utils.GdxRuntimeException;

public final class RenderException extends GdxRuntimeException {
	//==========================================================================
	public RenderException(final String errorMessage) {
		super(errorMessage);
	}

	//--------------------------------------------------------------------------
}
