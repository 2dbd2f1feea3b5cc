/*
 * Mutable three-component float vector. set, normalize, cross, add, sub and scl overwrite this
 * instance and return it for chaining, while length, dst, toArray and cpy leave it unchanged.
 * Every writer goes through setXYZ. The X, Y and Z constants are shared instances, so an in-place
 * operation on them changes the shared value; copy them with cpy first.
 */
package com.talrerel.math.vector.vec3;

import com.talrerel.math.matrix.Matrix42;
import com.talrerel.math.vector.vec2.Vector2;

public final class Vector32 extends Vector3Base {
    
    //region STATIC FIELDS
    
    public static final
    Vector32 X = new Vector32(1, 0, 0);
    
    public static final
    Vector32 Y = new Vector32(0, 1, 0);
    
    public static final
    Vector32 Z = new Vector32(0, 0, 1);
    
    protected static final
    Matrix42 scratch = new Matrix42();
    
    //endregion
    
    public float x, y, z;
    
    /**
     * Satisfies the abstract setter of Vector3Base by delegating to setXYZ.
     */
    @Override
    public final
    Vector3Base set(float x, float y, float z) {
        return this.setXYZ(x, y, z);
    }
    
    public
    Vector32(float x, float y, float z) {
        this.setXYZ(x, y, z);
    }
    
    /**
     * Private zero constructor, reached through the public byte overload, which ignores its
     * argument; any byte value gives (0,0,0).
     */
    private
    Vector32() {
        this(zero(), zero(), zero());
    }
    
    public
    Vector32(byte __zeros) {
        this();
    }
    
    public
    Vector32(Vector32 vector3) {this.set(vector3);}
    
    /**
     * Takes x and y from the 2D vector and sets z to 0.
     */
    public
    Vector32(Vector2 vector2) {
        this.set(vector2.x, vector2.y, zero());
    }
    
    public static
    float zero() {return 0;}
    
    /**
     * Static length of a vector given as three floats, using the same formula as length(); for
     * (3,4,0) it gives 5.
     */
    public static
    float lengthOf(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
    
    public final
    float[] toArray() {
        return new float[]{this.x, this.y, this.z};
    }
    
    /**
     * A zero-length vector is returned unchanged instead of being divided by zero.
     */
    public final Vector32
    normalize() {
        float len = this.length();
        
        if (len != 0) {
            this.setXYZ(this.x / len,
                        this.y / len,
                        this.z / len);
        }
        return this;
    }
    
    public final Vector32
    setXYZ(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        
        return this;
    }
    
    public final Vector32
    set(Vector32 vector3) {
        return this.setXYZ(vector3.x, vector3.y, vector3.z);
    }
    
    /**
     * Replaces this with this × vector3. All three results are computed before setXYZ assigns
     * them, so crossing a vector with itself yields (0,0,0), and X.cpy().cross(Y) gives (0,0,1).
     */
    public final Vector32
    cross(Vector32 vector3) {
        float vX = vector3.x, vY = vector3.y, vZ = vector3.z;
        return this.setXYZ(this.y * vZ - this.z * vY,
                           this.z * vX - this.x * vZ,
                           this.x * vY - this.y * vX);
    }
    
    public final Vector32
    add(float vX, float vY, float vZ) {
        this.x += vX;
        this.y += vY;
        this.z += vZ;
        return this;
    }
    
    public final Vector32
    sub(float x, float y, float z) {
        this.x -= x;
        this.y -= y;
        this.z -= z;
        return this;
    }
    
    public final Vector32
    add(Vector32 vector3) {
        return this.add(vector3.x, vector3.y, vector3.z);
    }
    
    public final Vector32
    sub(Vector32 vector3) {
        return this.sub(vector3.x, vector3.y, vector3.z);
    }
    
    public final
    float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
    
    /**
     * Euclidean distance that leaves both vectors unchanged; from (0,0,0) to (3,4,0) it is 5.
     */
    public final
    float dst(Vector32 vector3) {
        float dX = vector3.x - this.x;
        float dY = vector3.y - this.y;
        float dZ = vector3.z - this.z;
        return ((float) Math.sqrt(dX * dX + dY * dY + dZ * dZ));
    }
    
    public final Vector32
    scl(float r) {
        return this.setXYZ(x * r, y * r, z * r);
    }
    
    public final Vector32
    cpy() {
        return new Vector32(this);
    }
    
    /**
     * Exact bit-pattern comparison of each component with no tolerance: NaN matches NaN, and 0.0
     * differs from -0.0.
     */
    @Override
    public final
    boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            Vector32 other = (Vector32) o;
            return Float.floatToIntBits(this.x) == Float.floatToIntBits(other.x)
                    && Float.floatToIntBits(this.y) == Float.floatToIntBits(other.y)
                    && Float.floatToIntBits(this.z) == Float.floatToIntBits(other.z);
        }
        return false;
    }
    
    @Override
    public final
    String toString() {
        return "(" + this.x + "," + this.y + "," + this.z + ")";
    }
    
}
