/*
 * Null-tolerant 2D helpers: each delta is the first vector minus the second, and either vector
 * being null gives 0, so the distance is then 0 as well. For example, the distance from (3,4) to
 * (0,0) is 5.
 */
package com.talrerel.osmose.visualization.gdxengine.editor;

import com.badlogic.gdx.math.Vector2;

public final class VectorMath {
	public static double distance(final Vector2 first, final Vector2 second) {
		return Math.sqrt(deltaX(first, second) * deltaX(first, second) + deltaY(first, second) * deltaY(first, second));
	}

	/**
	 * The sign follows the argument order: deltaX((5,0),(2,0)) is 3 and the reverse is -3.
	 */
	public static float deltaX(final Vector2 vector1, final Vector2 vector2) {
		return vector1 == null || vector2 == null ? 0f : vector1.x - vector2.x;
	}

	public static float deltaY(final Vector2 vector1, final Vector2 vector2) {
		return vector1 == null || vector2 == null ? 0f : vector1.y - vector2.y;
	}
}
