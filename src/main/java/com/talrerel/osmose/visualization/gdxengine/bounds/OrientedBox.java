/*
 * Models a box in 3D space that can be turned freely, kept as a centroid, full side lengths in
 * extents, three unit axis vectors, a pivot point and a matrix that carries world offsets into the
 * box's own frame. Most mutators rewrite some of centroid, extents and axes, rebuild
 * rotationMatrix when the axes change, and then call updateCorners, which regenerates the eight
 * corners, the twelve edge segments and the vertices array. Rotations first move the centroid onto
 * a pivot, rebuild there, and then shift the centroid and corners back by the rotated offset.
 * Queries such as containsPoint, isOnFace, intersectRay and extend move points into the box frame
 * so plain axis-aligned comparisons suffice. intersects leaves per-axis results in two maps that
 * getSeparatedCorners reads later, so that method reflects only the latest intersects call.
 */
package com.talrerel.osmose.visualization.gdxengine.bounds;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.poi.LineSegment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * An Object Oriented Bounding Box.
 * Contains the points on demand necessary to work with the Seperating Axis Theorem.
 */
public final class OrientedBox extends ConvexHull implements Serializable {

	/**
	 * The six faces are named by the local axis they face and its sign; FACE_ERROR is what the
	 * face lookups return when no face matches, and getPlane gives a default Plane for it.
	 */
	public enum Face {
		FACE_X_POS, FACE_X_NEG, FACE_Y_POS, FACE_Y_NEG, FACE_Z_POS, FACE_Z_NEG, FACE_ERROR
	}

	/**
	 * Filled only by intersects, keyed by this box's own axis vectors; setAll replaces the map
	 * with an empty one, so any change that goes through setAll discards earlier results.
	 */
	public Map<Vector3, Float>                separations;

	/**
	 * Per-axis flags from the last intersects call, keyed like separations; getSeparatedCorners is
	 * the only reader.
	 */
	private Map<Vector3, Boolean> separationFlags;

	/**
	 * Each corner is named by the sign of its offset from the centroid along axisX, axisY and
	 * axisZ in that order, e.g. cornerPosNegNeg is centroid + hx·axisX − hy·axisY − hz·axisZ with
	 * h the half extents. The fields are final and rewritten in place, and vertices holds these
	 * very objects.
	 */
	private final Vector3 cornerNegNegNeg = new Vector3();
	private final Vector3 cornerNegNegPos = new Vector3();
	private final Vector3 cornerNegPosPos = new Vector3();
	private final Vector3 cornerNegPosNeg = new Vector3();
	private final Vector3 cornerPosNegNeg = new Vector3();
	private final Vector3 cornerPosNegPos = new Vector3();
	private final Vector3 cornerPosPosPos = new Vector3();
	private final Vector3 cornerPosPosNeg = new Vector3();

	/**
	 * Endpoints are copies set in updateCorners: LK, MJ, HG and IF run along local y; LM, JK, FG
	 * and IH along local z; HL, GK, IM and JF along local x.
	 */
	public final LineSegment edgeLK = new LineSegment();
	public final LineSegment edgeMJ = new LineSegment();
	public final LineSegment edgeLM = new LineSegment();
	public final LineSegment edgeJK = new LineSegment();
	public final LineSegment edgeHG = new LineSegment();
	public final LineSegment edgeIF = new LineSegment();
	public final LineSegment edgeFG = new LineSegment();
	public final LineSegment edgeIH = new LineSegment();
	public final LineSegment edgeHL = new LineSegment();
	public final LineSegment edgeGK = new LineSegment();
	public final LineSegment edgeIM = new LineSegment();
	public final LineSegment edgeJF = new LineSegment();

	/**
	 * The point that rotate, rotateBy and applyMatrix turn the box about; setOrigin changes it
	 * without moving the box.
	 */
	public final Vector3 pivot = new Vector3();

	/**
	 * Holds the same LineSegment instances as the fields above, ordered x edges, then y edges,
	 * then z edges; updateCorners sets them in place, so the list stays in step without being
	 * rebuilt.
	 */
	public final ArrayList<LineSegment> edges = new ArrayList<>(Arrays.asList(edgeHL, edgeGK, edgeIM, edgeJF, edgeLK, edgeMJ, edgeHG, edgeIF, edgeFG, edgeIH, edgeLM, edgeJK));

	/**
	 * Unit vectors in world space. setAll swaps in new objects, while rotate, rotateBy,
	 * rotateAround and applyMatrix change the existing ones in place.
	 */
	public Vector3 axisZ     = new Vector3();
	public Vector3 axisX       = new Vector3();
	public Vector3 axisY     = new Vector3();
	/**
	 * Multiplying a world offset from the centroid by this matrix gives box-local coordinates; its
	 * transpose does the reverse, and updateCorners, extend and intersectRay all use that pair.
	 */
	private Matrix3      rotationMatrix = new Matrix3();

	/**
	 * Delegates to applyMatrix, so this box itself is changed and returned, not a copy.
	 */
	@Override
	public final ConvexHull transform(Matrix4 matrix) {
		return applyMatrix(matrix);
	}

	//Constructors

	/**
	 * Creates an empty OrientedBox centered at the origin
	 */
	public OrientedBox() {
		// Extents are zero, so hasVolume is false and the first extend treats this box as empty.
		setAll(new Vector3(), Vector3.X.cpy(), Vector3.Y.cpy(), Vector3.Z.cpy(),
				new Vector3(), new Vector3());
	}

	/**
	 * Creates an OrientedBox whose y axis is the world Y axis.
	 * @param origin the center
	 * @param xAxis the direction used as the box's z axis; the x axis is Y cross this direction
	 * @param yAxis the dimensions of the box
	 */
	public OrientedBox(Vector3 origin, Vector3 xAxis, Vector3 yAxis) {
		// Y cross xAxis is perpendicular to both, e.g. xAxis (0,0,1) gives axisX (1,0,0); an xAxis
		// parallel to Y gives a zero axisX and hasVolume then reports false. setAll copies
		// Vector3.Y before normalising, so the constant is not changed. The pivot starts at the
		// world origin.
		setAll(origin, Vector3.Y.cpy().crs(xAxis), Vector3.Y, xAxis, yAxis, new Vector3());
	}

	/**
	 * Creates an OrientedBox with defined dimension, origin and orientation. Axis order is not verified.
	 * @param origin the Vector3
	 * @param xAxis xAxis of the rectangle
	 * @param yAxis yAxis of the rectangle
	 * @param zAxis zAxis of the rectangle
	 * @param dimension the dimension of the rectangle
	 */
	private OrientedBox(Vector3 origin, Vector3 xAxis, Vector3 yAxis, Vector3 zAxis, Vector3 dimension, Vector3 pivot) {
		// nor() normalises the caller's vectors in place; copy() hands in fresh copies, so its own
		// fields are untouched.
		setAll(origin, xAxis.nor(), yAxis.nor(), zAxis.nor(), dimension, pivot);
	}

	/**
	 * Produces an axis-aligned box whose pivot sits at its center.
	 */
	public OrientedBox(BoundingBox box) {
		this.set(box);
	}

	/**
	 * Copies every field through set, so no vector is shared with the source.
	 */
	public OrientedBox(OrientedBox other) {
		this.set(other);
	}

	/**
	 * Copies the center into the given vector.
	 */
	public final Vector3 updateSimplex(Vector3 vector) {
		// Writes into the caller's vector and returns it, so no internal vector escapes; the
		// corner getters below follow the same pattern.
		vector.set(this.centroid);
		return vector;
	}

	public final float getCenterX() {
		return centroid.x;
	}

	public final float getCenterY() {
		return centroid.y;
	}

	public final float getCenterZ() {
		return centroid.z;
	}

	public final Vector3 getCornerNegNegNeg(Vector3 vector) {
		vector.set(this.cornerNegNegNeg);
		return vector;
	}

	public final Vector3 getCornerNegNegPos(Vector3 vector) {
		vector.set(this.cornerNegNegPos);
		return vector;
	}

	public final Vector3 getCornerNegPosNeg(Vector3 vector) {
		vector.set(this.cornerNegPosNeg);
		return vector;
	}

	public final Vector3 getCornerNegPosPos(Vector3 vector) {
		vector.set(this.cornerNegPosPos);
		return vector;
	}


	public final Vector3 getCornerPosNegNeg(Vector3 vector) {
		vector.set(this.cornerPosNegNeg);
		return vector;
	}


	public final Vector3 getCornerPosNegPos(Vector3 vector) {
		vector.set(this.cornerPosNegPos);
		return vector;
	}

	public final Vector3 getCornerPosPosNeg(Vector3 vector) {
		vector.set(this.cornerPosPosNeg);
		return vector;
	}

	public final Vector3 getCornerPosPosPos(Vector3 vector) {
		vector.set(this.cornerPosPosPos);
		return vector;
	}

	/**
	 * Returns copies in the order NNN, NNP, NPN, NPP, PPP, PPN, PNP, PNN, so index i and i+4 are
	 * always diagonally opposite (0 with 4, 1 with 5, 2 with 6, 3 with 7); extend relies on that
	 * pairing and updateCorners uses the same order for vertices.
	 */
	private Vector3[] getCorners() {
		Vector3[] corners = new Vector3[8];
		corners[0] = this.cornerNegNegNeg.cpy();
		corners[1] = this.cornerNegNegPos.cpy();
		corners[2] = this.cornerNegPosNeg.cpy();
		corners[3] = this.cornerNegPosPos.cpy();
		corners[4] = this.cornerPosPosPos.cpy();
		corners[5] = this.cornerPosPosNeg.cpy();
		corners[6] = this.cornerPosNegPos.cpy();
		corners[7] = this.cornerPosNegNeg.cpy();
		return corners;
	}

	/**
	 * These are full side lengths, not half lengths.
	 */
	public final Vector3 getDimensions(Vector3 vector) {
		vector.set(this.extents);
		return vector;
	}

	@Override
	public final Vector3 getExtents() {
		return this.extents.cpy();
	}

	public final float getDimensionX() {
		return this.extents.x;
	}

	public final float getDimensionY() {
		return this.extents.y;
	}

	public final float getDimensionZ() {
		return this.extents.z;
	}

	//pivot
	@Override
	public final Vector3 getOrigin() {
		// Returns the pivot, not the centroid.
		return this.pivot.cpy();
	}

	@Override
	public final void setOrigin(Vector3 origin) {
		// Only the pivot changes; centroid and corners stay where they are.
		this.pivot.set(origin);
	}

	/**
	 * Copies into the given vector a corner selected by comparing every corner with the first one.
	 * @param vector the vector receiving the corner
	 * @return the given vector
	 */
	public final Vector3 getDistinctCorner(Vector3 vector) {
		// Works on copies from getCorners, so set on distinct overwrites only the copy of corner
		// zero and the box itself never changes.
		final Vector3[] corners = this.getCorners();
		Vector3 distinct = corners[0];
		for (int i = 1; i < 8; i++) {
			Vector3 current = corners[i];
			if (Geometry.isAtMostSum(current.x, distinct.x, 1E-08f) && Geometry.isAtMostSum(current.y, distinct.y, 1E-08f) && Geometry.isAtMostSum(current.z, distinct.z, 1E-08f)) {
				// The running candidate is replaced only when all three coordinates pass
				// Geometry.isAtMostSum against it with tolerance 1E-08.
				distinct.set(current);
			}
		}
		vector.set(distinct);
		return vector;
	}

	/**
	 * Sets the OrientedBox to exactly match the supplied BoundingBox
	 *
	 * @param boundingBox Source BoundingBox
	 * @return this OrientedBox
	 */
	public final OrientedBox set(BoundingBox boundingBox) {
		// The box gets world axes, the full dimensions of the BoundingBox, and its center as both
		// centroid and pivot.
		return this.setAll(boundingBox.getCenter(new Vector3()), Vector3.X.cpy(), Vector3.Y.cpy(), Vector3.Z.cpy(),
				boundingBox.getDimensions(new Vector3()), boundingBox.getCenter(new Vector3()));
	}

	/**
	 * Sets to the copy of the supplied OrientedBox
	 *
	 * @param orientedBox Source OrientedBox
	 * @return this OrientedBox
	 */
	public final OrientedBox set(OrientedBox orientedBox) {
		return this.setAll(orientedBox.centroid.cpy(), orientedBox.axisX.cpy(), orientedBox.axisY.cpy(), orientedBox.axisZ.cpy(), orientedBox.extents.cpy(), orientedBox.pivot.cpy());
	}

	private OrientedBox setAll(Vector3 center, Vector3 axisX, Vector3 axisY, Vector3 axisZ, Vector3 dims, Vector3 pivot) {
		// Center and dimensions are copied, so callers may pass this box's own centroid or extents
		// (as scale, shrink and setCenter do) without aliasing.
		this.centroid = center.cpy();
		this.extents = dims.cpy();
		this.axisZ = axisZ.cpy().nor();
		this.axisY = axisY.cpy().nor();
		this.axisX = axisX.cpy().nor();
		// World X, Y, Z as the starting basis, so buildRotation yields a matrix whose rows are the
		// box axes.
		final ArrayList<Vector3> defaultSpace = new ArrayList<>(3);
		defaultSpace.add(Vector3.X.cpy());
		defaultSpace.add(Vector3.Y.cpy());
		defaultSpace.add(Vector3.Z.cpy());
		final ArrayList<Vector3> currentSpace = new ArrayList<>(3);
		// The normalized fields go into currentSpace, so the rotation is orthonormal whenever
		// the caller's axes are mutually perpendicular.
		currentSpace.add(this.axisX);
		currentSpace.add(this.axisY);
		currentSpace.add(this.axisZ);
		// pivot is final, so it is overwritten in place rather than replaced.
		this.pivot.set(pivot);
		// rotationMatrix must exist before updateCorners runs, since corner positions are built
		// through its transpose.
		this.rotationMatrix = buildRotation(defaultSpace, currentSpace);
		this.updateCorners();
		// Fresh maps drop any separations from an earlier intersects call.
		this.separationFlags = new HashMap<>();
		this.separations = new HashMap<>();
		return this;
	}

	/**
	 * Resets the OrientedBox to a default state, positioned at 0 with axis set to the three world axis
	 * and corners and extents set to positive infinity
	 *
	 * @return this OrientedBox
	 */
	public final OrientedBox reset() {
		// Only fields are set here; rotationMatrix, pivot and edges keep their old values.
		this.centroid.set(0f, 0f, 0f);
		// Only the axes, corners and extents are reset here; rotationMatrix, pivot and edges keep
		// their old values.
		this.axisX.set(Vector3.X.cpy());
		this.axisZ.set(Vector3.Z.cpy());
		this.axisY.set(Vector3.Y.cpy());
		// With all three extents infinite, hasVolume returns false, so extend, union and getBounds
		// treat a reset box as empty.
		setInfinite(this.cornerNegNegNeg);
		setInfinite(this.cornerNegNegPos);
		setInfinite(this.cornerNegPosNeg);
		setInfinite(this.cornerPosNegPos);
		setInfinite(this.cornerNegPosPos);
		setInfinite(this.cornerPosPosNeg);
		setInfinite(this.cornerPosNegNeg);
		setInfinite(this.cornerPosPosPos);
		setInfinite(this.extents);
		return this;
	}

	@Override
	public final OrientedBox copy() {
		// The private constructor normalises these copies, so the result matches this box without
		// sharing any vector.
		return new OrientedBox(this.centroid.cpy(), this.axisX.cpy(), this.axisY.cpy(), this.axisZ.cpy(), this.extents.cpy(), this.pivot.cpy());
	}

	@Override
	public final boolean hasVolume() {
		// False when all extents are zero, any axis is zero, all three extents are infinite, or
		// all three are NaN. A flat box such as extents (2,0,3) still counts as having volume,
		// because isZero needs every component to be zero.
		return   !(this.extents.isZero() || this.axisZ.isZero() || this.axisX.isZero() || this.axisY.isZero()
				|| ((Float.isInfinite(this.extents.x) && Float.isInfinite(this.extents.y) && Float.isInfinite(this.extents.z))
						|| ((Float.isNaN(this.extents.x) && Float.isNaN(this.extents.y) && Float.isNaN(this.extents.z)))));
	}

	private static Vector3 midpoint(Vector3 first, Vector3 second) {
		// Both inputs are copied, so neither is changed.
		return first.cpy().add(second.cpy()).scl(0.5f);
	}
	/**
	 * Extends an OrientedBox's bounds to encompass a given point.
	 * The OrientedBox keeps its orientation while its center and dimensions are adjusted.
	 *
	 * @param point the point to include
	 * @return this OrientedBox, or a copy of it when the point is already inside or no nearest corner is found
	 */
	public final OrientedBox extend(Vector3 point) {
		//Return a copy if already in box
		if (this.containsPoint(point)) {
			// In this case the box is left unchanged and the caller gets a separate copy, so code
			// that ignores the return value sees no effect.
			return this.copy();
		}

		if (!this.hasVolume()) {
			// An empty box is rebuilt axis-aligned between the world origin and the point, e.g.
			// point (4,−2,6) gives centroid (2,−1,3), extents (4,2,6) and that same centroid as
			// pivot.
			final Vector3 origin = Vector3.Zero;
			final Vector3 center = midpoint(origin, point);
			final Vector3 X = Vector3.X.cpy();
			final Vector3 Y = Vector3.Y.cpy();
			final Vector3 Z = Vector3.Z.cpy();
			final Vector3 halfDimensions = point.cpy().sub(origin);
			return this.setAll(center, X, Y, Z, halfDimensions.set(Math.abs(halfDimensions.x), Math.abs(halfDimensions.y), Math.abs(halfDimensions.z)), midpoint(origin, point));
		}

		// getNearestCorner returns a copy from getCorners; it is null only when no corner lies at
		// a finite distance.
		final Vector3 nearest = this.getNearestCorner(point);
		if (nearest == null) {
			return this.copy();
		}
		// rotationMatrix is orthonormal, so its transpose is its inverse; this maps local coordinates
		// back to world space.
		final Matrix3 rotationInverse = new Matrix3(this.rotationMatrix).transpose();

		Vector3 newPosNearest = new Vector3();

		// p and c are the point and the nearest corner in box-local coordinates. For the matching
		// corner, each coordinate moves outward only if the point lies beyond it on that corner's
		// side, e.g. for cornerPosNegNeg with c (1,−1,−1) and p (3,0,−2) the new corner is
		// (3,−1,−2): x takes the larger value, y and z the smaller.
		Vector3 p = point.cpy().sub(this.centroid).mul(this.rotationMatrix);
		Vector3 c = nearest.cpy().sub(this.centroid).mul(this.rotationMatrix);

		//Move the nearest corner outward, in local space, far enough to reach the point
		if (nearest.equals(this.cornerPosNegNeg))newPosNearest.set(p.x > c.x ? p.x : c.x, p.y < c.y ? p.y : c.y, p.z < c.z ? p.z : c.z);
		else if (nearest.equals(this.cornerPosPosNeg))newPosNearest.set(p.x > c.x ? p.x : c.x, p.y > c.y ? p.y : c.y, p.z < c.z ? p.z : c.z);
		else if (nearest.equals(this.cornerPosPosPos))newPosNearest.set(p.x > c.x ? p.x : c.x, p.y > c.y ? p.y : c.y, p.z > c.z ? p.z : c.z);
		else if (nearest.equals(this.cornerPosNegPos))newPosNearest.set(p.x > c.x ? p.x : c.x, p.y < c.y ? p.y : c.y, p.z > c.z ? p.z : c.z);
		else if (nearest.equals(this.cornerNegPosNeg))newPosNearest.set(p.x < c.x ? p.x : c.x, p.y > c.y ? p.y : c.y, p.z < c.z ? p.z : c.z);
		else if (nearest.equals(this.cornerNegNegPos))newPosNearest.set(p.x < c.x ? p.x : c.x, p.y < c.y ? p.y : c.y, p.z > c.z ? p.z : c.z);
		else if (nearest.equals(this.cornerNegPosPos))newPosNearest.set(p.x < c.x ? p.x : c.x, p.y > c.y ? p.y : c.y, p.z > c.z ? p.z : c.z);
		else if (nearest.equals(this.cornerNegNegNeg))newPosNearest.set(p.x < c.x ? p.x : c.x, p.y < c.y ? p.y : c.y, p.z < c.z ? p.z : c.z);

		// The moved corner goes back to world space.
		newPosNearest.mul(rotationInverse).add(this.centroid);

		// nearest is a value copy from the same getCorners order, so the loop finds its index and
		// the i±4 pairing gives the diagonally opposite corner, which stays fixed.
		final Vector3[] corners = this.getCorners();
		Vector3 oppositePosNearest = null;
		for (int i = 0; i < 8; i++) {
			if (nearest.equals(corners[i])) {
				if (i <= 3) {
					oppositePosNearest = corners[i + 4];
				}
				else {
					oppositePosNearest = corners[i - 4];
				}
				break;
			}
		}
		// The new box spans the fixed corner and the moved one. Continuing the example with the
		// opposite corner at local (−1,1,1) and the new one at (3,−1,−2), the center is (1,0,−0.5)
		// and the half-diagonal (−2,1,1.5) gives extents (4,2,3).
		Vector3 newCenter = midpoint(oppositePosNearest, newPosNearest);
		Vector3 difference = newCenter.cpy().sub(newPosNearest);
		difference.mul(this.rotationMatrix);
		// Rotating the half-diagonal into local space before taking absolute values gives side
		// lengths along the box's own axes; the factor 2 turns half sizes into full sizes.
		Vector3 newDimensions = difference.set(Math.abs(difference.x), Math.abs(difference.y), Math.abs(difference.z)).scl(2);

		// The axes and pivot are passed as they are; setAll copies them, so orientation and pivot
		// survive.
		return this.setAll(newCenter, this.axisX, this.axisY, this.axisZ, newDimensions, this.pivot);
	}

	/**
	 * Unites one OrientedBox with another using the current OrientedBox as the base.
	 * @param other The OrientedBox being unioned
	 * @return this OrientedBox, or a new empty OrientedBox when neither box has a volume
	 */
	public final OrientedBox union(OrientedBox other) {
		if (this.hasVolume()) {
			// Each of the other box's eight corners is pushed into a working copy. extend changes
			// the copy in place when a corner lies outside and returns a separate copy otherwise,
			// so corners already inside leave the copy as it is.
			final Vector3[] corners = other.getCorners();
			OrientedBox copy = this.copy();
			for (int i = 0; i < 8; i++) {
				copy.extend(corners[i]);
			}
			return this.set(copy);
		}
		// This box has no volume, so it simply becomes a copy of the other box.
		if (other.hasVolume()) {
			return this.set(other);
		}
		// Neither box has volume: a new empty box is returned and this one is left as it was.
		return new OrientedBox();
	}



	public final OrientedBox applyMatrix(Matrix4 matrix) {
		// The matrix is split into rotation, translation and scale, and then rebuilt at 418 from
		// those parts.
		Quaternion rotation = matrix.getRotation(new Quaternion());
		// The centroid is first moved onto the pivot, so the transform acts on the pivot point;
		// the saved offset is rotated and added back at the end.
		Vector3 differenceFromPivot = this.centroid.cpy().sub(this.pivot);
		this.centroid.sub(differenceFromPivot);

		Matrix4 transform = new Matrix4(matrix.getTranslation(new Vector3()), rotation, matrix.getScale(new Vector3()));
		this.centroid.mul(transform);

		// Axes are set from the world axes rotated by the matrix's rotation, so any earlier
		// orientation is replaced rather than combined.
		this.axisY.set(Vector3.Y.cpy().mul(rotation));
		this.axisX.set(Vector3.X.cpy().mul(rotation));
		this.axisZ.set(Vector3.Z.cpy().mul(rotation));

		// buildRotation only reads these vectors, so passing the shared constants directly leaves
		// them unchanged.
		final ArrayList<Vector3> defaultSpace = new ArrayList<>(Arrays.asList(
				Vector3.X, Vector3.Y, Vector3.Z
				));
		final ArrayList<Vector3> currentSpace = new ArrayList<>(Arrays.asList(
				this.axisX, this.axisY, this.axisZ
				));

		this.rotationMatrix = buildRotation(defaultSpace, currentSpace);

		// Corners are built around the centroid while it still sits at the transformed pivot, then
		// everything is moved by the rotated offset.
		this.updateCorners();
		differenceFromPivot.mul(rotation);
		this.centroid.add(differenceFromPivot);
		this.shiftCorners(differenceFromPivot);
		return this;
	}

	public final BoundingBox getBounds() {
		BoundingBox s = new BoundingBox();
		// inf() starts an inverted box, so the first ext call sets both bounds; a box without
		// volume returns it in that inverted state.
		s.inf();
		// Extending by every vertex gives the smallest world axis-aligned box holding the oriented
		// one.
		if (this.hasVolume()) {
			Vector3[] points = this.getVertices().toArray(Vector3.class);
			for (final Vector3 vert : points) {
				s.ext(vert);
			}
		}
		return s;
	}

	/**
	 * Determines if this OrientedBox intersects another OrientedBox using the separating axis test.
	 * The separation along each of this box's axes is recorded in {@link #separations}.
	 * @param other The OrientedBox being compared
	 * @return Whether the two objects intersect
	 */
	public final boolean intersects(OrientedBox other) {
		// Stale results are cleared first, so after this call the maps describe only this pair of
		// boxes.
		this.separations.clear();
		this.separationFlags.clear();
		// rotation[i][j] is the cosine between this box's axis i and the other box's axis j, i.e.
		// the other box's axes written in this box's frame.
		final float[][] rotation = new float[3][3];
		final float[][] absRotation = new float[3][3];
		final Vector3[] a = {this.axisX, this.axisY, this.axisZ};
		final Vector3[] b = {other.axisX, other.axisY, other.axisZ};
		// Extents are full sizes, so halving gives the radii the projections need.
		final Vector3 exTemp = this.extents.cpy().scl(1f / 2f);
		final float[] ea = {exTemp.x, exTemp.y, exTemp.z};
		final Vector3 exTemp2 = other.extents.cpy().scl(1f / 2f);
		final float[] eb = {exTemp2.x, exTemp2.y, exTemp2.z};
		final boolean[] separationFlags = new boolean[15];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				rotation[i][j] = a[i].dot(b[j]);
			}
		}
		//Absolute rotation, padded by a small epsilon
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// The tiny epsilon keeps near-zero terms from dropping out when edges of the two
				// boxes are almost parallel and the cross-product axes shrink toward zero length.
				absRotation[i][j] = Math.abs(rotation[i][j]) + 1E-08f;
			}
		}

		// The offset between centroids is expressed in this box's frame, e.g. other centroid
		// (3,0,0), this centroid at the origin with world axes gives transforms (3,0,0).
		final Vector3 t = other.centroid.cpy().sub(this.centroid);
        t.set(t.dot(this.axisX), t.dot(this.axisY), t.dot(this.axisZ));

		final float[] transforms = {t.x, t.y, t.z};

		float ra, rb;
		// Tolerance handed to Geometry.isAtMostSum in every test, and the margin below which an
		// axis is stored as false in separationFlags.
		final float e = 0.1f;
		//Test a's (local) face normals
		for (int i = 0; i < 3; i++) {
			ra = ea[i];
			rb = eb[0] * absRotation[i][0] + eb[1] * absRotation[i][1] + eb[2] * absRotation[i][2];
			// Each flag compares the centroid distance along the axis plus the other box's
			// projected radius against this box's radius.
			separationFlags[i] = Geometry.isAtMostSum(Math.abs(transforms[i]) +rb, ra,0.1f);
            // Like the flag above, this measures containment: positive values mean the other box
            // lies that far inside this one along a[i]; negative values mean it sticks out by that
            // much. Example: ra=2, rb=1, |t|=0.5 gives 0.5.
            final float separation = - (Math.abs(transforms[i]) + rb - ra);
            // Axes whose margin is below 0.1 are recorded as false, whatever Geometry.isAtMostSum returned.
            // getSeparatedCorners reads these flags.
            if (separation < e) {
                this.separationFlags.put(a[i], false);
            }
            else {
                this.separationFlags.put(a[i], separationFlags[i]);
            }
			this.separations.put(a[i], separation);
		}
		//Test b's face normals
		for (int i = 0; i < 3; i++) {
			// For the other box's axes, ra is this box's projected radius and the centroid
			// distance along b[i] is the sum of t·rotation column i.
			ra = ea[0] * absRotation[0][i] + ea[1] * absRotation[1][i] + ea[2] * absRotation[2][i];
			rb = eb[i];
			separationFlags[3+i] = Geometry.isAtMostSum(Math.abs(transforms[0] * rotation[0][i] + transforms[1] * rotation[1][i] + transforms[2] * rotation[2][i]) + rb, ra, e);
		}
		//Cross products of edges
		//A0 cross B0
		{
			// The nine cross-product axes use rotation entries only: for a0 × b0, this box
			// projects to ea1|R20| + ea2|R10|, the other to eb1|R02| + eb2|R01|, and the distance
			// term is |t2 R10 − t1 R20|. These flags stay local and never reach the maps.
			ra = ea[1] * absRotation[2][0] + ea[2] * absRotation[1][0];
			rb = eb[1] * absRotation[0][2] + eb[2] * absRotation[0][1];
			separationFlags[6] = Geometry.isAtMostSum(Math.abs(transforms[2] * rotation[1][0] - transforms[1] * rotation[2][0]) + rb,
					ra, e);
		}
		//A0 cross B1
		{
			ra = ea[1] * absRotation[2][1] + ea[2] * absRotation[1][1];
			rb = eb[0] * absRotation[0][2] + eb[2] * absRotation[0][0];
			separationFlags[7] = Geometry.isAtMostSum(Math.abs(transforms[2] * rotation[1][1] - transforms[1] * rotation[2][1]) + rb,
					ra, e);
		}
		//A0 cross B2
		{
			ra = ea[1] * absRotation[2][2] + ea[2] * absRotation[1][2];
			rb = eb[0] * absRotation[0][1] + eb[1] * absRotation[0][0];
			separationFlags[8] = Geometry.isAtMostSum(Math.abs(transforms[2] * rotation[1][2] - transforms[1] * rotation[2][2]) + rb,
					ra, e);
		}
		//A1 cross B0
		{
			ra = ea[0] * absRotation[2][0] + ea[2] * absRotation[0][0];
			rb = eb[1] * absRotation[1][2] + eb[2] * absRotation[1][1];
			separationFlags[9] = Geometry.isAtMostSum(Math.abs(transforms[0] * rotation[2][0] - transforms[2] * rotation[0][0]) + rb,
					ra, e);
		}
		//A1 cross B1
		{
			ra = ea[0] * absRotation[2][1] + ea[2] * absRotation[0][1];
			rb = eb[0] * absRotation[1][2] + eb[2] * absRotation[1][0];
			separationFlags[10] = Geometry.isAtMostSum(Math.abs(transforms[0] * rotation[2][1] - transforms[2] * rotation[0][1]) + rb, ra, e);
		}
		//A1 cross B2
		{
			ra = ea[0] * absRotation[2][2] + ea[2] * absRotation[0][2];
			rb = eb[0] * absRotation[1][1] + eb[1] * absRotation[1][0];
			separationFlags[11] = Geometry.isAtMostSum(Math.abs(transforms[0] * rotation[2][2] - transforms[2] * rotation[0][2]) + rb, ra, e);
		}
		//A2 cross B0
		{
			ra = ea[0] * absRotation[1][0] + ea[1] * absRotation[0][0];
			rb = eb[1] * absRotation[2][2] + eb[2] * absRotation[2][1];
			separationFlags[12] = Geometry.isAtMostSum(Math.abs(transforms[1] * rotation[0][0] - transforms[0] * rotation[1][0]) + rb, ra, e);
		}
		//A2 cross B1
		{
			ra = ea[0] * absRotation[1][1] + ea[1] * absRotation[0][1];
			rb = eb[0] * absRotation[2][2] + eb[2] * absRotation[2][0];
			separationFlags[13] = Geometry.isAtMostSum(Math.abs(transforms[1] * rotation[0][1] - transforms[0] * rotation[1][1]) + rb, ra, e);
		}
		//A2 cross B2
		{
			ra = ea[0] * absRotation[1][2] + ea[1] * absRotation[0][2];
			rb = eb[0] * absRotation[2][1] + eb[1] * absRotation[2][0];
			separationFlags[14] = Geometry.isAtMostSum(Math.abs(transforms[1] * rotation[0][2] - transforms[0] * rotation[1][2]) + rb, ra, e);
		}
		// Seperation Test
		for (int i = 0; i < 15; i++) {
			// All fifteen flags in the local array must be true; the map values, including the 0.1
			// override, do not affect the result.
			if (!separationFlags[i]) {
				return false;
			}
		}
		return true;
	}

	public final OrientedBox scale(float x, float y, float z) {
		// scl changes extents in place before setAll copies them; scale(2,1,1) on a 2×4×6 box
		// keeps its centroid and gives a 4×4×6 box.
		return this.setAll(this.centroid, this.axisX, this.axisY, this.axisZ, this.extents.scl(x, y, z), this.pivot);
	}

	@Override
	public final boolean equals(Object other) {
		if (other instanceof OrientedBox) {
			OrientedBox o = (OrientedBox) other;
			// Axes and pivot are not compared themselves; orientation enters only through the
			// exact corner positions.
			return this.centroid.equals(o.centroid)
					&& this.extents.equals(o.extents)
					&& this.cornerNegNegNeg.equals(o.cornerNegNegNeg)
					&& this.cornerNegNegPos.equals(o.cornerNegNegPos)
					&& this.cornerNegPosPos.equals(o.cornerNegPosPos)
					&& this.cornerPosNegNeg.equals(o.cornerPosNegNeg)
					&& this.cornerPosNegPos.equals(o.cornerPosNegPos)
					&& this.cornerPosPosNeg.equals(o.cornerPosPosNeg)
					&& this.cornerNegPosNeg.equals(o.cornerNegPosNeg)
					&& this.cornerPosPosPos.equals(o.cornerPosPosPos);
		}
		return false;
	}

	public final boolean intersectRay(Ray ray, Vector3 intersection) {
		// A box without volume is never hit and intersection is left untouched.
		if (!this.hasVolume()) {
			return false;
		}
		final Matrix3 rotationInverse = new Matrix3(this.rotationMatrix).transpose();

        // Ray origin in box-local coordinates; the direction is rotated at 635 without subtracting
        // the centroid, since it is not a position.
        Vector3 p = ray.origin.cpy().sub(this.centroid).mul(this.rotationMatrix);

        //Start inside
		if (this.containsPoint(ray.origin)) {
			for (Face face : Face.values()) {
				if (Intersector.intersectRayPlane(ray, this.getPlane(face), intersection) && containsPoint(intersection)) {
					return true;
				}
			}
			return false;
		}

		// All eight corners are moved into local space, where the box is axis-aligned, so an
		// ordinary ray-box test can be used.
		Vector3 c = this.cornerNegNegNeg.cpy().sub(this.centroid).mul(this.rotationMatrix);
		Vector3 d = this.cornerNegNegPos.cpy().sub(this.centroid).mul(this.rotationMatrix);
		Vector3 e = this.cornerNegPosPos.cpy().sub(this.centroid).mul(this.rotationMatrix);
		Vector3 f = this.cornerNegPosNeg.cpy().sub(this.centroid).mul(this.rotationMatrix);
		Vector3 g = this.cornerPosNegNeg.cpy().sub(this.centroid).mul(this.rotationMatrix);
		Vector3 h = this.cornerPosNegPos.cpy().sub(this.centroid).mul(this.rotationMatrix);
		Vector3 i = this.cornerPosPosPos.cpy().sub(this.centroid).mul(this.rotationMatrix);
		Vector3 j = this.cornerPosPosNeg.cpy().sub(this.centroid).mul(this.rotationMatrix);

		// c is overwritten with the minimum corner before maxCorner reads it; since that minimum
		// lies within the corners' range, the maximum is unaffected.
		c.set(Geometry.minCorner(c, d, e, f, g, h, i, j));
		i.set(Geometry.maxCorner(c, d, e, f, g, h, i, j));

        boolean out = Geometry.intersectRayBox(p, ray.direction.cpy().mul(this.rotationMatrix), c, i, intersection);
		if (out) {
			// The hit point is converted back from local to world coordinates before returning.
			intersection.mul(rotationInverse).add(this.centroid);
		}
		return out;
	}

	public final ArrayList<Vector3> getSeparatedCorners() {
	    // Builds a list of this box's axes whose separation flag from the last intersects call is
	    // false.
	    ArrayList<Vector3> corners = new ArrayList<>();
            Vector3 possibleCorner = new Vector3();
		for (final Map.Entry<Vector3, Boolean> entry : this.separationFlags.entrySet()) {
			final Vector3 sep = entry.getKey();
			// Both branches return the component itself for zero and its negation otherwise, so
			// possibleCorner is the axis reversed.
			possibleCorner.set(sep.x ==  0 ? sep.x : sep.x == 0 ? 0 : - sep.x,
					sep.y == 0 ? sep.y : sep.y == 0 ? 0 : - sep.y,
					sep.z == 0 ? sep.z : sep.z == 0 ? 0 : - sep.z);
			// An axis is skipped when it is zero or when it or its reverse already matches a
			// listed vector within 0.1, so opposite directions appear once. With at most three
			// keys, at most three vectors come back, in HashMap order, and they are the map's key
			// objects, not copies.
			if (!entry.getValue() && !sep.isZero() && !(containsApprox(corners, sep) || containsApprox(corners, possibleCorner))) {
				corners.add(sep);
			}
		}
		return corners;
	}


	/**
	 * The point and the two extreme corners go into local space and are then rounded through
	 * Geometry.roundToPrecision with 10. Points lying on a face therefore count as inside in spite of float
	 * error.
	 */
	public final boolean containsPoint(Vector3 point) {
		// In local space cornerNegNegNeg holds the minimum and cornerPosPosPos the maximum, e.g. a
		// 2×4×6 box gives (−1,−2,−3) and (1,2,3), and BoundingBox.contains includes its bounds, so
		// (1,0,0) counts as inside.
		final Vector3 min = this.cornerNegNegNeg.cpy().sub(this.centroid).mul(this.rotationMatrix);
		final Vector3 max = this.cornerPosPosPos.cpy().sub(this.centroid).mul(this.rotationMatrix);

        final Vector3 p = point.cpy().sub(this.centroid).mul(this.rotationMatrix);

		return new BoundingBox(Geometry.roundToPrecision(min, 10), Geometry.roundToPrecision(max, 10)).contains(Geometry.roundToPrecision(p, 10));
    }

	public final OrientedBox rotateBy(Quaternion rotation) {
        // The rotation is combined with the current axes, not set from the world axes as in
        // rotate. Example: pivot at the origin, centroid (2,0,0), 90° about Y moves the offset to
        // (0,0,−2), which becomes the new centroid.
        Vector3 differenceFromPivot = this.centroid.cpy().sub(this.pivot);
		// Moving the centroid onto the pivot lets updateCorners build the rotated box around the
		// pivot before the offset is added back.
		this.centroid.sub(differenceFromPivot);
		this.axisX.mul(rotation);
		this.axisY.mul(rotation);
		this.axisZ.mul(rotation);
		this.rotationMatrix = buildRotation(new ArrayList<>(Arrays.asList(Vector3.X, Vector3.Y, Vector3.Z)), new ArrayList<>(Arrays.asList(this.axisX, this.axisY, this.axisZ)));
		this.updateCorners();
		// The saved offset is rotated by the same quaternion and added to centroid and corners,
		// which places the box at its orbited position.
		differenceFromPivot.mul(rotation);
		this.centroid.add(differenceFromPivot);
		this.shiftCorners(differenceFromPivot);
		return this;
	}


	/**
	 * Same as rotateBy, but the rotation is made about the given point rather than about pivot.
	 */
	@Override
	public final OrientedBox rotateAround(Vector3 axis, Quaternion rotation) {
        // Same sequence as rotateBy, with the given point in the pivot's place; the pivot field
        // itself is not changed.
        Vector3 differenceFromPivot = this.centroid.cpy().sub(axis);
		this.centroid.sub(differenceFromPivot);
		this.axisX.mul(rotation);
		this.axisY.mul(rotation);
		this.axisZ.mul(rotation);
		this.rotationMatrix = buildRotation(new ArrayList<>(Arrays.asList(Vector3.X, Vector3.Y, Vector3.Z)), new ArrayList<>(Arrays.asList(this.axisX, this.axisY, this.axisZ)));
		this.updateCorners();
		differenceFromPivot.mul(rotation);
		this.centroid.add(differenceFromPivot);
		this.shiftCorners(differenceFromPivot);
		return this;
	}

	/**
	 * Only applied when Geometry.isFinite accepts the direction; otherwise the box is left untouched.
	 */
	@Override
	public final OrientedBox translate(Vector3 direction) {
		// Geometry.isFinite decides whether the move happens.
		if (Geometry.isFinite(direction)) {
			this.centroid.add(direction);
			// The rounding applies to the whole resulting centroid, not just the added offset, so
			// repeated calls do not accumulate float drift below that precision.
			Geometry.roundToThousandth(this.centroid);
			this.updateCorners();
		}
		return this;
	}

	public final OrientedBox shiftUp(float height) {
		// Moves along world Y, not axisY, and skips the finiteness check and rounding that
		// translate applies.
		this.centroid.add(0,height,0);
		this.updateCorners();
		return this;
	}

	@Override
	public final String toString() {
		return "OBB : center : " + this.centroid.toString() + ", dimension : "
				+ this.extents.toString() + ", orientation (x,y,z) : "
				+ "{" + this.axisX.toString() + ", " + this.axisY.toString() + ", "
				+ this.axisZ.toString() + "}";
	}

	public final Plane getPlane(Face face) {
		// Positive faces take cornerPosPosPos and negative faces cornerNegNegNeg as the point on
		// the plane, since each of those corners lies on three faces; normals point outward from
		// the box.
		switch (face) {
		case FACE_X_POS:  {
			Vector3 normal = this.axisX.cpy();
			return new Plane(normal, this.cornerPosPosPos);
				}
        	case FACE_X_NEG:  {
                Vector3 normal = this.axisX.cpy().scl(-1);
                return new Plane(normal, this.cornerNegNegNeg);
        	}
		case FACE_Y_POS:  {
			Vector3 normal = this.axisY.cpy();
			return new Plane(normal, this.cornerPosPosPos);
				}
        	case FACE_Y_NEG:  {
                Vector3 normal = this.axisY.cpy().scl(-1);
                return new Plane(normal, this.cornerNegNegNeg);
        	}
		case FACE_Z_POS:  {
			Vector3 normal = this.axisZ.cpy();
			return new Plane(normal, this.cornerPosPosPos);
				}
        	case FACE_Z_NEG: {
                Vector3 normal = this.axisZ.cpy().scl(-1);
                return new Plane(normal, this.cornerNegNegNeg);
        	}
		default:break;
		}
		// Reached only for FACE_ERROR, which gets a default Plane.
		return new Plane();
	}

	public final Face getContainingFace(Vector3 contactPoint) {
		// The order decides ties: a point on an edge or corner is on several faces but only the
		// earliest in this list is returned.
		Face[] faces = new Face[] {Face.FACE_X_POS, Face.FACE_X_NEG, Face.FACE_Y_POS, Face.FACE_Y_NEG, Face.FACE_Z_POS, Face.FACE_Z_NEG};
		for (int i = 0; i < 6; i++) {
			if (this.isOnFace(faces[i], contactPoint)) {
				return faces[i];
			}
		}
		return Face.FACE_ERROR;
	}

	public final ArrayList<Face> getContainingFaces(Vector3 contactPoint) {
		ArrayList<Face> containedFaces = new ArrayList<>();
		// Collects every face the point lies on, e.g. a corner point yields three faces;
		// FACE_ERROR never matches because isOnFace returns false for it.
		for (Face face : Face.values()) {
			if (this.isOnFace(face, contactPoint)) {
				containedFaces.add(face);
			}
		}
		return containedFaces;
	}

	public final Face findFace(Vector3 contactPoint, Face... facesToCheck) {
		//Only the first two faces are checked
		for (int i = 0; i < 2; i++) {
			// facesToCheck must hold at least two faces; extra entries are ignored.
			Face face = facesToCheck[i];
			if (this.isOnFace(face, contactPoint)) {
				return face;
			}
		}
		return Face.FACE_ERROR;
	}

	private boolean isOnFace(Face face, Vector3 contactPoint) {

        // Works in local space: the two in-plane coordinates must fall inclusively between the
        // face's minimum and maximum corners, with no tolerance, while the third must be within
        // 0.01 of the face as judged by Geometry.isNear. For a 2×4×6 box at the origin,
        // (1.005,0,0) lies on FACE_X_POS.
        Vector3 pRot = contactPoint.cpy().sub(this.centroid).mul(this.rotationMatrix);

		switch (face) {
		case FACE_X_POS : {
            // corner1 supplies the minimum of both in-plane coordinates and the plane position,
            // corner2 the maximum; each case picks its pair that way.
            Vector3 corner1 = this.cornerPosNegNeg.cpy().sub(this.centroid).mul(this.rotationMatrix);
            Vector3 corner2 = this.cornerPosPosPos.cpy().sub(this.centroid).mul(this.rotationMatrix);
            if (pRot.z >= corner1.z &&
                    pRot.z <= corner2.z &&
                    pRot.y >= corner1.y &&
                    pRot.y <= corner2.y &&
                    Geometry.isNear(pRot.x, corner1.x, 0.01f)) {
                return true;
            }
            break;
        }
		case FACE_X_NEG : {
            Vector3 corner1 = this.cornerNegNegNeg.cpy().sub(this.centroid).mul(this.rotationMatrix);
            Vector3 corner2 = this.cornerNegPosPos.cpy().sub(this.centroid).mul(this.rotationMatrix);
            if (pRot.z >= corner1.z &&
                    pRot.z <= corner2.z &&
                    pRot.y >= corner1.y &&
                    pRot.y <= corner2.y &&
                    Geometry.isNear(pRot.x, corner1.x, 0.01f)) {
                return true;
            }
            break;
        }
		case FACE_Y_POS : {
            Vector3 corner1 = this.cornerNegPosNeg.cpy().sub(this.centroid).mul(this.rotationMatrix);
            Vector3 corner2 = this.cornerPosPosPos.cpy().sub(this.centroid).mul(this.rotationMatrix);
            if (pRot.z >= corner1.z &&
                    pRot.z <= corner2.z &&
                    pRot.x >= corner1.x &&
                    pRot.x <= corner2.x &&
                    Geometry.isNear(pRot.y, corner1.y, 0.01f)) {
                return true;
            }
            break;
        }
		case FACE_Y_NEG : {
            Vector3 corner1 = this.cornerNegNegNeg.cpy().sub(this.centroid).mul(this.rotationMatrix);
            Vector3 corner2 = this.cornerPosNegPos.cpy().sub(this.centroid).mul(this.rotationMatrix);
            if (pRot.z >= corner1.z &&
                    pRot.z <= corner2.z &&
                    pRot.x >= corner1.x &&
                    pRot.x <= corner2.x &&
                    Geometry.isNear(pRot.y, corner1.y, 0.01f)) {
                return true;
            }
			break;
		}
		case FACE_Z_POS : {
            Vector3 corner1 = this.cornerNegNegPos.cpy().sub(this.centroid).mul(this.rotationMatrix);
            Vector3 corner2 = this.cornerPosPosPos.cpy().sub(this.centroid).mul(this.rotationMatrix);
            if (pRot.x >= corner1.x &&
                    pRot.x <= corner2.x &&
                    pRot.y >= corner1.y &&
                    pRot.y <= corner2.y &&
                    Geometry.isNear(pRot.z, corner1.z, 0.01f)) {
                return true;
            }
            break;
        }
		case FACE_Z_NEG : {
            Vector3 corner1 = this.cornerNegNegNeg.cpy().sub(this.centroid).mul(this.rotationMatrix);
            Vector3 corner2 = this.cornerPosPosNeg.cpy().sub(this.centroid).mul(this.rotationMatrix);
            if (pRot.x >= corner1.x &&
                    pRot.x <= corner2.x &&
                    pRot.y >= corner1.y &&
                    pRot.y <= corner2.y &&
                    Geometry.isNear(pRot.z, corner1.z, 0.01f)) {
                return true;
            }
			break;
		}
		default: break;
		}
		return false;
	}

	public final Vector3 nextCorner(Vector3 currentCorner, Face currentFace, Vector3 offset) {
		final Vector3 temp;
		//Get the corners of current face
		switch (currentFace) {
		// For each face and matching corner, determinant gets the corner, its neighbour along one
		// face edge and its neighbour along the other. With a 2×4×6 box at the origin and offset
		// (0,1,0), cornerPosNegNeg and cornerPosPosNeg differ along the offset, so cornerPosNegPos
		// (1,−2,3) is returned.
		case FACE_X_POS: {
			if (currentCorner.equals(this.cornerPosNegNeg)) {
				temp = determinant(this.cornerPosNegNeg, this.cornerPosPosNeg, this.cornerPosNegPos, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerPosNegPos)) {
				temp = determinant(this.cornerPosNegPos, this.cornerPosPosPos, this.cornerPosNegNeg, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerPosPosPos)) {
				temp = determinant(this.cornerPosPosPos, this.cornerPosPosNeg, this.cornerPosNegPos, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerPosPosNeg)) {
				temp = determinant(this.cornerPosPosNeg, this.cornerPosPosPos, this.cornerPosNegNeg, offset);
				return temp;
			}
			break;
		}
		case FACE_X_NEG: {
			if (currentCorner.equals(this.cornerNegNegNeg)) {
				temp = determinant(this.cornerNegNegNeg, this.cornerNegNegPos, this.cornerNegPosNeg, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerNegNegPos)) {
				temp = determinant(this.cornerNegNegPos, this.cornerNegPosPos, this.cornerNegNegNeg, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerNegPosPos)) {
				temp = determinant(this.cornerNegPosPos, this.cornerNegNegPos, this.cornerNegPosNeg, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerNegPosNeg)) {
				temp = determinant(this.cornerNegPosNeg, this.cornerNegNegNeg, this.cornerNegPosPos, offset);
				return temp;
			}
			break;
		}
		case FACE_Y_POS: {
			if (currentCorner.equals(this.cornerNegPosNeg)) {
				temp = determinant(this.cornerNegPosNeg, this.cornerNegPosPos, this.cornerPosPosNeg, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerNegPosPos)) {
				temp = determinant(this.cornerNegPosPos, this.cornerNegPosNeg,this.cornerPosPosPos, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerPosPosPos)) {
				temp = determinant(this.cornerPosPosPos, this.cornerNegPosPos ,this.cornerPosPosNeg, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerPosPosNeg)) {
				temp = determinant(this.cornerPosPosNeg, this.cornerNegPosNeg, this.cornerPosPosPos, offset);
				return temp;
			}
			break;
		}
		case FACE_Y_NEG: {
			if (currentCorner.equals(this.cornerNegNegNeg)) {
				temp = determinant(this.cornerNegNegNeg, this.cornerNegNegPos, this.cornerPosNegNeg, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerNegNegPos)) {
				temp = determinant(this.cornerNegNegPos, this.cornerPosNegPos, this.cornerNegNegNeg, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerPosNegPos)) {
				temp = determinant(this.cornerPosNegPos, this.cornerNegNegPos, this.cornerPosNegNeg, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerPosNegNeg)) {
				temp = determinant(this.cornerPosNegNeg, this.cornerNegNegNeg, this.cornerPosNegPos, offset);
				return temp;
			}
			break;
		}
		case FACE_Z_POS: {
			if (currentCorner.equals(this.cornerNegNegPos)) {
				temp = determinant(this.cornerNegNegPos, this.cornerNegPosPos, this.cornerPosNegPos, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerPosNegPos)) {
				temp = determinant(this.cornerPosNegPos, this.cornerNegNegPos, this.cornerPosPosPos, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerPosPosPos)) {
				temp = determinant(this.cornerPosPosPos, this.cornerPosNegPos, this.cornerNegPosPos, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerNegPosPos)) {
				temp = determinant(this.cornerNegPosPos, this.cornerNegNegPos, this.cornerPosPosPos, offset);
				return temp;
			}
			break;
		}
		case FACE_Z_NEG: {
			if (currentCorner.equals(this.cornerNegNegNeg)) {
				temp = determinant(this.cornerNegNegNeg, this.cornerPosNegNeg, this.cornerNegPosNeg, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerPosNegNeg)) {
				temp = determinant(this.cornerPosNegNeg, this.cornerPosPosNeg, this.cornerNegNegNeg, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerPosPosNeg)) {
				temp = determinant(this.cornerPosPosNeg, this.cornerPosNegNeg, this.cornerNegPosNeg, offset);
				return temp;
			}
			else if (currentCorner.equals(this.cornerNegPosNeg)) {
				temp = determinant(this.cornerNegPosNeg, this.cornerNegNegNeg, this.cornerPosPosNeg, offset);
				return temp;
			}
			break;
		}
		// A corner that matches none of the face's four corners exactly, or the error face, yields
		// null.
		case FACE_ERROR: return null;
		default: break;
		}
		return null;
	}

	public static LineSegment pickEdge(LineSegment a, LineSegment b, LineSegment c,
			Vector3 offset, ArrayList<LineSegment> edges) {
		// Membership is tested with ArrayList.contains, so it depends on LineSegment.equals. With
		// a and b both present, the one whose start and end are both strictly lower in y wins,
		// e.g. a at y 0 and 1 against b at 2 and 3 gives a; equal heights at both ends go to the
		// distance tiebreak, and any other mix gives null.
		if (edges.contains(c) && edges.contains(a) && edges.contains(b)) {
            if (a.start.y < b.start.y && a.end.y < b.end.y) {
				return a;
			}
			else if (b.start.y < a.start.y && b.end.y < a.end.y) {
				return b;
			}
			else if (a.start.y == b.start.y && a.end.y == b.end.y) {
				return pickEdgeByDistance(a, b, c, offset);
			}
			else {
				return null;
			}
		}
		else if (!edges.contains(c) && edges.contains(a) && edges.contains(b)) {
            // Same comparison as above, but c is absent, so the tiebreak chooses only between a
            // and b.
            if (a.start.y < b.start.y && a.end.y < b.end.y) {
				return a;
			}
			if (b.start.y < a.start.y && b.end.y < a.end.y) {
				return b;
			}
			else if (a.start.y == b.start.y && a.end.y == b.end.y) {
				return pickEdgeByDistance(a, b, null, offset);
			}
			else {
				return null;
			}
		}
		else if (edges.contains(c) && !edges.contains(a) && edges.contains(b)) {
            // Only b and c are present: b wins when it lies entirely lower, otherwise c, including
            // on equal heights.
            if (b.start.y < c.start.y && b.end.y < c.end.y) {
				return b;
			}
			return c;
		}
		else if (edges.contains(c) && edges.contains(a) && !edges.contains(b)) {
            if (a.start.y < c.start.y && a.end.y < c.end.y) {
				return a;
			}
			return c;
		}
		else if (edges.contains(c) && !edges.contains(a) && !edges.contains(b)) {
			return c;
		}
		else if (!edges.contains(c) && edges.contains(a) && !edges.contains(b)) {
			return a;
		}
		else if (!edges.contains(c) && !edges.contains(a) && edges.contains(b)) {
			return b;
		}
		else {
			return null;
		}
	}


	public static boolean addTriangles(ArrayList<Face> prevTri, ArrayList<Face> newTri) {
		// Returns true as soon as any face of newTri also appears in prevTri; an empty newTri
		// gives false.
		for (Face face : newTri) {
			if (prevTri.contains(face)) {
				return true;
			}
		}
		return false;
	}

	private static LineSegment pickEdgeByDistance(LineSegment a, LineSegment b, LineSegment c,
			Vector3 offset) {
		// Chooses the segment farther from offset, as measured by LineSegment.distanceTo.
		final float aDist = a.distanceTo(offset);
		final float bDist = b.distanceTo(offset);
		// Ties between a and b go to a; c then replaces the winner only when strictly farther,
		// e.g. distances 2, 3 and 3 give b.
		if (aDist >= bDist) {
			if (c != null && !(c.distanceTo(offset) <= aDist)) {
				return c;
			}
			return a;
		}
		else {
			if (c != null && !(c.distanceTo(offset) <= bDist)) {
				return c;
			}
			return b;
		}
	}

	private static Vector3 determinant(Vector3 a, Vector3 b, Vector3 compare, Vector3 nonCompare) {
		// Projects the corner and both neighbours onto nonCompare, so only movement along that
		// direction counts.
		final float aVal = a.dot(nonCompare);
		final float bVal = b.dot(nonCompare);
		final float compareVal = compare.dot(nonCompare);
		// If the step to b changes the projection by more than 0.01, the other neighbour is
		// returned; otherwise b is returned if the step to compare changes it; when neither does,
		// null. Results are copies, so the box corners are never exposed.
		if (!Geometry.isNear(aVal, bVal, 0.01f)) {
			return compare.cpy();
		}
		else if (!Geometry.isNear(aVal, compareVal, 0.01f)) {
			return b.cpy();
		}
		else {
			return null;
		}
	}

	private static void setInfinite(Vector3 vector3) {
		vector3.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
	}

	/**
	 * Rebuilds all eight corners from centroid, extents and rotationMatrix, so every mutator must
	 * update those three before calling it. Extents are full sizes: a box 2×4×6 at the origin with
	 * identity axes gets corners at (±1, ±2, ±3). Edges receive copies of the corners, while
	 * vertices holds the corner objects themselves, so later in-place changes to corners show
	 * through vertices but not through edges.
	 */
	private void updateCorners() {
		// Extents are full sizes, so corners sit half an extent from the centroid along each axis.
		final Vector3 halfDims = new Vector3(this.extents.cpy().scl(0.5f));
		final Matrix3 rotationInverse = new Matrix3(this.rotationMatrix).transpose();
		this.cornerNegNegNeg.set(-halfDims.x, - halfDims.y, - halfDims.z).mul(rotationInverse).add(this.centroid);
		this.cornerNegNegPos.set(-halfDims.x, - halfDims.y,   halfDims.z).mul(rotationInverse).add(this.centroid);
		this.cornerNegPosPos.set(-halfDims.x,   halfDims.y,   halfDims.z).mul(rotationInverse).add(this.centroid);
		this.cornerNegPosNeg.set(-halfDims.x,   halfDims.y, - halfDims.z).mul(rotationInverse).add(this.centroid);
		this.cornerPosNegNeg.set( halfDims.x, - halfDims.y, - halfDims.z).mul(rotationInverse).add(this.centroid);
		this.cornerPosNegPos.set( halfDims.x, - halfDims.y,   halfDims.z).mul(rotationInverse).add(this.centroid);
		this.cornerPosPosPos.set( halfDims.x,   halfDims.y,   halfDims.z).mul(rotationInverse).add(this.centroid);
		this.cornerPosPosNeg.set( halfDims.x,   halfDims.y, - halfDims.z).mul(rotationInverse).add(this.centroid);
		// Each edge receives new copies of its two corners, so later changes to the corner fields
		// do not move the segments.
		this.edgeLK.set(this.cornerPosPosPos.cpy(), this.cornerPosNegPos.cpy());
		this.edgeMJ.set(this.cornerPosPosNeg.cpy(), this.cornerPosNegNeg.cpy());
		this.edgeLM.set(this.cornerPosPosPos.cpy(), this.cornerPosPosNeg.cpy());
		this.edgeJK.set(this.cornerPosNegNeg.cpy(), this.cornerPosNegPos.cpy());
		this.edgeHG.set(this.cornerNegPosPos.cpy(), this.cornerNegNegPos.cpy());
		this.edgeIF.set(this.cornerNegPosNeg.cpy(), this.cornerNegNegNeg.cpy());
		this.edgeFG.set(this.cornerNegNegNeg.cpy(), this.cornerNegNegPos.cpy());
		this.edgeIH.set(this.cornerNegPosNeg.cpy(), this.cornerNegPosPos.cpy());
		this.edgeHL.set(this.cornerNegPosPos.cpy(), this.cornerPosPosPos.cpy());
		this.edgeGK.set(this.cornerNegNegPos.cpy(), this.cornerPosNegPos.cpy());
		this.edgeIM.set(this.cornerNegPosNeg.cpy(), this.cornerPosPosNeg.cpy());
		this.edgeJF.set(this.cornerPosNegNeg.cpy(), this.cornerNegNegNeg.cpy());
		// A new Array is created on each call and holds the corner objects themselves.
		this.vertices = Array.with(this.cornerNegNegNeg, this.cornerNegNegPos,
				this.cornerNegPosNeg, this.cornerNegPosPos,
				this.cornerPosPosPos, this.cornerPosPosNeg,
				this.cornerPosNegPos, this.cornerPosNegNeg);
	}

	public final Vector3 getNearestCorner(Vector3 corner) {
		final Vector3[] corners = this.getCorners();
		// Strict < keeps the earliest corner on ties, in getCorners order. After reset every
		// corner is infinite, no distance is below infinity and null is returned.
		float   distance = Float.POSITIVE_INFINITY;
		Vector3 closestCorner = null;
		for (int i = 0; i < 8; i++) {
			final Vector3 thisCorner = corners[i];
			final float newDistance = corner.dst(thisCorner);
			if (newDistance < distance) {
				closestCorner = thisCorner;
				distance = newDistance;
			}
		}
		// The result is a copy, so changing it does not move the box.
		return closestCorner;
	}


	public final Vector3 getNearestCornerTo(OrientedBox other) {
		// Searches the other box's corners for the one nearest this box's centroid and returns a
		// copy of it.
		final Vector3[] corners = other.getCorners();
		float   distance = Float.POSITIVE_INFINITY;
		Vector3 closestCorner = null;
		for (int i = 0; i < 8; i++) {
			final Vector3 thisCorner = corners[i];
			final float newDistance = this.centroid.dst(thisCorner);
			if (newDistance < distance) {
				closestCorner = thisCorner;
				distance = newDistance;
			}
		}
		return closestCorner;
	}

	private void shiftCorners(Vector3 differenceFromPivot) {
		// Only the corners move; callers add the same offset to the centroid themselves.
		this.cornerNegNegNeg.add(differenceFromPivot);
		this.cornerNegNegPos.add(differenceFromPivot);
		this.cornerNegPosPos.add(differenceFromPivot);
		this.cornerNegPosNeg.add(differenceFromPivot);
		this.cornerPosNegNeg.add(differenceFromPivot);
		this.cornerPosNegPos.add(differenceFromPivot);
		this.cornerPosPosPos.add(differenceFromPivot);
		this.cornerPosPosNeg.add(differenceFromPivot);
	}

	/**
	 * Row i of the result before transposing holds the dot products of intended axis i with each
	 * initial axis. With world X, Y, Z as the initial basis this makes the box axes the rows, so
	 * v.mul(rotationMatrix) takes a world offset into box-local coordinates and the transpose takes it
	 * back. This relies on the three axes being unit length and mutually perpendicular.
	 */
	private static Matrix3 buildRotation(ArrayList<Vector3> initial, ArrayList<Vector3> intended) {
		Matrix3 rotation = new Matrix3();
		float[] values = new float[9];
		for (int i = 0; i < 3; i++) {
			Vector3 d = intended.get(i);
			for (int j = 0; j < 3; j++) {
				Vector3 e = initial.get(j);
				// Entry i, j is intended axis i dotted with initial axis j; with world axes as the
				// initial basis, values simply lists the three box axes in turn.
				values[3 * i + j] = d.dot(e);
			}
		}
		// libGDX Matrix3 stores its values column by column, so set makes each intended axis a
		// column and the transpose turns them into rows; world axes give the identity.
		return (rotation.set(values)).transpose();
	}

	private static boolean containsApprox(ArrayList<Vector3> contained, Vector3 isApprox) {
		for (Vector3 vector : contained) {
			// epsilonEquals with 0.1 compares each component separately.
			if (isApprox.epsilonEquals(vector, 0.1f)) {
				return true;
			}
		}
		return false;
	}

	public final void setExtents(Vector3 localPosNeg, Vector3 localPosPos, Vector3 localNegNeg) {
		// Extents are replaced, not grown: the previous size is dropped and each component becomes
		// the sum of the three arguments, e.g. (2,2,2), (1,0,0) and (0,0,0) give (3,2,2).
		this.extents.set(localPosNeg.x + localNegNeg.x + localPosPos.x, localPosNeg.y + localNegNeg.y + localPosPos.y, localPosNeg.z + localNegNeg.z + localPosPos.z);
		// Half of localPosPos moves the centroid toward the positive faces and half of localNegNeg
		// toward the negative ones; in the example the centroid moves 0.5 along axisX. localPosNeg
		// changes only the size.
		this.centroid.add(this.axisX.cpy().scl(localPosPos.x / 2))
		.add(this.axisY.cpy().scl(localPosPos.y / 2))
		.add(this.axisZ.cpy().scl(localPosPos.z / 2));

		this.centroid.add(this.axisX.cpy().scl(-1).scl(localNegNeg.x / 2))
		.add(this.axisY.cpy().scl(-1).scl(localNegNeg.y / 2))
		.add(this.axisZ.cpy().scl(-1).scl(localNegNeg.z / 2));
		this.updateCorners();
	}

	/**
	 * Unlike rotateBy, this sets the orientation absolutely from the world axes. The axes and
	 * offsets are rounded through Geometry.roundToPrecision with 1000 to limit drift.
	 */
	@Override
	public final void rotate(Quaternion rotation) {
		Vector3 differenceFromPivot = this.centroid.cpy().sub(this.pivot);
		this.centroid.sub(differenceFromPivot);
		// Each axis is a world axis rotated by the quaternion, so the previous orientation is
		// replaced, not combined.
		this.axisX.set(Vector3.X.cpy().mul(rotation));
		Geometry.roundToPrecision(this.axisX, (int) 1E3);
		this.axisY.set(Vector3.Y.cpy().mul(rotation));
		Geometry.roundToPrecision(this.axisY, (int) 1E3);
		this.axisZ.set(Vector3.Z.cpy().mul(rotation));
		Geometry.roundToPrecision(this.axisZ, (int) 1E3);
		// The pivot offset is taken into the old local frame using the old rotationMatrix, before
		// rotationMatrix is rebuilt, and is then rotated into world space further down.
		Geometry.roundToPrecision(differenceFromPivot.mul(this.rotationMatrix), (int) 1E3);
		this.rotationMatrix = buildRotation(new ArrayList<>(Arrays.asList(Vector3.X, Vector3.Y, Vector3.Z)), new ArrayList<>(Arrays.asList(this.axisX, this.axisY, this.axisZ)));
		this.updateCorners();
		Geometry.roundToPrecision(differenceFromPivot.mul(rotation), (int) 1E3);
		// The centroid and corners move by the rebuilt offset, so the box ends up rotated about
		// the pivot.
		this.centroid.add(differenceFromPivot);
		this.shiftCorners(differenceFromPivot);
	}

	// The given center also becomes the pivot
	public final void setCenter(Vector3 center) {
		// setAll copies the center twice, so centroid and pivot do not share an object.
		this.setAll(center, this.axisX, this.axisY, this.axisZ, this.extents, center);
	}

	public final OrientedBox shrink(float dx, float dy, float dz) {
		// Signs of dx, dy and dz are ignored: shrink(−1,0,0) and shrink(1,0,0) both reduce x by 1.
		// Nothing stops a result from falling below zero.
		this.extents.set(this.extents.x - Math.abs(dx), this.extents.y - Math.abs(dy), this.extents.z - Math.abs(dz));
		// setAll copies the extents that were just reduced and rebuilds the corners around the
		// same centroid.
		return this.setAll(this.centroid, this.axisX, this.axisY, this.axisZ, this.extents, this.pivot);
	}

	public final Vector3 getBottomCenter() {
		// Center of the face opposite axisY, e.g. centroid (0,0,0), world axes and height 4 give
		// (0,−2,0).
		return this.centroid.cpy().add(this.axisY.cpy().scl(-1).setLength(this.extents.y / 2));
	}

	public final Vector3 getSideCenter() {
		// Center of the face opposite axisZ, half the z extent away from the centroid.
		return this.centroid.cpy().add(this.axisZ.cpy().scl(-1).setLength(this.extents.z / 2));
	}

	public final Quaternion getRotation() {
		// setFromCross gives the shortest-arc rotation taking world X onto axisX; axisY and axisZ
		// are not consulted, so a box turned only about its own X axis yields the identity.
		Quaternion a =  new Quaternion().setFromCross(Vector3.X.cpy(), this.axisX.cpy());
		return a;
	}

	public final OrientedBox withDimensions(Vector3 dimensions) {
		// The dimensions are copied by setAll, so the caller's vector is not held; centroid, axes
		// and pivot stay as they are.
		return this.setAll(this.centroid, this.axisX, this.axisY, this.axisZ, dimensions, this.pivot);
	}
}
