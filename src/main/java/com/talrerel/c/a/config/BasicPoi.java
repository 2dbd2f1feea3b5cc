/*
 * Reads and writes a scene entity that has only the common id, name, position and rotation fields,
 * using SceneEntity's shared helpers inside one Json object.
 */
package com.talrerel.c.a.config;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.serial.entity.SceneEntity;

/**
 * BasicPoi
 * Information describing a single POI
 */
public class BasicPoi extends SceneEntity {
    /**
     * Serializer
     */
    public static Json.Serializer<BasicPoi> serializer() {
        return new Json.Serializer<BasicPoi>() {
            @Override
            public void write(Json json, BasicPoi object, Class knownType) {
                json.writeObjectStart();
                SceneEntity.writeFields(json, object);
                json.writeObjectEnd();
            }

            @Override
            public BasicPoi read(Json json, JsonValue jsonData, Class type) {
                final BasicPoi poi = new BasicPoi();
                // Only the common keys are read; any other keys in the object are left untouched.
                SceneEntity.readFields(json, jsonData, poi);
                return poi;
            }
        };
    }
}
