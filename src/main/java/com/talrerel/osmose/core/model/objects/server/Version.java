/*
 * A mutable bag of display and feature switches plus marker and video addresses, each field preset
 * to its default and changed directly by callers.
 */
package com.talrerel.osmose.core.model.objects.server;

public class Version {
    public boolean displayPoic = true;
    public boolean displayPoii = true;
    public boolean displayPrimaryButton = true;
    public boolean displaySecondaryButton = true;
    public boolean displayWip = false;
    public boolean displayProjects = false;
    /**
     * Has no initializer, so, like enableI3dbVersion, it starts as false.
     */
    public boolean displayShadeProductRange;
    public boolean displayWebLinkIn3d = false;
    public boolean enableUserCaptures = false;
    public boolean displayMainCategories = false;
    public boolean displayCart = true;
    public boolean enableInteractiveMenu = true;
    public String displayedMarkerUrl = "http://vendor.example/marqueur.pdf";
    public String markerUrl = "http://vendor.example/marqueur.pdf";
    /**
     * Starts empty, unlike the two marker addresses above, which have preset values.
     */
    public String videoUrl = "";
    public boolean enablePoiHiding = false;
    public boolean enableMultimeuble = false;
    public boolean enableMultimeubleWithoutRoom = true;
    public boolean enableArOnRooms = true;
    public boolean enableProApp = false;
    public boolean enableI3dbVersion;
    public boolean displayAdvancedSettings = false;

}
