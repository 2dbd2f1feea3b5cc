/*
 * Holds the state shared by the user and white-page capture kinds: id and date, the original and
 * displayed photo paths, a path kept for deletion, the original and current camera pose with field
 * of view, a mask and a lines string. Photo getters filter stored paths through
 * Model.files().fileIfExist, and getPhoto writes the filtered result back, so reading can change
 * state. Subclasses are built empty or by fillFromConverter from an element factory, duplicated
 * with copyIn, and given their own file copies by copyFiles once copyIn has run. Static helpers
 * derive capture file names and suffixed sibling paths.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments.captures;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.FileNames;
import com.talrerel.osmose.core.model.data.Element;
import com.talrerel.osmose.core.model.data.Vector32;

import java.io.Serializable;
import java.util.Date;

public abstract class BaseCapture implements Capture, Comparable<BaseCapture> {

    /**
     * Names a new capture file from the current time in hundredths of a second plus ".jpg"; for
     * example a clock of 1234567 ms gives "123456.jpg".
     */
    public static String captureFileName() {
        return Long.toString(System.currentTimeMillis() / 10) + ".jpg";
    }

    /**
     * Derives the sibling path for the corrected image by inserting "_corrected" through
     * getFileName; copyFiles uses it to name the copied display photo.
     */
    public static String correctedCapturePath(String filename) {
        return getFileName(filename, CORRECTED_SUFFIX);
    }
    /**
     * Same derivation as the corrected path, with the "_temp" suffix.
     */
    public static String temporaryCapturePath(String filename) {
        return getFileName(filename, TEMP_SUFFIX);
    }

    /**
     * Cuts the path at the index FileNames.findExtensionIndex reports, or keeps it whole when that
     * index is -1, then appends the suffix, a dot and the extension FileNames.getExtension
     * extracts from the full path.
     */
    private static String getFileName(String capturePath, String addedSuffix) {
        final int extensionIndex = FileNames.findExtensionIndex(capturePath);
        int endIndex = extensionIndex == -1 ? capturePath.length() : extensionIndex;
        return new StringBuilder(capturePath.substring(0, endIndex))
                .append(addedSuffix)
                .append(".")
                .append(FileNames.getExtension(capturePath))
                .toString();
    }

    public final CaptureType type() {
        return type;
    }

    /**
     * Fixed per subclass at construction: FREEZE for user captures, FREEZE_WHITE_PAGE for
     * white-page ones.
     */
    public final Mode3d associated3dMode() {
        return associated3dMode;
    }

    /**
     * Copies each non-final base field into other: camera vectors through the Vector32 copy
     * constructor, while the photo, date and lines Optionals and the mask values are assigned as
     * they are, so other refers to the same files as this capture. type, associated3dMode and
     * subclass fields are left untouched.
     */
    public void copyIn(BaseCapture other) {
        other.setId(id);
        other.setDate(captureDate);
        other.setOriginalPhoto(originalCapturePhoto);
        other.setPhoto(capturePhoto);
        other.setPhotoToDelete(photoToDelete);
        other.setFov(fov);
        other.setOriginalCameraPosition(new Vector32(originalCameraPosition));
        other.setOriginalCameraDirection(new Vector32(originalCameraDirection));
        other.setOriginalCameraUp(new Vector32(originalCameraUp));
        other.setCameraPosition(new Vector32(cameraPosition));
        other.setCameraDirection(new Vector32(cameraDirection));
        other.setCameraUp(new Vector32(cameraUp));
        other.mask().setId(mask.id);
        other.mask().setMask(mask.maskAsImage, mask.maskAsString);
        other.setLines(linesAsString);
    }

    /**
     * Gives other its own copies of the files copyIn made it share: each present path is copied to
     * a new file in the USER_CAPTURE directory and other is repointed at the copy. Only other is
     * read and written, so this must run after copyIn, as both copyInWithNewFiles methods do.
     */
    public void copyFiles(BaseCapture other) {
        // getOriginalPhoto falls back to the display photo when fileIfExist drops the stored
        // original, so in that case the display photo is what gets copied as the new original.
        if (other.getOriginalPhoto().isPresent()) {
            other.setOriginalPhoto(Optional.of(
                    Model.files().copyFile(other.getOriginalPhoto().get(),
                            Model.files().fileFor(DirectoryType.USER_CAPTURE, captureFileName()))));
        }
        if (other.mask().maskAsImage.isPresent()) {
            // The mask image copy is named from a fresh time-based name with "_mask" added through
            // getFileName.
            other.mask().maskAsImage = Optional.of(
                    Model.files().copyFile(other.mask().maskAsImage.get(),
                            Model.files().fileFor(DirectoryType.USER_CAPTURE, getFileName(captureFileName(), "_mask"))));
        }
        // Runs after the original was replaced, so correctedCapturePath derives the display copy's
        // name from the new original's path with the "_corrected" suffix.
        if (other.capturePhoto.isPresent()) {
            other.setPhoto(Optional.fromNullable(
                    Model.files()
                            .copyFile(other.capturePhoto.get(),
                                      BaseCapture.correctedCapturePath(other.getOriginalPhoto().get()))));
        }
    }

    /**
     * Fills a fresh capture from an element the factory builds under a new time-based name: id -1,
     * the current date, the element name as original photo, and the element's minimum, origin,
     * maximum and weight as original camera direction, position, up vector and field of view. The
     * current camera fields are then set to those same vector objects, not copies. The element is
     * returned so subclasses can read further fields from it.
     */
    protected static <T extends Element> T fillFromConverter(BaseCapture capture, Element.ElementFactory<T> from) {
        T element = from.create(BaseCapture.captureFileName());
        capture.setId(-1);
        capture.setOriginalPhoto(Optional.of(element.name));
        capture.setDate(Optional.of(new Date()));
        capture.setOriginalCameraDirection(element.minimum);
        capture.setOriginalCameraPosition(element.origin);
        capture.setOriginalCameraUp(element.maximum);
        capture.setFov(element.weight);
        capture.setCameraDirection(capture.getOriginalCameraDirection());
        capture.setCameraPosition(capture.getOriginalCameraPosition());
        capture.setCameraUp(capture.getOriginalCameraUp());
        return element;
    }

    /**
     * New captures start with id -1 and no date, the same id fillFromConverter assigns.
     */
    public BaseCapture(CaptureType type, Mode3d associated3dMode) {
        this(type, associated3dMode, -1, Optional.<Date>absent());
    }

    public BaseCapture(CaptureType type, Mode3d associated3dMode, long id, Optional<Date> captureDate) {
        this.type = type;
        this.associated3dMode = associated3dMode;
        this.id = id;
        this.captureDate = captureDate;
    }

    @Override public final long id() { return id; }
    public final void setId(long id) { this.id = id; }

    public final Optional<Date> date() {
        return captureDate;
    }
    public final void setDate(Optional<Date> captureDate) { this.captureDate = captureDate; }

    /**
     * Prefers the display photo; when fileIfExist drops it, falls back to getOriginalPhoto, which
     * tries the display photo once more before giving up.
     */
    @Override public final Optional<String> photoToDisplay() {
        final Optional<String> capturePhoto = getPhoto();
        if (capturePhoto.isPresent()) return capturePhoto;
        else return getOriginalPhoto();
    }

    /**
     * Returns the stored original only if fileIfExist keeps it, otherwise the display photo;
     * unlike getPhoto it never rewrites its field.
     */
    public final Optional<String> getOriginalPhoto() {
        final Optional<String> originalPhotoPath = Model.files().fileIfExist(originalCapturePhoto);
        if (originalPhotoPath.isPresent()) return originalPhotoPath;
        else return getPhoto();
    }
    public final void setOriginalPhoto(Optional<String> photo) { originalCapturePhoto = photo; }

    /**
     * Overwrites the field with the fileIfExist result before returning it, so a path dropped here
     * stays absent on later reads.
     */
    public final Optional<String> getPhoto() {
        capturePhoto = Model.files().fileIfExist(capturePhoto);
        return capturePhoto;
    }
    public final void setPhoto(Optional<String> capturePhoto) { this.capturePhoto = capturePhoto; }

    public final Optional<String> photoToDelete() { return photoToDelete; }
    public final void setPhotoToDelete(Optional<String> photoToDelete) { this.photoToDelete = photoToDelete; }

    public final Vector32 getOriginalCameraPosition() {
        return originalCameraPosition;
    }
    public final void setOriginalCameraPosition(Vector32 originalCameraPosition) {
        this.originalCameraPosition = originalCameraPosition;
    }

    public final Vector32 getOriginalCameraDirection() {
        return originalCameraDirection;
    }
    public final void setOriginalCameraDirection(Vector32 originalCameraDirection) {
        this.originalCameraDirection = originalCameraDirection;
    }

    public final Vector32 getOriginalCameraUp() {
        return originalCameraUp;
    }
    public final void setOriginalCameraUp(Vector32 originalCameraUp) {
        this.originalCameraUp = originalCameraUp;
    }

    public final float getFov() { return fov; }
    public final void setFov(float fov) { this.fov = fov; }

    public final Vector32 getCameraPosition() {
        return cameraPosition;
    }
    public final void setCameraPosition(Vector32 cameraPosition) { this.cameraPosition = cameraPosition; }

    public final Vector32 getCameraDirection() {
        return cameraDirection;
    }
    public final void setCameraDirection(Vector32 cameraDirection) {
        this.cameraDirection = cameraDirection;
    }

    public final Vector32 getCameraUp() {
        return cameraUp;
    }
    public final void setCameraUp(Vector32 cameraUp) {
        this.cameraUp = cameraUp;
    }

    /**
     * Assigns the original vector objects themselves rather than copies, so the current and
     * original pose share instances afterwards.
     */
    public final void resetToOriginalCamera() {
        setCameraPosition(getOriginalCameraPosition());
        setCameraDirection(getOriginalCameraDirection());
        setCameraUp(getOriginalCameraUp());
    }

    public final Optional<String> lines() { return linesAsString; }
    public final void setLines(Optional<String> lines) { this.linesAsString = lines; }

    public Mask mask () { return mask; }
    /**
     * A mask is kept both as an image path and as a string, with its own id that starts at -1.
     */
    public static class Mask implements Serializable {
        public long id() { return id; }
        public void setId (long id) { this.id = id; }

        public void setMask(Optional<String> maskAsImage, Optional<String> maskAsString) {
            this.maskAsImage = maskAsImage;
            this.maskAsString = maskAsString;
        }
        /**
         * Deletes the image file through Model.files() before clearing both forms; the id is left
         * as it was.
         */
        public void cleanMask() {
            Model.files().deleteIfExist(maskAsImage);
            maskAsImage = Optional.absent();
            maskAsString = Optional.absent();
        }

        /**
         * Valid only when the string form is present and non-empty and fileIfExist still reports
         * the image path; an empty string is invalid even with the image present.
         */
        public boolean isValid() {
            return maskAsString.isPresent() && !maskAsString.get().isEmpty() && Model.files().fileIfExist(maskAsImage).isPresent();
        }

        private long id = -1;
        public Optional<String> maskAsImage = Optional.absent();
        public Optional<String> maskAsString = Optional.absent();

        /**
         * Compares id and both mask forms, the same three fields hashCode combines.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;
            Mask mask = (Mask) o;
            if (id != mask.id) return false;
            if (!CommonUtils.objectsEqual(maskAsString, mask.maskAsString)) return false;
            if (!CommonUtils.objectsEqual(maskAsImage, mask.maskAsImage)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int res = 0;
            res = CommonUtils.combineHash(res, id);
            res = CommonUtils.combineHash(res, maskAsString);
            res = CommonUtils.combineHash(res, maskAsImage);
            return res;
        }
    }

    /**
     * Requires the exact same runtime class, so a user and a white-page capture never compare
     * equal; compares the photo paths, date, both camera poses and fov, but not id, mask, lines,
     * type or subclass fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseCapture that = (BaseCapture) o;
        if (!CommonUtils.objectsEqual(originalCapturePhoto, that.originalCapturePhoto)) return false;
        if (!CommonUtils.objectsEqual(captureDate, that.captureDate)) return false;
        if (!CommonUtils.objectsEqual(originalCameraPosition, that.originalCameraPosition)) return false;
        if (!CommonUtils.objectsEqual(originalCameraDirection, that.originalCameraDirection)) return false;
        if (!CommonUtils.objectsEqual(originalCameraUp, that.originalCameraUp)) return false;
        if (Float.compare(fov, that.fov) != 0) return false;
        if (!CommonUtils.objectsEqual(capturePhoto, that.capturePhoto)) return false;
        if (!CommonUtils.objectsEqual(photoToDelete, that.photoToDelete)) return false;
        if (!CommonUtils.objectsEqual(cameraPosition, that.cameraPosition)) return false;
        if (!CommonUtils.objectsEqual(cameraDirection, that.cameraDirection)) return false;
        return CommonUtils.objectsEqual(cameraUp, that.cameraUp);
    }
    /**
     * Combines the same eleven fields equals compares, so equal captures hash alike.
     */
    @Override
    public int hashCode() {
        int result = 0;
        result = CommonUtils.combineHash(result, originalCapturePhoto);
        result = CommonUtils.combineHash(result, capturePhoto);
        result = CommonUtils.combineHash(result, photoToDelete);
        result = CommonUtils.combineHash(result, captureDate);
        result = CommonUtils.combineHash(result, originalCameraPosition);
        result = CommonUtils.combineHash(result, originalCameraDirection);
        result = CommonUtils.combineHash(result, originalCameraUp);
        result = CommonUtils.combineHash(result, fov);
        result = CommonUtils.combineHash(result, cameraPosition);
        result = CommonUtils.combineHash(result, cameraDirection);
        result = CommonUtils.combineHash(result, cameraUp);
        return result;
    }

    /**
     * Dates are passed as rhs then this, so date order runs opposite to compareOptionals' own
     * order; equal dates fall back to comparing ids, this against rhs.
     */
    @Override
    public int compareTo(BaseCapture rhs) {
        final int comparedByDate = CommonUtils.compareOptionals(rhs.captureDate, captureDate);
        if (comparedByDate == 0) return CommonUtils.compareNullable(id, rhs.id());
        else return comparedByDate;
    }

    public enum CaptureType {
        USER, WHITEPAGE
    }

    /**
     * Each subclass returns a fresh instance of its own type filled by copyIn, sharing file paths
     * with this capture.
     */
    public abstract BaseCapture copy();

    /**
     * Suffixes inserted before the extension by correctedCapturePath and temporaryCapturePath.
     */
    private static final String CORRECTED_SUFFIX = "_corrected";
    private static final String TEMP_SUFFIX = "_temp";

    private final CaptureType type;
    private final Mode3d associated3dMode;

    private long id;
    /**
     * Original photo taken when the capture was saved.
     */
    private Optional<String> originalCapturePhoto = Optional.absent();
    /**
     * File used to show a photo for this capture.
     */
    private Optional<String> capturePhoto = Optional.absent();
    /**
     * Field used to memorize a file to delete.
     */
    private Optional<String> photoToDelete = Optional.absent();
    /**
     * Absent until set; both equals and compareTo read it.
     */
    private Optional<Date> captureDate = Optional.absent();

    /**
     * Pose as captured; resetToOriginalCamera copies these references into the current pose.
     */
    private Vector32 originalCameraPosition = new Vector32();
    private Vector32 originalCameraDirection = new Vector32();
    private Vector32 originalCameraUp = new Vector32();
    /**
     * Zero until set by fillFromConverter, copyIn or setFov.
     */
    private float fov;

    /**
     * Current pose; these start as separate objects from the originals until fillFromConverter or
     * resetToOriginalCamera assigns the originals to them.
     */
    private Vector32 cameraPosition = new Vector32();
    private Vector32 cameraDirection = new Vector32();
    private Vector32 cameraUp = new Vector32();
    /**
     * Final, so copyIn writes the id and contents into the target's own mask instead of replacing
     * it.
     */
    private final Mask mask = new Mask();

    /**
     * Carried by copyIn but left out of equals and hashCode.
     */
    private Optional<String> linesAsString = Optional.absent();

}
