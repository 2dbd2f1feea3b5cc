/*
 * The launch loop creates and binds every service the manifest declares before the first activity
 * starts. It then polls the Robolectric application shadow each turn for services, dialogs and
 * activities the app asked for, and acts them out itself. The server field and the static methods
 * are shared: RunningAppTest reuses startServer and stopServer, LinksTest calls launch, and
 * Screens calls visibleTexts.
 */
package com.talrerel.osmose.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrerel.stubserver.CatalogueServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start command (mvn -B -q test -Dtest=AppLauncher): starts the stand-in catalogue server and
 * points the app at it, then plays the host (Robolectric stands for the device): starts the
 * launcher activity as the manifest declares it, runs the services and the activities that the app
 * starts, until another screen than the launcher shows. Prints that screen's visible texts and
 * saves a screenshot of it to target/home-screen.png. A first start asks for the terms of use: the
 * launcher taps the dialog's positive button, as the user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

  /** The stand-in server, whose data a test may change while the app runs. */
  public static CatalogueServer server;

  @BeforeClass
  public static void startServer() throws IOException {
    // The value start(0) returns is used as the port in the URL below.
    server = new CatalogueServer();
    // Read by the app's API client when the application starts.
    System.setProperty("osmose.api.url", "http://localhost:" + server.start(0));
  }

  @AfterClass
  public static void stopServer() {
    // Stops the server that startServer created for this class.
    server.stop();
  }

  @Test
  public void run() throws Exception {
    // launch returns the first activity other than the launcher, or whatever is in front when its
    // time limit runs out.
    final Activity screen = launch();
    System.out.println("=== " + screen.getClass().getSimpleName() + ": visible texts");
    for (final String text : visibleTexts(screen.getWindow().getDecorView())) {
      System.out.println(text);
    }
    final File png = new File("target/home-screen.png");
    final View root = screen.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size; native graphics mode lets the draw fill it
    // with real pixels.
    final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality value 100 does not change the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("=== screenshot: " + png.getAbsolutePath());
  }

  /** Runs the app from its launcher activity until another activity is in front; returns that one. */
  public static Activity launch() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    // The device's free space, which the catalogue's file download checks first (Robolectric reports none).
    ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000);
    // Keyed by the class name the manifest lists, which is the component class name of a started
    // service intent.
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    for (final ServiceInfo info : app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
      // create() runs onCreate once; the same instance then takes every start command for that
      // class.
      final ServiceController<? extends Service> service =
          Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create();
      final ComponentName name = new ComponentName(app, info.name);
      // Registers the service's binder so that bindService calls from the app connect to this
      // instance.
      shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent().setComponent(name)));
      services.put(info.name, service);
    }
    // The launch intent names the activity the manifest marks as the launcher; start() takes it
    // through setup.
    ActivityController<? extends Activity> front = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    final Class<?> launcher = front.get().getClass();
    // 300_000 ms caps the whole loop. settledAt stays at Long.MAX_VALUE until a non-launcher
    // screen is in front, and from then on the loop ends 5 seconds later.
    final long deadline = System.currentTimeMillis() + 300_000;
    long settledAt = Long.MAX_VALUE;
    while (System.currentTimeMillis() < Math.min(deadline, settledAt)) {
      // idleFor moves the main looper's clock 100 ms ahead and runs the tasks that fall due; the
      // sleep gives background threads real time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
      final Intent serviceIntent = shadowOf(app).getNextStartedService();
      if (serviceIntent != null) {
        // Each turn handles at most one started service, with flags 0 and start id 1.
        services.get(serviceIntent.getComponent().getClassName()).withIntent(serviceIntent).startCommand(0, 1);
      }
      final Dialog dialog = ShadowDialog.getLatestDialog();
      // Any showing dialog with a positive button gets it tapped; its texts are printed first.
      if (dialog != null && dialog.isShowing() && dialog.findViewById(android.R.id.button1) != null) {
        System.out.println("=== dialog: " + String.join(" | ", visibleTexts(dialog.getWindow().getDecorView())));
        dialog.findViewById(android.R.id.button1).performClick();
      }
      final Intent next = shadowOf(app).getNextStartedActivity();
      if (next != null) {
        // The same order as on a device: pause the old screen, bring up the new one, then stop the
        // old one, and destroy it only if it is finishing.
        final ActivityController<? extends Activity> previous = front.pause();
        front = start(next);
        previous.stop();
        if (previous.get().isFinishing()) {
          previous.destroy();
        }
      }
      // The settle time is set once, the first time a non-launcher screen is in front.
      if (front.get().getClass() != launcher && settledAt == Long.MAX_VALUE) {
        // Leaves the new screen a few seconds to load its content.
        settledAt = System.currentTimeMillis() + 5_000;
      }
    }
    return front.get();
  }

  private static ActivityController<? extends Activity> start(final Intent intent) throws ClassNotFoundException {
    // setup() takes the activity through create, start, post-create, resume and becoming visible.
    return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
  }

  /**
   * Collects texts depth-first in child order. isShown leaves out views hidden by themselves or by
   * an ancestor, and empty texts are skipped.
   */
  public static List<String> visibleTexts(final View view) {
    final List<String> texts = new ArrayList<>();
    if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts;
  }
}
