/*
 * A home slide of type TREND that carries a list of points of information. The list is stored and
 * returned as the same reference.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.model.enums.home_slides.HomeSlideType;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;

public class Trend extends HomeSlide {

    private final List<PhotoPointOfInformation> trendPois;

    public Trend(final long id, final long position, final List<PhotoPointOfInformation> pois) {
        super(id, position);
        this.trendPois = pois;
    }

    @Override
    public HomeSlideType getType() {
        return HomeSlideType.TREND;
    }

    /**
     * Identifies this slide for file lookups by the "trend" label and its id.
     */
    @Override
    public Pair<String, Long> getFileableInfo() {
        return new Pair<>("trend", this.id());
    }

    public List<PhotoPointOfInformation> getPois() {
        return this.trendPois;
    }
}
