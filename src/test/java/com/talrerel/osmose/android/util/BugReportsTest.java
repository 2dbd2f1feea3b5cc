/*
 * Turns on debug reports through TalrerelApplication's test settings and adds the model document
 * of structure 100 to ParallelTaskRunner's retried ids. It then pauses and resumes the home screen
 * and reads the HTML bug report under the downloads directory, which must name the failed file.
 * The settings are reset in the finally block so that later tests run without debug reports.
 */
package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.Screens;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.support.ParallelTaskRunner;

import com.talrerel.osmose.core.db.DataLayer;

import java.io.File;
import java.util.Collections;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class BugReportsTest extends RunningAppTest {

  /** With debug reports on, the home screen writes the failed downloads to a report. */
  @Test
  public void failedDownloadIsWrittenToTheReport() throws Exception {
    final Activity home = AppLauncher.launch();
    final TalrerelApplication.TestSettings settings = new TalrerelApplication.TestSettings();
    settings.debugReport = true;
    TalrerelApplication.setTestSettings(settings);
    try {
      // The model of the structure 100 failed to download.
      ParallelTaskRunner.retriedIds.add(DataLayer.documents()
          .findDocuments(Collections.singleton("model"), Collections.singleton(100L), "structure").get(0).id());
      // The pause and resume run the home screen's resume path again, now that the debug setting
      // and the retried id are in place.
      InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
      InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
      // Lets the screen's work run before the report file is read.
      Screens.run(1000);
      // The report lives at "Rapports de bugs/Rapport.html" under the external DOWNLOADS directory
      // and is read as UTF-8. The expected line gives the file name and a description of structure
      // 100's g3dj.
      final String report = new String(Files.readAllBytes(new File(Model.files().externalDirectoryFor(
          ExternalDirectoryType.DOWNLOADS), "Rapports de bugs/Rapport.html").toPath()), StandardCharsets.UTF_8);
      assertTrue(report, report.contains("Fichier : table-oslo.g3dj</a> : Le g3dj  de la structure  d'id 100."));
    } finally {
      TalrerelApplication.setTestSettings(null);
    }
  }
}
