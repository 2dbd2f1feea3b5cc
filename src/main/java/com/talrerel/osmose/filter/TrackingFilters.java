/*
 * Owns nine OneEuroFilters, one per x, y and z axis of translation, rotation and scale, built on
 * first use from FilterConfig. Each setter writes the new value into the shared config, copies it
 * to the live filters when all three of a group exist, and then re-inits the group, which discards
 * every filter's history. Because the config arrays alias one another, every "rotation" setter
 * also changes the scale filters. Failures are caught and printed, never thrown to the caller.
 */
package com.talrerel.osmose.filter;

/**
 * Holds the one euro filters for translation, rotation and scale.
 */
public final class TrackingFilters {
    public OneEuroFilter translationXFilter;
    public OneEuroFilter translationYFilter;
    public OneEuroFilter translationZFilter;
    public OneEuroFilter rotationXFilter;
    public OneEuroFilter rotationYFilter;
    public OneEuroFilter rotationZFilter;
    public OneEuroFilter scaleXFilter;
    public OneEuroFilter scaleYFilter;
    public OneEuroFilter scaleZFilter;

    /**
     * Builds only when translationXFilter is null, so later calls do nothing; if a constructor
     * throws partway, the fields already assigned stay set and the rest stay null.
     */
    public final void initFilters() {
        if (translationXFilter == null) {
            try {
                // The Default, Current and Override arrays are one object, so all three
                // translation filters get {1, 0.005, 7}, and all six rotation and scale filters
                // get rotationDefault.
                this.translationXFilter = new OneEuroFilter(FilterConfig.translationDefault[0], FilterConfig.translationDefault[1], FilterConfig.translationDefault[2]);
                this.translationYFilter = new OneEuroFilter(FilterConfig.translationCurrent[0], FilterConfig.translationCurrent[1], FilterConfig.translationCurrent[2]);
                this.translationZFilter = new OneEuroFilter(FilterConfig.translationOverride[0], FilterConfig.translationOverride[1], FilterConfig.translationOverride[2]);
                this.rotationXFilter = new OneEuroFilter(FilterConfig.rotationDefault[0], FilterConfig.rotationDefault[1], FilterConfig.rotationDefault[2]);
                this.rotationYFilter = new OneEuroFilter(FilterConfig.rotationCurrent[0], FilterConfig.rotationCurrent[1], FilterConfig.rotationCurrent[2]);
                this.rotationZFilter = new OneEuroFilter(FilterConfig.rotationOverride[0], FilterConfig.rotationOverride[1], FilterConfig.rotationOverride[2]);
                this.scaleXFilter = new OneEuroFilter(FilterConfig.scaleDefault[0], FilterConfig.scaleDefault[1], FilterConfig.scaleDefault[2]);
                this.scaleYFilter = new OneEuroFilter(FilterConfig.scaleCurrent[0], FilterConfig.scaleCurrent[1], FilterConfig.scaleCurrent[2]);
                this.scaleZFilter = new OneEuroFilter(FilterConfig.scaleOverride[0], FilterConfig.scaleOverride[1], FilterConfig.scaleOverride[2]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Re-inits exactly the first three filters and stops at the first exception; a null filter
     * raises a NullPointerException, which is caught here, so the filters after it keep their old
     * state.
     */
    private static void initEach(OneEuroFilter... filtersSuite) {
        for (int i = 0; i < 3; ++i) {
            try {
                filtersSuite[i].init();
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
    }

    private void updateTranslation() {
        initEach(this.translationXFilter, this.translationYFilter, this.translationZFilter);
    }

    private void updateRotation() {
        initEach(this.rotationXFilter, this.rotationYFilter, this.rotationZFilter);
    }

    private void updateScale() {
        initEach(this.scaleXFilter, this.scaleYFilter, this.scaleZFilter);
    }

    /**
     * Any type other than "translation" or "rotation" is ignored because there is no default case.
     */
    public final void setBeta(String pFilterType, double pValue) {
        switch (pFilterType) {
            case "translation":
                // All three writes hit the same element, since the arrays alias one another.
                FilterConfig.translationDefault[1] = pValue;
                FilterConfig.translationCurrent[1] = pValue;
                FilterConfig.translationOverride[1] = pValue;
                try {
                    // Live filters change only when all three exist; otherwise only the config
                    // changes, and the next construction picks it up.
                    if (this.translationXFilter != null && this.translationYFilter != null && this.translationZFilter != null) {
                        this.translationXFilter.beta = pValue;
                        this.translationYFilter.beta = pValue;
                        this.translationZFilter.beta = pValue;
                    }
                    // init does not read beta, so this re-init only clears each filter's history
                    // and FIR window.
                    updateTranslation();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case "rotation":
                FilterConfig.rotationDefault[1] = pValue;
                FilterConfig.rotationCurrent[1] = pValue;
                FilterConfig.rotationOverride[1] = pValue;
                // The scale arrays are rotationDefault, so these writes repeat the rotation ones
                // and beta stays shared by both groups.
                FilterConfig.scaleDefault[1] = pValue;
                FilterConfig.scaleCurrent[1] = pValue;
                FilterConfig.scaleOverride[1] = pValue;
                try {
                    if (this.rotationXFilter != null && this.rotationYFilter != null && this.rotationZFilter != null) {
                        this.rotationXFilter.beta = pValue;
                        this.rotationYFilter.beta = pValue;
                        this.rotationZFilter.beta = pValue;
                    }
                    if (this.scaleXFilter != null && this.scaleYFilter != null && this.scaleZFilter != null) {
                        this.scaleXFilter.beta = pValue;
                        this.scaleYFilter.beta = pValue;
                        this.scaleZFilter.beta = pValue;
                    }
                    // Each group's init is independent, so the order of these two calls makes no
                    // difference.
                    updateScale();
                    updateRotation();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    public final void setDCutoff(String pFilterType, double pValue) {
        switch (pFilterType) {
            case "translation":
                // The config is written before validation, so a non-positive value stays in
                // FilterConfig even though OneEuroFilter.setDCutoff throws and the catch skips the
                // re-init.
                FilterConfig.translationDefault[2] = pValue;
                FilterConfig.translationCurrent[2] = pValue;
                FilterConfig.translationOverride[2] = pValue;
                try {
                    if (this.translationXFilter != null && this.translationYFilter != null && this.translationZFilter != null) {
                        // A throw on Y or Z leaves the filters before it already changed.
                        this.translationXFilter.setDCutoff(pValue);
                        this.translationYFilter.setDCutoff(pValue);
                        this.translationZFilter.setDCutoff(pValue);
                    }
                    // The derivative cutoff is read only when init builds the FirFilter, so
                    // without this call the new value would never reach the window.
                    updateTranslation();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case "rotation":
                FilterConfig.rotationDefault[2] = pValue;
                FilterConfig.rotationCurrent[2] = pValue;
                FilterConfig.rotationOverride[2] = pValue;
                FilterConfig.scaleDefault[2] = pValue;
                FilterConfig.scaleCurrent[2] = pValue;
                FilterConfig.scaleOverride[2] = pValue;
                try {
                    if (this.rotationXFilter != null && this.rotationYFilter != null && this.rotationZFilter != null) {
                        this.rotationXFilter.setDCutoff(pValue);
                        this.rotationYFilter.setDCutoff(pValue);
                        this.rotationZFilter.setDCutoff(pValue);
                    }
                    if (this.scaleXFilter != null && this.scaleYFilter != null && this.scaleZFilter != null) {
                        this.scaleXFilter.setDCutoff(pValue);
                        this.scaleYFilter.setDCutoff(pValue);
                        this.scaleZFilter.setDCutoff(pValue);
                    }
                    updateScale();
                    updateRotation();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    public final void setMinCutoff(String pFilterType, double pValue) {
        switch (pFilterType) {
            case "translation":
                FilterConfig.translationDefault[0] = pValue;
                FilterConfig.translationCurrent[0] = pValue;
                FilterConfig.translationOverride[0] = pValue;
                try {
                    if (this.translationXFilter != null && this.translationYFilter != null && this.translationZFilter != null) {
                        // minCutoff is read on every filter call, so it applies at once; the
                        // re-init also rebuilds the smoother and clears history.
                        this.translationXFilter.setMinCutoff(pValue);
                        this.translationYFilter.setMinCutoff(pValue);
                        this.translationZFilter.setMinCutoff(pValue);
                    }
                    updateTranslation();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case "rotation":
                FilterConfig.rotationDefault[0] = pValue;
                FilterConfig.rotationCurrent[0] = pValue;
                FilterConfig.rotationOverride[0] = pValue;
                // Rotation and scale share this element, so both groups get the new minimum
                // cutoff.
                FilterConfig.scaleDefault[0] = pValue;
                FilterConfig.scaleCurrent[0] = pValue;
                FilterConfig.scaleOverride[0] = pValue;
                try {
                    if (this.rotationXFilter != null && this.rotationYFilter != null && this.rotationZFilter != null) {
                        this.rotationXFilter.setMinCutoff(pValue);
                        this.rotationYFilter.setMinCutoff(pValue);
                        this.rotationZFilter.setMinCutoff(pValue);
                    }
                    if (this.scaleXFilter != null && this.scaleYFilter != null && this.scaleZFilter != null) {
                        this.scaleXFilter.setMinCutoff(pValue);
                        this.scaleYFilter.setMinCutoff(pValue);
                        this.scaleZFilter.setMinCutoff(pValue);
                    }
                    updateRotation();
                    updateScale();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Order is read only inside init, so all nine filters must be re-initialized for the new
     * window length to apply.
     */
    public final void setOrder(int value) {
        FilterConfig.order = value;
        // Checks scaleXFilter, whereas initFilters checks translationXFilter before building.
        if (this.scaleXFilter == null) {
            this.initFilters();
        }
        updateTranslation();
        updateRotation();
        updateScale();
    }
}
