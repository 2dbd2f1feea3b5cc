/*
 * Static vector, rectangle and quaternion helpers for the rendering code: projecting points onto
 * lines and segments, rounding vectors, finding the wall-facing corner of a rectangle, a ray–box
 * hit test, corner bounds and checks on individual components. Most helpers are pure functions of
 * their arguments, but several write into the vector they are given (the rounding helpers,
 * makeAbsolute, and the intersection output of intersectRayBox). Two pieces of static state are
 * shared. screenBounds is one mutable rectangle read by callers and resized through
 * setScreenBounds. scratch is a single work vector reused by intersectRayBox, so calls to it must
 * not run at the same time.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

//------------------------------------------------------------------------------
public final class Geometry {
    /**
     * Holds one Rectangle instance for the life of the class; setScreenBounds changes it in place,
     * so code holding this reference sees new sizes without fetching it again.
     */
    public static Rectangle screenBounds;

    //==========================================================================
    private static final Vector3 scratch = new Vector3();

    //--------------------------------------------------------------------------
    static {
        // Runs when the class is first loaded and reads Gdx.graphics, so Geometry must not be
        // touched before the libGDX backend has set up its graphics object.
        screenBounds = new Rectangle(0f, 0f, Gdx.graphics.getWidth(),
            Gdx.graphics.getHeight());
    }

    //--------------------------------------------------------------------------
    public static int maxValue(final Set<Integer> set) {
        // Starts at 0, not at the smallest integer, so an empty set returns 0 and so does a set of
        // only negatives, e.g. {-3, -7} gives 0; a null element would fail on unboxing.
        int result = 0, c;
        for (final Integer i : set) {
            c = i;
            if (c > result) {
                result = c;
            }
        }
        return result;
    }

    //--------------------------------------------------------------------------
    public static Vector3 projectPointOntoLine(final Vector3 point,
                                               final Vector3 lineStart,
                                               final Vector3 lineEnd) {
        // The unit direction runs from lineStart toward point, and distance is the length of
        // (lineEnd - lineStart) measured along it; the result is a new vector that far from
        // lineStart toward point. For example, start (0,0,0), point (2,0,0) and end (3,4,0) give
        // direction (1,0,0), distance 3 and result (3,0,0).
        final Vector3 direction = point.cpy().sub(lineStart).nor();
        final float distance = lineEnd.cpy().sub(lineStart).dot(direction);

        return lineStart.cpy().add(direction.scl(distance));
    }

    //--------------------------------------------------------------------------
    public static Vector3 closestPointOnSegment(final Vector3 point,
                                                final Vector3 lineStart,
                                                final Vector3 lineEnd) {
        // Uses the same direction and distance as projectPointOntoLine, then clamps: a distance of
        // zero or less returns lineStart, and a distance at least as long as point - lineStart
        // returns point. In those two cases the caller's own object comes back, not a copy, so
        // changing the result changes the argument.
        final Vector3 direction = point.cpy().sub(lineStart).nor();
        final float distance = lineEnd.cpy().sub(lineStart).dot(direction);

        // When point equals lineStart the direction is a zero vector, so distance is 0 and this
        // branch returns lineStart.
        if (distance <= 0) {
            return lineStart;
        } else if (distance >= point.cpy().sub(lineStart).len()) {
            return point;
        } else {
            return lineStart.cpy().add(direction.scl(distance));
        }
    }

    //--------------------------------------------------------------------------
    public static Vector2 closestPointOnSegment2D(final Vector2 point,
                                                  final Vector2 lineStart,
                                                  final Vector2 lineEnd) {
        // 2D twin of closestPointOnSegment, with the same clamping and the same return of the
        // caller's lineStart or point object in the clamped cases.
        final Vector2 direction = point.cpy().sub(lineStart).nor();
        final float distance = lineEnd.cpy().sub(lineStart).dot(direction);

        if (distance <= 0) {
            return lineStart;
        } else if (distance >= point.cpy().sub(lineStart).len()) {
            return point;
        } else {
            return lineStart.cpy().add(direction.scl(distance));
        }
    }

    //--------------------------------------------------------------------------
    /**
     * Round a vector to the specified precision.
     */
    public static Vector3 roundToPrecision(final Vector3 vector,
                                           final int precision) {
        // Changes the given vector in place and returns that same object. With precision 1000, x =
        // 1.23456 becomes round(1234.56) = 1235, then 1235 / 1000 = 1.235.
        return vector.set(
            Math.round(vector.x * precision) / (float) precision, Math.round(
                vector.y * precision) / (float) precision, Math
                .round(vector.z * precision) / (float) precision);
    }

    //--------------------------------------------------------------------------
    public static Vector3 roundToTens(final Vector3 vector) {
        // Rounds each component to the nearest multiple of 10, in place. Math.round rounds halves
        // toward positive infinity, so 15 gives 20 and -15 gives -10, while 14.9 gives 10.
        return vector.set(Math.round(vector.x / 10f) * 10f, Math
                .round(vector.y / 10f) * 10f, Math.round(vector.z / 10f) * 10f);
    }

    //--------------------------------------------------------------------------
    public static boolean isAtMostSum(final float number, final float a,
                                      final float b) {
        // Float.compare counts NaN as greater than every value, so a NaN number or a NaN sum gives
        // false.
        return Float.compare(number, a + b) <= 0;
    }

    //--------------------------------------------------------------------------
    public static boolean isNear(final float a, final float b,
                                 final float epsilon) {
        // Uses a strict bound: a difference exactly equal to epsilon is not near.
        return (Math.abs(a - b) < epsilon);
    }

    //--------------------------------------------------------------------------
    public static Vector2 findFacingCorner(final Vector2 wallStart,
                                           final Vector2 wallEnd,
                                           final Rectangle rectangle,
                                           final Vector2 wallNormal) {
        // All of this code assumes the rectangle is aligned with the X-Y plane
        final Vector2 lowerRight, upperRight, lowerLeft, upperLeft;
        // The four corners are new vectors built from the rectangle position (its lower-left) and
        // size, so a corner that is returned can be changed without touching the rectangle.
        lowerLeft = rectangle.getPosition(new Vector2());
        lowerRight = lowerLeft.cpy().add(rectangle.width, 0);
        upperRight =
            lowerLeft.cpy().add(rectangle.width, rectangle.height);
        upperLeft = lowerLeft.cpy().add(0, rectangle.height);

        final Vector2 center = rectangle.getCenter(new Vector2());

        // Find which corner is facing the wall
        float closeRatio1 = 0f,
            closeRatio2 = 0f,
            closeRatio3 = 0f,
            closeRatio4 = 0f;

        // A corner is a candidate only if its offset from the center points against wallNormal;
        // its ratio is then its distance to the wall segment, and other corners keep 0. With a
        // rectangle at (0,0) of size 2×2 and normal (1,0), only lowerLeft and upperLeft qualify,
        // since their x offset is -1.
        if (lowerLeft.cpy().sub(center).dot(wallNormal) < 0) {
            closeRatio1 =
                Intersector.distanceSegmentPoint(wallStart, wallEnd, lowerLeft);
        }

        if (lowerRight.cpy().sub(center).dot(wallNormal) < 0) {
            closeRatio2 = Intersector
                .distanceSegmentPoint(wallStart, wallEnd, lowerRight);
        }

        if (upperRight.cpy().sub(center).dot(wallNormal) < 0) {
            closeRatio3 =
                Intersector.distanceSegmentPoint(wallStart, wallEnd, upperRight);
        }

        if (upperLeft.cpy().sub(center).dot(wallNormal) < 0) {
            closeRatio4 = Intersector
                .distanceSegmentPoint(wallStart, wallEnd, upperLeft);
        }

        // Each test needs a strictly larger ratio than the other three, so the farthest candidate
        // from the wall wins. A tie for the top ratio, or no candidate at all, falls through every
        // test.
        if (closeRatio1 > closeRatio2 &&
            closeRatio1 > closeRatio3 && closeRatio1 > closeRatio4) {
            return lowerLeft;
        }
        if (closeRatio2 > closeRatio1 &&
            closeRatio2 > closeRatio3 && closeRatio2 > closeRatio4) {
            return lowerRight;
        }
        if (closeRatio3 > closeRatio1 &&
            closeRatio3 > closeRatio2 && closeRatio3 > closeRatio4) {
            return upperRight;
        }
        if (closeRatio4 > closeRatio1 &&
            closeRatio4 > closeRatio2 && closeRatio4 > closeRatio3) {
            return upperLeft;
        }

        // Reached on ties or when no corner faces against the normal; it returns a new (0,0)
        // vector, not a corner.
        return new Vector2();
    }

    //--------------------------------------------------------------------------
    public static boolean hasZeroComponent(final Vector3 vector) {
        // A null vector gives false rather than failing. A component counts only when it is
        // exactly 0, so 0.0001 does not count.
        return vector != null && (vector.x == 0 || vector.y == 0 ||
            vector.z == 0);
    }

    //--------------------------------------------------------------------------
    public static boolean isFinite(final Vector3 vector) {
        return !Float.isNaN(vector.x) && !Float.isInfinite(vector.x) &&
            !Float.isNaN(vector.y) && !Float.isInfinite(vector.y) &&
            !Float.isNaN(vector.z) && !Float.isInfinite(vector.z);
    }

    //--------------------------------------------------------------------------
    public static boolean isBetweenCollinear(final Vector3 vertexA,
                                             final Vector3 vertexB,
                                             final Vector3 point) {
        // True when point lies on the segment from vertexA toward vertexB. Its offset from vertexA
        // must be no longer than the segment and must point along it in the same direction.
        // Offsets that point the opposite way are rejected even when they are short enough.
        final Vector3 planned = vertexB.cpy().sub(vertexA);
        final Vector3 candidate = point.cpy().sub(vertexA);
        return candidate.len() <= planned.len() && candidate
            .isCollinear(planned) && !candidate.isCollinearOpposite(planned);
    }

    //--------------------------------------------------------------------------
    public static void roundToThousandth(final Vector3 vector) {
        roundToPrecision(vector, 1000);
    }

    //--------------------------------------------------------------------------
    public static boolean containsAny(final ArrayList<String> source,
                                      final List<String> toCheck,
                                      final boolean isTags) {
        // An empty toCheck list gives false before source is read at all.
        if (toCheck.isEmpty()) {
            return false;
        }

        for (final String checkedString : toCheck) {
            // In tag mode the match is by substring: a checked string matches if it contains any
            // source element. So source ["red"] and toCheck ["dark-red"] give true here, but false
            // in the exact mode below.
            if (isTags) {
                for (final String element : source) {
                    if (checkedString.contains(element)) {
                        return true;
                    }
                }
            } else {
                // Exact mode uses ArrayList.contains, which compares with equals.
                if (source.contains(checkedString)) {
                    return true;
                }
            }
        }

        return false;
    }

    //--------------------------------------------------------------------------
    public static boolean containsIdentity(final Object[] elements,
                                           final Object elementToSearch) {
        // Compares references with ==, not equals, so an equal but separate object does not match.
        // A null elementToSearch matches a null entry in the array.
        for (final Object element : elements) {
            if (elementToSearch == element) {
                return true;
            }
        }

        return false;
    }

    //--------------------------------------------------------------------------
    public static boolean intersectRayBox(final Vector3 origin,
                                          final Vector3 direction,
                                          final Vector3 min, final Vector3 max,
                                          final Vector3 intersection) {
        // Tests only the box faces the origin lies outside of and that the ray moves toward, one
        // axis at a time, and keeps the smallest non-negative t. An origin inside the box passes
        // none of the face guards and so gives false. t is measured in units of direction, which
        // need not be normalized.
        float bestT = Float.POSITIVE_INFINITY;
        Vector3 temp = null;
        float t;
        boolean foundAny = false;

        // YZ-plane (X-axis)
        if (origin.x <= min.x && direction.x > 0) {
            // For example, origin (-5,0,0), direction (1,0,0) and a box from -1 to 1 on every axis
            // give t = (-1 - -5) / 1 = 4 and hit point (-1,0,0), which lies inside the y and z
            // limits.
            t = (min.x - origin.x) / direction.x;
            if (t >= 0) {
                // Writes into the shared static scratch vector, so two calls that overlap would
                // overwrite each other's hit point.
                temp = scratch.set(direction).scl(t).add(origin);
                if (temp.y >= min.y && temp.y <= max.y &&
                    temp.z >= min.z && temp.z <= max.z) {
                    foundAny = true;
                    bestT = t;
                }
            }
        }

        if (origin.x >= max.x && direction.x < 0) {
            t = (max.x - origin.x) / direction.x;
            if (t >= 0) {
                temp = scratch.set(direction).scl(t).add(origin);
                if (temp.y >= min.y && temp.y <= max.y &&
                    temp.z >= min.z && temp.z <= max.z) {
                    // The first hit found sets bestT directly; later faces replace it only with a
                    // strictly smaller t, so on equal t the face tested earlier is kept.
                    if (!foundAny || t < bestT) {
                        foundAny = true;
                        bestT = t;
                    }
                }
            }
        }

        // XZ-plane (Y-axis)
        if (origin.y <= min.y && direction.y > 0) {
            t = (min.y - origin.y) / direction.y;
            if (t >= 0) {
                temp = scratch.set(direction).scl(t).add(origin);
                if (temp.x >= min.x && temp.x <= max.x &&
                    temp.z >= min.z && temp.z <= max.z) {
                    if (!foundAny || t < bestT) {
                        foundAny = true;
                        bestT = t;
                    }
                }
            }
        }

        if (origin.y >= max.y && direction.y < 0) {
            t = (max.y - origin.y) / direction.y;
            if (t >= 0) {
                temp = scratch.set(direction).scl(t).add(origin);
                if (temp.x >= min.x && temp.x <= max.x &&
                    temp.z >= min.z && temp.z <= max.z) {
                    if (!foundAny || t < bestT) {
                        foundAny = true;
                        bestT = t;
                    }
                }
            }
        }

        // XY-plane (Z-axis)
        if (origin.z <= min.z && direction.z > 0) {
            t = (min.z - origin.z) / direction.z;
            if (t >= 0) {
                temp = scratch.set(direction).scl(t).add(origin);
                if (temp.x >= min.x && temp.x <= max.x &&
                    temp.y >= min.y && temp.y <= max.y) {
                    if (!foundAny || t < bestT) {
                        foundAny = true;
                        bestT = t;
                    }
                }
            }
        }

        if (origin.z >= max.z && direction.z < 0) {
            t = (max.z - origin.z) / direction.z;
            if (t >= 0) {
                temp = scratch.set(direction).scl(t).add(origin);
                if (temp.x >= min.x && temp.x <= max.x &&
                    temp.y >= min.y && temp.y <= max.y) {
                    if (!foundAny || t < bestT) {
                        foundAny = true;
                        bestT = t;
                    }
                }
            }
        }

        // Set intersection and return
        if (foundAny) {
            // The output vector is optional: null skips the write, but the boolean result is still
            // returned.
            if (intersection != null) {
                intersection.set(direction).scl(bestT).add(origin);
                // Clamps each coordinate to the box so that float error in t cannot leave the
                // reported point slightly outside min and max.
                if (intersection.x < min.x) {
                    intersection.x = min.x;
                } else if (intersection.x > max.x) {
                    intersection.x = max.x;
                }
                if (intersection.y < min.y) {
                    intersection.y = min.y;
                } else if (intersection.y > max.y) {
                    intersection.y = max.y;
                }
                if (intersection.z < min.z) {
                    intersection.z = min.z;
                } else if (intersection.z > max.z) {
                    intersection.z = max.z;
                }
            }
            return true;
        }

        return false;
    }

    //--------------------------------------------------------------------------
    /**
     * Return a {@link Vector3} representing a coordinate where the X-, Y-, and
     *  Z-axes will be less than or equal to the X-, Y-, and Z-axes of any point
     *  contained within the bounding box formed by the indicated corners.
     */
    public static Vector3 minCorner(final Vector3 corner1,
                                    final Vector3 corner2,
                                    final Vector3 corner3,
                                    final Vector3 corner4,
                                    final Vector3 corner5,
                                    final Vector3 corner6,
                                    final Vector3 corner7,
                                    final Vector3 corner8) {
        return new Vector3(
            minOf(corner1.x, corner2.x, corner3.x,
                corner4.x, corner5.x, corner6.x,
                corner7.x, corner8.x),
            minOf(corner1.y, corner2.y, corner3.y,
                corner4.y, corner5.y, corner6.y,
                corner7.y, corner8.y),
            minOf(corner1.z, corner2.z, corner3.z,
                corner4.z, corner5.z, corner6.z,
                corner7.z, corner8.z));
    }

    //--------------------------------------------------------------------------
    /**
     * Return a {@link Vector3} representing a coordinate where the X-, Y-, and
     *  Z-axes will be greater than or equal to the X-, Y-, and Z-axes of any
     *  point contained within the bounding box formed by the indicated corners.
     */
    public static Vector3 maxCorner(final Vector3 corner1,
                                    final Vector3 corner2,
                                    final Vector3 corner3,
                                    final Vector3 corner4,
                                    final Vector3 corner5,
                                    final Vector3 corner6,
                                    final Vector3 corner7,
                                    final Vector3 corner8) {
        return new Vector3(
            maxOf(corner1.x, corner2.x, corner3.x,
                corner4.x, corner5.x, corner6.x,
                corner7.x, corner8.x),
            maxOf(corner1.y, corner2.y, corner3.y,
                corner4.y, corner5.y, corner6.y,
                corner7.y, corner8.y),
            maxOf(corner1.z, corner2.z, corner3.z,
                corner4.z, corner5.z, corner6.z,
                corner7.z, corner8.z));
    }

    //--------------------------------------------------------------------------
    /**
     * Return the smallest of the 8 numbers you pass in.
     */
    private static float minOf(final float... values) {
        // Reads exactly indexes 0 to 7, so fewer than eight values throws
        // ArrayIndexOutOfBoundsException and any values past the eighth are ignored.
        float min = Float.POSITIVE_INFINITY;
        for (int index = 0; index < 8; ++index) {
            min = Math.min(min, values[index]);
        }
        return min;
    }

    //--------------------------------------------------------------------------
    /**
     * Return the largest of the numbers you pass in.
     */
    public static float maxOf(final float... values) {
        // Handles any number of values; an empty call returns Float.NEGATIVE_INFINITY.
        float max = Float.NEGATIVE_INFINITY;
        for (final float comparisonTarget : values) {
            max = Math.max(max, comparisonTarget);
        }
        return max;
    }

    //--------------------------------------------------------------------------
    public static void setScreenBounds(final int width, final int height) {
        // Resizes the shared rectangle in place and keeps its origin at (0,0).
        screenBounds.set(0, 0, width, height);
    }

    //--------------------------------------------------------------------------
    /**
     * Whether every component of the vector is within 0.1 of zero.
     */
    public static boolean isZero(final Vector3 vector) {
        // The 0.1 tolerance is absolute and checked on each axis, so (0.09, -0.09, 0) counts as
        // zero.
        return Math.abs(vector.x) < .1f && Math.abs(vector.y) < .1f &&
            Math.abs(vector.z) < .1f;
    }

    //--------------------------------------------------------------------------
    public static boolean anyComponentLess(final Vector3 left,
                                           final Vector3 right) {
        // True if even one axis of left is smaller. For example, (5,0,5) against (1,1,1) gives
        // true because of y.
        return left.x < right.x || left.y < right.y || left.z < right.z;
    }

    //--------------------------------------------------------------------------
    public static boolean isValidRotation(final Quaternion quaternion) {
        // Rejects the all-zero quaternion and any NaN or infinite component; it does not check
        // that the quaternion has unit length.
        return !(quaternion.x == 0 && quaternion.y == 0 && quaternion.z == 0 &&
            quaternion.w == 0) && !Float.isInfinite(quaternion.x) &&
            !Float.isNaN(quaternion.x) &&
            !Float.isInfinite(quaternion.y) &&
            !Float.isNaN(quaternion.y) && !Float.isInfinite(quaternion.z) &&
            !Float.isNaN(quaternion.z) && !Float.isInfinite(quaternion.w) &&
            !Float.isNaN(quaternion.w);
    }

    //--------------------------------------------------------------------------
    /**
     * Convert the components of the given {@link Vector3} to their absolute
     *  values, in place.
     */
    public static void makeAbsolute(final Vector3 mirroredScale) {
        // Changes the given vector in place, e.g. (-2, 3, -0.5) becomes (2, 3, 0.5).
        mirroredScale.set(Math.abs(mirroredScale.x), Math.abs(mirroredScale.y),
            Math.abs(mirroredScale.z));
    }

    //--------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
