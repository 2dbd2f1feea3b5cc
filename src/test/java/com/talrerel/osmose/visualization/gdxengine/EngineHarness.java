package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.talrerel.graphics.HeadlessGdx;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;
import com.talrerel.osmose.visualization.gdxengine.helpers.ImageOverlay;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.poi.ViewFinder;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

/**
 * The engine as the program starts it, on libGDX's headless backend. Its GL does nothing, but hands out
 * shader and program ids and reports them compiled and linked, and frame buffers complete.
 */
final class EngineHarness {
    static SceneListener start(RenderModeManager.RenderMode mode, int flags) {
        HeadlessGdx.start();
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
            (proxy, method, args) -> {
                String name = method.getName();
                if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv"))
                    && ((int) args[1] == GL20.GL_COMPILE_STATUS || (int) args[1] == GL20.GL_LINK_STATUS)) {
                    ((IntBuffer) args[2]).put(0, 1);
                }
                if (name.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
                if (name.startsWith("glCreate")) return 1;
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == String.class) return "";
                if (type == float.class) return 0f;
                return type == int.class ? 0 : null;
            });
        SceneListener listener = new SceneListener(mode, flags, new ImageOverlay.ImageConfig("", 0),
            new ViewFinder.Options(ViewFinder.Mode.BOX), false, false);
        listener.create();
        listener.resize(640, 480);
        return listener;
    }

    static void step(SceneListener listener, int frames) {
        for (int i = 0; i < frames; i++) listener.render();
    }
}
