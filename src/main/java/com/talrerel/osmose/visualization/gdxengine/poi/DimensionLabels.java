package com.talrerel.osmose.visualization.gdxengine.poi;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraInputHandler;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.helpers.DisplayDensity;
import com.talrerel.osmose.visualization.gdxengine.helpers.Fonts;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.input2.CameraHolder;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.body.NodeGroup;
import com.talrerel.osmose.visualization.gdxengine.poi.overlay.TextModel;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.Lines3D;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;
import com.talrerel.osmose.visualization.gdxengine.ui.TexturedToggle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * Spawns a set of text labels with the dimensions of a given item or point cloud. Also spawns a
 * background grid to indicate floor and backWall orientation related to the selection box.
 */
public class DimensionLabels extends NodeGroup {

  /**
   * Path to flip_2 icon with horstout state as texture.
   */
  public static final String horsToutTexturePath = SceneListener.iconPath + "flip_2_horsTout.png";

  /**
   * Path to flip_2 icon with normal state as texture.
   */
  public static final String normalTexturePath = SceneListener.iconPath + "flip_2_normal.png";

  /**
   * Label color.
   */
  private static final Color labelColor = new Color(0.549F, 0.549F, 0.549F, 1.0F);

  /**
   * Whether label positioning is skipped.
   */
  public boolean labelsHidden;
  /**
   * Floor grid shape mesh.
   */
  private Sprite floorDimension;
  /**
   * Back wall grid shape mesh.
   */
  private Sprite wallDimension;
  /**
   * Pivot target. Only used for drawing labels around a single item.
   */
  public FurnitureNode item;
  /**
   * Bounding box of graph object. Only used for drawing labels around a point cloud.
   */
  public BoundingBox boundingBox;
  /**
   * Provides the render camera.
   */
  private final CameraInputHandler cameraProvider;
  /**
   * Icon with horstout state as texture.
   */
  private Texture flipHorsToutTexture;
  /**
   * Icon with normal state as texture.
   */
  private Texture flipNormalTexture;
  /**
   * Font size for labels.
   */
  private final int fontSize;
  /**
   * Grid texture.
   */
  private Texture gridTexture;
  public Vector3 size;
  /**
   * Internal measurement storage.
   */
  private Vector3 itemSize;
  /**
   * Box outline shown in vertical axis mode.
   */
  private LineBox mainMesh;
  /**
   * Box outline shown in horizontal axis mode.
   */
  private LineBoxGroup shadowMesh;
  /**
   * Dimension text font.
   */
  private BitmapFont font;
  /**
   * Label displaying the length of the object in the x, or width axis.
   */
  private TextModel lengthLabel;
  /**
   * Label displaying the height of the object in the y, or vertical axis.
   */
  private TextModel heightLabel;
  /**
   * Label displaying the depth of the object in the z, or depth axis.
   */
  private TextModel depthLabel;
  /**
   * Panel to toggle between axis modes for dimensioning.
   */
  private TexturedToggle labelPanel;
  /**
   * Current axis mode, one of {@link LabelAxis}.
   */
  private int anchorMode;
  /**
   * Current preferred alpha-value, between 0 and 1, for labels.
   */
  public float alpha;
  /**
   * Unit of measurement used for formatting.
   */
  private Model3D.DimensionUnit unit = Model3D.DimensionUnit.METRIC;
  private String widthText;
  private String depthText;
  private String lengthText;
  private String heightText;
  private String realDepthText;
  private String realHeightText;

  /**
   * Dimension labels constructor.
   *
   * @param _cameraProvider User camera provider.
   */
  public DimensionLabels(final CameraInputHandler _cameraProvider) {
    cameraProvider = _cameraProvider;

    setEnabled(false);
    setBodyMode(BodyMode.OVERLAY);
    visible = false;

    flipHorsToutTexture = (Texture) AssetDisposer.mainAssets.get(horsToutTexturePath);
    flipNormalTexture = (Texture) AssetDisposer.mainAssets.get(normalTexturePath);
    // Sizes the font in pixels by screen density; an unknown density falls back to the MDPI size.
    switch (SceneListener.displayDensity) {
      case DisplayDensity.LDPI:
        fontSize = 13;
        break;
      case DisplayDensity.MDPI:
        fontSize = 22;
        break;
      case DisplayDensity.HDPI:
      case DisplayDensity.TVDPI:
        fontSize = 32;
        break;
      case DisplayDensity.XHDPI:
        fontSize = 42;
        break;
      case DisplayDensity.XXHDPI:
      case DisplayDensity.XXXHDPI:
        fontSize = 52;
        break;
      default:
        fontSize = 22;
        break;
    }

    // A new texture is loaded for each instance, and destroy never frees it.
    gridTexture = new Texture("3d/textures/grille.png");
    size = new Vector3();
    itemSize = new Vector3();
    mainMesh = new LineBox();
    addChild(mainMesh);
    shadowMesh = new LineBoxGroup();
    addChild(shadowMesh);
    final FreeTypeFontGenerator generator =
        new FreeTypeFontGenerator(Gdx.files.internal("fonts/Montserrat-Regular.ttf"));
    font = generator.generateFont(
        Fonts.createFontParameter(fontSize, labelColor, 2.0F, Color.BLACK));
    // The generator can be freed once the font exists. The font stays owned by this object and is
    // freed in destroy.
    generator.dispose();
    lengthLabel = new TextModel("", font);
    addChild(lengthLabel);
    heightLabel = new TextModel("", font);
    addChild(heightLabel);
    depthLabel = new TextModel("", font);
    addChild(depthLabel);
    labelPanel = new TexturedToggle(flipHorsToutTexture, flipNormalTexture);
    addChild(labelPanel);
    // The first mode comes from the toggle's initial state; setBounds and setItem both force
    // VERTICAL.
    anchorMode = labelPanel.axis;
    // The group starts hidden; updateLabels activates it on the first refresh.
    deactivate();
    alpha = 1;
  }

  /**
   * Set up and activate labels around a point cloud.
   *
   * @param floorBounds Floor area bounds for floor grid.
   * @param renderBackWall Whether to render a backWall grid.
   * @param _unit Unit of measurement for formatting.
   * @param graphSize Size to display per axis.
   */
  public final void setBounds(
      final BoundingBox floorBounds, final boolean renderBackWall,
      final Model3D.DimensionUnit _unit, final Vector3 graphSize) {
    boundingBox = new BoundingBox(floorBounds);
    // Extends the box down to y = 0, so a cloud floating above the floor still gets a grid on the
    // floor plane.
    if (boundingBox.min.y > 0) {
      boundingBox.ext(boundingBox.min.x, 0, boundingBox.min.z);
    }
    unit = _unit;
    final Vector3 center = new Vector3();
    boundingBox.getCenter(center);
    // Removes the previous grid so that repeated calls keep only one floor sprite among the
    // children.
    if (floorDimension != null) {
      removeChild(floorDimension);
      floorDimension = null;
    }
    floorDimension = new Sprite(
        Vector3.Y, center.cpy().add(0, -boundingBox.getHeight() / 2F, 0), boundingBox.getWidth(),
        boundingBox.getDepth(), gridTexture, "Floor Dimension"
    );
    floorDimension.build();
    addChild(floorDimension);
    if (renderBackWall) {
      // Widens the box to include its own center dropped to y = 0, then centers the wall grid on
      // the box's back face (the -z side).
      boundingBox.ext(boundingBox.getCenter(new Vector3()).scl(1, 0, 1));
      boundingBox.getCenter(center);
      if (wallDimension != null) {
        removeChild(wallDimension);
        wallDimension = null;
      }
      wallDimension = new Sprite(
          Vector3.Z, center.cpy().add(0, 0, -boundingBox.getDepth() / 2F), boundingBox.getWidth(),
          boundingBox.getHeight(), gridTexture, "Wall Dimension"
      );
      wallDimension.build();
      addChild(wallDimension);
    }
    item = null;
    anchorMode = LabelAxis.VERTICAL;
    labelPanel.axis = LabelAxis.VERTICAL;
    // The size is rounded before it is stored and turned into text, so the labels show the rounded
    // values.
    Geometry.roundToTens(graphSize);
    size.set(graphSize);
    // Any unit other than METRIC or IMPERIAL keeps a scale of 0, so all three texts become "0".
    float scale = 0F;
    switch (_unit) {
      case METRIC:
        scale = 0.1F;
        break;
      case IMPERIAL:
        scale = 0.0393701F;
        break;
      default:
        break;
    }
    // length
    lengthText =
        new BigDecimal(size.x * scale).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros()
            .toPlainString();
    // height
    heightText =
        new BigDecimal(size.y * scale).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros()
            .toPlainString();
    // depth
    depthText =
        new BigDecimal(size.z * scale).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros()
            .toPlainString();
    refreshLabels(unit);
  }

  /**
   * Refresh label content with units and render scale.
   *
   * @param _unit Units of measurement for formatting.
   */
  private void refreshLabels(final Model3D.DimensionUnit _unit) {
    // Only the two LabelAxis modes write text; any other mode value leaves the labels as they
    // were.
    switch (anchorMode) {
      case LabelAxis.HORIZONTAL:
        switch (_unit) {
          case METRIC:
            lengthLabel.setText("L: " + widthText + " cm");
            heightLabel.setText("H: " + realHeightText + " cm");
            depthLabel.setText("P: " + realDepthText + " cm");
            break;
          case IMPERIAL:
            lengthLabel.setText("W: " + widthText + " in");
            heightLabel.setText("H: " + realHeightText + " in");
            depthLabel.setText("D: " + realDepthText + " in");
            break;
          case REBEL:
            lengthLabel.setText("Year: " + widthText + " LY");
            heightLabel.setText("Year: " + realHeightText + " LY");
            depthLabel.setText("Year: " + realDepthText + " LY");
            break;
          default:
            break;
        }
        break;
      case LabelAxis.VERTICAL:
        switch (_unit) {
          case METRIC:
            lengthLabel.setText("L: " + lengthText + " cm");
            heightLabel.setText("H: " + heightText + " cm");
            depthLabel.setText("P: " + depthText + " cm");
            break;
          case IMPERIAL:
            lengthLabel.setText("W: " + lengthText + " in");
            heightLabel.setText("H: " + heightText + " in");
            depthLabel.setText("D: " + depthText + " in");
            break;
          case REBEL:
            lengthLabel.setText("Year: " + lengthText + " LY");
            heightLabel.setText("Year: " + heightText + " LY");
            depthLabel.setText("Year: " + depthText + " LY");
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Builds labels based on a given parametric node.
   *
   * @param _item {@link FurnitureNode} for which to display dimension labels.
   */
  public final void setItem(final FurnitureNode _item) {
    if (_item != null) {
      item = _item;
      // The item and the point cloud box are exclusive, and setItem also clears the grids so that
      // updateLabels shows none for an item.
      boundingBox = null;
      if (floorDimension != null) {
        removeChild(floorDimension);
        floorDimension = null;
      }
      if (wallDimension != null) {
        removeChild(wallDimension);
        wallDimension = null;
      }
      unit = _item.unit;
      anchorMode = LabelAxis.VERTICAL;
      labelPanel.axis = LabelAxis.VERTICAL;
      if (item != null) {
        // An item with no children keeps the texts from the previous call.
        if (item.children.size > 0) {
          size.set(item.getDimensions());
          final Vector3 itemPoint = item.register();
          // Scaled sizes are used when the dimensions are finite and the registered point is either not
          // finite or has a zero component. Otherwise the registered point is shown as it is, with
          // no unit scaling, and empty texts are used when neither value is finite.
          if (Geometry.isFinite(size)
              && (!Geometry.isFinite(itemPoint) || Geometry.hasZeroComponent(itemPoint))) {
            switch (item.unit) {
              case METRIC:
                // length
                lengthText = new BigDecimal(size.x * 0.1F).setScale(1, RoundingMode.HALF_UP)
                    .stripTrailingZeros().toPlainString();
                // height
                heightText = new BigDecimal(size.y * 0.1F).setScale(1, RoundingMode.HALF_UP)
                    .stripTrailingZeros().toPlainString();
                // depth
                depthText = new BigDecimal(size.z * 0.1F).setScale(1, RoundingMode.HALF_UP)
                    .stripTrailingZeros().toPlainString();
                break;
              case IMPERIAL:
                // length
                lengthText =
                    new BigDecimal(size.x * 0.0393701F).setScale(1, RoundingMode.HALF_UP)
                        .stripTrailingZeros().toPlainString();
                // height
                heightText =
                    new BigDecimal(size.y * 0.0393701F).setScale(1, RoundingMode.HALF_UP)
                        .stripTrailingZeros().toPlainString();
                // depth
                depthText =
                    new BigDecimal(size.z * 0.0393701F).setScale(1, RoundingMode.HALF_UP)
                        .stripTrailingZeros().toPlainString();
                break;
              case REBEL:
                // length
                lengthText = "3275";
                // height
                heightText = "3275";
                // depth
                depthText = "3275";
                break;
              default:
                break;
            }
          } else if (Geometry.isFinite(itemPoint)) {
            // length
            lengthText = new BigDecimal(
                item.unit != Model3D.DimensionUnit.REBEL ? itemPoint.x : 3275)
                .setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            // height
            heightText = new BigDecimal(
                item.unit != Model3D.DimensionUnit.REBEL ? itemPoint.y : 3275)
                .setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            // depth
            depthText = new BigDecimal(
                item.unit != Model3D.DimensionUnit.REBEL ? itemPoint.z : 3275)
                .setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
          } else {
            // length
            lengthText = "";
            // height
            heightText = "";
            // depth
            depthText = "";
          }
        }
      }
      // The horizontal-mode texts come from target without any unit scale, unlike the
      // vertical-mode texts computed above.
      itemSize.set(_item.target);

      widthText = new BigDecimal(itemSize.x).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros()
          .toPlainString();
      realHeightText =
          new BigDecimal(itemSize.y).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros()
              .toPlainString();
      realDepthText = new BigDecimal(itemSize.z).setScale(1, RoundingMode.HALF_UP)
          .stripTrailingZeros().toPlainString();

      refreshLabels(unit);
    }
  }

  /**
   * Compute the 2d projected position of a label.
   *
   * @param lineSegment Line segment to base label position on.
   * @param boxLocation Box location to place the label from.
   * @param _cam Render view camera.
   * @param label The label model to place.
   *
   * @return The absolute position the label is to be placed at.
   */
  private static Vector2 computeLabelPosition(
      final LineSegment lineSegment, final Vector2 boxLocation,
      final PerspectiveCamera _cam, final TextModel label
  ) {
    final Vector3 labelPos = new Vector3();
    labelPos.set(lineSegment.start.cpy().add(lineSegment.end).scl(0.5F));
    _cam.project(labelPos);
    final Rectangle labelBounds =
        new Rectangle(
            label.position.x - label.width / 2F, label.position.y - label.height / 2F, label.width,
            label.height
        );
    final Vector2 screenPos = new Vector2(labelPos.x, labelPos.y);
    // The rectangle is anchored so that its top-left corner sits at the projected midpoint of the
    // edge; the width and height come from the label, and its position is replaced here.
    labelBounds.setPosition(screenPos.x, screenPos.y - labelBounds.height);
    final Vector2 offset = screenPos.cpy().sub(boxLocation);
    labelPos.set(_cam.project(lineSegment.start.cpy()));
    float x = labelPos.x;
    float y = labelPos.y;
    final Vector2 start = new Vector2(x, y);
    labelPos.set(_cam.project(lineSegment.end.cpy()));
    x = labelPos.x;
    y = labelPos.y;
    final Vector2 end = new Vector2(x, y);
    final Vector2 corner = Geometry.findFacingCorner(start, end, labelBounds, offset);
    final Vector2 shift;
    // If the label center is farther from the box center than its facing corner, the label is
    // moved by 1.1 times the gap between that corner and the nearest point of the edge, which
    // pulls it just clear of the line. Otherwise it is moved 40 pixels along the direction from
    // the box center.
    if (screenPos.dst(boxLocation) > corner.dst(boxLocation)) {
      shift = Geometry.closestPointOnSegment2D(start, end, corner).cpy().sub(corner).scl(1.1F);
    } else {
      // setLength changes offset in place; offset is not used after this line.
      shift = offset.setLength(40f);
    }
    return screenPos.add(shift);
  }

  /**
   * Update the ui elements position.
   *
   * @param visible Edges chosen for the length, height and depth labels.
   * @param shadow Remaining edges of the box.
   * @param _cam Main render camera.
   */
  private void updateLabels(
      final ArrayList<LineSegment> visible, final ArrayList<LineSegment> shadow,
      final PerspectiveCamera _cam
  ) {
    activate();
    lengthLabel.setSpacing(alpha);
    heightLabel.setSpacing(alpha);
    depthLabel.setSpacing(alpha);
    final OrientedBox bounds;
    if (item != null) {
      bounds = item.getMinBounds();
    } else if (boundingBox != null) {
      bounds = new OrientedBox(boundingBox);
      // Show grid.
      if (floorDimension != null) {
        floorDimension.activate();
      }
      if (wallDimension != null) {
        wallDimension.activate();
      }
    } else {
      bounds = new OrientedBox();
    }
    final Vector3 bodyPos = bounds.updateSimplex(new Vector3());
    _cam.project(bodyPos);
    final Vector2 boxLocation = new Vector2(bodyPos.x, bodyPos.y);
    // The toggle is placed only for an item whose target has no zero component, differs from its
    // registered point, and is not below it on any axis; in all other cases it keeps its last
    // position.
    if ((item != null) &&
        (!Geometry.hasZeroComponent(item.target) && !item.target.equals(item.register()) &&
         !Geometry.anyComponentLess(item.target, item.register()))) {
      // Largest coordinates of all segments.
      Vector3 measuredVisible = new Vector3(
          Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY,
          Float.NEGATIVE_INFINITY
      );
      for (final LineSegment segment : visible) {
        if (segment != null) {
          measuredVisible.set(
              segment.start.x > measuredVisible.x ? segment.start.x : measuredVisible.x,
              segment.start.y > measuredVisible.y ? segment.start.y : measuredVisible.y,
              segment.start.z > measuredVisible.z ? segment.start.z : measuredVisible.z
          );
          measuredVisible.set(
              segment.end.x > measuredVisible.x ? segment.end.x : measuredVisible.x,
              segment.end.y > measuredVisible.y ? segment.end.y : measuredVisible.y,
              segment.end.z > measuredVisible.z ? segment.end.z : measuredVisible.z
          );
        }
      }
      for (final LineSegment segment : shadow) {
        if (segment != null) {
          measuredVisible.set(
              segment.start.x > measuredVisible.x ? segment.start.x : measuredVisible.x,
              segment.start.y > measuredVisible.y ? segment.start.y : measuredVisible.y,
              segment.start.z > measuredVisible.z ? segment.start.z : measuredVisible.z
          );
          measuredVisible.set(
              segment.end.x > measuredVisible.x ? segment.end.x : measuredVisible.x,
              segment.end.y > measuredVisible.y ? segment.end.y : measuredVisible.y,
              segment.end.z > measuredVisible.z ? segment.end.z : measuredVisible.z
          );
        }
      }
      // Place the toggle slightly beyond that corner, away from the box center.
      _cam.project(measuredVisible);
      final Vector2 visibleProjection = new Vector2(measuredVisible.x, measuredVisible.y);
      // Pushes the point a further 20% away from the box center on screen. For example, a corner
      // at (500, 300) with the center at (400, 250) moves to (520, 310).
      visibleProjection.add(visibleProjection.cpy().sub(boxLocation).scl(0.2F));

      // Only the right and top screen edges are tested; the fallback uses the smallest
      // coordinates, which lie toward the opposite side.
      if ((visibleProjection.x + labelPanel.width >= Gdx.graphics.getWidth()) ||
          (visibleProjection.y + labelPanel.height >= Gdx.graphics.getHeight())) {
        // The toggle would leave the screen: use the smallest coordinates instead.
        Vector3 minimized = new Vector3(
            Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
            Float.POSITIVE_INFINITY
        );
        for (final LineSegment segment : visible) {
          if (segment != null) {
            minimized.set(
                segment.start.x < minimized.x ? segment.start.x : minimized.x,
                segment.start.y < minimized.y ? segment.start.y : minimized.y,
                segment.start.z < minimized.z ? segment.start.z : minimized.z
            );
            minimized.set(
                segment.end.x < minimized.x ? segment.end.x : minimized.x,
                segment.end.y < minimized.y ? segment.end.y : minimized.y,
                segment.end.z < minimized.z ? segment.end.z : minimized.z
            );
          }
        }
        for (final LineSegment segment : shadow) {
          if (segment != null) {
            minimized.set(
                segment.start.x < minimized.x ? segment.start.x : minimized.x,
                segment.start.y < minimized.y ? segment.start.y : minimized.y,
                segment.start.z < minimized.z ? segment.start.z : minimized.z
            );
            minimized.set(
                segment.end.x < minimized.x ? segment.end.x : minimized.x,
                segment.end.y < minimized.y ? segment.end.y : minimized.y,
                segment.end.z < minimized.z ? segment.end.z : minimized.z
            );
          }
        }
        _cam.project(minimized);
        visibleProjection.set(minimized.x, minimized.y);
        visibleProjection.add(visibleProjection.cpy().sub(boxLocation).scl(0.2F));
      }
      if (labelPanel != null) {
        labelPanel.refreshIcon(visibleProjection);
        labelPanel.invalidate();
      }
    }

    // Refresh label texts.
    refreshLabels(unit);
    // Slots 0, 1 and 2 always exist, since collectFaces adds three nulls before filling them; a
    // null slot means no edge was found for that axis, and its label is deactivated below.
    final LineSegment l = visible.get(0);
    final LineSegment h = visible.get(1);
    final LineSegment w = visible.get(2);
    // Position labels.
    if (!labelsHidden) {
      // Length
      if (l != null) {
        lengthLabel.markAllDirty();
        lengthLabel.setPosition(
            computeLabelPosition(l.copy().transform(getTransform()), boxLocation, _cam, lengthLabel)
        );
      } else {
        lengthLabel.deactivate();
      }
      // Height
      if (h != null) {
        heightLabel.markAllDirty();
        heightLabel.setPosition(
            computeLabelPosition(h.copy().transform(getTransform()), boxLocation, _cam, heightLabel)
        );
      } else {
        heightLabel.deactivate();
      }
      // Depth
      if (w != null) {
        depthLabel.markAllDirty();
        depthLabel.setPosition(
            computeLabelPosition(w.copy().transform(getTransform()), boxLocation, _cam, depthLabel)
        );
      } else {
        depthLabel.deactivate();
      }
    }
    // draw headless bounding box.
    if (mainMesh != null && shadowMesh != null) {
      switch (anchorMode) {
        case LabelAxis.HORIZONTAL:
          mainMesh.deactivate();
          shadowMesh.activate();
          // The horizontal outline is built once and reused while it keeps its segments;
          // hide() calls releaseResources() on it, which must empty these segments before new edges
          // are taken in.
          if (shadowMesh.segments.segments.isEmpty()) {
            shadowMesh.segments.addSegments(visible, labelColor);
            shadowMesh.segments.addSegments(shadow, labelColor);
          }
          break;
        case LabelAxis.VERTICAL:
          shadowMesh.deactivate();
          mainMesh.activate();
          // Both meshes are built only when neither exists, so the edges chosen on the first
          // vertical-mode frame stay in place until releaseResources() or a reset clears them.
          if (mainMesh.firstMesh == null && mainMesh.secondMesh == null) {
            mainMesh.releaseResources();
            // Set primary.
            mainMesh.firstMesh = new Lines3D();
            mainMesh.addChild(mainMesh.firstMesh);
            mainMesh.firstMesh.setScene(mainMesh);
            mainMesh.firstMesh.setColor(labelColor);
            mainMesh.firstMesh.lineWidth = 3f;
            for (final LineSegment ls : visible) {
              if (ls != null) {
                mainMesh.firstMesh.addSegmentFrom(ls.copy());
              }
            }
            mainMesh.firstMesh.build();
            // Set secondary.
            mainMesh.secondMesh = new Lines3D();
            mainMesh.addChild(mainMesh.secondMesh);
            mainMesh.secondMesh.setScene(mainMesh);
            mainMesh.secondMesh.setColor(labelColor);
            mainMesh.secondMesh.lineWidth = 3f;
            for (final LineSegment ls : shadow) {
              // Unlike the loop over visible, this one has no null check; shadow comes from
              // bounds.edges with the chosen edges removed.
              mainMesh.secondMesh.addSegmentFrom(ls.copy());
            }
            mainMesh.secondMesh.build();
          }
          break;
        default:
          break;
      }
    }
    // The mode is read back from the toggle only after this frame's texts and outlines are drawn,
    // so a tap on the toggle shows from the next refresh on.
    anchorMode = labelPanel.axis;
  }

  /**
   * Hides the labels, the toggle, the box outlines and the grids.
   */
  public final void hide() {
    deactivate();
    labelPanel.deactivate();
    mainMesh.deactivate();
    // releaseResources resets the cached outline so that the next vertical-mode frame rebuilds it from new
    // edges.
    mainMesh.releaseResources();
    shadowMesh.deactivate();
    shadowMesh.releaseResources();
    lengthLabel.deactivate();
    heightLabel.deactivate();
    depthLabel.deactivate();
    if (floorDimension != null) {
      floorDimension.deactivate();
    }
    if (wallDimension != null) {
      wallDimension.deactivate();
    }
  }

  /**
   * Sets the renderer, then refreshes the labels if active or hides them otherwise.
   *
   * @param _renderView Render view currently in use.
   */
  @Override
  public final void setRenderer(final CameraHolder _renderView) {
    super.setRenderer(_renderView);
    // An active group is rebuilt for the new renderer; an inactive one has all its parts hidden
    // and its cached outlines reset.
    if (isActive()) {
      update();
    } else {
      hide();
    }
  }

  /**
   * Collects the box edges on which to place the length, height and depth labels, and the
   * remaining edges of the box.
   */
  private void collectFaces(
      final FurnitureNode _item, final BoundingBox _bounds,
      final ArrayList<LineSegment> visible, final ArrayList<LineSegment> shadow
  ) {
    final OrientedBox bounds;
    if (_item != null) {
      bounds = _item.getMinBounds().copy();
      switch (anchorMode) {
        case LabelAxis.HORIZONTAL:
          float itemScale = 1F;
          switch (_item.unit) {
            case METRIC:
              // Turns the item's offsets into the same millimetre scale as size; setItem turns
              // size into centimetres by multiplying by 0.1.
              itemScale = 10F;
              break;
            case IMPERIAL:
              // Roughly millimetres per inch, so the offsets are converted the same way as size in
              // setItem. For example, 2 in becomes about 50.8.
              itemScale = 25.399986F;
              break;
            case REBEL:
              // An infinite scale makes the offset and remainder extents infinite for this unit.
              itemScale = Float.POSITIVE_INFINITY;
              break;
            default:
              break;
          }
          bounds.setExtents(
              size, _item.pivotOffset.cpy().scl(itemScale),
              _item.remainder.cpy().scl(itemScale)
          );
          break;
        case LabelAxis.VERTICAL:
          bounds.setExtents(size, new Vector3(), new Vector3());
          break;
        default:
          break;
      }
    } else if (_bounds != null) {
      bounds = new OrientedBox(_bounds);
    } else {
      bounds = new OrientedBox();
    }
    // Camera orientation and position.
    final PerspectiveCamera _cam = cameraProvider.camera;
    final Vector3 cameraDir = _cam.direction.cpy();
    final Vector3 cameraPos = _cam.position.cpy();
    // Faces pointing towards the camera.
    ArrayList<OrientedBox.Face> facing = new ArrayList<>();
    for (final OrientedBox.Face face : OrientedBox.Face.values()) {
      if (face != OrientedBox.Face.FACE_ERROR) {
        // A face counts as facing the camera only if its normal points against the view direction
        // by more than 0.1. This drops faces seen almost edge-on, whose labels would be squeezed.
        if (bounds.getPlane(face).getNormal().dot(cameraDir) < -0.1F) {
          facing.add(face);
        }
      }
    }
    final ArrayList<LineSegment> visibleEdges = new ArrayList<>();
    for (final LineSegment edge : bounds.edges) {
      boolean faceOwner = false;
      if (edge != null) {
        // Keep edges on screen that lie on faces pointing towards the camera.
        final ArrayList<OrientedBox.Face> startFaces = bounds.getContainingFaces(edge.start);
        final ArrayList<OrientedBox.Face> endFaces = bounds.getContainingFaces(edge.end);
        // An edge is kept only if both ends project inside the screen bounds and both ends lie on
        // faces that face the camera.
        if (Geometry.screenBounds.contains(
            _cam.project(edge.start.cpy()).x,
            _cam.project(edge.start.cpy()).y
        ) && Geometry.screenBounds.contains(
            _cam.project(edge.end.cpy()).x,
            _cam.project(edge.end.cpy()).y
        ) && OrientedBox.addTriangles(facing, startFaces) &&
            OrientedBox.addTriangles(facing, endFaces)) {
          faceOwner = true;
        }
      }
      if (faceOwner) {
        visibleEdges.add(edge);
      }
    }
    // Create secondary.
    shadow.addAll(bounds.edges);
    // One edge per label: length, height, depth.
    visible.add(null);
    visible.add(null);
    visible.add(null);
    // Populate available edges.
    ArrayList<LineSegment> availableEdges = new ArrayList<>();
    availableEdges.add(null);
    availableEdges.add(null);
    availableEdges.add(null);
    // 0 : first visible edge among edges 0 to 3
    for (int xp_yp = 0; xp_yp < 4; xp_yp++) {
      if (visibleEdges.contains(bounds.edges.get(xp_yp))) {
        availableEdges.set(0, bounds.edges.get(xp_yp));
        break;
      }
    }
    // 1 : first visible edge among edges 4 to 7
    for (int xn_zn = 4; xn_zn < 8; xn_zn++) {
      if (visibleEdges.contains(bounds.edges.get(xn_zn))) {
        availableEdges.set(1, bounds.edges.get(xn_zn));
        break;
      }
    }
    // 2 : first visible edge among edges 8 to 11
    for (int xn_yn = 8; xn_yn < 12; xn_yn++) {
      if (visibleEdges.contains(bounds.edges.get(xn_yn))) {
        availableEdges.set(2, bounds.edges.get(xn_yn));
        break;
      }
    }
    // Optimize line segments for best viewpoint.
    for (final OrientedBox.Face face : facing) {
      switch (face) {
        case FACE_X_POS:
          int dir = 1;
          visible.set(
              dir, OrientedBox.pickEdge(
                  bounds.edgeLK, bounds.edgeMJ, availableEdges.get(dir),
                  cameraPos, visibleEdges
              )
          );
          availableEdges.set(dir, visible.get(dir));
          dir = 2;
          visible.set(
              dir, OrientedBox.pickEdge(
                  bounds.edgeLM, bounds.edgeJK, availableEdges.get(dir),
                  cameraPos, visibleEdges
              )
          );
          availableEdges.set(dir, visible.get(dir));
          break;
        case FACE_X_NEG:
          dir = 1;
          visible.set(
              dir, OrientedBox.pickEdge(
                  bounds.edgeHG, bounds.edgeIF, availableEdges.get(dir),
                  cameraPos, visibleEdges
              )
          );
          availableEdges.set(dir, visible.get(dir));
          dir = 2;
          visible.set(
              dir, OrientedBox.pickEdge(
                  bounds.edgeIH, bounds.edgeFG, availableEdges.get(dir),
                  cameraPos, visibleEdges
              )
          );
          availableEdges.set(dir, visible.get(dir));
          break;
        case FACE_Y_POS:
          dir = 0;
          visible.set(
              dir, OrientedBox.pickEdge(
                  bounds.edgeHL, bounds.edgeIM, availableEdges.get(dir),
                  cameraPos, visibleEdges
              )
          );
          availableEdges.set(dir, visible.get(dir));
          dir = 2;
          visible.set(
              dir, OrientedBox.pickEdge(
                  bounds.edgeIH, bounds.edgeLM, availableEdges.get(dir),
                  cameraPos, visibleEdges
              )
          );
          availableEdges.set(dir, visible.get(dir));
          break;
        case FACE_Y_NEG:
          dir = 0;
          visible.set(
              dir, OrientedBox.pickEdge(
                  bounds.edgeJF, bounds.edgeGK, availableEdges.get(dir),
                  cameraPos, visibleEdges
              )
          );
          availableEdges.set(dir, visible.get(dir));
          dir = 2;
          visible.set(
              dir, OrientedBox.pickEdge(
                  bounds.edgeFG, bounds.edgeJK, availableEdges.get(dir),
                  cameraPos, visibleEdges
              )
          );
          availableEdges.set(dir, visible.get(dir));
          break;
        case FACE_Z_POS:
          dir = 0;
          visible.set(
              dir, OrientedBox.pickEdge(
                  bounds.edgeHL, bounds.edgeGK, availableEdges.get(dir),
                  cameraPos, visibleEdges
              )
          );
          availableEdges.set(dir, visible.get(dir));
          dir = 1;
          visible.set(
              dir, OrientedBox.pickEdge(
                  bounds.edgeLK, bounds.edgeHG, availableEdges.get(dir),
                  cameraPos, visibleEdges
              )
          );
          availableEdges.set(dir, visible.get(dir));
          break;
        case FACE_Z_NEG:
          dir = 0;
          visible.set(
              dir, OrientedBox.pickEdge(
                  bounds.edgeJF, bounds.edgeIM, availableEdges.get(dir),
                  cameraPos, visibleEdges
              )
          );
          availableEdges.set(dir, visible.get(dir));
          dir = 1;
          visible.set(
              dir, OrientedBox.pickEdge(
                  bounds.edgeMJ, bounds.edgeIF, availableEdges.get(dir),
                  cameraPos, visibleEdges
              )
          );
          availableEdges.set(dir, visible.get(dir));
          break;
        default:
          break;
      }
    }
    // The chosen edges are removed from the outline list so they are drawn once, in the primary
    // mesh.
    shadow.removeAll(visible);
  }

  /**
   * Computes the label edges for the current camera, then updates the labels and meshes.
   */
  public final void update() {
    // Each refresh starts from empty lists; collectFaces fills visible with exactly three slots.
    final ArrayList<LineSegment> visible = new ArrayList<>();
    final ArrayList<LineSegment> shadow = new ArrayList<>();
    collectFaces(item, boundingBox, visible, shadow);
    updateLabels(visible, shadow, cameraProvider.camera);
  }

  /**
   * Free instance from memory.
   */
  @Override
  public final void destroy() {
    super.destroy();
    widthText = null;
    lengthText = null;
    heightText = null;
    depthText = null;
    realHeightText = null;
    realDepthText = null;
    lengthLabel = null;
    heightLabel = null;
    depthLabel = null;
    mainMesh = null;
    shadowMesh = null;
    labelPanel = null;
    item = null;
    boundingBox = null;
    flipHorsToutTexture = null;
    flipNormalTexture = null;
    // The font is freed last; the field is not cleared, so a second call would dispose the same
    // font again.
    font.dispose();
  }

  /**
   * Axis modes of the labels.
   */
  public static final class LabelAxis {

    /**
     * Label on horizontal axis.
     */
    public static final int HORIZONTAL = 1;
    /**
     * Label on vertical axis.
     */
    public static final int VERTICAL = 2;
    /**
     * All axis values.
     */
    private static final int[] VALUES = new int[]{HORIZONTAL, VERTICAL};

    /**
     * @return a copy of all axis values
     */
    public static int[] all() {
      // A copy is returned so callers cannot change the shared array.
      return VALUES.clone();
    }

    /**
     * Returns the other axis mode, not the mode at a position: HORIZONTAL (1) gives VERTICAL (2),
     * VERTICAL gives HORIZONTAL, and any other value gives 0, which matches neither mode, so
     * refreshLabels and the outline switch in updateLabels then do nothing.
     */
    public static int fromIndex(final int index) {
      switch (index) {
        case HORIZONTAL:
          return VERTICAL;
        case VERTICAL:
          return HORIZONTAL;
        default:
          return 0;
      }
    }

    protected LabelAxis() {

    }

  }

}
