/*
 * Boots the app's SceneListener on libGDX's headless backend, with Gdx's globals swapped. GL,
 * files and graphics are replaced by stubs, and input by a stub that keeps the processor. start
 * saves the backend's originals in static fields, and stop puts them back, so every start must be
 * followed by stop before the next one. load writes g3dj text to a temporary file and loads it
 * through Commands. It then renders a few frames so the load can finish, and looks the node up by
 * id. tap sends a down and an up event to whichever input processor the app has set.
 */
package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.backends.headless.HeadlessFileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.SharedLibraryLoader;
import com.talrerel.graphics.HeadlessGdx;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;
import com.talrerel.osmose.visualization.gdxengine.command.Commands;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.ViewFinder;


import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The engine as the program starts it, on libGDX's headless backend, with a 640x480 screen of density
 * 1, 30 frames a second and an input that keeps the processor the app sets (the headless graphics
 * report 0x0, no density and no time). Its GL does nothing, but hands out ids for shaders, programs
 * and buffers, reports them compiled and linked, frame buffers complete and 16 for every limit.
 * Gdx.files.internal reads the app's assets (src/main/assets), as the Android backend does.
 */
final class EngineHarness {
    /** A 400 x 600 x 300 box in libGDX's g3dj form. */
    static final String MODEL = "{version:[0,1],meshes:[{attributes:[POSITION,NORMAL,TEXCOORD0],vertices:["
        + "0,0,0,0,1,0,0,0, 0,0,300,0,1,0,0,0, 0,600,0,0,1,0,0,0, 0,600,300,0,1,0,0,0, 400,0,0,0,1,0,0,0,"
        + " 400,0,300,0,1,0,0,0, 400,600,0,0,1,0,0,0, 400,600,300,0,1,0,0,0],parts:[{id:box,type:TRIANGLES,"
        + "indices:[0,2,3,0,3,1,4,5,7,4,7,6,0,1,5,0,5,4,2,6,7,2,7,3,0,4,6,0,6,2,1,3,7,1,7,5]}]}],"
        + "materials:[{id:wood,diffuse:[1,0.5,0.25]}],nodes:[{id:body,parts:[{meshpartid:box,materialid:wood}]}]}";
    /**
     * Static, so only one started engine at a time has somewhere to keep the originals.
     */
    private static com.badlogic.gdx.Files files;
    private static GL20 gl;
    private static Graphics graphics;
    private static Input input;

    static SceneListener start(RenderModeManager.RenderMode mode, int flags) {
        // Started first, so the Gdx globals saved below exist.
        HeadlessGdx.start();
        // The engine draws its text with FreeType: its desktop natives are on the test class path.
        new SharedLibraryLoader().load("gdx-freetype");
        gl = Gdx.gl20;
        graphics = Gdx.graphics;
        input = Gdx.input;
        // Every create or gen call returns 1, so each new shader, program or buffer gets id 1. Any
        // glGetIntegerv writes 16 into slot 0, and calls with other return types get false, "",
        // 0f, 0 or null.
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
            (proxy, method, args) -> {
                String name = method.getName();
                // Only a compile or link status query gets 1 written into slot 0 of the result
                // buffer; other shader and program queries are left untouched.
                if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv"))
                    && ((int) args[1] == GL20.GL_COMPILE_STATUS || (int) args[1] == GL20.GL_LINK_STATUS)) {
                    ((IntBuffer) args[2]).put(0, 1);
                }
                if (name.equals("glGetIntegerv")) ((IntBuffer) args[1]).put(0, 16);
                if (name.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
                if (name.startsWith("glCreate") || name.startsWith("glGen")) return 1;
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == String.class) return "";
                if (type == float.class) return 0f;
                return type == int.class ? 0 : null;
            });
        // Sizes, delta time, density and ppc are fixed, so every frame sees the same screen and
        // the same time step.
        Gdx.graphics = new MockGraphics() {
            @Override public int getWidth() { return 640; }
            @Override public int getHeight() { return 480; }
            @Override public int getBackBufferWidth() { return 640; }
            @Override public int getBackBufferHeight() { return 480; }
            @Override public float getDeltaTime() { return 1 / 30f; }
            @Override public float getPpcX() { return 40; }
            @Override public float getPpcY() { return 40; }
            @Override public float getDensity() { return 1; }
        };
        // The processor set by the app is kept here, so tap reaches it; until the app sets one,
        // getInputProcessor returns null.
        Gdx.input = new MockInput() {
            private InputProcessor processor;
            @Override public void setInputProcessor(InputProcessor p) { processor = p; }
            @Override public InputProcessor getInputProcessor() { return processor; }
        };
        files = Gdx.files;
        // Only internal is redirected, to src/main/assets under the working directory; every other
        // method goes to the saved backend files.
        Gdx.files = (com.badlogic.gdx.Files) Proxy.newProxyInstance(GL20.class.getClassLoader(),
            new Class<?>[] {com.badlogic.gdx.Files.class}, (proxy, method, args) -> method.getName().equals("internal")
                ? new HeadlessFileHandle(new File("src/main/assets", (String) args[0]), FileType.Internal)
                : method.invoke(files, args));
        SceneListener listener = new SceneListener(mode, flags, null,
            new ViewFinder.Options(ViewFinder.Mode.BOX), false, false);
        // create and then resize, so the listener is set up for 640 x 480 before the first render.
        listener.create();
        listener.resize(640, 480);
        return listener;
    }

    /** Disposes the listener and gives back the headless backend's graphics, input and GL. */
    static void stop(SceneListener listener) {
        // Disposed while the proxies are still in place, before the originals go back.
        listener.dispose();
        Gdx.gl = Gdx.gl20 = gl;
        Gdx.graphics = graphics;
        Gdx.input = input;
        Gdx.files = files;
    }

    static void step(SceneListener listener, int frames) {
        for (int i = 0; i < frames; i++) listener.render();
    }

    /** Loads the box as furniture {@code id} through Commands, as the app does. */
    static FurnitureNode load(SceneListener listener, long id) throws Exception {
        return load(listener, id, MODEL);
    }

    /** Loads the given g3dj text as furniture {@code id}. */
    static FurnitureNode load(SceneListener listener, long id, String g3dj) throws Exception {
        // Each load writes into a new temporary directory, so loads never share a file.
        File file = new File(Files.createTempDirectory("model").toFile(), "chair.g3dj");
        Files.write(file.toPath(), g3dj.getBytes("UTF-8"));
        Model3D<File> model = new Model3D<>(file, null, Model3D.Type.furniture, "chair");
        // The id goes into startTime, and findItem(id) below looks the loaded node up by the same
        // number.
        model.startTime = id;
        Throwable[] error = new Throwable[1];
        // Errors from the callback are caught in the array; three frames are rendered, and then
        // any error is rethrown as an AssertionError.
        Commands.loadModels(Collections.singletonList(model), false, () -> {}, e -> error[0] = e);
        step(listener, 3);
        if (error[0] != null) throw new AssertionError(error[0]);
        return listener.engine.scene.findItem(id);
    }

    /** A tap (down and up) at a screen point, y from the top, through the app's input processors. */
    static void tap(int x, int y) {
        // Pointer 0 and the left button; an input processor must already be set, or the call fails
        // on null.
        Gdx.input.getInputProcessor().touchDown(x, y, 0, Input.Buttons.LEFT);
        Gdx.input.getInputProcessor().touchUp(x, y, 0, Input.Buttons.LEFT);
    }
}
