/*
 * Groups the anchor points of one entity into female points and one male location list, under a
 * named "anchor" Json object. Female points use the AnchorPoint serializer and the male part uses
 * LocationList, nested in its own "male" object.
 */
package com.talrerel.c.a.slots;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

/**
 * Anchor group assembly the male and female group for one entity.
 */
public class AnchorGroup {
    /**
     * Starts empty from the constructor and stays empty when read finds no "female" key.
     */
    public Array<AnchorPoint> females;
    /**
     * Stays null when read finds no "male" key.
     */
    public LocationList male;

    public AnchorGroup() {
        this.females = new Array<AnchorPoint>();
    }

    /**
     * Serializer
     */
    public static Json.Serializer<AnchorGroup> serializer() {
        return new Json.Serializer<AnchorGroup>() {
            @Override
            public void write(Json json, AnchorGroup object, Class knownType) {
                json.writeObjectStart("anchor");
                // A null or empty female list is left out of the output.
                if (object.females != null && object.females.size > 0) {
                    json.writeValue("female", object.females, Array.class, AnchorPoint.class);
                }
                // The male part is written only when it holds at least one location.
                if (object.male != null && object.male.values.size > 0) {
                    // The male object wraps the "location" key that LocationList writes, which is
                    // where read looks for it.
                    json.writeObjectStart("male");
                    json.writeValue(object.male, LocationList.class);
                    json.writeObjectEnd();
                }
                json.writeObjectEnd();
            }

            @Override
            public AnchorGroup read(Json json, JsonValue jsonData, Class type) {
                final AnchorGroup collection = new AnchorGroup();
                final JsonValue cursor = jsonData.get("anchor");
                if (cursor != null) {
                    JsonValue makingCursor = cursor.get("female");
                    if (makingCursor != null) {
                        collection.females = json.readValue(Array.class, AnchorPoint.class, makingCursor);
                    }
                    makingCursor = cursor.get("male");
                    if (makingCursor != null) {
                        collection.male = json.readValue(LocationList.class, makingCursor);
                    }
                }
                return collection;
            }
        };
    }
}
