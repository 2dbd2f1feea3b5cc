package com.talrerel.osmose.visualization.gdxengine.interfaces;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

/**
 * The ModelView holds a positioned image of a model.
 */
public final class ModelView
{
	
	/** The position of ModelView. */
	public Vector3 position = new Vector3();
	
	/** The rotation. */
	public Quaternion rotation = new Quaternion();

	/** The width. */
	public float width;

	/** The height. */
	public float height;

	/** The image. */
	public Pixmap image;
}
