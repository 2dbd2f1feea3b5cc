/*
 * Holds a project in memory: its identity, name, tags, photo, an environment manager that may hold
 * a room configuration, and furniture configurations keyed by instance id. New instance ids are
 * the smallest positive number not used by the map, the room or a reserved incoming id.
 * prepareConfigurationsToAdd reserves ids that addConfiguration later takes up, so the reserved
 * ids are only kept when the calls come in that order. Copying, id clearing, price totals, tag
 * handling by category and an ordering driven by the current project sorting setting all build on
 * this state.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.FileNames;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.model.data.Placement;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Project implements Taggable<LocalTag>, Comparable<Project> {
    public final static int PROJECT_NAME_MAX_LENGTH = 50;
    /**
     * Ids reserved by prepareConfigurationsToAdd and not yet taken by addConfiguration; they count
     * as used when new ids are picked.
     */
    private final Set<Long> incomingInstanceIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * addConfiguration stores a room configuration in the environment rather than in this map.
     */
    public final Map<Long, Configuration> configurations = new ConcurrentHashMap<>();
    private long id = -1;
    private final EnvironmentManager environment = new EnvironmentManager();
    private String name = "";
    private final Collection<LocalTag> tags = Sets.newHashSet();
    private Date last_update;
    private Optional<String> photo;
    /**
     * Set by setModified and removeAllIds, cleared by setSaved; copyIn copies it but equals
     * ignores it.
     */
    private boolean needsSaving;

    public Project() {
        last_update = new Date();
        photo = Optional.absent();
    }

    /**
     * With keepIdentity the id, name, tags and photo survive; configurations, environment and
     * reserved ids are emptied in every case, while needsSaving and the last update date are left
     * as they are.
     */
    public void clear(final boolean keepIdentity) {
        if (!keepIdentity) {
            id = -1;
            name = "";
            tags.clear();
            photo = Optional.absent();
        }
        configurations.clear();
        environment().clear();
        incomingInstanceIds.clear();
    }

    /**
     * Configurations are duplicated one by one with copy(), but tags are added as the same
     * objects, so a tag changed later shows in both projects. The last update date is not copied.
     */
    public final void copyIn(final Project copy) {
        // Resetting the target first stops its old tags and configurations from mixing with the
        // copied ones.
        copy.clear(false);
        copy.setId(this.id);
        copy.needsSaving = this.needsSaving;
        copy.setName(this.name);
        this.environment().copyIn(copy.environment);
        copy.configurations.clear();
        for (final Map.Entry<Long, Configuration> entry : this.configurations.entrySet()) {
            final Configuration configuration = entry.getValue().copy();
            copy.configurations.put(entry.getKey(), configuration);
        }
        copy.setPhoto(this.photo);
        copy.tags.addAll(this.tags);
    }

    public final Project copy() {
        final Project project = new Project();
        this.copyIn(project);
        return project;
    }


    /**
     * Sets the ids held through setId on the project, configurations and tags to -1, asks the
     * environment to do the same, and marks the project as needing saving. Instance ids are left
     * unchanged.
     */
    public final void removeAllIds() {
        this.id = -1;
        this.needsSaving = true;
        this.environment.removeAllIds();
        for (final Configuration config : basicConfigurations()) {
            config.setId(-1);
        }
        for (final LocalTag tag : this.tags) {
            tag.setId(-1);
        }
    }

    /**
     * clearPhoto runs before copyPhoto, so passing both leaves nothing to copy. When copying, the
     * photo file is duplicated into the project screenshot directory under a new name, and the
     * photo becomes the returned path, or absent if copyFile returns null.
     */
    public final void prepareForCreation(final boolean createEnvironment, final boolean copyPhoto,
                                         final boolean clearPhoto) {
        removeAllIds();
        if (clearPhoto) {
            this.photo = Optional.absent();
        }
        if (copyPhoto) {
            if (this.photo.isPresent()) {
                final String photoName = CommonUtils.newPhotoFileName();
                final String photoFile = Model.files().fileFor(DirectoryType.PROJECT_SCREENSHOT, photoName);
                this.photo = Optional.fromNullable(Model.files().copyFile(this.photo.get(), photoFile));
            }
        }
        this.environment.prepareForCreation(createEnvironment);
    }

    public final boolean needsSaving() {
        return this.needsSaving;
    }

    public final void setSaved() {
        this.needsSaving = false;
    }

    public void setModified() {
        this.needsSaving = true;
    }

    public long id() {
        return this.id;
    }

    public void setId(final long p_id) {
        this.id = p_id;
    }

    public String name() {
        return this.name;
    }

    public void setName(final String p_name) {
        String formatted;
        // Names longer than 50 characters keep their first 50; null becomes the empty string.
        if (p_name != null && p_name.length() > PROJECT_NAME_MAX_LENGTH) {
            formatted = p_name.substring(0, PROJECT_NAME_MAX_LENGTH);
        } else {
            formatted = p_name;
        }
        this.name = formatted == null ? "" : formatted;
    }

    public void setLastUpdateDate(final Date date) {
        this.last_update = date;
    }

    public Date getLastUpdateDate() {
        return this.last_update;
    }


    public EnvironmentManager environment() {
        return this.environment;
    }

    public Optional<String> photo() {
        return photo;
    }

    public void setPhoto(final Optional<String> photo) {
        this.photo = photo;
    }

    /**
     * Takes the first photo found: the project's own photo as a file URL when its file exists,
     * then the environment's photo, then a furnished configuration's main photo. Configurations
     * are visited in the map's iteration order, which does not follow insertion order.
     */
    public final Optional<String> mainPhoto() {
        Optional<String> photo = Optional.absent();

        if (Model.files().fileIfExist(this.photo).isPresent()) {
            photo = Optional.of(FileNames.toFileUrl(this.photo.get()));
        }

        if (!photo.isPresent()) {
            photo = this.environment.mainPhoto();
        }

        if (!photo.isPresent()) {
            for (final Configuration cfg : this.configurations.values()) {
                if (cfg.hasFurniture()) {
                    photo = cfg.furniture().mainPhoto();
                }
                // The loop stops at the first configuration whose furniture has a photo.
                if (photo.isPresent()) {
                    break;
                }
            }
        }
        return photo;
    }

    @Override
    public Collection<LocalTag> tags() {
        return tags;
    }

    /**
     * Matches a tag's category against the category's dbValue; the result is a new list, so
     * removing from it leaves the project's tags untouched.
     */
    public List<LocalTag> tagsOfCategory(final LocalTag.ProjectTagCategory category) {
        final List<LocalTag> filteredTags = Lists.newArrayList();
        for (final LocalTag tag : this.tags) {
            if (CommonUtils.objectsEqual(tag.category(), category.dbValue)) {
                filteredTags.add(tag);
            }
        }
        return filteredTags;
    }

    public Optional<LocalTag> firstTagOfCategory(final LocalTag.ProjectTagCategory category) {
        for (final LocalTag tag : this.tags) {
            if (CommonUtils.objectsEqual(tag.category(), category.dbValue)) {
                return Optional.of(tag);
            }
        }
        return Optional.absent();
    }

    /**
     * Leaves at most the given tag in the category: every existing tag of that category is removed
     * first, and an absent argument just empties the category. A tag of another category throws
     * before anything changes.
     */
    public void replaceUniqueTagOfCategory(final Optional<LocalTag> optionalTag,
                                           final LocalTag.ProjectTagCategory projectTagCategories) {
        if (optionalTag.isPresent() && !optionalTag.get().category().equals(projectTagCategories.dbValue)) {
            throw new IllegalArgumentException("The given tag must be of the given category ! " +
                    "tag category : " + optionalTag.get().category() + " " +
                    "category : " + projectTagCategories.dbValue);
        }
        final List<LocalTag> existingTags = tagsOfCategory(projectTagCategories);
        this.tags.removeAll(existingTags);
        if (optionalTag.isPresent()) {
            this.tags.add(optionalTag.get());
        }
    }

    /**
     * Returns false without adding when the name is empty or a tag of the same category already
     * has that name; a tag of another category throws.
     */
    public boolean addTagOfCategory(final LocalTag p_tag, final LocalTag.ProjectTagCategory projectTagCategories) {
        if (!p_tag.category().equals(projectTagCategories.dbValue)) {
            throw new IllegalArgumentException("The given tag must be of the given category ! " +
                    "tag category : " + p_tag.category() + " " +
                    "category : " + projectTagCategories.dbValue);
        }
        if (p_tag.name().isEmpty()) {
            return false;
        } else {
            final List<LocalTag> existingTags = tagsOfCategory(projectTagCategories);
            for (final LocalTag tag : existingTags) {
                if (tag.name().equals(p_tag.name())) {
                    return false;
                }
            }
        }
        this.tags.add(p_tag);
        return true;
    }

    @Override
    public long taggableId() {
        return id;
    }

    @Override
    public Taggable.TaggableType taggableType() {
        return Taggable.TaggableType.PROJECT;
    }


    /**
     * Present only for a ROOM_3D environment whose room is not empty and either visible or
     * ignoreRoomVisibility is true.
     */
    public final Optional<Configuration> roomConfiguration(final boolean ignoreRoomVisibility) {
        if (environment.type() == EnvironmentType.ROOM_3D) {
            if (environment.room().isEmpty()) {
                return Optional.absent();
            } else {
                if (ignoreRoomVisibility || environment.room().isVisible()) {
                    return Optional.of(environment.room().configuration());
                }
            }
        }
        return Optional.absent();
    }

    public final boolean hasHiddenRoomConfiguration() {
        return !environment.room().isVisible() && !environment.room().isEmpty();
    }

    /**
     * Sets the room configuration's instance id to -1; the configuration itself stays in the
     * environment.
     */
    public void hideRoomConfiguration() {
        environment.room().configuration().setInstanceId(-1L);
    }

    /**
     * Returns the map's live values view, so it reflects later additions and removals.
     */
    public Collection<Configuration> basicConfigurations() {
        return this.configurations.values();
    }

    /**
     * A new list holding the basic configurations, followed by the room configuration when the
     * room is visible.
     */
    public List<Configuration> allConfigurations() {
        final List<Configuration> configs = Lists.newArrayList(this.basicConfigurations());
        if (this.environment.room().isVisible()) {
            configs.add(this.environment.room().configuration());
        }
        return configs;
    }

    /**
     * The configuration with the latest creation date; on equal dates the one met first wins,
     * since after() is strict.
     */
    public final Optional<Configuration> lastConfiguration() {
        Optional<Configuration> config = Optional.absent();
        for (final Configuration cfg : this.configurations.values()) {
            if (!config.isPresent() || cfg.getCreationDate().after(config.get().getCreationDate())) {
                config = Optional.of(cfg);
            }
        }
        return config;
    }

    /**
     * Looks in the map first and falls back to the room configuration of a ROOM_3D environment
     * whose room is visible, or any room when visibility is ignored.
     */
    public Optional<Configuration> getConfiguration(final long instanceId, final boolean ignoreRoomVisibility) {
        Optional<Configuration> config = Optional.fromNullable(this.configurations.get(instanceId));
        if (!config.isPresent() && this.environment.type() == EnvironmentType.ROOM_3D
                && (ignoreRoomVisibility || this.environment.room().isVisible())) {
            config = this.environment.room().configurationIfMatch(instanceId);
        }
        return config;
    }

    public Optional<Configuration> getConfigurationByDBId(final long dbId) {
        for (final Configuration config : this.configurations.values()) {
            if (config.getId() == dbId) {
                return Optional.of(config);
            }
        }
        return Optional.absent();
    }

    public final boolean hasConfigurationWithVariants() {
        boolean hasVariants = false;
        for (final Configuration config : this.basicConfigurations()) {
            if (config.hasFurniture()) {
                if (config.furniture().hasMultipleVariants()) {
                    hasVariants = true;
                    break;
                }
            }
        }
        return hasVariants;
    }

    /**
     * One id per configuration, in the order loadedCfg iterates; the ids may differ from those the
     * configurations carried.
     */
    public List<Long> addConfigurations(final Collection<Configuration> loadedCfg) {
        final List<Long> addedIds = Lists.newArrayList();
        for (final Configuration loaded : loadedCfg) {
            final long addedId = addConfiguration(loaded);
            addedIds.add(addedId);
        }
        return addedIds;
    }

    /**
     * Stores a copy, so the caller's object keeps its own instance id. Example: with 1 and 2 in
     * use, a configuration carrying 2 gets 3, one carrying 5 keeps 5, and one carrying -1 gets 3.
     */
    public long addConfiguration(final Configuration configuration) {
        final Configuration config = configuration.copy();
        // The given instance id is kept when it is free or was reserved by prepareConfigurationsToAdd
        boolean copyRequired = config.instanceId() < 0;
        if (!copyRequired) {
            if (!isIdentifierAvailable(config.instanceId())) {
                // Releasing the reservation here means a later configuration carrying the same id
                // gets a fresh one.
                if (incomingInstanceIds.contains(config.instanceId())) {
                    incomingInstanceIds.remove(config.instanceId());
                } else {
                    copyRequired = true;
                }
            }
        }

        if (copyRequired) {
            config.setInstanceId(this.nextAvailableIdentifier());
        }

        // A room configuration switches the environment to ROOM_3D and replaces its room
        // configuration instead of entering the map.
        if (config.isRoom()) {
            this.environment.setType(EnvironmentType.ROOM_3D);
            this.environment.room().setConfiguration(config);
        } else {
            this.configurations.put(config.instanceId(), config);
        }

        return config.instanceId();
    }

    public void removeConfiguration(final long cfgInstanceId) {
        this.configurations.remove(cfgInstanceId);
        // The id is also matched against the room, so one call removes either kind of
        // configuration.
        if (this.environment.room().matches(cfgInstanceId)) {
            this.environment.room().clear();
        }
    }

    /**
     * Returns the configuration with a flag telling whether its placement really changed; absent
     * when the id is not in the map, which includes the room configuration.
     */
    public Optional<Pair<Configuration, Boolean>> moveConfiguration(final long configurationInstanceId,
                                                                     final Placement configurationPlacement) {
        final Optional<Configuration> target =
                Optional.fromNullable(this.configurations.get(configurationInstanceId));
        boolean changed = false;
        if (target.isPresent()) {
            if (!target.get().transformations().equals(configurationPlacement)) {
                target.get().setTransformations(configurationPlacement);
                changed = true;
            }
        }
        if (target.isPresent()) {
            return Optional.of(new Pair<>(target.get(), changed));
        }
        return Optional.absent();
    }

    /**
     * The accessory is only looked up when the new placement differs from the configuration's own
     * placement; when they are equal the result is absent even if the accessory exists.
     */
    public Optional<Pair<Configuration, Pair<Accessory, Boolean>>> moveAccessory(final long cfgInstanceId,
                                                                                   final long accInstanceId,
                                                                                   final Placement newPlacement) {
        final Optional<Configuration> target = Optional.fromNullable(this.configurations.get(cfgInstanceId));
        Optional<Accessory> accessory = Optional.absent();
        boolean changed = false;
        if (target.isPresent()) {
            if (!target.get().transformations().equals(newPlacement)) {
                accessory = target.get().accessoryForInstanceId(accInstanceId);
                if (accessory.isPresent()) {
                    if (!accessory.get().transformations().equals(newPlacement)) {
                        accessory.get().setTransformations(newPlacement);
                        changed = true;
                    }
                }

            }
        }
        if (accessory.isPresent()) {
            return Optional.of(new Pair<>(target.get(), new Pair<>(accessory.get(), changed)));
        }
        return Optional.absent();
    }

    /**
     * Linear search upward from 1, so freed ids are reused: with 1 and 3 in use it returns 2.
     */
    private long nextAvailableIdentifier() {
        long candidate = 1;
        while (!isIdentifierAvailable(candidate)) {
            candidate++;
        }
        return candidate;
    }

    /**
     * An id is taken when it is reserved, used as a map key, or matches the room configuration.
     */
    private boolean isIdentifierAvailable(final long identifier) {
        return !incomingInstanceIds.contains(identifier)
                && !configurations.containsKey(identifier)
                && !environment.room().matches(identifier);
    }

    public boolean displayPrice() {
        return displayPrice(null);
    }

    /**
     * A null list means every configuration in the map is considered; otherwise only those whose
     * instance id is listed. Returns true at the first considered configuration that shows a
     * price.
     */
    public boolean displayPrice(
            final List<Long> idsToConsiderOnly
    ) {
        for (final Configuration conf : this.configurations.values()) {
            final boolean consider =
                    (idsToConsiderOnly == null) ||
                            idsToConsiderOnly.contains(conf.instanceId());
            if (consider && conf.displayPrice(false)) {
                return true;
            }
        }
        return false;
    }

    public BigDecimal getTotalPrice() {
        return getTotalPrice(null);
    }

    /**
     * Sums the totals of the considered map configurations from zero; the room configuration is
     * not included, and a list matching nothing gives 0.
     */
    public BigDecimal getTotalPrice(
            final List<Long> idsToConsiderOnly
    ) {
        BigDecimal sum = BigDecimal.ZERO;
        for (final Configuration cfg : this.configurations.values()) {
            final boolean consider =
                    (idsToConsiderOnly == null) ||
                            idsToConsiderOnly.contains(cfg.instanceId());
            if (consider) {
                sum = sum.add(cfg.prices().total());
            }
        }
        return sum;
    }

    public String getTotalPriceAsStringWithMoneySymbol() {
        return getTotalPriceAsStringWithMoneySymbol(null);
    }

    /**
     * The currency format uses the catalog of the first furnished configuration found among all
     * configurations, not only the considered ones, and falls back to the main catalog when none
     * is furnished.
     */
    public String getTotalPriceAsStringWithMoneySymbol(
            final List<Long> idsToConsiderOnly
    ) {
        Catalog catalog = null;
        for (final Configuration cfg : this.configurations.values()) {
            if (cfg.hasFurniture()) {
                catalog = cfg.furniture().catalog();
                break;
            }
        }
        catalog = (catalog != null) ? catalog : Model.controller().mainCatalog();
        return Model.instance().priceAsStringWithMoneySymbol(catalog, getTotalPrice(idsToConsiderOnly));
    }

    /**
     * Each id is added to incomingInstanceIds before the next is picked, so a batch gets distinct
     * ids: with 1 and 2 in use, three configurations get 3, 4 and 5.
     */
    public void prepareConfigurationsToAdd(final Collection<Configuration> loadedCfg) {
        for (final Configuration cfg : loadedCfg) {
            final long id = nextAvailableIdentifier();
            incomingInstanceIds.add(id);
            cfg.setInstanceId(id);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Compares id, environment, name, tags, photo and configurations; needsSaving and the last
        // update date are ignored.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final Project project = (Project) o;

        if (id != project.id()) {
            return false;
        }
        if (!this.environment.equals(project.environment)) {
            return false;
        }
        if (!CommonUtils.objectsEqual(name, project.name)) {
            return false;
        }
        if (!CommonUtils.objectsEqual(this.tags, project.tags)) {
            return false;
        }
        if (!CommonUtils.objectsEqual(photo, project.photo)) {
            return false;
        }

        return configurations.equals(project.configurations);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals.
        return CommonUtils.combineHash(CommonUtils.combineHash(CommonUtils.combineHash(CommonUtils.combineHash(CommonUtils.combineHash(
                CommonUtils.combineHash(0, Long.valueOf(id)), Integer.valueOf(this.environment.hashCode())), name),
                this.tags), photo), configurations);
    }

    @Override
    public int compareTo(final Project project) {
        // The primary key comes from the global project sorting setting, so the order of two
        // projects changes when that setting changes. DATE puts newer projects first while the
        // default case puts older first; ties fall back to date (newest first) and name unless
        // already used, then environment, then id.
        int order = 0;
        boolean dateChecked = false;
        boolean nameChecked = false;
        switch (ItemSorting.projectSorting()) {
            case NAME:
                order = CommonUtils.compareStrings(this.name, project.name);
                nameChecked = true;
                break;
            case NAME_INVERSED:
                order = CommonUtils.compareStrings(project.name, this.name);
                nameChecked = true;
                break;
            case DATE:
                order = CommonUtils.compareNullable(project.last_update, this.last_update);
                dateChecked = true;
                break;
            case PRICE:
                // Both totals are recomputed on every comparison.
                order = CommonUtils.compareNullable(this.getTotalPrice(), project.getTotalPrice());
                break;
            case PRICE_INVERSED:
                order = CommonUtils.compareNullable(project.getTotalPrice(), this.getTotalPrice());
                break;
            default:
                order = CommonUtils.compareNullable(this.last_update, project.last_update);
                dateChecked = true;
                break;
        }
        if (order == 0 && !dateChecked) {
            order = CommonUtils.compareNullable(project.last_update, this.last_update);
        }
        if (order == 0 && !nameChecked) {
            order = CommonUtils.compareStrings(this.name, project.name);
        }
        if (order == 0) {
            order = CommonUtils.compareNullable(this.environment, project.environment);
        }
        if (order == 0) {
            order = CommonUtils.compareNullable(Long.valueOf(this.id), Long.valueOf(project.id));
        }
        return order;
    }
}
