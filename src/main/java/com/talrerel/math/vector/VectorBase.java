/*
 * Empty abstract root of the vector and quaternion hierarchy, parameterized by the concrete type.
 */
package com.talrerel.math.vector;

public abstract class VectorBase<T extends VectorBase> {}
