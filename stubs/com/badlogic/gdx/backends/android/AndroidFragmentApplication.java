/*
 * Unlike libGDX's fragment, initializeForView here ignores its configuration argument entirely.
 */
package com.badlogic.gdx.backends.android;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

/**
 * Stand-in for the renderer: libGDX's Android fragment (gdx-backend-android), whose real class is
 * an AndroidX fragment that cannot live in the app's support-library FragmentManager. This one is a
 * support Fragment. {@link #initializeForView} hands out a plain View and drives the
 * ApplicationListener on the main thread: create and resize at the first frame, a render every
 * frame while the fragment is resumed, resize when the view's size changes, pause/resume with the
 * fragment and dispose when it is destroyed. Gdx.app and Gdx.files come from gdx-backend-headless,
 * internal files read from the app's assets,
 * Gdx.graphics reports the view's size and the screen density, Gdx.input gets the view's touches,
 * and the GL20 draws nothing: it hands out ids, reports shaders compiled, programs linked, frame
 * buffers complete and 16 for every limit.
 */
public class AndroidFragmentApplication extends Fragment {

  /** The host of the fragment; the real backend calls exit() when the application exits. */
  public interface Callbacks {
    /**
     * Nothing in this stub ever calls it.
     */
    void exit();
  }

  private static final long FRAME_MS = 16;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable frame = this::frame;
  private final int[] touchX = new int[20], touchY = new int[20];
  private final boolean[] touched = new boolean[20];
  private ApplicationListener listener;
  private View view;
  private MockGraphics graphics;
  private boolean created, paused, running;
  private int width, height;

  public View initializeForView(
      final ApplicationListener listener, final AndroidApplicationConfiguration config) {
    this.listener = listener;
    final HeadlessApplicationConfiguration headless = new HeadlessApplicationConfiguration();
    headless.updatesPerSecond = -1;
    // Sets Gdx.app, files, net and audio; its own loop is not run, this fragment drives the listener.
    new HeadlessApplication(new ApplicationAdapter() {}, headless) {
      @Override
      protected void mainLoop() {}
      // As on a device, the application's input is Gdx.input (the view's touches, set below).
      @Override
      public Input getInput() { return Gdx.input; }
    };
    final Files files = Gdx.files;
    final AssetManager assets = getActivity().getAssets();
    // Only internal() is redirected to the app's assets. Local and external keep the headless
    // backend's desktop paths, unlike libGDX on Android, which maps them to the app's storage.
    Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[] {Files.class},
        (proxy, method, args) -> method.getName().equals("internal")
            ? new AssetHandle(assets, new File((String) args[0])) : method.invoke(files, args));
    final float density = getResources().getDisplayMetrics().density;
    graphics = new MockGraphics() {
      @Override public int getWidth() { return width; }
      @Override public int getHeight() { return height; }
      @Override public int getBackBufferWidth() { return width; }
      @Override public int getBackBufferHeight() { return height; }
      @Override public float getDensity() { return density; }
      // Pixels per inch come from density times 160 here, not from the display's measured xdpi and
      // ydpi that libGDX's Android graphics reports.
      @Override public float getPpiX() { return density * 160; }
      @Override public float getPpiY() { return density * 160; }
      @Override public float getPpcX() { return density * 160 / 2.54f; }
      @Override public float getPpcY() { return density * 160 / 2.54f; }
    };
    Gdx.graphics = graphics;
    // Apart from pointer positions, touch state and the processor, every query keeps MockInput's
    // fixed answers. Deltas, justTouched, keys and sensors therefore read as zero or false, unlike
    // libGDX's Android input.
    Gdx.input = new MockInput() {
      private InputProcessor processor;
      @Override public void setInputProcessor(InputProcessor processor) { this.processor = processor; }
      @Override public InputProcessor getInputProcessor() { return processor; }
      @Override public int getX() { return touchX[0]; }
      @Override public int getX(int pointer) { return touchX[pointer]; }
      @Override public int getY() { return touchY[0]; }
      @Override public int getY(int pointer) { return touchY[pointer]; }
      @Override public boolean isTouched() { return touched[0]; }
      @Override public boolean isTouched(int pointer) { return touched[pointer]; }
      @Override public boolean isButtonPressed(int button) { return button == Input.Buttons.LEFT && touched[0]; }
    };
    Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
        (proxy, method, args) -> {
          final String name = method.getName();
          if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv"))
              && ((int) args[1] == GL20.GL_COMPILE_STATUS || (int) args[1] == GL20.GL_LINK_STATUS)) {
            ((IntBuffer) args[2]).put(0, 1);
          }
          if (name.equals("glGetIntegerv")) ((IntBuffer) args[1]).put(0, 16);
          if (name.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
          if (name.startsWith("glCreate") || name.startsWith("glGen")) return 1;
          final Class<?> type = method.getReturnType();
          if (type == boolean.class) return false;
          if (type == String.class) return "";
          if (type == float.class) return 0f;
          return type == int.class ? 0 : null;
        });
    graphics.setGL20(Gdx.gl20);
    view = new View(getActivity()) {
      @Override
      public boolean onTouchEvent(final MotionEvent event) {
        return touch(event);
      }
    };
    return view;
  }

  private boolean touch(final MotionEvent event) {
    final InputProcessor processor = Gdx.input.getInputProcessor();
    final int index = event.getActionIndex();
    final int pointer = Math.min(event.getPointerId(index), touched.length - 1);
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        touchX[pointer] = (int) event.getX(index);
        touchY[pointer] = (int) event.getY(index);
        touched[pointer] = true;
        if (processor != null) processor.touchDown(touchX[pointer], touchY[pointer], pointer, Input.Buttons.LEFT);
        break;
      case MotionEvent.ACTION_MOVE:
        for (int i = 0; i < event.getPointerCount(); i++) {
          final int p = Math.min(event.getPointerId(i), touched.length - 1);
          touchX[p] = (int) event.getX(i);
          touchY[p] = (int) event.getY(i);
          if (processor != null) processor.touchDragged(touchX[p], touchY[p], p);
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_CANCEL:
        touched[pointer] = false;
        if (processor != null) processor.touchUp(touchX[pointer], touchY[pointer], pointer, Input.Buttons.LEFT);
        break;
      default:
        return false;
    }
    return true;
  }

  /** One frame: create and size the listener the first time, resize on a new size, then render. */
  private void frame() {
    if (!running || listener == null) {
      return;
    }
    final int w = view.getWidth(), h = view.getHeight();
    if (!created) {
      width = w;
      height = h;
      listener.create();
      listener.resize(width, height);
      created = true;
    } else if (w != width || h != height) {
      width = w;
      height = h;
      listener.resize(width, height);
    }
    if (paused) {
      listener.resume();
      paused = false;
    }
    graphics.updateTime();
    graphics.incrementFrameId();
    listener.render();
    // The next frame is posted 16 ms after this render ends, so a slow render lowers the rate.
    // libGDX on Android instead renders continuously, paced by its GL surface.
    handler.postDelayed(frame, FRAME_MS);
  }

  @Override
  public void onResume() {
    super.onResume();
    running = true;
    handler.post(frame);
  }

  @Override
  public void onPause() {
    running = false;
    handler.removeCallbacks(frame);
    if (created && !paused) {
      listener.pause();
      paused = true;
    }
    super.onPause();
  }

  @Override
  public void onDestroy() {
    if (created) {
      listener.dispose();
      created = false;
    }
    super.onDestroy();
  }

  /** An internal file, read from the app's assets as the Android backend does. */
  private static final class AssetHandle extends FileHandle {
    private final AssetManager assets;

    AssetHandle(final AssetManager assets, final File file) {
      super(file, FileType.Internal);
      this.assets = assets;
    }

    @Override
    public InputStream read() {
      try {
        return assets.open(path());
      } catch (final IOException e) {
        throw new GdxRuntimeException("Error reading file: " + file, e);
      }
    }

    @Override
    public boolean exists() {
      // A directory in the assets reports false here, because opening it fails. libGDX's Android
      // handle also checks the asset listing and reports true.
      try {
        read().close();
        return true;
      } catch (final IOException | GdxRuntimeException e) {
        return false;
      }
    }

    @Override
    public FileHandle child(final String name) {
      return new AssetHandle(assets, new File(file, name));
    }

    @Override
    public FileHandle sibling(final String name) {
      return new AssetHandle(assets, new File(file.getParent(), name));
    }

    @Override
    public FileHandle parent() {
      return new AssetHandle(assets, file.getParentFile() == null ? new File("") : file.getParentFile());
    }
  }
}
