/*
 * Models where a part sits and what it is compatible with, and derives a numeric id from both. A
 * PartInstance pairs a PartLocation (level, parent id and ordered targets) with a
 * PartCompatibility (container and target ids). Unless an id is supplied, the id is the absolute
 * value of a long hash of those two. PartTarget splits a target name into a name used for
 * compatibility and an optional suffix used to rebuild the 3D name. Overriding the level changes
 * the shared location in place and recomputes any id that was not supplied, so the equality,
 * hashing and ordering of both location and instance change afterwards.
 */
package com.talrerel.osmose.core.model.interfaces.parts;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The part instance is the <i>composition</i> identity of a part : where and
 * which instance it is.
 */
@SuppressWarnings("UnusedDeclaration")
public final class PartInstance implements Serializable, Comparable<PartInstance> {
    /**
     * Sentinel used as both container id and target id by the old accessory system factories
     * below.
     */
    public static final long FURNITURE_LINK_ID = -1;
    /**
     * Not final as recomputed when the location level is overridden
     */
    private long id;
    /**
     * True when the caller supplied the id. Such ids stay unchanged through level overrides.
     */
    @SuppressWarnings("ConstantConditions")
    private final boolean isPredefinedId;
    /**
     * Shared and mutable: overrideLocationLevelWith changes its level in place, so every holder of
     * this location sees the new level.
     */
    private final PartLocation location;
    private final PartCompatibility compatibility;

    /**
     * Builds an instance with a fixed id and FURNITURE_LINK_ID as both compatibility ids. The id
     * stays the same even after a level override.
     */
    public static PartInstance oldAccessorySystem(final long id, final PartLocation location) {
        return new PartInstance(Optional.of(id), location, new PartCompatibility(FURNITURE_LINK_ID,
                FURNITURE_LINK_ID
        ));
    }

    /**
     * Part ID <b>will be determined after "level" injection</b>
     */
    public static PartInstance oldAccessorySystemPartial(final PartLocation location) {
        // Same as above but without an id, so the constructor hashes one now and
        // overrideLocationLevelWith hashes it again once the real level is known.
        return new PartInstance(Optional.<Long>absent(), location, new PartCompatibility(FURNITURE_LINK_ID,
                FURNITURE_LINK_ID
        ));
    }

    /**
     * Creates the current implementation instance
     *
     * @param id (optional) : bypass calculation based on the other provided
     *           objects
     */
    @SuppressWarnings({"RefusedBequest", "MethodWithMoreThanThreeNegations"})
    public static PartInstance from(
            final Optional<Long> id,
            final PartLocation location,
            final PartCompatibility compatibility
    ) {
        return new PartInstance(id, location, compatibility);
    }

    private PartInstance(
            final Optional<Long> id,
            final PartLocation location,
            final PartCompatibility compatibility
    ) {
        // location and compatibility must be assigned before the id is derived, because longHash
        // reads both of them.
        this.location = location;
        this.compatibility = compatibility;
        isPredefinedId = id.isPresent();
        // Math.abs makes a derived id non-negative, for example a hash of -42 gives id 42.
        // Long.MIN_VALUE is the exception, because Math.abs returns it unchanged.
        this.id = isPredefinedId ? id.get() : Math.abs(longHash());
    }

    /**
     * Overrides the location level and recomputes the id unless it was
     * predefined.
     */
    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    public final void overrideLocationLevelWith(final long level) {
        // The level is written before rehashing because longHash includes the location. This write
        // also changes the location's own equals, hashCode and compareTo.
        this.location.level = level;
        if (!isPredefinedId) {
            this.id = Math.abs(longHash());
        }
    }

    public final long id() {
        return id;
    }

    public final PartLocation location() {
        return location;
    }

    public final PartCompatibility compatibility() {
        return compatibility;
    }

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PartInstance that = (PartInstance) o;

        // Only location and compatibility are compared, never id. Two instances with different
        // predefined ids but the same placement are therefore equal.
        if (!CommonUtils.objectsEqual(location, that.location)) return false;
        if (!CommonUtils.objectsEqual(compatibility, that.compatibility)) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // Truncates the same long hash the id is derived from, before any Math.abs. This keeps
        // hashCode in line with equals, since both use the same two fields.
        return (int) longHash();
    }

    @Override
    public final String toString() {
        return "Part instance : " + id;
    }

    private long longHash() {
        // Chains CommonUtils.combineHashLong from a seed of 0, first with location and then with
        // compatibility. Changing the seed or this order changes every derived id.
        return CommonUtils.combineHashLong(CommonUtils.combineHashLong(0L, location), compatibility);
    }

    @Override
    public final int compareTo(final PartInstance another) {
        // Orders by location first, then by compatibility when locations tie.
        int compare = CommonUtils.compareNullable(location, another.location);
        if (compare == 0) {
            compare = CommonUtils.compareNullable(compatibility, another.compatibility);
        }
        return compare;
    }

    public static final class PartTarget implements Serializable, Comparable<PartTarget> {
        /**
         * Separator used both when splitting a joined target name and when rebuilding the name in
         * targetFor3D.
         */
        private static final String SUFFIX = "_";
        final String target;
        final String targetSuffix;

        /**
         * Splits only when lowDFocus is true. Otherwise the whole string becomes the target and
         * there is no suffix.
         */
        private static PartTarget from(final boolean lowDFocus, final String concatenatedTarget) {
            final String target;
            final String suffix;
            if (lowDFocus) {
                // String.split takes a regex; an underscore is literal. For "arm_left_2" the
                // target is "arm" and the suffix "left_2".
                final String[] split = concatenatedTarget.split(SUFFIX, 2);
                target = split[0];
                // A string without an underscore, such as "arm", yields one element and therefore
                // a null suffix.
                suffix = (split.length > 1) ? split[1] : null;
            } else {
                target = concatenatedTarget;
                suffix = null;
            }
            return new PartTarget(target, suffix);
        }

        /**
         * Avoids {@code return null;} in your code
         */
        private static Optional<PartTarget> from(
                final Optional<String> target,
                final Optional<String> targetSuffix
        ) {
            // An absent target yields no PartTarget at all, even when a suffix is present.
            if (target.isPresent()) {
                return Optional.of(new PartTarget(target.get(), targetSuffix.orNull()));
            } else {
                return Optional.absent();
            }
        }

        public static List<PartTarget> fromAsList(
                final Optional<String> target,
                final Optional<String> targetSuffix
        ) {
            // Returns a mutable list holding zero or one element.
            final List<PartTarget> list = Lists.newArrayList();
            final Optional<PartTarget> partTarget = from(target, targetSuffix);
            if (partTarget.isPresent()) {
                list.add(partTarget.get());
            }
            return list;
        }

        private static PartTarget from(final String target, final Optional<String> targetSuffix) {
            return new PartTarget(target, targetSuffix.orNull());
        }

        public static List<PartTarget> fromAsList(
                final String target,
                final Optional<String> targetSuffix
        ) {
            // Always returns a mutable list with one element. Its suffix is null when none is
            // given.
            return Lists.newArrayList(from(target, targetSuffix));
        }

        /**
         * Create from a concatenated (with {@link #SUFFIX} string
         *
         * @param concatenatedTarget The concatenated target
         */
        public static List<PartTarget> fromAsList(final boolean lowDFocus, final String concatenatedTarget) {
            return Lists.newArrayList(from(lowDFocus, concatenatedTarget));
        }

        /**
         * Create from a concatenated (with {@link #SUFFIX} string
         *
         * @param concatenatedTarget The concatenated target
         */
        public static List<PartTarget> fromAsList(
                final boolean lowDFocus,
                final Optional<String> concatenatedTarget
        ) {
            // Absent input returns the immutable Collections.emptyList. Present input returns a
            // mutable one-element list, so callers should not add to the result without checking.
            List<PartTarget> stringAsList = Collections.emptyList();
            if (concatenatedTarget.isPresent()) {
                stringAsList = Lists.newArrayList(from(lowDFocus, concatenatedTarget.get()));
            }
            return stringAsList;
        }

        /**
         * Create from list of concatenated strings
         *
         * @param concatenatedTargets Concatenated targets
         */
        public static List<PartTarget> from(final boolean lowDFocus, final List<String> concatenatedTargets) {
            // Keeps the input order and splits each string on its own, using the same lowDFocus
            // flag for all of them.
            final List<PartTarget> list = Lists.newArrayListWithExpectedSize(concatenatedTargets.size());
            for (String eachTarget : concatenatedTargets) {
                list.add(from(lowDFocus, eachTarget));
            }
            return list;
        }

        /**
         * Takes each string whole as a target with no suffix, even when it contains underscores.
         */
        public static List<PartTarget> from(final List<String> targets) {
            final List<PartTarget> list = Lists.newArrayListWithExpectedSize(targets.size());
            for (String eachTarget : targets) {
                list.add(from(eachTarget, Optional.<String>absent()));
            }
            return list;
        }

        private PartTarget(final String target, final String targetSuffix) {
            this.target = target;
            this.targetSuffix = targetSuffix;
        }

        /**
         * The bare target name, for example "arm" when the target is "arm" and the suffix is
         * "left_2".
         */
        public final String targetForCompatibility() {
            return target;
        }

        public final String targetFor3D() {
            // Rebuilds the joined name, for example "arm" and "left_2" give "arm_left_2". Without
            // a suffix it returns only the target, which is null for the empty anchor.
            return (targetSuffix == null) ? target : (target + SUFFIX + targetSuffix);
        }

        public final Optional<String> suffix() {
            return Optional.fromNullable(targetSuffix);
        }

        @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
        @Override
        public final boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PartTarget that = (PartTarget) o;

            if (!CommonUtils.objectsEqual(this.target, that.target)) return false;
            if (!CommonUtils.objectsEqual(this.targetSuffix, that.targetSuffix)) return false;

            return true;
        }

        @Override
        public final int hashCode() {
            // Folds target and then suffix through CommonUtils.combineHash. These are the same two
            // fields equals compares.
            int hash = 0;
            hash = CommonUtils.combineHash(hash, target);
            hash = CommonUtils.combineHash(hash, targetSuffix);
            return hash;
        }

        @Override
        public final int compareTo(final PartTarget another) {
            // Sorts by target, then by suffix. compareNullable is used because both fields can be
            // null, as in the empty anchor.
            int compare = CommonUtils.compareNullable(this.target, another.target);
            if (compare == 0) {
                compare = CommonUtils.compareNullable(this.targetSuffix, another.targetSuffix);
            }
            return compare;
        }
    }

    public static final class PartLocation implements Serializable, Comparable<PartLocation> {
        /**
         * Filled once in the constructor from targets, in the same order. Later changes to targets
         * are not copied into these lists.
         */
        public final List<String> targetsForCompatibility = Lists.newArrayList();
        public final List<String> targetsFor3D = Lists.newArrayList();
        public final long parentId;
        public final List<PartTarget> targets;
        /**
         * Public and mutable, because PartInstance.overrideLocationLevelWith writes it.
         */
        public long level;

        public PartLocation(final long level, final long parentId, final List<PartTarget> targets) {
            this.level = level;
            this.parentId = parentId;
            this.targets = targets;
            // For each target, the compatibility name and the 3D name are added to the two
            // parallel lists at the same index.
            for (final PartTarget each : targets) {
                targetsForCompatibility.add(each.targetForCompatibility());
                targetsFor3D.add(each.targetFor3D());
            }
        }

        /**
         * @return the first target or an empty {@link PartTarget} instance
         */
        public final PartTarget firstTargetAsAnchor() {
            final PartTarget firstTarget;
            if (targets.isEmpty()) {
                // With no targets, the anchor has a null target and a null suffix.
                firstTarget = new PartTarget(null, null);
            } else {
                firstTarget = targets.get(0);
            }
            return firstTarget;
        }

        @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
        @Override
        public final boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PartLocation that = (PartLocation) o;

            // Equality covers parent id, level and the full target list. The derived name lists
            // are not compared because they follow from targets.
            if (parentId != that.parentId) return false;
            if (!CommonUtils.objectsEqual(level, that.level)) return false;
            if (!CommonUtils.objectsEqual(targets, that.targets)) return false;

            return true;
        }

        @Override
        public final int hashCode() {
            // Combines parent id, then targets, then level. Because level is included, a level
            // override changes this hash.
            int hash = Long.valueOf(parentId).hashCode();
            hash = CommonUtils.combineHash(hash, targets);
            hash = CommonUtils.combineHash(hash, level);
            return hash;
        }

        @Override
        public final int compareTo(final PartLocation another) {
            // Orders by parent id, then by the first target only, then by level. Two locations
            // that differ only in later targets compare as 0 but are not equal.
            int compare = CommonUtils.compareNullable(parentId, another.parentId);
            if (compare == 0) {
                // An empty target list counts as a null first target.
                final PartTarget firstTarget = targets.isEmpty() ? null : targets.get(0);
                final PartTarget otherFirstTarget = another.targets.isEmpty() ? null : another.targets.get(0);
                compare = CommonUtils.compareNullable(firstTarget, otherFirstTarget);
            }
            if (compare == 0) {
                compare = CommonUtils.compareNullable(level, another.level);
            }
            return compare;
        }
    }

    public static final class PartCompatibility implements Serializable, Comparable<PartCompatibility> {
        public final long containerId;
        public final long targetId;

        public PartCompatibility(final long containerId, final long targetId) {
            this.containerId = containerId;
            this.targetId = targetId;
        }

        @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
        @Override
        public final boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PartCompatibility that = (PartCompatibility) o;

            // Both ids must match for equality.
            if (containerId != that.containerId) return false;
            if (targetId != that.targetId) return false;

            return true;
        }

        @Override
        public final int hashCode() {
            // Uses the usual 31-multiplier combination, and the cast keeps only the low 32 bits of
            // targetId. For containerId 2 and targetId 3 the hash is 31 * 2 + 3 = 65.
            int hash = Long.valueOf(containerId).hashCode();
            hash = 31 * hash + (int) targetId;
            return hash;
        }

        @Override
        public final int compareTo(final PartCompatibility another) {
            // Orders by container id, then by target id.
            int compare = CommonUtils.compareNullable(containerId, another.containerId);
            if (compare == 0) {
                compare = CommonUtils.compareNullable(targetId, another.targetId);
            }
            return compare;
        }
    }
}
