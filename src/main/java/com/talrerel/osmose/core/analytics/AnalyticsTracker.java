/*
 * Turns 3D mode changes, project edits and part choices into analytics hits sent to one static
 * AnalyticsService. A Mode3d is first mapped to an AnalyticsAction. Opening a project starts one
 * timer per action and furniture in openTimers, keyed by a combined hash and holding the start
 * time in milliseconds. Switching projects, removing furniture or changing mode stops those
 * timers, and any view longer than three seconds is reported as both a timing and an event. Part,
 * theme, product and application events are sent directly, with no timers. setService must be
 * called before any sending method.
 */
package com.talrerel.osmose.core.analytics;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ThemeLink;
import com.talrerel.osmose.core.util.CommonUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Utility functions to define analytics operations.
 */
public final class AnalyticsTracker {

    /**
     * Furniture categories used to send events.
     */
    private enum AnalyticsCategory {
        ACCESSORY("accessory"),
        SHADE("shade"),
        FURNITURE("furniture");

        /**
         * Passed as the category argument of sendEvent and sendTiming: FURNITURE for mode timings,
         * ACCESSORY and SHADE for part choices; themes have no category, so they send no event.
         */
        private final String categoryValue;

        AnalyticsCategory(final String categoryValue) {
            this.categoryValue = categoryValue;
        }
    }

    /**
     * The service receiving every tracked action. It is injected by the setService function.
     */
    private static AnalyticsService service;

    /**
     * ConfiguratorController.initialize calls this before anything is tracked; every sending
     * method below dereferences service without a null check.
     */
    public static void setService(AnalyticsService newService) {
        service = newService;
    }

    // region User ID

    /**
     * Send the current user ID to the analytics service.
     */
    public static void sendCurrentUserId() {
        // The ID is read from DataLayer at call time, and an absent ID is passed on as absent.
        service.setUserId(DataLayer.userInfos().getUserId());
    }

    /**
     * Send a new user ID to the analytics service.
     *
     * @param id ID.
     */
    public static void updateUserId(Optional<String> id) {
        service.setUserId(id);
    }

    // endregion

    private static final Map<Object, Long> openTimers = new HashMap<>();

    // region Project and mode changes

    public static void startTrackingProject(Mode3d projectMode, Project project) {
        // A mode with no analytics action, such as one not listed in toAnalyticsAction, tracks
        // nothing.
        if (project == null) {
            return;
        }
        final Optional<AnalyticsService.AnalyticsAction> trackedAction = toAnalyticsAction(projectMode);
        if (!trackedAction.isPresent()) {
            return;
        }
        // Configurations without furniture are skipped, and two configurations with the same
        // furniture share a single timer because the key depends only on action and furniture.
        for (Configuration configuration : project.allConfigurations()) {
            if (configuration.hasFurniture()) {
                // Only start the timer if it was not started because two modes can use the same timer
                if (!openTimers.containsKey(timerKey(trackedAction.get(), configuration.furniture()))) {
                    startTimer(trackedAction.get(), configuration.furniture());
                }
            }
        }
    }

    public static void trackProjectSwitch(Mode3d projectMode, Optional<Project> project) {
        // Passing an absent current project makes trackConfigurationChange take its closing branch
        // and stop the timer of every previous configuration.
        trackConfigurationChange(projectMode,
                                 project.isPresent() ? project.get().allConfigurations() : Lists.newArrayList(),
                                 Optional.absent());
    }

    public static void trackConfigurationChange(Mode3d projectMode, Collection<Configuration> previousProjectState,
                                                Optional<Project> currentProject) {
        // An absent project counts as an empty state, so it is treated as a closing project.
        final Collection<Configuration> currentProjectState = currentProject.isPresent() ? currentProject.get().allConfigurations() : Lists.newArrayList();
        // Nothing to track when the previous state had no configuration
        if (!previousProjectState.isEmpty()) {
            Optional<AnalyticsService.AnalyticsAction> trackedAction = toAnalyticsAction(projectMode);
            if (!trackedAction.isPresent()) {
                return;
            }
            if (currentProjectState.isEmpty()) {
                // The project is closing. End all timers
                for (Configuration configuration : previousProjectState) {
                    // configuration.furniture() may be null here; stopTimer returns early on null
                    // furniture.
                    stopTimer(trackedAction.get(), configuration.furniture());
                }
            } else {
                // It will send an event for each furniture that is not in the new project
                final Set<Furniture> removedFurnitures = Sets.newHashSet();
                // Set difference of furniture: previous {A, B} and current {B, C} stops only A;
                // the timer for C is not started by this method.
                for (Configuration configuration : previousProjectState) {
                    removedFurnitures.add(configuration.furniture());
                }
                for (Configuration configuration : currentProjectState) {
                    removedFurnitures.remove(configuration.furniture());
                }
                // The remaining furnitures were removed from the project
                // They need their timers removed
                for (Furniture furniture : removedFurnitures) {
                    stopTimer(trackedAction.get(), furniture);
                }
            }
        }
    }

    public static void trackModeSwitch(Mode3d oldMode, Mode3d newMode, ProjectState projectState) {
        if (projectState == null) {
            return;
        }
        final Optional<AnalyticsService.AnalyticsAction> oldAction = toAnalyticsAction(oldMode);
        final Optional<AnalyticsService.AnalyticsAction> newAction = toAnalyticsAction(newMode);
        // Both modes must map to an action and the actions must differ, so FREEZE to
        // FREEZE_WHITE_PAGE (both MODE_FREEZE) changes nothing, while AR to VIEWER stops the
        // MODE_AR timers and then starts MODE_360 ones.
        if (oldAction.isPresent() && newAction.isPresent() && oldAction.get() != newAction.get()) {
            trackProjectSwitch(oldMode, Optional.of(projectState.project));
            startTrackingProject(newMode, projectState.project);
        }
    }

    private static Optional<AnalyticsService.AnalyticsAction> toAnalyticsAction(Mode3d mode3d) {
        AnalyticsService.AnalyticsAction action = null;
        // Modes not listed here leave action null and come back as absent, which callers use to
        // skip tracking.
        switch (mode3d) {
            case AR:
                action = AnalyticsService.AnalyticsAction.MODE_AR;
                break;
            case FREEZE:
            case FREEZE_WHITE_PAGE:
                action = AnalyticsService.AnalyticsAction.MODE_FREEZE;
                break;
            case FREEZE_PRECOMPUTED:
                action = AnalyticsService.AnalyticsAction.MODE_FREEZE_PRECOMPUTED;
                break;
            case VIEWER:
                action = AnalyticsService.AnalyticsAction.MODE_360;
                break;
        }
        return Optional.fromNullable(action);
    }

    // endregion

    // region Timings

    public static void startTimer(AnalyticsService.AnalyticsAction action, Furniture furniture) {
        if (furniture == null) {
            return;
        }
        // put overwrites any open timer with the same key, restarting it from now.
        openTimers.put(timerKey(action, furniture), System.currentTimeMillis());
    }

    public static void stopTimer(AnalyticsService.AnalyticsAction action, Furniture furniture) {
        if (furniture == null) {
            return;
        }
        // The timer is removed before the duration check, so a short view is dropped and cannot be
        // stopped twice.
        final Long timeStart = openTimers.remove(timerKey(action, furniture));
        if (timeStart != null) {
            if (furniture != null) {
                final Long timeMs = System.currentTimeMillis() - timeStart;
                // Only views of more than 3000 ms are reported: started at 10000 and stopped at
                // 14500 gives 4500 and sends; 2000 ms sends nothing.
                if (timeMs > 3000) {
                    // Four sends follow: a timing hit with the duration as value and the action as
                    // variant, a sendTiming call, an event hit with the action as action, and a
                    // sendEvent call.
                    final AnalyticsService.AnalyticsHit timingHit = new AnalyticsService.AnalyticsHit();
                    timingHit.category = Optional.of(AnalyticsService.AnalyticsScope.PRODUCT.analyticsKey);
                    timingHit.variant = Optional.of(action.analyticsKey);
                    fillProductFields(timingHit, furniture);
                    timingHit.value = Optional.of(timeMs);
                    service.sendTimingHit(timingHit);
                    // The timing is also sent as an event
                    service.sendTiming(AnalyticsCategory.FURNITURE.categoryValue,
                                       describeFurniture(furniture),
                                       action.analyticsKey,
                                       describeFurniture(furniture),
                                       furniture.name());
                    final AnalyticsService.AnalyticsHit eventHit = new AnalyticsService.AnalyticsHit();
                    eventHit.category = Optional.of(AnalyticsService.AnalyticsScope.PRODUCT.analyticsKey);
                    eventHit.action = Optional.of(action.analyticsKey);
                    fillProductFields(eventHit, furniture);
                    service.sendHit(eventHit);
                    service.sendEvent(AnalyticsCategory.FURNITURE.categoryValue,
                                      describeFurniture(furniture),
                                      action.analyticsKey,
                                      describeFurniture(furniture),
                                      furniture.name());
                }
            }
        }
    }

    private static void fillProductFields(final AnalyticsService.AnalyticsHit hit, final Furniture furniture) {
        // Dimension 1 gets the furniture ID and dimension 3 its reference; the hit constructor has
        // already added the user ID as dimension 4 when one is known.
        hit.customDimensions.put(AnalyticsService.AnalyticsField.PRODUCT_ID.actionId, Long.toString(furniture.id()));
        hit.customDimensions.put(AnalyticsService.AnalyticsField.REFERENCE.actionId, furniture.reference());
        hit.label = Optional.of(furniture.name());
    }

    private static String describeFurniture(final Furniture furniture) {
        if (furniture != null) {
            // Null furniture gives an empty string rather than a label.
            return formatLabel(furniture.name(), furniture.id());
        }
        return "";
    }

    /**
     * Name "Sofa" and ID 42 give "Sofa (42)"; a null name gives " (42)".
     */
    private static String formatLabel(final String name, final long id) {
        final StringBuilder sb = new StringBuilder(20);
        if (name != null) {
            sb.append(name);
        }
        sb.append(" (");
        sb.append(id);
        sb.append(")");
        return sb.toString();
    }

    /**
     * To attach timers to the furniture, we create an hypothetical field that will match.
     *
     * @param action The analytics action performed.
     * @param furniture Furniture for which information is displayed.
     * @return A hash code, simulating a field ID.
     */
    private static int timerKey(AnalyticsService.AnalyticsAction action, Furniture furniture) {
        // The same action and an equal furniture hash give the same key, which lets stopTimer find
        // the entry that startTimer stored.
        return CommonUtils.combineHash(action.hashCode(), furniture.hashCode());
    }

    // endregion

    // region Parts selections

    public static void trackPartChosen(Furniture furniture, PartChooserItem partItem) {
        if (partItem == null) {
            return;
        }
        // Only accessory and shade parts and theme items are tracked; other item and part types
        // send nothing.
        switch (partItem.type()) {
            case PART_ITEM:
                switch (partItem.part().partType()) {
                    case accessory:
                        sendPartEvent(AnalyticsService.AnalyticsAction.ACCESSORY,
                                      furniture,
                                      partItem.part().id(),
                                      partItem.part().name(),
                                      partItem.part().reference());
                        break;
                    case shade:
                        sendPartEvent(AnalyticsService.AnalyticsAction.SHADE,
                                      furniture,
                                      partItem.part().id(),
                                      partItem.part().name(),
                                      partItem.part().reference());
                        break;
                }
                break;
            case THEME_ITEM:
                String theReference = null;
                // With no theme reference, the sorted link references are joined instead: links
                // "B2", "A1", "A1" give "A1, B2", because the tree set sorts and removes
                // duplicates.
                if (partItem.theme().reference() == null || partItem.theme().reference().isEmpty()) {
                    final SortedSet<String> sortedLinks = Sets.newTreeSet();
                    // References sorted
                    for (final ThemeLink link : partItem.theme().links()) {
                        sortedLinks.add(link.itemReference());
                    }
                    if (!sortedLinks.isEmpty()) {
                        theReference = Joiner.on(", ").join(sortedLinks);
                    }
                }
                sendPartEvent(AnalyticsService.AnalyticsAction.THEME,
                              furniture,
                              partItem.theme().id(),
                              partItem.theme().name(),
                              theReference == null ? partItem.theme().reference() : theReference);
                break;
        }
    }

    /**
     * @param action The action performed.
     * @param furniture Furniture for which information is displayed.
     * @param id ID.
     * @param name Name.
     * @param reference Reference.
     */
    private static void sendPartEvent(final AnalyticsService.AnalyticsAction action,
                                      final Furniture furniture,
                                      final Long id,
                                      final String name,
                                      final String reference) {
        // Without furniture nothing is sent, not even the configurator hit.
        if (furniture == null) {
            return;
        }
        final AnalyticsService.AnalyticsHit hit = new AnalyticsService.AnalyticsHit();
        hit.category = Optional.of(AnalyticsService.AnalyticsScope.CONFIGURATOR.analyticsKey);
        hit.action = Optional.of(action.analyticsKey);
        hit.label = Optional.of(name);
        hit.customDimensions.put(AnalyticsService.AnalyticsField.PRODUCT_ID.actionId, Long.toString(furniture.id()));
        // Dimension 2 holds the ID of the chosen part or theme, while dimension 1 keeps the
        // furniture ID.
        hit.customDimensions.put(AnalyticsService.AnalyticsField.LABEL_BIS.actionId, Long.toString(id));
        hit.customDimensions.put(AnalyticsService.AnalyticsField.REFERENCE.actionId, reference);
        service.sendHit(hit);
        AnalyticsCategory category = null;
        // Only accessory and shade choices also send an event, with an empty reporting action and
        // the part labelled as name and ID.
        switch (action) {
            case ACCESSORY:
                category = AnalyticsCategory.ACCESSORY;
                break;
            case SHADE:
                category = AnalyticsCategory.SHADE;
                break;
        }
        if (category != null) {
            service.sendEvent(category.categoryValue,
                              describeFurniture(furniture),
                              "",
                              formatLabel(name, id),
                              name);
        }
    }

    // endregion

    public static void sendProductEvent(AnalyticsService.AnalyticsAction action, Furniture furniture) {
        if (furniture == null) {
            return;
        }
        // Unlike stopTimer, this sends a single product hit with no duration and no extra
        // sendEvent call.
        final AnalyticsService.AnalyticsHit hit = new AnalyticsService.AnalyticsHit();
        hit.category = Optional.of(AnalyticsService.AnalyticsScope.PRODUCT.analyticsKey);
        hit.action = Optional.of(action.analyticsKey);
        fillProductFields(hit, furniture);
        service.sendHit(hit);
    }

    public static void trackEvent(AnalyticsService.AnalyticsEvent event) {
        // A null label leaves the hit without a label.
        trackEventWithLabel(event, null);
    }

    public static void trackEventWithLabel(AnalyticsService.AnalyticsEvent event, String label) {
        final AnalyticsService.AnalyticsHit hit = new AnalyticsService.AnalyticsHit();
        hit.category = Optional.of(AnalyticsService.AnalyticsScope.APPLICATION.analyticsKey);
        hit.action = Optional.of(event.analyticsKey);
        // An empty label is also left out, so the hit keeps an absent label.
        if (label != null && !label.isEmpty()) {
            hit.label = Optional.of(label);
        }
        service.sendHit(hit);
    }

}
