/*
 * Converts between the app's data types (Placement, Rgba, Vector32, ModelType) and libGDX math
 * types or the engine's Model3D types. Vectors and rotations are copied into newly built objects
 * rather than shared.
 */
package com.talrerel.osmose.core.support;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.data.Placement;
import com.talrerel.osmose.core.model.data.Rgba;
import com.talrerel.osmose.core.model.data.Vector32;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

import java.util.Map;

public final class ModelConverters {
    public static Model3D.Type toModel3DType(ModelType shadeType) {
        // Each of the three known model types maps to the same-named engine type; any other value
        // throws IllegalArgumentException, and a null argument fails in the switch with a
        // NullPointerException.
        switch (shadeType) {
            case furniture:
                return Model3D.Type.furniture;
            case accessory:
                return Model3D.Type.accessory;
            case shade:
                return Model3D.Type.shade;
            default:
                throw new IllegalArgumentException("Unsuported model type : " + shadeType);
        }
    }

    public static Quaternion toQuaternion(Rgba rotation) {
        // Rgba carries the rotation here: red, green, blue and alpha become the quaternion's x, y,
        // z and w.
        return new Quaternion(
            rotation.red,
            rotation.green,
            rotation.blue,
            rotation.alpha
        );
    }

    public static Map<Long, Placement> toPlacements(Map<Long, Model3D.Transform> transforms) {
        // Keys are kept as they are; each rotation's x, y, z, w is stored back into red, green,
        // blue, alpha, the inverse of toQuaternion, so a placement survives a round trip through
        // toModel3DTransform.
        final Map<Long, Placement> placements = Maps.newHashMapWithExpectedSize(transforms.size());
        for (Map.Entry<Long, Model3D.Transform> transform : transforms.entrySet()) {
            final Long key = transform.getKey();
            final Model3D.Transform value = transform.getValue();
            placements.put(key, new Placement(toPosition(value.position), new Rgba(value.rotation.x, value.rotation.y, value.rotation.z, value.rotation.w)));
        }
        return placements;
    }

    public static Model3D.Transform toModel3DTransform(Placement placement) {
        return new Model3D.Transform(
            toVector3(placement.position),
            toQuaternion(placement.rotation)
        );
    }

    /**
     * Component-wise copy into a new object, so later changes to either vector do not reach the
     * other.
     */
    public static Vector32 toPosition(Vector3 vector3) {
        return new Vector32(
            vector3.x,
            vector3.y,
            vector3.z
        );
    }

    public static Vector3 toVector3(Vector32 position) {
        return new Vector3(
            position.x,
            position.y,
            position.z
        );
    }
}
