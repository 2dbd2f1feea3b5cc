/*
 * White-page capture kind, fixed to the WHITEPAGE type and FREEZE_WHITE_PAGE mode, adding a
 * detected page string, camera resolution, focal length and sensor size, and optional gravity and
 * gyroscope vectors. from fills the base fields through fillFromConverter and reads the remaining
 * values from the returned piece. copy and copyInWithNewFiles both pass a WhitePageCapture to
 * copyIn, so the extra fields follow the base ones.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments.captures;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.data.FloatPoint;
import com.talrerel.osmose.core.model.data.IntPoint;
import com.talrerel.osmose.core.model.data.Piece;
import com.talrerel.osmose.core.model.data.Vector32;

import java.util.Date;

public class WhitePageCapture extends BaseCapture {

    public static WhitePageCapture from(Piece.PieceFactory<Piece> from) {
        WhitePageCapture result = new WhitePageCapture();
        Piece piece= BaseCapture.fillFromConverter(result, from);
        // The piece's pixelSize, minimumSize and maximumSize become the resolution, focal length
        // and sensor size, in that argument order.
        result.setCameraInfo(piece.pixelSize, piece.minimumSize, piece.maximumSize);
        result.setDetectedPage(piece.reference);
        result.setGravity(piece.anchor);
        result.setGyroscope(piece.offset);
        return result;
    }

    public WhitePageCapture() { super(BaseCapture.CaptureType.WHITEPAGE, Mode3d.FREEZE_WHITE_PAGE); }
    public WhitePageCapture(long id, Optional<Date> date) { super(BaseCapture.CaptureType.WHITEPAGE, Mode3d.FREEZE_WHITE_PAGE, id, date); }

    @Override
    public WhitePageCapture copy() {
        WhitePageCapture result = new WhitePageCapture();
        copyIn(result);
        return result;
    }

    /**
     * Overloads rather than overrides the base copyIn, so the extra fields are copied only when
     * the argument's static type is WhitePageCapture; a call through a BaseCapture reference
     * copies the base fields alone.
     */
    public void copyIn(WhitePageCapture other) {
        super.copyIn(other);
        other.setDetectedPage(detectedPage);
        other.setCameraInfo(maxCameraResolution, focalLength, sensorSize);
        other.setGravity(gravity);
        other.setGyroscope(gyroscope);
    }

    public void copyInWithNewFiles(WhitePageCapture other) {
        copyIn(other);
        super.copyFiles(other);
    }

    public final void setDetectedPage(String detectedPage) { this.detectedPage = detectedPage; }
    public final String detectedPage() { return detectedPage; }

    /**
     * Writes into the point objects this capture owns through their set methods rather than
     * replacing the final fields.
     */
    public final void setCameraInfo(IntPoint maxCameraResolution, FloatPoint focalLength, FloatPoint sensorSize) {
        this.maxCameraResolution.set(maxCameraResolution);
        this.focalLength.set(focalLength);
        this.sensorSize.set(sensorSize);
    }
    public final IntPoint maxCameraResolution() { return maxCameraResolution; }
    public final FloatPoint focalLength() { return focalLength; }
    public final FloatPoint sensorSize() { return sensorSize; }

    public final void setGravity(Optional<Vector32> gravity) { this.gravity = gravity; }
    public final Optional<Vector32> gravity() { return gravity; }
    public final void setGyroscope(Optional<Vector32> gyroscope) { this.gyroscope = gyroscope; }
    public final Optional<Vector32> gyroscope() { return gyroscope; }

    private String detectedPage;

    private final IntPoint maxCameraResolution = new IntPoint();
    private final FloatPoint focalLength = new FloatPoint();
    private final FloatPoint sensorSize = new FloatPoint();

    private Optional<Vector32> gravity;
    private Optional<Vector32> gyroscope;

}
