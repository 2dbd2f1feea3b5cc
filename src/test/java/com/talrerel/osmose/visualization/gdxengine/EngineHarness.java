package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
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
 * and buffers, reports them compiled and linked, frame buffers complete and 16 for every limit. The
 * app's assets (3d/, fonts/) are not in the tree: small ones are written beside the test classes,
 * where Gdx.files.internal finds them on the class path.
 */
final class EngineHarness {
    /** A 400 x 600 x 300 box in libGDX's g3dj form. */
    static final String MODEL = "{version:[0,1],meshes:[{attributes:[POSITION,NORMAL,TEXCOORD0],vertices:["
        + "0,0,0,0,1,0,0,0, 0,0,300,0,1,0,0,0, 0,600,0,0,1,0,0,0, 0,600,300,0,1,0,0,0, 400,0,0,0,1,0,0,0,"
        + " 400,0,300,0,1,0,0,0, 400,600,0,0,1,0,0,0, 400,600,300,0,1,0,0,0],parts:[{id:box,type:TRIANGLES,"
        + "indices:[0,2,3,0,3,1,4,5,7,4,7,6,0,1,5,0,5,4,2,6,7,2,7,3,0,4,6,0,6,2,1,3,7,1,7,5]}]}],"
        + "materials:[{id:wood,diffuse:[1,0.5,0.25]}],nodes:[{id:body,parts:[{meshpartid:box,materialid:wood}]}]}";
    private static final String[] TEXTURES = {"textures/grille.png", "textures/defaultReflection.jpg",
        "model/shadow.jpg", "model/bois_ao.jpg", "finder/time.jpg", "finder/shadow.jpg", "finder/grundge02.jpg",
        "finder/pointer-01-ombre.png", "finder/pointer-01-main.png", "finder/pointer-01-cible.png",
        "finder/bureau01_blur_06.jpg", "finder/bureau01.jpg", "finder/alarm_ao.jpg", "icons/undo.png",
        "icons/redo.png", "icons/test.png", "icons/resetcamera.png", "icons/menu.png", "icons/eclatement.png",
        "icons/rotate.png", "icons/resize.png", "icons/move.png", "icons/add.png"};
    private static final String[] ICONS = {"move", "up", "rotate", "precise_forward", "precise_left",
        "precise_right", "precise_backward", "precise_clockwise", "precise_counter_clockwise", "move_selected",
        "up_selected", "rotate_selected", "acc_replace", "acc_color", "acc_rotate", "acc_delete",
        "acc_replace_selected", "acc_rotate_selected", "acc_color_selected", "acc_delete_selected", "poic_add",
        "poic_config", "poic_color", "poi_selected", "flip_2_horsTout", "flip_2_normal"};
    private static final String[] SHADERS = {"radialGradient", "mask", "filter", "default/default",
        "default/default_MD", "default/default_LD", "phong/phong", "phong/phong_MD", "phong/phong_LD",
        "lambert/lambert", "lambert/lambert_LD", "velvet/velvet", "velvet/velvet_MD", "velvet/velvet_LD",
        "cookTorrance/cookTorrance", "cookTorrance/cookTorrance_MD", "cookTorrance/cookTorrance_LD"};
    private static final String[] MODELS = {"finder/square.g3dj", "finder/alarmclock_static.g3dj",
        "profiles/parts/roulettes.g3dj", "model/unity_table_repas.g3dj"};
    private static boolean assetsWritten;
    private static GL20 gl;
    private static Graphics graphics;
    private static Input input;

    static SceneListener start(RenderModeManager.RenderMode mode, int flags) {
        HeadlessGdx.start();
        // The engine draws its text with FreeType: its desktop natives are on the test class path.
        new SharedLibraryLoader().load("gdx-freetype");
        gl = Gdx.gl20;
        graphics = Gdx.graphics;
        input = Gdx.input;
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
            (proxy, method, args) -> {
                String name = method.getName();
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
        Gdx.input = new MockInput() {
            private InputProcessor processor;
            @Override public void setInputProcessor(InputProcessor p) { processor = p; }
            @Override public InputProcessor getInputProcessor() { return processor; }
        };
        writeAssets();
        SceneListener listener = new SceneListener(mode, flags, null,
            new ViewFinder.Options(ViewFinder.Mode.BOX), false, false);
        listener.create();
        listener.resize(640, 480);
        return listener;
    }

    /** Disposes the listener and gives back the headless backend's graphics, input and GL. */
    static void stop(SceneListener listener) {
        listener.dispose();
        Gdx.gl = Gdx.gl20 = gl;
        Gdx.graphics = graphics;
        Gdx.input = input;
    }

    static void step(SceneListener listener, int frames) {
        for (int i = 0; i < frames; i++) listener.render();
    }

    /** Loads the box as furniture {@code id} through Commands, as the app does. */
    static FurnitureNode load(SceneListener listener, long id) throws Exception {
        File file = new File(Files.createTempDirectory("model").toFile(), "chair.g3dj");
        Files.write(file.toPath(), MODEL.getBytes("UTF-8"));
        Model3D<File> model = new Model3D<>(file, null, Model3D.Type.furniture, "chair");
        model.startTime = id;
        Throwable[] error = new Throwable[1];
        Commands.loadModels(Collections.singletonList(model), false, () -> {}, e -> error[0] = e);
        step(listener, 3);
        if (error[0] != null) throw new AssertionError(error[0]);
        return listener.engine.scene.findItem(id);
    }

    /** A tap (down and up) at a screen point, y from the top, through the app's input processors. */
    static void tap(int x, int y) {
        Gdx.input.getInputProcessor().touchDown(x, y, 0, Input.Buttons.LEFT);
        Gdx.input.getInputProcessor().touchUp(x, y, 0, Input.Buttons.LEFT);
    }

    private static synchronized void writeAssets() {
        if (assetsWritten) return;
        try {
            File root = new File(EngineHarness.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Pixmap pixmap = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
            for (String t : TEXTURES) PixmapIO.writePNG(new FileHandle(new File(root, "3d/" + t)), pixmap);
            for (String density : new String[] {"mdpi", "hdpi", "xhdpi", "xxhdpi"}) {
                for (String icon : ICONS) {
                    PixmapIO.writePNG(new FileHandle(new File(root, "3d/icons/drawable-" + density + "/" + icon + ".png")), pixmap);
                }
            }
            pixmap.dispose();
            for (String s : SHADERS) {
                new FileHandle(new File(root, "3d/shaders/" + s + ".vertex.glsl")).writeString("void main(){}", false);
                new FileHandle(new File(root, "3d/shaders/" + s + ".fragment.glsl")).writeString("void main(){}", false);
            }
            for (String m : MODELS) new FileHandle(new File(root, "3d/" + m)).writeString(MODEL, false);
            // The app's font is not in the tree: any TrueType font on the class path stands in for it.
            new FileHandle(new File(root, "fonts/Montserrat-Regular.ttf")).writeBytes(
                Gdx.files.classpath("fonts/Arvo-Regular.ttf").readBytes(), false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        assetsWritten = true;
    }
}
