/*
 * Builds and announces a report of documents whose downloads failed. checkDownloads drains the
 * failed ids from ParallelTaskRunner.retriedIds. It then either writes an HTML report on a
 * background thread through BugReportTask and writeReport, or forwards a silent error listing the
 * ids, depending on the debug-report setting. The outcome is shown as a crouton on a BaseActivity,
 * or stored in lastReportResult for showReportMessage to display later. When the application asks
 * for it, finishReport then clears cache and credentials and restarts from the splash screen.
 */
package com.talrerel.osmose.android.util;

import android.app.Activity;

import de.keyboardsurfer.android.widget.crouton.Style;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.splashscreen.SplashScreenActivity;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.base.ReportListener;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.api.ApiManager;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.support.ParallelTaskRunner;
import com.talrerel.osmose.core.util.UrlUtils;
import com.talrerel.osmose.core.function.Consumer;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Document;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Completable;

public final class BugReports {
  /**
   * Outcome waiting for showReportMessage: true means a report was written, false means no error
   * was found, absent means nothing is pending; it is only set when the activity is not a
   * BaseActivity.
   */
  private static Optional<Boolean> lastReportResult = Optional.absent();

  /** Checks the latest requested downloads and generate a report. */
  public static void checkDownloads(
      final KeyedSubscriptions subscriptions,
      final ReportListener reportListener,
      final Activity activity) {
    // A non-empty shared retriedIds set is treated as a batch of failed downloads.
    if (!ParallelTaskRunner.retriedIds.isEmpty()) {
      // Copies the ids before clearing the shared set, so later failures start a new batch and the
      // background task works on its own copy.
      final HashSet failedDocuments = Sets.newHashSet(ParallelTaskRunner.retriedIds);
      ParallelTaskRunner.retriedIds.clear();

      if (TalrerelApplication.isDebugReportEnabled()) {
        // Stored under DEBUG_DOWNLOAD_KEY, so it replaces any report subscription held under that
        // key; the write runs on the computation scheduler and the message is posted back to the
        // activity's UI thread.
        subscriptions.replaceSubscription(
            DEBUG_DOWNLOAD_KEY, Completable.fromRunnable(new BugReportTask(failedDocuments, reportListener)).subscribeOn(Schedulers.computation())
                .subscribe(
                    () -> activity.runOnUiThread(
                        () -> {
                          // A BaseActivity shows the message at once; any other activity records
                          // the outcome for showReportMessage.
                          if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity)
                                .showCrouton(new CroutonBuilder()
                                                 .setText("Un rapport de téléchargement défectueux a été généré !")
                                                 .setLayout(R.layout.crouton_error)
                                                 .setDuration(-1)
                                                 .config);
                          } else {
                            lastReportResult = Optional.of(true);
                          }
                          // The reset runs only after the outcome has been shown or stored.
                          if (TalrerelApplication.shouldResetAfterReport())
                            finishReport(activity);
                        }),
                        error -> reportListener.onReport(
                            ErrorReport.silent(error).report)));
      } else {
        // Without debug reports the failure still reaches the listener as a silent error whose
        // note lists the ids joined by commas, e.g. ids a and b give "a,b" in set iteration order.
        reportListener.onReport(
            ErrorReport.silent(new IllegalStateException("Failed to download some documents"))
                .addNote(Joiner.on(",").join(failedDocuments))
                .report);
      }
    } else {
      if (TalrerelApplication.isDebugReportEnabled()) {
        // No failures: drop any pending outcome and delete a report left by an earlier failing
        // check, so the folder no longer holds a report.
        lastReportResult = Optional.absent();
        final File file = reportFile();
        if (file.exists())
          file.delete();
        if (activity instanceof BaseActivity) {
          ((BaseActivity) activity)
              .showCrouton(new CroutonBuilder()
                               .setText("Aucune erreur détectée")
                               .setLayout(R.layout.crouton_message)
                               .setDuration(-1)
                               .config);
        } else {
          lastReportResult = Optional.of(false);
        }
        if (TalrerelApplication.shouldResetAfterReport())
          finishReport(activity);
      }
    }
  }

  /**
   * Key for the report subscription in KeyedSubscriptions.
   */
  private static final String DEBUG_DOWNLOAD_KEY = "DEBUG_DOWNLOAD";

  /**
   * Renders one HTML paragraph per document found for the given ids, then writes it to
   * Rapport.html, or hands it to consumer when one is given; a write IOException goes to
   * reportListener as a silent error, and an old report file is deleted in both cases.
   */
  static final void writeReport(
      final HashSet documentUrls,
      final Consumer consumer,
      final ReportListener reportListener) {
    final List<Document> documents = DataLayer.documents().findDocumentsById(documentUrls);
    final StringBuilder stringBuilder = new StringBuilder(4000);
    stringBuilder.append("<!DOCTYPE html><html><body>");
    // "Sur gestion" links need a catalog; with none, root stays null and every entry omits the
    // link.
    final Catalog catalog = DataLayer.catalogs().findCatalog(true);
    final String root = catalog == null ? null : "https://backoffice.example/admin/catalogs/" + catalog.getId() + "/";
    for (final Document document : documents) {
      // Documents without a URL get a plain "No URL" prefix instead of a download link.
      if (document.url().isPresent()) {
        final String fileName = UrlUtils.getFileNameFromPath(document.url().get());
        stringBuilder.append("<a target=\"_blank\" href=\"");
        stringBuilder.append(document.url().get());
        stringBuilder.append("\"> Fichier : ");
        stringBuilder.append(fileName);
        stringBuilder.append("</a> : ");
      } else {
        stringBuilder.append("No URL : ");
      }
      String fileType;
      // Known file types map to French labels; any other value is written as it stands.
      switch (document.fileType()) {
        case "anchor":
          fileType = "L'ancre ";
          break;
        case "catalogbackground":
          fileType = "Le fond du catalogue ";
          break;
        case "xmlfile":
          fileType = "Le xml ";
          break;
        case "datfile":
          fileType = "Le dat ";
          break;
        case "model":
          fileType = "Le g3dj ";
          break;
        case "param":
          fileType = "Le fichier paramétrique ";
          break;
        case "photo":
          fileType = "La photo ";
          break;
        case "texture":
          fileType = "La texture ";
          break;
        case "ttf":
          fileType = "La police de caractère ";
          break;
        default:
          fileType = document.fileType();
      }
      stringBuilder.append(fileType);
      String fileableType;
      String fileableTypeUrl;
      // Each owner type gets a French label and, where the back office has a page for it, a path
      // segment; a null segment suppresses the link. Example: type "furniture", id 42 and catalog
      // 7 give ".../admin/catalogs/7/furnitures/42".
      switch (document.fileableType()) {
        case "apppersonalization":
        {
          fileableType = " de la personnalisation ";
          fileableTypeUrl = null;
          break;
        }
        case "trend":
        {
          fileableType = " de la tendance ";
          fileableTypeUrl = "trends";
          break;
        }
        case "accessory":
        {
          fileableType = " de l'accessoire ";
          fileableTypeUrl = "accessories";
          break;
        }
        case "category":
        {
          fileableType = " de la catégorie ";
          fileableTypeUrl = "categories";
          break;
        }
        case "collection":
        {
          fileableType = " de la collection ";
          fileableTypeUrl = "collections";
          break;
        }
        case "furniture":
        {
          fileableType = " du meuble ";
          fileableTypeUrl = "furnitures";
          break;
        }
        case "homepage":
        {
          fileableType = " de la page d'accueil ";
          fileableTypeUrl = "homepages";
          break;
        }
        case "shade":
        {
          fileableType = " du coloris ";
          fileableTypeUrl = "shades";
          break;
        }
        case "structure":
        {
          fileableType = " de la structure ";
          fileableTypeUrl = "structures";
          break;
        }
        case "accessorization::theme":
        {
          fileableType = " du thème d'assemblage ";
          fileableTypeUrl = null;
          break;
        }
        case "catalog":
        {
          fileableType = " du catalogue ";
          fileableTypeUrl = "";
          break;
        }
        case "shortcut":
        {
          fileableType = " du raccourci ";
          fileableTypeUrl = null;
          break;
        }
        case "capture":
        {
          fileableType = " de la capture serveur ";
          fileableTypeUrl = "captures";
          break;
        }
        case "markerset":
        {
          fileableType = " du marqueur ";
          fileableTypeUrl = null;
          break;
        }
        case "pointofinformation":
        {
          fileableType = " du point d'information ";
          fileableTypeUrl = null;
          break;
        }
        case "theme":
        {
          fileableType = " du thème ";
          fileableTypeUrl = null;
          break;
        }
        default:
        {
          fileableType = document.fileableType();
          fileableTypeUrl = null;
          break;
        }
      }
      stringBuilder.append(fileableType);
      stringBuilder.append(" d'id ");
      stringBuilder.append(document.fileableId());
      stringBuilder.append(".");
      if (root != null && fileableTypeUrl != null) {
        final String url = root + fileableTypeUrl + "/" + document.fileableId();
        stringBuilder.append(" <a target=\"_blank\" href=\"");
        stringBuilder.append(url);
        stringBuilder.append("\">Sur gestion</a>");
      }
      stringBuilder.append("<br/><br/>");
    }
    stringBuilder.append("</body></html>");
    final File reportFile = reportFile();
    // An existing report is deleted; otherwise the report directory is created if missing, so the
    // later write has a folder to go into.
    if (reportFile.exists()) {
      reportFile.delete();
    } else {
      final File reportDirectory = reportDirectory();
      if (!reportDirectory.exists())
        reportDirectory.mkdirs();
    }
    if (consumer != null) {
      consumer.accept(stringBuilder.toString());
    } else {
      try {
        Model.files().writeStringToFile(reportFile.getAbsolutePath(), stringBuilder.toString());
      } catch (IOException e) {
        reportListener.onReport(ErrorReport.silent(e).report);
      }
    }
  }

  public static void showReportMessage(Activity activity){
      // Shows a stored outcome once: alert style for a written report, info style for no error;
      // the outcome is then cleared so a second call shows nothing.
      if(TalrerelApplication.isDebugReportEnabled() && lastReportResult.isPresent()){
          Crouton.cancelAllCroutons();
          final Crouton crouton = Crouton.makeText(activity, lastReportResult.get() ? "Un rapport de téléchargement défectueux a été généré !" : "Aucune erreur détectée", lastReportResult.get() ? Style.ALERT : Style.INFO);
          final Configuration.Builder configurationBuilder = new Configuration.Builder();
          configurationBuilder.setDuration(-1);
          crouton.setConfiguration(configurationBuilder.build());
          // Tapping the crouton hides it.
          crouton.setOnClickListener(v -> {crouton.hide();});
          crouton.show();
          lastReportResult = Optional.absent();
      }
  }
  /**
   * Clears the API cache (failures reported silently), then the stored credentials, and only then
   * restarts through the splash screen, so the restart finds neither.
   */
  private static void finishReport(Activity activity) {
    ApiManager.clearCache(Optional.absent(),
                              exception -> ErrorReport.silent(exception).report.handle());
    Preferences.clearCredentials();

    SplashScreenActivity.restart(activity);
  }

  /**
   * Rapport.html inside the "Rapports de bugs" folder of the external downloads directory;
   * checkDownloads and writeReport both use this path.
   */
  private static File reportFile() {
    return new File(reportDirectory(), "Rapport.html");
  }

  private static File reportDirectory() {
    return new File(Model.files().externalDirectoryFor(ExternalDirectoryType.DOWNLOADS), "Rapports de bugs");
  }
}
