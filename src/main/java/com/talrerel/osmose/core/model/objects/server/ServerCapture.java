/*
 * Represents a camera capture as a category child of type SERVER_CAPTURE. It holds a description,
 * focal length, sensor height, a three-part position and four rotation components. The constructor
 * replaces every missing number with zero, so the getters and the float conversions in position()
 * and rotation() never see null. The photo starts absent and is attached later through setPhoto.
 * mainPhoto and photoToDisplay resolve the photo through Model.files(), and both return absent
 * while no photo is set.
 */
package com.talrerel.osmose.core.model.objects.server;

import static java.math.BigDecimal.ZERO;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.category_child.ChildType;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.Capture;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.model.data.Rgba;
import com.talrerel.osmose.core.model.data.Vector32;

import java.math.BigDecimal;

public class ServerCapture extends CategoryChild implements PhotoableSingle, Capture {

    /**
     * Mutable, unlike the other fields; it is the only state that changes after construction.
     */
    private Optional<Photo> photo = Optional.absent();

    private final String description;
    private final BigDecimal focalLength, sensorHeight;
    private final BigDecimal positionX, positionY, positionZ;
    private final BigDecimal rotationW, rotationX, rotationY, rotationZ;

    public ServerCapture(final ServerCaptureTempData data) {
        super(ChildType.SERVER_CAPTURE, data);
        this.description = data.description;
        // Null values become ZERO here and in the following lines, so floatValue() later cannot
        // throw NullPointerException.
        this.focalLength = data.focalLength == null ? ZERO : data.focalLength;
        this.sensorHeight = data.sensorHeight == null ? ZERO : data.sensorHeight;
        this.positionX = data.positionX == null ? ZERO : data.positionX;
        this.positionY = data.positionY == null ? ZERO : data.positionY;
        this.positionZ = data.positionZ == null ? ZERO : data.positionZ;
        this.rotationW = data.rotationW == null ? ZERO : data.rotationW;
        this.rotationX = data.rotationX == null ? ZERO : data.rotationX;
        this.rotationY = data.rotationY == null ? ZERO : data.rotationY;
        this.rotationZ = data.rotationZ == null ? ZERO : data.rotationZ;
    }

    @Override
    public Optional<Photo> photo() {
        return this.photo;
    }

    @Override
    public void setPhoto(final Optional<Photo> photo) {
        this.photo = photo;
    }

    @Override
    public Pair<String, Long> getFileableInfo() {
        // Files for captures are keyed by the kind "capture" together with this child's id.
        return new Pair<>("capture", this.id());
    }

    @Override
    public Optional<String> mainPhoto() {
        if (this.photo.isPresent()) {
            // Resolves the photo's url through the file service to either a local path or a url.
            return Optional.of(Model.files().filePathOrUrl(this.photo.get().url()));
        }
        return Optional.absent();
    }

    @Override
    protected SortingOrder sortingOrder(final ItemSorting sorting) {
        return sorting.serverCaptures;
    }

    public String description() {
        return this.description;
    }

    public BigDecimal focalLength() {
        return this.focalLength;
    }

    public BigDecimal sensorHeight() {
        return this.sensorHeight;
    }

    public Vector32 position() {
        // Converts from BigDecimal to float, so precision beyond float range or digits is lost.
        return new Vector32(
                this.positionX.floatValue(), this.positionY.floatValue(), this.positionZ.floatValue()
        );
    }

    public Rgba rotation() {
        // Components go in X, Y, Z, W order, so W lands in the fourth slot of the Rgba.
        return new Rgba(
                this.rotationX.floatValue(), this.rotationY.floatValue(), this.rotationZ.floatValue(),
                this.rotationW.floatValue()
        );
    }

    @Override
    public Optional<String> photoToDisplay() {
        if (this.photo.isPresent()) {
            // Unlike mainPhoto, this passes the photo document's id together with its url to the
            // file lookup.
            return Model.files().file(
                    Optional.of(Long.valueOf(this.photo.get().asDocument().id())),
                    this.photo.get().url()
            );
        }
        return Optional.absent();
    }

    @Override
    public BigDecimal sortingPrice() {
        // Always zero, so sorting by price does not separate captures from one another.
        return ZERO;
    }

    /**
     * Fields filled by the loader before the ServerCapture constructor is called; any left null
     * become zero there.
     */
    public static class ServerCaptureTempData extends CategoryChild.CategoryChildTempData {

        public String description;
        public BigDecimal focalLength, sensorHeight;
        public BigDecimal positionX, positionY, positionZ;
        public BigDecimal rotationW, rotationX, rotationY, rotationZ;

        @Override
        public void initAsEmpty() {
            // The superclass reset runs first, then every field of this class gets an empty or
            // zero value.
            super.initAsEmpty();
            this.description = "";
            this.focalLength = ZERO;
            this.sensorHeight = ZERO;
            this.positionX = ZERO;
            this.positionY = ZERO;
            this.positionZ = ZERO;
            this.rotationW = ZERO;
            this.rotationX = ZERO;
            this.rotationY = ZERO;
            this.rotationZ = ZERO;
        }

    }

}
