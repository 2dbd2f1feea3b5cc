/*
 * Describes a catalog structure whose fixed properties come from a StructureTempData holder. Its
 * models, accessory locations and shade zones live in mutable collections, and a Configuration can
 * be attached later with linkTo. Static helpers pack and unpack two three-bit flag sets: support
 * surfaces (floor 1, wall 2, ceiling 4) and allowed transformations (move 1, up 2, rotate 4). The
 * Modifiable methods route ACCESSORIES requests to the locations map and SHADES requests to the
 * zones map. catalog() and containerId depend on linkTo having been called first.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.TypedDataable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.model.data.SurfaceType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Structure implements Modifiable, TypedDataable, Serializable {

    private static final int CEILING_FLAG = 4;
    /**
     * Value 7 sets all three transformation bits, so it allows move, up and rotate together.
     */
    private static final int DEFAULT_FLAG = 7;
    private static final int FLOOR_FLAG = 1;
    private static final int MOVE_FLAG = 1;
    private static final int ROTATE_FLAG = 4;
    private static final int UP_FLAG = 2;
    private static final int WALL_FLAG = 2;
    private final long id;
    private final String name;
    private final BigDecimal price;
    private final int catalogId;
    private final String reference;
    private final BigDecimal surface;
    private final ShadeOpacityStyle shadeOpacityStyle;
    private final ShadeRotationStyle shadeRotationStyle;
    private final boolean isRoom;
    private final SurfaceType support;
    private final int transformationFlag;
    private final boolean isShelf;
    private final boolean needsShelf;
    private final List<TypedData> models = Lists.newArrayList();
    private final Map<Long, BaseTarget> locations = Maps.newHashMap();
    private final Map<Long, BaseTarget> zones = Maps.newHashMap();
    private Configuration linkedConfig;

    public Structure(final StructureTempData data) {
        this.id = data.id;
        this.name = data.name;
        this.price = data.price;
        this.catalogId = data.catalogId;
        this.reference = data.reference;
        this.surface = data.surface;
        this.shadeOpacityStyle = data.shadeOpacityStyle;
        this.shadeRotationStyle = data.shadeRotationStyle;
        this.isRoom = data.isRoom;
        this.support = data.support;
        this.transformationFlag = data.transformations;
        this.isShelf = data.isShelf;
        this.needsShelf = data.needsShelf;
    }

    /**
     * ORs one bit per true argument; floorAndWall sets the wall bit. For example, floor and
     * floorAndWall true with ceiling false give 1 | 2 = 3, which supportFromDBFlag reads back as
     * floor_and_wall.
     */
    public static int dbSupportFlagFromBooleans(final boolean floorAndWall, final boolean floor, final boolean ceiling) {
        int support = 0;
        if (floor) {
            support |= FLOOR_FLAG;
        }
        if (floorAndWall) {
            support |= WALL_FLAG;
        }
        if (ceiling) {
            support |= CEILING_FLAG;
        }
        return support;
    }

    /**
     * Checks the floor bit first, then wall, then ceiling. Traced values: 7 gives
     * floor_or_wall_or_ceiling, 3 floor_and_wall, 6 wall_or_ceiling, 2 wall, 4 ceiling. Floor with
     * ceiling but no wall (5) gives floor, and 0 also gives floor. Bits above 4 never change the
     * result.
     */
    public static SurfaceType supportFromDBFlag(final int dbFlag) {
        if ((dbFlag & FLOOR_FLAG) == FLOOR_FLAG) {
            if ((dbFlag & WALL_FLAG) == WALL_FLAG) {
                if ((dbFlag & CEILING_FLAG) == CEILING_FLAG) {
                    return SurfaceType.floor_or_wall_or_ceiling;
                }
                return SurfaceType.floor_and_wall;
            }
            return SurfaceType.floor;
        }
        if ((dbFlag & WALL_FLAG) == WALL_FLAG) {
            if ((dbFlag & CEILING_FLAG) == CEILING_FLAG) {
                return SurfaceType.wall_or_ceiling;
            }
            return SurfaceType.wall;
        }
        if ((dbFlag & CEILING_FLAG) == CEILING_FLAG) {
            return SurfaceType.ceiling;
        }
        return SurfaceType.floor;
    }

    /**
     * Same packing as the support flag, but for transformations: move and rotate true with uc
     * false give 1 | 4 = 5.
     */
    public static int dbTransformationFlagFromBooleans(final boolean move, final boolean uc, final boolean rotate) {
        int transformationFlag = 0;
        if (move) {
            transformationFlag |= MOVE_FLAG;
        }
        if (uc) {
            transformationFlag |= UP_FLAG;
        }
        if (rotate) {
            transformationFlag |= ROTATE_FLAG;
        }
        return transformationFlag;
    }

    /**
     * Réalise une copie de l'instance.
     */
    public final Structure copy() {
        final StructureTempData data = new StructureTempData();
        data.id = this.id;
        data.name = this.name;
        data.price = this.price;
        data.catalogId = this.catalogId;
        data.reference = this.reference;
        data.surface = this.surface;
        data.shadeOpacityStyle = this.shadeOpacityStyle;
        data.shadeRotationStyle = this.shadeRotationStyle;
        data.isRoom = this.isRoom;
        data.support = this.support;
        data.transformations = this.transformationFlag;
        data.isShelf = this.isShelf;
        data.needsShelf = this.needsShelf;
        final Structure structure = new Structure(data);
        // The lists and maps are copied by content, so the copy holds the same TypedData and
        // BaseTarget instances. linkedConfig is not copied, so the copy's catalog() returns null
        // until linkTo is called on it.
        structure.models.clear();
        structure.models.addAll(this.models);
        structure.locations.clear();
        structure.locations.putAll(this.locations);
        structure.zones.clear();
        structure.zones.putAll(this.zones);
        return structure;
    }

    /**
     * Lie l'instance à une instance de {@link Configuration}.
     */
    public void linkTo(final Configuration configuration) {
        // Must be called before catalog() or containerId can return anything but null or absent;
        // the configuration's furniture supplies both.
        this.linkedConfig = configuration;
    }

    public long id() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getCatalogId() {
        return this.catalogId;
    }

    public BigDecimal getPrice() {
        return this.price;
    }

    public String getReference() {
        return this.reference;
    }

    @Override
    public final String rawReference() {
        return this.reference;
    }

    public Optional<BigDecimal> surface() {
        return Optional.fromNullable(this.surface);
    }

    public ShadeOpacityStyle shadeOpacityStyle() {
        return this.shadeOpacityStyle;
    }

    public ShadeRotationStyle shadeRotationStyle() {
        return this.shadeRotationStyle;
    }

    public boolean isRoom() {
        return this.isRoom;
    }

    /**
     * True as soon as any model's document has the file type "param", and false for an empty model
     * list.
     */
    public boolean isParametric() {
        for (final TypedData data : this.models) {
            if (data.document().fileType().equals("param")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes only the three low bits and re-encodes them. A stored value with none of them set,
     * such as 0 or 8, returns 7, so every transformation is allowed; a stored 6 returns 6.
     */
    public int transformationFlag() {
        boolean move = false, uc = false, rotate = false;
        // On a un 0xyz
        // x est le poids faible, z le poids fort.
        // On ne tient compte que de 3 bits
        if ((this.transformationFlag & MOVE_FLAG) == MOVE_FLAG) {
            move = true;
        }
        if ((this.transformationFlag & UP_FLAG) == UP_FLAG) {
            uc = true;
        }
        if ((this.transformationFlag & ROTATE_FLAG) == ROTATE_FLAG) {
            rotate = true;
        }
        // Si aucun des bits n'est positionné par défaut on décide de tout autoriser
        if (!move && !uc && !rotate) {
            move = uc = rotate = true;
        }
        return (move ? MOVE_FLAG : 0) | (uc ? UP_FLAG : 0) | (rotate ? ROTATE_FLAG : 0);
    }

    public SurfaceType support() {
        return this.support;
    }

    public final boolean isShelf() {
        return this.isShelf;
    }

    public final boolean needsShelf() {
        return this.needsShelf;
    }

    @Override
    public List<TypedData> getTypedDatas() {
        // Returns the internal list itself, so documents added through it are the ones seen by
        // isParametric, getDocuments and copy.
        return this.models;
    }

    @Override
    public List<Document> getDocuments(final String fileType) {
        return TypedData.documentsFor(this.models, fileType);
    }

    @Override
    public Pair<String, Long> getFileableInfo() {
        return new Pair<>("structure", this.id);
    }

    @Override
    public Catalog catalog() {
        if (this.linkedConfig == null) {
            return null;
        }
        return this.linkedConfig.furniture().catalog();
    }

    @Override
    public Optional<Long> containerId(final ModifiableType type) {
        if (this.linkedConfig == null) {
            return Optional.absent();
        }
        switch (type) {
            case ACCESSORIES:
                return this.linkedConfig.furniture().assemblyId();
            case SHADES:
                return this.linkedConfig.furniture().getDressingId();
            default:
                return Optional.absent();
        }
    }

    @Override
    public Map<Long, ? super BaseTarget> targets(final ModifiableType type) {
        switch (type) {
            case ACCESSORIES:
                return this.locations;
            case SHADES:
                return this.zones;
            default:
                return Collections.emptyMap();
        }
    }

    /**
     * The cast is unchecked: the caller picks T, and a mismatch between T and the stored
     * BaseTarget subtype would only surface where the elements are used.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends BaseTarget> Collection<T> allTargets(final ModifiableType type) {
        switch (type) {
            case ACCESSORIES:
                return (Collection<T>) this.locations.values();
            case SHADES:
                return (Collection<T>) this.zones.values();
            default:
                return Collections.emptyList();
        }
    }

    @Override
    public <T extends BaseTarget> Collection<T> filteredTargets(final ModifiableType type, final String... filters) {
        switch (type) {
            case ACCESSORIES:
                return (Collection<T>) BaseTarget.targets(this.locations, filters);
            case SHADES:
                return (Collection<T>) BaseTarget.targets(this.zones, filters);
            default:
                return Collections.emptyList();
        }
    }

    @Override
    public <T extends BaseTarget> Collection<T> overridableTargets(final ModifiableType type, final String... filters) {
        switch (type) {
            case ACCESSORIES:
                return (Collection<T>) BaseTarget.overridableTargets(this.locations, filters);
            case SHADES:
                return (Collection<T>) BaseTarget.overridableTargets(this.zones, filters);
            default:
                return Collections.emptyList();
        }
    }

    @Override
    public Optional<AssemblyLocation> parentLocation() {
        return Optional.absent();
    }

    @Override
    public boolean equals(final Object other) {
        // Identity rests on the id alone, with an exact class match, and matches hashCode.
        return other != null && other.getClass() == Structure.class && ((Structure) other).id == this.id;
    }

    @Override
    public int hashCode() {
        return CommonUtils.combineHash(0, this.id);
    }

    /**
     * Returns -1 and level 0 for every structure, whatever its id.
     */
    @Override
    public long idAsParent() {
        return -1;
    }

    @Override
    public long level() {
        return 0L;
    }

    /**
     * Mutable holder handed to the constructor. Its transformations field becomes
     * transformationFlag.
     */
    public static class StructureTempData {

        public long id;
        public int transformations;
        public String name;
        public BigDecimal price;
        public int catalogId;
        public String reference;
        public BigDecimal surface;
        public boolean isRoom;
        public ShadeOpacityStyle shadeOpacityStyle;
        public ShadeRotationStyle shadeRotationStyle;
        public boolean isShelf;
        public boolean needsShelf;
        public SurfaceType support;

        /**
         * Fills neutral defaults: id and catalogId -1, empty strings, zero price and surface, both
         * shade styles DEACTIVATED, floor support and DEFAULT_FLAG so every transformation is
         * allowed.
         */
        public final void initAsEmpty() {
            this.id = -1;
            this.name = "";
            this.reference = "";
            this.price = BigDecimal.ZERO;
            this.catalogId = -1;
            this.surface = BigDecimal.ZERO;
            this.shadeOpacityStyle = ShadeOpacityStyle.DEACTIVATED;
            this.shadeRotationStyle = ShadeRotationStyle.DEACTIVATED;
            this.isRoom = false;
            this.support = SurfaceType.floor;
            this.transformations = DEFAULT_FLAG;
            this.isShelf = false;
            this.needsShelf = false;
        }
    }
}
