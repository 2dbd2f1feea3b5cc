/*
 * Builds one node out of child SceneNodes and answers scene queries by walking them: bounds are
 * unioned from the children, picks come from renderable or pickable children, and activation,
 * mode, visitor and enabled changes are passed down. A hidden ChildProxy is added as the first
 * child at construction and sends its bound queries back to the owner, so the bounds loops skip
 * it. getMinBounds, getMaxBounds and computeBoundsExcluding all fill and return one shared
 * OrientedBox, so each result is overwritten by the next of these calls.
 */
package com.talrerel.osmose.visualization.gdxengine.body;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.osmose.visualization.gdxengine.bounds.ConvexHull;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.helpers.Visitor;
import com.talrerel.osmose.visualization.gdxengine.input2.CameraHolder;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.LineBox;
import com.talrerel.osmose.visualization.gdxengine.poi.RenderableBase;

import java.util.Map;

/**
 * Represents a group of nodes. Bounds, picking and state changes are delegated to its children.
 */
public abstract class NodeGroup extends SceneNode {

    /**
     * Owned children; addChild and removeChild keep each child's parent link in step with this
     * list.
     */
    public final Array<SceneNode> children = new Array<>();

    /**
     * Returns this group's bounds when asked, so each bounds loop skips it, since asking it there
     * would call back into the same method of this group without end.
     */
    protected final ChildProxy proxy;
    /**
     * Scratch box reused by the three bounds methods; a caller that needs to keep a result has to
     * copy it.
     */
    protected final OrientedBox bounds;

    /**
     * Last mode passed to setMode; isAnimating and rebuildOverlay read it.
     */
    protected int state;
    /**
     * Highlight outline built by setMode or rebuildOverlay when shaders are off; it is itself a
     * child, so removal goes through removeChild.
     */
    public LineBox overlay;

    /**
     * When set, the next setRenderer call runs refresh once and then clears it.
     */
    protected boolean needsRefresh;

    public NodeGroup() {
        this.proxy = new ChildProxy(this);
        // Adding the proxy here puts it at index 0 of children, ahead of any child a subclass
        // adds.
        addChild(this.proxy);
        this.bounds = new OrientedBox();
    }

    @Override
    public void setRenderer(CameraHolder renderer) {
        super.setRenderer(renderer);
        if (this.needsRefresh)
            refresh();
        this.needsRefresh = false;
    }

    protected final void addChild(SceneNode child) {
        this.children.add(child);
        child.setParent(this);
    }

    public final void removeChild(SceneNode child) {
        // Order matters: detach first so the child's transform is rebuilt without this parent,
        // then drop it by identity, then destroy it.
        child.setParent(null);
        this.children.removeValue(child, true);
        child.destroy();
    }

    @Override
    public void destroy() {
        // Removes from the front until empty; each removeChild shrinks the list, so the loop ends,
        // and a null entry stops it early, leaving children.clear below to drop the rest.
        while (children.size > 0) {
            SceneNode child = children.get(0);
            if (null == child)
                break;
            removeChild(child);
        }
        refresh();
        children.clear();

        // Unregistering comes before releaseResources, which expects the node to have left the
        // registry already.
        unregister();
        releaseResources();
    }

    @Override
    public void refresh() {
        for (final SceneNode item : this.children)
            item.refresh();
    }

    @Override
    public final void activate() {
        super.activate();
        for (final SceneNode child : this.children)
            child.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        for (final SceneNode child : this.children)
            child.deactivate();
    }

    /** Unlike getMaxBounds, inactive children are included here. **/
    @Override
    public OrientedBox getMinBounds() {
        // Resetting first matters because the same box is shared with getMaxBounds and
        // computeBoundsExcluding.
        this.bounds.reset();

        for (final SceneNode child : this.children) {

            // Attached children are left out, as is the proxy, whose getMinBounds would re-enter
            // this method.
            if (child == this.proxy || child.getAttachment() != null)
                continue;

            final OrientedBox childBounds = child.getMinBounds();
            // Null or flat boxes are ignored, so a group with no usable children returns a reset
            // box.
            if (childBounds != null && childBounds.hasVolume())
                this.bounds.union(childBounds);
        }

        // Only highlighted groups shorter than 500 units in Y are lifted; taller ones keep their
        // computed box.
        if (this.highlighted && this.bounds.getDimensionY() < 500)
            keepAboveFloor(this.bounds);

        // Unlike the other two bounds methods, this one moves the result's origin to the group's
        // position.
        this.bounds.setOrigin(this.position);

        return this.bounds;
    }

    @Override
    protected final void updateTransform() {
        super.updateTransform();
        // The null check on children covers a call made before field initialization has run.
        if (this.children != null) for (final SceneNode node : this.children) {
            if (node != null) node.updateTransform();
        }
    }

    /** Compute the current bounds of the combined object, excluding anything from {@code excluded}
     *  @param excluded the objects that we don't care about.
     * @return the new bounds.
      */
    public final OrientedBox computeBoundsExcluding(SceneNode... excluded) {
        bounds.reset();

        for (final SceneNode child : this.children) {

            // Exclusion is tested by Geometry.containsIdentity for direct children, and the same
            // list is passed down to pickable children.
            if (child == this.proxy || child.getAttachment() != null || Geometry.containsIdentity(excluded, child))
                continue;

            final OrientedBox childBounds;
            // Pickable children must be AnchoredPoint instances, as the cast assumes.
            if(child.isPickable())
                childBounds = ((AnchoredPoint) child).computeBoundsExcluding(excluded);
            else
                childBounds = child.getMinBounds();

            if (childBounds != null && childBounds.hasVolume())
                this.bounds.union(childBounds);
        }

        if (this.highlighted && this.bounds.getDimensionY() < 500)
            keepAboveFloor(this.bounds);

        return this.bounds;
    }

    @Override
    public final OrientedBox getMaxBounds() {
        this.bounds.reset();

        for (final SceneNode child : this.children) {

            // Inactive children are skipped here, unlike getMinBounds.
            if (child == this.proxy || child.getAttachment() != null || !child.isActive())
                continue;

            OrientedBox childBounds = child.getMaxBounds();
            // The child's box is changed in place into this group's space: scaled, moved to the
            // child's position, re-originated there, then rotated if Geometry.isValidRotation
            // accepts the rotation.
            childBounds.scale(child.scale.x, child.scale.y, child.scale.z);
            childBounds.translate(child.position.cpy());
            childBounds.setOrigin(child.position);
            if (Geometry.isValidRotation(child.rotation))
                childBounds.rotateBy(child.rotation.cpy());
            if (childBounds != null && childBounds.hasVolume())
                this.bounds.union(childBounds);
        }

        if (this.highlighted && this.bounds.getDimensionY() < 500)
            keepAboveFloor(this.bounds);

        return this.bounds;
    }

    /** Get the bounds of the object to use to make selection besides simple clicking on boxes.
      */
    public final ConvexHull getSelectionBounds() {
        // A new hull is built on each call, so unlike the bounds methods this result is not
        // shared.
        final ConvexHull potentialSelectionBound = new ConvexHull();
        for (final SceneNode child : this.children) {
            if (child == this.proxy || child.getAttachment() != null)
                continue;

            ConvexHull childPotentialSelectionBound = child.getSelectionBounds();
            if (child.isPickable()) {
                final AnchoredPoint test = (AnchoredPoint) child;
                final Vector3 position = test.position;
                Vector3 rotation= new Vector3();
                // The axis follows the anchor's orientation: Y for floor, Z for wall or
                // floor_and_wall; any other value leaves the zero vector.
                switch (test.orientation) {
                    case floor:
                        rotation = Vector3.Y.cpy();
                        break;
                    case wall:
                    case floor_and_wall:
                        rotation = Vector3.Z.cpy();
                        break;
                }
                // The child's angle around that axis is reversed by rotating 360 minus it, so 90
                // becomes 270; a NaN angle skips the rotation, and the hull is moved to the anchor
                // position in either case.
                float angle = child.rotation.getAngleAround(rotation);
                if (!Float.isNaN(angle))
                    childPotentialSelectionBound.transform(new Matrix4().setToRotation(rotation, 360f - angle));
                childPotentialSelectionBound.translate(position.cpy());
            }
            else {
                // Non-pickable children are translated first and then rotated about the world
                // origin, so the child's rotation also turns its offset.
                childPotentialSelectionBound.translate(child.position.cpy());
                final Vector3 rotationPoint = Vector3.Zero.cpy();
                childPotentialSelectionBound.rotateAround(rotationPoint, child.rotation.cpy());
            }

            if (childPotentialSelectionBound != null && childPotentialSelectionBound.hasVolume())
                potentialSelectionBound.merge(childPotentialSelectionBound);
        }

        return potentialSelectionBound;
    }

    private static void keepAboveFloor(final OrientedBox bounds) {
        // floorGap works out to centerY + dimY/2, the top of the box: with center -300 and height
        // 200 it is -200, so the box rises 200 + 200 = 400; with center 100 it is 200, which is
        // not negative, so the box rises by its height, 200.
        final float floorGap = bounds.getCenterY() - (bounds.getDimensionY() / 2) + bounds.getDimensionY();
        bounds.translate(new Vector3(0, floorGap < 0 ? bounds.getDimensionY() + Math.abs(floorGap) : bounds.getDimensionY(), 0));
        bounds.extend(new Vector3(0, 3000, 0));
    }

    @Override
    public final float pickDistance(final Ray mouseRay) {
        // An inactive group never reports a hit.
        if (!isActive())
            return -1;

        // Returns the first positive distance in child order, not the nearest; pickPoint below is
        // the one that looks for the closest hit.
        for (final SceneNode child : this.children) {
            // pickable children are actually AnchoredPoint instances
            if ((child instanceof RenderableBase) || child.isPickable()) {
                final float distance = child.pickDistance(mouseRay);
                if (distance > 0)
                    return distance;
            }
        }

        return -1;
    }

    @Override
    public final float pickPoint(final Ray mouseRay, final Vector3 contactHit) {
        // Children write into this scratch vector; it is copied to contactHit only when a closer
        // positive distance turns up, so contactHit is left alone when nothing is hit.
        final Vector3 bestContactHit = new Vector3();
        float distance;
        float bestDistance = Float.POSITIVE_INFINITY;

        for (final SceneNode child : this.children) {
            // pickable children are actually AnchoredPoint instances
            if ((child instanceof RenderableBase) || child.isPickable()) {
                distance = child.pickPoint(mouseRay, bestContactHit);

                if (distance > 0 && distance < bestDistance) {
                    contactHit.set(bestContactHit);
                    bestDistance = distance;
                }
            }
        }

        // Infinity means no child gave a positive distance; unlike pickDistance, this method does
        // not check isActive.
        if (Float.isInfinite(bestDistance))
            return -1;

        return bestDistance;
    }

    @Override
    public final boolean containsScreenPoint(Vector2 touchPoint) {
        // True as soon as any non-proxy child contains the point.
        for (final SceneNode item : this.children) {
            if (item != this.proxy) {
                boolean contains = item.containsScreenPoint(touchPoint);
                if (contains)
                    return contains;
            }
        }
        return false;
    }

    @Override
    public void setMode(int state) {
        this.state = state;
        // Without the shader path, the highlight is a LineBox overlay built once from the current
        // max bounds; with it, the mode is passed to every child instead. Any other state value
        // only updates the stored state.
        if (!VisualizationEngine.isShaderActive()) {
            switch (state) {
                case ObjectState.ACTIVE:
                    if (this.overlay == null) {
                        this.overlay = new LineBox(this.getMaxBounds(), VisualizationEngine.getHighlightColor());
                        addChild(this.overlay);
                    }
                    break;
                case ObjectState.PAUSED:
                case ObjectState.DISPOSED:
                    if (this.overlay != null) {
                        removeChild(this.overlay);
                        this.overlay.destroy();
                        this.overlay = null;
                    }
                    break;
            }
        } else
            for (final SceneNode child : this.children)
                child.setMode(state);
    }

    @Override
    public final boolean isAnimating() {
        // True exactly while the last mode passed to setMode was ACTIVE.
        return this.state == ObjectState.ACTIVE;
    }

    @Override
    public void apply(final Visitor visitor) {
        for (final SceneNode child : this.children)
            child.apply(visitor);
    }

    @Override
    public final boolean accepts(final LoadedModel model) {
        // Starts true and ANDs in each RenderableBase child's answer, so a group with no such
        // child accepts any model; &= does not short-circuit, so every such child is asked.
        boolean result = true;
        for (final SceneNode child : this.children) {
            if (child instanceof RenderableBase)
                result &= child.accepts(model);
        }

        return result;
    }

    @Override
    public final boolean isReady() {
        // Same rule as accepts: ready unless some RenderableBase child is not, and ready when
        // there are none.
        boolean result = true;
        for (final SceneNode item : this.children)
            if (item instanceof RenderableBase)
                result &= item.isReady();

        return result;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        for (final SceneNode child : children)
            child.setEnabled(enabled);
    }

    public final void rebuildOverlay() {
        // Only while ACTIVE: any old overlay is removed, a new one is fitted to the current max
        // bounds, added as a child and then deactivated.
        if (isAnimating()) {
            if (this.overlay != null) {
                removeChild(this.overlay);
                this.overlay.destroy();
                this.overlay = null;
            }
            this.overlay = new LineBox(this.getMaxBounds(), VisualizationEngine.getHighlightColor());
            addChild(this.overlay);
            this.overlay.deactivate();
        }
    }

    /**
     * Invisible child that answers bound queries with its owner's results; its apply does nothing,
     * so visitors that reach it never re-enter the owner.
     */
    public final static class ChildProxy extends SceneGroup {

        private final NodeGroup owner;

        public ChildProxy(NodeGroup owner) {
            this.visible = false;
            this.owner = owner;
        }

        @Override
        public final OrientedBox getMaxBounds() {
            return this.owner.getMaxBounds();
        }

        @Override
        public final ConvexHull getSelectionBounds() {
            return this.owner.getSelectionBounds();
        }

        @Override
        public final OrientedBox getMinBounds() {
            return this.owner.getMinBounds();
        }

        @Override
        public final void apply(final Visitor visitor) {
            // Does not visit anything.
            return;
        }
    }

    @Override
    public Map<FurnitureNode, OrientedBox> getSubObjects() {
        // A group exposes no sub-object map and returns null here.
        return null;
    }

    @Override
    public OrientedBox getBoundingBox() {
        // Also null at group level; group extents come from the bounds methods above.
        return null;
    }

};
