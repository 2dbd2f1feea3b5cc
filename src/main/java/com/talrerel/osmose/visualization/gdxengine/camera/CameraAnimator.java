package com.talrerel.osmose.visualization.gdxengine.camera;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.input2.ModelPlacer;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController;
import com.talrerel.osmose.visualization.gdxengine.poi.DimensionLabels;
import com.talrerel.osmose.visualization.gdxengine.poi.PointOfInterestRepresentation;
import com.talrerel.osmose.visualization.gdxengine.body.SceneObject.ObjectState;
import aurelienribon.tweenengine.BaseTween;

/**
 * The camera-animator moves the camera with the tween engine.
 * 
 */
public final class CameraAnimator implements Disposable
{
    
    /** The current transition-state. */
    public int mode;
    
    /** The camera controller state. */
    final CameraFocus scene;
    
    /** The points of interest controller. */
    final PoiController poi;
    
    /** The Camera Controller. */
    final TrackballManipulator camera;
    
    /** The Tween Engine. */
    final TweenManager tweenManager;
    
    /** The camera vectors. */
    final CameraVectors lookState, positionState;

    /** The duration used to scale the follow easing. */
    private final float duration = 4f;
    
    /** The time. */
    float time;
    
    /** The interpolator for animation. */
    private final Interpolation easing = Interpolation.circleIn;

    /**
     * Instantiates a new camera animator.
     *
     * @param camera the Camera Controller
     * @param poi the points of interest controller
     */
    CameraAnimator(final TrackballManipulator camera, final PoiController poi)
    {
        this.camera = camera;
        this.poi = poi;
        this.scene = camera.scene;
        this.tweenManager = new TweenManager();
        this.lookState = new CameraVectors();
        this.positionState = new CameraVectors();
        this.mode = CameraMode.ORBIT;
        Tween.registerAccessor(TrackballManipulator.class, new CameraAccessor());
        Tween.registerAccessor(DimensionLabels.class, new CameraTweenAccessor());
    }

    /**
     * Launch animation to focusing on the centroid of scene
     *
     * @param duration the duration of the animation, 0 to jump directly
     */
    public final void animate(final float duration)
    {
        // Focus is set on the placed bounds before either branch, so the jump and the animated
        // path both use the updated scene values.
        OrientedBox box = this.scene.scene.getPlacedBounds();        
        scene.focusOn( box );
        // A zero duration or invalid bounds skips the animation and moves the camera at once.
        if (duration == 0 || !box.hasVolume())
        {
            final Vector3 position = new Vector3(scene.position.x, scene.position.y, scene.position.z);
            // The position is rounded by roundToPrecision with a factor of 100 before it is
            // applied.
            camera.applyState(Geometry.roundToPrecision(position, 100), null, null);
            if (scene.scene.frozen)
                camera.target = scene.getFocus().updateSimplex(new Vector3());
        }
        else
        {
            final Vector3 position = new Vector3();
            // The start position is chosen from the orbit pitch, so the tween starts from a fixed
            // elevation.
            if (scene.orbit.pitch > -60)
            {
                // The unit vector is tilted -60 degrees about X, scaled to the scene distance, and
                // offset by the scene target.
                position.set(0, 0, 1).rotate(Vector3.X, -60).nor().scl(scene.distance).add(scene.target);
            }
            else
            {
                position.set(0, 0, 1).rotate(Vector3.X, -30).scl(scene.distance).add(scene.target);
            }
            camera.applyState(position, scene.target.cpy().sub(position).nor(), null);

            // Tween type 6 rotates around this anchor, so it must be set before the timeline
            // starts.
            CameraAccessor.setAnchor(scene.target);
            // 6: angle around the anchor, 2: altitude, 7: distance to target, 4: target
            Timeline tween = Timeline.createParallel()
            		.push(Tween.to(camera, 6, duration).target(CameraAccessor.horizontalAngle(new Vector3(scene.position.x, scene.position.y, scene.position.z).sub(scene.target)) + 360))
                    .push(Tween.to(camera, 2, duration).target(scene.position.y))
                    .push(Tween.to(camera, 7, duration).target(scene.distance))
                    .push(Tween.to(this.camera, 4, duration).target(scene.target.x, scene.target.y, scene.target.z));
            tween.setCallbackTriggers(9);
            tween.setCallback( new TransitionCallback(camera, this.scene.scene, poi, true));
            tween.start(this.tweenManager);
        }
    }

    /**
     * Fade a composition
     *
     * @param target the label composition
     * @param fadeIn, fades in if true else fade out
     */
    public final void fade(final DimensionLabels target, final boolean fadeIn)
    {
        // Fades over 0.2 seconds to full alpha or to zero.
        Timeline.createSequence().push(Tween.to(target, 1, 0.2f).target(fadeIn ? 1 : 0)).start(tweenManager);
        
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.badlogic.gdx.utils.Disposable#dispose()
     */
    @Override
    public final void dispose()
    {
        tweenManager.killAll();
    }
    
    final void followTarget(Vector3 position, Vector3 distance)
    {        
        // The target moves toward the focus centroid by an eased share that reaches 1 once time
        // reaches duration.
        camera.target.add(scene.getFocus().getCentroid().cpy().sub(camera.target).scl(easing.apply( Math.min(1, time/duration))));
        distance.set(camera.target.cpy().sub(position).nor());
        position.sub(scene.getFocus().getCentroid());
        // The angle step is capped by using at most 0.7 of the duration in the easing input.
        final float theta = CameraAccessor.horizontalAngle(position) + easing.apply( Math.min(0.7f, time/duration));
        CameraAccessor.rotateAround(theta, position.add(scene.getFocus().getCentroid()), scene.getFocus().getCentroid());
        
        // Height is eased toward the scene height from either side.
        if (position.y < scene.position.y)
        {
            position.add(Vector3.Y.cpy().setLength((scene.position.y - position.y) * easing.apply((Math.min(1, time/duration)))));
        }
        else
        {
            position.add(Vector3.Y.cpy().scl(-1).setLength((position.y - scene.position.y) * easing.apply((Math.min(1, time/duration)))));
        }
        
        float distanceToTarget = position.dst(camera.target);
        // The camera is pushed back or pulled in so that its distance to the target eases toward
        // the scene distance.
        if (distanceToTarget < scene.distance)
        {
            position.add(distance.cpy().scl(-1).setLength((scene.distance - distanceToTarget) *  easing.apply((Math.min(1, time/duration)))));
        }
        else
        {
            position.add(distance.cpy().setLength((distanceToTarget - scene.distance) * easing.apply((Math.min(1, time/duration)))));
        }          
    }
    
    /**
     * Stop every ongoing animation and enable the input again
     */
    public final void stop()
    {
        // Ends every running tween and gives input back at once, unlike the complete callback
        // path.
        tweenManager.killAll();
        camera.active = true;
    }

    /**
     * The CameraMode constants.
     */
    public final static class CameraMode
    {

        /** The Constant ORBIT, this is basic mode */
        public final static int ORBIT = 2, 
        
        /** The follow mode */
        FOLLOW = 1, 
        
        /** The overview mode */
        OVERVIEW = 3;

    }

    /**
     * The camera limits; an infinite argument keeps the default value.
     */
    public static final class CameraLimits
    {

        /** The distance and the pitch. */
        public float distance, pitch = -30;

        /** The zoom. */
        public float zoom = 1.5f;
        
        /**
         * Instantiates new camera limits.
         *
         * @param distance the distance
         * @param pitch the pitch
         * @param zoom the zoom
         */
        public CameraLimits(final float distance, final float pitch, final float zoom)
        {
            // An infinite argument keeps the default; any finite value, negative included,
            // replaces it.
            if (!Float.isInfinite(distance))
                this.distance = distance;
            if (!Float.isInfinite(pitch))
                this.pitch = pitch;
            if (!Float.isInfinite(zoom))
                this.zoom = zoom;
        }
    }

    /**
     * The Class responsible to pause events at transition time.
     */
    static final class TransitionCallback implements TweenCallback
    {
        
        /** The model placer. */
        private final ModelPlacer target;
        
        /** The points of interest controller. */
        private final PoiController poi;
        
        /** The Camera Controller. */
        private final TrackballManipulator camera;
        
        /** The focus. */
        private final boolean focus;
        
        /**
         * Instantiates a new transition callback.
         *
         * @param controller the controller
         * @param target the target
         * @param poi the poi
         * @param update the focus state
         */
        TransitionCallback(final TrackballManipulator controller, final ModelPlacer target, final PoiController poi, final boolean update)
        {
            this.camera = controller;
            this.target = target;
            this.poi = poi;
            this.focus = update;
        }

        @Override
        public final void onEvent(final int transitionType, final BaseTween<?> source)
        {            
            // Without a camera the callback does nothing for any transition type.
            if (this.camera == null) return;
            
            switch (transitionType)
            {
            case 1: // begin
            {
                // Labels are hidden only while a session exists and either its item is mirrored or
                // it has a bounding box.
                if (target.session != null && (target.session.item != null && target.session.item.mirrored || (target.session.boundingBox != null)))
                {
                    target.session.labelsHidden = true;
                    camera.animator.fade(this.target.session, false);
                }
                // Points of interest and input stay disabled until the complete event restores
                // them.
                if (this.poi != null) this.poi.ready = false;
                camera.active = false;
                break;
            }
            case 8: // complete
            {
                if (this.camera != null)
                {
                    // Restores the state that the begin event set aside, in the same conditions
                    // for the labels.
                    camera.reorientPending = false;                      
                    if (target.session != null && (target.session.item != null && target.session.item.mirrored || (target.session.boundingBox != null)))
                    {
                        target.session.labelsHidden = false;
                        camera.animator.fade(this.target.session, true);
                    }
                    camera.active = true;
                    camera.idleTimer.reset();
                    if (this.poi != null)
                    {
                        this.poi.ready = true;
                        // While points of interest are invisible, any pending additions are
                        // dropped.
                        if (poi.currentMode == PoiController.PoiMode.POI_UNVISIBLE)
                        {
                            poi.addMode = false; // reset poi pending list
                            poi.pendingGroup = null;
                            poi.pendingPois.clear();
                        }
                        // With focus set, an add in progress is stopped first; removing is stopped
                        // only when no add applies.
                        if (focus && (poi.isPoiFocused() || poi.addMode))
                            poi.stopAdding();
                        else if (focus && (poi.isPoiExpanded() || poi.removeMode))
                            poi.stopRemoving();
                        if (!focus && poi.isPoiFocused() && poi.currentMode != PoiController.PoiMode.POI_UNVISIBLE)
                        {
                            if (poi.selectedGroup != null) 
                                for (PointOfInterestRepresentation p : poi.selectedGroup.getOtherPois())
                                    p.deactivate();

                            // A selected group that is focused without the focus flag is disposed
                            // if settings are persistent or not hidden, and set active otherwise.
                            if (poi.engine.inspectionMode || !poi.engine.viewerMode)
                                poi.selectedGroup.setMode(ObjectState.DISPOSED);
                            else
                                poi.selectedGroup.setMode(ObjectState.ACTIVE);
                        }
                    }
                }
                break;

            }
            }
        }
    }
    
}
