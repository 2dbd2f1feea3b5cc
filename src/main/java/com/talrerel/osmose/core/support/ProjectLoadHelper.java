/*
 * Helpers for loading in the configurator: choosing the 3D mode for a state, mapping it to a
 * render mode, loading a configuration by id asynchronously, and the read, parse and extract steps
 * used to open a project file. resolveMode is called by ConfiguratorOpener.loadState. The file
 * steps run in order: readFileText, then JsonParser.parse, then searchProjects, then
 * singleProject.
 */
package com.talrerel.osmose.core.support;

import com.google.common.base.Optional;
import com.google.common.io.Files;
import com.talrerel.osmose.core.api.ApiManager;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.io.json.storage.project.export.ProjectExportProvider;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.exceptions.MessageException;
import com.talrerel.osmose.core.configuration.loading.ConfigurationLoader;
import com.talrerel.osmose.core.configuration.loading.ConfigurationLoader.ConfigurationEmitter;
import com.talrerel.osmose.core.configuration.loading.ProjectDao;
import com.talrerel.osmose.core.json.JsonNode;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;

import io.reactivex.functions.Consumer;
import io.reactivex.FlowableOnSubscribe;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

public final class ProjectLoadHelper {

  /**
   * Get appropriate {@link Mode3d} to display a {@link ProjectState}.
   *
   * @param state {@link ProjectState} to display.
   *
   * @return {@link Mode3d} to render.
   */
  public static Mode3d resolveMode(ProjectState state) {
    // Precedence, from lowest to highest: the options' mode, the state's explicit mode, then the
    // mode the environment type requires. For example, SERVER_DEFAULT with no furniture and no
    // catalog becomes VIEWER, and a state carrying AR then turns it into AR.
    Mode3d mode3d = ConfiguratorController.getOptions().getMode3d();
    if (mode3d == Mode3d.SERVER_DEFAULT) {
      // Try loading company's default mode.
      Catalog catalog = null;
      // The catalog of the first furniture configuration wins; otherwise findCatalog(false) is
      // used, and VIEWER is the last resort.
      for (Configuration configuration : state.project.allConfigurations()) {
        if (configuration.hasFurniture()) {
          catalog = configuration.furniture().catalog();
          break;
        }
      }
      if (catalog == null) {
        catalog = DataLayer.catalogs().findCatalog(false);
      }
      if (catalog == null) {
        mode3d = Mode3d.VIEWER;
      } else {
        mode3d = resolveCatalogMode(catalog);
      }
    }
    if (state.mode3d.isPresent()) {
      mode3d = state.mode3d.get();
    }
    if (state.project.environment().type().required3dMode().isPresent()) {
      mode3d = (Mode3d) state.project.environment().type().required3dMode().get();
    }
    return mode3d;
  }

  public static Mode3d resolveCatalogMode(Catalog catalog) {
    Mode3d mode3d = catalog.getVisualizationMode();
    // USE_COMPANY_VALUE is resolved once, through the company owning the catalog. Whatever mode
    // the company returns is used as is.
    if (mode3d == Mode3d.USE_COMPANY_VALUE) {
      mode3d = DataCaches.Companion.getCompanyCache().getCompanyByCatalog(catalog).getVisualizationMode();
    }
    return mode3d;
  }

  /**
   * Find the right Render Mode for a given 3D Mode.
   *
   * @param mode Mode to render.
   *
   * @return {@link RenderModeManager.RenderMode} to display.
   */
  public static RenderModeManager.RenderMode toRenderMode(final Mode3d mode) {
    switch (mode) {
      case WHITEPAGE_EDITOR:
      case WHITEPAGE_CAMERA:
        return RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_EDITOR;
      case FREEZE_WHITE_PAGE:
        return RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER;
      case ERASER:
      case EXPOSURE_FIX:
      case FREEZE_PRECOMPUTED:
      case FREEZE:
        return RenderModeManager.RenderMode.RENDER_MODE_FREEZE;
      case AR:
        return RenderModeManager.RenderMode.RENDER_MODE_AR;
      case VERTICALITY:
        return RenderModeManager.RenderMode.RENDER_MODE_Y_UP_EDITION;
      case MASK_EDITOR:
        return RenderModeManager.RenderMode.RENDER_MODE_EDITOR;
      case LINE_EDITOR:
        return RenderModeManager.RenderMode.RENDER_MODE_LINE_EDITOR;
      // Any mode not listed, such as VIEWER, falls back to the viewer render mode.
      default:
        return RenderModeManager.RenderMode.RENDER_MODE_VIEWER;
    }
  }

  /**
   * Load a {@link Configuration} from an {@code id} and
   * {@link ParametricInformation}, without blocking the calling {@link
   * Thread}.
   *
   * @param configurationId        Id of the {@link Configuration} to
   *                               load.
   * @param parametricInformation {@link ParametricInformation} to modify the
   *                               loaded {@link Configuration}.
   * @param subscriptions          Bundle of active {@link KeyedSubscriptions}.
   * @param onSuccess              Success callback.
   * @param onError                Failure callback.
   */
  public static void loadConfiguration(
      final long configurationId,
      final Optional<ParametricInformation> parametricInformation,
      final KeyedSubscriptions subscriptions,
      final Consumer<Configuration> onSuccess,
      final Consumer<Throwable> onError
  ) {
    final ConfigurationLoader loader = DataLayer.configurations();
    // cache() makes the emitter run once for this Flowable and replay its results to every
    // subscriber. BUFFER keeps every emitted configuration until it is consumed.
    final io.reactivex.Flowable loading = io.reactivex.Flowable
        .create((FlowableOnSubscribe) new ConfigurationEmitter(loader, configurationId, parametricInformation),
            io.reactivex.BackpressureStrategy.BUFFER)
        .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
        .cache();
    // onSuccess runs on the options' scheduler for each configuration emitted, under the shared
    // "Configuration" subscription key.
    subscriptions.replaceSubscription(
        "Configuration",
        loading
            .observeOn(ConfiguratorController.getOptions().getDisposable())
            .subscribe(onSuccess, onError)
    );
  }

  static String readFileText(File file, File ignored) throws java.io.IOException {
    // Reads the whole first file as text with the platform default charset; the second parameter
    // is not read.
    return Files.asCharSource(file, Charset.defaultCharset()).read();
  }

  static List searchProjects(JsonNode body) throws Exception {
    // The parsed JSON is wrapped as an export provider, so the project DAO reads projects from the
    // file body.
    final ProjectDao projectDao = DataLayer.create(
        new ProjectExportProvider(body),
        ApiManager.Companion.getApi()
    ).getProjects();
    return projectDao.fetchProjects(null, false, Optional.absent());
  }

  static Project singleProject(List<Project> projects) {
    // Anything other than exactly one project fails. For example, an empty list gives "Extracted 0
    // projects from json file !" as a MessageException, which openProjectFile reports as an
    // invalid project.
    if (projects.size() != 1) {
      throw new MessageException("Extracted " +
          projects.size() +
          " projects from json file !");
    } else {
      return projects.get(0);
    }
  }
}
