/*
 * Runs ArCoreEngine headless. The libGDX globals get do-nothing proxies and the mock graphics and
 * input, the Session camera pose is set statically, and a Scene listener keeps the camera position
 * reported to it. Each engine.start() call is driven as one frame. The test follows the tracker's
 * search state from INITIALIZING to TRACKING after two seconds of steady pose. It then checks the
 * camera reported in millimetres relative to the floor, repeats the check after a moved pose, and
 * ends with isReady() sending the state back to SEARCHING.
 */
package com.talrerel.osmose.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.talrerel.reactive.BehaviorSubject;
import com.talrerel.reactive.Observable;
import com.talrerel.osmose.tracking.ArFrameListener;
import com.talrerel.osmose.tracking.Tracker.SearchState;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ArCoreEngineTest {

    /** An interface whose methods do nothing; they return 1 for an int (a GL handle), else zero. */
    @SuppressWarnings("unchecked")
    private static <T> T idle(Class<T> type) {
        // Answers every call by its return type. An int gets 1, so created GL handles are nonzero;
        // other primitives get false or zero, and object types get null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            Object zero = r == boolean.class ? (Object) false : r == float.class ? (Object) 0f
                    : r == long.class ? (Object) 0L : r == double.class ? (Object) 0d : null;
            return r == int.class ? (Object) 1 : zero;
        });
    }

    /** The scene side: keeps the last camera pose. */
    private static final class Scene implements ArFrameListener {
        /**
         * Filled by updateCamera with the position only; the up, direction and down vectors are
         * dropped.
         */
        float[] camera;
        /**
         * The last value passed to setArActive.
         */
        boolean active;

        @Override public void updateCamera(float posX, float posY, float posZ, float upX, float upY, float upZ,
                float dirX, float dirY, float dirZ, float downX, float downY, float downZ) {
            camera = new float[]{posX, posY, posZ};
        }
        @Override public void fillProjection(FloatBuffer points, float[] transform) {}
        @Override public void onScreenTap(Vector2 position) {}
        @Override public void setArActive(boolean active) { this.active = active; }
        /**
         * Returns a fresh subject on every call, starting at PT_CLOUD_DISABLE.
         */
        @Override public Observable<ArEventType> getState() { return new BehaviorSubject<>(ArEventType.PT_CLOUD_DISABLE); }
        @Override public int getRotation() { return 0; }
    }

    @Test
    public void tracksTheFloorPlaneAndReportsTheCameraAboveIt() throws Exception {
        // Loads the libGDX natives before any libGDX object is created below.
        GdxNativesLoader.load();
        Gdx.app = idle(Application.class);
        Gdx.gl = Gdx.gl20 = idle(GL20.class);
        Gdx.graphics = new MockGraphics();
        Gdx.input = new MockInput();
        // Turned off so that setting a uniform the shader does not declare does not throw.
        ShaderProgram.pedantic = false;
        // Camera at the origin with the identity rotation.
        Session.setCameraPose(new Pose(new float[]{0f, 0f, 0f}, new float[]{0f, 0f, 0f, 1f}));
        SearchState[] state = new SearchState[1];
        Scene scene = new Scene();
        ArCoreEngine engine = new ArCoreEngine();
        // Subscribed before start so that every state the tracker emits, INITIALIZING included,
        // lands in state[0].
        engine.getTracker().getSearchState().subscribe(s -> state[0] = s);
        engine.setTarget(Robolectric.buildActivity(Activity.class).setup().get());
        engine.setFrameListener(scene);
        engine.createSession();
        engine.resume();

        engine.start();
        // After the first frame the tracker is initializing and the scene has been switched to AR.
        assertEquals(SearchState.INITIALIZING, state[0]);
        assertTrue(scene.active);
        Thread.sleep(2050); // the engine waits two seconds of steady tracking before anchoring
        // Three more frames after the steady period let the engine anchor and report the camera.
        for (int frame = 0; frame < 3; frame++) {
            engine.start();
        }
        assertEquals(SearchState.TRACKING, state[0]);
        // the floor lies 1.4 m below and 1 m before the start: the camera is reported from it, in mm
        assertEquals(1400, scene.camera[1], 0.5);
        // Both values are compared with a tolerance of 0.5 mm.
        assertEquals(1000, scene.camera[2], 0.5);

        // Moves the camera 0.5 m along x and 0.2 m up. The report becomes x = 500 mm and y = 1400
        // + 200 = 1600 mm, so positions stay offset from the floor anchor and are scaled by 1000.
        Session.setCameraPose(new Pose(new float[]{0.5f, 0.2f, 0f}, new float[]{0f, 0f, 0f, 1f}));
        engine.start();
        assertEquals(500, scene.camera[0], 0.5);
        assertEquals(1600, scene.camera[1], 0.5);

        // Its return value is not checked; the call is made only for its effect on the search
        // state.
        engine.isReady();
        assertEquals(SearchState.SEARCHING, state[0]);
    }
}
