/*
 * Runs the 3D engine headless through EngineHarness. Each test starts a SceneListener in a render
 * mode, loads models by id and enqueues commands on CommandFactory.instance. It then advances
 * frames with step, feeds taps or raw touch events, and reads either scene state or values
 * published through the Commands signals. Enqueued commands and input only take effect once step
 * has run frames, so every assertion follows a step. Each test keeps its listener in the field so
 * that stop() can shut the engine down after the test, even when an assertion fails. Callbacks
 * write into one-element arrays because lambdas can only capture effectively final locals.
 */
package com.talrerel.osmose.visualization.gdxengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.LongArray;
import com.talrerel.c.a.slots.AnchorGroup;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;
import com.talrerel.osmose.visualization.gdxengine.body.UnreferencedObjectException;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraAnimator;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.command.Commands;
import com.talrerel.osmose.visualization.gdxengine.commands.EditorGetMaskCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.EditorLoadCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.EditorRedoCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.EditorUndoCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.MultiFurnitureCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.PostFilterCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.SceneLoadCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.ScreenshotCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.SetZoomCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.SwitchModeCommand;
import com.talrerel.osmose.visualization.gdxengine.editor.EditorInput;
import com.talrerel.osmose.visualization.gdxengine.editor.ShapeEditor;
import com.talrerel.osmose.visualization.gdxengine.editor.shapeeditor.FilledTool;
import com.talrerel.osmose.visualization.gdxengine.helpers.LabelContent;
import com.talrerel.osmose.visualization.gdxengine.helpers.ScreenshotRenderer;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.overlay.MeasureLabel;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeEditorCallback.EditAction;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.Box3D;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.ModelAsset;
import com.talrerel.osmose.visualization.gdxengine.render.renderable.SceneRenderable;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The engine's jobs, through SceneListener and the command queue, on libGDX's headless backend. */
public class VisualizationEngineTest {
    private static final RenderMode VIEWER = RenderMode.RENDER_MODE_VIEWER;
    private SceneListener listener;

    @After
    public void stop() {
        // The listener is still null when a test fails before EngineHarness.start returns.
        if (listener != null) EngineHarness.stop(listener);
    }

    /**
     * Projects a world point onto the screen for touch input. The camera's y counts up from the
     * bottom, while libGDX touch coordinates count down from the top, so y is flipped against the
     * screen height. For example, with a height of 480 a projected y of 100 becomes a touch y of
     * 380.
     */
    private static Vector3 screenPoint(SceneListener listener, Vector3 world) {
        Vector3 p = listener.engine.context.perspectiveCamera.project(world.cpy());
        return p.set(p.x, Gdx.graphics.getHeight() - p.y, 0);
    }

    @Test
    public void loadsAModelAndPlacesItOnTheFloor() throws Exception {
        listener = EngineHarness.start(VIEWER, 1);
        FurnitureNode chair = EngineHarness.load(listener, 7);

        assertNotNull(chair);
        assertEquals(1, listener.engine.scene.items.size);
        OrientedBox box = chair.getMinBounds();
        // The centre minus half the height gives the bottom of the box, which must rest at y 0.
        assertEquals(0f, box.getCenterY() - box.getDimensionY() / 2, 0.01f);
    }

    @Test
    public void picksAndSelectsTheTappedModel() throws Exception {
        listener = EngineHarness.start(VIEWER, 1);
        FurnitureNode chair = EngineHarness.load(listener, 7);
        // Multi-furniture mode is enabled before tapping, and two frames let the command apply.
        MultiFurnitureCommand multi = new MultiFurnitureCommand(CommandFactory.instance.context);
        multi.enabled = true;
        CommandFactory.instance.enqueue(multi);
        EngineHarness.step(listener, 2);

        // A point taken from the chair's bounds is projected and tapped, so the tap lands on the
        // chair.
        Vector3 p = screenPoint(listener, chair.getMinBounds().updateSimplex(new Vector3()));
        EngineHarness.tap((int) p.x, (int) p.y);
        EngineHarness.step(listener, 1);

        LongArray[] picked = new LongArray[1];
        // picked[0] is read straight after subscribing, so the signal is expected to deliver the
        // current picked ids at once.
        Commands.getPickedIds().subscribe(ids -> picked[0] = ids);
        assertArrayEquals(new long[] {7}, picked[0].toArray());
    }

    @Test
    public void movesAndRotatesTheSelectionWithSnapping() throws Exception {
        listener = EngineHarness.start(VIEWER, 1);
        FurnitureNode chair = EngineHarness.load(listener, 7);
        MultiFurnitureCommand multi = new MultiFurnitureCommand(CommandFactory.instance.context);
        multi.enabled = true;
        CommandFactory.instance.enqueue(multi);
        EngineHarness.step(listener, 2);
        Vector3 p = screenPoint(listener, chair.getMinBounds().updateSimplex(new Vector3()));
        int x = (int) p.x, y = (int) p.y;
        EngineHarness.tap(x, y);
        // The following gestures go straight to the engine's input processor, as raw touch events
        // with pointer ids.
        InputProcessor input = Gdx.input.getInputProcessor();

        // one finger drags the selection along the floor
        input.touchDown(x, y, 0, 0);
        // A 60-pixel drag is expected to move the chair more than 50 units while keeping it on the
        // floor.
        input.touchDragged(x + 60, y, 0);
        input.touchUp(x + 60, y, 0, 0);
        assertTrue(chair.position.len() > 50);
        assertEquals(0f, chair.position.y, 0.01f);

        // two fingers turn it by about 91 degrees: it snaps to the right angle
        input.touchDown(x, y, 0, 0);
        input.touchDown(x + 100, y, 1, 0);
        // The second finger moves around the first on a circle of radius 100 to 45.5 degrees. cos
        // is about 0.701 and sin about 0.713, which truncate to offsets of 70 and 71. y is
        // subtracted because screen y grows downward.
        double a = Math.toRadians(45.5);
        input.touchDragged(x + (int) (100 * Math.cos(a)), y - (int) (100 * Math.sin(a)), 1);
        input.touchUp(x, y, 1, 0);
        input.touchUp(x, y, 0, 0);
        EngineHarness.step(listener, 1);
        // The rotation must come out at exactly 90 degrees after snapping, not at the raw gesture
        // angle.
        assertEquals(90f, chair.rotation.getAngleAround(Vector3.Y), 0.01f);
        assertEquals(0f, chair.position.y, 0.01f);
    }

    @Test
    public void measuresTheSelectedModelsDimensionLabels() throws Exception {
        listener = EngineHarness.start(VIEWER, 1);
        FurnitureNode chair = EngineHarness.load(listener, 7);
        // The error callback throws, so a failed selection fails the test instead of passing
        // silently.
        Commands.enqueueSelect(e -> { throw new AssertionError(e); }, 7, true);
        EngineHarness.step(listener, 2);

        assertSame(chair, listener.engine.scene.session.item);
        // The session is expected to hold the chair's 400 x 600 x 300 dimensions.
        assertTrue(listener.engine.scene.session.size.epsilonEquals(400, 600, 300, 0.01f));
    }

    @Test
    public void showsTheMoveHintAtThePressedButton() throws Exception {
        listener = EngineHarness.start(VIEWER, 1);
        MeasureLabel hint = listener.engine.interactionState.overlayView.measureLabel;
        // The hint is raised from the point (100, 100).
        hint.setText("+5 mm");
        hint.showAt(100, 100);
        EngineHarness.step(listener, 2);

        // the hint's line stays by the point it rose from, not centred on the whole screen
        assertTrue(hint.getY() + hint.getHeight() < 200);
    }

    @Test
    public void leavesAModelWithoutColourUnblackenedByTheShaderHighlight() throws Exception {
        listener = EngineHarness.start(VIEWER, 1);
        // Removing the diffuse entry from the model text leaves the chair with no colour attribute
        // at all.
        EngineHarness.load(listener, 7, EngineHarness.MODEL.replace(",diffuse:[1,0.5,0.25]", ""));
        CommandFactory.instance.enqueue(new PostFilterCommand(CommandFactory.instance.context));
        EngineHarness.step(listener, 2);

        SceneRenderable chair = null;
        // The last ModelAsset among the renderables is taken as the chair.
        for (SceneRenderable r : SceneRenderer.getInstance().renderables) if (r instanceof ModelAsset) chair = r;
        // After the post filter, the material must still have no diffuse attribute.
        assertNull(chair.getModelInstance().materials.get(0).get(ColorAttribute.Diffuse));
    }

    @Test
    public void givesABoxMeshItsTangentsAndBinormals() {
        listener = EngineHarness.start(VIEWER, 1);
        // refresh builds the mesh for a 2 x 1 x 1 box.
        Box3D box = new Box3D(new Vector3(2, 1, 1), new Material());
        box.refresh();

        // The first face runs along +X, facing -Z: tangent +X, binormal -Y.
        Mesh mesh = box.getModelInstance().model.meshes.first();
        // getVertexSize and the attribute offsets are both in bytes, so dividing by 4 turns them
        // into float indices. The binormal offset + 1 picks that vector's Y component.
        float[] vertex = new float[mesh.getVertexSize() / 4];
        mesh.getVertices(0, vertex.length, vertex);
        assertEquals(1f, vertex[mesh.getVertexAttribute(VertexAttributes.Usage.Tangent).offset / 4], 1e-6f);
        assertEquals(-1f, vertex[mesh.getVertexAttribute(VertexAttributes.Usage.BiNormal).offset / 4 + 1], 1e-6f);
    }

    @Test
    public void editsAShapeWithUndoAndRedo() throws Exception {
        listener = EngineHarness.start(VIEWER, 1);
        // Editor mode and a blank 64 x 64 mask are queued together, and both apply over the two
        // steps below.
        SwitchModeCommand mode = new SwitchModeCommand(CommandFactory.instance.context);
        mode.mode = RenderMode.RENDER_MODE_EDITOR;
        CommandFactory.instance.enqueue(mode);
        EditorLoadCommand load = new EditorLoadCommand(CommandFactory.instance.context);
        load.maskImage = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
        CommandFactory.instance.enqueue(load);
        EngineHarness.step(listener, 2);
        EditAction[][] actions = new EditAction[1][];
        // The state array signal publishes the edit actions available at each moment.
        Commands.getStateArraySignal().subscribe(a -> actions[0] = a);

        // three taps make a triangle, which can be validated
        EngineHarness.tap(200, 150);
        EngineHarness.tap(400, 150);
        EngineHarness.tap(300, 300);
        EngineHarness.step(listener, 1);
        assertEquals(Arrays.asList(EditAction.UNDO, EditAction.CLEAR_ALL, EditAction.VALIDATE), Arrays.asList(actions[0]));

        CommandFactory.instance.enqueue(new EditorUndoCommand(CommandFactory.instance.context));
        EngineHarness.step(listener, 1);
        // After undo, REDO becomes available and VALIDATE is gone. Redo restores the earlier set.
        assertEquals(Arrays.asList(EditAction.UNDO, EditAction.REDO, EditAction.CLEAR_ALL), Arrays.asList(actions[0]));

        CommandFactory.instance.enqueue(new EditorRedoCommand(CommandFactory.instance.context));
        EngineHarness.step(listener, 1);
        assertEquals(Arrays.asList(EditAction.UNDO, EditAction.CLEAR_ALL, EditAction.VALIDATE), Arrays.asList(actions[0]));
    }

    @Test
    public void takesAScreenshotAsAPixmap() throws Exception {
        listener = EngineHarness.start(VIEWER, 1);
        EngineHarness.load(listener, 7);
        Pixmap[] shot = new Pixmap[1];
        Commands.getPixmapSignal().subscribe(pixmap -> shot[0] = pixmap);
        SceneLoadCommand scene = new SceneLoadCommand(CommandFactory.instance.context);
        scene.target = ScreenshotRenderer.ScreenshotState.PROJECT_SCREENSHOT;
        scene.source = new LabelContent();
        // Infinite camera limits are passed as the scene stage for the project screenshot.
        scene.stage = new CameraAnimator.CameraLimits(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
            Float.POSITIVE_INFINITY);
        CommandFactory.instance.enqueue(scene);
        EngineHarness.step(listener, 1);
        ScreenshotCommand screenshot = new ScreenshotCommand(CommandFactory.instance.context);
        // With a delay of 1, three frames are stepped before the pixmap is expected. The capture
        // must be 640 x 480, and the view manager must be back to DEACTIVATED afterwards.
        screenshot.delay = 1;
        CommandFactory.instance.enqueue(screenshot);
        EngineHarness.step(listener, 3);

        assertNotNull(shot[0]);
        assertEquals(640, shot[0].getWidth());
        assertEquals(480, shot[0].getHeight());
        assertSame(ScreenshotRenderer.ScreenshotState.DEACTIVATED, listener.engine.viewManager.state);
    }

    @Test
    public void zoomsAndResetsTheCamera() throws Exception {
        listener = EngineHarness.start(VIEWER, 1);
        EngineHarness.load(listener, 7);
        SetZoomCommand zoom = new SetZoomCommand(CommandFactory.instance.context);
        // A zoom of 5 enables zooming. The camera-to-target distance is measured after the command
        // applies.
        zoom.zoom = 5;
        CommandFactory.instance.enqueue(zoom);
        EngineHarness.step(listener, 2);
        Vector3 camera = listener.engine.context.perspectiveCamera.position;
        Vector3 target = listener.engine.renderLayer.target;
        float distance = camera.dst(target);

        // scrolling with zoom enabled backs the camera away from its target
        Gdx.input.getInputProcessor().scrolled(0, 3);
        EngineHarness.step(listener, 2);
        assertTrue(camera.dst(target) > distance + 100);

        // the reset brings it back to the place framing the scene
        CommandFactory.instance.createSync();
        EngineHarness.step(listener, 90);
        assertEquals(0f, camera.dst(listener.engine.renderLayer.position), 1f);
    }

    @Test
    public void unloadsAModelAndReportsAnUnknownOne() throws Exception {
        listener = EngineHarness.start(VIEWER, 1);
        EngineHarness.load(listener, 7);
        Throwable[] error = new Throwable[1];
        // Reloading id 7 with a null file is expected to remove the loaded model. Unknown id 99
        // reports UnreferencedObjectException. Both calls write to the same slot, and the
        // assertion checks what it holds after the step.
        Commands.loadSceneFile(null, 7, -1, false, () -> {}, e -> error[0] = e);
        Commands.loadSceneFile(null, 99, -1, false, () -> {}, e -> error[0] = e);
        EngineHarness.step(listener, 1);

        assertEquals(0, listener.engine.scene.items.size);
        assertTrue(error[0] instanceof UnreferencedObjectException);
    }

    @Test
    public void reportsNoRoomForAnAccessoryThatFitsNoPlaceOnTheChair() throws Exception {
        listener = EngineHarness.start(VIEWER, 1);
        FurnitureNode chair = EngineHarness.load(listener, 7);
        // The chair offers a single female slot at "seat", while the lamp asks for "wall", so no
        // place fits.
        chair.setSlotConfig(new Json().fromJson(AnchorGroup.class, "{females:[{location:{values:[seat]}}]}"));
        Throwable error = loadLampOnTheChair("{anchor:{male:{location:[wall]}}}");

        assertTrue(String.valueOf(error), error instanceof AccessoryNoRoomException);
    }

    @Test
    public void boundsAnAccessoryOfAMovedModelWhereItIsDrawn() throws Exception {
        listener = EngineHarness.start(VIEWER, 1);
        FurnitureNode chair = EngineHarness.load(listener, 7);
        // The chair is moved 1000 units along X before the lamp is attached.
        chair.translate(new Vector3(1000, 0, 0), true);
        chair.setSlotConfig(new Json().fromJson(AnchorGroup.class,
            "{females:[{location:{values:[seat]},position:{y:600},rotation:{}}]}"));
        Throwable error = loadLampOnTheChair("{anchor:{male:{location:[seat]}}}");

        // the lamp on the moved chair is bounded around its 400 x 600 x 300 box as it is drawn
        assertNull(error);
        FurnitureNode placed = (FurnitureNode) chair.children.peek();
        // (200, 300, 150) is half of the 400 x 600 x 300 box, carried through the placed node's
        // transform. It must match the point taken from that node's bounds.
        Vector3 drawn = new Vector3(200, 300, 150).mul(placed.getTransform());
        assertTrue(drawn.epsilonEquals(placed.getMinBounds().updateSimplex(new Vector3()), 0.01f));
    }

    /** Loads a lamp with the given slots onto the chair (model 7) as an accessory; returns the load's error, if any. */
    private Throwable loadLampOnTheChair(String slotsJson) throws Exception {
        // Writes the model text and the slots JSON into a temporary directory, so the lamp loads
        // from real files.
        File dir = Files.createTempDirectory("lamp").toFile();
        File lamp = new File(dir, "lamp.g3dj"), slots = new File(dir, "lamp.json");
        Files.write(lamp.toPath(), EngineHarness.MODEL.getBytes("UTF-8"));
        Files.write(slots.toPath(), slotsJson.getBytes("UTF-8"));
        Model3D<File> model = new Model3D<>(lamp, slots, Model3D.Type.accessory, "lamp");
        model.lastTime = 7;
        Throwable[] error = new Throwable[1];
        Commands.loadModels(Collections.singletonList(model), false, () -> {}, e -> error[0] = e);
        EngineHarness.step(listener, 1);
        return error[0];
    }

    @Test
    public void arrowMovesEveryWallModelOfTheSelectionTheSameWay() throws Exception {
        listener = EngineHarness.start(VIEWER, 1);
        FurnitureNode first = EngineHarness.load(listener, 7), second = EngineHarness.load(listener, 8);
        for (FurnitureNode shelf : new FurnitureNode[] {first, second}) {
            shelf.orientation = Model3D.Orientation.wall;
            // Both shelves get wall orientation and are added to the selection group.
            listener.engine.scene.group.addModel(shelf);
        }
        Vector3 firstStart = first.position.cpy(), secondStart = second.position.cpy();

        // one step of the right arrow, with the camera on the +Z side as it starts
        Vector2 right = new Vector2(5, 0);
        listener.engine.trackingEngine.floorTool.moveSelection(right, true);
        // The move must leave the caller's vector unchanged, while both shelves shift by the same
        // +5 along X.
        assertEquals(new Vector2(5, 0), right);
        assertEquals(new Vector3(5, 0, 0), first.position.cpy().sub(firstStart));
        assertEquals(new Vector3(5, 0, 0), second.position.cpy().sub(secondStart));
    }

    @Test
    public void drawsTheModelsWithTheDefaultBatchOnceAssetsAreInitialized() throws Exception {
        // This is a static flag, so it is reset in finally to keep other tests from seeing it set.
        AssetDisposer.initialized = true;
        try {
            listener = EngineHarness.start(VIEWER, 1);
            assertNotNull(EngineHarness.load(listener, 7));
            EngineHarness.step(listener, 2);
        } finally {
            AssetDisposer.initialized = false;
        }
    }

    @Test
    public void replacesAndDisposesEditorImagesReadFromAFileOrFromAPixmapTheyRelease() throws Exception {
        listener = EngineHarness.start(VIEWER, 1);
        FileHandle png = new FileHandle(File.createTempFile("photo", ".png"));
        PixmapIO.writePNG(png, new Pixmap(8, 8, Pixmap.Format.RGBA8888));
        Pixmap released = new Pixmap(8, 8, Pixmap.Format.RGBA8888);
        Pixmap photo = new Pixmap(8, 8, Pixmap.Format.RGBA8888);
        // The instance initializer runs create, sets three textures in turn (each replacing the
        // one before) and then disposes the stage. The overrides supply the editor mode, an empty
        // overlay and a FilledTool editor.
        new EditorInput(new InputMultiplexer(), new RenderModeManager(RenderMode.RENDER_MODE_EDITOR)) {
            {
                create();
                stage.setTexture(new Texture(png));
                // The last PixmapTextureData argument is disposePixmap. This texture therefore
                // owns the released pixmap and frees it with itself.
                stage.setTexture(new Texture(new PixmapTextureData(released, null, false, true)));
                // In libGDX a Texture built straight from a Pixmap does not own that pixmap. The
                // photo assertion therefore depends on the stage releasing it.
                stage.setTexture(new Texture(photo));
                disposeStage();
            }
            @Override protected RenderMode getMode() { return RenderMode.RENDER_MODE_EDITOR; }
            @Override protected void drawOverlay() {}
            @Override public ShapeEditor createEditor() { return new FilledTool(); }
        };

        // a pixmap handed to the editor is released with its texture
        assertTrue(photo.isDisposed());
    }
}
