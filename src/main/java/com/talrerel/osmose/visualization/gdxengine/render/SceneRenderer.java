package com.talrerel.osmose.visualization.gdxengine.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.tracking.Callback;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.input2.ModeListener;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.render.renderable.SceneRenderable;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.ModelRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.shader.ShaderSettings;
import com.talrerel.osmose.visualization.gdxengine.render.shader.SceneShaderProvider;

/**
 * Holds all the structure of the Scene and fully controls the cameras, the
 * models and their renderings.
 */
public final class SceneRenderer
    implements ModeListener {

  /** Projection matrix used for the overlay shapes and sprites. */
  public static Matrix4 projection;

  // - - - - - - - - - - - - - singleton - - - - - - - - - - - - - - - - - -
  private static SceneRenderer instance = null;

  /** Scaling factor for the whole scene. */
  public float scale;

  /** Value passed to the effects in AR mode. */
  public float arDepth;

  /** Is editor currently in 2d mode. */
  public boolean is2D;

  /** Render quality level in use. */
  public int shaderMode;

  /** Used for camera projection of renderables */
  public Camera perspectiveCamera;

  /** Used for camera projection of overlay components */
  public Camera overlayCamera;

  /** Is AR mode. */
  private boolean arMode;

  /** Scale as a vector. */
  public final Vector3 scaleVector = new Vector3();

  public float widthScale = 1;

  /** Contrast, luminosity and saturation values given to the effects. */
  public float gamma;
  public float luminosity;
  public float saturation;

  public float heightScale = 1;

  /** Renderables rendered on the scene. */
  public final Array<SceneRenderable> renderables = new Array<>();

  /** Renderables to be highlighted. */
  private final Array<SceneRenderable> maskedRenderables =
      new Array<>();

  /** Effects rendered on the scene. */
  public final Array<ShaderSettings> effects = new Array<>();

  /** Batch used to render the models. */
  private final ModelBatch modelBatch;

  /** Batch used to render the sprites. */
  private final SpriteBatch spriteBatch;

  /** Renderer for filled shapes. */
  private final ShapeRenderer shapeRenderer;

  /** The render context used by the model batch. */
  private RenderContext renderContext;

  // - - - - - - - - - - - - - constructor - - - - - - - - - - - - - - - - -
  private SceneRenderer() {
    // When AssetDisposer.initialized is true, the default batch is used and the render passes
    // begin and end its own context.
    if (AssetDisposer.initialized) {
      this.modelBatch = new ModelBatch();
      this.renderContext = this.modelBatch.getRenderContext();
    } else {
      // The cycling binder gives each texture bound in a draw its own unit, up to eight.
      this.renderContext =
          new RenderContext(new CyclingTextureBinder());
      // The shader provider is built with the effects list itself, so effects added later are
      // still seen by it.
      this.shaderMode = SceneRenderer.RenderQuality.HIGH;
      this.modelBatch =
          new ModelBatch(
              this.renderContext,
              new SceneShaderProvider(this.effects));
    }
    this.spriteBatch = new SpriteBatch();
    this.shapeRenderer = new ShapeRenderer();
  }

  /** Disposes the whole scene renderer. */
  public static void reset() {
    // Calling reset when no instance exists does nothing; the next getInstance builds a fresh
    // renderer with new batches.
    if (SceneRenderer.instance != null) {
      final SceneRenderer renderer = SceneRenderer.instance;
      if (renderer.modelBatch != null) {
        renderer.modelBatch.dispose();
      }
      if (renderer.spriteBatch != null) {
        renderer.spriteBatch.dispose();
      }
      if (renderer.shapeRenderer != null) {
        renderer.shapeRenderer.dispose();
      }
      renderer.renderables.clear();
      renderer.effects.clear();
      renderer.perspectiveCamera = null;
      renderer.overlayCamera = null;
      SceneRenderer.instance = null;
    }
  }

  /**
   * This is created lazily and is not synchronized, so it is meant to be called from the render
   * thread.
   */
  public static SceneRenderer getInstance() {
    if (SceneRenderer.instance == null) {
      SceneRenderer.instance = new SceneRenderer();
    }
    return SceneRenderer.instance;
  }

  public static void remove(final SceneRenderable renderable) {
    // The match is by identity, and the renderable is disposed even when it was not in the list.
    SceneRenderer.getInstance().renderables.removeValue(renderable, true);
    renderable.dispose();
  }

  /**
   * Prepare the context and renders the 2D and 3D renderables onto the
   * screen.
   */
  public static void renderPass(final int pass, final boolean transparent) {
    final SceneRenderer renderer = SceneRenderer.getInstance();
    // The 2D editor draws none of these passes.
    if (renderer.is2D) {
      return;
    }
    // Clear les masked renderables
    renderer.maskedRenderables.clear();
    switch (pass) {
      case SceneRenderer.PassKind.MODELS:
        SceneRenderable renderable;

        // Only the opaque model pass enables depth test and culling and collects the highlight
        // list; it switches the batch to the overlay camera before end().
        if (transparent) {
          // Enable depth test
          Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);

          // Set culling of whole scene on
          Gdx.gl.glEnable(GL20.GL_CULL_FACE);

          // Begins the rendering with the 3DCam
          renderer.modelBatch.begin(renderer.perspectiveCamera);
          renderer.renderContext.begin();

          // Iterate through all the renderables
          for (final Object r : renderer.renderables) {
            renderable = (SceneRenderable) r;
            if (renderable.visible) {
              renderable.drawModels(renderer.modelBatch, null);
            }
            // Selectable renderables are gathered here even when hidden, and only while shaders
            // are active.
            if (renderable.isSelectable() && VisualizationEngine.isShaderActive()) {
              renderer.maskedRenderables.add(renderable);
            }
          }

          Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
          Gdx.gl.glDisable(GL20.GL_CULL_FACE);
          renderer.modelBatch.setCamera(renderer.overlayCamera);
        } else {
          renderer.modelBatch.begin(renderer.overlayCamera);
          renderer.renderContext.begin();
        }

        for (final Object r : renderer.renderables) {
        }

        // The batch is ended before the context, so queued models are flushed while the context
        // state is still set.
        renderer.modelBatch.end();
        renderer.renderContext.end();

        // Render special scene elements that have a masked effect
        if (renderer.maskedRenderables.size != 0) {
          // Disable RGB color writes
          Gdx.gl20.glColorMask(false, false, false, true);

          // Renders the models again
          renderer.modelBatch.begin(renderer.perspectiveCamera);

          // Models are drawn again with RGB writes off so only alpha changes; each masked
          // renderable must be a ModelRenderer or the cast fails.
          renderer.renderContext.begin();
          for (final Object r : renderer.maskedRenderables) {
            renderable = (SceneRenderable) r;
            ((ModelRenderer) renderable).applyHighlight();
            renderable.drawModels(renderer.modelBatch, null);
          }

          renderer.modelBatch.end();
          renderer.renderContext.end();

          // Reset ColorWrite to true
          Gdx.gl20.glColorMask(true, true, true, true);

          // Go back to initial states
          for (final Object r : renderer.maskedRenderables) {
            // Attributes changed by applyHighlight are put back only after all highlight draws
            // have been flushed.
            renderable = (SceneRenderable) r;
            ((ModelRenderer) renderable).restoreAttributes();
          }
        }

        break;

      case SceneRenderer.PassKind.OVERLAY:
        // Start blending between the scene and the camera render
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // Standard alpha blending is set for the shapes and sprites below and turned off again at
        // the end of this pass.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // //////////////////////////// SHAPES///////////////////////////////
        // Begins the rendering with shapes
        renderer.shapeRenderer.setProjectionMatrix(SceneRenderer.projection);
        // All shapes are drawn before any sprite, so sprites are drawn over shapes.
        renderer.shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

        // Iterate through all the renderables
        for (final Object r : renderer.renderables) {
          renderable = (SceneRenderable) r;
          if (renderable.visible) {
            renderable.drawShapes(renderer.shapeRenderer);
          }
        }

        renderer.shapeRenderer.end();

        // //////////////////////////// SPRITES///////////////////////////////

        // Begins the rendering with sprites
        renderer.spriteBatch.setProjectionMatrix(SceneRenderer.projection);
        renderer.spriteBatch.begin();

        // Iterate through all the renderables
        for (final Object r : renderer.renderables) {
          renderable = (SceneRenderable) r;
          if (renderable.visible) {
            renderable.drawSprites(renderer.spriteBatch);
          }
        }

        // End of rendering
        renderer.spriteBatch.end();

        Gdx.gl.glDisable(GL20.GL_BLEND);
        break;

      // Pass numbers other than MODELS and OVERLAY draw nothing.
      default:
        break;
    }
  }

  // - - - - - - - - - - - - - - - - Update - - - - - - - - - - - - - - -
  /** Updates all renderers. */
  public static void updateAll() {
    final SceneRenderer renderer = SceneRenderer.getInstance();
    if (renderer.is2D) {
      return;
    }
    for (final SceneRenderable renderable : renderer.renderables) {
      renderable.update();
    }
  }

  @Override
  public final void onModeChangedWithOptions(
      final RenderModeManager.RenderMode oldMode,
      final RenderModeManager.RenderMode newMode,
      final Callback callback) {
    // Only the 2D flag follows this notification; the scale and AR state change in onModeChanged.
    this.is2D = newMode.is2DEditor();
  }

  @Override
  public final void onReset() {}

  @Override
  public final void onModeChanged(
      final RenderModeManager.RenderMode oldMode,
      final RenderModeManager.RenderMode newMode) {
    this.setRenderMode(newMode);
  }

  /** Sets scene render mode. */
  public final void setRenderMode(final RenderModeManager.RenderMode mode) {
    // AR state is set before applyScale so the effects get the new mode's saturation.
    this.arMode = mode.equals(RenderModeManager.RenderMode.RENDER_MODE_AR);

    // arDepth is zeroed on every mode change, so effects get saturation 0 until it is set and
    // applyScale runs again.
    this.arDepth = 0;
    this.applyScale();
  }

  /** Applies the current scale to the scale vector and the effects. */
  public final void applyScale() {
    final float s = this.scale;
    this.scaleVector.set(s, s, s);

    // With no effects only the scale vector is updated; scale 2 gives a vector of (2, 2, 2) and a
    // thickness of 2.
    if (this.effects != null && this.effects.size > 0) {
      for (final ShaderSettings effect : this.effects) {
        effect.setThickness(s);
        effect.setSaturation(this.arMode ? this.arDepth : 0);
      }
    }
  }

  public enum ShaderType {
    SHADER_SCENE,
    SHADER_GRADIENT
  }

  public static final class RenderQuality {
    public static final int LOW = 1;
    /**
     * The levels are consecutive: LOW 1, MEDIUM 2, HIGH 3.
     */
    public static final int MEDIUM = LOW + 1;
    public static final int HIGH = MEDIUM + 1;
    private static final int[] VALUES = {LOW, MEDIUM, HIGH};

    public static int[] values() {
      // A copy is returned so callers cannot change the shared table.
      return VALUES.clone();
    }

    protected RenderQuality() {}
  }

  public static final class PassKind {
    public static final int MODELS = 1;
    /**
     * MODELS is 1 and OVERLAY is 2; renderPass matches these values.
     */
    public static final int OVERLAY = MODELS + 1;
    private static final int[] VALUES = {MODELS, OVERLAY};

    public static int[] values() {
      return VALUES.clone();
    }

    protected PassKind() {}
  }
}
