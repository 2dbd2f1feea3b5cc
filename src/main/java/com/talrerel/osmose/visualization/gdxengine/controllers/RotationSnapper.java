/*
 * Rotates a selection of furniture about initialPosition, around Y for floor items or Z for wall
 * items, with optional snapping to 90-degree steps. rotateSelection first turns the scene's
 * overall bounds and adds any snap correction. It then passes the angle through each item in turn;
 * an item may change it, and earlier items are corrected so all end up turned alike. start binds
 * the controller to the overall bounds.
 */
package com.talrerel.osmose.visualization.gdxengine.controllers;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.input2.ModelPlacer;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;

public final class RotationSnapper extends RotationController
{
    public RotationSnapper(ModelPlacer scene_, Camera camera)
    {
        super(scene_, camera);
    }

    @Override public final void start()
    {
        setTarget(this.scene.allBounds, true);
    }

    @Override
    public final float rotateSelection(
        final Array<FurnitureNode> selection, final float angle,
        final Model3D.Orientation orientation, final boolean snap, final Vector3 initialPosition)
    {
        // Both snapped & free rotate.
        float rotation = angle;
        // An empty selection or a zero angle returns the angle untouched; an orientation other
        // than wall or floor yields 0.
        if ((selection.size > 0) && (angle != 0))
        {
            float itA;
            switch (orientation)
            {
                case wall:
                    // itA is the bounds' angle around Z before this step; snapRotation uses it to
                    // tell whether the bounds started on a 90-degree step.
                    itA = scene.allBounds.getRotation().getAngleAround(Vector3.Z);
                    rotateModel(scene.allBounds, Vector3.Z.cpy(), rotation, initialPosition);
                    if (snap)
                    {
                        float dAngle = snapRotation(scene.allBounds, Vector3.Z.cpy(), rotation, itA, initialPosition);
                        // An infinite result means no snap was applied; otherwise the bounds were
                        // already turned by the correction, which is added to the returned angle.
                        if (!Float.isInfinite(dAngle)) rotation += dAngle;
                    }
                    break;
                case floor:
                    itA = scene.allBounds.getRotation().getAngleAround(Vector3.Y);
                    rotateModel(scene.allBounds, Vector3.Y.cpy(), rotation, initialPosition);
                    if (snap)
                    {
                        float dAngle = snapRotation(scene.allBounds, Vector3.Y.cpy(), rotation, itA, initialPosition);
                        if (!Float.isInfinite(dAngle)) rotation += dAngle;
                    }
                    break;
                default:
                    rotation = 0;
                    break;
            }

            // Inner Rotation with selection.
            for (int j = 0; j < selection.size; j++)
            {
                final FurnitureNode item = selection.get(j);
                // For grouped items computeSlide may return an angle other than the one requested.
                final float a = alignStep(item, item.mode, orientation, rotation, initialPosition, selection);

                if (!Geometry.isNear(rotation, a, 0.1F))
                {
                    // Example: rotation 30 and this item returns 25, so d is -5 and all earlier
                    // items are turned back by 5; their own returned angles are ignored. Gaps
                    // within 0.1 degrees are not corrected.
                    final float d = a - rotation;
                    // apply the correction to all previous items.
                    for (int i = j - 1; i >= 0; i--)
                    {
                        final FurnitureNode ro = selection.get(i);
                        alignStep(ro, ro.mode, orientation, d, initialPosition, selection);
                    }
                }
                // Later items are asked for the corrected angle.
                rotation = a;
            }
        }
        return rotation;
    }

    private static float snapRotation(final OrientedBox bounds, final Vector3 axis,
        final float rotation, final float itA, final Vector3 initialPosition)
    {
        Quaternion quaternion;
        float dAngle;
        float r;

        quaternion = new Quaternion();
        // dAngle is the angle around the axis of the rotation taking axisX onto Z, reduced with %,
        // which keeps the dividend's sign: 92 gives 2, 88 stays 88.
        dAngle = quaternion.setFromCross(bounds.axisX.cpy(), Vector3.Z).getAngleAround(axis) % 90;

        // Within 3 degrees of a step, the bounds turn by the remainder; its sign follows the drag
        // direction and flips depending on whether itA was already on a 90-degree step.
        if (Geometry.isNear(dAngle, 0, 3.0F))
        {
            r = itA % 90;
            if (!Geometry.isNear(r, 0, 3.0F)
                    && !Geometry.isNear(r, 90, 3.0F))
            {
                dAngle = rotation <= 0 ? -dAngle : dAngle;
                return rotateModel(bounds, axis, dAngle, initialPosition);
            }
            else
            {
                dAngle = rotation <= 0 ? dAngle : -dAngle;
                return rotateModel(bounds, axis, dAngle, initialPosition);
            }
        }
        else if (Geometry.isNear(dAngle, 90, 3.0F))
        {
            // Near 90 the missing part is used instead, so 88 becomes 2.
            dAngle = 90 - dAngle;
            r = itA % 90;
            if (!Geometry.isNear(r, 90, 3.0F)
                    && !Geometry.isNear(r, 0, 3.0F))
            {
                dAngle = rotation <= 0 ? -dAngle : dAngle;
                return rotateModel(bounds, axis, dAngle, initialPosition);
            }
            else
            {
                dAngle = rotation <= 0 ? dAngle : -dAngle;
                return rotateModel(bounds, axis, dAngle, initialPosition);
            }
        }
        // More than 3 degrees from a step nothing is turned, and infinity tells the caller to skip
        // the correction.
        return Float.POSITIVE_INFINITY;
    }

    /**
     * Turns one item about initialPosition, around Y for floor or Z for wall; grouped items go
     * through computeSlide, whose result is returned, while single items return the requested
     * angle. Other orientations do nothing.
     */
    private static float alignStep(final SceneNode item, final int present, final Model3D.Orientation orientation,
        float rotation, final Vector3 initialPosition, final Array<FurnitureNode> selection)
    {
        switch (orientation)
        {
            case floor:
                if (present != BodyMode.SINGLE) rotation = item.computeSlide(Vector3.Y, rotation, initialPosition, selection);
                else item.rotateAround(Vector3.Y, rotation, initialPosition);
                break;
            case wall:
                if (present != BodyMode.SINGLE) rotation = item.computeSlide(Vector3.Z, rotation, initialPosition, selection);
                else item.rotateAround(Vector3.Z, rotation, initialPosition);
                break;
        }
        return rotation;
    }

    /**
     * Returns rotation unchanged so callers can add it as the applied correction; the angle is in
     * degrees as the libGDX Quaternion constructor takes it.
     */
    private static float rotateModel(final OrientedBox bounds, final Vector3 plane,
        final float rotation, final Vector3 initialPosition)
    {
        bounds.rotateAround(initialPosition, new Quaternion(plane, rotation));
        return rotation;
    }

}
