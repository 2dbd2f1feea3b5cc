/*
 * Reads and writes the fields shared by serialized scene entities: id, name, position and
 * rotation. Subclass serializers call readFields and writeFields inside their own open Json
 * object, then add their own keys.
 */
package com.talrerel.serial.entity;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

/**
 * SceneEntity
 * Common fields of a serialized scene entity
 */
public class SceneEntity {
    /**
     * Read the common entity fields
     */
    public static void readFields(Json json, JsonValue jsonData, SceneEntity object) {
        object.entityId = json.readValue("id", String.class, jsonData);
        object.entityName = json.readValue("name", String.class, jsonData);
        // POSITION is a three-number array read by index, so [1, 2, 3] becomes the vector (1, 2,
        // 3); the key must be present.
        final JsonValue position = jsonData.get("POSITION");
        object.position = new Vector3(
            position.getFloat(X_POS),
            position.getFloat(Y_POS),
            position.getFloat(Z_POS)
        );
        // ROTATION holds four numbers in x, y, z, w order, the same order Quaternion's constructor
        // takes.
        final JsonValue rotation = jsonData.get("ROTATION");
        object.rotation = new Quaternion(
            rotation.getFloat(X_POS),
            rotation.getFloat(Y_POS),
            rotation.getFloat(Z_POS),
            rotation.getFloat(W_POS)
        );
    }

    /**
     * Write the common entity fields
     */
    public static void writeFields(Json json, SceneEntity object) {
        // Writes the two arrays first and then id and name, using the same keys and component
        // order that readFields reads back.
        json.writeArrayStart("POSITION");
        json.writeValue(Float.valueOf(object.position.x));
        json.writeValue(Float.valueOf(object.position.y));
        json.writeValue(Float.valueOf(object.position.z));
        json.writeArrayEnd();
        json.writeArrayStart("ROTATION");
        json.writeValue(Float.valueOf(object.rotation.x));
        json.writeValue(Float.valueOf(object.rotation.y));
        json.writeValue(Float.valueOf(object.rotation.z));
        json.writeValue(Float.valueOf(object.rotation.w));
        json.writeArrayEnd();
        json.writeValue("id", object.entityId);
        json.writeValue("name", object.entityName);
    }

    /**
     * Must be set before writeFields is called, since its components are read directly.
     */
    public Vector3 position;
    public Quaternion rotation;
    public String entityId;
    public String entityName;

    /**
     * Index of the X component
     */
    private static final int X_POS = 0;

    /**
     * Index of the Y component
     */
    private static final int Y_POS = 1;

    /**
     * Index of the Z component
     */
    private static final int Z_POS = 2;

    /**
     * Index of the W component
     */
    private static final int W_POS = 3;
}
