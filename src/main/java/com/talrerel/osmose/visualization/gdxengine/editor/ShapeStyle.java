/*
 * Base for a shape drawing style: subclasses supply the shape type, sizes and colours, and this
 * class reads them once while it is constructed. Because the field initializers call the abstract
 * methods during superclass construction, an override runs before the subclass's own fields are
 * set, so it should return values that do not depend on them.
 */
package com.talrerel.osmose.visualization.gdxengine.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Disposable;

public abstract class ShapeStyle implements Disposable {
	/**
	 * Sizes are turned into pixels by screen density, e.g. width 2 at density 1.5 gives 3.
	 */
	final float scaledLineWidth = this.lineWidth() * Gdx.graphics.getDensity();
	final float scaledPointRadius = this.pointRadius() * Gdx.graphics.getDensity();

	final Color fill = this.fillColor();
	final Color line = this.lineColor();
	final Color highlight = this.highlightColor();

	/**
	 * Disposed with the style when it has been set; dispose skips it while it is null.
	 */
	ShapeRenderer renderer;

	/**
	 * @return type of shape.
	 */
	protected abstract ShapeType shapeType();

	/**
	 * @return line width.
	 */
	protected abstract float lineWidth();

	/**
	 * @return point radius.
	 */
	protected abstract float pointRadius();

	/**
	 * @return fill color.
	 */
	protected abstract Color fillColor();

	/**
	 * @return border color.
	 */
	protected abstract Color lineColor();

	/**
	 * @return selection color.
	 */
	protected abstract Color highlightColor();

	@Override
	public void dispose() {
		if (renderer != null) renderer.dispose();
	}

	public enum ShapeType {
		FILLED_SHAPE, LINES;
	}
}
