/*
 * Company holds a company's id, its 3D visualization mode, and a catalog background photo with a
 * flag telling whether to show it. The mode is resolved once, in the constructor, against the
 * global ModelConfiguration. The background photo is set through the key-based photo interface,
 * where "catalogbackground" is the only key listed and the only one acted on. Equality and hashing
 * use the id alone.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableWithKeys;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.util.List;

public class Company implements PhotoableWithKeys, Serializable {
    /** Identifier. */
    private final int id;
    /** Visualization mode. */
    private final Mode3d visualizationMode;
    /** Catalog background photo. */
    private Optional<Photo> catalogBackground = Optional.absent();
    /** Whether the catalog background is displayed. */
    private final boolean displayCatalogBackground;

    /**
     * Constructor.
     * @param id Company identifier.
     * @param visualizationModeName Value passed to {@link Mode3d#fromValue}.
     * @param displayCatalogBackground New value for {@link #displayCatalogBackground}.
     */
    public Company(int id, String visualizationModeName, boolean displayCatalogBackground) {
        this.id = id;
        Mode3d visualizationModeCandidate = Mode3d.fromValue(visualizationModeName);
        // AR becomes VIEWER when ModelConfiguration reports AR unavailable, and any other mode is
        // kept. Example: AR with isARAvailable false gives VIEWER. The flag is read only here, so
        // a later change to it leaves existing objects unchanged.
        this.visualizationMode = visualizationModeCandidate == Mode3d.AR && !ModelConfiguration.isARAvailable
                ? Mode3d.VIEWER
                : visualizationModeCandidate;
        this.displayCatalogBackground = displayCatalogBackground;
    }

    /** @see #id */
    public int getId() {
        return id;
    }

    /** @see #visualizationMode */
    public Mode3d getVisualizationMode() {
        return visualizationMode;
    }

    @Override
    public List<String> photoKeys() {
        return Lists.newArrayList("catalogbackground");
    }

    @Override
    public void setPhoto(String photoKey, Optional<Photo> photo) {
        // Any key other than the one from photoKeys is ignored without error, and the key must
        // match exactly.
        switch (photoKey) {
            case "catalogbackground":
                this.catalogBackground = photo;
                break;
            default:
                break;
        }
    }

    @Override
    public Pair<String, Long> getFileableInfo() {
        // The int id is widened to long to fit the Pair type.
        return new Pair<>("apppersonalization", (long) this.getId());
    }

    @Override
    public boolean equals(Object object) {
        return (object != null) && (object.getClass() == Company.class) && ((Company) object).getId() == this.getId();
    }

    @Override
    public int hashCode() {
        // The id itself serves as the hash, which is consistent with equals.
        return this.getId();
    }

    public Optional<Photo> getCatalogBackground() {
        return catalogBackground;
    }

    public boolean isDisplayCatalogBackground() {
        return displayCatalogBackground;
    }
}
