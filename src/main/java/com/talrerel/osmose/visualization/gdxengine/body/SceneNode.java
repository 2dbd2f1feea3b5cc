/*
 * Base for scene entities, holding an active flag tied to ObjectRegistry membership, a parent link
 * and a transform built on the parent's. Subclasses supply readiness, animation, mode, model
 * acceptance, enabling and destruction, and NodeGroup forwards these across its children.
 */
package com.talrerel.osmose.visualization.gdxengine.body;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.helpers.Visitor;
import com.talrerel.osmose.visualization.gdxengine.poi.PointOfInterestRepresentation;

/** Base class for entities that are pickable and/or drawable on screen
 */
public abstract class SceneNode extends Body {

    public NodeGroup parent;

    protected boolean active = true;

    private Vector3 localOffset = new Vector3(0, 0, 0);

    public final void toggle() {
        if (this.active)
            deactivate();
        else
            activate();
    }

    public void activate() {
        this.active = true;
        // Activation and registry membership move together: activate registers, deactivate
        // unregisters.
        ObjectRegistry.register(this);
    }

    public void deactivate() {
        this.active = false;
        unregister();
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Returns a new zero vector on each call, whatever the orientation.
     */
    public Vector3 getOrientedOffset(Model3D.Orientation orientation) {
        return new Vector3();
    }

    public final void setParent(NodeGroup parent) {
        this.parent = parent;
        // Reparenting changes the base matrix, so the transform is rebuilt at once.
        updateTransform();
    }

    @Override
    protected void updateTransform() {
        Vector3 finalScale = this.scale;
        if (this.parent != null) {
            Matrix4 parentTransform = this.parent.getTransform();
            // The local steps run in the order translate, rotate, scale, on top of the parent's
            // matrix, or on identity for a node without a parent.
            this.transform.set(parentTransform);
        } else
            this.transform.idt();
        this.transform.translate(this.position);
        this.transform.rotate(this.rotation);
        this.transform.scale(finalScale.x, finalScale.y, finalScale.z);
    }

    public static SceneNode getRoot(SceneNode target) {
        // Follows parent links upward; a node without a parent is its own root.
        while (target.parent != null)
            target = target.parent;
        
        return target;
    }

    public abstract boolean isAnimating();

    public abstract boolean isReady();

    /**
     * NodeGroup's bounds and selection loops skip children whose attachment is not null.
     */
    public PointOfInterestRepresentation getAttachment() {
        return null;
    }

    public abstract void setMode(int state);

    public void apply(Visitor visitor) {
    }

    public abstract boolean accepts(LoadedModel model);

    public void setOrientation(Model3D.Orientation orientation) {
    }

    public abstract void setEnabled(boolean enabled);

    @Override
    public abstract void destroy();


    /** Releases what the node holds once it has left the registry. */
    public void releaseResources() {
    }

    public boolean isDirty() {
        return false;
    }

}
