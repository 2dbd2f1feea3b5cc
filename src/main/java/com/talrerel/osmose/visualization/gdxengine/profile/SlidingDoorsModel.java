/*
 * Builds a sliding-door furniture node from a RailProfile and writes the derived sizes (door
 * length, offsets, final position, key counter) back into that same profile object. The
 * constructor works in a fixed order: it places the base panel model, computes one anchor per
 * door, stores them with setSlotConfig, and builds the point-of-interest data from
 * getSlotConfig(). It then adds the RoomBorders frame and, when positionZ is positive, four
 * enclosing panels, and shifts every child by the profile's position. setLoadedModel looks for a
 * material matching the secondary material id and hands the model on to each CupboardDoor child.
 */
package com.talrerel.osmose.visualization.gdxengine.profile;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.c.a.config.AnchoredPoi;
import com.talrerel.c.a.config.PoiData;
import com.talrerel.c.a.slots.AnchorGroup;
import com.talrerel.c.a.slots.AnchorPoint;
import com.talrerel.c.a.slots.LocationList;
import com.talrerel.collection.InnerArray;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.model.loader.material.MaterialModel;
import com.talrerel.math.vector.vec3.Vector32;
import com.talrerel.assets.json.ModelAsset;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.Panel;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryException;

import java.util.ArrayList;
import java.util.Iterator;

public final class SlidingDoorsModel extends FurnitureNode {

    public final RailProfile railProfile;
    public RoomBorders frame;

    /**
     * Builds the sliding doors, their anchors and the surrounding frame.
     */
    public SlidingDoorsModel(
            final RailProfile config,
            final String shortColor
    ) {
        super(
                new PanelModel(
                        config.positionX,
                        config.positionY,
                        config.bottomRailParts,
                        config.topRailParts,
                        config.materials.primaryMaterial,
                        new Vector32(18.f, 0.f, 0.f)
                ),
                config.key,
                shortColor
        );
        railProfile = config;
        // Raises the base model by half of positionY and turns it -90 degrees about Y before the
        // floor orientation is applied.
        getModel().translate(Vector3.Y.cpy().scl(0.5f * config.positionY), true);
        getModel().rotateAxis(Vector3.Y.cpy(), -90, true);
        index = 5;
        applyOrientation(Model3D.Orientation.floor);

        final float bottomHeight =
                ModelAsset.bounds(railProfile.bottomRailParts).y;

        // Example: positionY 240 and a bottom rail 30 high give offsetY 200, the door height
        // between the rails minus a 10 margin.
        railProfile.offsetY = railProfile.positionY - bottomHeight - 10;
        final boolean singleDoor;
        // A non-positive length means the door width is derived so that neighbouring doors overlap
        // by one profile depth, using length = (positionX + depth*(index-1))/index; for example
        // positionX 300, depth 20 and 3 doors give 113.33. singleDoor is true only on this derived
        // path.
        if (railProfile.length <= 0) {
            singleDoor = true;
            railProfile.length = (this.railProfile.positionX + ModelAsset
                    .bounds(railProfile.profileParts).y * (
                    this.railProfile.index - 1)) / this.railProfile.index;
        } else {
            singleDoor = false;
        }
        // offsetX is the door length minus twice the difference between half the profile depth and
        // the y size of the part created for profileName.
        railProfile.offsetX = railProfile.length - 2 * (
                ModelAsset.bounds(railProfile.profileParts).y / 2.f -
                        RailProfile.createPart(railProfile.profileName).y
        );

        final AnchorGroup poisConfig = new AnchorGroup();

        final float profileDepth =
                ModelAsset.bounds(this.railProfile.profileParts).y;

        final Array<AnchorPoint> anchors = new Array<>();
        // Each anchor copies the name, id and first location of the profile's first female anchor,
        // with the door index as a suffix. Its x is positionX/2 - (i+0.5)*length + i*depth; with
        // 300, 113.33 and 20 this gives 93.33, 0 and -93.33, symmetric about the centre. Its y is
        // centred on the door height above the bottom rail.
        for (int i = 0; i < this.railProfile.index; i++) {
            final String suffix = String.valueOf(i);
            final AnchorPoint anchor = new AnchorPoint();
            anchor.entityName = this.railProfile.anchor.females.first().entityName + " " + suffix;
            anchor.entityId = this.railProfile.anchor.females.first().entityId + "_" + suffix;
            final LocationList location = new LocationList();
            location.values = new Array<>();
            location.values.add(this.railProfile.anchor.females.first().location.values.first());
            anchor.location = location;
            // Even indexes map to RIGHT and get z -3.65, while odd indexes map to LEFT and get z
            // 39.65, so adjacent doors run on separate rail depths.
            anchor.position = new Vector3(
                    this.railProfile.positionX / 2.f - (i + 0.5f) * this.railProfile.length
                            + i * profileDepth,
                    this.railProfile.offsetY / 2.f + bottomHeight + 5,
                    (i % 2 == 0 ? CupboardDoor.DoorSide.RIGHT : CupboardDoor.DoorSide.LEFT) == CupboardDoor.DoorSide.LEFT ?
                            39.65f : -3.6499996f
            );
            anchor.rotation = new Quaternion();
            anchors.add(anchor);
        }
        // With a given door width the doors overlap: spread them evenly over the full width
        if (!singleDoor) {
            // With positionX 300, length 120, 3 doors and depth 20, the last anchor moves from
            // -110 by -(300-360+40), ending at -90. Its outer edge then meets -positionX/2.
            anchors.get(anchors.size - 1).position.x -= this.railProfile.positionX
                    - this.railProfile.index * this.railProfile.length + (
                    this.railProfile.index - 1
            ) * profileDepth;
            // Example: (3*120 - 300)/2 = 30 of overlap per step, so the middle door sits at 150 -
            // 180 + 30 = 0. Only the inner anchors are recomputed; the first one stays at its
            // original x.
            final float doorSpacing = (
                    this.railProfile.index * this.railProfile.length - this.railProfile.positionX
            ) / (this.railProfile.index - 1);
            for (int i = 1; i < anchors.size - 1; i++) {
                anchors.get(i).position.x =
                        this.railProfile.positionX / 2.f - (i + 0.5f) *
                                this.railProfile.length + i * doorSpacing;
            }
        }
        poisConfig.females = anchors;
        poisConfig.male = null;
        setSlotConfig(poisConfig);

        // buildConfig reads the anchors back through getSlotConfig(), so it must run after
        // setSlotConfig above.
        this.config = buildConfig(getSlotConfig());
        // The frame is added before translateChildren, so it receives the same shift as the
        // panels.
        frame = new RoomBorders(this.railProfile);
        addChild(frame);


        // With no depth, the children are only pushed back by 18. Otherwise two side panels are
        // placed at x ±(positionX/2 + 5), a top panel at positionY + 5, and a back panel turned
        // about X. The whole set is then moved by positionZ - 105 minus half the top rail's x
        // size.
        if (this.railProfile.positionZ <= 0) {
            this.railProfile.position = new Vector3(0, 0, -18);
            translateChildren(this.railProfile.position);
        } else {
            final float baseOffsetDepth =
                    ModelAsset.bounds(this.railProfile.topRailParts).x / 2.f;
            final Panel panel1 = new Panel(
                    this.railProfile.positionY, this.railProfile.positionZ + 10,
                    this.railProfile.materials.accentMaterial
            );
            panel1.rotateAxis(Vector3.Z, -90, true);
            panel1.translate(new Vector3(
                    this.railProfile.positionX / 2.f + 5,
                    this.railProfile.positionY / 2.f,
                    -this.railProfile.positionZ / 2.f + 18 + baseOffsetDepth
            ), true);

            final Panel panel2 = new Panel(
                    this.railProfile.positionY, this.railProfile.positionZ + 10,
                    this.railProfile.materials.accentMaterial
            );
            panel2.rotateAxis(Vector3.Z, -90, true);
            panel2.translate(new Vector3(
                    -this.railProfile.positionX / 2.f - 5,
                    this.railProfile.positionY / 2.f,
                    -this.railProfile.positionZ / 2.f + 18 + baseOffsetDepth
            ), true);

            final Panel panel3 = new Panel(
                    this.railProfile.positionX + 20, this.railProfile.positionZ,
                    this.railProfile.materials.accentMaterial
            );
            panel3.translate(new Vector3(
                    0,
                    this.railProfile.positionY + 5,
                    -this.railProfile.positionZ / 2.f + 18 + baseOffsetDepth + 5
            ), true);
            final Panel panel4 = new Panel(
                    this.railProfile.positionX + 20, this.railProfile.positionY + 10,
                    this.railProfile.materials.accentMaterial
            );
            panel4.rotateAxis(Vector3.X, -90, true);
            panel4.translate(new Vector3(
                    0,
                    this.railProfile.positionY / 2.f + 5,
                    -this.railProfile.positionZ + 18 + baseOffsetDepth
            ), true);
            addChild(panel1);
            addChild(panel2);
            addChild(panel3);
            addChild(panel4);

            this.railProfile.position = new Vector3(
                    0,
                    0,
                    this.railProfile.positionZ - 105 - ModelAsset
                            .bounds(this.railProfile.topRailParts).x / 2.f);
            translateChildren(this.railProfile.position);
        }

        //Debug
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            attachDebugDoors();
        }

    }

    @Deprecated
    private void attachDebugDoors() {
        final Array<String> slotIds = new Array<>();
        slotIds.add("Material_A");
        slotIds.add("Material_B");
        slotIds.add("Material_C");
        slotIds.add("Material_D");

        // One door per anchor, cycling through the structure types; getSlotConfig().females must
        // have at least railProfile.index entries.
        for (int i = 0; i < railProfile.index; i++) {
            railProfile.materials.createMaterials(slotIds);
            final CupboardDoor door = new CupboardDoor(
                    railProfile,
                    CupboardDoor.StructureType.values()[i % CupboardDoor.StructureType.values().length],
                    railProfile.nextKey++,
                    railProfile.profileParts,
                    railProfile.anchor.females.first().location.values.first(),
                    getSlotConfig().females.get(i).entityId,
                    "debug"
            );
            try {
                attachAccessory(door, null, null, true, null);
            } catch (AccessoryException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void destroy() {
        // The parent is torn down before the shared RailProfile is disposed.
        super.destroy();
        railProfile.dispose();
    }

    private void translateChildren(final Vector3 translate) {
        // Only direct children are moved, each with the same true flag used by the constructor's
        // translate calls.
        for (final SceneNode node : children) {
            node.translate(translate, true);
        }
    }

    @Override
    public final void setLoadedModel(
            final LoadedModel model,
            final long size, final boolean applyAll
    ) {
        final String matId = railProfile.materials.secondaryMaterial.id;
        Material toApply = null;

        // Picks the first material whose id, or any entry of its materialIds, equals the secondary
        // material id, ignoring case. Once a match is found, later entries are skipped.
        for (final MaterialModel.MaterialCopy material : ((MaterialModel) model).materials) {
            if (toApply != null)
                continue;
            if (material.id.equalsIgnoreCase(matId))
                toApply = material;
            else if (material.materialIds != null &&
                    material.materialIds.size() > 0) {
                final Iterator it = material.materialIds.createIterator();
                while (it.hasNext()) {
                    if (((String) it.next()).equalsIgnoreCase(matId))
                        toApply = material;
                }
            }

        }
        // On a match, each CupboardDoor child receives the model under its own furniture id, and
        // the parent call is made with applyAll false. The secondary material is then replaced by
        // a copy of the match that keeps the old id, so later lookups still find it.
        if (toApply != null) {
            for (final SceneNode node : children) {
                if (!(node instanceof CupboardDoor)) continue;
                final CupboardDoor child = (CupboardDoor) node;
                child.setLoadedModel(model, child.getFurnitureId(), applyAll);
            }
            super.setLoadedModel(model, size, false);
            final ProfileMaterials mat = railProfile.materials;
            final String secId = mat.secondaryMaterial.id;
            mat.secondaryMaterial = toApply.copy();
            mat.secondaryMaterial.id = secId;
        } else {
            super.setLoadedModel(model, size, applyAll);
        }
    }

    private PoiData buildConfig(final AnchorGroup config) {
        final PoiData poiConfig = new PoiData();
        final InnerArray<AnchoredPoi> pois = new InnerArray<>();
        // The rails entry sits at the left edge, one third of the height up and half the bottom
        // rail's x size forward, and links to no anchor.
        final AnchoredPoi base = new AnchoredPoi();

        base.anchorIds = new ArrayList<>(0);
        base.position = new Vector3(
                -railProfile.positionX * 0.5f,
                railProfile.positionY / 3.f,
                ModelAsset.bounds(railProfile.bottomRailParts).x * 0.5f
        );
        base.rotation = new Quaternion();
        base.entityId = "POI_config_rails";
        base.entityName = "Montants";
        pois.add(base);


        // One entry per door, at its anchor's x, mid height and 20 in front of the anchor. Each
        // entry is linked to that anchor's id, so config.females must hold at least
        // railProfile.index anchors.
        for (int i = 0; i < railProfile.index; i++) {
            final AnchoredPoi poi = new AnchoredPoi();
            final AnchorPoint point = config.females.get(i);
            poi.entityId = "POI_door_" + String.valueOf(i);
            poi.entityName = "Personnalisez votre porte";
            poi.rotation = new Quaternion();
            poi.position = new Vector3(
                    point.position.x,
                    railProfile.positionY * 0.5f,
                    point.position.z + 20
            );

            poi.anchorIds = new ArrayList<>();
            poi.anchorIds.add(point.entityId);
            poi.active = true;
            pois.add(poi);
        }
        poiConfig.configurations = pois;
        return poiConfig;
    }
}
