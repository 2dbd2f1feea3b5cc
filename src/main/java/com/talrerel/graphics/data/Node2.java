/*
 * Plain data for one scene node: its id and parent id; its translation, rotation and scale; parts
 * pairing a mesh id with a material id and named bone matrices; and child nodes.
 */
package com.talrerel.graphics.data;

import com.talrerel.collection.InnerArray;
import com.talrerel.math.matrix.Matrix42;
import com.talrerel.math.quaternion.Quaternion2;
import com.talrerel.math.vector.vec3.Vector32;
import java.util.HashMap;

public final class Node2 {
    public static final class NodePart2 {
        public String meshId;
        public String materialId;
        public HashMap<String, Matrix42> bones;
    }

    public String id;
    public String parentId;
    public Vector32 translation;
    public Quaternion2 rotation;
    public Vector32 scale;
    public InnerArray<NodePart2> parts;
    public InnerArray<Node2> children;
}
