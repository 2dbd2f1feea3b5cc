/*
 * Reads and writes a scene entity together with its list of locations. The common fields and the
 * "location" key sit side by side in one Json object.
 */
package com.talrerel.c.a.slots;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.serial.entity.SceneEntity;

/**
 * Anchor point entity with its locations
 */
public class AnchorPoint extends SceneEntity {
    public LocationList location;

    /**
     * Serializer
     */
    public static Json.Serializer<AnchorPoint> serializer() {
        return new Json.Serializer<AnchorPoint>() {
            @Override
            public void write(Json json, AnchorPoint object, Class knownType) {
                json.writeObjectStart();
                SceneEntity.writeFields(json, object);
                if (object.location != null) {
                    // LocationList writes its "location" key straight into this object, not into a
                    // child.
                    json.writeValue(object.location, LocationList.class);
                }
                json.writeObjectEnd();
            }

            @Override
            public AnchorPoint read(Json json, JsonValue jsonData, Class type) {
                final AnchorPoint point = new AnchorPoint();
                SceneEntity.readFields(json, jsonData, point);
                // Reads the "location" key from this same object, matching how write placed it.
                point.location = json.readValue(LocationList.class, jsonData);
                return point;
            }
        };
    }
}
