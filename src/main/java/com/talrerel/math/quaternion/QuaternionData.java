/*
 * Generic quaternion holder with four public float components. set writes all four and returns the
 * instance as the subclass type C, so calls can be chained on subclasses such as Quaternion2.
 */
package com.talrerel.math.quaternion;

public class QuaternionData<C extends QuaternionData<C>> extends QuaternionBase<C> {
    public float w, x, y, z;
    
    public
    QuaternionData(float w, float x, float y, float z) {this.set(w, x, y, z);}
    
    public
    QuaternionData(QuaternionData<C> quaternionData) {this(quaternionData.w, quaternionData.x, quaternionData.y, quaternionData.z);}
    
    public
    QuaternionData() {this(0, 0, 0, 0);}
    
    public final
    C set(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
       // The unchecked cast holds as long as each subclass names itself as C.
       return (C) this;
    }
    
    @Override
    public
    boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only objects of exactly the same class compare equal; comparing bit patterns makes NaN
        // equal NaN and makes 0.0 differ from -0.0.
        if (o != null && getClass() == o.getClass()) {
            QuaternionData<?> other = (QuaternionData<?>) o;
            return Float.floatToIntBits(this.w) == Float.floatToIntBits(other.w)
                    && Float.floatToIntBits(this.x) == Float.floatToIntBits(other.x)
                    && Float.floatToIntBits(this.y) == Float.floatToIntBits(other.y)
                    && Float.floatToIntBits(this.z) == Float.floatToIntBits(other.z);
        }
        return false;
    }
    
    @Override
    public
    String toString() {
        return "(" + this.w + "," + this.x + "," + this.y + "," + this.z + ")";
    }
}
