/*
 * Mutable quaternion whose methods overwrite and return the same instance for chaining. It stores
 * the scalar part in z and the vector part in w, x, y. The no-argument constructor and a zero axis
 * both set (0,0,0,1), and setFromAxisAngle and both mul overloads write the cosine or scalar
 * result into z. setFromAxisAngle builds a unit rotation from an axis of any nonzero length, and
 * mul multiplies this on the left of its argument.
 */
package com.talrerel.math.quaternion;

import com.talrerel.math.vector.vec3.Vector32;

public final
class Quaternion2 extends QuaternionData<Quaternion2> {
    /**
     * Built through the byte constructor, so all three components are zero.
     */
    public static final Vector32 ZERO = new Vector32((byte) 0);
    
    /**
     * The boxed arguments are unboxed for the superclass constructor, so a null argument throws
     * NullPointerException.
     */
    public
    Quaternion2(Float w, Float x, Float y, Float z) {
        super(w, x, y, z);
    }
    
    public
    Quaternion2(Quaternion2 quaternion) {
        super(quaternion);
    }

    /**
     * The implicit superclass constructor zeroes all components before setFromAxisAngle overwrites
     * them.
     */
    public
    Quaternion2(Vector32 axis, Float angle) {
        this.setFromAxisAngle(axis, angle);
    }
    
    public
    Quaternion2() {
        super(0, 0, 0, 1);
    }
    
    public final Quaternion2
    setFromAxisAngle(Vector32 axis, float angle) {
        float len = axis.length();
        if (len == 0) {
            return this.set(0f, 0f, 0f, 1f);
        } else {
            // Multiplying the sine by 1/len normalizes the axis; for axis (0,0,2) and angle PI,
            // sin becomes 0.5, giving w=0, x=0, y=1 and z close to 0.
            float invLen = 1 / len;
            
            // Wrap the angle into a single turn, then halve it
            float halfAngle;
            // For a negative angle the remainder of its magnitude is subtracted from a full turn:
            // -PI/2 becomes 3PI/2, so the half angle is 3PI/4. A positive 5PI wraps to PI, giving
            // a half angle of PI/2.
            if (angle < 0) {
                halfAngle = (2f * (float) Math.PI - -angle % (2f * (float) Math.PI)) / 2f;
            } else {
                halfAngle = (angle % (2f * (float) Math.PI)) / 2f;
            }
            
            float sin = invLen * (float) Math.sin(halfAngle);
            float cos = (float) Math.cos(halfAngle);
            Quaternion2 result = this.set(axis.x * sin, axis.y * sin, axis.z * sin, cos);
            
            // Renormalizing only corrects rounding, because the axis was already scaled to unit
            // length; a zero norm is left alone so nothing is divided by zero.
            float norm = (float) Math.sqrt(result.w * result.w + result.x * result.x + result.y * result.y + result.z * result.z);
            if (norm != 0) {
                result.set(result.w / norm, result.x / norm, result.y / norm, result.z / norm);
            }
            return result;
        }
    }
    
    /**
     * Treats the argument as vector part (vX, vY, vZ) with scalar vW. All four new values are
     * computed from the old components before set runs, so updating this in place gives the
     * correct product.
     */
    public final Quaternion2
    mul(float vX, float vY, float vZ, float vW) {
        this.set(this.w * vW + this.z * vX + this.x * vZ - this.y * vY,
                 this.x * vW + this.z * vY + this.y * vX - this.w * vZ,
                 this.y * vW + this.z * vZ + this.w * vY - this.x * vX,
                 vW * this.z - vX * this.w - vY * this.x - vZ * this.y);
        return this;
    }
    
    /**
     * Same product with the argument in this class's layout, whose scalar is quaternion.z.
     */
    public final Quaternion2
    mul(Quaternion2 quaternion) {
        return this.set(this.z * quaternion.w + this.w * quaternion.z + this.x * quaternion.y - this.y * quaternion.x,
                        this.z * quaternion.x + this.x * quaternion.z + this.y * quaternion.w - this.w * quaternion.y,
                        this.z * quaternion.y + this.y * quaternion.z + this.w * quaternion.x - this.x * quaternion.w,
                        this.z * quaternion.z - this.w * quaternion.w - this.x * quaternion.x - this.y * quaternion.y);
    }
    
    @Override
    public final
    String toString() {
        return "[" + this.w + ";" + this.x + ";" + this.y + ";" + this.z + "]" + "\n";
    }
}
