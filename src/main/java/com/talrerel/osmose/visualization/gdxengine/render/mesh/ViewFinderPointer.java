/*
 * Builds a pointer that sits where the camera's view meets the ground plane y = 0 and turns to
 * face the camera horizontally. The constructor assembles three textured quads as the nodes floor,
 * shadow and front, wraps them in a scene instance and starts a looping one-second bounce
 * animation. That animation lifts front and rescales shadow. Each update while visible moves the
 * scene to the latest hit point, rotates it from Z toward the flattened reverse camera direction
 * and advances the animation. super.update runs every frame either way.
 */
package com.talrerel.osmose.visualization.gdxengine.render.mesh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.model.Animation;
import com.badlogic.gdx.graphics.g3d.model.NodeAnimation;
import com.badlogic.gdx.graphics.g3d.model.NodeKeyframe;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.graphics.TextureMapAttribute;
import com.talrerel.osmose.visualization.gdxengine.helpers.RayPicking;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;

public final class ViewFinderPointer extends ModelRenderer {

    private final PerspectiveCamera camera;
    private final Plane floorPlane;
    /**
     * A single vector filled by each picking call and reused across frames.
     */
    private final Vector3 hitPoint = new Vector3();
    private AnimationController animator;
    /**
     * Default image for the front quad; the constructor replaces it only with a non-null,
     * non-empty path.
     */
    private String texturePath = "3d/finder/pointer-01-main.png";

    public ViewFinderPointer(
        final PerspectiveCamera initialCamera, final String nouveauTexture
    ) {
        super();
        this.camera = initialCamera;
        if ( nouveauTexture != null && !nouveauTexture.isEmpty() ) {
            this.texturePath = nouveauTexture;
        }


        final ModelBuilder builder = new ModelBuilder();
        builder.begin();

        // Each builder.node() starts a new node and the part built after it belongs to that node,
        // so these ids are the names getNode looks up later.
        builder.node().id = "floor";
        // This layout has position, one UV set and packed color but no normal. The texture is
        // opened straight from its path, not through the asset manager, and the quad built from it
        // is 1000 by 1000 at y = 0.
        final MeshPartBuilder partFloor = builder
            .part(
                "plane_floor", GL20.GL_TRIANGLES,
                new VertexAttributes( new VertexAttribute(
                    VertexAttributes.Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE ),
                                      new VertexAttribute(
                                          VertexAttributes.Usage.TextureCoordinates, 2,
                                          ShaderProgram.TEXCOORD_ATTRIBUTE + "0"
                                      ), new VertexAttribute(
                    VertexAttributes.Usage.ColorPacked, 4, ShaderProgram.COLOR_ATTRIBUTE
                ) ),
                new Material(
                    new TextureMapAttribute(
                        TextureMapAttribute.Diffuse,
                        new Texture(
                        "3d/finder/pointer-01-cible.png" ) ),
                    ColorAttribute.createDiffuse( com.badlogic.gdx.graphics.Color.WHITE ),
                    new BlendingAttribute( true, 1 )
                )
            );

        // plancher


        partFloor.rect(
            new Vector3( -500, 0f, -500 ), new Vector3( -500, 0f, 500 ),
            new Vector3( 500, 0f, 500 ), new Vector3( 500, 0f, -500 ),
            Vector3.Y.cpy()
        );
        // The shadow quad repeats the floor's square one unit higher, at y = 1, so the two are not
        // coplanar, and it blends at 0.6 opacity.
        builder.node().id = "shadow";
        final MeshPartBuilder partShadow = builder
            .part(
                "plane_shadow", GL20.GL_TRIANGLES,
                new VertexAttributes( new VertexAttribute(
                    VertexAttributes.Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE ),
                                      new VertexAttribute(
                                          VertexAttributes.Usage.TextureCoordinates, 2,
                                          ShaderProgram.TEXCOORD_ATTRIBUTE + "0"
                                      ), new VertexAttribute(
                    VertexAttributes.Usage.ColorPacked, 4, ShaderProgram.COLOR_ATTRIBUTE
                ) ),
                new Material(
                    new TextureMapAttribute(
                        TextureMapAttribute.Diffuse,
                        new Texture(
                        "3d/finder/pointer-01-ombre.png" ) ),
                    ColorAttribute.createDiffuse( com.badlogic.gdx.graphics.Color.WHITE ),
                    new BlendingAttribute( true, 0.6f )
                )
            );
        partShadow.rect(
            new Vector3( -500, 1f, -500 ), new Vector3( -500, 1f, 500 ),
            new Vector3( 500, 1f, 500 ), new Vector3( 500, 1f, -500 ), Vector3.Y.cpy()
        );
        // Only this part includes a normal attribute. Its quad stands upright in the XY plane,
        // with x from -500 to 500 and y from 0 to 1000, facing along Z, the axis update rotates
        // from.
        builder.node().id = "front";
        final MeshPartBuilder partFront = builder.part(
            "plane_front", GL20.GL_TRIANGLES,
            new VertexAttributes( new VertexAttribute(
                VertexAttributes.Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE ),
                                  new VertexAttribute(
                                      VertexAttributes.Usage.Normal, 3, ShaderProgram.NORMAL_ATTRIBUTE
                                  ), new VertexAttribute(
                VertexAttributes.Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "0"
            ), new VertexAttribute(
                VertexAttributes.Usage.ColorPacked, 4, ShaderProgram.COLOR_ATTRIBUTE
            ) ),
            new Material(
                new TextureMapAttribute( TextureMapAttribute.Diffuse, new Texture( this.texturePath ) ),
                ColorAttribute.createDiffuse( com.badlogic.gdx.graphics.Color.WHITE ),
                new BlendingAttribute( true, 1 )
            )
        );
        // counter y
        final float bumpFactor = 1f;
        // bumpFactor scales every corner; at 1 the size stays unchanged.
        partFront.rect(
            new Vector3( -500 * bumpFactor, 0f, 0f ), new Vector3( 500 * bumpFactor, 0f, 0f ),
            new Vector3( 500 * bumpFactor, 1000 * bumpFactor, 0f ),
            new Vector3( -500 * bumpFactor, 1000 * bumpFactor, 0f ), Vector3.Y.cpy()
        );

        // Méthode utilisant rectangles
        this.builtModel =
            new GdxBuiltModel( builder.end(), "internal_ViewFinderPointer" );

        this.instance = new SceneModelInstance( this.builtModel );
        // The ground plane y = 0 through the origin, used for picking in update.
        this.floorPlane = new Plane( Vector3.Y, Vector3.Zero );

        // controller qui contient animation avec nom
        final Animation newAnimation = new Animation();
        // A one-second loop, so the peak key at three quarters of it falls at 0.75 s.
        newAnimation.duration = 1f; //en secondes
        newAnimation.id = "bounce";

        final NodeAnimation floorNode = new NodeAnimation();
        // floorNode animates front: it rises from 0 to 200 on Y over 0.75 s and drops back in the
        // last 0.25 s, so the fall is three times faster than the rise.
        floorNode.node = this.instance.getNode( "front" );
        // translation
        floorNode.translation = new Array<>();
        floorNode.translation.add( new NodeKeyframe( 0f, Vector3.Zero.cpy() ) );
        floorNode.translation.add(
            new NodeKeyframe(
                ( newAnimation.duration / 4 ) * 3, Vector3.Y.cpy().scl( 200 )
            )
        );
        floorNode.translation.add( new NodeKeyframe( newAnimation.duration, Vector3.Zero.cpy() ) );

        final NodeAnimation planeNode = new NodeAnimation();
        planeNode.node = this.instance.getNode( "floor" );
        // scaling
        planeNode.scaling = new Array<>();
        planeNode.scaling.add( new NodeKeyframe( 0f, new Vector3( 0.7f, 0.7f, 0.7f ) ) );
        planeNode.scaling.add(
            new NodeKeyframe(
                ( newAnimation.duration / 4 ) * 3,
                new Vector3( 1f, 1f, 1f )
            )
        );
        planeNode.scaling.add(
            new NodeKeyframe(
                newAnimation.duration,
                new Vector3( 0.7f, 0.7f, 0.7f )
            )
        );

        // The shadow shrinks from 1.3 to 1 while front rises, then grows back as it falls, keyed
        // at the same times.
        final NodeAnimation shadowNode = new NodeAnimation();
        shadowNode.node = this.instance.getNode( "shadow" );
        // scaling
        shadowNode.scaling = new Array<>();
        shadowNode.scaling.add( new NodeKeyframe( 0f, new Vector3( 1.3f, 1.3f, 1.3f ) ) );
        shadowNode.scaling.add(
            new NodeKeyframe(
                ( newAnimation.duration / 4 ) * 3,
                new Vector3( 1f, 1f, 1f )
            )
        );
        shadowNode.scaling.add(
            new NodeKeyframe(
                newAnimation.duration, new Vector3( 1.3f, 1.3f, 1.3f )
            )
        );

        newAnimation.nodeAnimations.add( floorNode );
        newAnimation.nodeAnimations.add( shadowNode );
        this.instance.animations.add( newAnimation );
        this.animator = new AnimationController( this.instance );
        // A loop count of -1 repeats bounce without end.
        this.animator.setAnimation( "bounce", -1 );
    }

    @Override public final void update() {
        // Nothing moves or animates while hidden, so the bounce pauses where it was.
        if ( this.visible ) {
            // The scene moves only on a hit; with no hit it stays at the last point.
            if ( RayPicking.intersectCameraPlane( this.camera, this.floorPlane, this.hitPoint ) ) {
                this.scene.translate( this.hitPoint, false );
            }
            // Scaling by (-1, 0, -1) drops the vertical part and reverses the rest. A direction of
            // (0, -0.6, -0.8) becomes (0, 0, 0.8), normalised to (0, 0, 1), pointing back toward
            // the camera. Looking straight down gives a zero vector, which nor() leaves at zero.
            final Vector3 newDirection =
                this.camera.direction.cpy().scl( -1, 0, -1 ).nor();
            // The rotation runs from Z, the axis the front quad faces along, to newDirection.
            this.scene.rotateFromVectors( Vector3.Z.cpy(), newDirection );
            // Frame time drives the animation, so one bounce takes one second at any frame rate.
            this.animator.update( Gdx.graphics.getDeltaTime() );
        }
        // Runs even when the pointer is hidden.
        super.update();
    }

}
