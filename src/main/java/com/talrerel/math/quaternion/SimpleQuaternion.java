/*
 * Standalone quaternion that declares its own w, x, y and z fields outside QuaternionData. The
 * no-argument constructor leaves all four at zero, and set overwrites them in one call.
 */
package com.talrerel.math.quaternion;

public final
class SimpleQuaternion extends QuaternionBase<SimpleQuaternion> {
    public float w, x, y, z;
    
    public
    SimpleQuaternion(Float w, Float x, Float y, Float z) {
        this.set(w, x, y, z);
    }
    
    public
    SimpleQuaternion() {}
    
    public final
    SimpleQuaternion set(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }
}
