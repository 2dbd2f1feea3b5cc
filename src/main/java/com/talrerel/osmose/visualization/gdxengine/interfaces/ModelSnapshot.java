package com.talrerel.osmose.visualization.gdxengine.interfaces;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector3;

/**
 * The Class Model Snapshot holds the bounds, center, radius and image of a model.
 */
public final class ModelSnapshot
{

	/** The minimum and maximum bounds. */
	public Vector3 min, max;

	/** The center. */
	public Vector3 center;
	
	/** The radius. */
	public float radius;

	/** The image of object. */
	public Pixmap image;

	/**
	 * Instantiates a new model snapshot.
	 *
	 * @param origin the origin
	 */
	public ModelSnapshot(ModelSnapshot origin)
	{
		// Bounds and center are copied, so changing the copy does not change the origin; the image
		// is shared, not duplicated.
		this.min = origin.min.cpy();
		this.max = origin.max.cpy();
		this.center = origin.center.cpy();
		this.radius = origin.radius;
		this.image = origin.image;
	}

	/**
	 * Instantiates a new model snapshot.
	 */
	public ModelSnapshot()
	{
		// Each vector is a fresh copy of zero, so writing into one snapshot never touches the
		// shared Vector3.Zero constant.
		this.min = Vector3.Zero.cpy();
		this.max = Vector3.Zero.cpy();
		this.center = Vector3.Zero.cpy();
	}
}
