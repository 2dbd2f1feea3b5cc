/*
 * Static lists collect everything the core sends out. boot() clears them and installs fresh
 * CoreData before initializing ConfiguratorController with a new instance, so each test starts
 * from empty records. The Scene3dView proxy answers by method name first and then by return type.
 * Hits from both sendHit and sendTimingHit go into hits, while plain events and timings are
 * dropped.
 */
package com.talrerel.osmose.core.analytics;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.database2.DatabaseStatus;
import com.talrerel.osmose.core.db.CoreData;
import com.talrerel.osmose.core.model.TestModel;
import com.talrerel.osmose.core.model.application.FileApp;
import com.talrerel.osmose.core.model.application.ModelApp;
import com.talrerel.osmose.core.model.enums.api.ApiMode;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Test fixture: the core booted as the app boots it (ConfiguratorController.initialize) over the in-memory databases of
 * CoreData. The screen side is a do-nothing Scene3dView that runs UI work at once and keeps the reports and
 * the names of the methods called; analytics hits are kept.
 */
public final class CoreApp implements AppContext, AnalyticsService {
  public static final List<AnalyticsHit> hits = new ArrayList<>();
  public static final List<ErrorReport.Report> reports = new ArrayList<>();
  /** The names of the screen-side methods the core called, in order. */
  public static final List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();

  public static void boot() {
    // Installed before initialize, so the core starts over the fresh in-memory databases.
    CoreData.install();
    hits.clear();
    reports.clear();
    calls.clear();
    ConfiguratorController.initialize(new CoreApp());
  }

  @Override public void initialize() { }
  @Override public AnalyticsService analytics() { return this; }
  /**
   * Each call returns a new CoreData. files() has no file side and returns null.
   */
  @Override public DatabaseStatus storage() { return new CoreData(); }
  @Override public FileApp files() { return null; }
  @Override public ModelApp models() { return new TestModel(); }
  @Override public void onStartupComplete() { }

  @Override public Scene3dView options() {
    return (Scene3dView) Proxy.newProxyInstance(Scene3dView.class.getClassLoader(), new Class<?>[] {Scene3dView.class},
        (proxy, method, args) -> {
          final Class<?> type = method.getReturnType();
          // Every call is recorded before it is answered, including equals, hashCode and toString.
          calls.add(method.getName());
          switch (method.getName()) {
            case "onReport": reports.add((ErrorReport.Report) args[0]); return null;
            // Identity semantics, so the proxy equals only itself and hashes like any object.
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return "Scene3dView";
          }
          // The trampoline scheduler runs the work at once on the calling thread, so screen-side
          // work finishes before the call returns.
          if (type == Scheduler.class) return Schedulers.trampoline();
          if (type == BigDecimal.class) return BigDecimal.ZERO;
          if (type == ApiMode.class) return ApiMode.TALREREL;
          // Any enum not handled above gets its first constant. ApiMode is caught earlier and gets
          // TALREREL instead.
          if (type.isEnum()) return type.getEnumConstants()[0];
          if (type == boolean.class) return false;
          if (type == int.class) return 0;
          if (type == float.class) return 0f;
          if (type == long.class) return 0L;
          // Any other object type gets null.
          return null;
        });
  }

  @Override public void setUserId(Optional<String> id) { }
  /**
   * Timing hits go into the same list just below, so a test sees both kinds in one order.
   */
  @Override public void sendHit(AnalyticsHit hit) { hits.add(hit); }
  @Override public void sendEvent(String category, String label, String action, String structuredName, String name) { }
  @Override public void sendTimingHit(AnalyticsHit hit) { hits.add(hit); }
  @Override public void sendTiming(String category, String label, String action, String structuredName, String name) { }
}
