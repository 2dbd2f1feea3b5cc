/*
 * Draws the background behind a libGDX 3D scene and publishes framebuffer snapshots on request.
 * The background is live camera video converted from YUV planes by a custom shader, a Plan quad
 * sized from the tracker's video, a two-color quad, or a captured snapshot image.
 * onModeChangedWithOptions frees what the old mode built, builds what the new one needs and queues
 * the update callback; for AR, setup waits for setArActive with tracking on, which then queues the
 * held callback. pause does the per-call drawing: it re-crops the snapshot texture when it is
 * dirty, then uploads and draws video planes or the background quad, and finally reads back the
 * framebuffer if a snapshot is pending. getBackgroundMode depends on renderMode and the arSession
 * field and picks the branch for setup, drawing and release, so renderMode must still hold the old
 * mode while that mode's resources are freed.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.DefaultTextureBinder;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.graphics.TextureMapAttribute;
import com.talrerel.osmose.tracking.ArEngine;
import com.talrerel.osmose.tracking.ArSession;
import com.talrerel.osmose.tracking.Callback;
import com.talrerel.osmose.tracking.Tracker;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;

import com.talrerel.osmose.visualization.gdxengine.input2.CameraHolder;
import com.talrerel.osmose.visualization.gdxengine.input2.ModeListener;
import com.talrerel.osmose.visualization.gdxengine.input2.OverlayScreen;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.input2.TrackingStateListener;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelSnapshot;
import com.talrerel.osmose.visualization.gdxengine.poi.ViewFinder;
import com.talrerel.osmose.visualization.gdxengine.render.shader.TextureIndexShader;
import com.talrerel.reactive.PublishSubject;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Overlay Screen for augmented reality display
 */
public final class ArSceneRenderer implements ModelListener, ModeListener, OverlayScreen
{
    public static final Color OVERLAY_COLOR_1 = new Color ( 0x212121ff );
    public static final Color OVERLAY_COLOR_2 = new Color ( 0xfafafaff );
    public static final Color OVERLAY_COLOR_3 = new Color ( 0xdcdcdcff );



    /**
     * Quad model whose first node's first part feeds the renderable. It is rebuilt by createFrame,
     * createSnapshotFrame, the generic AR setup, and by pause when the engine reports ready.
     */
    protected       Plan             frame;
    protected final CameraHolder     cameraHolder;
    /**
     * Screen size in pixels, read from Gdx.graphics when the object is built and overwritten by
     * resize. Every fit, crop and quad size below uses these two values.
     */
    protected       float            screenHeight = Gdx.graphics.getHeight();
    protected       float            screenWidth  = Gdx.graphics.getWidth();
    /**
     * Last mode applied by onModeChangedWithOptions. It is assigned only after that method's
     * resource work, so getBackgroundMode still reports the previous mode during teardown.
     */
    protected       RenderMode       renderMode;
    private final      VisualizationEngine engine;
    /**
     * Texture count passed to Plan for the generic AR quad; the render context gets one more
     * binder unit than this.
     */
    private final      int                 maxTextures;
    private final      Pixmap.Format       format;
    /**
     * List supplied by the caller. Mode-change callbacks are appended to it once the matching
     * resources exist, and this class only ever adds to it.
     */
    private final      ArrayList<Callback> renderQueue;
    /**
     * Update callback held back when switching into AR. It is appended to the render queue at the
     * end of setArActive setup and then cleared.
     */
    private            Callback            pendingItem;
    private            ModelBatch          modelBatch;
    private            Renderable          renderable;
    /**
     * Set when AR must be built or rebuilt. setArActive builds only while this is true and clears
     * it at the end; releaseArResources also clears it.
     */
    private            boolean             needsSetup;
    /**
     * True while the current frame and batch, and in AR the video or shader resources, exist. It
     * guards the release methods against disposing twice and gates background drawing in the
     * generic path.
     */
    private            boolean             initialized;
    /**
     * Set by setArActive when tracking stops in AR mode; pause then tears AR down and flags a
     * rebuild.
     */
    private            boolean             needsReset;
    /**
     * Asks pause to recompute the crop of the snapshot quad and rebind backgroundTexture to its
     * material.
     */
    private            boolean             textureDirty;
    private            Texture             backgroundTexture;
    /**
     * Set by onAttach. pause captures the framebuffer into pendingFrame, publishes it once, then
     * clears this flag.
     */
    private            boolean             pendingSnapshot;
    private            ModelSnapshot       pendingFrame;
    private            OrthographicCamera  orthoCamera;
    /**
     * Field of view of the last snapshot image, taken from its radius in onDetach. pause passes it
     * to applyFieldOfView when the crop takes the width branch.
     */
    private            float               textureAngle;
    private            int                 textureHeight;
    private            int                 textureWidth;
    /**
     * Raw video planes uploaded by pause: Y, U and V in the WIKITUDE mode, and Y plus the
     * interleaved UV plane in the ARKIT mode. Nothing is drawn in those modes while the checked
     * buffers are null.
     */
    private            ByteBuffer          yBuffer;
    private            ByteBuffer          uBuffer;
    private            ByteBuffer          vBuffer;
    private            ByteBuffer          uvBuffer;
    /**
     * GPU targets for the planes above. They are allocated in setArActive with the video size, and
     * the chroma textures at half of each side.
     */
    private            Texture             yTexture;
    private            Texture             uTexture;
    private            Texture             vTexture;
    private            Texture             uvTexture;
    /**
     * Clip-space quad of four vertices, each with two position floats and two texture floats. Its
     * texture ranges come from fitVideoToScreen so the video fills the screen.
     */
    private            Mesh                videoMesh;
    /**
     * YUV-to-RGB program compiled in setArActive for the current video mode; it is disposed and
     * nulled on teardown.
     */
    private            ShaderProgram       videoShader;
    /**
     * Engine scale at the last ARKIT refit. It starts at zero, so the first draw with a nonzero
     * scale refits the quad.
     */
    private            float               lastScale;
    /**
     * Shader for the generic AR quad. It is built around the renderable in setArActive and
     * assigned to it.
     */
    private            TextureIndexShader  shaderProvider;
    /**
     * Tracking video width
     */
    public             int                 videoWidth;
    /**
     * Tracking video height
     */
    public             int                 videoHeight;
    /**
     * Created only in the generic AR setup. pause wraps the background draw in begin and end only
     * while this is non-null and the mode is AR.
     */
    private            RenderContext       renderContext;
    /**
     * Device rotation in degrees when the generic quad was last turned; pause rotates the quad by
     * the difference when the device turns.
     */
    public             int                 lastRotation;

    /**
     * Public session that getBackgroundMode and pause read for the engine type and scale. While it
     * is null, AR mode falls back to DisplayMode.NONE.
     */
    public       ArSession                arSession;

    /**
     * Stream on which pause publishes captured snapshots. It is disposed and nulled in release.
     */
    private PublishSubject<ModelSnapshot> resultSink;

    /**
     * Takes the starting render mode from the engine's mode state, and hands a new sink to the
     * engine as its snapshots stream so subscribers there receive the frames that pause publishes.
     */
    public ArSceneRenderer ( final VisualizationEngine request, final CameraHolder cameraHolder, final ArrayList<Callback> renderQueue, final Pixmap.Format format, final int maxTextures )
    {
        this.engine = request;
        this.cameraHolder = cameraHolder;
        this.format = format;
        this.maxTextures = maxTextures;
        this.renderMode = request.modeState.mode;
        this.renderQueue = renderQueue;

        // The sink is exposed to the engine at once, so subscribers can attach before the first
        // snapshot is taken.
        this.resultSink = new PublishSubject<>();
        request.snapshots = this.resultSink;
    }



    // Select the type of associated viewer
    private DisplayMode getBackgroundMode ( )
    {
        // Outside AR mode the result is NONE whatever the session. In AR each listed engine type
        // maps to one mode, two types share GENERIC, and any other type throws.
        if (this.renderMode == RenderMode.RENDER_MODE_AR)
        {
            if (this.arSession != null)
            {
                switch ( this.arSession.getEngine ().getEngineType () )
                {
                    case ARKIT_ENGINE:
                        return DisplayMode.ARKIT;
                    case WIKITUDE_ENGINE:
                        return DisplayMode.WIKITUDE;
                    case ARCORE_ENGINE:
                        return DisplayMode.ARCORE;
                    case VUFORIA_ENGINE:
                    case METAIO_ENGINE:
                        return DisplayMode.GENERIC;
                    default:
                        // The exception propagates out of whichever caller asked, so setArActive,
                        // pause or release stops at that point.
                        throw new GdxRuntimeException ( "BackgroundDisplay mode not implemented" );
                }
            }
            else
            {
                // AR mode without a session falls back to NONE. Setup then takes the Plan quad
                // path without the extra half turn applied in GENERIC.
                return DisplayMode.NONE;
            }
        }
        else
        {
            return DisplayMode.NONE;
        }
    }

    /**
     * Compute field of view based on screen height on screen width
     *
     * @param videoHeight
     * @param videoFov
     */
    public final void applyFieldOfView ( int videoHeight, float videoFov )
    {
        // Converts the video's vertical field of view from degrees to radians, scales the
        // half-angle tangent by screen height over the given video height, and converts back. For
        // example, a 60 degree video fov with screen height 1080 and video height 1440 gives
        // atan(0.75 × tan 30°) × 2, about 46.8 degrees. A zero video height gives 180 degrees.
        this.cameraHolder.perspectiveCamera.fieldOfView = (float) Math.atan ( this.screenHeight / 2f * (float) Math.tan ( videoFov * 0.017453292f / 2f ) / ( videoHeight / 2f ) ) * 2f * 57.295776f;
        this.cameraHolder.perspectiveCamera.update ();
    }
    /**
     * Compute field of view based on screen height on screen width
     *
     * @param videoHeight
     * @param videoFov
     */
    private float computeFieldOfView ( int videoHeight, float videoFov )
    {
        // Same formula as applyFieldOfView, but it returns the angle instead of writing it to the
        // camera, so fitVideoToScreen can leave that choice to its caller.
        return (float) Math.atan ( this.screenHeight / 2f * (float) Math.tan ( videoFov * 0.017453292f / 2f ) / ( videoHeight / 2f ) ) * 2f * 57.295776f;
    }
    /**
     * Compute the field of view of the video stream and set the correct scale.
     * Change the xrange and yrange to reflect what the actual image uv coordinates are
     * in case the video is too large and box cropping is used to fill visible screen area.
     *
     * @param width video width
     * @param height video height
     * @param scale field of view of the video
     * @param xRange horizontal uv range
     * @param yRange vertical uv range
     */
    private float fitVideoToScreen ( int width, int height, float scale, Vector2 xRange, Vector2 yRange )
    {
        // Ranges start as the full texture, so the equal-aspect return and the unmatched fallback
        // both leave the video uncropped.
        xRange.set ( 0, 1 );
        yRange.set ( 0, 1 );

        /*
         * Check if the image aspect matches the screen aspect, in which case no correction is necessary.
         */
        if ( Math.abs ( (float) height/width - this.screenHeight/this.screenWidth ) < 0.001f )
        {
            //no correction necessary
            return scale;
        }
        else
        {
            /*
             *  Check if the image would be greater than the screen. If width comes first then the pixel will be resized so the a picture greater than the screen will be used.
             *  Apply this resize to all settings. Look if in width, the image is still greater than the screen. In this case, try again with a width-based resize.
             */
            float width_adapt =  this.screenWidth;
            // First the video is fitted to the screen width; if the scaled height would fall short
            // of the screen, it is fitted to the height instead. The video therefore covers the
            // screen and overflows in one direction. For a 1080x1920 screen and a 640x480 video,
            // 1080 wide gives 810 high, which is too short, so the size becomes 2560x1920.
            float height_adapt = width_adapt / width * height;

            if ( height_adapt < this.screenHeight )
            {
                width_adapt = this.screenHeight * ( (float) width / height );
                height_adapt = this.screenHeight;
            }

            //Initiate FOV variables
            float adaptedFOV;

            // The truncated comparison tells which side overflowed. When the width matched, the
            // height overflows and v is cropped evenly at both ends. For a 1920x1080 screen and a
            // 640x480 video, height_adapt is 1440, the ratio is 0.75, yRange becomes 0.125 to
            // 0.875, and the field of view is recomputed for a 1440 pixel tall image.
            if ( (int) width_adapt == (int) this.screenWidth  ) //width have to be adapted
            {
                //compensate from the aspect ratio of onscreen_size/videosize
                float width_ratio = this.screenHeight / height_adapt;
                yRange.set ( ( 1 - width_ratio ) / 2, 1 - ( 1 - width_ratio ) / 2 );
                //compute the new FOV
                adaptedFOV = computeFieldOfView (  (int) height_adapt, scale );
            }
            else if ( (int) height_adapt == (int) this.screenHeight ) //height have to be adapted
            {
                //compensate from the aspect ratio of onscreen_size/videosize
                float height_ratio = ( this.screenWidth / width_adapt );
                // In the 1080x1920 example the ratio is 1080/2560 = 0.421875, so xRange becomes
                // 0.2890625 to 0.7109375. Cropping u leaves the vertical extent, and so the field
                // of view, unchanged.
                xRange.set ( ( 1 - height_ratio ) / 2, 1 - ( 1 - height_ratio ) / 2 );
                //FOV stay unchangea
                adaptedFOV = scale;
            }
            else
            {
                // If truncation makes neither side match, the ranges stay 0 to 1 and the given
                // field of view is returned unchanged.
                adaptedFOV = scale;
            }
            return adaptedFOV;
        }
    }

    /**
     * Tell the renderer it should support tracking
     */
    public final void setArActive ( final boolean arSession, final ArSession markerless )
    {
        // Runs once per setup request; needsSetup is cleared when it ends. markerless must be non-null
        // here, while its tracker may be null.
        if ( arSession && this.needsSetup )
        {
            // Placement and tracking listeners hang off the visualization engine, read here
            // through this local alias.
            final VisualizationEngine request = this.engine;

            // Create tracking placementManager is valid
            final Tracker tracker = markerless.getTracker ();
            // Without a tracker, the search-state listener and the placement indicator are
            // skipped, and video setup still runs.
            if ( tracker != null )
            {
                // Listens to tracker changes
                tracker.getSearchState ().subscribe ( new TrackingStateListener (
                        request
                ) );

                // In case we use the placementManager
                request.placementIndicator = new ViewFinder (
                        request.placementOptions,
                        request.context.perspectiveCamera
                );
                // The indicator is created deactivated, in default body mode and disabled; only
                // its existence is set up here.
                request.placementIndicator.deactivate ();
                request.placementIndicator.setBodyMode ( BodyMode.DEFAULT );
                request.placementIndicator.setEnabled ( false );

                // Second position of placement manager in input processor is te placement manager
                if ( request.placementOptions.mode == ViewFinder.Mode.PANEL )
                {
                    // In PANEL mode the indicator goes to index 0 of the input multiplexer, ahead
                    // of the processors already registered, so it sees input first.
                    request.inputMultiplexer.addProcessor ( 0, request.placementIndicator );
                }
            }


            // Read video size
            final ArEngine engine = markerless.getEngine ();
            this.videoWidth = engine.getWidth ();
            this.videoHeight = engine.getHeight ();
            // Stored so pause can later turn the generic quad by the difference when the device
            // rotates.
            this.lastRotation = Gdx.input.getRotation ();

            // The display mode comes from renderMode and the arSession field, not from the
            // markerless parameter. NONE and GENERIC both take the default branch.
            switch (getBackgroundMode())
            {
                case WIKITUDE:

                    // The vertex stage passes clip-space positions straight through. The fragment
                    // stage samples the three single-channel planes, centers U and V on zero, and
                    // converts the result to RGB.
                    this.videoShader = new ShaderProgram (
                            "attribute vec4 a_position;                         \n"+
                                    "attribute vec2 a_texCoord;                         \n"+
                                    "varying vec2 v_texCoord;                           \n"+
                                    "void main(){                                       \n"+
                                    "   gl_Position = a_position;                       \n"+
                                    "   v_texCoord = a_texCoord;                        \n"+
                                    "}                                                  \n",
                            "#ifdef GL_ES                                               \n"+
                                    "precision highp float;                             \n"+
                                    "#endif                                             \n"+
                                    "varying vec2 v_texCoord;                           \n"+
                                    "uniform sampler2D y_texture;                       \n"+
                                    "uniform sampler2D u_texture;                       \n"+
                                    "uniform sampler2D v_texture;                       \n"+
                                    "void main (void){                                  \n"+
                                    "   float r, g, b, y, u, v;                         \n"+
                                    //We had put the Y values of each pixel to the R,G,B components by GPU
                                    "   y = texture2D(y_texture, v_texCoord).r;         \n"+
                                    //We had put the U values of each pixel to the R,G,B components by GPU
                                    "   u = texture2D(u_texture, v_texCoord).r - 0.5;  \n"+
                                    //We had put the V values of each pixel to the R,G,B components by GPU
                                    "   v = texture2D(v_texture, v_texCoord).r - 0.5;  \n"+
                                    //The numbers are just YUV to RGB conversion constants
                                    "   r = y + 1.13983*v;                              \n"+
                                    "   g = y - 0.39465*u - 0.58060*v;                  \n"+
                                    "   b = y + 2.03211*u;                              \n"+
                                    //We finally set the RGB color of our pixel
                                    "   gl_FragColor = vec4(r, g, b, 1.0);              \n"+
                                    "}                                                  \n"
                    );
                    // Create the mesh the video is rendered on
                    this.videoMesh = new Mesh ( true, 4, 6, new VertexAttribute ( VertexAttributes.Usage.Position
                            , 2, "a_position" ), new VertexAttribute ( VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord" ) );
                    // The fit uses the camera's current field of view as the video's and
                    // overwrites it with the fitted value, so the result depends on what the
                    // camera held before setup.
                    final Vector2 xRange = new Vector2 ();
                    final Vector2 yRange = new Vector2 ();
                    this.cameraHolder.perspectiveCamera.fieldOfView = this.fitVideoToScreen ( this.videoWidth, this.videoHeight, this.cameraHolder.perspectiveCamera.fieldOfView, xRange, yRange );
                    this.cameraHolder.perspectiveCamera.update ();
                    // Vertex order is top-left, bottom-left, bottom-right, top-right, with v
                    // running from yRange.x at the top to yRange.y at the bottom, so the first
                    // image row appears at the top. Indices 0,1,2 and 0,2,3 cover the quad with
                    // two triangles.
                    final float[] rectangleVertices = {
                            -1, +1, xRange.x, yRange.x,
                            -1, -1, xRange.x, yRange.y,
                            +1, -1, xRange.y, yRange.y,
                            +1, +1, xRange.y, yRange.x
                    };
                    this.videoMesh.setVertices ( rectangleVertices );
                    this.videoMesh.setIndices ( new short[] {
                            0, 1, 2, 0, 2, 3
                    } );

                    // Rotate the video quad when the device is held in portrait
                    if ( ( ( Gdx.input.getNativeOrientation () == Input.Orientation.Portrait && ( Gdx.input.getRotation () == 0 || Gdx.input.getRotation () == 180 ) )
                            || ( Gdx.input.getNativeOrientation () == Input.Orientation.Landscape && ( Gdx.input.getRotation () == 90 || Gdx.input.getRotation () == 270 ) ) ) )
                    {
                        // The -90 degree turn about Z carries the texture with the clip-space
                        // quad. The condition holds when the current orientation is portrait,
                        // whether the device's natural orientation is portrait or landscape.
                        this.videoMesh.transform ( new Matrix4 ().setToRotation ( Vector3.Z, -90 ) );
                    }

                    //initialize the 3 textures Y,U and V
                    this.yTexture = new Texture ( this.videoWidth, this.videoHeight, Pixmap.Format.Intensity );
                    // Chroma planes are half the luma width and height, using integer division, so
                    // a 641 pixel wide video gives 320 pixel wide U and V textures.
                    this.uTexture = new Texture ( this.videoWidth/2, this.videoHeight/2, Pixmap.Format.Intensity );
                    this.vTexture = new Texture ( this.videoWidth/2, this.videoHeight/2, Pixmap.Format.Intensity );
                    break;
                // ARKit delivers a Y plane and an interleaved CbCr plane
                case ARKIT:
                    // A luminance-alpha upload puts the first byte of each pair in the color
                    // channels and the second in alpha, so Cb is read from r and Cr from a. Both
                    // are shifted by 128 on the 0 to 255 scale before conversion.
                    this.videoShader = new ShaderProgram (
                            "attribute vec4 a_position;                         \n"+
                                    "attribute vec2 a_texCoord;                         \n"+
                                    "varying vec2 v_texCoord;                           \n"+
                                    "void main(){                                       \n"+
                                    "   gl_Position = a_position;                       \n"+
                                    "   v_texCoord = a_texCoord;                        \n"+
                                    "}                                                  \n",
                            "#ifdef GL_ES                                       \n"+
                                    "precision highp float;                             \n"+
                                    "#endif                                             \n"+
                                    "varying vec2 v_texCoord;                           \n"+
                                    "uniform sampler2D y_texture;                       \n"+
                                    "uniform sampler2D uv_texture;                       \n"+
                                    "void main (void){                                  \n"+
                                    "   vec4 Y_planeColor = texture2D(y_texture, v_texCoord);         \n"+
                                    "   vec4 CbCr_planeColor = texture2D(uv_texture, v_texCoord);         \n"+
                                    "   float Cb, Cr, Y;                                \n"+
                                    "   float R ,G, B;                                  \n"+
                                    "   Y = Y_planeColor.r * 255.0;                     \n"+
                                    "   Cb = CbCr_planeColor.r * 255.0 - 128.0;         \n"+
                                    "   Cr = CbCr_planeColor.a * 255.0 - 128.0;         \n"+
                                    "   R = 1.402 * Cr + Y;                              \n"+
                                    "   G = -0.344 * Cb - 0.714 * Cr + Y;                \n"+
                                    "   B = 1.772 * Cb + Y;                             \n"+
                                    "   vec4 videoColor = vec4(R / 255.0, G / 255.0, B / 255.0, 1.0); \n"+
                                    "   gl_FragColor = videoColor;                      \n"+
                                    "}                                                  \n");
                    // Create the mesh the video is rendered on
                    this.videoMesh = new Mesh ( true, 4, 6, new VertexAttribute ( VertexAttributes.Usage.Position
                            , 2, "a_position" ), new VertexAttribute ( VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord" ) );
                    // Reused like the first mode's ranges, but here the ArEngine's scale is passed
                    // as the video field of view rather than the camera's own value.
                    final Vector2 xRange2 = new Vector2 ();
                    final Vector2 yRange2 = new Vector2 ();

                    // In inspection mode, the video is rotated
                    if (this.engine.inspectionMode)
                    {
                        // In inspection mode the video is shown turned by 90 degrees. Width,
                        // height and the two uv ranges are swapped so the fit matches the rotation
                        // applied below.
                        this.cameraHolder.perspectiveCamera.fieldOfView = this.fitVideoToScreen (
                                this.videoHeight,
                                this.videoWidth,
                                engine.getScale (),
                                yRange2,
                                xRange2
                        );
                    }
                    else
                    {
                        // Without inspection the fit uses the stream's width and height in their
                        // natural order, matching the unrotated quad and textures below.
                        this.cameraHolder.perspectiveCamera.fieldOfView = this.fitVideoToScreen (
                                this.videoWidth,
                                this.videoHeight,
                                engine.getScale (),
                                xRange2,
                                yRange2
                        );
                    }

                    this.cameraHolder.perspectiveCamera.update ();
                    // Same vertex layout and index order as the first video mode, with the ranges
                    // just fitted.
                    final float[] rectangleVertices2 = {
                            -1, +1, xRange2.x, yRange2.x,
                            -1, -1, xRange2.x, yRange2.y,
                            +1, -1, xRange2.y, yRange2.y,
                            +1, +1, xRange2.y, yRange2.x
                    };
                    this.videoMesh.setVertices ( rectangleVertices2 );
                    this.videoMesh.setIndices ( new short[] {
                            0, 1, 2, 0, 2, 3
                    } );

                    // In inspection mode, the video is rotated
                    if ( this.engine.inspectionMode )
                    {
                        // This turn matches the swapped fit above. The textures are allocated with
                        // height and width exchanged, and the UV plane is again half of each side.
                        this.videoMesh.transform ( new Matrix4 ().setToRotation ( Vector3.Z, -90 ) );
                        //initialize the 2 textures Y and UV
                        this.yTexture = new Texture ( this.videoHeight, this.videoWidth, Pixmap.Format.Intensity );
                        this.uvTexture = new Texture ( this.videoHeight / 2, this.videoWidth / 2, Pixmap.Format.LuminanceAlpha );
                    }
                    else
                    {
                        // Create textures that can host the incoming video stream.
                        this.yTexture = new Texture ( this.videoWidth, this.videoHeight, Pixmap.Format.Intensity );
                        this.uvTexture = new Texture ( this.videoWidth / 2, this.videoHeight / 2, Pixmap.Format.LuminanceAlpha );
                    }
                    break;
                // No resources are built for this mode; pause only copies the engine scale into
                // the camera's field of view.
                case ARCORE:
                    break;
                default:
                    // In inspection mode Plan gets the video size and the two field-of-view values
                    // swapped. The field of view is then applied with the video width, which
                    // becomes the vertical extent after the -90 degree turn below.
                    if ( this.engine.inspectionMode )
                    {
                        // In inspection mode, the video is rotated
                        this.frame = new Plan ( this.format, this.videoHeight, this.videoWidth, engine.getFovY (), engine.getFovX (), this.maxTextures );
                        this.applyFieldOfView ( this.videoWidth, engine.getScale () );
                    }
                    else
                    {
                        this.frame = new Plan ( this.format, this.videoWidth, this.videoHeight, engine.getFovY (), engine.getFovX (), this.maxTextures );
                        this.applyFieldOfView ( this.videoHeight, engine.getScale () );
                    }
                    // The binder gets one unit more than the Plan's texture count, and the batch
                    // draws through this context.
                    this.renderContext = new RenderContext ( new DefaultTextureBinder ( DefaultTextureBinder.ROUNDROBIN, this.maxTextures + 1 ) );
                    this.modelBatch = new ModelBatch ( this.renderContext );
                    this.renderable = new Renderable ();
                    // The renderable takes the mesh and material of the Plan's first node part;
                    // the rotations below act on this renderable, not on the model.
                    this.frame.model.nodes.get ( 0 ).parts.get ( 0 ).setRenderable ( this.renderable );

                    if ( this.engine.inspectionMode )
                    {
                        this.renderable.worldTransform.rotate ( Vector3.Z, -90 );
                    }

                    // In this branch the mode is NONE or GENERIC, so the extra half turn for
                    // rotations 180 and 270 applies only to GENERIC, that is, to AR mode with a
                    // session.
                    if ( ( Gdx.input.getRotation () == 270
                            || Gdx.input.getRotation () == 180 )
                            && this.getBackgroundMode () != DisplayMode.NONE )
                    {
                        this.renderable.worldTransform.rotate ( Vector3.Z, 180 );
                    }

                    // The shader is built around this renderable and initialized before it is
                    // assigned for drawing.
                    this.shaderProvider = new TextureIndexShader ( this.renderable );
                    this.shaderProvider.init ();
                    this.renderable.shader = this.shaderProvider;
            }

            // Set before the held callback is queued, so the queued callback finds initialized
            // already true.
            this.initialized = true;

            // We do not lose anything if we call this several times
            if ( this.pendingItem != null )
            {
                this.renderQueue.add ( this.pendingItem );
                this.pendingItem = null;
            }
            // Cleared last, so further calls with tracking on do nothing until a mode change or
            // pause requests another setup.
            this.needsSetup = false;
        }
        else if ( !arSession && this.initialized && this.engine.modeState.mode.equals ( RenderMode.RENDER_MODE_AR ) )
        {
            // Tracking stopped after AR was built. pause will release the AR resources and,
            // because that release clears needsSetup, set it again so the next call with tracking
            // on rebuilds.
            this.needsReset = true;
            this.needsSetup = true;
        }
    }

    @Override
    public final void onModeChangedWithOptions ( final RenderMode previousMode, final RenderMode mode, final Callback update )
    {
        // renderMode is assigned only after this switch, so releaseArResources still sees AR and
        // picks the teardown branch that matches what setup built.
        switch ( mode )
        {
            case RENDER_MODE_VIEWER:
                {
                    // Release AR if was
                    if ( previousMode == RenderMode.RENDER_MODE_AR )
                    {
                        this.releaseArResources ();
                    }
                    // Release preprocessed image if was
                    if (previousMode == RenderMode.RENDER_MODE_FREEZE || previousMode == RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER || previousMode.is2DEditor())
                    {
                        this.releaseFrameResources();
                    }

                    // Recreate quad just in case it is the first time we get in
                    this.createFrame();

                    // Model refresh runs after the new quad exists and before the callback is
                    // queued.
                    this.engine.scene.refreshModels(this.engine.scene.items);

                    this.renderQueue.add ( update );

                }
                break;
            case RENDER_MODE_EDITOR:
            case RENDER_MODE_Y_UP_EDITION:
            case RENDER_MODE_LINE_EDITOR:
            case RENDER_MODE_FREEZE:
            case RENDER_MODE_WHITE_PAGE_EDITOR:
            case RENDER_MODE_WHITE_PAGE_VIEWER:
                {
                    if ( previousMode == RenderMode.RENDER_MODE_AR )
                    {
                        this.releaseArResources ();
                    }

                    // Only a frame left by VIEWER is released here; a frame from another capture
                    // or editor mode is kept.
                    if ( previousMode == RenderMode.RENDER_MODE_VIEWER )
                    {
                        this.releaseFrameResources ();
                    }

                    // If we wanted a screenShot, also create it
                    if ( !previousMode.hasBackgroundCapture() && !previousMode.is2DEditor() )
                    {
                        this.createSnapshotFrame ();
                    }
                    else
                    {
                        // Be sure to reinitialize so the background texture gets displayed
                        this.initialized = mode.hasBackgroundCapture ();
                    }
                    this.renderQueue.add ( update );
                    break;
                }
            case RENDER_MODE_AR:
                {
                    // Re-entering AR from AR does nothing and queues no callback. From any other
                    // mode the old frame is released and setup waits for setArActive.
                    if ( previousMode != RenderMode.RENDER_MODE_AR )
                    {
                        // Tell we have to recreate the screen when AR becomes active again
                        this.needsSetup = true;
                        // We have to wait for a call to #setArActive
                        this.pendingItem = update;
                        this.releaseFrameResources();
                    }
                    break;
                }
            // Unlisted modes queue no callback but still update renderMode below.
            default:
                break;
        }
        this.renderMode = mode;
    }

    /**
     * Builds the full-screen two-color quad with a default ModelBatch and clears the engine's
     * ready flag. It restores the camera's stored field of view when a perspective camera exists,
     * and marks the renderer initialized.
     */
    private void createFrame()
    {
        /*
         * Create a quad that fills the screen.
         */
        this.frame = new Plan ( this.screenWidth, this.screenHeight, this.engine.primaryColor, this.engine.secondaryColor );
        this.modelBatch = new ModelBatch ();
        this.renderable = new Renderable ();
        this.frame.model.nodes.get ( 0 ).parts.get ( 0 ).setRenderable ( this.renderable );
        // Clearing ready keeps pause from rebuilding this quad until the engine sets the flag
        // again.
        this.engine.ready = false;

        /*
         * Apply the current field of view to the new frame in case for instance the screen ratio has changed.
         */
        CameraHolder cameraHolder = this.cameraHolder;

        if ( cameraHolder.perspectiveCamera != null )
        {
            // Video fitting overwrites the camera's field of view; this restores the value the
            // holder keeps.
            cameraHolder.perspectiveCamera.fieldOfView = cameraHolder.fov;
        }
        this.initialized = true;
    }

    /**
     * Builds a screen-sized quad over a blank RGB888 pixmap and marks the texture dirty. The next
     * pause, if a background texture exists and the mode captures backgrounds, then crops that
     * texture and binds it to this quad.
     */
    private void createSnapshotFrame()
    {
        this.frame = new Plan (this.screenWidth,
                this.screenHeight,
                new Pixmap((int) this.screenWidth, (int) this.screenHeight, Pixmap.Format.RGB888));
        this.modelBatch = new ModelBatch ();
        this.renderable = new Renderable ();
        this.textureDirty = true;
        this.frame.model.nodes.get ( 0 ).parts.get ( 0 ).setRenderable ( this.renderable );
        this.initialized = true;
    }

    /**
     * Tears down what setArActive built for the current display mode. Call it while renderMode
     * still holds AR; otherwise getBackgroundMode returns NONE and the default branch runs.
     */
    private void releaseArResources()
    {
        // Cleared first, so pause does not repeat this teardown.
        this.needsReset = false;

        switch (getBackgroundMode())
        {
            case ARKIT:
            case WIKITUDE:
            case ARCORE:
                // Guarded by initialized and the shader, so a second call, or a call in a mode
                // whose setup built no shader, disposes nothing.
                if ( this.initialized && this.videoShader != null )
                {
                    this.videoShader.dispose ();
                    this.videoShader = null;
                    this.disposeVideoResources ();
                    this.renderable = null;

                    if ( this.frame != null )
                    {
                        this.frame.dispose ();
                    }
                    if ( this.modelBatch != null )
                    {
                        this.modelBatch.dispose ();
                    }
                }
                this.needsSetup = false;
                this.initialized = false;
                break;
            default:
                // The same guard pattern for the generic path, keyed on the shader that setup
                // assigned to the renderable.
                if ( this.initialized && this.shaderProvider != null )
                {
                    this.shaderProvider.dispose ();
                    this.shaderProvider = null;

                    this.renderable = null;

                    if ( this.frame != null )
                    {
                        this.frame.dispose ();
                    }

                    if ( this.modelBatch != null )
                    {
                        this.modelBatch.dispose ();
                    }
                    this.renderContext = null;
                }
        }
        // Both flags are cleared again after the switch because the default branch does not clear
        // them; pause sets needsSetup back when it wants a rebuild.
        this.needsSetup = false;
        this.initialized = false;
    }

    /**
     * Disposes and nulls the mesh and each video texture that exists, so repeated calls, or calls
     * after a setup that built none, dispose nothing twice.
     */
    private void disposeVideoResources()
    {
        if ( this.videoMesh != null )
        {
            this.videoMesh.dispose ();
            this.videoMesh = null;
        }
        if ( this.yTexture != null )
        {
            this.yTexture.dispose ();
            this.yTexture = null;
        }
        if ( this.uTexture != null )
        {
            this.uTexture.dispose ();
            this.uTexture = null;
        }
        if ( this.vTexture != null )
        {
            this.vTexture.dispose ();
            this.vTexture = null;
        }
        if ( this.uvTexture != null )
        {
            this.uvTexture.dispose ();
            this.uvTexture = null;
        }
    }

    /**
     * Disposes the frame and batch only while initialized, then clears the flag, so a second call
     * before the next build disposes nothing. The fields keep their old references.
     */
    private void releaseFrameResources()
    {
        if (this.initialized)
        {
            if (this.frame != null)
            {
                this.frame.dispose();
            }
            if (this.modelBatch != null)
            {
                this.modelBatch.dispose();
            }
        }

        this.initialized = false;
    }

    @Override
    public final void create ( )
    {
        // setToOrtho places the camera at half width and half height; translating by minus half
        // moves it to the origin. World point 0,0 is then the screen center, so a 1920x1080 screen
        // shows x from -960 to 960.
        this.orthoCamera = new OrthographicCamera ( this.screenWidth, this.screenHeight );
        this.orthoCamera.setToOrtho ( false, this.screenWidth, this.screenHeight );
        this.orthoCamera.translate ( -this.screenWidth / 2, -this.screenHeight / 2 );
        this.orthoCamera.update ();

        // AR builds nothing here and only requests setup from setArActive; the other listed modes
        // build their quad at once.
        switch ( this.engine.modeState.mode )
        {
            case RENDER_MODE_VIEWER:
                this.createFrame ();
                break;
            case RENDER_MODE_Y_UP_EDITION:
            case RENDER_MODE_LINE_EDITOR:
            case RENDER_MODE_EDITOR:
            case RENDER_MODE_FREEZE:
            case RENDER_MODE_WHITE_PAGE_EDITOR:
            case RENDER_MODE_WHITE_PAGE_VIEWER:
                this.createSnapshotFrame ();
                break;
            case RENDER_MODE_AR:
                this.needsSetup = true;
                break;
        }
    }

    @Override
    public final void resize ( final int width, final int height )
    {
        // Stores the new size and rebuilds the camera and the mode's quad through create. In AR
        // mode, create only sets needsSetup.
        this.screenWidth = width;
        this.screenHeight = height;

        this.create ();
    }

    @Override
    public final void resume ( )
    {
        // Nothing to do
    }

    /**
     * Empty; all background drawing and snapshot capture run in pause.
     */
    @Override
    public final void render ( )
    {
        // Nothing to do
    }

    @Override
    public final void update ( )
    {
        // Nothing to do
    }

    /**
     * Runs the per-call background work: a requested AR teardown, re-cropping and rebinding the
     * snapshot texture, uploading and drawing video planes or the background quad for the display
     * mode, and finally the framebuffer read-back for a pending snapshot.
     */
    @Override
    public final void pause ( )
    {
        /*
         * Reinitialize if was done tracking
         */
        if ( this.needsReset )
        {
            // releaseArResources clears needsSetup, so it is set again afterwards so that
            // setArActive rebuilds.
            this.releaseArResources ();
            this.needsSetup = true;
        }

        // If texture is dirty then upload it
        if ( this.textureDirty && this.backgroundTexture != null && this.renderMode.hasBackgroundCapture() )
        {

            // These ranges and the image size feed the vertex rewrite below. The defaults of 0 to
            // 1 stand when the image already matches the screen size exactly.
            final Vector2 xRange = new Vector2 ();
            final Vector2 yRange = new Vector2 ();
            final int width = this.textureWidth;
            final int height = this.textureHeight;
            final float videoFov = this.textureAngle;

            xRange.set ( 0, 1 );
            yRange.set ( 0, 1 );

            //If the video resolution is sam as the screen resolution nevertheless apply the offset
            if ( width != (int) this.screenWidth || height != (int) this.screenHeight )
            {
                float width_adapt;
                float height_adapt;

                /*
                 *  Check if the image would be greater than the screen. If width comes first then the pixel will be resized so the a picture greater than the screen will be used.
                 *  Apply this resize to all settings. Look if in width, the image is still greater than the screen. In this case, try again with a width-based resize.
                 */
                width_adapt = this.screenWidth;
                height_adapt = width_adapt / width * height;

                if ( height_adapt < this.screenHeight )
                {
                    width_adapt = this.screenHeight * ( (float) width / height );
                    height_adapt = this.screenHeight;

                }

                // Only the width branch writes the camera's field of view, through
                // applyFieldOfView with the snapshot angle; the height branch leaves the camera
                // unchanged.
                if ( (int) width_adapt == (int) this.screenWidth  ) //width have to be adapted
                {
                    //compensate from the aspect ratio of onscreen_size/videosize
                    float width_ratio = this.screenHeight / height_adapt;
                    yRange.set ( ( 1 - width_ratio ) / 2, 1 - ( 1 - width_ratio ) / 2 );
                    //compute the new FOV
                    this.applyFieldOfView ( (int) height_adapt, videoFov );

                }
                //This means the width keeps its position
                else if ( (int) height_adapt == (int) this.screenHeight ) //height have to be adapted
                {
                    //compensate from the aspect ratio of onscreen_size/videosize
                    float height_ratio = ( this.screenWidth / width_adapt );
                    xRange.set ( ( 1 - height_ratio ) / 2, 1 - ( 1 - height_ratio ) / 2 );

                }
            }

            //Change the textures to reflect the new cropping
            if ( this.frame.model != null )
            {
                Mesh mesh = this.frame.model.nodes.get ( 0 ).parts.get ( 0 ).meshPart.mesh;

                // Only a mesh with nine floats per vertex is rewritten, and the writes treat its
                // first four vertices in the order numbered below. Any other layout keeps its
                // texture coordinates.
                if ( mesh.getVertexSize () / 4 == 9 )
                {
                    int floatsPerVertex = mesh.getVertexSize () / 4;
                    int numVertices = mesh.getNumVertices ();
                    // With nine floats per vertex, vertex 0's texture pair sits at indices 7 and 8
                    // and vertex 3's at 34 and 35.
                    final float[] rectangleVertices = new float[numVertices * floatsPerVertex];

                    mesh.getVertices ( rectangleVertices );

                    // The last two floats of each vertex are its texture coordinates
                    rectangleVertices[floatsPerVertex * 1 - 2] = xRange.x; //0
                    rectangleVertices[floatsPerVertex * 1 - 1] = yRange.y; //0
                    rectangleVertices[floatsPerVertex * 2 - 2] = xRange.y; //1
                    rectangleVertices[floatsPerVertex * 2 - 1] = yRange.y; //1
                    rectangleVertices[floatsPerVertex * 3 - 2] = xRange.y; //2
                    rectangleVertices[floatsPerVertex * 3 - 1] = yRange.x; //2
                    rectangleVertices[floatsPerVertex * 4 - 2] = xRange.x; //3
                    rectangleVertices[floatsPerVertex * 4 - 1] = yRange.x; //3

                    // Only the eight texture values changed. Vertices 0 and 1 take v from yRange.y
                    // and vertices 2 and 3 from yRange.x.
                    mesh.setVertices ( rectangleVertices );
                }
            }

            // The material is rebuilt from scratch, with a depth function of 0 and the snapshot
            // texture as the diffuse map. libGDX's RenderContext treats a depth function of 0 as
            // depth test off.
            this.renderable.material.clear ();
            // Update texture
            this.renderable.material.set ( new DepthTestAttribute (
                    0 ),
                    new TextureMapAttribute ( TextureAttribute.Diffuse, this.backgroundTexture
                    ) );

            // Cleared only here, so the crop and rebind happen once per new image or new snapshot
            // quad.
            this.textureDirty = false;
        }
        // Reset the matrix in case the window has been resized
        this.orthoCamera.update ();

        //Rendering background video

        switch (getBackgroundMode())
        {
            case WIKITUDE:
                // Nothing is drawn in this mode until the Y plane buffer exists.
                if ( this.yBuffer != null )
                {

                    // Bind texture to first channel
                    this.yTexture.bind ( 0 );
                    // glTexImage2D reallocates and fills the texture bound on the active unit on
                    // every call; the Y plane is videoWidth by videoHeight at one byte per texel.
                    // Linear filtering and edge clamping are then set for that same texture.
                    Gdx.gl.glTexImage2D ( GL20.GL_TEXTURE_2D, 0, GL20.GL_LUMINANCE, this.videoWidth, this.videoHeight, 0, GL20.GL_LUMINANCE, GL20.GL_UNSIGNED_BYTE, this.yBuffer );
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR);
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);

                    // channel-1
                    this.uTexture.bind ( 1 );
                    Gdx.gl.glTexImage2D ( GL20.GL_TEXTURE_2D, 0, GL20.GL_LUMINANCE, this.videoWidth/2, this.videoHeight/2, 0, GL20.GL_LUMINANCE, GL20.GL_UNSIGNED_BYTE, this.uBuffer );
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR);
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);

                    // channel-2
                    this.vTexture.bind ( 2 );
                    Gdx.gl.glTexImage2D ( GL20.GL_TEXTURE_2D, 0, GL20.GL_LUMINANCE, this.videoWidth/2, this.videoHeight/2, 0, GL20.GL_LUMINANCE, GL20.GL_UNSIGNED_BYTE, this.vBuffer );
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR);
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);

                    // Use the ShaderProgram
                    this.videoShader.begin ();

                    // Sampler uniforms name the texture units bound above: Y on 0, U on 1 and V on
                    // 2.
                    this.videoShader.setUniformi ( "y_texture", 0 );
                    this.videoShader.setUniformi ( "u_texture", 1 );
                    this.videoShader.setUniformi ( "v_texture", 2 );


                    // The quad is already in clip space, so no camera matrix takes part in drawing
                    // it.
                    videoMesh.render ( videoShader, GL20.GL_TRIANGLES );

                    this.videoShader.end ();
                }
                break;
            case ARKIT:
                if ( this.yBuffer != null && this.uvBuffer != null )
                {
                    // Refit the video when the scale changed
                    final float scale = this.arSession.getEngine ().getScale ();

                    // The quad is refitted only when the engine scale has moved by at least 1e-5
                    // since the last refit. lastScale is updated even when the engine or mesh is
                    // missing.
                    if ( Math.abs ( scale - this.lastScale ) >= 1e-5f )
                    {
                        final ArEngine engine = this.arSession.getEngine ();
                        if ( engine != null && this.videoMesh != null )
                        {
                            final Vector2 xRange = new Vector2 ();
                            final Vector2 yRange = new Vector2 ();
                            // Rebuilds the same four-vertex layout as setup with the new crop, and
                            // the camera takes the fitted field of view.
                            this.cameraHolder.perspectiveCamera.fieldOfView = this.fitVideoToScreen ( this.videoWidth, this.videoHeight, engine.getScale (), xRange, yRange );
                            this.cameraHolder.perspectiveCamera.update ();
                            float[] rectangleVertices = new float[16];
                            rectangleVertices[0] = -1;//0
                            rectangleVertices[1] = +1;
                            rectangleVertices[2] = xRange.x;
                            rectangleVertices[3] = yRange.x;

                            rectangleVertices[4] = -1;//1
                            rectangleVertices[5] = -1;
                            rectangleVertices[6] = xRange.x;
                            rectangleVertices[7] = yRange.y;

                            rectangleVertices[8] = +1;//2
                            rectangleVertices[9] = -1;
                            rectangleVertices[10] = xRange.y;
                            rectangleVertices[11] = yRange.y;

                            rectangleVertices[12] = +1;//3
                            rectangleVertices[13] = +1;
                            rectangleVertices[14] = xRange.y;
                            rectangleVertices[15] = yRange.x;
                            this.videoMesh.setVertices ( rectangleVertices );
                        }
                        this.lastScale = scale;
                    }
                    // Bind texture to first channel
                    this.yTexture.bind ( 0 );


                    Gdx.gl.glTexImage2D ( GL20.GL_TEXTURE_2D, 0, GL20.GL_LUMINANCE, this.videoWidth, this.videoHeight, 0, GL20.GL_LUMINANCE, GL20.GL_UNSIGNED_BYTE, this.yBuffer );
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR);
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);

                    // channel-1
                    this.uvTexture.bind ( 1 );

                    // The interleaved plane is uploaded at half width and half height with two
                    // bytes per texel, which puts Cb in the color channels and Cr in alpha, as the
                    // shader expects.
                    Gdx.gl.glTexImage2D ( GL20.GL_TEXTURE_2D, 0, GL20.GL_LUMINANCE_ALPHA , this.videoWidth/2, this.videoHeight/2, 0, GL20.GL_LUMINANCE_ALPHA, GL20.GL_UNSIGNED_BYTE, this.uvBuffer );
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR);
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
                    Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);

                    // Use the ShaderProgram
                    this.videoShader.begin ();

                    this.videoShader.setUniformi ( "y_texture", 0 );
                    // Units match the binds above: Y on 0, interleaved chroma on 1.
                    this.videoShader.setUniformi ( "uv_texture", 1 );
                    this.videoMesh.render ( this.videoShader, GL20.GL_TRIANGLES );
                    this.videoShader.end ();
                }
                break;
            case ARCORE:
                // This mode draws no video here; the engine's scale is copied into the camera's
                // field of view on each call.
                this.cameraHolder.perspectiveCamera.fieldOfView= this.arSession.getEngine ().getScale ();
                break;
            default:
                /*
                 * Render the background first regardless of the render mode.
                 * This draws the AR camera screenshot or the loaded background if available.
                 */
                if ( this.initialized )
                {
                    // If the device has rotated, reapply the rotation to the background
                    if ( Gdx.input.getRotation () != this.lastRotation && this.renderMode == RenderMode.RENDER_MODE_AR )
                    {
                        this.renderable.worldTransform.rotate ( Vector3.Z, Gdx.input.getRotation () - this.lastRotation );
                        this.lastRotation = Gdx.input.getRotation ();
                    }

                    // The render context exists only after the generic AR setup, so it is opened
                    // only in AR mode and only when it was created.
                    if ( this.renderMode == RenderMode.RENDER_MODE_AR && renderContext!=null )
                    {
                        this.renderContext.begin ();
                    }

                    if ( this.engine != null )
                    {
                        // When the engine flags ready, the colored quad is rebuilt with the
                        // engine's current colors, reusing the existing batch. The flag is then
                        // cleared so the rebuild happens once per signal.
                        if ( this.engine.ready )
                        {
                            if ( this.frame != null )
                            {
                                this.frame.dispose ();
                            }
                            this.frame = new Plan ( this.screenWidth, this.screenHeight, this.engine.primaryColor, this.engine.secondaryColor );
                            this.renderable = new Renderable ();
                            this.frame.model.nodes.get ( 0 ).parts.get ( 0 ).setRenderable ( this.renderable );
                            this.initialized = true;
                            this.engine.ready = false;
                        }
                    }

                    // Background rendering
                    this.modelBatch.begin ( this.orthoCamera );
                    this.modelBatch.render ( this.renderable );
                    this.modelBatch.end ();

                    if ( this.renderMode == RenderMode.RENDER_MODE_AR && renderContext!=null )
                    {
                        this.renderContext.end ();
                    }
                }

                break;
        }



        /*
         * Emit snapshot if any
         */
        if ( this.pendingSnapshot )
        {
            // Reads the whole back buffer at this point, after this call drew the background, and
            // hands the image to subscribers of the engine's snapshots stream.
            this.pendingFrame.image = Pixmap.createFromFrameBuffer ( 0, 0, Gdx.graphics.getBackBufferWidth (), Gdx.graphics.getBackBufferHeight () );
            this.resultSink.publish ( this.pendingFrame );
            this.pendingSnapshot = false;
        }

    }

    /**
     * Records the snapshot to fill and requests a framebuffer capture on the next pause. A second
     * call before then replaces the first item.
     */
    @Override
    public final void onAttach ( final ModelSnapshot item )
    {
        this.pendingFrame = item;
        this.pendingSnapshot = true;
    }

    /**
     * Takes a detached snapshot. If it carries an image, or no frame is pending, it becomes the
     * pending frame and its image replaces the background texture. Otherwise only its bounds are
     * copied onto the pending frame.
     */
    @Override
    public final void onDetach ( final ModelSnapshot detached )
    {
        /*
         * Without a new image, only update the bounds of the current snapshot.
         */
        if (this.pendingFrame == null || detached.image != null)
        {
            this.pendingFrame = detached;

            this.textureDirty = true;
            // The snapshot's radius is kept as the texture angle, which pause uses as the image's
            // field of view when cropping.
            this.textureAngle = detached.radius;
            if (detached.image != null)
            {
                // The image size sets the crop in pause. The old texture is disposed, and the
                // pixmap is disposed once it has been uploaded into the new texture.
                this.textureWidth = detached.image.getWidth();
                this.textureHeight = detached.image.getHeight();
                if (this.backgroundTexture != null)
                {
                    this.backgroundTexture.dispose();
                }
                this.backgroundTexture = new Texture(detached.image);
                detached.image.dispose();
            }
        }
        else
        {
            // A frame without an image, while one is pending, updates only the bounds and keeps
            // the image, texture and angle.
            this.pendingFrame.min = detached.min;
            this.pendingFrame.max = detached.max;
            this.pendingFrame.center = detached.center;
            this.pendingFrame.radius = detached.radius;
        }
    }

    /**
     * Frees the shaders of the current display mode, then the video resources, sink, frame, batch
     * and background texture. Afterwards orthoCamera is null, and pause updates it on every call.
     */
    public final void release ( )
    {
        // The branch depends on renderMode and arSession at call time, just as it did during
        // setup.
        switch (getBackgroundMode())
        {
            case ARKIT:
                if ( this.videoShader != null )
                {
                    this.videoShader.dispose ();
                    this.videoShader = null;
                }
                break;
            case WIKITUDE:
                if ( this.videoShader != null )
                {
                    this.videoShader.dispose ();
                    this.videoShader = null;
                }
                break;
            case ARCORE:
                break;
            default:
                this.renderContext = null;
                if ( this.shaderProvider != null )
                {
                    this.shaderProvider.dispose ();
                    this.shaderProvider = null;
                }
        }

        // Video textures and mesh are freed for every mode; the helper skips anything already
        // null.
        this.disposeVideoResources ();

        if (this.resultSink != null)
        {
            this.resultSink.dispose();
        }

        if ( this.frame != null )
        {
            this.frame.dispose ();
        }

        // The sink is disposed before it is nulled, so subscribers of the engine's snapshots
        // stream receive nothing further.
        this.resultSink = null;
        this.frame = null;

        if ( this.modelBatch != null )
        {
            this.modelBatch.dispose ();
            this.modelBatch = null;
        }

        this.orthoCamera = null;

        if ( this.backgroundTexture != null )
        {
            this.backgroundTexture.dispose ();
        }
    }

    @Override
    public final void hide ( )
    {
        // Nothing to do
    }

    @Override
    public final void onReset (    )
    {
        // Nothing to do
    }

    @Override
    public final void onModeChanged ( final RenderMode previous, final RenderMode current )
    {
        // Nothing to do
    }

    /**
     * Background source picked by getBackgroundMode. NONE and GENERIC draw the Plan quad through
     * the model batch, WIKITUDE and ARKIT draw raw video planes with their own shader, and ARCORE
     * draws nothing here.
     */
    enum DisplayMode
    {
        NONE,
        GENERIC,
        WIKITUDE,
        ARKIT,
        ARCORE
    }
}
