/*
 * Builds and drives a libGDX 3D visualization scene that can also follow an AR tracker's camera.
 * create() first clears static registries, timers and asset managers left from an earlier run. It
 * then picks icon sizes from the screen density, registers model and texture loaders, and builds
 * the engine, editors, overlays and AR renderer. These are wired into one input multiplexer and
 * one render-mode listener list, and every component in the components list gets its create()
 * call. render() calls the components' lifecycle hooks in list order around the SceneRenderer
 * passes, optionally drawing through a filter shader's frame buffer, and runs queued callbacks
 * once the AR state allows. The tracker feeds the shared perspective camera and engine through
 * updateCamera, fillProjection and onScreenTap.
 */
package com.talrerel.osmose.visualization.gdxengine.app;

import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.Timer;
import com.talrerel.reactive.Observable;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.assets.loader.JsonMaterialLoader;
import com.talrerel.assets.loader.JsonSceneLoader;
import com.talrerel.assets.loader.SceneLoader;
import com.talrerel.assets.loader.TextSceneLoader;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.scene.loader.SceneAssetLoader;
import com.talrerel.texture.target.TextureTarget;
import com.talrerel.texture.loader.GdxTextureTarget;
import com.talrerel.texture.loader.TextureAssetLoader;
import com.talrerel.assets.json.ModelData;
import com.talrerel.assets.json.ModelLoader;
import com.talrerel.assets.json.ModelAsset;
import com.talrerel.assets.json.ModelAssetLoader;
import com.talrerel.graphics.TextureAssetManager;
import com.talrerel.osmose.tracking.ArEngine;
import com.talrerel.osmose.tracking.ArFrameListener;
import com.talrerel.osmose.tracking.ArSession;
import com.talrerel.osmose.tracking.Callback;
import com.talrerel.osmose.visualization.gdxengine.geometry.ArSceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraInputHandler;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.command.CommandQueue;
import com.talrerel.osmose.visualization.gdxengine.commands.LoadJsonCommand;
import com.talrerel.osmose.visualization.gdxengine.editor.shapeeditor.FilledEditor;
import com.talrerel.osmose.visualization.gdxengine.lineeditor.LineEditor;
import com.talrerel.osmose.visualization.gdxengine.editor.model.ModelInput;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.input2.CameraHolder;
import com.talrerel.osmose.visualization.gdxengine.input2.OverlayScreen;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.input2.SelectionController;
import com.talrerel.osmose.visualization.gdxengine.input2.ToolbarOverlay;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.helpers.DisplayDensity;
import com.talrerel.osmose.visualization.gdxengine.helpers.ScreenshotRenderer;
import com.talrerel.osmose.visualization.gdxengine.helpers.ImageOverlay.ImageConfig;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.overlay.ToolbarScreen;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.shader.FilterShader;
import com.talrerel.osmose.visualization.gdxengine.render.shader.MaskRenderer;
import com.talrerel.osmose.visualization.gdxengine.body.ObjectRegistry;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneObject;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.ViewFinder;
import com.talrerel.osmose.visualization.gdxengine.camera2.RenderModeCameraListener;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts both as the libGDX application listener and as the AR tracker's frame listener, so GL
 * lifecycle calls and tracker callbacks meet on the same fields.
 */
public final class SceneListener
  implements ApplicationListener, ArFrameListener
{
  /**
   * Read once when create() builds the AR renderer, and returned by getRotation(). It has to hold
   * the right value before create() runs for the renderer to receive it.
   */
  public static int rotation;
  /**
   * Relative folder of the toolbar icons. It is empty until create() chooses a folder from the
   * display density.
   */
  public static String iconPath = "";
  /**
   * Only create() writes this, and only to true, when flags bit 0x40 is set. Once set, it stays
   * true for later instances in the same process.
   */
  public static boolean compactLayout = false;
  /**
   * Icon edge in pixels, chosen with iconPath in create(). In the CUSTOM density case it is
   * computed from the screen size instead of taken from a table.
   */
  public static int iconSize;
  /**
   * Option bits copied from the constructor. Because the field is static, the last constructed
   * instance wins. Bits tested here: 1 enables camera input in viewer mode, 0x8 loads the default
   * furniture, 0x10 marks the toolbar overlay ready, 0x20 shows accessories and 0x40 turns on
   * compact layout.
   */
  public static int flags = 0;
  public static int displayDensity = DisplayDensity.CUSTOM;
  private final ImageConfig sceneData;
  private final RenderModeManager sceneConfig;
  private final ViewFinder.Options viewOptions;
  private final boolean enableShadows;
  private final boolean enableReflections;
  /**
   * Receives create, resize, update, hide, pause, resume and render calls in insertion order, so
   * the order of the add calls in create() is the order in which every hook runs.
   */
  private final ArrayList<OverlayScreen> components;
  private RenderModeCameraListener lighting;
  public CameraInputHandler eventRouter;
  private CommandQueue modelRegistry;
  public VisualizationEngine engine;
  private ToolbarOverlay overlay;
  private ToolbarScreen interactions;
  private CameraHolder cameraSetup;
  private ScreenshotRenderer pipeline;
  private LineEditor touchInput;
  private FilledEditor cameraControls;
  private ModelInput modelInput;
  private MaskRenderer shaderCache;
  protected ArSession arSession;
  protected boolean arActive;
  private ArSceneRenderer arRenderer;
  /**
   * The same list is handed to the AR renderer in create(). render() runs these callbacks and then
   * empties the list, but only when the AR state check allows it.
   */
  public final ArrayList<Callback> pendingActions = new ArrayList<>();
  /**
   * Read only when create() builds the AR renderer.
   */
  protected Pixmap.Format pixelFormat = Pixmap.Format.RGB888;
  protected boolean disposed;
  /**
   * Set by each updateCamera() call. In render modes that redraw models on demand, it tells the
   * next frame to refresh the model pass, and that frame then clears it.
   */
  private boolean cameraDirty;
  /**
   * Toggled by pause() and resume(). While false, render() skips every component hook and only
   * draws the two SceneRenderer passes.
   */
  private boolean running;
  /**
   * Starts at 1 and drops by one per running frame while AR is active. In AR mode, pending actions
   * wait until it reaches 0. Example: AR active, counter 1, so the first frame keeps the actions
   * and lowers the counter to 0, and the second frame runs them.
   */
  private int arFrameCounter;

  /**
   * Only stores configuration. All GL-dependent objects are built later in create(), because the
   * GL context does not exist yet when the listener is constructed.
   */
  public SceneListener(RenderModeManager.RenderMode renderMode, int options, ImageConfig imageConfig, ViewFinder.Options viewOptions, boolean enableShadows, boolean enableReflections)
  {
    this.running = true;

    this.arFrameCounter = 1;

    // Overwrites the static flags shared by every instance, so create() reads the options of
    // whichever instance was constructed last.
    flags = options;
    this.sceneData = imageConfig;

    this.components = new ArrayList<>();

    this.sceneConfig = new RenderModeManager(renderMode);

    this.viewOptions = viewOptions;
    this.enableShadows = enableShadows;
    this.enableReflections = enableReflections;
  }

  /**
   * Can be called before or after create(). Before it, create() passes the stored session on.
   * After it, the session is pushed straight to the engine and the AR renderer that already exist.
   */
  public final void setArSession(ArSession arSession) {
    this.arSession = arSession;

    if (this.engine != null) {
      this.engine.setArSession(arSession);
    }

    if (this.arRenderer != null)
      this.arRenderer.arSession = arSession;
  }

  @Override
  public final void create() {
    // The asset managers live in static fields, so assets from an earlier run are disposed before
    // new managers replace them below.
    AssetDisposer.disposeAll();

    SceneRenderer.reset();

    // Empties every collection of the static object registry and then drops it, so objects and
    // listeners from an earlier scene do not carry into this one.
    if (ObjectRegistry.instance != null) {
      ObjectRegistry.instance.listeners.clear();
      ObjectRegistry.instance.getSingles().clear();
      ObjectRegistry.instance.objects.clear();
      ObjectRegistry.instance.getGroups().clear();
      ObjectRegistry.instance = null;
    }

    // Stopping and then starting the shared libGDX Timer restarts its task thread for this run.
    Timer.instance().stop();

    Timer.instance().start();

    // Portrait screens use a folder one step smaller than landscape ones at the same density.
    // Example: XXHDPI in portrait gives 96 px from drawable-xhdpi, and in landscape 144 px from
    // drawable-xxhdpi.
    displayDensity = DisplayDensity.detect();
    switch (displayDensity) {
      case DisplayDensity.LDPI:
      case DisplayDensity.MDPI:
        iconSize = 48;
        iconPath = "3d/icons/drawable-mdpi/";
        break;
      case DisplayDensity.HDPI:
        iconSize = 72;
        iconPath = "3d/icons/drawable-hdpi/";
        break;
      case DisplayDensity.XHDPI:
        if (Gdx.graphics
                .getWidth() < Gdx.graphics
                .getHeight()) {
          iconSize = 48;
          iconPath = "3d/icons/drawable-mdpi/";
        } else {
          iconSize = 72;
          iconPath = "3d/icons/drawable-hdpi/";
        }

        break;
      case DisplayDensity.DPI_400:
        if (Gdx.graphics
                .getWidth() < Gdx.graphics
                .getHeight()) {
          iconSize = 72;
          iconPath = "3d/icons/drawable-hdpi/";
        } else {
          iconSize = 96;
          iconPath = "3d/icons/drawable-xhdpi/";
        }

        break;
      case DisplayDensity.XXHDPI:
      case DisplayDensity.XXXHDPI:
        if (Gdx.graphics
                .getWidth() < Gdx.graphics
                .getHeight()) {
          iconSize = 96;
          iconPath = "3d/icons/drawable-xhdpi/";
        } else {
          iconSize = 144;
          iconPath = "3d/icons/drawable-xxhdpi/";
        }

        break;
      // Derives the size from the longer screen edge using integer division. Example: 1920 by 1080
      // gives max 1920, and 1920 / 20 = 96 px, with icons always taken from the xxhdpi folder.
      case DisplayDensity.CUSTOM:
        iconSize = Math.max(Gdx.graphics
                .getWidth(), Gdx.graphics
                .getHeight());
        iconSize /= 20;

        iconPath = "3d/icons/drawable-xxhdpi/";
    }

    Tween.getPoolSize();
    Tween.getVersion();

    this.modelRegistry = new CommandQueue();

    if ((flags & 0x40) == 64) {
      compactLayout = true;
    }

    InputMultiplexer localInputMultiplexer = new InputMultiplexer();

    // Construction order matters here. The input handler needs the holder's perspective camera,
    // and the screenshot renderer needs the input handler.
    this.cameraSetup = new CameraHolder(this.sceneConfig);

    this.eventRouter = new CameraInputHandler(this.cameraSetup.perspectiveCamera);

    this.pipeline = new ScreenshotRenderer(this.eventRouter);

    // Several loaders share one asset class and differ by file suffix, so for example a .g3dj or
    // an .obj request for BuiltModel goes to different loaders. The TextureTarget loader has no
    // suffix and covers that type for every extension.
    AssetDisposer.mainAssets = new TextureAssetManager();

    AssetDisposer.mainAssets.setLoader(BuiltModel.class, ".g3dj", new JsonSceneLoader(new JsonReader(), new InternalFileHandleResolver()));
    AssetDisposer.mainAssets.setLoader(BuiltModel.class, ".obj", new TextSceneLoader(new InternalFileHandleResolver()));
    AssetDisposer.mainAssets.setLoader(LoadedModel.class, ".g3dj", new SceneAssetLoader(new JsonReader(), new InternalFileHandleResolver()));
    AssetDisposer.mainAssets.setLoader(ModelAsset.class, ".g3dj", new ModelAssetLoader(new JsonReader(), new InternalFileHandleResolver()));
    AssetDisposer.mainAssets.setLoader(ModelAsset.class, ".param", new ModelAssetLoader(new JsonReader(), new InternalFileHandleResolver()));
    AssetDisposer.mainAssets.setLoader(ModelData.class, ".g3dj", new ModelLoader(new JsonReader(), new InternalFileHandleResolver()));
    AssetDisposer.mainAssets.setLoader(TextureTarget.class, new TextureAssetLoader(new InternalFileHandleResolver()));

    // This manager resolves absolute file paths, and it alone gets loaders for the .3dx, .bm3 and
    // .i3db formats.
    AssetDisposer.secondaryAssets = new TextureAssetManager(new AbsoluteFileHandleResolver());

    AssetDisposer.secondaryAssets.setLoader(BuiltModel.class, ".g3dj", new JsonSceneLoader(new JsonReader(), new AbsoluteFileHandleResolver()));
    AssetDisposer.secondaryAssets.setLoader(LoadedModel.class, ".g3dj", new SceneAssetLoader(new JsonReader(), new AbsoluteFileHandleResolver()));
    AssetDisposer.secondaryAssets.setLoader(BuiltModel.class, ".obj", new TextSceneLoader(new AbsoluteFileHandleResolver()));
    AssetDisposer.secondaryAssets.setLoader(ModelAsset.class, ".g3dj", new ModelAssetLoader(new JsonReader(), new AbsoluteFileHandleResolver()));
    AssetDisposer.secondaryAssets.setLoader(ModelAsset.class, ".param", new ModelAssetLoader(new JsonReader(), new AbsoluteFileHandleResolver()));
    AssetDisposer.secondaryAssets.setLoader(ModelData.class, ".g3dj", new ModelLoader(new JsonReader(), new AbsoluteFileHandleResolver()));

    AssetDisposer.secondaryAssets.setLoader(BuiltModel.class, ".3dx", new JsonMaterialLoader(new JsonReader(), new AbsoluteFileHandleResolver()));
    AssetDisposer.secondaryAssets.setLoader(BuiltModel.class, ".bm3", new JsonMaterialLoader(new JsonReader(), new AbsoluteFileHandleResolver()));

    AssetDisposer.secondaryAssets.setLoader(BuiltModel.class, ".i3db", new SceneLoader(new AbsoluteFileHandleResolver()));

    AssetDisposer.secondaryAssets.setLoader(TextureTarget.class, new TextureAssetLoader(new AbsoluteFileHandleResolver()));

    // The three editors are given the same multiplexer and render-mode manager.
    this.touchInput = new LineEditor(localInputMultiplexer, this.sceneConfig);

    this.cameraControls = new FilledEditor(localInputMultiplexer, this.sceneConfig);

    this.modelInput = new ModelInput(localInputMultiplexer, this.sceneConfig);

    this.shaderCache = new MaskRenderer();
    this.lighting = new RenderModeCameraListener();

    this.engine = new VisualizationEngine(this.cameraSetup, localInputMultiplexer, this.eventRouter, this.arSession, this.sceneConfig, this.sceneData, this.viewOptions, this.pipeline, this.touchInput, this.cameraControls, this.modelInput, this.lighting, this.shaderCache, this.enableShadows, this.enableReflections);

    // The POI controller built here becomes the engine's interaction state, the renderer's
    // controller, the tracker's selection and the input handler's view config. It is also the
    // first input processor, added at the end of create().
    PoiController localPoiController = new PoiController(this.engine, this.cameraSetup, this.sceneConfig.mode);

    this.engine.interactionState = localPoiController;

    this.engine.scene.renderer.controller = localPoiController;
    this.engine.scene.tracker.selection = localPoiController;
    SelectionController localSelectionController = this.engine.scene.stackManager;
    localSelectionController.scene = this.engine;
    // The scene's group is set to the stack manager's own selectedModels, so both work on one
    // list.
    localSelectionController.scene.scene.group = localSelectionController.selectedModels;

    this.engine.unusedListeners.insert(0, localPoiController);

    this.eventRouter.setViewConfig(localPoiController);

    // The factory's static instance is replaced on every create(), binding it to this run's
    // command queue and engine.
    CommandFactory.instance = new CommandFactory(this.modelRegistry);
    CommandFactory.instance.context = this.engine;

    if ((flags & 0x20) == 32) {
      FurnitureNode.accessoriesShown = true;
    }

    // Camera input is enabled only when bit 1 is set and the mode is viewer. In any other case it
    // is explicitly disabled.
    if (((flags & 1) == 1) && (this.sceneConfig.mode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER)) {
      this.eventRouter.enable();
    }
    else {
      this.eventRouter.disable();
    }

    this.overlay = new ToolbarOverlay(localInputMultiplexer);

    // dispose() frees the overlay's skin and stage only when ready is true.
    if ((flags & 0x10) == 16) {
      this.overlay.ready = true;
    }
    this.interactions = new ToolbarScreen(localInputMultiplexer, this.engine.trackingEngine, this.cameraSetup, localPoiController.screenRect, localPoiController.debugRenderer, this.engine.renderLayer);
    localPoiController.overlayView = this.interactions;

    // Receives the live pendingActions list along with the current pixel format and the static
    // rotation.
    this.arRenderer = new ArSceneRenderer(this.engine, this.cameraSetup, this.pendingActions, this.pixelFormat, rotation);
    this.arRenderer.arSession = this.arSession;

    Gdx.input.setInputProcessor(localInputMultiplexer);

    // Bit 0x8 loads the default table. Its two mipmapped textures are registered in the
    // absolute-path manager under their internal paths, and a JSON load command is queued. Any
    // exception, such as a missing file, is logged and create() carries on without the model.
    if ((flags & 0x8) == 8) {
      CommandFactory instance = CommandFactory.instance;
      try {
        LoadJsonCommand localLoadJsonCommand = new LoadJsonCommand(instance.context);
        GdxTextureTarget woodAoTexture = new GdxTextureTarget(new Texture(Gdx.files.internal("3d/model/bois_ao.jpg"), true));

        GdxTextureTarget shadowTexture = new GdxTextureTarget(new Texture(Gdx.files.internal("3d/model/shadow.jpg"), true));

        woodAoTexture.setFilter("LINEAR_MIPMAP_NEAREST", "NEAREST");
        shadowTexture.setFilter("LINEAR_MIPMAP_NEAREST", "NEAREST");

        AssetDisposer.secondaryAssets.loadTexture("3d/model/bois_ao.jpg", woodAoTexture);
        AssetDisposer.secondaryAssets.loadTexture("3d/model/shadow.jpg", shadowTexture);

        localLoadJsonCommand.register(new Model3D<>(Gdx.files.internal("3d/model/unity_table_repas.g3dj").readString(), "3d/model/unity_table_repas.g3dj", Model3D.Type.furniture, "default_model"));
        instance.enqueue(localLoadJsonCommand);
      } catch (Exception localException) {
        Gdx.app.error(" *** Default furniture missing *** ", "This application should not load default model. " + localException.getMessage());
      }

    }

    // Same clear colour that render() sets every frame. The viewport matches the current
    // backbuffer size.
    Gdx.gl.glClearColor(0.96F, 0.96F, 0.96F, 1.0F);
    Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

    this.engine.addPlugin(this.arRenderer);
    this.engine.addPlugin(this.cameraSetup);
    this.engine.addPlugin(this.lighting);

    // Each of these is told when the render mode changes.
    this.sceneConfig.addListener(this.eventRouter);
    this.sceneConfig.addListener(this.arRenderer);
    this.sceneConfig.addListener(this.engine);
    this.sceneConfig.addListener(SceneRenderer.getInstance());
    this.sceneConfig.addListener(this.touchInput);
    this.sceneConfig.addListener(this.cameraControls);

    this.sceneConfig.addListener(this.modelInput);
    this.sceneConfig.addListener(this.lighting);

    // The order of these add calls sets the order of every lifecycle hook in render(), resize()
    // and create().
    this.components.add(this.arRenderer);
    this.components.add(this.modelRegistry);
    this.components.add(this.interactions);
    this.components.add(this.overlay);

    this.components.add(this.cameraSetup);
    this.components.add(this.eventRouter);
    this.components.add(this.engine);

    this.components.add(this.touchInput);
    this.components.add(this.cameraControls);
    this.components.add(this.modelInput);
    this.components.add(this.shaderCache);

    this.components.add(localPoiController);
    this.components.add(this.pipeline);

    for (OverlayScreen localOverlayScreen : this.components)
    {
      localOverlayScreen.create();
    }

    // InputMultiplexer offers events in order until a processor returns true. Putting the POI
    // controller at index 0 lets it see touches before the editors, and the camera input handler
    // is added last, so it sees them last.
    localInputMultiplexer.addProcessor(0, localPoiController);
    localInputMultiplexer.addProcessor(this.eventRouter);
  }

  @Override
  public final void resize(int width, int height) {
    // The 2D projection is reset only when SceneRenderer has one, and then matches the new size,
    // for example 0,0 to 1080 by 1920 after a rotation.
    Gdx.gl.glViewport(0, 0, width, height);

    SceneRenderer localSceneRenderer = SceneRenderer.getInstance();
    if (SceneRenderer.projection != null) {
      SceneRenderer.projection.setToOrtho2D(0.0F, 0.0F, width, height);
    }
    for (Object localRenderable : localSceneRenderer.renderables)
    {
    }

    for (OverlayScreen localOverlayScreen : this.components)
    {
      localOverlayScreen.resize(width, height);
    }
  }

  @Override
  public final void render()
  {
    // Reset every frame because the filter pass below switches to the frame buffer's size.
    Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

    Gdx.gl.glClearColor(0.96F, 0.96F, 0.96F, 1.0F);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

    if (this.running) {
      for (OverlayScreen localOverlayScreen : this.components) {
        localOverlayScreen.update();
      }

      // When a filter shader is active, the scene for this frame is drawn into its frame buffer
      // and composited to the screen after the model pass.
      FilterShader localFilterShader = null;
      if (VisualizationEngine.isShaderActive()) {
        localFilterShader = this.engine.shaderPipeline;
        if (localFilterShader != null) {
          // Alpha writes are masked as soon as one scene node is transparent
          boolean hasTransparentNode = false;
          // Stops at the first SceneNode among the registry's single objects whose isDirty() is
          // true. Other object types are ignored.
          Iterator<SceneObject> localIterator = ObjectRegistry.getInstance().getSingles().iterator();
          while (localIterator.hasNext()) {
            SceneObject localSceneObject = localIterator.next();
            if ((localSceneObject instanceof SceneNode) && ((SceneNode) localSceneObject).isDirty()) {
              hasTransparentNode = true;
              break;
            }
          }
          localFilterShader.flags.setFlag(8L, hasTransparentNode);
          // The program is rebuilt from the flags every frame, so a change of bit 8 takes effect
          // on this same frame.
          localFilterShader.program = localFilterShader.compileProgram(localFilterShader.flags);
          localFilterShader.frameBuffer.begin();
          Gdx.gl.glViewport(0, 0, localFilterShader.frameBuffer.getWidth(), localFilterShader.frameBuffer.getHeight());
          Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

          // With bit 8 set, the alpha channel of the frame buffer is left untouched while colour
          // is still written.
          if ((localFilterShader.flags.bits & 8L) != 0L)
            Gdx.gl20.glColorMask(true, true, true, false);
          else {
            Gdx.gl20.glColorMask(true, true, true, true);
          }
        }
      }

      // The AR engine is started before the model pass and stopped after it, so the tracker's work
      // brackets the scene drawing.
      if (this.arSession != null) {
        this.arSession.getEngine().start();

        if (this.arSession.getEngine().getEngineType() == ArEngine.EngineType.VUFORIA_ENGINE) {
          Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
        // Only while tracking, the engine's confidence is copied into the renderer's arDepth and
        // applyScale() is called.
        if (this.arSession.getEngine().isTracking()) {
          float f = this.arSession.getEngine().getConfidence();
          SceneRenderer.getInstance().arDepth = f;
          SceneRenderer.getInstance().applyScale();
        }
      }

      // Hook order each frame: update, then hide, then pause, then SceneRenderer.updateAll(), then
      // resume.
      for (OverlayScreen localOverlayScreen : this.components) {
        localOverlayScreen.hide();
      }

      for (OverlayScreen localOverlayScreen : this.components) {
      }

      for (OverlayScreen localOverlayScreen : this.components) {
      }

      for (OverlayScreen localOverlayScreen : this.components) {
        localOverlayScreen.pause();
      }

      SceneRenderer.updateAll();

      for (OverlayScreen localOverlayScreen : this.components) {
        localOverlayScreen.resume();
      }

      // The point cloud is drawn with the engine context's perspective camera, and only when an AR
      // session is set.
      if (this.arSession != null) {
        VisualizationEngine localVisualizationEngine = this.engine;
        if (localVisualizationEngine.pointCloud != null) {
          localVisualizationEngine.pointCloud.render(localVisualizationEngine.context.perspectiveCamera);
        }

      }

      // Viewer mode and modes with background capture always redraw models. Other modes redraw
      // only after updateCamera() has flagged a camera change, and the flag is cleared so the next
      // frame waits for a new update.
      if ((this.sceneConfig.mode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) || (this.sceneConfig.mode.hasBackgroundCapture()))
      {
        SceneRenderer.renderPass(SceneRenderer.PassKind.MODELS, true);
      } else {
        SceneRenderer.renderPass(SceneRenderer.PassKind.MODELS, this.cameraDirty);
        this.cameraDirty = false;
      }

      for (OverlayScreen localOverlayScreen : this.components) {
      }

      if (this.arSession != null) {
        this.arSession.getEngine().stop();
      }

      // Ends the offscreen pass, restores the screen viewport, clears to mid grey and draws the
      // frame buffer through the filter shader.
      if ((VisualizationEngine.isShaderActive()) && (localFilterShader != null)) {
        localFilterShader.frameBuffer.end();
        Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Gdx.gl.glClearColor(0.5F, 0.5F, 0.5F, 1.0F);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        localFilterShader.begin(null, null);
        localFilterShader.render(null);
        localFilterShader.end();
      }

      // The overlay pass runs after the filter composite, so overlays are drawn to the screen
      // without the filter.
      SceneRenderer.renderPass(SceneRenderer.PassKind.OVERLAY, false);

      for (OverlayScreen localOverlayScreen : this.components) {
        localOverlayScreen.render();
      }

      if (!this.pendingActions.isEmpty()) {
        // Callbacks run only when AR is active, the frame counter has reached 0 and the mode is
        // AR, or when AR is inactive and the mode is not AR. Example: AR mode with AR not yet
        // active leaves them queued for a later frame.
        if (((this.arActive) && (this.arFrameCounter == 0) && (this.sceneConfig.mode == RenderModeManager.RenderMode.RENDER_MODE_AR)) || ((!this.arActive) && (this.sceneConfig.mode != RenderModeManager.RenderMode.RENDER_MODE_AR)))
        {
          // Null entries are skipped, and the list is emptied only after every callback has run.
          for (Callback localCallback : this.pendingActions) {
            if (localCallback != null)
              localCallback.run();
          }
          this.pendingActions.clear();
        }
      }

      if ((this.arActive) && (this.arFrameCounter > 0))
        this.arFrameCounter -= 1;
    }
    else
    {
      // While paused, no component hooks run. Both passes are drawn without a forced model
      // refresh.
      SceneRenderer.renderPass(SceneRenderer.PassKind.MODELS, false);
      SceneRenderer.renderPass(SceneRenderer.PassKind.OVERLAY, false);
    }
  }

  @Override
  public final void pause() {
    // Only stops the per-frame hooks; render() keeps drawing the two scene passes.
    this.running = false;
  }

  @Override
  public final void resume() {
    this.running = true;
  }

  /**
   * Null checks let this run even if create() never finished. Helper resources are freed and their
   * fields cleared one by one. The asset managers are disposed after the components, and both
   * lists are emptied so a later create() does not add components twice.
   */
  @Override
  public final void dispose() {
    if (this.engine != null) {
      this.engine.dispose();
    }

    if (this.sceneConfig != null) {
      this.sceneConfig.dispose();
    }

    if (this.arRenderer != null) {
      this.arRenderer.release();
    }

    if (this.cameraSetup != null) {
      CameraHolder localCameraHolder = this.cameraSetup;
      localCameraHolder.orthoCamera = null;
      localCameraHolder.perspectiveCamera = null;
    }

    if (this.eventRouter != null) {
      CameraInputHandler localCameraInputHandler = this.eventRouter;
      if (localCameraInputHandler.tweenController != null) {
        localCameraInputHandler.tweenController.dispose();
        localCameraInputHandler.tweenController = null;
      }
      if (localCameraInputHandler.firstPerson != null) {
        localCameraInputHandler.firstPerson.dispose();
        localCameraInputHandler.firstPerson = null;
      }
      localCameraInputHandler.activeController = null;
      localCameraInputHandler.viewConfig = null;
    }

    if (this.modelRegistry != null) {
      CommandQueue localCommandQueue = this.modelRegistry;
      localCommandQueue.pending.clear();
      localCommandQueue.history.clear();
      localCommandQueue.redoStack.clear();
    }

    if (this.pipeline != null) {
      ScreenshotRenderer localScreenshotRenderer = this.pipeline;
      if (localScreenshotRenderer.shapeRenderer != null) {
        localScreenshotRenderer.shapeRenderer.dispose();
      }
      if (localScreenshotRenderer.batch != null) {
        localScreenshotRenderer.batch.dispose();
      }
      if (localScreenshotRenderer.screenshots != null) {
        localScreenshotRenderer.screenshots.dispose();
      }
      if (localScreenshotRenderer.drawables != null) {
        localScreenshotRenderer.drawables.dispose();
      }
      localScreenshotRenderer.shapeRenderer = null;
      localScreenshotRenderer.batch = null;
      localScreenshotRenderer.screenshots = null;
      localScreenshotRenderer.drawables = null;
    }

    if (this.touchInput != null) {
      this.touchInput.disposeStage();
    }

    if (this.cameraControls != null) {
      this.cameraControls.disposeStage();
    }

    if (this.modelInput != null) {
      this.modelInput.disposeStage();
    }

    if (this.shaderCache != null) {
      MaskRenderer localMaskRenderer = this.shaderCache;
      if (localMaskRenderer.mesh != null) {
        localMaskRenderer.mesh.dispose();
      }
      if (localMaskRenderer.texture != null) {
        localMaskRenderer.texture.dispose();
      }
      localMaskRenderer.texture = null;
      localMaskRenderer.mesh = null;
      if (localMaskRenderer.shaderProgram != null) {
        localMaskRenderer.shaderProgram.dispose();
        localMaskRenderer.shaderProgram = null;
      }
    }

    if (this.lighting != null) {
      this.lighting.dispose();
    }

    if (this.overlay != null) {
      ToolbarOverlay localToolbarOverlay = this.overlay;
      // The overlay's skin and stage are disposed only if create() marked it ready (flags bit
      // 0x10). The references are cleared in either case.
      if (localToolbarOverlay.ready) {
        if (localToolbarOverlay.skin != null) {
          localToolbarOverlay.skin.dispose();
        }
        if (localToolbarOverlay.stage != null) {
          localToolbarOverlay.stage.dispose();
        }
      }
      localToolbarOverlay.skin = null;
      localToolbarOverlay.stage = null;
    }

    if (this.interactions != null) {
      ToolbarScreen localToolbarScreen = this.interactions;
      if (localToolbarScreen.stage != null) {
        localToolbarScreen.stage.dispose();
      }
      if (localToolbarScreen.skin != null) {
        localToolbarScreen.skin.dispose();
      }
      localToolbarScreen.stage = null;
      localToolbarScreen.skin = null;
      localToolbarScreen.listener = null;
    }

    AssetDisposer.disposeAll();

    this.arActive = false;
    this.disposed = false;

    this.components.clear();
    this.pendingActions.clear();

    SceneRenderer.reset();
  }

  /**
   * Requires a set AR session and a completed create(), because it reads the session's engine type
   * and the camera holder.
   */
  @Override
  public final void updateCamera(float posX, float posY, float posZ, float upX, float upY, float upZ, float dirX, float dirY, float dirZ, float downX, float downY, float downZ)
  {
    PerspectiveCamera localPerspectiveCamera = this.cameraSetup.perspectiveCamera;

    Quaternion localQuaternion = new Quaternion();
    switch (this.arSession.getEngine().getEngineType()) {
      case VUFORIA_ENGINE:
      case METAIO_ENGINE:
      case WIKITUDE_ENGINE:
        localPerspectiveCamera.position.set(posX, posY, posZ);

        localPerspectiveCamera.direction.set(dirX, dirY, dirZ);

        localPerspectiveCamera.up.set(upX, upY, upZ);

        // The down vector is normalised and negated, so cameraPosition stores a unit vector
        // pointing opposite to down.
        this.cameraSetup.cameraPosition.set(downX, downY, downZ).nor().scl(-1.0F);

        // Rotating by -90 degrees about X maps the tracker's +Z axis onto +Y. Example: (0,0,1)
        // becomes (0,1,0), and (0,1,0) becomes (0,0,-1). Position, direction, up and
        // cameraPosition all get the same rotation.
        localQuaternion.setFromAxis(1.0F, 0.0F, 0.0F, -90.0F);

        localPerspectiveCamera.position.mul(localQuaternion);
        localPerspectiveCamera.direction.mul(localQuaternion).nor();
        localPerspectiveCamera.up.mul(localQuaternion).nor();
        this.cameraSetup.cameraPosition.mul(localQuaternion);

        // True when the screen is currently portrait: a portrait-native device at 0 or 180
        // degrees, or a landscape-native one at 90 or 270. Then the field of view is derived from
        // the video width, otherwise from the video height.
        if (((Gdx.input.getNativeOrientation() == Input.Orientation.Portrait) && ((Gdx.input
                .getRotation() == 0) || (Gdx.input.getRotation() == 180))) || ((Gdx.input
                        .getNativeOrientation() == Input.Orientation.Landscape) && ((Gdx.input
                                .getRotation() == 90) || (Gdx.input.getRotation() == 270))))
        {
          this.arRenderer.applyFieldOfView(this.arRenderer.videoWidth, this.arSession.getEngine()
                  .getScale());
        }
        else {
          this.arRenderer.applyFieldOfView(this.arRenderer.videoHeight, this.arSession.getEngine()
                  .getScale());
        }

        break;
      case ARCORE_ENGINE:
      case ARKIT_ENGINE:
        // For these engines the pose is taken as given, only normalising direction and up, with no
        // axis rotation or field-of-view change.
        localPerspectiveCamera.position.set(posX, posY, posZ);

        localPerspectiveCamera.direction.set(dirX, dirY, dirZ)
                .nor();

        localPerspectiveCamera.up.set(upX, upY, upZ)
                .nor();

        break;
      default:
        // Any other engine type stops with a runtime exception.
        throw new GdxRuntimeException("ERROR: updateCamera() AR mode not implemented");
    }

    // Makes the next render() redraw the model pass in render modes that redraw only on demand.
    this.cameraDirty = true;

    VisualizationEngine localVisualizationEngine = this.engine;
    if (localVisualizationEngine.gestureHandler != null)
      localVisualizationEngine.gestureHandler.arFrameCount += 1L;
  }

  @Override
  public final void fillProjection(FloatBuffer points, float[] transform)
  {
    // Hands the tracker's point buffer and transform to the engine, which render() draws when an
    // AR session is set.
    this.engine.setPointCloud(points, transform);
  }

  @Override
  public final void onScreenTap(Vector2 position) {
    // Taps are ignored outside AR mode or before the engine and its scene exist. Screen
    // coordinates are truncated to whole pixels.
    if ((this.engine != null) && (this.engine.scene != null) && 
      (this.sceneConfig.mode == RenderModeManager.RenderMode.RENDER_MODE_AR))
      this.engine.placementManager.pick((int) position.x, (int) position.y);
  }

  @Override
  public final void setArActive(boolean active)
  {
    // Requires create() to have run, because the AR renderer is dereferenced. The flag also
    // controls when pending actions run and when the frame counter is decremented.
    this.arActive = active;
    this.arRenderer.setArActive(active, this.arSession);
  }

  @Override
  public final Observable<ArFrameListener.ArEventType> getState() {
    // Returns the engine's observable as is, without subscribing or transforming it.
    return this.engine.pointCloudStateUnused;
  }

  @Override
  public final int getRotation() {
    return rotation;
  }

  /**
   * Resolves every name as an absolute file-system path. The secondary asset manager and all of
   * its loaders use it.
   */
  public static final class AbsoluteFileHandleResolver implements FileHandleResolver {
    @Override
    public final FileHandle resolve(String fileName)
    {
      return Gdx.files.absolute(fileName);
    }
  }
}
