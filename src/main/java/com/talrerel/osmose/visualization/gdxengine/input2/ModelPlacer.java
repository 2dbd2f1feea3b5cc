package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.osmose.visualization.gdxengine.bounds.CollisionResolver;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraInputHandler;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.loader.error.FurnitureNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.DimensionLabels;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.LineBox;
import com.talrerel.osmose.visualization.gdxengine.poi.RenderableBase;
import com.talrerel.osmose.visualization.gdxengine.poi.SelectionZone;

import com.talrerel.osmose.visualization.gdxengine.body.NodeGroup;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.reactive.BehaviorSubject;

import java.util.HashMap;
import java.util.Map;

/**
 * Places items in the scene, avoiding collisions between them.
 */
public final class ModelPlacer implements Disposable, SelectionListener {
	public interface LayoutListener {
		/**
		 * Invoked when the layout of the space is changed.
		 */
		void onLayoutChanged();

		/**
		 * Invoked when the layout of the space is reset.
		 */
		void onLayoutReset();
	}

	/** Ghost item highlight color. */
	private static final Color ghostColor = new Color(1, 1, 1, 0.4f);
	/** Error color. */
	private static final Color errorColor = new Color(1, 0.2f, 0.1f, 1.0f);
	public final CollisionResolver sceneGraph;
	public final Array<FurnitureNode> items = new Array<>();
	final Array<SceneNode> entities = new Array<>();
	/** Selection zone over the placed items. */
	public final SelectionZone tracker;
	public BehaviorSubject<ModelUpdate> updates = new BehaviorSubject<>();
	public SelectedModels group;
	public SelectionController stackManager;
	public PoiSelector renderer;
	public ShowOnTapListener helper;
	/**
	 * Container used to display highlight information for dimension labelling.
	 */
	public DimensionLabels session;
	public boolean frozen;
	/**
	 * The highlighted item being placed.
	 * May be null
	 */
	public FurnitureNode floatingItem;
	/** Listener to be invoked when the layout of the scene is changed. */
	public LayoutListener listener;

	/** Bounds of the items in the selected group. */
	public OrientedBox allBounds;
	public final CameraInputHandler context;
	final ItemInputHandler index;
	/** The length and width dimensions of a snap indicator. */
	private final Vector2 footprint = new Vector2();

	/**
	 * Wires the selection, tap and collision helpers; session, group and listener stay null until
	 * assigned, and methods that use them assume they were set first.
	 */
	public ModelPlacer(final CameraInputHandler context) {
		this.context = context;
		this.renderer = new PoiSelector();
		this.stackManager = new SelectionController();
		this.helper = new ShowOnTapListener();
		this.sceneGraph = new CollisionResolver();
		index = new ItemInputHandler();
		tracker = new SelectionZone(items);
	}

	/**
	 * Publishes one transform per item keyed by furniture id, stamped -1, then notifies the
	 * listener. An empty array publishes nothing but still reports a layout change, so listener
	 * must not be null.
	 */
	public final void refreshModels(final Array<FurnitureNode> models) {
		final HashMap<Long, Model3D.Transform> map = new HashMap<>();
		if (models.size > 0) {
			for (FurnitureNode model : models) {
				map.put(
					model.getFurnitureId(),
					new Model3D.Transform(model.position, model.rotation)
				);
			}
			updates.setValue(new ModelUpdate(map, -1L));
		}
		listener.onLayoutChanged();
	}

	public final void setFootprint(final Vector2 footprint) {
		this.footprint.set(footprint);
	}

	/**
	 * Recenters an item in a single item case only.
	 */
	public final void recenter() {
		// Only a lone, already placed item is reset to the origin with identity rotation; with two
		// or more items, or while a ghost is floating, nothing happens.
		if (items.size == 1 && !hasFloatingItem()) {
			final FurnitureNode model = items.first();
			model.translate(Vector3.Zero, false);
			model.rotate(new Quaternion(), false);
			refreshModels(items);
			listener.onLayoutReset();

			// If we're already in the dimensions workflow, activate dimension labeling for the newly select model:
			if (hasActiveSession() && session.isActive()) {
				closeSession();
				createSession();
				session.setItem(model);
				session.update();
			}
		}
	}

	public final void pauseEntities() {
		for (SceneNode n3D : entities) {
			n3D.deactivate();
		}
	}

	public final void resumeEntities() {
		for (SceneNode n3D : entities) {
			n3D.activate();
		}
	}

	/**
	 * Returns true once any anchor node accepts the item; after that every further anchor is
	 * counted without asking it. Non-anchor nodes, and all nodes when item is null, only get
	 * isReady called.
	 */
	public final boolean checkPlacement(final LoadedModel item) {
		boolean can = false;
		for (SceneNode n3D : entities) {
			if (item != null && n3D instanceof RenderableBase) {
				if (!can && !n3D.accepts(item)) {
					continue;
				}
				can = true;
			} else {
				n3D.isReady();
			}
		}
		return can;
	}

	public final FurnitureNode findItem(final long id) {
		// An id of -1 means "the first item", matching the stamp used by refreshModels; on an
		// empty list this yields null.
		if (id == -1L) {
			return items.size > 0 ? items.first() : null;
		}
		for (FurnitureNode item : items) {
			if (item.getFurnitureId() == id) {
				return item;
			}
		}
		if (floatingItem != null && floatingItem.getFurnitureId() == id) {
			return floatingItem;
		}
		return null;
	}

	/**
	 * Returns a new array, so callers may modify it without touching items; the floating item, if
	 * any, is appended last.
	 */
	public final Array<FurnitureNode> copyItems() {
		final Array<FurnitureNode> animations = new Array<>();
		animations.addAll(items);
		if (hasFloatingItem()) {
			animations.add(floatingItem);
		}
		return animations;
	}

	public final OrientedBox getAllBounds() {
		final OrientedBox bounds = new OrientedBox();
		bounds.reset();
		for (SceneNode model : entities) {
			bounds.union(model.getMinBounds());
		}
		return bounds;
	}

	/**
	 * Starts from an infinite (empty) box so the first extend sets it; highlighted nodes are left
	 * out. With no placed nodes the result stays empty.
	 */
	public final BoundingBox getBounds() {
		final BoundingBox bounds = new BoundingBox();
		bounds.inf();
		for (SceneNode model : entities) {
			if (!model.highlighted) {
				bounds.ext(model.getMinBounds().getBounds());
			}
		}
		return bounds;
	}

	public final OrientedBox getPlacedBounds() {
		final OrientedBox bounds = new OrientedBox();
		bounds.reset();
		for (SceneNode model : entities) {
			if (!model.highlighted) {
				bounds.union(model.getMinBounds());
			}
		}
		return bounds;
	}

	@Override
	public final void onAccessorySelected(final SceneNode n3D) {
		// A label session is created lazily on the first addition, even when the node turns out
		// not to be furniture.
		if (session == null) {
			createSession();
		}
		// Every node joins entities; only FurnitureNode instances go further, and anything else is
		// stopped by the cast failing.
		if (n3D != null) {
			// generic scene adding:
			this.entities.add(n3D);
			try {
				final FurnitureNode newItem = (FurnitureNode) n3D;
				alignToSurface(newItem);
				// A highlighted item becomes the floating ghost instead of joining items, and
				// replaces any previous ghost.
				if (newItem.highlighted) {
					floatingItem = newItem;
				} else {
					items.add(newItem);
				}
				newItem.setOrientation(newItem.orientation);
				// track in the selection zone when line boxes are enabled:
				final SelectionZone zone = this.tracker;
				// Bit 0x10 enables line boxes; an existing box for the item is removed first so it
				// is never tracked twice.
				if ((zone.flags & 0x10) == 16 && zone.entries != null) {
					if (zone.entries.containsKey(newItem)) {
						zone.remove(newItem);
					}
					zone.entries.put(newItem, new LineBox(newItem.getMinBounds(), SelectionZone.TEAL));
				}
			} catch (java.lang.ClassCastException e) {
				// not a furniture item
			}
		}
	}

	@Override
	public final void onItemRemoved(final SceneNode n3D) {
		// de-register present item with various management frameworks:
		this.entities.removeValue(n3D, true);
		try {
			final FurnitureNode item = (FurnitureNode) n3D;
			// With more than two items, removal goes through the selection controller so the
			// selection is recomputed; otherwise the item is just dropped from the group.
			if (group.containsModel(item) && items.size > 2) {
				final SelectionController controller = this.stackManager;
				controller.selectedModels.removeModel(item);
				controller.publishSelection();
			} else {
				group.removeModel(item);
			}
			if (item != null) {
				tracker.remove(item);
				if (item.highlighted) {
					floatingItem = null;
				} else {
					items.removeValue(item, true);
				}
			}
		} catch (java.lang.ClassCastException e) {
			// not a furniture item
		}
		// Released after bookkeeping so the helpers above still see a live node; once no placed
		// item is left the label session is closed.
		n3D.destroy();
		if (items.size == 0) {
			closeSession();
		}
	}

	@Override
	public final void onAccessorySelected(final AnchoredPoint selected) {
		// Work is done on the root node, so selecting an accessory re-aligns and re-orients the
		// whole piece it belongs to.
		SceneNode.getRoot((SceneNode) selected).refresh();
		alignToSurface(((FurnitureNode) SceneNode.getRoot((SceneNode) selected)));
		SceneNode.getRoot((SceneNode) selected).setOrientation(((FurnitureNode) SceneNode.getRoot((SceneNode) selected)).orientation);
		if (!VisualizationEngine.isShaderActive()) {
			((NodeGroup) SceneNode.getRoot((SceneNode) selected)).rebuildOverlay();
		}
		updateBounds();
	}

	/**
	 * Moves the pivot to the face that touches the surface: the back face (minus Z half-depth) for
	 * wall items and the bottom face (minus Y half-height) for floor items. With a 400-high box
	 * centred at y=200, the pivot lands at y=0. Other orientations keep their pivot.
	 */
	public static void alignToSurface(final FurnitureNode newItem) {
		final OrientedBox bounds = newItem.getMaxBounds();
		final Vector3 simplex = bounds.updateSimplex(new Vector3()).add(newItem.position);
		switch (newItem.orientation) {
			case wall:
				newItem.setPivot(Vector3.Z.cpy().scl(-bounds.getDimensionZ() / 2.0f).add(simplex).sub(newItem.position));
				break;
			case floor_and_wall:
			case floor:
				newItem.setPivot(Vector3.Y.cpy().scl(-bounds.getDimensionY() / 2.0f).add(simplex).sub(newItem.position));
				break;
		}
	}

	@Override
	public final void onItemChanged(final SceneNode n3D, final String name, final long id) {
		SceneNode.getRoot(n3D).refresh();
		final FurnitureNode newItem = ((FurnitureNode) n3D);
		alignToSurface(newItem);
		n3D.setOrientation(newItem.orientation);
	}

	final boolean hasActiveSession() {
		boolean active = false;
		if (session != null) {
			final DimensionLabels pool = session;
			// A session is active if the labelled item has a centre with no zero component, or the
			// box size has no zero component.
			active = (pool.item != null && !Geometry.hasZeroComponent(pool.item.getDimensions()))
				|| (pool.boundingBox != null && !Geometry.hasZeroComponent(pool.size));
		}
		return active;
	}

	/**
	 * Given an item, select a prospective valid snap.
	 * @param snapper The item to place.
	 * @throws FurnitureNoRoomException when no room is available
	 */
	public final void placeItem(final FurnitureNode snapper) throws FurnitureNoRoomException {
		Vector3 offset = null;

		// While frozen, the item is just moved to the origin and no collision search runs.
		if (frozen) {
			snapper.translate(new Vector3(), false);
		} else {
			// For a dirty item, first try stacking it on top of a fixed wall item.
			if (snapper.dirty) {
				final Array<FurnitureNode> walls = new Array<>();

				// Collect fixed, non-highlighted wall items other than the snapper:
				for(final FurnitureNode candidate : items) {
					if (candidate.fixed && !candidate.highlighted && candidate != snapper &&
						(candidate.orientation == Model3D.Orientation.floor_and_wall
							|| candidate.orientation == Model3D.Orientation.wall)) {
						walls.add(candidate);
					}
				}
				if (walls.size > 0) {
					final OrientedBox snapperBounds = snapper.getMinBounds();
					// ghostPoint is the bottom centre of the snapper, so offsets below move its
					// base rather than its centre.
					final Vector3 ghostPoint = snapperBounds.updateSimplex(new Vector3()).add(
						snapperBounds.axisY.cpy().scl(-snapperBounds.getDimensionY() / 2.0f)
					);

					final Vector3 posBuffer = new Vector3();
					final OrientedBox b = new OrientedBox();
					boolean invalid = false;
					for (FurnitureNode wall : walls) {
						// Align the ghost just above the wall item's bounds:
						b.set(wall.getMinBounds());
						// Target is 1 unit above the wall item's top face, so the stacked item
						// does not touch it and overlaps does not report a hit.
						posBuffer.set(b.updateSimplex(new Vector3()).add(
							b.axisY.cpy().scl(b.getDimensionY() / 2.0f + 1.0f)
						));
						posBuffer.sub(ghostPoint);
						snapperBounds.translate(posBuffer);

						// Check that resulting item doesn't overlap other items:
						for (FurnitureNode occupant : items) {
							if (occupant.highlighted || occupant == wall || occupant == snapper) {
								continue;
							}
							invalid = occupant.getMinBounds().intersects(snapperBounds, false);
							if (invalid) {
								break;
							}
						}
						if (!invalid) {
							offset = posBuffer;
							break;
						} else {
							// The trial move is undone before the next wall item is tried, so each
							// attempt starts from the original bounds. This also negates posBuffer
							// in place.
							snapperBounds.translate(posBuffer.scl(-1));
						}
					}
					// offset has held a relative move until now; it becomes an absolute position
					// to match what findFreeSpot returns.
					if (!invalid && offset != null) {
						offset = snapper.position.cpy().add(offset);
					}
				}
			}

			// If no wall item could take the ghost, fall back to a spiral search from the origin.
			if (offset == null) {
				offset = findFreeSpot(snapper, hasFloatingItem());
			}
			snapper.translate(offset, false);
		}
	}

	/**
	 * Given an item, choose the closest prospective unoccupied point.
	 *
	 * @param freeModel Model for which to find a valid position
	 * @param snap      Whether the floating item constrains the placement.
	 * @return Best fit position for the given item
	 * @throws FurnitureNoRoomException when no room is available
	 */
	private Vector3 findFreeSpot(final FurnitureNode freeModel, final boolean snap)
		throws FurnitureNoRoomException {
		return findFreeSpotNear(freeModel, snap, new Vector3());
	}

	/**
	 * Given an item, choose the closest prospective unoccupied point.
	 *
	 * @param freeModel Model for which to find a valid position
	 * @param snap      Whether the floating item constrains the placement.
	 * @param point     Starting point of the search
	 * @return Best fit position for the given item
	 * @throws FurnitureNoRoomException when no room is available
	 */
	public final Vector3 findFreeSpotNear(final FurnitureNode freeModel,
										  final boolean snap,
										  final Vector3 point) throws FurnitureNoRoomException {
		final Vector3 target = point.cpy();
		final Vector3 cursor = point.cpy();
		final Vector3 center;
		// Search radius with no floating item; with one, the ghost's size sets the limit instead.
		float limit = 50000;
		OrientedBox bounds = null;
		// With snap set, the ghost's bounds fix the start point and the size of the search, and at
		// the end the candidate must lie inside them. floatingItem must not be null here.
		if (snap) {
			bounds = floatingItem.getMaxBounds();
			switch (freeModel.orientation) {
				case floor:
					bounds.updateSimplex(target).y = 0.0f;
					limit = Math.max(bounds.getDimensionX(), bounds.getDimensionZ());
					break;
				case wall:
					if (freeModel.dirty) {
						bounds.updateSimplex(target).z = 0.0f;
						target.y = freeModel.getMaxBounds().getDimensionY() / 2.0f;
						limit = bounds.getDimensionX();
					} else {
						bounds.updateSimplex(target);
						adjustToWall(target, bounds);
						limit = Math.max(bounds.getDimensionX(), bounds.getDimensionY());
					}
					break;
				case floor_and_wall:
					bounds.updateSimplex(target);
					final Vector3 ghostVector = new Vector3();
					final float dist = floatingItem.pickPoint(new Ray(target, Vector3.Z.cpy().scl(-1)), ghostVector);
					if (dist >= 0.0f) {
						target.set(ghostVector);
					} else {
						target.z = 0.0f;
					}
					target.y = 0;
					limit = bounds.getDimensionX();
					break;
			}
		}
		final OrientedBox bound = freeModel.getShape();
		final Vector3 simplexCenter = new Vector3();
		bound.updateSimplex(simplexCenter);
		center = new Vector3();
		/** Difference betw. min. possible tile distance and model. */
		final Vector3 extraoffset = new Vector3();
		// Lifts the start point so the model's bottom (floor) or back (wall) face is never below
		// 0. A 300-high box centred at y=100 has its bottom at -50, so target rises by 50.
		switch (freeModel.orientation) {
			case floor:
				simplexCenter.add(Vector3.Y.cpy().scl(-bound.getDimensionY() / 2.0f));
				if (simplexCenter.y < 0.0f) {
					extraoffset.set(0, -simplexCenter.y, 0);
					target.add(extraoffset);
				}
				break;
			case wall:
				// Ensure minimum Z coordinate:
				simplexCenter.add(Vector3.Z.cpy().scl(-bound.getDimensionZ() / 2.0f));
				if (simplexCenter.z < 0.0f) {
					extraoffset.set(0, 0, -simplexCenter.z);
					target.add(extraoffset);
				}
				break;
			case floor_and_wall:
				// Apply floor and wall constraints:
				simplexCenter.add(Vector3.Y.cpy().scl(-bound.getDimensionY() / 2.0f));
				simplexCenter.add(Vector3.Z.cpy().scl(-bound.getDimensionZ() / 2.0f));
				if (simplexCenter.y < 0.0f) {
					extraoffset.set(0, -simplexCenter.y, 0);
					target.add(extraoffset);
				}
				if (simplexCenter.z < 0.0f) {
					extraoffset.set(0, 0, -simplexCenter.z);
					target.add(extraoffset);
				}
				break;
		}

		// Apply boundary rule to actual center point:
		bound.updateSimplex(center);

		/**
		 * Place in original position
		 */
		switch (freeModel.orientation) {
			// Zeroes the axes the model rests against so that origin keeps the pivot's height or
			// depth relative to the surface.
			case floor:
				center.y = 0.0f;
				break;
			case wall:
				center.z = 0.0f;
				if (freeModel.dirty) {
					center.y = 0.0f;
				}
				break;
			case floor_and_wall:
				center.scl(1.0f, 0.0f, 0.0f);
				break;
		}
		final Vector3 origin = freeModel.getTranslation().cpy().sub(center);

		// Step moving model step size:
		float radius = 1000.0f;

		// Step between rings is the model's smaller footprint side plus 1. For a floor box of
		// 600x400 that is 401, so neighbouring rings never overlap.
		switch (freeModel.orientation) {
			case floor:
				radius = Math.min(bound.getDimensionX(), bound.getDimensionZ());
				break;
			case wall:
				if (freeModel.dirty) {
					radius = bound.getDimensionX();
				} else {
					radius = Math.min(bound.getDimensionX(), bound.getDimensionY());
				}
				break;
			case floor_and_wall:
				radius = bound.getDimensionX();
				break;
			default:
				break;
		}
		radius += 1.0f;

		// Find prospective collisions:
		final Array<OrientedBox> boxes = new Array<>(items.size);
		for (FurnitureNode membrane : items) {
			if (membrane != freeModel && !membrane.highlighted) {
				boxes.add(membrane.getShape());
			}
		}
		final Matrix4 trn = new Matrix4();
		cursor.set(target);

		// Test the original point:
		bound.applyMatrix(trn.setToTranslation(target.cpy().sub(center)));
		boolean collides = false;
		if (boxes.size > 0) {
			for (OrientedBox barrier : boxes) {
				collides = barrier.intersects(bound, false);
				if (collides) {
					break;
				}
			}
		}

		// No collision at the original point:
		if (!collides) {
			// On an immediate fit this returns target plus origin, like the ring result.
			return target.add(origin);
		}
		int length;
		// Rings needed to cover limit. Linear searches step a full radius each side, while
		// circular ones use limit/(2·radius). A limit of 50000 with a radius of 401 gives 62
		// rings.
		if (freeModel.orientation == Model3D.Orientation.floor_and_wall || freeModel.dirty) {
			length = (int) (limit / radius);
		} else {
			length = (int) (limit / (2 * radius));
		}
		int ring = 0;
		while (collides && ring < length) {
			// Radius step btw. increasing circumferences:
			++ring;
			// Ring n is tried at 8·n angles, so points stay about evenly spaced as the circle
			// grows.
			final double resolution = ring * 8;
			final double arc = (2.0 * Math.PI) / resolution;
			boolean rotate = true;
			// Change in x and z:
			for (int c = 0; rotate && c < resolution; c++) {
				boolean shift = true;
				// Angle in x & z:
				final double theta = c * arc;

				/** Change x and z */
				switch (freeModel.orientation) {
					case floor: {
						final float distance = ring * radius;
						target.set((float) Math.cos(theta) * distance, 0,
							distance * (float) Math.sin(theta)).add(cursor);
						break;
					}
					case wall:
						if (freeModel.dirty) {
							// Alternate between two moves: -x and +x
							if (c > 1) {
								rotate = false;
								shift = false;
							} else {
								target.set(
									radius * ring * ((c == 1) ? -1 : 1), 0.0f, 0.0f
								).add(cursor);
							}
						} else {
							final float distance = ring * radius;
							target.set((float) Math.cos(theta) * distance,
								distance * (float) Math.sin(theta), 0.0f).add(cursor);

							// Keep wall items above a minimum height:
							float height = 0.5f * bound.getDimensionY();
							// Without a ghost, wall items keep their centre at least 1200 above
							// half their height.
							if (!snap && target.y - (height + 1200f) < 0.0f) {
								target.y = (height + 1200f);
							}
						}
						break;
					case floor_and_wall:
						if (c > 1) {
							rotate = false;
							shift = false;
						} else {
							target.set(
								ring * radius * ((c == 1) ? -1 : 1),
								0.0f,
								0.0f).add(cursor);

						}
						break;
					default:
						break;
				}

				if (shift) {
					final Matrix4 mat = new Matrix4().setToTranslation(target.cpy().sub(cursor));
					bound.applyMatrix(mat);

					collides = false;
					for (OrientedBox barrier : boxes) {
						collides = barrier.intersects(bound, false);
						if (collides) {
							break;
						}
					}

					/** The floating item's bounds must contain the candidate: */
					if (!collides && bounds != null && !bounds.intersects(bound)) {
						collides = true;
					}

					// No collisions found, return current position:
					if (!collides) {
						return target.add(origin);
					}
					// Undoes the trial move so bound returns to the ring origin before the next
					// angle.
					bound.applyMatrix(mat.inv());
				}
			}
		}
		// Thrown only after every ring fails, or at once when length is 0, for example when the
		// limit is smaller than the step.
		throw new FurnitureNoRoomException(freeModel);
	}

	private void adjustToWall(final Vector3 target, final OrientedBox bounds) {
		// A point in front of the side face is pulled back to the box's centre depth; the ray
		// toward -Z then finds the ghost's surface, and the hit is pushed 5 units out.
		if (target.z < bounds.getSideCenter().z) {
			target.z = bounds.getCenterZ();
		}
		Vector3 ghostVector = new Vector3();
		float dist;
		Ray ray;
		// cast a ray towards the wall through the floating item
		ray = new Ray(target, Vector3.Z.cpy().scl(-1));
		dist = floatingItem.pickPoint(ray, ghostVector);
		if (dist >= 0.0f) {
			ghostVector.add(0.0f, 0.0f, 5.0f);
			target.set(ghostVector);
		}
	}

	@Override
	public final void dispose() {
		if (stackManager != null) {
			stackManager.dispose();
		}
		if (renderer != null) {
			renderer.dispose();
		}
		if (helper != null) {
			helper.dispose();
		}
		stackManager = null;
		renderer = null;
		helper = null;
		for (FurnitureNode item : items) {
			item.destroy();
		}
		items.clear();
		for (SceneNode model : entities) {
			model.destroy();
		}
		entities.clear();
		if (updates != null) {
			updates.dispose();
		}
		updates = null;

		// Textures loaded for dimension labels are unloaded here, even if no session was ever
		// created.
		AssetDisposer.mainAssets.unload(DimensionLabels.horsToutTexturePath);
		AssetDisposer.mainAssets.unload(DimensionLabels.normalTexturePath);
	}

	final void createSession() {
		session = new DimensionLabels(context);
	}

	public final boolean hasFloatingItem() {
		return floatingItem != null;
	}

	public final void closeSession() {
		if (session != null) {
			session.destroy();
			session = null;
		}
	}

	public final void updateBounds() {
		if (allBounds == null) {
			allBounds = new OrientedBox();
		}
		allBounds.reset();
		// Needs group to be set; with no models the box stays in its reset state.
		for (FurnitureNode item : group.models) {
			allBounds.union(item.getMinBounds());
		}
	}

	public final Vector3 getCentroid(final Vector3 center) {
		// With no models the division is 1/0 and the result is infinite or NaN.
		if (!center.isZero()) {
			center.set(0.0f, 0.0f, 0.0f);
		}
		for (int i = 0; i < group.models.size; i++) {
			center.add(group.models.get(i).getWorldPosition());
		}
		return center.scl(1.0f / group.models.size);
	}

	public final void moveAllTo(final Vector3 position) {
		final Vector3 center = new Vector3();
		getAllBounds().updateSimplex(center);
		// Only X and Z move, so items keep their heights and their layout relative to each other.
		final Vector3 d = position.cpy().sub(center);
		d.y = 0.0f;
		for (FurnitureNode item : items) {
			item.translate(d, true);
		}
		refreshModels(items);
	}

	/**
	 * Moves a single item so that its marker aligns with the footprint anchor.
	 */
	public final void snapToAnchor() {
		if (items.size == 1 && !hasFloatingItem()) {
			final FurnitureNode model = items.first();
			// Resets the lone item before measuring, so the anchor offset is measured from the
			// origin.
			model.translate(new Vector3(), false);

			// 1. Find screen snap point:
			final Vector3 anchor = new Vector3();
			switch (model.markerCenter) {
				case NORTH:
					anchor.set(0, 0, -footprint.y / 2f);
					break;
				case NORHT_EAST:
					anchor.set(footprint.x / 2f, 0, -footprint.y / 2f);
					break;
				case EAST:
					anchor.set(footprint.x / 2f, 0, 0);
					break;
				case SOUTH_EAST:
					anchor.set(footprint.x / 2f, 0, footprint.y / 2f);
					break;
				case SOUTH:
					anchor.set(0, 0, footprint.y / 2f);
					break;
				case SOUTH_WEST:
					anchor.set(-footprint.x / 2f, 0, footprint.y / 2f);
					break;
				case WEST:
					anchor.set(-footprint.x / 2f, 0, 0);
					break;
				case NORTH_WEST:
					anchor.set(-footprint.x / 2f, 0, -footprint.y / 2f);
					break;
			}

			// 2. Find model snap point:
			final OrientedBox bounds = model.getMinBounds();
			final Vector3 center = bounds.updateSimplex(new Vector3());
			// In model space:
			final Vector3 dimensions = bounds.getExtents();
			// Extents are brought back into model space and made absolute so that FRONT/BACK pick
			// the right side whatever the rotation.
			dimensions.mul(bounds.getRotation().conjugate());
			Geometry.makeAbsolute(dimensions);

			// 3. Find delta:
			final Vector3 delta = new Vector3();
			final Vector3 ghostCenter = new Vector3();
			switch (model.xAxisPosition) {
				case FRONT:
					ghostCenter.set(center).add(-dimensions.x / 2f, 0, 0);
					break;
				case BACK:
					ghostCenter.set(center).add(dimensions.x / 2f, 0, 0);
					break;
				case CENTER:
					ghostCenter.set(center);
					break;
			}
			delta.add(anchor.x - ghostCenter.x, 0, 0);
			switch (model.yAxisPosition) {
				case FRONT:
					ghostCenter.set(center).add(0, -dimensions.y / 2f, 0);
					break;
				case BACK:
					ghostCenter.set(center).add(0, dimensions.y / 2f, 0);
					break;
				case CENTER:
					ghostCenter.set(center);
					break;
			}
			delta.add(0, anchor.y - ghostCenter.y, 0);
			switch (model.zAxisPosition) {
				case FRONT:
					ghostCenter.set(center).add(0, 0, -dimensions.z / 2f);
					break;
				case BACK:
					ghostCenter.set(center).add(0, 0, dimensions.z / 2f);
					break;
				case CENTER:
					ghostCenter.set(center);
					break;
			}
			delta.add(0, 0, anchor.z - ghostCenter.z);

			// 4. Adjust for manual offset and order translation:
			delta.add(model.markerOffset);

			model.translate(delta, true);
		}
	}

	/**
	 * Given some oriented box and item, returns the offset, checking against
	 * the physical constraints of the current scene.
	 *
	 * @param model       Model with which to test
	 * @param bounds      The oriented box of item in new position
	 * @param minPosition The oriented box of the object already in the scene
	 * @return The offset from the old position
	 */
	public final Vector3 computeStackOffset(final FurnitureNode model, final OrientedBox bounds,
											final OrientedBox minPosition) {
		final Vector3 offset = new Vector3();
		// Raises the moved box 1 unit above the reference bottom if it sank below it. A ghost
		// bottom at -20 over a floor at 0 gives +21.
		float ghostY = bounds.getBottomCenter().y;
		float floorY = minPosition.getBottomCenter().y;
		if (ghostY < floorY) {
			offset.y = floorY - ghostY + 1.0f;
		}

		if (model.orientation == Model3D.Orientation.wall ||
			model.orientation == Model3D.Orientation.floor_and_wall) {
			final Vector3 ghostPoint = bounds.getSideCenter();
			adjustToWall(ghostPoint, minPosition);
			offset.add(ghostPoint.sub(bounds.getSideCenter()));
		}

		model.translate(offset, true);
		// The model and its box are shifted by the same offset so they stay in step.
		bounds.translate(offset);
		return offset;
	}

	public static final class ModelUpdate {
		public Map<Long, Model3D.Transform> models;
		public long stamp;

		public ModelUpdate(Map<Long, Model3D.Transform> models, long stamp) {
			this.models = models;
			this.stamp = stamp;
		}
	}
}
