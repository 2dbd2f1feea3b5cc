package com.talrerel.osmose.visualization.gdxengine.camera;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.math.Vector3;

/**
 * Provides the accessors for the tween engine
 * 
 */
public final class CameraAccessor implements TweenAccessor
{

    /**
     * Shared by every instance; case 6 does nothing while it is null.
     */
    private static Vector3 anchor;

    /*
     * (non-Javadoc)
     * 
     * @see aurelienribon.tweenengine.TweenAccessor#getValues(java.lang.Object, int, float[])
     */
    @Override
    public final int getValues(final Object target, final int tweenType, final float[] returnValues)
    {
        final TrackballManipulator camera = (TrackballManipulator) target;

        // Fresh vectors are filled by getVectors on each call, so the returned values are a
        // snapshot of the camera state.
        final Vector3 position = new Vector3();
        final Vector3 direction = new Vector3();
        final Vector3 destination = camera.target;
        final Vector3 up = new Vector3();
        camera.readState(position, direction, up);

        switch (tweenType)
        {

        case 1: // horizontal angle around the target
            // The angle is measured on the offset from the target, not on the absolute position.
            returnValues[0] = horizontalAngle(position.cpy().sub(camera.target));
            return 1;

        case 2: // altitude
            returnValues[0] = position.y;
            return 1;

        case 3: // position
            returnValues[0] = position.x;
            returnValues[1] = position.y;
            returnValues[2] = position.z;
            return 3;

        case 4: // target
            returnValues[0] = destination.x;
            returnValues[1] = destination.y;
            returnValues[2] = destination.z;
            return 3;

        case 5: // up vector
            returnValues[0] = up.x;
            returnValues[1] = up.y;
            returnValues[2] = up.z;
            return 3;

        case 6: // horizontal angle around the anchor
            if (anchor != null)
            {
                returnValues[0] = horizontalAngle(position.cpy().sub(anchor));
                return 1;
            }
            // With no anchor set, case 6 yields no values.
            return 0;

        case 7: // distance to the target
            returnValues[0] = destination.dst(position);
            return 1;
        }

        // Unknown tween types return -1, unlike the 0 returned when the anchor is missing.
        return -1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see aurelienribon.tweenengine.TweenAccessor#setValues(java.lang.Object, int, float[])
     */
    @Override
    public final void setValues(final Object target, final int tweenType, final float[] newValues)
    {
        final TrackballManipulator camera = (TrackballManipulator) target;
        final Vector3 position = new Vector3();
        final Vector3 direction = new Vector3();
        final Vector3 up = new Vector3();
        final Vector3 destination = camera.target;
        camera.readState(position, direction, up);

        switch (tweenType)
        {

        case 1:
            position.set(rotateAround(newValues[0], position, camera.target));
            camera.applyState(position, direction, up);
            break;

        case 2:
            position.y = newValues[0];
            camera.applyState(position, direction, up);
            break;

        case 3:
            position.set(newValues[0], newValues[1], newValues[2]);
            camera.applyState(position, direction, up);
            break;

        case 4:
            // Replaces the target vector instead of writing into it, so earlier references to the
            // old target keep the old value.
            camera.target = new Vector3(newValues[0], newValues[1], newValues[2]);
            break;

        case 5:
            up.set(new Vector3(newValues[0], newValues[1], newValues[2]));
            camera.applyState(position, direction, up);
            break;

        case 6:
            if (anchor != null)
            {
                position.set(rotateAround(newValues[0], position, anchor));
                camera.applyState(position, direction, up);
            }
            break;

        case 7:
            // Places the camera on the line back from the target along the view direction; for
            // example, a target at the origin, a direction of (0,0,-1) and a value of 5 give a
            // position of (0,0,5).
            position.set(destination.cpy().add(direction.cpy().scl(-1).setLength(newValues[0])));
            camera.applyState(position, direction, up);
            break;
        }
        // Runs for every tween type, including those that changed nothing.
        camera.orientTowards(position);
    }

    /**
     * Rotates the position around the vertical axis through the anchor so that its horizontal angle becomes the given one.
     *
     * @param initialY the wanted horizontal angle in degrees
     * @param position the position to rotate
     * @param anchor the center of the rotation
     * @return the rotated position
     */
    public static Vector3 rotateAround(float initialY, Vector3 position, Vector3 anchor)
    {

        // The passed position is changed in place and also returned.
        position.sub(anchor);
        // theta is the change needed to reach the wanted angle; for example, 90 wanted from a
        // current 30 gives a rotation of 60 degrees about Y.
        final float theta = initialY - horizontalAngle(position);
        position.rotate(Vector3.Y, theta);
        position.add(anchor);

        return position;
    }

    /**
     * Return the horizontal angle in degrees, measured from the +Oz axis, between 0 and 360.
     *
     * @param position the position
     * @return the float
     */
    public static float horizontalAngle(final Vector3 position)
    {
        // Only x and z count; a position straight above or below the center has no horizontal
        // direction, so the angle is not meaningful there.
        final Vector3 direction = new Vector3(position.x, 0, position.z).nor();
        final float dx = direction.dot(Vector3.X);
        // acos gives 0 to 180 degrees from +Z; the factor converts radians to degrees.
        final double a = Math.abs(Math.acos(direction.dot(Vector3.Z)) * 57.2957763671875); // 180/PI
        // A negative x side is mapped to 180 to 360, so for example x=-1, z=0 gives 270.
        return (float) ((dx < 0) ? 360 - a : a);
    }

    /**
     * Sets the anchor.
     * 
     * @param anchor the new anchor
     */
    public static void setAnchor(final Vector3 anchor)
    {
        CameraAccessor.anchor = anchor;
    }

}
