/*
 * A scene node built from a list of renderable parts, passing visibility, transforms, bounds
 * queries, picking and the enabled state on to each part. updateTransform copies the node's matrix
 * into every part's model instance, so the parts move with the node. The lifecycle code stores
 * ObjectState codes: setMode writes one, and releaseResources marks the group DISPOSED while
 * detaching its parts. destroy releases the parts first, then unregisters the group.
 */
package com.talrerel.osmose.visualization.gdxengine.body;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.input2.CameraHolder;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.helpers.Visitor;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.renderable.SceneRenderable;

import java.util.Iterator;
import java.util.Map;

public abstract class SceneGroup extends SceneNode {
	/**
	 * Holds one of the ObjectState int codes; isAnimating is true only for ACTIVE.
	 */
	private int state;
	/**
	 * A single scratch box that both getMinBounds and getMaxBounds reset and return, so each call
	 * overwrites the result a caller got from the previous one.
	 */
	private final com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox bounds = new com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox();

	protected final Array<SceneRenderable> parts = new Array();
	public boolean castsShadow = true;
	public boolean selectable = true;

	@Override
	public void activate() {
		// Parts are shown before the superclass activation runs.
		Iterator renderableIter = this.parts.iterator();
		while (renderableIter.hasNext()) {
			SceneRenderable renderable = (SceneRenderable) renderableIter.next();
			renderable.visible = true;
		}
		super.activate();
	}

	@Override
	public void deactivate() {
		Iterator renderableIter = this.parts.iterator();
		while (renderableIter.hasNext()) {
			SceneRenderable renderable = (SceneRenderable) renderableIter.next();
			renderable.visible = false;
		}
		super.deactivate();
	}

	public final void addChild(SceneRenderable renderable) {
		this.parts.add(renderable);
	}

	/**
	 * Detaches the part from its scene, removes it by identity rather than equals, and drops it
	 * from the renderer.
	 */
	public void removeChild(SceneRenderable renderable) {
		renderable.setScene(null);
		this.parts.removeValue(renderable, true);
		SceneRenderer.remove(renderable);
	}

	@Override
	public void setRenderer(CameraHolder cam) {
		super.setRenderer(cam);
	}

	@Override
	protected final void updateTransform() {
		super.updateTransform();
		// The SceneObject constructor calls this override before SceneGroup's field initializers
		// run, so parts is still null on that first call.
		if (this.parts != null) {
			Iterator renderableIter = this.parts.iterator();
			while (renderableIter.hasNext()) {
				SceneRenderable renderable = (SceneRenderable) renderableIter.next();
				if (renderable.getModelInstance() != null)
					renderable.getModelInstance().transform.set(getTransform());
			}
		}
	}

	@Override
	public final void setMode(int mode) {
		this.state = mode;
	}

	@Override
	public final boolean isAnimating() {
		return this.state == ObjectState.ACTIVE;
	}

	@Override
	public com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox getMinBounds() {
		// An empty group gives null. Parts with no box or no volume are skipped, so if every part
		// lacks volume the caller gets the freshly reset box.
		if (this.parts.size > 0) {
			this.bounds.reset();
			Iterator renderableIter = this.parts.iterator();
			while (renderableIter.hasNext()) {
				SceneRenderable renderable = (SceneRenderable) renderableIter.next();
				com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox partBounds = renderable.getBounds();
				if ((partBounds == null) || (!partBounds.hasVolume()))
					continue;
				this.bounds.union(partBounds);
			}
			return this.bounds;
		}
		return null;
	}

	@Override
	public com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox getMaxBounds() {
		if (this.parts.size > 0) {
			this.bounds.reset();
			Iterator renderableIter = this.parts.iterator();
			while (renderableIter.hasNext()) {
				SceneRenderable renderable = (SceneRenderable) renderableIter.next();
				com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox partBounds = renderable.getMaxBounds();
				if ((partBounds == null) || (!partBounds.hasVolume()))
					continue;
				this.bounds.union(partBounds);
			}
			return this.bounds;
		}
		return null;
	}

	@Override
	public com.talrerel.osmose.visualization.gdxengine.bounds.ConvexHull getSelectionBounds() {
		// Unlike the box methods, this builds a new hull on each call.
		if (this.parts.size > 0) {
			com.talrerel.osmose.visualization.gdxengine.bounds.ConvexHull cvxBounds = new com.talrerel.osmose.visualization.gdxengine.bounds.ConvexHull();
			Iterator renderableIter = this.parts.iterator();
			while (renderableIter.hasNext()) {
				SceneRenderable renderable = (SceneRenderable) renderableIter.next();
				com.talrerel.osmose.visualization.gdxengine.bounds.ConvexHull partBounds = renderable.getSelectionBounds();
				if ((partBounds == null) || (!partBounds.hasVolume()))
					continue;
				cvxBounds.merge(partBounds);
			}
			return cvxBounds;
		}
		return null;
	}

	@Override
	public float pickDistance(Ray ray) {
		// An inactive group reports a miss. Otherwise it returns the first part hit in list order,
		// which need not be the closest.
		if (!isActive()) return -1.0F;
		Iterator renderableIter = this.parts.iterator();
		while (renderableIter.hasNext()) {
			SceneRenderable renderable = (SceneRenderable) renderableIter.next();
			float d = renderable.getRayDistance(ray);
			if (d >= 0.0F)
				return d;
		}
		return -1.0F;
	}

	@Override
	public final float pickPoint(Ray ray, Vector3 result) {
		Vector3 hit = new Vector3();
		float dist = (1.0F / 0.0F);
		Iterator renderableIter = this.parts.iterator();
		while (renderableIter.hasNext()) {
			SceneRenderable renderable = (SceneRenderable) renderableIter.next();
			float d = renderable.getHitDistance(ray, hit);
			if ((d >= 0.0F) && (d < dist)) {
				result.set(hit);
				dist = d;
			}
		}
		if (Float.isInfinite(dist))
			return -1.0F;
		return dist;
	}

	@Override
	public final boolean containsScreenPoint(Vector2 screenCoords) {
		Iterator renderableIter = this.parts.iterator();
		while (renderableIter.hasNext()) {
			SceneRenderable renderable = (SceneRenderable) renderableIter.next();
			// Only visible parts can claim the point.
			if (renderable.visible && renderable.containsPoint(screenCoords))
				return true;
		}
		return false;
	}

	@Override
	public void releaseResources() {
		this.state = ObjectState.DISPOSED;
		// removeChild shrinks parts, so the loop keeps taking index 0 until the array is empty,
		// and it stops early if it meets a null slot.
		while (this.parts.size > 0) {
			SceneRenderable renderable = this.parts.get(0);
			if (renderable == null) {
				break;
			}
			removeChild(renderable);
		}
	}

	@Override
	public void destroy() {
		releaseResources();
		unregister();
		unregisterBody();
	}

	@Override
	public boolean accepts(LoadedModel modelState) {
		// True only if every part overlaps the model state; an empty group returns true.
		boolean applied = true;
		Iterator renderableIter = this.parts.iterator();
		while (renderableIter.hasNext()) {
			SceneRenderable renderable = (SceneRenderable) renderableIter.next();
			applied &= renderable.overlaps(modelState);
		}
		return applied;
	}

	@Override
	public boolean isReady() {
		// True only if every part is visible in the view; an empty group returns true.
		boolean vis = true;
		Iterator renderableIter = this.parts.iterator();
		while (renderableIter.hasNext()) {
			SceneRenderable renderable = (SceneRenderable) renderableIter.next();
			vis &= renderable.isVisibleInView();
		}
		return vis;
	}

	public void refreshParts() {
		Iterator renderableIter = this.parts.iterator();
		while (renderableIter.hasNext()) {
			SceneRenderable renderable = (SceneRenderable) renderableIter.next();
			renderable.select();
		}
	}

	@Override
	public void apply(Visitor visitor) {
	}

	@Override
	public final void setEnabled(boolean state) {
		// Toggles whether the parts can be picked, not whether they are visible.
		Iterator renderableIter = this.parts.iterator();
		while (renderableIter.hasNext()) {
			SceneRenderable renderable = (SceneRenderable) renderableIter.next();
			renderable.pickable = state;
		}
	}

	@Override
	public final com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox getBoundingBox() {
		return null;
	}

	@Override
	public final Map<FurnitureNode, com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox> getSubObjects() {
		return null;
	}

	@Override
	public final Vector3 getOrientedOffset(Model3D.Orientation orientation) {
		Vector3 offset = new Vector3();
		Iterator renderableIter = this.parts.iterator();
		while (renderableIter.hasNext()) {
			SceneRenderable renderable = (SceneRenderable) renderableIter.next();
			offset.add(renderable.getOrientedPosition(orientation));
		}
		return offset;
	}
}
