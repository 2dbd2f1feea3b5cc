/*
 * Holds the unsaved data of a white-page shot: the photo path, camera resolution, focal length,
 * sensor size, optional gravity and gyroscope readings, and the page points. It is filled from a
 * WhitePageCapture or through the setters, reset by clear, and copied into another draft by
 * copyIn. prepareForCreation always throws and asks for a conversion to a capture first. Equality
 * and hashing leave out gravity and gyroscope, and ordering uses only the photo.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments.drafts;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentInterface;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.model.data.FloatPoint;
import com.talrerel.osmose.core.model.data.IntPoint;
import com.talrerel.osmose.core.model.data.Vector32;

public class WhitePageDraft implements EnvironmentInterface<WhitePageDraft> {
    private Optional<String> capturePhoto = Optional.absent();
    /**
     * The three camera fields are final, so the setters and clear write into these same objects,
     * and the getters hand out these instances themselves, not copies.
     */
    private final IntPoint maxCameraResolution = new IntPoint();
    private final FloatPoint focalLength = new FloatPoint();
    private final FloatPoint sensorSize = new FloatPoint();
    private Optional<Vector32> gravity = Optional.absent();
    private Optional<Vector32> gyroscope = Optional.absent();
    private final WhitePagePoints points = new WhitePagePoints();

    public final void overrideWithCaptureData(WhitePageCapture creation) {
        // Guava's Optional.get throws IllegalStateException when the capture has no photo to
        // display, so the capture must carry one.
        setPhoto((String)creation.photoToDisplay().get());
        setCameraInfo(creation.maxCameraResolution(), creation.focalLength(), creation.sensorSize());
        setSensorInfo(creation.gravity(), creation.gyroscope());
    }

    public final void setPhoto(String photo) {
        this.capturePhoto = Optional.of(photo);
    }

    public final void setCameraInfo(IntPoint maxCameraResolution, FloatPoint focalLength, FloatPoint sensorSize) {
        this.maxCameraResolution.set(maxCameraResolution);
        this.focalLength.set(focalLength);
        this.sensorSize.set(sensorSize);
    }

    public final void setSensorInfo(Optional<Vector32> gravity, Optional<Vector32> gyroscope) {
        // The Optionals are stored as given, so passing null instead of Optional.absent() leaves a
        // null field that gravity() and gyroscope() then return.
        this.gravity = gravity;
        this.gyroscope = gyroscope;
    }

    public IntPoint maxCameraResolution() {
        return this.maxCameraResolution;
    }

    public FloatPoint focalLength() {
        return this.focalLength;
    }

    public FloatPoint sensorSize() {
        return this.sensorSize;
    }

    public Optional<Vector32> gravity() {
        return this.gravity;
    }

    public Optional<Vector32> gyroscope() {
        return this.gyroscope;
    }

    @Override
    public void clear() {
        // Resets to the start state, zeroing the camera values in their existing objects.
        this.capturePhoto = Optional.absent();
        this.maxCameraResolution.set(0, 0);
        this.focalLength.set(0.0F, 0.0F);
        this.sensorSize.set(0.0F, 0.0F);
        this.setSensorInfo(Optional.absent(), Optional.absent());
        this.points.clear();
    }

    @Override
    public void prepareForCreation(boolean copy) {
        // Always throws, so callers must first turn the draft into a WhitePageCapture.
        throw new UnsupportedOperationException("This is a white page draft and should not be used to create a project. Convert it to a white page capture before saving it.");
    }

    @Override
    public void removeAllIds() {
    }

    @Override
    public void copyIn(WhitePageDraft other) {
        // Copies from this draft into the argument, not the other way round; the photo and sensor
        // Optionals are assigned as references, and the camera values go through the setter.
        other.capturePhoto = this.capturePhoto;
        // Passes the destination's points, so this draft's marker array ends up shared by both
        // drafts.
        this.points.copyIn(other.points);
        other.setCameraInfo(this.maxCameraResolution, this.focalLength, this.sensorSize);
        other.setSensorInfo(this.gravity, this.gyroscope);
    }

    @Override
    public boolean isEmpty() {
        // A draft counts as empty whenever the file lookup for its photo yields nothing, so one
        // with camera data but no existing photo file is still empty.
        return !Model.files().fileIfExist(this.capturePhoto).isPresent();
    }

    @Override
    public Optional<String> mainPhoto() {
        return this.capturePhoto;
    }

    @Override
    public boolean environmentEquals(WhitePageDraft wpd) {
        if (!CommonUtils.objectsEqual(this.capturePhoto, wpd.capturePhoto)) {
            return false;
        } else if (!CommonUtils.objectsEqual(this.maxCameraResolution, wpd.maxCameraResolution)) {
            return false;
        } else if (!CommonUtils.objectsEqual(this.focalLength, wpd.focalLength)) {
            return false;
        } else if (!CommonUtils.objectsEqual(this.sensorSize, wpd.sensorSize)) {
            return false;
        } else {
            return CommonUtils.objectsEqual(this.points, wpd.points);
        }
    }

    @Override
    public int environmentHashCode() {
        int hashCode = 0;
        hashCode = CommonUtils.combineHash(hashCode, this.capturePhoto);
        hashCode = CommonUtils.combineHash(hashCode, this.maxCameraResolution);
        hashCode = CommonUtils.combineHash(hashCode, this.focalLength);
        hashCode = CommonUtils.combineHash(hashCode, this.sensorSize);
        hashCode = CommonUtils.combineHash(hashCode, this.points);
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && this.getClass() == obj.getClass()) {
            return this.environmentEquals((WhitePageDraft)obj);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.environmentHashCode();
    }

    @Override
    public int compareTo(WhitePageDraft another) {
        return CommonUtils.compareOptionals(this.capturePhoto, another.capturePhoto);
    }
}
