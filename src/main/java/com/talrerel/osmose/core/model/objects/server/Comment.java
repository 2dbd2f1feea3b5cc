/*
 * Comment holds a fixed rating, author and text tied to a furniture id. Equality and hashing
 * ignore the comment's own id and use the furniture id, author, text and rating. Ordering uses
 * only the id. As a result, two comments can compare as 0 yet be unequal, or be equal yet compare
 * as nonzero.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.util.CommonUtils;

public class Comment implements Comparable<Comment> {
    /** Id. */
    private final long id;
    /** Rating. */
    private final long rating;
    /** Author? */
    private final String author;
    /** Text. */
    private final String text;
    /** Furniture id. */
    private final long furnitureId;
    /**
     * Constructor.
     * @param id Id.
     * @param furnitureId Furniture id.
     * @param author Author?
     * @param rating Rating.
     * @param text Text.
     */
    public Comment(long id, long furnitureId, String author, long rating, String text) {
        this.id = id;
        this.rating = rating;
        this.author = author;
        this.text = text;
        this.furnitureId = furnitureId;
    }

    /** @see #id */
    public long id() {
        return this.id;
    }

    /** @see #rating */
    public long rating() {
        return this.rating;
    }

    /** @see #author */
    public String author() {
        return this.author;
    }

    /** @see #text */
    public String text() {
        return this.text;
    }

    /** @see #furnitureId */
    public long furnitureId() {
        return this.furnitureId;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object.getClass() != Comment.class) {
            return false;
        }
        Comment other = (Comment) object;

        // author and text are dereferenced on this object, so if either is null here the call
        // throws. Nulls on the other object only make the result false.
        return furnitureId == other.furnitureId
                && author.equals(other.author)
                && text.equals(other.text)
                && rating == other.rating;
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the same four fields that equals compares, so the field order has no
        // effect.
        return Long.valueOf(furnitureId).hashCode()
                + author.hashCode()
                + text.hashCode()
                + Long.valueOf(rating).hashCode();
    }

    @Override
    public int compareTo(Comment other) {
        // Orders by the id alone, ignoring the fields that equals uses.
        return CommonUtils.compareNullable(this.id, other.id);
    }
}
