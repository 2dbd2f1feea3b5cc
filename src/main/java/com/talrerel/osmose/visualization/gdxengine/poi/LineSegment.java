package com.talrerel.osmose.visualization.gdxengine.poi;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

/**
 * Segment between two points. The fields hold the vectors passed in, not copies, so set and
 * transform act on the caller's vectors too.
 */
public final class LineSegment {

  public Vector3 start;
  public Vector3 end;

  public LineSegment() {}

  private LineSegment(final Vector3 p1, final Vector3 p2) {
    set(p1, p2);
  }

  /**
   * Stores references only, so later changes to p1 or p2 move this segment.
   */
  public final void set(final Vector3 p1, final Vector3 p2) {
    this.start = p1;
    this.end = p2;
  }

  @Override
  public final boolean equals(final Object o) {
    LineSegment line = (LineSegment) o;
    // Endpoints are matched in either order, so a segment (a, b) equals (b, a).
    return line != null
        && (this.start.equals(line.start) || this.start.equals(line.end))
        && (this.end.equals(line.start) || this.end.equals(line.end));
  }

  /**
   * Compute the distance between point and this line
   *
   * @param pt point from where we are calculating the distance to this line.
   * @return distance from point to this line
   */
  public final float distanceTo(final Vector3 pt) {
    // Return minimum distance between this segment and point pt
    final float l2 =
        (this.end.x - this.start.x) * (this.end.x - this.start.x)
            + (this.end.y - this.start.y) * (this.end.y - this.start.y)
            + (this.end.z - this.start.z) * (this.end.z - this.start.z);

    // i.e. start == end case
    if (l2 == 0.0) return this.start.dst(pt);

    // Consider the line extending the segment,
    // parameterized as start + t (end - start).
    // We find projection of point pt onto the line.
    // It falls where t = [(pt-start) . (end-start)] / |end-start|^2
    final float t =
        ((pt.x - this.start.x) * (this.end.x - this.start.x)
                + (pt.y - this.start.y) * (this.end.y - this.start.y)
                + (pt.z - this.start.z) * (this.end.z - this.start.z))
            / l2;
    // With t clamped to [0, 1], the nearest point is an endpoint or the projection. Example: start
    // (0,0,0), end (2,0,0), pt (3,1,0) gives l2 = 4 and t = 6/4 = 1.5, so the distance to end is
    // sqrt(2).
    if (t < 0.0) return this.start.dst(pt); // Beyond the 'start' end of the segment
    if (t > 1.0) return this.end.dst(pt); // Beyond the 'end' end of the segment

    final Vector3 projection =
        new Vector3(
            this.start.x + t * (this.end.x - this.start.x),
            this.start.y + t * (this.end.y - this.start.y),
            this.start.z + t * (this.end.z - this.start.z));
    // Here 0 <= t <= 1, so the projection lies on the segment itself.
    return projection.dst(pt);
  }

  public final LineSegment copy() {
    // Endpoints are copied, so transforming the copy leaves this segment unchanged.
    return new LineSegment(this.start.cpy(), this.end.cpy());
  }

  /**
   * Moves the endpoints in place, including any vectors shared with them, and returns this for
   * chaining.
   */
  public final LineSegment transform(final Matrix4 xForm) {
    this.start.mul(xForm);
    this.end.mul(xForm);
    return this;
  }
}
