package com.talrerel.osmose.core.capture.correction;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.model.data.FloatPoint;
import com.talrerel.osmose.core.model.data.IntPoint;
import com.talrerel.osmose.core.chooser.ViewerController;

import java.io.File;
import java.util.List;

/** A view (or piece of a view) that allows the user to correct the image */
public interface CorrectionView extends CorrectionTool {

    void showMessage(ProjectState message);
    void showWhitePage(WhitePageCapture whitePage);
    void setController(final ViewerController controller);

    void showWhitePage(IntPoint point);

    void cancelDetection();

    /**
     * Asks the view to correct the photo, given its pixel size and the camera and light positions.
     */
    void correctImage(File photo, IntPoint dimensions,
        FloatPoint cameraPosition, FloatPoint lightPosition);

    void showLines(List<Vector2> lines);

    /**
     * Hides this view
     */
    void hide();

    /**
     * Refreshes this view
     */
    void refresh();
}
