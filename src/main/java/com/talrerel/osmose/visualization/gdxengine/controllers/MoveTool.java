/*
 * Drag handler that moves the target by a delta and, for group moves, adjusts the result against
 * nearby models when walls or niches are shown. start binds the controller to the scene's overall
 * bounds, applyMove runs on each move step, and finish unbinds it.
 */
package com.talrerel.osmose.visualization.gdxengine.controllers;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.body.ObjectRegistry;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.input2.ModelPlacer;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;

public final class MoveTool extends TranslationController
{
    public MoveTool(ModelPlacer scene_, Camera camera)
    {
        super(scene_, camera);
        gridEnabled = true;
    }

    @Override public final void start()
    {
        setTarget(this.scene.allBounds, true);
    }

    @Override public final void applyMove(SceneNode target, Vector3 move, int mode)
    {
        if (target == null) return;

        // A single node is translated alone; any other mode moves it together with the group's
        // models.
        if (mode == BodyMode.SINGLE) target.translate(move.cpy(), true);
        else
        {
            target.move(move.cpy(), true, mode, scene.group.models);
            if (VisualizationEngine.isWallVisible())
            {
                // Non-single targets are cast to FurnitureNode, so another SceneNode type here
                // throws ClassCastException.
                final FurnitureNode pic = (FurnitureNode) target;
                Model3D.Orientation o = pic.orientation;
                final Array<FurnitureNode> selection = scene.group.models;
                final Vector3 s = new Vector3();
                final Vector3 f = new Vector3();
                final Vector3 v_hit = new Vector3();
                final Vector3 normal = new Vector3();
                // s holds the position after the first move; the other vectors start at zero and
                // are handed to findNearest.
                s.set(target.position);

                FurnitureNode hit = null;
                hit = super.findNearest(ObjectRegistry.getInstance().listeners, v_hit, s, f, normal, o, selection);

                // The node moves again by normal only when that vector is finite, then snaps to
                // the hit model only if one was found and niches are shown.
                if (Geometry.isFinite(normal)) target.move(normal, true, mode, selection);
                if (hit != null && VisualizationEngine.isNicheVisible()) target.snapTo(hit, mode, pic.orientation, scene.group.models);
            }
            else if (VisualizationEngine.isNicheVisible())
                target.snapTo(null, mode, ((FurnitureNode) target).orientation, scene.group.models);
        }
    }

    @Override public final void finish()
    {
        this.setTarget((OrientedBox) null, false);
    }
}
