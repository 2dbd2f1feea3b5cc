/*
 * Tests the room-photo flow end to end, under Robolectric with native graphics and a camera shadow
 * whose picture is a JPEG drawn in code. That photo goes through the sheet editor and detection,
 * then finalizing into a stored capture, then the verticality, mask and exposure tools. The test
 * is one long sequence: each step relies on the scene mode, the capture and the touch coordinates
 * left by the steps before it, so the steps can't be reordered or run alone. Between steps,
 * Screens.waitFor polls a condition up to a timeout. lumaRange measures the photos' luminance
 * before and after the exposure correction.
 */
package com.talrerel.osmose.android.activities.fragments.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talrerel.calibration.detection.PageDetector;
import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.Screens;
import com.talrerel.osmose.android.TestApplication;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.sealy.R;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.mapping.SceneController;
import com.talrerel.osmose.core.model.data.Vector32;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.drafts.WhitePageDraft;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.EditHistory;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeEditorCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The room photo: the home screen's white-page shortcut opens the camera, whose photo goes to the sheet
 * editor; a tap beside the sheet shows that none is there, a tap on it then finds it, and validating saves the camera
 * pose as the project's capture.
 * Then the correction tools opened from the project's menu: verticality, the mask editor, the exposure.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TestApplication.class, shadows = WhitePageCameraTest.PhotoCamera.class)
public class WhitePageCameraTest extends RunningAppTest {

  /** The device's back camera for the run: its picture is a photo made in code. */
  @Implements(Camera.class)
  public static class PhotoCamera extends ShadowCamera {
    /**
     * Returns the shadow's parameters with a fixed focal length and view angles set as strings, so
     * code reading these keys gets these values.
     */
    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
      final Camera.Parameters parameters = super.getParameters();
      parameters.set("focal-length", "4.0");
      parameters.set("horizontal-view-angle", "60");
      parameters.set("vertical-view-angle", "47");
      return parameters;
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
        final Camera.PictureCallback jpeg) {
      // Answers at once with the drawn photo through the JPEG callback only; the shutter and raw
      // callbacks are never called, and the camera argument is null.
      jpeg.onPictureTaken(sheetOnTheFloor(), null);
    }
  }

  /** An A4 sheet seen in perspective on a dark floor, as a JPEG. */
  static byte[] sheetOnTheFloor() {
    // 640×480 matches the later steps: the preview surface size, the detector's expected width and
    // the photo-to-view scale all use these numbers.
    final Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(photo);
    canvas.drawColor(Color.rgb(70, 55, 40));
    final Path sheet = new Path();
    // A trapezoid narrower at the top, as a sheet seen in perspective: top edge x 275–365 at y
    // 300, bottom edge x 250–390 at y 380. Both edges are centred on x 320, and y 340 lies halfway
    // down, which is the point the taps below aim at.
    sheet.moveTo(275, 300);
    sheet.lineTo(365, 300);
    sheet.lineTo(390, 380);
    sheet.lineTo(250, 380);
    sheet.close();
    final Paint white = new Paint();
    white.setColor(Color.WHITE);
    canvas.drawPath(sheet, white);
    final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    // Compressed as JPEG at quality 90, so decoded pixels may differ slightly from the drawn
    // colours, which is why the luminance checks use margins.
    photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    return jpeg.toByteArray();
  }

  @Test
  public void roomPhotoTappedOnTheSheetAndValidatedGivesTheCapture() throws Exception {
    // Registers camera 0 as back-facing before launch, so the camera screen has a back camera to
    // open.
    final Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ShadowCamera.addCameraInfo(0, back);
    Screens.tap(AppLauncher.launch(), "Photo de la pièce");
    final VisualizationActivity screen = (VisualizationActivity) Screens.startNext();
    Screens.run(3000);

    // Reaches the camera fragment by its tag to drive its preview by hand.
    final CameraFragment camera = (CameraFragment) screen.getSupportFragmentManager().findFragmentByTag("camera_fragment_tag");
    // The device makes the preview's surface.
    camera.cameraView.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
    // What the round take-photo button (no label) dispatches.
    ConfiguratorController.getPriceService().dispatch(ActionListener.Action.WHITEPAGE_TAKE_PHOTO);
    Screens.run(2000);

    // The photo is in the project's white-page draft, and the editor gave it to the sheet detector.
    final SceneController scene = ConfiguratorController.getPriceService().getSceneController();
    final WhitePageDraft draft = scene.currentChange.project.environment().whitePageDraft();
    assertTrue(new File(draft.mainPhoto().get()).exists());
    assertEquals(Mode3d.WHITEPAGE_EDITOR, scene.mode);
    // The detector received the photo at its full width of 640.
    assertEquals(640, PageDetector.getInstance().imageSize.getWidth());

    // A first tap beside the sheet, on the floor above it (the 3D view where the photo is fitted): no sheet there.
    final View glView = screen.getSupportFragmentManager().findFragmentByTag("ArCameraFragmentTag").getView();
    // The photo is fitted into the view keeping its aspect, so scale is the smaller ratio, and x,
    // y map photo point (320, 340), the sheet's centre, into view coordinates. For a 1080×1920
    // view: scale = min(1.6875, 4) = 1.6875, x = 0 + 540 = 540, and y = (1920 − 810) / 2 + 573.75
    // = 1128.75.
    final float scale = Math.min(glView.getWidth() / 640f, glView.getHeight() / 480f);
    final float x = (glView.getWidth() - 640 * scale) / 2 + 320 * scale;
    final float y = (glView.getHeight() - 480 * scale) / 2 + 340 * scale;
    final long now = SystemClock.uptimeMillis();
    // Shifted 200 photo pixels up, to photo y 140, which is floor above the sheet's top edge at
    // 300; the down and up are 50 ms apart, a tap rather than a press.
    glView.dispatchTouchEvent(MotionEvent.obtain(now - 200, now - 200, MotionEvent.ACTION_DOWN, x, y - 200 * scale, 0));
    glView.dispatchTouchEvent(MotionEvent.obtain(now - 200, now - 150, MotionEvent.ACTION_UP, x, y - 200 * scale, 0));
    assertTrue(Screens.waitFor(() -> AppLauncher.visibleTexts(screen.getWindow().getDecorView())
        .contains("Feuille blanche introuvable sur la photo"), 20_000));
    // Then a tap in the middle of the sheet.
    glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    glView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    // The sheet is found: its four corners go back to the editor.
    assertTrue(Screens.waitFor(() -> CommandFactory.instance.context.snapper.pageName != null, 20_000));
    // The snapper's page name, parsed as points, holds the sheet's four corners.
    assertEquals(4, EditHistory.parsePoints(CommandFactory.instance.context.snapper.pageName).size());

    // The guidance's second step offers to finalize: the pose is estimated, the capture saved into
    // the project and the project shown frozen on the photo.
    assertTrue(Screens.waitFor(() -> screen.findViewById(R.id.fragment_visualization_whitepage_finalize) != null, 5000));
    screen.findViewById(R.id.fragment_visualization_whitepage_finalize).performClick();
    assertTrue(Screens.waitFor(() -> scene.mode == Mode3d.FREEZE_WHITE_PAGE, 20_000));
    // The estimated camera position differs from the zero vector.
    assertNotEquals(new Vector32(), scene.currentChange.project.environment().whitePageCaptures().capture().get().getCameraPosition());
    // The capture is stored with the project: it has its id.
    assertTrue(scene.currentChange.project.environment().whitePageCaptures().capture().get().id() > 0L);
    // Reloaded from the store by project id, the project also carries the capture.
    assertTrue(DataLayer.projects().fetchProjects(null, false, Optional.of(scene.currentChange.project.id())).get(0)
        .environment().whitePageCaptures().capture().isPresent());

    // The verticality editor: the photo's camera, turned by a drag and validated, is the capture's.
    final Vector32 up = scene.currentChange.project.environment().whitePageCaptures().capture().get().getCameraUp();
    // What the project menu's verticality button dispatches (its menu offers it on user captures only).
    ConfiguratorController.getPriceService().dispatch(ActionListener.Action.VERTICALITY_BEGIN);
    assertTrue(Screens.waitFor(() -> scene.mode == Mode3d.VERTICALITY, 5000));
    Screens.run(1000);
    // A drag of 100 view pixels right and down from the sheet's centre turns the camera; all three
    // events share one down time, so they form one gesture.
    glView.dispatchTouchEvent(MotionEvent.obtain(now + 50, now + 50, MotionEvent.ACTION_DOWN, x, y, 0));
    glView.dispatchTouchEvent(MotionEvent.obtain(now + 50, now + 60, MotionEvent.ACTION_MOVE, x + 100, y + 100, 0));
    glView.dispatchTouchEvent(MotionEvent.obtain(now + 50, now + 70, MotionEvent.ACTION_UP, x + 100, y + 100, 0));
    Screens.run(500);
    // The OK button is found by its label in upper case, since Screens.tap matches the shown text;
    // the same pattern is used for cancel, redo, backlight and save below.
    Screens.tap(screen, screen.getString(android.R.string.ok).toUpperCase(Locale.getDefault()));
    assertTrue(Screens.waitFor(() -> scene.mode == Mode3d.FREEZE_WHITE_PAGE, 5000));
    final Vector32 turned = scene.currentChange.project.environment().whitePageCaptures().capture().get().getCameraUp();
    assertNotEquals(up, turned);
    assertNotEquals(new Vector32(), turned);

    // The project's menu opens the mask editor on the photo; a point drawn there enables the undo
    // button, and undoing it leaves a redo.
    // What the project button dispatches (the stand-in catalogue's version hides it: no user captures).
    ConfiguratorController.getPriceService().dispatch(ActionListener.Action.PROJECT_EDIT);
    Screens.tap(screen, "Dessiner un masque");
    assertTrue(Screens.waitFor(() -> scene.mode == Mode3d.MASK_EDITOR, 5000));
    Screens.run(1000);
    // One tap at the sheet's centre adds the mask's first point, which enables undo.
    glView.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 100, MotionEvent.ACTION_DOWN, x, y, 0));
    glView.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 150, MotionEvent.ACTION_UP, x, y, 0));
    assertTrue(Screens.waitFor(() -> scene.displayedElements.contains(ShapeEditorCallback.EditAction.UNDO), 5000));
    final String undo = screen.getString(android.R.string.cancel).toUpperCase(Locale.getDefault());
    final ArrayList<View> labels = new ArrayList<>();
    screen.getWindow().getDecorView().findViewsWithText(labels, undo, View.FIND_VIEWS_WITH_TEXT);
    // The undo control is found through its label: the first view showing the cancel text, its
    // parent, then that parent's controls view, whose enabled state is checked. A layout change
    // there breaks this lookup.
    final View undoButton = ((View) labels.get(0).getParent()).findViewById(R.id.fragment_visualization_controls_main);
    assertTrue(Screens.waitFor(undoButton::isEnabled, 2000));
    Screens.tap(screen, undo);
    assertTrue(Screens.waitFor(() -> scene.displayedElements.contains(ShapeEditorCallback.EditAction.REDO), 5000));
    // After undoing the only point there is nothing left to undo.
    assertFalse(undoButton.isEnabled());

    // Redone, closed into a triangle (a mask has three points at least) and validated, the drawing
    // is the capture's mask, stored with it.
    Screens.tap(screen, screen.getString(R.string.redo).toUpperCase(Locale.getDefault()));
    for (int corner = 1; corner <= 2; corner++) {
      // corner % 2 and corner / 2 place corner 1 at (x + 60, y) and corner 2 at (x, y + 60),
      // making a triangle with the first point; events are 200 ms apart per corner so each tap is
      // distinct.
      glView.dispatchTouchEvent(MotionEvent.obtain(now + 200 * corner, now + 200 * corner, MotionEvent.ACTION_DOWN, x + 60 * (corner % 2), y + 60 * (corner / 2), 0));
      glView.dispatchTouchEvent(MotionEvent.obtain(now + 200 * corner, now + 200 * corner + 50, MotionEvent.ACTION_UP, x + 60 * (corner % 2), y + 60 * (corner / 2), 0));
      Screens.run(500);
    }
    Screens.tap(screen, screen.getString(android.R.string.ok).toUpperCase(Locale.getDefault()));
    assertTrue(Screens.waitFor(() -> scene.mode == Mode3d.FREEZE_WHITE_PAGE, 5000));
    // A mask id above 0 shows the mask was stored.
    assertTrue(scene.currentChange.project.environment().whitePageCaptures().capture().get().mask().id() > 0L);

    // The exposure correction, applied on the photo: its luminance is equalised (stretched to the full range: the
    // darkest pixels go black, the sheet stays white); validated, the corrected photo is the capture's, stored with
    // it, the original kept beside it.
    // What the project menu's exposure button dispatches (its menu offers it on user captures only).
    ConfiguratorController.getPriceService().dispatch(ActionListener.Action.EXPOSURE_FIX_BEGIN_INIT);
    assertTrue(Screens.waitFor(() -> scene.mode == Mode3d.EXPOSURE_FIX, 5000));
    Screens.tap(screen, screen.getString(R.string.backlight).toUpperCase(Locale.getDefault()));
    // The correction runs while the dialogs report busy; saving before it ends would save the
    // uncorrected photo.
    assertTrue(Screens.waitFor(() -> !ConfiguratorController.getPriceService().dialogs.isBusy(), 10_000));
    Screens.tap(screen, screen.getString(R.string.save).toUpperCase(Locale.getDefault()));
    assertTrue(Screens.waitFor(() -> scene.mode == Mode3d.FREEZE_WHITE_PAGE, 5000));
    final BaseCapture corrected = scene.currentChange.project.environment().whitePageCaptures().capture().get();
    // The original keeps the drawn range: the floor rgb(70, 55, 40) gives (20930 + 32285 + 4560) /
    // 1000 = 57, above 30, and the sheet gives 255, above 240. After the stretch the darkest value
    // falls below 10 while white stays above 240.
    final int[] input = lumaRange(corrected.getOriginalPhoto().get());
    final int[] output = lumaRange(corrected.getPhoto().get());
    assertTrue(input[0] > 30 && input[1] > 240);
    assertTrue(output[0] < 10 && output[1] > 240);
    // The stored capture's photo path is the corrected one.
    assertEquals(corrected.getPhoto(), DataLayer.projects().fetchProjects(null, false, Optional.of(scene.currentChange.project.id()))
        .get(0).environment().whitePageCaptures().capture().get().getPhoto());
  }

  /** The darkest and brightest luminance of the photo's pixels. */
  private static int[] lumaRange(final String photo) throws Exception {
    final byte[] jpeg = Files.readAllBytes(Paths.get(photo));
    final Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    // Starts inverted, minimum 255 and maximum 0, so any pixel replaces both; a bitmap with no
    // pixels returns {255, 0}.
    final int[] range = {255, 0};
    for (int y = 0; y < bitmap.getHeight(); y++) {
      for (int x = 0; x < bitmap.getWidth(); x++) {
        final int pixel = bitmap.getPixel(x, y);
        // Weighted luma in integer thousandths, truncated: white gives (299 + 587 + 114) × 255 /
        // 1000 = 255, and black gives 0.
        final int luma = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
        range[0] = Math.min(range[0], luma);
        range[1] = Math.max(range[1], luma);
      }
    }
    return range;
  }
}
