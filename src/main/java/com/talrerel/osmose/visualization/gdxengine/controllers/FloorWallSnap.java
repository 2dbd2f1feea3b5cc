/*
 * Drag handler that pulls a moved node onto the floor plane (y = 0) or a wall plane (z = 0) when
 * it comes close. start binds the controller to the scene's overall bounds, applyMove runs on each
 * move step, and finish unbinds it.
 */
package com.talrerel.osmose.visualization.gdxengine.controllers;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.input2.ModelPlacer;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

public final class FloorWallSnap extends StepController
{
    public FloorWallSnap(ModelPlacer scene_, Camera camera)
    {
        super(scene_, camera);
        gridEnabled = true;
    }

    @Override public final void start()
    {
        setTarget(this.scene.allBounds, true);
    }

    @Override public final void applyMove(final SceneNode target,
        final Vector3 translation,
        final Model3D.Orientation orientation,
        final int mode)
    {
        if (target == null) return;

        float snapThreshold;
        boolean onFloor;
        boolean onWall;
        final Vector3 setPoint;

        // setPoint is the node's reference point (position plus offset) after the move and is the
        // point tested against the planes, while targetPosition tracks the position itself.
        setPoint = target.position.cpy().add(target.offset).cpy();
        final Vector3 targetPosition = target.position.cpy();

        setPoint.add(translation);

        snapThreshold = 50;

        // the snap distance grows with the distance to the camera, up to 3000
        float distanceToCamera = camera.position.dst(targetPosition) / 3000;
        if (distanceToCamera > 1) distanceToCamera = 1;

        // The threshold is 50 times camera distance over 3000, capped at 1: at 1500 units it is
        // 25, at 6000 it stays 50, and at zero distance nothing snaps.
        snapThreshold *= distanceToCamera;
        targetPosition.add(translation);

        // No snap happens while inMotion is set, and only the plane matching the orientation is
        // tested, so a floor node never snaps to a wall.
        onFloor = Math.abs(setPoint.y) < snapThreshold && !inMotion && orientation == Model3D.Orientation.floor;
        onWall = Math.abs(setPoint.z) < snapThreshold && !inMotion && orientation == Model3D.Orientation.wall;

        if (mode != BodyMode.SINGLE)
        {
            // Snapped calls pass a full position chosen so that position plus offset lies on the
            // plane (offset.y = 2 gives y = -2) with false; the free case passes the raw
            // translation with true.
            if (onFloor)
                target.move(new Vector3(targetPosition.x, 0, targetPosition.z)
                    .sub(0, target.offset.cpy().y, 0),
                    false, mode, scene.group.models);
            else if (onWall)
                target.move(new Vector3(targetPosition.x, targetPosition.y, 0)
                    .sub(0, 0, target.offset.cpy().z),
                    false, mode, scene.group.models);
            else target.move(translation.cpy(), true, mode, scene.group.models);
        }
        else
        {
            if (onFloor) target.translate(new Vector3(targetPosition.x, 0, targetPosition.z)
                .sub(0, target.offset.cpy().y, 0), false);
            else if (onWall) target.translate(new Vector3(targetPosition.x, targetPosition.y, 0)
                .sub(0, 0, target.offset.cpy().z), false);
            else target.translate(translation.cpy(), true);
        }
    }

    @Override public final void finish()
    {
        this.setTarget((OrientedBox) null, false);
    }
}
