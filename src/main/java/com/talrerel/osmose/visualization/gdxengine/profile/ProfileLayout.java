/*
 * Builds the scene parts for one profile front, choosing the layout by structure type. The
 * constructor places Panel pieces and PanelModel rails or dividers around the origin. The y axis
 * runs along length and the x axis along width. It then adds two copies of the roulettes model at
 * the bottom edge. Panels take their materials by index from the profile's material list. Rails
 * take the shared materials array plus a profile material. All work happens in the constructor and
 * fills parts, rouletteParts and partPositions, so no later call is needed.
 */
package com.talrerel.osmose.visualization.gdxengine.profile;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.math.vector.vec3.Vector32;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.poi.Panel;
import com.talrerel.osmose.visualization.gdxengine.poi.TextRenderable;

public final class ProfileLayout {

  /**
   * Source of panel materials: every case reads model.materials.materials by index, and several
   * also read its secondaryMaterial.
   */
  private final RailProfile model;
  private final CupboardDoor.StructureType structure;
  /**
   * Not final, but within this class it is assigned only in the constructor.
   */
  private float width;
  private final float length;
  /**
   * Holds twice the constructor argument. The roulette offsets and addStackedParts halve it back,
   * while the inline cases subtract the constructor parameter, which shadows this field inside the
   * constructor.
   */
  private final float sideMargin;
  /**
   * Handed unchanged to every PanelModel built here.
   */
  private final Array<Vector32> materials;
  /**
   * Copies of selected panel positions; which panels and in what order depend on the structure, as
   * noted per case.
   */
  private Array<Vector3> partPositions;
  /**
   * Every panel and rail for the chosen structure in insertion order; empty when the structure
   * adds nothing.
   */
  Array<SceneGroup> parts;
  Array<SceneGroup> rouletteParts;

  public ProfileLayout(
      final RailProfile model,
      final float width,
      final float length,
      final CupboardDoor.StructureType structType,
      final Array<Vector32> materials,
      final float sideMargin
  ) {
    this.model = model;
    this.structure = structType;
    this.width = width;
    this.length = length;
    this.sideMargin = sideMargin * 2;
    this.materials = materials;
    this.partPositions = new Array<>();

    final Array<SceneGroup> list = new Array<>();

    // Only the listed structure types add parts; any other value leaves list and partPositions
    // empty. Each case indexes model.materials.materials up to the highest index it uses (3 for
    // STRUCT_3H), and libGDX Array.get throws IndexOutOfBoundsException past the size.
    switch (this.structure) {
      case STRUCT_PLEIN: {
        final Panel panel = new Panel(this.width, length, this.model.materials.materials.get(0));
        panel.rotateAxis(Vector3.X, -90, true);

        list.add(panel);

        // cpy stores a snapshot, so later moves of the panel do not change the recorded position.
        this.partPositions.add(panel.position.cpy());
        break;
      }
      case STRUCT_2H: {
        // Three equal panels with two 10-unit gaps: length 1000 gives partHeight (1000-20)/3 =
        // 326.67 and centres at +336.67, 0 and -336.67.
        final float partHeight = (length - 20) / 3;
        final Panel p1 = new Panel(this.width, partHeight, this.model.materials.materials.get(0));
        final Panel p2 = new Panel(this.width, partHeight, this.model.materials.materials.get(1));
        final Panel p3 = new Panel(this.width, partHeight, this.model.materials.materials.get(2));

        p3.translate(new Vector3(0, -partHeight - 10, 0), true);
        p1.translate(new Vector3(0, partHeight + 10, 0), true);

        list.add(p1);
        list.add(p2);
        list.add(p3);

        p1.rotateAxis(Vector3.X, -90, true);
        p2.rotateAxis(Vector3.X, -90, true);
        p3.rotateAxis(Vector3.X, -90, true);

        // Rails span the width minus the constructor's sideMargin argument, not the doubled field.
        final PanelModel r1 =
            new PanelModel(
                this.width - sideMargin,
                0,
                this.materials,
                null,
                this.model.materials.secondaryMaterial,
                null
            );
        final PanelModel r2 =
            new PanelModel(
                this.width - sideMargin,
                0,
                this.materials,
                null,
                this.model.materials.secondaryMaterial,
                null
            );

        // Each rail sits at the centre of a gap: with partHeight 326.67 the middle panel's top is
        // 163.33 and the upper panel's bottom is 173.33, so the rail lands at 168.33.
        r1.translate(new Vector3(0, -(partHeight + 10) / 2, 0), true);
        r2.translate(new Vector3(0, (partHeight + 10) / 2, 0), true);

        r1.rotateAxis(Vector3.Y.cpy(), -90, true);
        r2.rotateAxis(Vector3.Y.cpy(), -90, true);

        list.add(r2);
        list.add(r1);

        // Positions recorded top to bottom.
        this.partPositions.add(p1.position.cpy());
        this.partPositions.add(p2.position.cpy());
        this.partPositions.add(p3.position.cpy());
        break;
      }
      case STRUCT_3H: {
        // Four panels and three gaps: length 1030 gives partHeight 250 and centres at 390, 130,
        // -130 and -390.
        final float partHeight = (length - 30) / 4;
        final Panel p1 = new Panel(this.width, partHeight, this.model.materials.materials.get(0));
        final Panel p2 = new Panel(this.width, partHeight, this.model.materials.materials.get(1));
        final Panel p3 = new Panel(this.width, partHeight, this.model.materials.materials.get(2));
        final Panel p4 = new Panel(this.width, partHeight, this.model.materials.materials.get(3));

        p4.translate(new Vector3(0, -1.5f * partHeight - 15, 0), true);
        p3.translate(new Vector3(0, -partHeight / 2 - 5, 0), true);
        p2.translate(new Vector3(0, partHeight / 2 + 5, 0), true);
        p1.translate(new Vector3(0, 1.5f * partHeight + 15, 0), true);

        list.add(p1);
        list.add(p2);
        list.add(p3);
        list.add(p4);

        p1.rotateAxis(Vector3.X, -90, true);
        p2.rotateAxis(Vector3.X, -90, true);
        p3.rotateAxis(Vector3.X, -90, true);
        p4.rotateAxis(Vector3.X, -90, true);

        final PanelModel r1 =
            new PanelModel(
                this.width - sideMargin,
                0,
                this.materials,
                null,
                this.model.materials.secondaryMaterial,
                null
            );
        final PanelModel r2 =
            new PanelModel(
                this.width - sideMargin,
                0,
                this.materials,
                null,
                this.model.materials.secondaryMaterial,
                null
            );
        final PanelModel r3 =
            new PanelModel(
                this.width - sideMargin,
                0,
                this.materials,
                null,
                this.model.materials.secondaryMaterial,
                null
            );

        // r2 stays at 0, the middle gap between p2 (bottom 5) and p3 (top -5); r1 and r3 go to
        // +260 and -260, the gaps on either side.
        r3.translate(new Vector3(0, -(partHeight + 10), 0), true);
        r1.translate(new Vector3(0, (partHeight + 10), 0), true);

        r3.rotateAxis(Vector3.Y.cpy(), -90, true);
        r2.rotateAxis(Vector3.Y.cpy(), -90, true);
        r1.rotateAxis(Vector3.Y.cpy(), -90, true);

        list.add(r1);
        list.add(r2);
        list.add(r3);

        // Recorded bottom to top, the reverse of the STRUCT_2H order.
        this.partPositions.add(p4.position.cpy());
        this.partPositions.add(p3.position.cpy());
        this.partPositions.add(p2.position.cpy());
        this.partPositions.add(p1.position.cpy());
        break;
      }
      case STRUCT_PIANO: {
        // The lower panel takes 36% of the length and the middle band a fixed 300.
        final float lowerHeight = length * 0.36f;
        final float partHeight = 300;

        // When length is below partHeight + lowerHeight, no parts are added and list stays empty.
        if (length < partHeight + lowerHeight) break;

        addStackedParts(list, partHeight, lowerHeight);
        break;
      }
      case STRUCT_TEMPO: {
        // Fixed sizes, unlike STRUCT_PIANO, where the lower height scales with length.
        final float lowerHeight = 1033;
        final float partHeight = 170;

        if (length < partHeight + lowerHeight) break;

        addStackedParts(list, partHeight, lowerHeight);
        break;
      }
      case STRUCT_MEZZO: {
        // The middle panel is twice as tall as the outer two. Length 1020 gives partHeight 250 and
        // a 500-high middle panel at 0. The outer panels, both using material 0, are centred at
        // ±385 with 10-unit gaps.
        final float partHeight = (length - 20) / 4;
        final Panel p1 = new Panel(this.width, partHeight, this.model.materials.materials.get(0));
        final Panel p2 = new Panel(this.width, 2 * partHeight, this.model.materials.materials.get(1));
        final Panel p3 = new Panel(this.width, partHeight, this.model.materials.materials.get(0));

        p3.translate(new Vector3(0, -1.5f * partHeight - 10, 0), true);
        p1.translate(new Vector3(0, 1.5f * partHeight + 10, 0), true);

        list.add(p1);
        list.add(p2);
        list.add(p3);

        p1.rotateAxis(Vector3.X, -90, true);
        p2.rotateAxis(Vector3.X, -90, true);
        p3.rotateAxis(Vector3.X, -90, true);

        final PanelModel r1 =
            new PanelModel(
                this.width - sideMargin,
                0,
                this.materials,
                null,
                this.model.materials.secondaryMaterial,
                null
            );
        final PanelModel r2 =
            new PanelModel(
                this.width - sideMargin,
                0,
                this.materials,
                null,
                this.model.materials.secondaryMaterial,
                null
            );

        // Rails at ±255, midway between the middle panel's edge at ±250 and the outer panels' edge
        // at ±260.
        r2.translate(new Vector3(0, -(2 * partHeight + 10) / 2, 0), true);
        r1.translate(new Vector3(0, (2 * partHeight + 10) / 2, 0), true);

        r2.rotateAxis(Vector3.Y.cpy(), -90, true);
        r1.rotateAxis(Vector3.Y.cpy(), -90, true);

        list.add(r1);
        list.add(r2);

        this.partPositions.add(p1.position.cpy());
        this.partPositions.add(p2.position.cpy());
        this.partPositions.add(p3.position.cpy());
        break;
      }
      case STRUCT_ATELIER: {
        // A row of doors above one full-width panel, each row taking half of the length less 20.
        final float partHeight = (length - 20) / 2;

        // Widths below 750 get two doors, otherwise three.
        final int nbDrawers = this.width < 750 ? 2 : 3;

        if (nbDrawers == 3) {
          // Three-door example with width 900 and a sideMargin argument of 20: each door is 290
          // wide, centred at x = 300, 0 and -300, and raised by partHeight/2 so its bottom sits at
          // y 0.
          final Panel doorpart1 =
              new Panel(this.width / 3 - sideMargin / 2, partHeight,
                  this.model.materials.materials.get(1)
              );
          final Panel doorpart2 =
              new Panel(this.width / 3 - sideMargin / 2, partHeight,
                  this.model.materials.materials.get(1)
              );
          final Panel doorpart3 =
              new Panel(this.width / 3 - sideMargin / 2, partHeight,
                  this.model.materials.materials.get(1)
              );

          doorpart1.translate(new Vector3(this.width / 3, partHeight / 2, 0), true);
          doorpart2.translate(new Vector3(0, partHeight / 2, 0), true);
          doorpart3.translate(new Vector3(-this.width / 3, partHeight / 2, 0), true);

          list.add(doorpart1);
          list.add(doorpart2);
          list.add(doorpart3);

          doorpart1.rotateAxis(Vector3.X, -90, true);
          doorpart2.rotateAxis(Vector3.X, -90, true);
          doorpart3.rotateAxis(Vector3.X, -90, true);

          final Array<PanelModel> sides = new Array<>();

          final float sidesHeight = partHeight;

          sides.add(new PanelModel(sidesHeight, 0, this.materials, null,
              this.model.materials.materials.get(0),
              null
          )
          );
          sides.add(new PanelModel(sidesHeight, 0, this.materials, null,
              this.model.materials.materials.get(0),
              null
          )
          );

          // Dividers go to x = -width/6 and +width/6, which is ±150 for width 900, halfway between
          // door centres; each is turned about both Y and X.
          sides.get(0).translate(new Vector3(-this.width / 6, 20f / 6, 0), false);
          sides.get(0).rotateAxis(Vector3.Y.cpy(), -90, true);
          sides.get(0).rotateAxis(Vector3.X.cpy(), -90, true);

          sides.get(1).translate(new Vector3(this.width / 6, 40f / 6, 0), false);
          sides.get(1).rotateAxis(Vector3.Y.cpy(), -90, true);
          sides.get(1).rotateAxis(Vector3.X.cpy(), -90, true);

          list.add(sides.get(0));
          list.add(sides.get(1));
        } else {
          final Panel doorpart1 =
              new Panel(this.width / 2 - sideMargin / 2, partHeight,
                  this.model.materials.materials.get(1)
              );
          final Panel doorpart2 =
              new Panel(this.width / 2 - sideMargin / 2, partHeight,
                  this.model.materials.materials.get(1)
              );

          // Two-door layout: doors centred at ±width/4 with a single divider near x 0.
          doorpart1.translate(new Vector3(this.width / 4, partHeight / 2, 0), true);
          doorpart2.translate(new Vector3(-this.width / 4, partHeight / 2, 0), true);

          list.add(doorpart1);
          list.add(doorpart2);

          doorpart1.rotateAxis(Vector3.X, -90, true);
          doorpart2.rotateAxis(Vector3.X, -90, true);

          final PanelModel side1 = new PanelModel(partHeight, 0, this.materials, null,
              this.model.materials.materials.get(0),
              null
          );

          side1.translate(new Vector3(0, 5, 0), false);
          side1.rotateAxis(Vector3.Y.cpy(), -90, true);
          side1.rotateAxis(Vector3.X.cpy(), -90, true);

          list.add(side1);
        }

        // The lower panel is centred at -partHeight/2 - 10, so its top is at -10, leaving a
        // 10-unit gap below the doors.
        final Panel cupb = new Panel(this.width, partHeight, this.model.materials.materials.get(0));

        cupb.translate(new Vector3(0, -partHeight / 2 - 10, 0), true);

        list.add(cupb);

        cupb.rotateAxis(Vector3.X, -90, true);

        // Shelf rail at y -5, the middle of that gap; only the lower panel's position is recorded
        // for this structure.
        final PanelModel cupbottom = new PanelModel(this.width - sideMargin, 0, this.materials, null, this.model.materials.materials.get(0), null);
        cupbottom.translate(new Vector3(0, -5, 0), true);

        cupbottom.rotateAxis(Vector3.Y.cpy(), -90, true);

        list.add(cupbottom);

        this.partPositions.add(cupb.position.cpy());
        break;
      }
      case STRUCT_MELI: {
        // A narrow strip on the left and a panel three strips wide on the right. Width 820 gives
        // partWidth 200. The strip is 190 wide at x -312.5, and the wide panel is 600 wide at x
        // 102.5.
        final float partWidth = (this.width - 20) / 4;

        final Panel doorpart1 = new Panel(partWidth - 10, length, this.model.materials.materials.get(0));
        final Panel doorpart3 = new Panel(partWidth * 3, length, this.model.materials.materials.get(1));

        doorpart1.translate(new Vector3(-1.5f * this.width / 4 - 5, 0, 0), true);
        doorpart3.translate(new Vector3(this.width / 4 / 2, 0, 0), true);

        list.add(doorpart1);
        list.add(doorpart3);

        doorpart1.rotateAxis(Vector3.X, -90, true);
        doorpart3.rotateAxis(Vector3.X, -90, true);

        // Full-length divider moved to x -width/4 and rotated about Y and X.
        final PanelModel side1 = new PanelModel(length, 0, this.materials, null, this.model.materials.secondaryMaterial, null);
        side1.translate(new Vector3(-this.width / 4, -length / 2, 0), false);
        side1.rotateAxis(Vector3.Y.cpy(), -90, true);
        side1.rotateAxis(Vector3.X.cpy(), -90, true);
        list.add(side1);

        // Recorded wide panel first, then the strip, so the larger x comes first, as in
        // STRUCT_MELO.
        this.partPositions.add(doorpart3.position.cpy());
        this.partPositions.add(doorpart1.position.cpy());
        break;
      }
      case STRUCT_MELO: {
        // Mirror of STRUCT_MELI: the strip sits on the right at x +312.5 for width 820, and
        // materials 0 and 1 are swapped.
        final float partWidth = (this.width - 20) / 4;

        final Panel doorpart1 = new Panel(partWidth - 10, length, this.model.materials.materials.get(1));
        final Panel doorpart3 = new Panel(partWidth * 3, length, this.model.materials.materials.get(0));

        doorpart1.translate(new Vector3(1.5f * this.width / 4 + 5, 0, 0), true);
        doorpart3.translate(new Vector3(-this.width / 4 / 2, 0, 0), true);

        list.add(doorpart1);
        list.add(doorpart3);

        doorpart1.rotateAxis(Vector3.X, -90, true);
        doorpart3.rotateAxis(Vector3.X, -90, true);

        final PanelModel side1 = new PanelModel(length, 0, this.materials, null, this.model.materials.secondaryMaterial, null);
        side1.translate(new Vector3(+this.width / 4, -length / 2, 0), false);
        side1.rotateAxis(Vector3.Y.cpy(), -90, true);
        side1.rotateAxis(Vector3.X.cpy(), -90, true);
        list.add(side1);

        this.partPositions.add(doorpart1.position.cpy());
        this.partPositions.add(doorpart3.position.cpy());
        break;
      }
    }

    this.parts = list;

    final Array<SceneGroup> rouList = new Array<>();

    // The path is queued and finishLoading is called before the two TextRenderable objects are
    // built from it.
    AssetDisposer.mainAssets.load("3d/profiles/parts/roulettes.g3dj", BuiltModel.class);
    AssetDisposer.mainAssets.load("3d/profiles/parts/roulettes.g3dj", BuiltModel.class);
    AssetDisposer.mainAssets.finishLoading();
    final TextRenderable rou1 = new TextRenderable("3d/profiles/parts/roulettes.g3dj");
    final TextRenderable rou2 = new TextRenderable("3d/profiles/parts/roulettes.g3dj");

    rou1.rotateAxis(Vector3.Y, 180, true);
    rou2.rotateAxis(Vector3.Y, 180, true);

    // Both copies are placed for every structure, even when parts is empty. They sit at the bottom
    // edge y = -length/2, inset 50 plus half the doubled margin from each side. Width 900 with a
    // sideMargin argument of 20 gives x = -380 and +380.
    rou1.translate(new Vector3(
        -this.width * 0.5f + 50 + this.sideMargin * 0.5f, -length * 0.5f,
        -5
    ), true
    );
    rou2.translate(new Vector3(
        this.width * 0.5f - 50 - this.sideMargin * 0.5f, -length * 0.5f,
        -5
    ), true
    );

    rouList.add(rou1);
    rouList.add(rou2);

    this.rouletteParts = rouList;
  }

  /**
   * Shared by STRUCT_PIANO and STRUCT_TEMPO. It stacks a bottom panel of lowerHeight, a middle
   * band of partHeight and a top panel taking the rest, with 10-unit gaps, plus one rail in each
   * gap. It appends only to list and leaves partPositions unchanged.
   */
  private void addStackedParts(
      final Array<SceneGroup> list,
      final float partHeight,
      final float lowerHeight
  ) {
    // STRUCT_PIANO example with length 2000: lowerHeight 720 and partHeight 300 give p1Height
    // 2000-300-20-720 = 960.
    final float p1Height = length - partHeight - 20 - lowerHeight;
    final Panel p1 = new Panel(this.width, p1Height, this.model.materials.materials.get(0));
    final Panel p2 = new Panel(this.width, partHeight, this.model.materials.materials.get(1));
    final Panel p3 = new Panel(this.width, lowerHeight, this.model.materials.materials.get(0));

    // Centres are measured up from the bottom edge -length/2. In the same example p3 is at -640
    // (spanning -1000 to -280), p2 at -120 (-270 to 30) and p1 at 520 (40 to 1000).
    p3.translate(new Vector3(0, (lowerHeight - length) / 2, 0), true);
    p2.translate(new Vector3(0, -length / 2 + lowerHeight + partHeight / 2 + 10, 0), true);
    p1.translate(new Vector3(
        0, -length / 2 + lowerHeight + partHeight + 20
        + p1Height / 2, 0
    ), true
    );

    list.add(p1);
    list.add(p2);
    list.add(p3);

    p1.rotateAxis(Vector3.X, -90, true);
    p2.rotateAxis(Vector3.X, -90, true);
    p3.rotateAxis(Vector3.X, -90, true);

    // Here sideMargin is the doubled field, so halving it gives the original argument.
    final PanelModel side1 = new PanelModel(this.width - sideMargin / 2, 0, this.materials, null, this.model.materials.secondaryMaterial, null);
    final PanelModel side2 = new PanelModel(this.width - sideMargin / 2, 0, this.materials, null, this.model.materials.secondaryMaterial, null);

    // Rails sit at the gap centres: -275 between p3 and p2, and 35 between p2 and p1 in the same
    // example.
    side2.translate(new Vector3(0, -length / 2 + lowerHeight + 5, 0), true);
    side1.translate(new Vector3(
        0,
        -length / 2 + lowerHeight + 10 + 5 + partHeight, 0
    ), true
    );

    side2.rotateAxis(Vector3.Y.cpy(), -90, true);
    side1.rotateAxis(Vector3.Y.cpy(), -90, true);

    list.add(side1);
    list.add(side2);
  }
}
