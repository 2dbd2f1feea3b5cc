/*
 * A 2D float vector. The base-class set method and every constructor end in setXY, so all writes
 * go through one place.
 */
package com.talrerel.math.vector.vec2;

/**
 * Mutable 2D vector; every setter changes this instance and returns it for chaining.
 */
public final class Vector2 extends Vector2Base {
    
    public float x, y;
    
    @Override
    public final Vector2Base set(float x, float y) {
        // The result is this same instance, typed as Vector2Base.
        return this.setXY(x, y);
    }
    
    public
    Vector2(Float x, Float y) {
        // Boxed arguments are unboxed here, so a null x or y throws NullPointerException.
        this.setXY(x, y);
    }
    
    private
    Vector2(Float v) {
        this(v, v);
    }
    
    public
    Vector2() {
        // Starts at (0,0).
        this(0f);
    }
    
    private
    Vector2(Vector2 vector2) {
        this(vector2.x, vector2.y);
    }
    
    public final Vector2
    setXY(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }
    
    @Override
    public final
    float dot(float vX, float vY) {
        // Example: (2, 3) dotted with (4, 5) gives 8 + 15 = 23.
        return vX * this.x + vY * this.y;
    }
    
    public final Vector2
    copy() {
        // Returns a new independent instance, so later changes to either vector do not affect the
        // other.
        return new Vector2(this);
    }
    
    @Override
    public final
    boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class must match, so an instance of another Vector2Base subclass is never
        // equal.
        if (o != null && getClass() == o.getClass()) {
            Vector2 other = (Vector2) o;
            // Compares bit patterns, so NaN equals NaN but 0.0f and -0.0f differ; hashCode is not
            // overridden to match.
            return Float.floatToIntBits(this.x) == Float.floatToIntBits(other.x)
                    && Float.floatToIntBits(this.y) == Float.floatToIntBits(other.y);
        }
        return false;
    }
    
    @Override
    public final
    String toString() {
        // Example: (1, 2) prints as "(1.0,2.0)".
        return "(" + x + "," + y + ")";
    }
    
}
