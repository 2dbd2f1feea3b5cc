/*
 * Base class for scene objects that hold a position, a rotation and a scale, and rebuild a Matrix4
 * from them after each change. Constructing any subclass registers the object in ObjectRegistry
 * and builds its initial transform, and unregister removes it from the registry. The translate and
 * rotate helpers update these fields, rebuild the matrix, and then call onTransformChanged with a
 * flag saying whether the rotation changed. setScale rebuilds the matrix without that callback.
 * Subclasses provide bounds, picking and teardown.
 */
package com.talrerel.osmose.visualization.gdxengine.body;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;

import java.util.Map;

public abstract class SceneObject {
	public boolean highlighted;
	protected final Matrix4 transform = new Matrix4();
	public final Vector3 position = new Vector3(0.0F, 0.0F, 0.0F);
	/**
	 * A scratch vector that getTranslation fills and returns, so each call overwrites the earlier
	 * result.
	 */
	private final Vector3 translation = new Vector3(0.0F, 0.0F, 0.0F);
	final Vector3 scale = new Vector3(1.0F, 1.0F, 1.0F);
	public final Quaternion rotation = new Quaternion();
	protected final Vector3 pivot = new Vector3();
	public final Vector3 offset = new Vector3();
	public boolean visible = true;
	public String name = "noName";

	/**
	 * updateTransform can be overridden, and it runs here before the subclass's field
	 * initializers, so an override sees its own fields still unset.
	 */
	public SceneObject() {
		ObjectRegistry.register(this);
		updateTransform();
	}

	/**
	 * Keeps the text after the last slash; for example, "models/chair" gives "chair". A path with
	 * no slash is kept whole.
	 */
	public final void setNameFromPath(String path) {
		String[] parts = path.split("/");
		name = parts[parts.length - 1];
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
		unregister();
	}

	public abstract com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox getMinBounds();

	public abstract com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox getMaxBounds();

	public abstract com.talrerel.osmose.visualization.gdxengine.bounds.ConvexHull getSelectionBounds();

	public abstract float pickDistance(Ray ray);

	public abstract float pickPoint(Ray ray, Vector3 result);

	public void setRenderer(com.talrerel.osmose.visualization.gdxengine.input2.CameraHolder cam) {
	}

	public abstract void onTransformChanged(boolean rotationChanged, boolean forced);

	public boolean isPickable() {
		return false;
	}

	public abstract boolean containsScreenPoint(Vector2 screenPos);

	/**
	 * With add true the vector shifts the position; with add false it replaces the position.
	 */
	public final void translate(Vector3 vector, boolean add) {
		if (add) {
			this.position.add(vector);
		} else {
			this.position.set(vector);
		}
		updateTransform();
		onTransformChanged(false, false);
	}

	public final Vector3 getTranslation() {
		return this.transform.getTranslation(this.translation);
	}

	/**
	 * With add true the new axis-angle turn is multiplied onto the right of the current rotation;
	 * with add false it replaces the rotation.
	 */
	public final void rotateAxis(Vector3 vector, float angleRad, boolean add) {
		if (add) {
			this.rotation.mul(new Quaternion(vector, angleRad));
		} else {
			this.rotation.set(vector, angleRad);
		}
		updateTransform();
		onTransformChanged(true, false);
	}

	public final void rotateFromVectors(Vector3 v1, Vector3 v2) {
		// Sets the rotation that turns v1 onto v2, replacing any earlier rotation.
		this.rotation.setFromCross(v1, v2);
		updateTransform();
		onTransformChanged(true, false);
	}

	public final void rotate(Quaternion rotation, boolean add) {
		if (add)
			this.rotation.mul(rotation);
		else {
			this.rotation.set(rotation);
		}
		updateTransform();
		onTransformChanged(true, false);
	}

	public final void rotateAround(Vector3 axis, float angleRad, Vector3 pivot) {
		// Rotates the offset from the pivot and re-adds the pivot. For example, position (1,0,0)
		// around pivot (0,0,0) with a quarter turn about +Y ends at (0,0,-1). The rotation is
		// multiplied in on the left so the orbit turn applies in world space.
		Vector3 local = new Vector3(this.position).sub(pivot);
		Quaternion quat = new Quaternion(axis, angleRad);
		local.mul(quat);
		Vector3 rotated = pivot.cpy().add(local);

		this.rotation.mulLeft(quat);
		// Adding (rotated minus position) sets the position to the rotated point.
		this.position.add(rotated.sub(this.position));
		updateTransform();
		onTransformChanged(true, false);
	}

	public final void rotateAround(Quaternion quat, Vector3 pivot) {
		Vector3 local = new Vector3(this.position).sub(pivot);
		local.mul(quat);
		Vector3 rotated = pivot.cpy().add(local);
		this.rotation.mulLeft(quat);
		this.position.add(rotated.sub(this.position));
		updateTransform();
		onTransformChanged(true, false);
	}

	public final Quaternion getRotation() {
		Quaternion quat = new Quaternion();
		// Reads the rotation back out of the matrix with the axes normalized, so a non-unit scale
		// does not distort it.
		return this.transform.getRotation(quat, true).nor();
	}

	public final void setScale(Vector3 scale) {
		this.scale.set(scale);
		updateTransform();
	}

	public final Matrix4 getTransform() {
		// Returns the live matrix, and the next rebuild overwrites any direct edits to it.
		return this.transform;
	}

	protected void updateTransform() {
		// The matrix is rebuilt from identity as translate, then rotate, then scale, so scaling
		// happens in the object's local axes.
		this.transform.idt();
		this.transform.translate(this.position);
		this.transform.rotate(this.rotation);
		this.transform.scale(this.scale.x, this.scale.y, this.scale.z);
	}

	public final void setPivot(Vector3 pivot) {
		this.pivot.set(pivot);
	}

	// Position plus the offset rotated by the object's rotation
	public final Vector3 getWorldPosition() {
		// For example, offset (0,0,1) under a half turn about Y becomes (0,0,-1) before it is
		// added to the position.
		Vector3 delta = new Vector3(this.offset);
		delta.mul(this.rotation);
		Vector3 world = new Vector3(this.position).add(delta);

		return world;
	}

	public abstract Map<FurnitureNode, OrientedBox> getSubObjects();

	public final void unregister() {
		ObjectRegistry.getInstance().objects.remove(this);
		Gdx.app.debug("Obj Ref count -", String.valueOf(ObjectRegistry.getInstance().objects.size()));
	}

	public abstract void destroy();

	public abstract com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox getBoundingBox();

	// Integer-backed object states
	public static final class ObjectState {
		public static final int ACTIVE = 1;
		public static final int PAUSED = 2;
		public static final int DISPOSED = 3;
		private static final int[] ALL = {ACTIVE, PAUSED, DISPOSED};

		public static int[] values() {
			// Returns a copy, so callers cannot change the shared array.
			return ALL.clone();
		}

		protected ObjectState() {
		}
	}
}
