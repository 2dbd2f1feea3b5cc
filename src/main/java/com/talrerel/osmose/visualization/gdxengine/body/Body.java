/*
 * Gives scene objects collision behaviour: each body keeps an oriented box, plus a floor footprint
 * in FLOOR mode, and non-NONE bodies with volume are listed in the shared ObjectRegistry list.
 * setBodyMode registers or unregisters and calls onTransformChanged, which rebuilds or shifts the
 * box and footprint. move translates first, then resolves overlaps on a scratch copy and either
 * reverts or applies the summed pushes; computeSlide turns about a pivot by the angle that clears
 * each colliding neighbour; snapTo turns a gap to a target into a move. Highlighted bodies act as
 * containers, others as solid obstacles.
 */
package com.talrerel.osmose.visualization.gdxengine.body;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.bounds.ConvexHull;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Physical body in space including a shape and 3D positioning. General representation of any obstruction,
 * and auxillary face element.
 */
public abstract class Body extends SceneObject {

    public boolean locked;

    /**
     * Current world-space box; null until built, cleared by destroy and refilled lazily by
     * getShape from the minimal bounds.
     */
    private OrientedBox shape;
    /**
     * Floor footprint hull; onTransformChanged drops it outside FLOOR mode, and getFloorFace
     * recreates it on demand.
     */
    private ConvexHull face;
    /**
     * Scratch quaternion overwritten by every trial rotation in computeSlide, so its value between
     * calls carries no meaning.
     */
    protected Quaternion slideRotation = new Quaternion();
    /**
     * One of the BodyMode constants, with NONE meaning unregistered; writing the public field
     * directly skips the registration steps in setBodyMode.
     */
    public int          mode       = BodyMode.NONE;

    protected Body() {}

    @Override
    public void finalize() throws Throwable {
        super.finalize();

        // Deregistration also runs at collection time so the registry stops listing the body. It
        // relies on mode still being non-NONE.
        if (isRegistered()) {
            unregisterBody();
        }
    }

    /** Remove this body from the body registry. */
    public final void unregisterBody() {
        // The registry is a copy-on-write list, so loops already iterating it elsewhere keep their
        // snapshot and may still visit this body.
        if (isRegistered()) {
            ObjectRegistry.getInstance().listeners.remove(this);
            Gdx.app.debug("Body Ref count -", String.valueOf(ObjectRegistry.getInstance().listeners.size()));
        }
    }

    /**
     * setBodyMode calls this with rotateBox true; forceRebuild recreates shapes from the max
     * bounds instead of shifting the existing ones.
     */
    @Override
    public final void onTransformChanged(boolean rotateBox, boolean forceRebuild) {
        // NONE drops the floor face. FACE keeps only the box. FLOOR keeps the box and, unless
        // highlighted, the floor face too.
        switch (mode) {
            case BodyMode.NONE:
                if (face != null)
                    face = null;
                break;
            case BodyMode.FACE:

                // A rebuild uses the max bounds at the current position and rotation, discarding
                // any box moved by earlier deltas.
                if (shape == null || forceRebuild) {
                    shape = createShape(position, rotation);
                    shape.setOrigin(position);
                } else {
                    // Moves the box by the offset from its old pivot to the new position, then
                    // resets the origin so the next delta starts from here.
                    shape.translate(position.cpy().sub(shape.pivot.cpy()));
                    shape.setOrigin(position);

                    if (rotateBox)
                        shape.rotate(transform.getRotation(new Quaternion()));
                }

                if (face != null)
                    face = null;

                break;
            case BodyMode.FLOOR:

                if (shape == null || forceRebuild) {
                    shape = createShape(position, rotation);
                    shape.setOrigin(position);
                } else {
                    shape.translate(position.cpy().sub(shape.pivot.cpy()));
                    shape.setOrigin(position);

                    if (rotateBox)
                        shape.rotate(transform.getRotation(new Quaternion()));
                }

                // While highlighted, the floor face is left frozen at its last placement.
                if (!highlighted) {
                    if (face == null) {
                        // The footprint follows getTranslation, while the box above follows
                        // position.
                        face = createFace(getTranslation(), rotation);
                    } else {
                        // Mirrors the box update: shift by the gap from the stored origin, then
                        // record the new origin for the next delta.
                        face.translate(getTranslation().cpy().sub(face.getOrigin()));
                        face.setOrigin(getTranslation());

                        if (rotateBox)
                            face.rotate(transform.getRotation(new Quaternion()));
                    }
                }
                break;
            default:
                break;
        }
    }

    /** @return true if this body has a mode other than none. */
    private boolean isRegistered() {
        // Registration is inferred from mode alone, not from the registry contents, so a body
        // without volume counts as registered while unlisted.
        return mode != BodyMode.NONE;
    }

    /** Mode, int, to set. */
    public void setBodyMode(int mode) {
        // Setting a registered mode rebuilds the shapes with rotation before registering, so the
        // registry never holds stale bounds. NONE unregisters.
        if (mode != BodyMode.NONE) {
            // mode is stored before onTransformChanged so its switch takes the new branch.
            this.mode = mode;
            onTransformChanged(true, false);
            register();
            return;
        }
        // unregisterBody only acts while mode is still non-NONE, so it must run before mode is
        // cleared.
        unregisterBody();
        this.mode = mode;
    }

    /**
     * @param direction, Vector3, axis of the rotation about the pivot.
     * @param magnitude, float, angle in degrees to rotate about the pivot.
     * @param pivot      , Vector3, pivot to apply the slide, rotating the bounding box about this point.
     * @param ignore     , ignore, array of bodies to ignore.
     * @return float, the slide magnitude that was applied.
     */
    public final float computeSlide(
        Vector3 direction, float magnitude, Vector3 pivot, Array<FurnitureNode> ignore
    ) {
        // Copy-on-write list, so the filter loop sees a fixed snapshot even if bodies register or
        // leave meanwhile.
        CopyOnWriteArrayList<Body> registry = ObjectRegistry.getInstance().listeners;
        Array<Body> neighbors = new Array<>();

        // Filter results based on the ignore argument.
        for (Body body : registry) {
            // The cast assumes every registered body is a FurnitureNode. Identity comparison is
            // used, so only the same instances are ignored.
            if (!ignore.contains((FurnitureNode) body, true)) {
                neighbors.add(body);
            }
        }

        // Holds the requested rotation direction. Any magnitude computed later is flipped to match
        // it before being applied.
        final int sentiment = magnitude > 0 ? 1 : -1;
        // overSlide records that no blocker has yet been handled; applied sums the angle kept for
        // each handled blocker.
        boolean overSlide = true;
        // A request of exactly 0 gives sentiment -1, so the sign correction below treats it as a
        // negative turn.
        float applied = 0f;

        // For each colliding neighbour, compute the angle that separates this body from it.
        // Highlighted blockers are handled along their separated axis, others through their faces.

        for (@SuppressWarnings("rawtypes") Body blocker3D : neighbors) {

            // Trial box: a copy of the current shape turned by the full requested angle about the
            // pivot. The body's own shape is not touched until applySlide.
            OrientedBox candidate =
                getShape().copy().rotateAround(pivot, slideRotation.set(direction, magnitude)).shiftUp(-this.pivot.cpy().y);

            // The blocker's live shape; getShape replaces a flat or missing one with its minimal
            // bounds before returning it.
            OrientedBox blocker = blocker3D.getShape();

            // Skips blockers with no shape or no volume. A highlighted blocker is skipped while it
            // still contains the trial box; any other blocker is skipped when the trial box does
            // not intersect it.
            if ((blocker == null || candidate == null || !blocker.hasVolume() ||
                ((blocker3D.highlighted) ? blocker.intersects(candidate) : !candidate.intersects(blocker, false)))) {
                continue;
            }

            // Collision Detected
            OrientedBox thisBox = getShape();
            // thisBox is the live shape, which may already include rotations applied for earlier
            // blockers in this loop; the highlighted flag chooses the face-based or the
            // separated-axis search.
            boolean highlighted = blocker3D.highlighted;

            Vector3 intersection = new Vector3();
            Vector3 thisCenter = thisBox.updateSimplex(new Vector3());
            Vector3 blockerCenter = blocker.updateSimplex(new Vector3());
            Vector3 nextPoint, blockerPoint, tarPoint, tarNext;

            findAngle:
            {
                // Find an axis to project on.
                if (!highlighted) {
                    // Locate corners
                    tarPoint = blocker.getNearestCornerTo(thisBox);
                    tarNext = blocker.getNearestCorner(tarPoint);

                    // Cast from this center towards the blocker center to find the faces.
                    Vector3 toAxis = blockerCenter.cpy().sub(thisCenter);
                    Ray toAxisRay = new Ray(thisCenter, toAxis);

                    // intersection is reused: the first ray's hit is read into thisFace before the
                    // second ray overwrites it, so this order must hold.
                    thisBox.intersectRay(toAxisRay, intersection);
                    OrientedBox.Face thisFace = thisBox.getContainingFace(intersection);

                    toAxisRay.set(tarPoint, blockerCenter.cpy().sub(tarPoint));
                    blocker.intersectRay(toAxisRay, intersection);
                    OrientedBox.Face tarFace = blocker.getContainingFace(intersection);

                    // If either ray misses a face, no angle can be derived, and the slide for this
                    // blocker becomes 0.
                    if (tarFace == OrientedBox.Face.FACE_ERROR || thisFace == OrientedBox.Face.FACE_ERROR) {
                        magnitude = 0;
                        break findAngle;
                    }

                    // Find points on the box that start collision edges.
                    blockerPoint = blocker.nextCorner(tarNext, tarFace, direction);
                    nextPoint = thisBox.nextCorner(tarPoint, thisFace, direction);
                } else {
                    // In the container case tarNext is the blocker corner nearest this centre, and
                    // tarPoint this box's corner nearest that.
                    tarNext = blocker.getNearestCorner(thisCenter);
                    tarPoint = thisBox.getNearestCorner(tarNext);

                    // Find the axis the blocker is separated along.
                    Vector3 seperated = blocker.getSeparatedCorners().get(0);
                    // Only the first separated axis of the blocker is used, and it must equal a
                    // unit axis exactly; any other vector ends the search with a zero slide.
                    OrientedBox.Face primaryFace;

                    if (seperated.equals(Vector3.X)) {
                        primaryFace =
                            blocker.findFace(tarNext, OrientedBox.Face.FACE_X_NEG, OrientedBox.Face.FACE_X_POS);
                    } else if (seperated.equals(Vector3.Y)) {
                        primaryFace =
                            blocker.findFace(tarNext, OrientedBox.Face.FACE_Y_NEG, OrientedBox.Face.FACE_Y_POS);
                    } else if (seperated.equals(Vector3.Z)) {
                        primaryFace =
                            blocker.findFace(tarNext, OrientedBox.Face.FACE_Z_NEG, OrientedBox.Face.FACE_Z_POS);
                    } else {
                        magnitude = 0;
                        break findAngle;
                    }

                    if (primaryFace == OrientedBox.Face.FACE_X_NEG || primaryFace == OrientedBox.Face.FACE_Y_NEG
                        || primaryFace == OrientedBox.Face.FACE_Z_NEG) {
                        // Points the ray toward the negative side when the blocker face found is a
                        // negative one. This changes the vector stored in the blocker's separated
                        // list in place.
                        seperated.scl(-1);
                    }

                    // A ray from this centre along the separated axis picks the face of this box
                    // lying on that side.
                    thisBox.intersectRay(new Ray(thisCenter, seperated), intersection);

                    OrientedBox.Face thisFace = thisBox.getContainingFace(intersection);

                    // findFace can also yield FACE_ERROR; either face missing ends the search with
                    // a zero slide.
                    if (primaryFace == OrientedBox.Face.FACE_ERROR || thisFace == OrientedBox.Face.FACE_ERROR) {
                        magnitude = 0;
                        break findAngle;
                    }

                    // Find points on the box that start collision edges.
                    blockerPoint = blocker.nextCorner(tarNext, primaryFace, direction);
                    nextPoint = thisBox.nextCorner(tarPoint, thisFace, direction);
                }

                // Attempt to identify the angle of separation required to prevent collision.
                if (blockerPoint == null || nextPoint == null) {
                    magnitude = 0f;
                } else {

                    // Adjust the points based on the direction of translation.
                    tarPoint.sub(direction.cpy().scl(tarPoint));
                    // Each subtraction removes the component along a unit-axis direction: with
                    // direction Y, (2, 3, 4) becomes (2, 0, 4), flattening corners onto the
                    // rotation plane.
                    tarNext.sub(direction.cpy().scl(tarNext));
                    nextPoint.sub(direction.cpy().scl(nextPoint));
                    blockerPoint.sub(direction.cpy().scl(blockerPoint));
                    // The centre is projected as well, so it matches the corners in the
                    // calculations below.
                    thisCenter.sub(direction.cpy().scl(thisCenter));

                    // backsideSlide will hold the leading corner of this box's edge,
                    // backsideSlide2 the blocker corner paired with it.
                    Vector3 backsideSlide = new Vector3();
                    Vector3 backsideSlide2 = new Vector3();

                    // verticalFill runs from this centre to the blocker corner; axisFill is the
                    // unit normal of this box's edge in the plane perpendicular to Y.
                    Vector3 verticalFill = tarNext.cpy().sub(thisCenter);
                    Vector3 axisFill = nextPoint.cpy().sub(tarPoint).crs(Vector3.Y).nor();

                    // Validate Axis points outwards from the object.
                    if (verticalFill.dot(axisFill) < 0) {
                        axisFill.scl(-1);

                        // Swap the corner pair to match the flipped axis.
                        final Vector3 P3Copy = new Vector3(tarPoint);
                        tarPoint.set(nextPoint);
                        nextPoint.set(P3Copy);
                    }

                    // Find vector on the rectangle that can be adjusted.
                    if (sentiment == 1) {
                        // Tilts the normal by 1 degree about Y toward the slide direction. This
                        // picks which end of the edge leads the rotation.
                        axisFill.mul(new Quaternion(Vector3.Y, 1));
                    } else {
                        axisFill.mul(new Quaternion(Vector3.Y, -1));
                    }
                    Vector3 vend1 = nextPoint.cpy().sub(tarPoint);

                    // A positive dot means the edge runs toward the tilted normal, so tarPoint
                    // leads; otherwise nextPoint does.
                    if (vend1.dot(axisFill) > 0) {
                        backsideSlide.set(tarPoint);
                    } else {
                        backsideSlide.set(nextPoint);
                    }

                    // Find closest point on that side.
                    float tarDst = backsideSlide.dst(tarNext);
                    // Distances from the leading corner to both blocker corners; of the two
                    // measureAngle results taken next, the smaller wins, and an infinite one
                    // leaves the other.
                    float nextDst = backsideSlide.dst(blockerPoint);

                    // Pairs the leading corner with whichever blocker corner is farther from it.
                    backsideSlide2.set((tarDst > nextDst) ? blockerPoint : tarNext);

                    // Determine the angle between them to the pivot.
                    magnitude = Math.min(measureAngle(tarNext, blockerPoint, thisCenter, backsideSlide),
                                         measureAngle(tarPoint, nextPoint, thisCenter, backsideSlide2));
                }
            }

            // Convert possibly infinite, or small magnitudes.
            final int nSentiment = (magnitude >= 0) ? 1 : -1;
            // Magnitudes under 2 degrees, and infinite ones from measureAngle, are treated as no
            // slide. The sign is recorded first so a zero still keeps the requested direction.
            if (Math.abs(magnitude) < 2 || Float.isInfinite(magnitude)) {
                magnitude = 0;
            }

            // Forces the result back onto the requested turning direction. For example, a request
            // of +30 that measured -12 becomes +12.
            if (sentiment != nSentiment) { magnitude *= -1; }

            // The trial rotation is applied to the body itself and checked on getShape afterwards,
            // so the undo below must use the exact negated angle.
            rotateAround(direction, magnitude, pivot);
            // If the adjusted slide still overlaps this blocker, it is undone and the result
            // becomes 0. The body ends where it started with respect to this blocker.
            if (getShape().intersects(blocker, false)) {
                rotateAround(direction, -magnitude, pivot);
                magnitude = 0;
            }
            // Angles kept for several colliding blockers add up, each measured from the pose the
            // previous ones left.
            applied += magnitude;
            // After any colliding blocker is handled, the requested magnitude is no longer applied
            // as a whole at the end.
            overSlide = false;
        }

        // Only reached when no neighbour collided, so the full requested rotation is applied
        // unchanged.
        if (overSlide) {
            rotateAround(direction, magnitude, pivot);
            applied = magnitude;
        }

        return applied;
    }

    /**
     * Move this body physically in the scene.
     *
     * @param delta , Vector3, relative amount to move body.
     * @param with  , Array, of entities to ignore.
     * @return , true, if the move was reverted because of blocking, or had to be adjusted.
     */
    public final boolean move(Vector3 delta, boolean swap, int modeToSwapInto, Array<FurnitureNode> with) {
        // Translate to destination, collide with registry.
        if (!delta.isZero()) {
            // The body is moved first and only checked afterwards. Every rejection path below
            // therefore reverses this translation.
            translate(delta, swap);

            CopyOnWriteArrayList<Body> registry = ObjectRegistry.getInstance().listeners;
            // Filled by collectBlockers, then cleared and refilled for the second check after
            // resolution.
            ArrayList<Body> blockers = new ArrayList<>();

            // The candidate box is lifted by the pivot height so it matches world placement.
            // computeSlide applies the same offset downward.
            collectBlockers(registry, blockers, getShape().copy().shiftUp(pivot.cpy().y), with);

            // With no nearby bodies the move stands as made and is reported as unadjusted.
            if (blockers.isEmpty()) {
                return false;
            }

            // Both vectors are handed to pushApart, which writes and adds its pushes into them
            // directly.
            Vector3 instanceSeperation = new Vector3();
            Vector3 instantTranslation = new Vector3();
            ConvexHull newFace = null;

            // Only a swap into FLOOR tests a footprint; newFace is a copy, so resolution never
            // moves the body's own face.
            if (modeToSwapInto == BodyMode.FLOOR)
                newFace = getFloorFace().copy();

            // oPosition is a scratch box that absorbs each push; the body itself moves by the
            // summed pushes only at the end.
            OrientedBox oPosition = getShape().copy();
            // connection starts true so at least one pass runs; each blocker then rewrites it.
            boolean connection = true;
            int cycle = 0;
            // Caps collision resolution at 50 passes, so boxes that keep overlapping cannot loop
            // forever.
            int iterations = 50;

            // Conform to boundaries, resolve collision artifacts.
            while (connection && cycle < iterations) {
                // Sub-centimetre moves, with a tolerance of 0.01 per axis, skip resolution
                // entirely. Only the cycle count advances.
                if (!delta.epsilonEquals(Vector3.Zero, .01f)) {
                    // Blockers come in collectBlockers order, nearby solid bodies before
                    // highlighted containers, so a container decides the final connection flag
                    // when present.
                    for (@SuppressWarnings("rawtypes") Body blocker : blockers) {
                        if (blocker.highlighted) {
                            // The connection flag is overwritten by each blocker in turn, so only
                            // the last blocker decides whether another pass runs.
                            connection = pushApart(blocker, oPosition, newFace, instanceSeperation, instantTranslation);
                        } else {
                            Vector3 separation = new Vector3();

                            if (newFace != null) {
                                ConvexHull blockerFace = blocker.getActiveFace();

                                // Footprints are compared with the blocker's active face, which is
                                // its own footprint only when it is in FLOOR mode.
                                if (newFace.intersects(blockerFace, false)) {
                                    connection = true;

                                    // computePenetration receives a copy of delta, so the caller's
                                    // vector is not altered here.
                                    separation.set(newFace.computePenetration(delta.cpy(), blockerFace));

                                    // Penetration is forced to oppose the move, so a blocker
                                    // pushes the body backward rather than along its path.
                                    if (separation.dot(delta) > 0) {
                                        separation.scl(-1);
                                    }

                                    // Only the face translation is rounded, to 1/1000. The box
                                    // takes the unrounded separation, so the two can drift apart
                                    // slightly.
                                    newFace.translate(Geometry.roundToPrecision(separation, 1000));
                                    oPosition.translate(separation);
                                } else {
                                    // No overlap with this blocker clears the flag, though a later
                                    // blocker in the same pass can set it again.
                                    connection = false;
                                }
                            } else {

                                ConvexHull blockerFace = blocker.getActiveFace();

                                if (oPosition.intersects(blockerFace, false)) {
                                    // Without a footprint the scratch box itself is pushed against
                                    // the blocker's active face, by the unrounded penetration.
                                    connection = true;

                                    separation.set(oPosition.computePenetration(delta.cpy(), blockerFace));

                                    if (separation.dot(delta) > 0) {
                                        separation.scl(-1);
                                    }

                                    oPosition.translate(separation);
                                } else {
                                    connection = false;
                                }
                            }
                            // instanceSeperation keeps only the latest push, while
                            // instantTranslation sums all pushes over all passes.
                            instanceSeperation.set(separation);
                            instantTranslation.add(separation);
                        }
                    }
                }
                // The count advances whether or not resolution ran, so the loop always ends within
                // 50 passes.
                cycle++;
            }

            // A correction of more than 1.5 times the requested move counts as blocked. For
            // example, a delta of length 10 with 16 of accumulated push is reverted.
            if (instantTranslation.len() > delta.len() * 1.5f) { // Undo the change.
                // scl(-1) negates the caller's delta vector in place.
                translate(delta.scl(-1), true);
                return true;
            } else {
                // Blockers are gathered again around the resolved box, since pushes may have moved
                // it near bodies that were out of range.
                blockers.clear();

                collectBlockers(registry, blockers, oPosition, with);
                boolean collision = false;

                for (@SuppressWarnings("rawtypes") Body blocker : blockers) {

                    // This second check tests the resolved scratch box, not the body, which still
                    // sits at the requested spot.
                    if (blocker.highlighted) {
                        // A highlighted blocker acts as a container: the resolved box must stay
                        // wholly inside it.
                        if (!blocker.getShape().intersects(oPosition)) {
                            translate(delta.scl(-1), true);
                            return true;
                        }
                    } else {

                        if (modeToSwapInto == BodyMode.FLOOR) {
                            // When swapping into FLOOR mode, the floor footprint is tested instead
                            // of the box. newFace is non-null exactly in that case.
                            collision = newFace.intersects(blocker.getActiveFace(), false);
                        } else {
                            collision = oPosition.intersects(blocker.getActiveFace(), false);
                        }

                        if (collision) {
                            translate(delta.scl(-1), true);
                            return true;
                        }
                    }
                }

                // Pushes are discarded on the axis the move did not use, checking Y first and then
                // Z. This keeps the body in its plane.
                if (delta.y == 0)
                    instantTranslation.y = 0;
                else if (delta.z == 0)
                    instantTranslation.z = 0;

                // The earlier translate placed the body at the requested spot; this adds the
                // summed correction on top.
                translate(instantTranslation, true);
                // More than one pass means a correction took place, and that is reported as an
                // adjustment.
                return cycle > 1;
            }
        }
        // A zero delta returns at once without reading the registry.
        return false;
    }

    /**
     * Fills blockers from the registry: highlighted bodies that fail to enclose currentSpace are
     * appended, and solid bodies within the broad-phase radius of it are prepended.
     */
    private void collectBlockers(
        CopyOnWriteArrayList<Body> registry, ArrayList<Body> blockers, OrientedBox currentSpace,
        Array<FurnitureNode> with
    ) {

        for (@SuppressWarnings("rawtypes") Body other : registry) {
            // The cast assumes registered bodies are FurnitureNodes. A null ignore list means
            // nothing is excluded.
            if (other != this && (with == null || !with.contains((FurnitureNode) other, true))) {
                OrientedBox box = other.getShape();

                if (other.highlighted) {
                    // intersects with a box is the enclosure test move also uses after resolution,
                    // so only a container the box pokes out of is kept.
                    if (!box.intersects(currentSpace)) {
                        blockers.add(other);
                    }
                } else {
                    Vector3 centerTranslate = currentSpace.updateSimplex(new Vector3());
                    // Broad-phase radius: 1.5 times the sum of both boxes' diagonals. For example,
                    // diagonals of 2 and 4 give 9.
                    final float scalingBound = (currentSpace.getDimensions(new Vector3()).len()
                                                + box.getDimensions(new Vector3()).len()) * 1.5f;

                    // Centre-to-centre distance against the radius is only a coarse filter; exact
                    // intersection tests happen later in move.
                    float distance = centerTranslate.dst(box.updateSimplex(new Vector3()));

                    if (distance <= scalingBound) {
                        // Nearby solid bodies are inserted at the front, ahead of the highlighted
                        // containers that are appended.
                        blockers.add(0, other);
                    }
                }
            }
        }
    }


    /**
     * Floor face elements representative of the area a furniture object covers, both panning and rotation effect this
     * footprint.
     *
     * @return ConvexHull, the floor face of this body, created from the current position and rotation if missing.
     */
    private ConvexHull getFloorFace() {
        // Lazy creation uses position and rotation, whereas onTransformChanged builds the
        // footprint from getTranslation.
        if (face == null) {
            face = createFace(position, rotation);
        }
        return face;
    }

    /**
     * Pushes oPosition out along every axis the blocker's minimal bounds report as separated and
     * records each push; returns true when those bounds fail to enclose oPosition, which move
     * takes as a reason for another pass.
     */
    @SuppressWarnings("rawtypes") private static boolean pushApart(
        Body blocker, OrientedBox oPosition, ConvexHull newFace, Vector3 instanceSeperation, Vector3 totalTranslation
    ) {
        // The blocker's minimal bounds are used here, not its current shape.
        OrientedBox blockerBounds = blocker.getMinBounds();
        boolean pushed = false;

        if (!blockerBounds.intersects(oPosition)) {
            pushed = true;
            // Distances are read from a copy because translate may alter the separation map while
            // the loop runs.
            Map<Vector3, Float> minimalSeperationsCopy = new HashMap<>(blockerBounds.separations);

            // Example: axis (1, 0, 0) with separation 2 and oPosition's centre on the positive
            // side gives sentiment 1, and the box moves by (2.5, 0, 0) after the 0.5 extension,
            // rounded to 1/1000.
            for (Vector3 axis : blockerBounds.getSeparatedCorners()) {
                int sentiment;

                // Pushes away from the blocker centre along each separated axis, to -1 or +1.
                sentiment =
                    blockerBounds.updateSimplex(new Vector3()).sub(oPosition.updateSimplex(new Vector3())).dot(axis) >
                    0 ? -1 : 1;

                // scl mutates the axis vector from the blocker's list itself. The face and the
                // totals then receive this scaled vector, without the extra 0.5 length added to
                // the box.
                oPosition.translate(Geometry.roundToPrecision(
                    ((axis.scl(sentiment * minimalSeperationsCopy.get(axis)))
                         .add(axis.cpy().setLength(0.5f))),
                    1000));

                if (newFace != null)
                    newFace.translate(axis);

                instanceSeperation.set(axis);
                totalTranslation.add(axis);
            }
        }
        return pushed;
    }

    /**
     * Generate a face representing the floor for the primary shape of this element.
     *
     * @param position , Vector3, current body position.
     * @param rotation , Quaternion, current body rotation.
     * @return ConvexHull, the selection bounds transformed by the given position and rotation.
     */
    private ConvexHull createFace(Vector3 position, Quaternion rotation) {
        // Selection bounds are transformed by a position and rotation matrix at unit scale into a
        // new hull, whose origin is set for later delta moves.
        ConvexHull originalBounds = getSelectionBounds();

        ConvexHull nface = originalBounds.transform(
            new Matrix4(position, rotation, new Vector3(1, 1, 1)));

        nface.setOrigin(position);
        return nface;
    }

    /**
     * Fetch this bodies face respective of its current mode.
     *
     * @return if supporting a floor mode, the floor face, else the face of the body shape.
     */
    public final ConvexHull getActiveFace() {
        // Only FLOOR collides through the footprint; NONE and FACE bodies use their box, which
        // serves as a ConvexHull too.
        switch (mode) {
            case BodyMode.FLOOR:
                return getFloorFace();
            default:
                return getShape();
        }
    }

    /**
     * Create a shape in the context of a rotation and position.
     *
     * @param position , Vector3, detected position.
     * @param rotation , Quaternion, detected rotation.
     * @return , this object shape as a box.
     */
    public final OrientedBox createShape(Vector3 position, Quaternion rotation) {
        // Built from the max bounds, unlike the getShape fallback and refresh, which use the
        // minimal bounds.
        OrientedBox maxBounds = getMaxBounds();
        OrientedBox box = maxBounds.copy();
        box.rotateBy(rotation);
        box.translate(position);
        box.setOrigin(position);

        return box;
    }

    /**
     * Compute the angle between the shortest distance from two lines and the point.
     *
     * @param lineP1  , Vector3, first corner
     * @param lineP2  , Vector3, second corner
     * @param measure , Vector3, point to measure separation from.
     * @param target  , Vector3, corner of shape to create adjustment towards.
     * @return angle in degrees, or positive infinity if the computed point lies outside the line segment.
     */
    private static float measureAngle(Vector3 lineP1, Vector3 lineP2, Vector3 measure, Vector3 target) {

        // Find the shortest line to the measured target.
        Vector3 beta = Geometry.projectPointOntoLine(lineP1, lineP2, measure);

        // Measure shortest from corner.
        Vector3 kappa = beta.cpy().sub(measure);

        // Determine appropriate length to line.
        Vector3 delta = lineP1.cpy().sub(lineP2);
        // Pythagoras gives the distance along the line at which a point lies as far from measure
        // as target does. For example, with a target distance of 5 and a perpendicular of 3, the
        // offset is 4. If target is closer than the line, the root is NaN.
        delta.setLength(
            (float) Math.sqrt(
                (measure.dst(target) * measure.dst(target)) - (kappa.len() * kappa.len())));

        // Determine whether the angle is shooting into the correct corner.
        final float thing = delta.dot(target.cpy().sub(beta));

        // The offset along the line is turned to point toward target's side of beta.
        if (thing < 0) {
            delta.scl(-1);
        }

        // Compute the bounding face.
        final Vector3 standbyVector = measure.cpy().add(kappa).add(delta);

        // Distance is pushed out of a edge.
        if (!Geometry.isBetweenCollinear(lineP1, lineP2, standbyVector))
            return Float.POSITIVE_INFINITY;

        // Compute the angle.
        Vector3 axis = target.cpy().sub(measure).nor();
        // acos of the dot product of the two unit vectors, converted to degrees. NaN from a
        // degenerate vector is mapped to 0 just below.
        float angle = (float) Math.acos(standbyVector.sub(measure).nor().dot(axis)) * (180f / (float) Math.PI);

        // An undefined angle counts as no rotation.
        if (Float.isNaN(angle))
            angle = 0;

        // acos yields 0 to 180 degrees, so the result is never negative; computeSlide restores the
        // turning direction.
        return angle;
    }

    /**
     * Body bounds right now, rebuilt from the minimal bounds when missing or without volume.
     *
     * @return OrientedBox, temporary bounds of this body.
     */
    public final OrientedBox getShape() {
        // A missing or flat box is replaced by the minimal bounds on every read, so callers always
        // receive a box.
        if (shape == null || !shape.hasVolume()) {
            // If the minimal bounds lack volume as well, this replacement repeats on every call.
            shape = getMinBounds();
        }
        return shape;
    }

    /** Rebuild the bounds of a registered body and register it again. */
    public void refresh() {
        if (isRegistered()) {
            // The box is reset to the minimal bounds, dropping the position-based box until the
            // next transform update.
            shape = getMinBounds();

            // register never adds a body twice, so for one already listed this only logs the
            // count.
            register();

            if (mode == BodyMode.FLOOR)
                face = createFace(position, rotation);
        }
    }

    @Override
    public void destroy() {
        // Clears only the shapes; registration is untouched, and the next getShape falls back to
        // the minimal bounds.
        shape = null;
        face = null;
    }

    /**
     * Search for an appropriate furniture object to target.
     *
     * @param potentialBlocker , FurnitureNode, node to snap to; replaced by the nearest node unless walls are visible.
     * @param modeToSwapInto   , modeToSwapInto of object to swap into.
     * @param blockerPlane     , Orientation, plane used when searching for the nearest node.
     * @param with             , Array, set of objects to ignore.
     * @return the result of {@link #move}, or false if no suitable node was found.
     */
    public final boolean snapTo(
        FurnitureNode potentialBlocker, int modeToSwapInto, Model3D.Orientation blockerPlane,
        Array<FurnitureNode> with
    ) {
        OrientedBox thisBox = getShape();
        Vector3 thisDimensions = new Vector3();

        thisBox.getDimensions(thisDimensions);

        // Transformations for the body.
        Vector3 thisTranslation = new Vector3();
        Vector3 blockerTranslation;

        if (!VisualizationEngine.isWallVisible()) {
            // thisDimensions sets the search radius; the other vector arguments are scratch
            // outputs of the search.
            potentialBlocker = findNearest(
                ObjectRegistry.getInstance().listeners, new Vector3(), thisDimensions, new Vector3(), thisTranslation,
                blockerPlane, with);

            if (potentialBlocker == null) {
                return false;
            }
        }

        // greatestMag stays zero unless a target outside the ignore list passes the orientation
        // check.
        Vector3 greatestMag = new Vector3();

        // Identity check. A node in the ignore list is still passed to move, but with a zero
        // delta.
        if (!with.contains(potentialBlocker, true)) {
            OrientedBox blockerBox = potentialBlocker.getShape();

            // A target of another orientation ends the snap without moving; the cast assumes this
            // body is a FurnitureNode.
            if (((FurnitureNode) this).orientation != potentialBlocker.orientation) {
                return false;
            }

            Vector3 intersectRet = new Vector3();
            float xFactor;
            float yFactor;
            float zFactor;

            // Only floor and wall targets produce a gap; any other orientation leaves it zero.
            switch (potentialBlocker.orientation) {
                case floor:
                    // The floor case pushes against the blocker's negative Z axis, and the wall
                    // case against negative Y. The gap runs from this box's hit point to the
                    // blocker's matching face centre.
                    blockerTranslation = blockerBox.axisZ.cpy().scl(-1f);
                    Ray rayProjection = new Ray(thisBox.updateSimplex(new Vector3()), blockerTranslation);
                    thisBox.intersectRay(rayProjection, intersectRet);

                    // Example: if updateSimplex yields (0, 0, 5), axisZ is (0, 0, 1), the Z size
                    // is 2 and the hit point is (0, 0, 1), the gap is (0, 0, 5) + (0, 0, -1) - (0,
                    // 0, 1) = (0, 0, 3).
                    blockerBox.updateSimplex(greatestMag)
                              .add(blockerTranslation.cpy().scl(blockerBox.getDimensionZ() / 2f))
                              .sub(intersectRet);

                    // Components of the push axis that are within 0.01 of zero are masked out, so
                    // the snap moves only along that axis.
                    xFactor = Geometry.isNear(blockerTranslation.x, 0, .01f) ? 0 : 1;
                    yFactor = Geometry.isNear(blockerTranslation.y, 0, .01f) ? 0 : 1;
                    zFactor = Geometry.isNear(blockerTranslation.z, 0, .01f) ? 0 : 1;

                    // With push axis (0, 0, -1), a gap of (2, 1, 3) becomes (0, 0, 3).
                    greatestMag.scl(xFactor, yFactor, zFactor);
                    break;
                case wall:

                    // Same construction along the blocker's negative Y axis and half its Y size.
                    blockerTranslation = blockerBox.axisY.cpy().scl(-1f);
                    rayProjection = new Ray(thisBox.updateSimplex(new Vector3()), blockerTranslation);
                    thisBox.intersectRay(rayProjection, intersectRet);

                    blockerBox.updateSimplex(greatestMag)
                              .add(blockerTranslation.cpy().scl(blockerBox.getDimensionY() / 2f))
                              .sub(intersectRet);

                    xFactor = Geometry.isNear(blockerTranslation.x, 0, .01f) ? 0 : 1;
                    yFactor = Geometry.isNear(blockerTranslation.y, 0, .01f) ? 0 : 1;
                    zFactor = Geometry.isNear(blockerTranslation.z, 0, .01f) ? 0 : 1;

                    greatestMag.scl(xFactor, yFactor, zFactor);
                    break;
                default:
                    break;
            }

            // Snaps longer than 50 units are cancelled, and move then does nothing.
            if (greatestMag.len() > 50) {
                greatestMag.scl(0);
            }
        }

        // A zero greatestMag, from an ignored target, an unhandled orientation or a cancelled
        // snap, makes move return false.
        return move(greatestMag, true, modeToSwapInto, with);
    }

    /**
     * Find the nearest Node to this, will ignore any with exclusions.
     *
     * @return FurnitureNode, calculated nearest body.
     */
    protected final FurnitureNode findNearest(
        CopyOnWriteArrayList<Body> bodies, Vector3 blockerRetThird, Vector3 thisDimensions,
        Vector3 blockerDimensions,
        Vector3 blockerPosition, Model3D.Orientation blockerPlane, Array<FurnitureNode> with
    ) {

        // Infinite start, so the first finite candidate always wins.
        blockerPosition.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);

        FurnitureNode blockerBodyHost = null;

        for (Body blocker : bodies) {

            // Reset per candidate; as a caller-supplied vector it holds the last examined
            // candidate's value on return.
            blockerRetThird.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);

            // Highlighted containers are never snap targets.
            if (blocker == this || blocker.highlighted)
                continue;

            FurnitureNode c = (FurnitureNode) blocker;
            if (with.contains(c, true)) {
                continue;
            }

            final float boundingSeparation;

            // In FLOOR mode the first getActiveFace call may create the footprint, as getFloorFace
            // builds it lazily.
            if (blocker.getActiveFace() != null) {
                blockerDimensions.set(blocker.getActiveFace().getExtents());
                // Centroid distance between the two active faces, compared with 1.5 times the
                // summed box and face diagonals.
                boundingSeparation = getActiveFace().getCentroid().dst(blocker.getActiveFace().getCentroid());
                // Separation is computed only for faces within 1.5 times the summed extents. All
                // others stay infinite and are skipped.
                if (boundingSeparation <= (thisDimensions.len() + blockerDimensions.len()) * 1.5f) {
                    blockerRetThird.set(getActiveFace().getSeparation(blocker.getActiveFace()));
                }
            }
            // An infinite separation, from a distant face or from getSeparation itself, rejects
            // the candidate.
            if (!Geometry.isFinite(blockerRetThird)) {
                continue;
            }

            // Drop the axis that the blocker plane does not move along.
            switch (blockerPlane) {
                case floor:
                    blockerRetThird.y = 0;
                    break;
                case wall:
                    blockerRetThird.z = 0;
                    break;
                default:
                    break;
            }

            // Candidates must be closer than 50. Ones within 1 unit still become the host but do
            // not lower the best distance, so a later, farther candidate can replace them.
            if (blockerRetThird.len() < 50.0f) {
                if (blockerRetThird.len() < blockerPosition.len()) {
                    if (blockerRetThird.len() > 1) {
                        blockerPosition.set(blockerRetThird);
                    }
                    // Example: candidates at 0.5 then 3 both become host in turn, since 0.5 never
                    // lowered the infinite best; later candidates must beat 3.
                    blockerBodyHost = c;
                }
            }
        }
        // Null when no candidate lies within 50; blockerPosition then stays infinite.
        return blockerBodyHost;
    }

    /** Add body to register of entities. */
    private void register() {
        // Registration depends on the minimal bounds having volume, not on the current shape.
        OrientedBox bounds = getMinBounds();

        // Bodies are added once, and only when they have volume. The count is logged even when
        // nothing was added.
        if (!ObjectRegistry.getInstance().listeners.contains(this) && bounds.hasVolume()) {
            ObjectRegistry.getInstance().listeners.add(this);
        }
        Gdx.app.debug("Body Ref count +", String.valueOf(ObjectRegistry.getInstance().listeners.size()));
    }
}
