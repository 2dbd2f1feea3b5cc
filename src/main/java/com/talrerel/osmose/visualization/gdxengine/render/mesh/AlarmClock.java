/*
 * Loads a static alarm-clock model through the shared main asset manager, makes a scene instance
 * of it and gives it a spin that loops without end. loadModel loads synchronously, moves several
 * named nodes under the Sphere node and builds a two-second rotate animation about Y, which an
 * AnimationController plays. update then advances that controller by the frame time, so loadModel
 * must run before the first update; until then animator is still null.
 */
package com.talrerel.osmose.visualization.gdxengine.render.mesh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.model.Animation;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodeAnimation;
import com.badlogic.gdx.graphics.g3d.model.NodeKeyframe;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.model.loader.material.MaterialModel;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.texture.target.TextureTarget;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;

public final class AlarmClock extends ModelRenderer {

    /**
     * Created in loadModel and bound to this.instance; null until then.
     */
    private AnimationController animator;

    public final void loadModel() {
        /*
            Charger images
         */
        AssetDisposer.mainAssets.load( "3d/finder/alarm_ao.jpg", TextureTarget.class );
        AssetDisposer.mainAssets.load( "3d/finder/bureau01.jpg", TextureTarget.class );
        AssetDisposer.mainAssets.load( "3d/finder/bureau01_blur_06.jpg", TextureTarget.class );
        AssetDisposer.mainAssets.load( "3d/finder/grundge02.jpg", TextureTarget.class );
        AssetDisposer.mainAssets.load( "3d/finder/shadow.jpg", TextureTarget.class );
        AssetDisposer.mainAssets.load( "3d/finder/time.jpg", TextureTarget.class );
        AssetDisposer.mainAssets.load( "3d/finder/alarmclock_static.g3dj", BuiltModel.class );
        // Blocks until every queued asset, the six images and the model, has finished loading, so
        // the model can be fetched straight after.
        AssetDisposer.mainAssets.finishLoading();
        /*
        Appliquer material
         */
        this.builtModel =
            ( GdxBuiltModel ) AssetDisposer.mainAssets.get( "3d/finder/alarmclock_static.g3dj", BuiltModel.class );
        MaterialModel.applyBlendModesOf( this.builtModel );

        // créer renderable
        this.instance = new SceneModelInstance( this.builtModel );

        final Node sphereHubNode = this.instance.getNode( "Sphere" );
        // attachTo makes each node a child of Sphere, so the rotation keyed on Sphere below also
        // carries Timer.cadran, Glass, Cylinder.001 and Cube.
        this.instance.getNode( "Timer.cadran" ).attachTo( sphereHubNode );
        this.instance.getNode( "Glass" ).attachTo( sphereHubNode );
        this.instance.getNode( "Cylinder.001" ).attachTo( sphereHubNode );
        this.instance.getNode( "Cube" ).attachTo( sphereHubNode );

        // controller qui contient animation avec nom
        final Animation newAnimation = new Animation();
        newAnimation.duration = 2f;
        newAnimation.id = "rotate";

        final NodeAnimation spehereNode = new NodeAnimation();
        spehereNode.node = this.instance.getNode( "Sphere" );
        /*
          Rotation
         */
        final float delta = ( newAnimation.duration / 4 );
        spehereNode.rotation = new Array<>();
        // Angles step by 90 degrees from -180 to 180. A -180 and a 180 rotation about Y are the
        // same orientation, so keying only the two ends would interpolate to no movement. The
        // three middle keys force one full turn in a single direction.
        spehereNode.rotation.add( new NodeKeyframe( 0f, new Quaternion( Vector3.Y.cpy(), -180f ) ) );
        spehereNode.rotation.add(new NodeKeyframe( delta, new Quaternion( Vector3.Y.cpy(), -90f )));
        spehereNode.rotation.add(new NodeKeyframe( delta * 2, new Quaternion( Vector3.Y.cpy(), 0f )));
        spehereNode.rotation.add(new NodeKeyframe( delta * 3, new Quaternion( Vector3.Y.cpy(), 90f )));
        spehereNode.rotation.add(new NodeKeyframe( newAnimation.duration, new Quaternion( Vector3.Y.cpy(), 180f )));
        /*
          apply
         */
        newAnimation.nodeAnimations.add( spehereNode );
        this.instance.animations.add( newAnimation );
        this.animator = new AnimationController( this.instance );
        // A loop count of -1 makes the controller repeat rotate without end.
        this.animator.setAnimation( "rotate", -1 );
    }

    @Override public final void update() {
        super.update();

        // Advances the spin by the seconds since the last frame, so one turn takes 2 s at any
        // frame rate.
        this.animator.update( Gdx.graphics.getDeltaTime() );
    }
}
